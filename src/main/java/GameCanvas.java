/*
 * Base canvas for a 320 by 240 MIDP game. It combines a small script interpreter, text and panel
 * drawing, two image caches, static data tables, and the menu, message, shop, item, equipment,
 * help and screen-wipe screens. Script commands and conditions read and write named integers in
 * varValues, and binary script data is consumed in order by readByte from scriptPos. setStage(1)
 * must run before the list and shop code, because it fills the static name, text and record tables
 * and allocates itemCounts; setStage(2) obtains the music player that playBgm needs. Each screen
 * works as a trio of calls: an open or init call sets the shared list or panel fields, an update
 * call reads KeyState and advances the growRect animation, and a draw call paints from those same
 * fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing assumes a 320 by 240 screen: clears, clip resets and centring use those constants rather
 * than getWidth or getHeight.
 */
public class GameCanvas extends Canvas {
	/**
	 * Number of popup entries that drawItemMenu draws in sub-mode 1; selectedIndex picks the
	 * highlighted one.
	 */
	static int listCount;
	int scrollX;
	int scrollY;
	int selectedIndex;
	/**
	 * One row per bag slot. Index 0 holds an arm id, or a negative value for an empty slot.
	 * Indices 1 to 16 hold that arm's 16 table fields as copied by addArm, so each row needs at
	 * least 17 entries, and [3] and [4] are arm fields 2 and 3.
	 */
	int[][] inventory;
	/**
	 * Indexed [character][slot]; entry 0 at or above 0 means the slot is filled, which makes
	 * openEquipSelect add an unequip row.
	 */
	int[][][] equipped;
	/**
	 * Milliseconds added to dialogTimer on each updateDialog call, so a 2000 ms message stays
	 * fully open for 40 calls.
	 */
	int timerStep = 50;
	/**
	 * Non-null only while setStage(1) reads the tables; parseNameTable tries it first and falls
	 * back to globalResources afterwards.
	 */
	static ResourcePack resourcePack;
	static ResourcePack globalResources;
	/**
	 * Kept between 0 and 99999 by addGold.
	 */
	static int gold;
	public static ResourcePack sceneryPack;
	public static ResourcePack npcPack;
	static ResourcePack effectPack;
	static ResourcePack battleSpritePack;
	static boolean battleActive = false;
	public Image[] logoImages = null;
	/**
	 * Loaded in setStage(1) into logoImages in the order drawLogo shows them as logoCountdown
	 * falls.
	 */
	private String[] logoPaths = { "/logo0.png", "/logo1.png", "/logo2.png" };
	public int logoCountdown = 70;
	byte[] buffer = new byte[255];
	Image cornerImage = null;
	protected Random random = new Random();
	protected int screenState = 0;
	protected int lastState;
	/**
	 * Script variable names, matched case-insensitively by getVar and indexOfVar; each value sits
	 * in varValues at the same index.
	 */
	private String[] varNames = { "s", "gs", "dlg", "js1", "zx", "bs", "die",
			"zx1", "zx2" };
	public int varCount = varNames.length;
	public int[] varValues = new int[varCount];
	int shakeStrength;
	boolean shaking;
	/**
	 * Read strictly in sequence: every read* helper goes through readByte, which advances
	 * scriptPos by one.
	 */
	protected byte[] scriptData;
	protected int scriptPos = 0;
	private static int[] colorCodes = { 16711680, 65280 };
	public static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();
	/**
	 * Number of filled slots in the static 100-entry image cache; resetImageCache sets it back to
	 * 0.
	 */
	private static byte imageCount;
	private static String imageKeys[] = new String[100];
	private static Image imageCache[] = new Image[100];
	/**
	 * Number of filled slots in the per-instance cache that getLocalImage fills and
	 * clearLocalImageCache empties.
	 */
	private byte cacheCount;
	private String cacheKeys[] = new String[100];
	private Image cacheImages[] = new Image[100];
	int animFrame = 0;
	/**
	 * Length of the dominant component of each computeDirection step; startPanelOpen and
	 * startPanelClose overwrite it.
	 */
	protected int stepSize = 8;
	protected boolean panelOpening;
	/**
	 * rectX to rectH hold the panel's position and full size, while currentWidth and currentHeight
	 * hold the animated size that growRect moves by widthStep and heightStep each tick.
	 */
	protected int rectX;
	protected int rectY;
	protected int rectW;
	protected int rectH;
	protected int widthStep;
	protected int heightStep;
	protected int currentWidth;
	protected int currentHeight;
	/**
	 * Lower bound for a shrinking panel; initWipe and wipeStep reuse minX as the wiped width and
	 * minY as the strip count.
	 */
	private int minX;
	private int minY;
	public static String jNames[] = null;
	public static String npcNames[] = null;
	static String groundNames[] = null;
	static String unitNames[] = null;
	public static String npcTexts[];
	public static String jTexts[];
	public static String groundTexts[];
	public static byte npcData[];
	private static byte jData[];
	public static byte groundData[];
	private static byte unitStatData[];
	private static byte skillAttrData[] = null;
	private static byte skillData[] = null;
	static String effectNames[] = null;
	static String effectTexts[] = null;
	static String skillNames[] = null;
	static String skillTexts[] = null;
	private static byte armData[] = null;
	static String armNames[] = null;
	static String armTexts[] = null;
	static String armPicNames[] = null;
	/**
	 * Number of drug records, read from the two-byte header of the drug table.
	 */
	static int itemCount;
	private static byte drugData[] = null;
	static String drugNames[] = null;
	private static String drugTexts[] = null;
	private static String drugPicNames[] = null;
	int blinkTicks = 0;
	private String[] textLines;
	/**
	 * Indexed by openHelp's argument; each text is wrapped by wrapText when the help screen opens.
	 */
	private String helpTexts[] = {
			"游戏简介\n\n不知多少年前，人间和天界经历过一次天劫，天界的神仙们用自己的身体化成剑魂铸造了一般名为轩辕剑的神器，才将作乱的妖兽收服，可能就是铸造这把剑才削弱了天界的实力，可惜的是这轩辕剑平妖之后却再也没有现身，它去向成了一个谜。如今轩辕剑再现人间，是否预示着天界和人间又将经历一次滔天巨浪般的波折？\n按键操作\n在主角行走时，导航键上、下、左、右及数字键2、4、6、8控制移动方向；导航键中及数字键5键可以进行调查和对话；左软键可调出系统菜单，其中“状态”一栏可以查看主角的状态并更换装备，“物品”一栏可以查看现有物品并对主角使用物品，“技能”一栏可对主角的技能进行升级，“系统”一栏可以进行存档、读档、开关音乐和退出游戏等操作。\n在主角战斗时，导航键上及数字键2对应法术攻击；导航键左及数字键4对应使用物品；导航键右数字键6对应逃跑；导航键下及数字键8对应购买物品；导航键中及数字键5，对应普通物理攻击。在选择法术或物品的使用对象时使用数字键4、6进行切换；数字键5确认使用对象；右软键返回上一级菜单。",
			"关于\n\n发行：示例工作室\n客服电话：\n000-00000000\n邮箱：\nservice@publisher.example\n" };
	String loadingTips[] = null;
	/**
	 * Owned quantity per drug record id, clamped to 0..99 by addDrug; allocated in setStage(1).
	 */
	int[] itemCounts;
	private int pendingCount = 0;
	static MusicPlayer musicPlayer;
	/**
	 * Last value passed to setStage; only 1 and 2 trigger loading, other values are just recorded.
	 */
	static byte stage = 1;
	/**
	 * -1 while a menu or message panel is growing or shrinking, 0 once it is fully open; input and
	 * text drawing wait for 0.
	 */
	int dialogIndex = 0;
	boolean dialogOpen = false;
	/**
	 * When set, drawDialog clears the screen before the panel; updateDialog resets it when the
	 * message closes.
	 */
	boolean clearBackground;
	String dialogText;
	int dialogTimer;
	String subText = null;
	int dialogDuration;
	/**
	 * Stage recorded when a message opens, used by updateDialog to pick the return state; -1 when
	 * no message is pending.
	 */
	byte previousStage = -1;
	/**
	 * Sub-screen inside a list screen: 0 is list input, 1 a confirmation menu or equipment list, 2
	 * the help overlay in drawListMenu.
	 */
	static byte subMode;
	private Image listIcons[];
	int listSize;
	int visibleRows;
	/**
	 * With the single column that initList sets, this equals the number of list rows.
	 */
	int pageCount;
	/**
	 * Index of the first visible row; selectedRow is an absolute index into the list arrays, not a
	 * position on screen.
	 */
	int topIndex;
	int selectedRow = 0;
	private int columns;
	/**
	 * Meaning depends on the screen: drug or arm ids in the shop lists, inventory row indices (or
	 * -1 for unequip) in openEquipSelect.
	 */
	int listIds[];
	int listX;
	int listY;
	int listWidth;
	int listRowHeight;
	String listTexts[];
	private int listPrices[];
	String listTitle;
	protected boolean menuConfirmed = false;
	private String[] menuItems = null;
	private int menuCount;
	private int menuIndex;
	/**
	 * Choice waiting to be returned by updateMenu while the panel closes: a row index, 99 for
	 * cancel, or -1.
	 */
	private int menuResult;
	/**
	 * Horizontal offset added to the x position of every menu and message panel.
	 */
	private int panelX = 70;
	private int tradePrice;
	/**
	 * Maps each row of the arm sale list to its inventory row, because the list itself holds arm
	 * ids.
	 */
	private int[] itemSlotMap;
	/**
	 * Set after a sale empties a row, so the next updateShop tick rebuilds the list before reading
	 * keys.
	 */
	private boolean armListDirty = false;
	private boolean drugListDirty = false;
	Image uiImages[];
	Image softkeyIcons[];
	Image digitImages[];
	/**
	 * 1 buys drugs, 2 sells drugs, 3 buys arms, 4 sells arms; the open methods set it and
	 * updateShop acts on it.
	 */
	private int listMode;
	private Image goldIcon;
	/**
	 * Quantity bought per confirm in updateBuyList; openBuyList sets it to 1.
	 */
	private int buyAmount;
	boolean needsRefresh = false;
	/**
	 * Pixel offset the help text is scrolling toward; helpScrollOffset is the offset actually
	 * drawn, and the two are equal when scrolling is idle.
	 */
	private int helpScrollTarget;
	private int helpScrollOffset;
	private int scrolledLines;
	private int textScrollStep;
	private int textLinesPerPage;
	/**
	 * 2 while the help text can scroll, 4 once updateHelp finds the last page reached.
	 */
	int textState;
	String okLabel = null;
	String skillListMark = null;
	String itemListMark = null;
	private Image loadingImage;
	byte loadingProgress;

	public GameCanvas() {
		// Full-screen mode lets the canvas use the whole display instead of leaving room for the
		// soft-key labels.
		setFullScreenMode(true);
	}

	/**
	 * Percent is in hundredths of a percent out of 10000 and clamped to 0..10000. For example,
	 * chance(2500) is true for rolls 0..2499, about one call in four; 0 is never true and 10000
	 * always is.
	 */
	protected final boolean chance(int percent) {
		if (percent < 0)
			percent = 0;
		if (percent > 10000)
			percent = 10000;
		if (percent > Math.abs(random.nextInt()) % 10000)
			return true;
		return false;
	}

	/**
	 * Picks an index with probability weights[i] out of 10000. For example, with {5000, 3000,
	 * 2000} a roll of 6500 fails the first test, then meets the running sum 8000 and returns 1.
	 * Rolls past the total of the weights fall to the last index, and a null or single-entry array
	 * gives 0.
	 */
	protected final int weightedIndex(int[] weights) {
		if (weights == null)
			return 0;
		if (weights.length <= 1)
			return 0;
		int roll = Math.abs(random.nextInt()) % 10000;
		if (roll < weights[0])
			return 0;
		// The running sum is built in a copy so the caller's weights are left as they were.
		int[] cumulative = new int[weights.length];
		System.arraycopy(weights, 0, cumulative, 0, weights.length);
		for (int k = 1; k < cumulative.length; k++) {
			cumulative[k] += cumulative[k - 1];
			if (roll < cumulative[k])
				return k;
		}
		return weights.length - 1;
	}

	/**
	 * Result lies in [min, max), so randomRange(3, 7) yields 3 to 6; an empty or reversed range
	 * returns min.
	 */
	protected final int randomRange(int min, int max) {
		if (max - min <= 0)
			return min;
		return min + Math.abs(random.nextInt()) % (max - min);
	}

	protected static void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
	}

	protected void paint(Graphics g) {
	}

	protected final void setState(int state) {
		screenState = state;
	}

	/**
	 * Executes one assignment such as a marker character followed by "zx=zx+5". After the first
	 * character is dropped, the text before '=' names the target, and the right side is either one
	 * binary operation, a variable, or an integer literal. For "zx=zx+5" the '+' is found at index
	 * 5, the left operand is "zx" and the right is "5".
	 */
	protected final void runCommand(String command) {
		String ops[] = { "+", "-", "*", "/", "%" };
		command = command.substring(1, command.length());
		int targetIdx = indexOfVar(nthToken(command, 1, "=").trim());
		int eqPos = command.indexOf('=');
		int opPos = 0;
		int opIndex = -1;
		// Operators are tried in the order + - * / % and the first one found anywhere in the text
		// is used, so a command applies one operation only.
		for (int k = 0; k < ops.length; k++) {
			if ((opPos = command.indexOf(ops[k])) >= 0) {
				opIndex = k;
				break;
			}
		}

		if (opIndex >= 0) {
			String leftPart = command.substring(eqPos + 1, opPos).trim();
			String rightPart = command.substring(opPos + 1, command.length())
					.trim();
			int leftVal;
			// getVar returns 0 for unknown names, and then the text is parsed as a number; a
			// variable holding 0 also falls through, but parsing its name yields 0 again, so the
			// result is unchanged.
			if ((leftVal = getVar(leftPart)) == 0)
				leftVal = parseIntSafe(leftPart);
			int rightVal;
			if ((rightVal = getVar(rightPart)) == 0)
				rightVal = parseIntSafe(rightPart);
			int result = 0;
			switch (opIndex) {
			case 0:
				result = leftVal + rightVal;
				break;

			case 1:
				result = leftVal - rightVal;
				break;

			case 2:
				result = leftVal * rightVal;
				break;

			case 3:
				// A zero divisor leaves the result at 0.
				if (rightVal != 0)
					result = leftVal / rightVal;
				break;

			case 4:
				result = leftVal % rightVal;
				break;
			}
			setVar(varNames[targetIdx], result);
			return;
		}
		// No operator: copy a named variable if the right side is one, otherwise store the parsed
		// literal (0 when it does not parse).
		String valStr = command.substring(eqPos + 1, command.length()).trim();
		if (indexOfVar(valStr) >= 0) {
			setVar(varNames[targetIdx], getVar(valStr));
			return;
		}
		setVar(varNames[targetIdx], parseIntSafe(valStr));
	}

	/**
	 * The name must be one of varNames; the index comes from indexOfVar.
	 */
	private void setVar(String varName, int value) {
		varValues[indexOfVar(varName)] = value;
	}

	/**
	 * Arguments follow the first character and are comma separated, with index starting at 1. For
	 * example, for "X3,zx,true" the args become "3,zx,true," and index 2 gives "zx". Tokens are
	 * not trimmed individually.
	 */
	public static String getScriptArg(String command, int index) {
		try {
			String args = command.substring(1, command.length()).trim();
			if (args.length() <= 0)
				return null;
			// The appended comma terminates the last argument like the others.
			return nthToken(new StringBuffer(args).append(",")
					.toString(), index, ",");
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the n-th piece (counting from 1) between delimiters. For example, nthToken("a,b,c,",
	 * 2, ","): the first loop sets start to 2, the second finds the delimiter at 3, and the result
	 * is substring(2, 3) = "b". Without a closing delimiter the piece runs to the end of the
	 * string.
	 */
	private static String nthToken(String source, int n, String delimiter) {
		int start;
		if (n == 1) {
			start = 0;
		} else {
			start = 0;
			int count = 1;
			do {
				int pos = source.indexOf(delimiter, start);
				count++;
				if (pos == -1) {
					start = -1;
					break;
				}
				start = pos + delimiter.length();
			} while (count != n);
		}
		int end;
		int from = 0;
		int count = 0;
		while (true) {
			int pos = source.indexOf(delimiter, from);
			count++;
			if (pos == -1) {
				end = source.length();
				break;
			}
			if (count == n) {
				end = pos;
				break;
			}
			from = pos + delimiter.length();
		}
		return source.substring(start, end);
	}

	/**
	 * Case-insensitive comparison with "true"; a missing argument makes getScriptArg return null,
	 * and the resulting exception is caught as false.
	 */
	public final boolean argIsTrue(String command, int index) {
		try {
			if (getScriptArg(command, index).toLowerCase().compareTo("true") != 0)
				return false;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Evaluates a condition such as "zx]3". The left side is always a variable name (unknown names
	 * read as 0); the right side is a variable or an integer. Neither side is trimmed, so a space
	 * next to the operator makes the lookup or the parse give 0.
	 */
	public final boolean evalCondition(String condition) {
		int and = condition.indexOf("&&");
		int or = condition.indexOf("||");
		if (and < 0 && or < 0) {
			// In order: less, equal, greater, not equal, at least (']'), at most ('['); the first
			// symbol in this list that occurs anywhere in the text is used.
			String ops[] = { "<", "=", ">", "!", "]", "[" };
			int opIndex = 0;
			int opPos = 0;
			for (int k = 0; k < ops.length; k++) {
				if ((opPos = condition.indexOf(ops[k])) >= 0) {
					opIndex = k;
					break;
				}
			}

			int leftVar = getVar(condition.substring(0, opPos));
			String rightString = condition.substring(opPos + 1, condition
					.length());
			int rightVal;
			if (indexOfVar(rightString) == -1)
				rightVal = parseIntSafe(condition.substring(opPos + 1,
						condition.length()));
			else
				rightVal = getVar(rightString);
			if (opPos < 0)
				return false;
			switch (opIndex) {
			case 0:
				if (leftVar >= rightVal)
					return false;
				break;

			case 1:
				if (leftVar != rightVal)
					return false;
				break;

			case 2:
				if (leftVar <= rightVal)
					return false;
				break;

			case 3:
				if (leftVar == rightVal)
					return false;
				break;

			case 4:
				if (leftVar < rightVal)
					return false;
				break;

			case 5:
				if (leftVar > rightVal)
					return false;
				break;
			}
			return true;
		}
		// The text is split at the first "&&" before "||" is considered, so "a||b&&c" evaluates as
		// (a||b) && c. An operator at position 0 does not split, and the method falls through to
		// false.
		if (and > 0) {
			String leftClause = condition.substring(0, and).trim();
			String rightClause = condition.substring(and + 2,
					condition.length()).trim();
			if (evalCondition(leftClause) && evalCondition(rightClause))
				return true;
			return false;
		}
		if (or > 0) {
			String leftClause = condition.substring(0, or).trim();
			String rightClause = condition.substring(or + 2,
					condition.length()).trim();
			if (!evalCondition(leftClause) && !evalCondition(rightClause))
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Linear, case-insensitive search; a name not in varNames reads as 0.
	 */
	private int getVar(String varName) {
		for (int i = 0; i < varCount; i++) {
			if (varNames[i].toLowerCase().compareTo(varName.toLowerCase()) == 0)
				return varValues[i];
		}

		return 0;
	}

	public final int indexOfVar(String varName) {
		for (int i = 0; i < varCount; i++) {
			if (varNames[i].toLowerCase().compareTo(
					varName.toLowerCase()) == 0)
				return i;
		}

		return -1;
	}

	/**
	 * Any failure to parse, including null or surrounding spaces, gives 0.
	 */
	private static int parseIntSafe(String value) {
		try {
			return Integer.valueOf(value).intValue();
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * A name found in varNames returns that variable's value; otherwise the raw argument is
	 * parsed, so " 5" after a comma-space gives 0.
	 */
	public final int getScriptInt(String command, int index) {
		try {
			String varName = getScriptArg(command, index).trim();
			if (indexOfVar(varName) >= 0)
				return getVar(varName);
			return parseIntSafe(getScriptArg(command, index));
		} catch (Exception ex) {
			return 0;
		}
	}

	final void startShake(int x) {
		shaking = true;
		shakeStrength = x;
	}

	/**
	 * Maps u, d, l, r to 1, 2, 3, 4; any other code also gives 1.
	 */
	protected static int directionCode(String code) {
		int dir = 1;
		if (code.compareTo("u") == 0)
			dir = 1;
		else if (code.compareTo("d") == 0)
			dir = 2;
		else if (code.compareTo("l") == 0)
			dir = 3;
		else if (code.compareTo("r") == 0)
			dir = 4;
		return dir;
	}

	/**
	 * No bounds check: reading past the end of scriptData throws ArrayIndexOutOfBoundsException.
	 */
	protected final byte readByte() {
		byte value = scriptData[scriptPos];
		scriptPos++;
		return value;
	}

	/**
	 * A big-endian count is followed by count/3 records of five bytes: two signed 16-bit values
	 * and one signed byte, stored as consecutive triples. For example, a count of 6 reads 2
	 * records, or 10 bytes. A count not divisible by 3 leaves its last slots at 0.
	 */
	protected final int[] readIntArray() {
		int count = readByte() << 8;
		count |= readByte() & 0xFF;
		int[] values = new int[count];
		for (int k = 0; k < count / 3; k++) {
			byte b0 = readByte();
			byte b1 = readByte();
			byte b2 = readByte();
			byte b3 = readByte();
			values[k * 3] = (b0 << 8 | b1 & 0xFF);
			values[k * 3 + 1] = (b2 << 8 | b3 & 0xFF);
			values[k * 3 + 2] = readByte();
		}
		return values;
	}

	/**
	 * A big-endian two-byte length, then that many raw bytes.
	 */
	protected final byte[] readByteArray() {
		int count = readByte() << 8;
		count |= readByte() & 0xFF;
		byte[] values = new byte[count];
		for (int k = 0; k < count; k++)
			values[k] = readByte();
		return values;
	}

	/**
	 * Row-major: all columns of row 0, then row 1, and so on, with columns times rows bytes
	 * consumed in total.
	 */
	protected final byte[][] readByteMatrix(int columns, int rows) {
		byte[][] values = new byte[rows][columns];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++)
				values[r][c] = readByte();
		}
		return values;
	}

	/**
	 * The high byte keeps its sign and the low byte is masked, giving a signed 16-bit value; for
	 * example, bytes 0xFF, 0xFE give -2.
	 */
	protected final int readShort() {
		int value = readByte() << 8;
		value |= readByte() & 0xFF;
		return value;
	}

	/**
	 * Each of the count records is six bytes expanded to four ints: two raw signed bytes, then two
	 * signed 16-bit values.
	 */
	protected final int[] readIntQuads(int count) {
		int[] values = new int[count << 2];
		for (int k = 0; k < count; k++) {
			values[k << 2] = readByte();
			values[(k << 2) + 1] = readByte();
			byte b0 = readByte();
			byte b1 = readByte();
			byte b2 = readByte();
			byte b3 = readByte();
			values[(k << 2) + 2] = (b0 << 8 | b1 & 0xFF);
			values[(k << 2) + 3] = (b2 << 8 | b3 & 0xFF);
		}
		return values;
	}

	// '@' plus a digit switches to colorCodes[digit], '#' restores the base color
	public static final int drawWrappedText(Graphics g, String text, int width,
			int x, int y, int color) {
		// Returns the number of rows drawn, or -1 for null text. Anchor 20 is TOP|LEFT, so y is
		// the top of each row.
		if (text == null)
			return -1;
		String cleanText = stripColors(text);
		// Text narrower than the width is centred; the width is measured without colour markers so
		// that they do not shift the centre.
		if (font.stringWidth(cleanText) < width)
			x = x + width / 2 - font.stringWidth(cleanText) / 2;
		int row = 0;
		int col = 0;
		g.setColor(color);
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			if (c == '@' && k + 1 < text.length()) {
				char nextChar = text.charAt(k + 1);
				if (nextChar >= '0' && nextChar <= '9'
						&& nextChar - 48 < colorCodes.length) {
					g.setColor(colorCodes[nextChar - 48]);
					k++;
					continue;
				}
			} else if (c == '#') {
				g.setColor(color);
				continue;
			}
			if (c == '\n') {
				col = 0;
				row++;
				continue;
			}
			// A character that would overflow the width starts a new row at the left edge;
			// wrapping is per character, not per word.
			if (col + font.charWidth(c) > width) {
				col = 0;
				row++;
				g.drawChar(c, x, y + fontHeight * row, 20);
			} else {
				g.drawChar(c, x + col, y + fontHeight * row, 20);
			}
			col += font.charWidth(c);
		}

		return row + 1;
	}

	/**
	 * Applies the same marker rules as drawWrappedText, so the measured width matches what is
	 * drawn.
	 */
	private static String stripColors(String text) {
		StringBuffer result;
		if (text != null) {
			result = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '@' && i + 1 < text.length()) {
					char nextChar = text.charAt(i + 1);
					if (nextChar >= '0' && nextChar <= '9'
							&& nextChar - 48 < colorCodes.length) {
						i++;
						continue;
					}
				} else if (c == '#')
					continue;
				result.append(c);
			}

			return result.toString();
		} else {
			return null;
		}
	}

	/**
	 * Breaks text into lines that fit 310 pixels, counting each character one pixel wider than the
	 * font reports, and keeps existing newlines as breaks. For example, "ab\ncd" counts one
	 * newline, becomes "ab\ncd\n" with a line count of 2, and splits into "ab" and "cd". Null text
	 * or font gives a one-line array holding a marker prefix and the text.
	 */
	public final String[] wrapText(String text, Font font, int width) {
		if (text == null || font == null)
			return (new String[] { (new StringBuffer("BUG split: "))
					.append(text).toString() });
		StringBuffer sb = new StringBuffer(text);
		char[] chars = text.toCharArray();
		int lineCount = 0;
		int lineWidth = 0;
		int insertOffset = 0;
		int count = chars.length;
		for (int k = 0; k < count; k++) {
			if (chars[k] == '\n') {
				lineCount++;
				lineWidth = 0;
				continue;
			}
			lineWidth += font.charWidth(chars[k]) + 1;
			if (lineWidth > 310) {
				// sb grows by one character for each inserted break, so insertOffset converts the
				// index in chars to the matching index in sb.
				sb.insert(k + insertOffset, '\n');
				lineCount++;
				insertOffset++;
				lineWidth = font.charWidth(chars[k]) + 1;
			}
		}

		lineCount++;
		// The trailing newline terminates the last line so that splitLines cuts it like the
		// others.
		sb.append('\n');
		return splitLines(sb.toString(), '\n', lineCount);
	}

	/**
	 * Takes count pieces, each ending at the next newline; once no newline remains, every further
	 * piece is the whole remainder. wrapText always passes a positive count.
	 */
	private static String[] splitLines(String text, char delimiter, int count) {
		if (count <= 0) {
			count = 1;
			char lastPos = '\uFFFF';
			while ((lastPos = (char) text.indexOf('\n', lastPos + 1)) >= 0)
				count++;
			if (count < 0)
				return (new String[] { text });
		}
		String[] parts = new String[count];
		for (int m = 0; m < count; m++) {
			int pos = text.indexOf('\n');
			if (pos == -1)
				parts[m] = text;
			else {
				parts[m] = text.substring(0, pos);
				text = text.substring(pos + 1);
			}
		}

		return parts;
	}

	/**
	 * Four black copies offset by one pixel form an outline around the text, which is then drawn
	 * on top; anchor 20 places it by its top-left corner.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int unused) {
		g.setColor(0);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y + 1, 20);
		g.drawString(text, x, y - 1, 20);
		g.setColor(16777215);
		g.drawString(text, x, y, 20);
	}

	/**
	 * Same outline as drawOutlinedText, with a chosen fill colour; MIDP treats anchor 0 as
	 * TOP|LEFT.
	 */
	public static void drawOutlinedTextColor(Graphics g, String text, int x,
			int y, int unused, int color) {
		g.setColor(0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.setColor(color);
		g.drawString(text, x, y, 0);
	}

	public static void drawGradientRect(Graphics g, int firstColor,
			int lastColor, int x, int y, int width, int steps) {
		int startRed = (firstColor >> 16) & 0xff;
		int startGreen = (firstColor >> 8) & 0xff;
		int startBlue = firstColor & 0xff;
		int endRed = (lastColor >> 16) & 0xff;
		int endGreen = (lastColor >> 8) & 0xff;
		int endBlue = lastColor & 0xff;
		int redStep = (endRed - startRed) / steps;
		// A channel step of 0 is forced to plus or minus 1 so that small differences still change;
		// results are clamped to 0..255.
		if (redStep == 0) {
			redStep = endRed <= startRed ? -1 : 1;
		}
		int greenStep = (endGreen - startGreen) / steps;
		if (greenStep == 0) {
			greenStep = endGreen <= startGreen ? -1 : 1;
		}
		int blueStep = (endBlue - startBlue) / steps;
		if (blueStep == 0) {
			blueStep = endBlue <= startBlue ? -1 : 1;
		}
		int color = firstColor;
		for (int step = 0; step <= steps; step++) {
			g.setColor(color);
			g.drawLine(x, y + step, x + width, y + step);
			if (color != lastColor) {
				int red;
				if ((red = startRed + step * redStep) > 255) {
					red = 255;
				} else if (red < 0) {
					red = 0;
				}
				int green;
				if ((green = startGreen + step * greenStep) > 255) {
					green = 255;
				} else if (green < 0) {
					green = 0;
				}
				int blue;
				if ((blue = startBlue + step * blueStep) > 255) {
					blue = 255;
				} else if (blue < 0) {
					blue = 0;
				}
				color = (red << 16) | (green << 8) | blue;
			}
		}
	}

	/**
	 * Drops every static cache entry; images stay alive only while something else refers to them.
	 */
	protected static void resetImageCache() {
		imageKeys = null;
		imageCache = null;
		System.gc();
		imageKeys = new String[100];
		imageCache = new Image[100];
		imageCount = 0;
	}

	/**
	 * Looks the name up in the static cache, which holds up to 100 names. On a miss the image
	 * comes from the pack if it has that entry, otherwise from the jar through createImageSafe. A
	 * failed load is cached as null and retried on the next request for the same name.
	 */
	public static Image getCachedImage(ResourcePack pack, String name) {
		int found = -1;
		for (int k = 0; k < imageCount; k++) {
			if (name.compareTo(imageKeys[k]) == 0) {
				found = k;
				break;
			}
		}
		if (found == -1) {
			if (pack.indexOf(name) >= 0) {
				imageKeys[imageCount] = name;
				imageCache[imageCount] = pack.loadImage(name);
				imageCount++;
				return imageCache[imageCount - 1];
			}
			imageKeys[imageCount] = name;
			imageCache[imageCount] = createImageSafe(name);
			imageCount++;
			return imageCache[imageCount - 1];
		}
		if (imageCache[found] == null) {
			if (pack.indexOf(name) >= 0) {
				imageCache[found] = pack.loadImage(name);
			} else {
				imageCache[found] = createImageSafe(name);
			}
		}
		return imageCache[found];
	}

	/**
	 * This is the per-instance counterpart of getCachedImage. Its 100-entry cache is emptied by
	 * clearLocalImageCache whenever a list screen is opened.
	 */
	public final Image getLocalImage(ResourcePack pack, String name) {
		int found = -1;
		for (int k = 0; k < cacheCount; k++) {
			if (name.compareTo(cacheKeys[k]) == 0) {
				found = k;
				break;
			}
		}
		// Same loading order as the static cache: the pack entry first, then the jar path.
		if (found == -1) {
			if (pack.indexOf(name) >= 0) {
				cacheKeys[cacheCount] = name;
				cacheImages[cacheCount] = pack.loadImage(name);
				cacheCount++;
				return cacheImages[cacheCount - 1];
			}
			cacheKeys[cacheCount] = name;
			cacheImages[cacheCount] = createImageSafe(name);
			cacheCount++;
			return cacheImages[cacheCount - 1];
		}
		if (cacheImages[found] == null) {
			if (pack.indexOf(name) >= 0) {
				cacheImages[found] = pack.loadImage(name);
			} else {
				cacheImages[found] = createImageSafe(name);
			}
		}
		return cacheImages[found];
	}

	/**
	 * A resource stream from the jar; null when it is absent. It is looked up through a class of
	 * the MIDlet itself: on a desktop host a system class such as the caller's String would see
	 * only the JDK's own resources.
	 */
	static InputStream openResource(Class c, String path) {
		return GameCanvas.class.getResourceAsStream(path);
	}

	static long timeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Catches only IOException: prints the name and returns null, so callers must check for null.
	 */
	public static Image createImageSafe(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException ex) {
			System.out.println(new StringBuffer("<<getImage Error>>:").append(
					name).toString());
			return null;
		}
	}

	/**
	 * The image moves down by 0 to 5 pixels as animFrame advances, one pixel per call.
	 */
	protected final void drawBobbingImage(Graphics g, Image img, int x, int y) {
		advanceFrame();
		g.drawImage(img, x, y + animFrame % 6, 0);
	}

	/**
	 * Wraps back to 0 after 1000, so modulo-based animations jump once at the wrap.
	 */
	protected final void advanceFrame() {
		animFrame++;
		if (animFrame > 1000)
			animFrame = 0;
	}

	/**
	 * Returns a per-tick step [x, y] from the first point toward the second. The dominant axis
	 * moves by stepSize; the other is scaled so both arrive together. For example, from (0,0) to
	 * (-30,100) with stepSize 8 the y step is 8, there are 100/8 = 12 steps, and the x step is
	 * -30/12 = -2. Identical points give (0, stepSize).
	 */
	protected final int[] computeDirection(int fromX, int fromY, int toX,
			int toY) {
		int dx = toX - fromX;
		int dy = toY - fromY;
		int[] dir = new int[2];
		if (dx == 0 && dy == 0) {
			dir[0] = 0;
			dir[1] = stepSize;
		} else {
			if (dx == 0) {
				dir[0] = 0;
				if (dy > 0)
					dir[1] = stepSize;
				else
					dir[1] = -stepSize;
				return dir;
			}
			if (dy == 0) {
				if (dx > 0)
					dir[0] = stepSize;
				else
					dir[0] = -stepSize;
				dir[1] = 0;
				return dir;
			}
		}
		// Equal absolute distances fail this test and take the vertical branch.
		if (dx * dx - dy * dy > 0) {
			if (dx > 0)
				dir[0] = stepSize;
			else
				dir[0] = -stepSize;
			int steps;
			// The step count is at least 1, so a distance shorter than stepSize does not divide by
			// zero.
			if ((steps = abs(dx / dir[0])) == 0)
				steps = 1;
			dir[1] = dy / steps;
		} else {
			if (dy > 0)
				dir[1] = stepSize;
			else
				dir[1] = -stepSize;
			int steps;
			if ((steps = abs(dy / dir[1])) == 0)
				steps = 1;
			dir[0] = dx / steps;
		}
		return dir;
	}

	private static int abs(int value) {
		if (value > 0)
			return value;
		return -value;
	}

	// grows or shrinks the panel size; true once it reaches the target or the start size
	protected final boolean growRect(int dx, int dy, int maxW, int maxH) {
		// Offsets are kept between the start size (minX, minY) and maxW/maxH. The caller tells
		// opening from closing by the panelOpening flag.
		boolean done = false;
		// (existing comment is kept above)
		currentWidth += dx;
		currentHeight += dy;
		if (currentWidth > maxW)
			currentWidth = maxW;
		if (currentHeight > maxH)
			currentHeight = maxH;
		if (currentWidth < minX)
			currentWidth = minX;
		if (currentHeight < minY)
			currentHeight = minY;
		if (currentWidth == maxW && currentHeight == maxH || currentWidth == minX
				&& currentHeight == minY)
			done = true;
		return done;
	}

	/**
	 * The direction points toward (x+w, y+h), so both components are non-negative and the panel
	 * grows. For example, (80, 90, 155, 25, 50, 0, 25) gives widthStep 50 and heightStep 25/3 = 8. currentWidth
	 * goes 50, 100, 150, then is clamped at 155, so the panel finishes on the 4th tick. startW and
	 * startH also become the floor for shrinking.
	 */
	protected final void startPanelOpen(int x, int y, int w, int h, int step,
			int startW, int startH) {
		this.rectX = x;
		this.rectY = y;
		this.rectW = w;
		this.rectH = h;
		this.stepSize = step;
		this.widthStep = this.computeDirection(this.rectX, this.rectY, this.rectW
				+ this.rectX, this.rectH + this.rectY)[0];
		this.heightStep = this.computeDirection(this.rectX, this.rectY, this.rectW
				+ this.rectX, this.rectH + this.rectY)[1];
		this.currentWidth = startW;
		this.currentHeight = startH;
		this.minX = startW;
		this.minY = startH;
		this.panelOpening = true;
	}

	/**
	 * The direction is reversed, so the panel shrinks back toward minX and minY. panelOpening=false lets
	 * updateMenu and updateDialog recognise that the closing has finished.
	 */
	protected final void startPanelClose(int x, int y, int w, int h, int step) {
		this.rectX = x;
		this.rectY = y;
		this.rectW = w;
		this.rectH = h;
		this.stepSize = step;
		this.widthStep = this.computeDirection(this.rectX + this.rectW, this.rectY
				+ this.rectH, this.rectX, this.rectY)[0];
		this.heightStep = this.computeDirection(this.rectX + this.rectW, this.rectY
				+ this.rectH, this.rectX, this.rectY)[1];
		this.panelOpening = false;
	}

	// digit strip image, 7 pixels per glyph; '/' follows the digits
	protected static void drawDigits(Graphics g, Image img, String value,
			int x, int y, int unused1, int unused2) {
		// The clip is saved and restored because each glyph is drawn through a 7-pixel window.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int k = 0; k < value.length(); k++) {
			// hashCode of a one-character String equals its character code, so '0' gives 48 and
			// glyph 0. '/' (47) is mapped to 58, glyph 10. A space from padNumber gives glyph -16,
			// which places the strip 112 pixels right of the window, so that cell stays blank.
			int digit = value.substring(k, k + 1).hashCode();
			int drawX = k * 7 + x;
			if (digit == 47) {
				digit = 58;
			}
			int glyph = digit - 48;
			g.setClip(drawX, y, 7, img.getHeight());
			g.drawImage(img, drawX - glyph * 7, y, 0);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Each colour fills a rectangle inset one more pixel than the last, drawn as two overlapping
	 * bars so the corners are notched by one pixel; the last colour fills the interior.
	 */
	protected final void drawPanel(Graphics g, int x, int y, int width,
			int height, int type) {
		int colors[] = getPanelColors(type);
		for (int k = 0; k < colors.length; k++) {
			int color = colors[k];
			int innerHeight = height - (k << 1);
			int innerWidth = width - (k << 1);
			int innerY = y + k;
			int innerX = x + k;
			g.setColor(color);
			g.fillRect(innerX + 1, innerY, innerWidth - 2, innerHeight);
			g.fillRect(innerX, innerY + 1, innerWidth, innerHeight - 2);
		}
	}

	/**
	 * Types 1, 12 and above, and negative values fall through to the default three-colour set;
	 * type 11 returns three zeros.
	 */
	protected static int[] getPanelColors(int panelType) {
		int c1[] = new int[3];
		c1[0] = 14126879;
		c1[1] = 5910025;

		int c2[] = { 65792, 14126879, 5910025 };

		int c3[] = { 6106632, 14126879, 100647192, 6106632 };

		int c4[] = { 4663826, 1116418 };

		int c5[] = { 16263231, 16226923 };

		int c6[] = { 3517685, 3468788 };

		int c7[] = { 6106632, 14126879, 100647192, 6106632, 2758665 };

		int c8[] = { 5910025, 9526797, 14126879, 16769346, 5910025 };

		int c9[] = { 9526797, 14126879, 16769346 };

		int c10[] = { 14126879, 16769346 };

		int c11[] = { 5910025, 3218186, 65792 };

		int cEmpty[] = new int[3];

		switch (panelType) {
		case 0:
			return c1;

		case 2:
			return c3;

		case 3:
			return c4;

		case 4:
			return c5;

		case 5:
			return c6;

		case 6:
			return c7;

		case 7:
			return c8;

		case 8:
			return c9;

		case 9:
			return c10;

		case 10:
			return c11;

		case 11:
			return cEmpty;
		}
		return c2;
	}

	// table format: name|text|name|text|...
	private static void parseNameTable(String name, String[] names,
			String[] texts) {
		// Fields alternate name, text, name, text, each ended by '|', so text after the last '|'
		// is ignored. The arrays must hold half the field count, rounded up.
		String table = null;
		if (resourcePack != null)
			table = resourcePack.getString(name).trim();
		if (table == null)
			table = globalResources.getString(name).trim();
		int count = 0;
		int start = 0;
		for (int k = 0; k < table.length(); k++) {
			if (table.charAt(k) == '|') {
				if (count % 2 == 0)
					names[count / 2] = table.substring(start, k).trim();
				else
					texts[count / 2] = table.substring(start, k).trim();
				count++;
				start = k + 1;
			}
		}
	}

	/**
	 * Records are 21 signed bytes each, after a two-byte count header; for example, id 2, field 3
	 * reads byte 2*21+3+2 = 47.
	 */
	public static final int unitStat(int id, int field) {
		return unitStatData[id * 21 + field + 2];
	}

	/**
	 * Records are 7 signed big-endian shorts (14 bytes) after the two-byte header; for example, id
	 * 1, field 6 reads bytes 28 and 29.
	 */
	protected static int drugValue(int id, int field) {
		int pos = (id * 7 << 1) + (field << 1) + 2;
		return drugData[pos] << 8 | drugData[pos + 1] & 0xff;
	}

	/**
	 * id << 4 << 1 is id*32, so records are 16 shorts; for example, id 3, field 4 reads bytes 106
	 * and 107.
	 */
	protected static int armValue(int id, int field) {
		int pos = (id << 4 << 1) + (field << 1) + 2;
		return armData[pos] << 8 | armData[pos + 1] & 0xff;
	}

	/**
	 * Records are 18 shorts (36 bytes) after the two-byte header.
	 */
	protected static int skillValue(int id, int field) {
		int pos = (id * 18 << 1) + (field << 1) + 2;
		return skillData[pos] << 8 | skillData[pos + 1] & 0xff;
	}

	/**
	 * Records are 12 shorts (24 bytes) after the two-byte header.
	 */
	protected static int skillAttrValue(int id, int field) {
		int pos = (id * 12 << 1) + (field << 1) + 2;
		return skillAttrData[pos] << 8 | skillAttrData[pos + 1] & 0xff;
	}

	/**
	 * logoCountdown selects the image: above 50 shows the first, 26..50 the second, and 1..25 the
	 * third. At 0 or below, or when the image is missing, only the white background is drawn.
	 * Anchor 3 centres the image on the screen centre.
	 */
	protected final void drawLogo(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 320, 240);
		if (logoCountdown > 50) {
			if (logoImages[0] == null)
				return;
			g.drawImage(logoImages[0], 160, 120, 3);
			return;
		}
		if (logoCountdown > 25) {
			if (logoImages[1] == null)
				return;
			g.drawImage(logoImages[1], 160, 120, 3);
			return;
		}
		if (logoCountdown > 0) {
			if (logoImages[2] == null)
				return;
			g.drawImage(logoImages[2], 160, 120, 3);
		}
	}

	/**
	 * Anchor 17 is TOP|HCENTER, so each string is centred on its x coordinate.
	 */
	protected final void drawMusicPrompt(Graphics g) {
		g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(16777215);
		g.drawString("是否打开音乐？", 160, 120, 17);
		g.drawString("是", 8, 215, 17);
		g.drawString("否", 312, 215, 17);
	}

	/**
	 * Always returns 99, parsed from the constant's first two characters.
	 */
	protected final int getMaxLevel() {
		try {
			String levelStr = "99";
			return Integer.parseInt(levelStr.substring(0, 2));
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Left-pads with spaces to width characters; padNumber(42, 4) gives "  42", and longer numbers
	 * are returned unchanged.
	 */
	protected static String padNumber(int value, int width) {
		String text = String.valueOf(value);
		for (int k = 0; k < width
				- new StringBuffer().append(value).toString().length(); k++)
			text = new StringBuffer(" ").append(text).toString();
		return text;
	}

	public static void drawImageRegion(Graphics g, Image img, int srcX,
			int srcY, int srcW, int srcH, int dstX, int dstY, int transform) {
		g.drawRegion(img, srcX, srcY, srcW, srcH, transform, dstX, dstY, 0);
	}

	/**
	 * musicPlayer is assigned in setStage(2), so this must not run before that stage.
	 */
	public static void playBgm() {
		musicPlayer.play("/bg.o", -1);
	}

	public final void restartBgm() {
		playBgm();
	}

	/**
	 * Stage 1 loads every data table and stage 2 obtains the music player; any other value is only
	 * stored in stage.
	 */
	protected final void setStage(byte newStage) {
		switch (newStage) {
		case 1: {
			logoImages = new Image[logoPaths.length];
			for (int k = 0; k < logoImages.length; k++)
				logoImages[k] = createImageSafe(logoPaths[k]);
			resourcePack = new ResourcePack("/lg.pak");

			// Each table's first two bytes are a big-endian record count that sizes its name and
			// text arrays before parseNameTable fills them.
			jData = resourcePack.getEntryBytes("/j.spr");
			jNames = new String[(jData[0] << 8) | jData[1] & 0xff];
			jTexts = new String[jNames.length];
			parseNameTable("/j.sps", jNames, jTexts);

			npcData = resourcePack.getEntryBytes("/npc.spr");
			npcNames = new String[(npcData[0] << 8) | npcData[1] & 0xff];
			npcTexts = new String[npcNames.length];
			parseNameTable("/npc.sps", npcNames, npcTexts);

			groundData = resourcePack.getEntryBytes("/g.spr");
			groundNames = new String[(groundData[0] << 8) | groundData[1] & 0xff];
			groundTexts = new String[groundNames.length];
			parseNameTable("/g.sps", groundNames, groundTexts);

			unitStatData = resourcePack.getEntryBytes("/gpro.spr");
			unitNames = new String[(unitStatData[0] << 8) | unitStatData[1] & 0xff];
			String unitTexts[] = new String[unitNames.length];
			parseNameTable("/gn.sps", unitNames, unitTexts);

			drugData = resourcePack.getEntryBytes("/dgpro.spr");
			itemCount = (drugData[0] << 8) | drugData[1] & 0xff;
			drugNames = new String[itemCount];
			drugTexts = new String[itemCount];
			parseNameTable("/drugs.sps", drugNames, drugTexts);
			// Quantities start at 0 for every drug record.
			itemCounts = new int[itemCount];

			byte data[] = resourcePack.getEntryBytes("/dgpic.spr");
			drugPicNames = new String[(data[0] << 8) | data[1] & 0xff];
			String drugPicTexts[] = new String[drugPicNames.length];
			parseNameTable("/dgpic.sps", drugPicNames, drugPicTexts);

			armData = resourcePack.getEntryBytes("/dooarm.spr");
			armNames = new String[(armData[0] << 8) | armData[1] & 0xff];
			armTexts = new String[armNames.length];
			parseNameTable("/arm.sps", armNames, armTexts);

			data = resourcePack.getEntryBytes("/apic.spr");
			armPicNames = new String[(data[0] << 8) | data[1] & 0xff];
			String picTexts[] = new String[armPicNames.length];
			parseNameTable("/apic.sps", armPicNames, picTexts);

			data = resourcePack.getEntryBytes("/oe.spr");
			effectNames = new String[(data[0] << 8) | data[1] & 0xff];
			effectTexts = new String[effectNames.length];
			parseNameTable("/oe.sps", effectNames, effectTexts);

			skillData = resourcePack.getEntryBytes("/oe.ski");
			skillNames = new String[(skillData[0] << 8) | skillData[1] & 0xff];
			skillTexts = new String[skillNames.length];
			parseNameTable("/oe.sks", skillNames, skillTexts);

			skillAttrData = resourcePack.getEntryBytes("/sk2.ski");

			data = resourcePack.getEntryBytes("/help.i");
			int helpCount = (data[0] << 8) | data[1] & 0xff;
			loadingTips = new String[helpCount];
			String helpArticles[] = new String[helpCount];
			// Only the names half of the help table is kept, as loading tips; the texts go into a
			// local array and are not stored.
			parseNameTable("/help.s", loadingTips, helpArticles);
			blinkTicks = 0;
			// After this, parseNameTable falls back to globalResources.
			resourcePack = null;
			System.gc();
			break;
		}
		case 2:
			musicPlayer = MusicPlayer.getInstance();
			break;
		}
		stage = newStage;
	}

	/**
	 * previousStage records the stage so that updateDialog can choose the state to return to when
	 * the message closes.
	 */
	private void showMessage(String msg, int unused) {
		setState(4);
		previousStage = stage;
		dialogText = msg;
		dialogTimer = 0;
		dialogDuration = 2000;
		dialogIndex = -1;
		startPanelOpen(10 + panelX, 90, 155, 25, 50, 0, 25);
		// Stage 12 has no loading case in setStage, so this only records it.
		setStage((byte) 12);
	}

	/**
	 * Opens a taller 65-pixel panel that stays for 5000 ms. It leaves screenState and
	 * previousStage alone, so on close updateDialog returns to state 3.
	 */
	protected final void showTimedMessage(String message, int unused) {
		dialogIndex = -1;
		startPanelOpen(10 + panelX, 90, 155, 65, 50, 0, 65);
		dialogTimer = 0;
		dialogText = message;
		dialogDuration = 5000;
		dialogOpen = true;
	}

	/**
	 * Like showMessage, but the stage is kept and dialogOpen is set. With timerStep 50, a duration
	 * of 2000 closes after 40 updateDialog calls once the panel is open.
	 */
	protected final void showMessageTimer(String msg, int duration) {
		setState(4);
		previousStage = stage;
		dialogText = msg;
		dialogTimer = 0;
		dialogDuration = duration;
		dialogIndex = -1;
		startPanelOpen(10 + panelX, 90, 155, 25, 50, 0, 25);
		dialogOpen = true;
	}

	/**
	 * The frame follows the animated size, and the text appears only after the panel has fully
	 * opened.
	 */
	protected final void drawDialog(Graphics g) {
		int textY = 0;
		if (clearBackground)
			clearScreen(g);
		if (dialogText != null) {
			drawDialogFrame(g, rectX, rectY, currentWidth, currentHeight);
			if (subText != null)
				textY = 40;
			// The text box is 200+panelX wide and starts at x 10, or at x 50 when subText is set.
			if (dialogIndex != -1)
				drawWrappedText(g, dialogText, 200 + panelX, textY + 10, 92,
						16777215);
		}
	}

	/**
	 * Type 1 selects the default panel colours; the gradient is inset 3 pixels inside the border.
	 */
	protected final void drawDialogFrame(Graphics g, int x, int y, int w, int h) {
		drawPanel(g, x, y, w, h, 1);
		drawGradientRect(g, 3217664, 8352325, x + 3, y + 3, w - 6, h - 6 - 1);
	}

	/**
	 * Fills the first empty inventory row with the arm id and its 16 table fields. When every row
	 * is used, nothing is added and, if notify is set, a full-bag message is shown. count is used
	 * only in the message text.
	 */
	protected final void addArm(int armId, int count, boolean notify,
			int unused) {
		int used = 0;
		for (int k = 0; k < inventory.length; k++) {
			if (inventory[k][0] > -1)
				used++;
		}
		if (used < inventory.length) {
			for (int slot = 0; slot < inventory.length; slot++) {
				if (inventory[slot][0] < 0) {
					for (int k = 1; k < inventory[slot].length; k++)
						inventory[slot][k] = 0;
					inventory[slot][0] = armId;
					for (int k = 0; k < 16; k++) {
						inventory[slot][k + 1] = armValue(armId, k);
					}
					break;
				}
			}
			if (notify) {
				StringBuffer sb = new StringBuffer();
				sb.append("入手@0");
				sb.append(armNames[armId]);
				sb.append("#x  ");
				sb.append(String.valueOf(count));
				showMessage(sb.toString(), 2000);
			}
			return;
		}
		if (notify) {
			showMessage("背包已满", 2000);
			return;
		}
	}

	/**
	 * Adds delta and clamps to 0..99; for example, 98 plus 5 stores 99. The message uses the
	 * requested delta, not the amount actually added.
	 */
	protected final void addDrug(int drugId, int delta, boolean notify) {
		itemCounts[drugId] += delta;
		if (itemCounts[drugId] >= 99)
			itemCounts[drugId] = 99;
		else if (itemCounts[drugId] < 0)
			itemCounts[drugId] = 0;
		if (notify) {
			StringBuffer sb = new StringBuffer();
			if (delta < 0) {
				int lost = -delta;
				sb.append("失去 @0");
				sb.append(drugNames[drugId]);
				sb.append("  #x");
				sb.append(String.valueOf(lost));
				showMessage(sb.toString(), 2000);
				return;
			}
			sb.append("入手 @0");
			sb.append(drugNames[drugId]);
			sb.append("   #x");
			sb.append(String.valueOf(delta));
			showMessage(sb.toString(), 2000);
		}
	}

	/**
	 * The total is clamped to 0..99999 after adding; the message reports the requested delta.
	 */
	protected final void addGold(int delta, boolean notify) {
		if ((gold += delta) < 0)
			gold = 0;
		if (gold >= 99999)
			gold = 99999;
		if (notify) {
			StringBuffer sb = new StringBuffer();
			if (delta < 0) {
				int lost = -delta;
				sb.append("失去@0");
				sb.append(String.valueOf(lost));
				sb.append("#金");
				showMessage(sb.toString(), 2000);
				return;
			}
			sb.append("入手@0");
			sb.append(String.valueOf(delta));
			sb.append("#金");
			showMessage(sb.toString(), 2000);
		}
	}

	/**
	 * Shows a w by h region of img at (dstX, dstY) by clipping and offsetting the whole image,
	 * then resets the clip to the full screen rather than to the previous clip.
	 */
	protected static void drawClipped(Graphics g, Image img, int srcX,
			int srcY, int w, int h, int dstX, int dstY) {
		g.setClip(dstX, dstY, w, h);
		g.drawImage(img, dstX - srcX, dstY - srcY, 0);
		g.setClip(0, 0, 320, 240);
	}

	/**
	 * The background is width+2 pixels wide and one pixel taller than the colour list on each
	 * side; each colour draws one filled line. For example, width 116 at 50 percent fills 58
	 * pixels. At 0 percent or below only the background is drawn.
	 */
	public static void drawBar(Graphics g, int width, int x, int y,
			int percent, int[] colors) {
		if (colors == null)
			return;
		g.setColor(3739672);
		g.fillRect(x, y, width + 2, colors.length + 2);
		if (percent <= 0)
			return;
		if (percent > 100)
			percent = 100;
		int filled = percent * width / 100;
		for (int k = 0; k < colors.length; k++) {
			g.setColor(colors[k]);
			g.drawLine(x + 1, y + 1 + k, x + filled, y + 1 + k);
		}
	}

	/**
	 * Buy and sell put the action at index 0; save, load and confirm put return at index 0. Any
	 * type outside 1..5 gives the buy pair.
	 */
	protected static String[] getMenuChoices(int type) {
		String[] buy = { "购买", "返回" };
		String[] sell = { "贩卖", "返回" };
		String[] save = { "返回", "保存" };
		String[] load = { "返回", "读取" };
		String[] confirm = { "返回", "确定" };
		String[] sound = { "声音关闭", "声音开启" };
		if (type == 1)
			return sell;
		if (type == 2)
			return save;
		if (type == 3)
			return load;
		if (type == 4)
			return confirm;
		if (type == 5)
			return sound;
		return buy;
	}

	/**
	 * Allocates empty parallel arrays sized to ids and resets the selection to the top. The caller
	 * fills listIds, listTexts, listIcons and listPrices.
	 */
	protected final void initList(int ids[], int x, int y, int width,
			int rowHeight, int rows) {
		this.listSize = ids.length;
		this.listIds = new int[this.listSize];
		this.listIcons = new Image[this.listSize];
		this.listTexts = new String[this.listSize];
		this.listPrices = new int[this.listSize];
		this.visibleRows = rows;
		this.columns = 1;
		// columns is always 1 here, so pageCount is simply the row count.
		this.pageCount = this.listSize / this.columns;
		if (this.pageCount * this.columns < this.listSize) {
			this.pageCount++;
		}
		this.topIndex = 0;
		this.selectedRow = 0;
		this.listX = x;
		this.listY = y;
		this.listWidth = width;
		this.listRowHeight = rowHeight;
	}

	/**
	 * Drops the list arrays so a list screen can test them for null before drawing.
	 */
	protected final void clearList() {
		this.listIds = null;
		this.listIcons = null;
		this.listTexts = null;
		this.listPrices = null;
		this.listTitle = null;
		System.gc();
	}

	/**
	 * The panel is 25 pixels per item and grows from width 0. dialogIndex -1 blocks input until
	 * updateMenu sees growth finish.
	 */
	protected final void initMenu(String items[]) {
		this.menuResult = -1;
		this.menuItems = items;
		this.dialogIndex = -1;
		this.menuConfirmed = false;
		this.menuIndex = 0;
		this.menuCount = items.length;
		this.startPanelOpen(10 + panelX, 90, 155, 25 * this.menuCount, 50,
				0, 25 * this.menuCount);
	}

	/**
	 * Returns -1 while the menu is open or animating. After it closes, it returns the chosen
	 * index, or 99 for cancel. A finished growth with panelOpening=true means the panel has opened, and
	 * input is enabled from then on.
	 */
	protected final int updateMenu() {
		if (dialogIndex == -1 && growRect(widthStep, heightStep, rectW, rectH)) {
			if (!this.panelOpening) {
				int choice = this.menuResult;
				this.menuResult = -1;
				this.currentHeight = 0;
				this.currentWidth = 0;
				return choice;
			}
			this.dialogIndex = 0;
		}

		if (this.dialogIndex != -1) {
			// Up and down wrap around; adding menuCount before % keeps the index non-negative.
			if (KeyState.isPressed(4100)) {
				this.menuIndex = (this.menuIndex - 1 + this.menuCount)
						% this.menuCount;
			}
			if (KeyState.isPressed(8448)) {
				this.menuIndex = (this.menuIndex + 1 + this.menuCount)
						% this.menuCount;
			}
			// This key cancels and the other confirms; both start closing, and the choice is
			// returned only once the panel has shrunk.
			if (KeyState.isPressed(131072)) {
				this.menuResult = 99;
				this.startPanelClose(this.rectX, this.rectY, this.rectW,
						this.rectH, this.stepSize);
				this.dialogIndex = -1;
			}
			if (KeyState.isPressed(262176)) {
				this.menuResult = this.menuIndex;
				this.startPanelClose(this.rectX, this.rectY, this.rectW,
						this.rectH, this.stepSize);
				this.dialogIndex = -1;
			}
		}
		return -1;
	}

	protected final void resetMenu() {
		menuItems = null;
		menuConfirmed = false;
		menuIndex = 0;
		menuCount = 0;
	}

	/**
	 * Items sit 25 pixels apart starting at y 95; the highlight is two gradient halves behind the
	 * selected row.
	 */
	protected final void drawMenu(Graphics g) {
		drawDialogFrame(g, rectX, rectY, currentWidth, currentHeight);
		if (dialogIndex != -1 && menuItems != null) {
			for (int k = 0; k < menuCount; k++) {
				if (k == menuIndex) {
					drawGradientRect(g, 5848857, 15966997, 12 + panelX,
							92 + k * 25, 150, 10);
					drawGradientRect(g, 15966997, 3681308, 12 + panelX,
							103 + k * 25, 150, 9);
				}
				if (menuItems[k] != null)
					drawWrappedText(g, menuItems[k], 230 + panelX, 10,
							95 + k * 25, 16777215);
			}
			return;
		}
	}

	/**
	 * The main menu lists four fixed entries; the corner image is loaded once and kept across
	 * openings.
	 */
	protected final void openMainMenu() {
		clearLocalImageCache();
		clearList();
		int order_types[] = { 0, 1, 2, 3 };
		String titles[] = { "状态", "物品", "技能", "系统" };
		initList(order_types, 0, 120, 60, 30, 4);
		for (int k = 0; k < listSize; k++) {
			listIds[k] = order_types[k];
			listTexts[k] = titles[listIds[k]];
		}

		if (cornerImage == null)
			cornerImage = globalResources.loadImage("/s1.png");
		setStage((byte) 7);
	}

	/**
	 * Sells drugs from the current stock; refreshDrugList shows a message and leaves the list null
	 * when nothing is owned.
	 */
	protected final void openSellDrugs() {
		setState(4);
		subMode = 0;
		uiImages = new Image[2];
		softkeyIcons = new Image[2];
		String[] names = { "/gold.png", "/sys5.png" };
		for (int k = 0; k < uiImages.length; k++)
			uiImages[k] = globalResources.loadImage(names[k]);
		softkeyIcons[1] = globalResources.loadImage("/x.png");
		digitImages = new Image[1];
		digitImages[0] = globalResources.loadImage("/num0.png");
		drugListDirty = false;
		refreshDrugList();
		listMode = 2;
		tradePrice = 0;
		setStage((byte) 13);
	}

	/**
	 * For each arm, field 1 selects its picture, field 0 its id, and that id's field 4 its price.
	 */
	private void fillArmList(int[] armIds) {
		initList(armIds, 1, 25, 318, 25, 5);
		for (int k = 0; k < listSize; k++) {
			int pic = armValue(armIds[k], 1);
			listIcons[k] = getLocalImage(globalResources, new StringBuffer("/")
					.append(armPicNames[pic]).toString());
			int id = armValue(armIds[k], 0);
			listIds[k] = id;
			listTexts[k] = armNames[id];
			listPrices[k] = armValue(id, 4);
		}
	}

	/**
	 * Also drops itemSlotMap, so any caller that needs it must rebuild it afterwards.
	 */
	protected final void clearLocalImageCache() {
		cacheKeys = null;
		cacheImages = null;
		cacheKeys = new String[100];
		cacheImages = new Image[100];
		cacheCount = 0;
		itemSlotMap = null;
		System.gc();
	}

	/**
	 * armIds are record indices into the arm table; fillArmList resolves each to its id through
	 * field 0.
	 */
	protected final void openArmShop(int[] armIds) {
		setState(4);
		clearLocalImageCache();
		subMode = 0;
		uiImages = new Image[2];
		softkeyIcons = new Image[2];
		String[] names = { "/gold.png", "/sys5.png" };
		for (int k = 0; k < uiImages.length; k++)
			uiImages[k] = globalResources.loadImage(names[k]);
		softkeyIcons[1] = globalResources.loadImage("/x.png");
		digitImages = new Image[1];
		digitImages[0] = globalResources.loadImage("/num0.png");
		fillArmList(armIds);
		listMode = 3;
		tradePrice = 0;
		setStage((byte) 13);
	}

	/**
	 * Lists only drugs with a count above 0; with none, the list stays null and a message opens.
	 */
	private void refreshDrugList() {
		int count = 0;
		int filled = 0;
		for (int k = 0; k < itemCount; k++) {
			if (itemCounts[k] > 0)
				count++;
		}
		clearList();
		if (count == 0) {
			showMessageTimer("无物品 请@0返回", 2000);
			return;
		}
		int[] ids = new int[count];
		for (int k = 0; k < itemCount; k++) {
			if (itemCounts[k] > 0) {
				ids[filled] = k;
				filled++;
			}
		}
		fillDrugList(ids);
		System.gc();
	}

	/**
	 * Field 0 of each record gives the drug id, field 6 its price and field 1 its picture index.
	 */
	private void fillDrugList(int[] drugIds) {
		initList(drugIds, 1, 25, 318, 25, 5);
		for (int k = 0; k < listSize; k++) {
			listIds[k] = drugValue(drugIds[k], 0);
			listTexts[k] = drugNames[listIds[k]];
			listPrices[k] = drugValue(listIds[k], 6);
			int pic = drugValue(listIds[k], 1);
			listIcons[k] = getLocalImage(globalResources, new StringBuffer("/")
					.append(drugPicNames[pic]).toString());
		}
	}

	/**
	 * Lists bag arms for this slot (arm field 2) that the character can use, judged by arm field
	 * 3. Character 0 takes values 0 or 12, character 1 takes 1 or 12, and any other character
	 * takes all. When something is already equipped, one extra unequip row with id -1 is added;
	 * with nothing to list and nothing equipped, a message is shown instead.
	 */
	protected final void openEquipSelect(int character, int slot) {
		int count = 0;
		for (int k = 0; k < inventory.length; k++) {
			if (inventory[k][0] >= 0
					&& inventory[k][3] == slot
					&& (character == 0 ? inventory[k][4] == 0
							|| inventory[k][4] == 12 : character != 1
							|| inventory[k][4] == 1 || inventory[k][4] == 12))
				count++;
		}
		if (count == 0) {
			if (equipped[character][slot][0] < 0) {
				showMessageTimer("无装备", 1000);
				return;
			}
			count++;
		} else if (equipped[character][slot][0] >= 0) {
			count++;
		}
		int[] ids = new int[count];
		String[] texts = new String[count];
		int filled = 0;
		for (int k = 0; k < inventory.length; k++) {
			if (inventory[k][0] >= 0
					&& inventory[k][3] == slot
					&& (character == 0 ? inventory[k][4] == 0
							|| inventory[k][4] == 12 : character != 1
							|| inventory[k][4] == 1 || inventory[k][4] == 12)) {
				ids[filled] = k;
				texts[filled] = armNames[inventory[k][0]];
				filled++;
			}
		}
		// the last entry unequips the current item
		if (equipped[character][slot][0] >= 0) {
			ids[ids.length - 1] = -1;
			texts[texts.length - 1] = "卸下";
		}
		clearList();
		initList(ids, 85, 30, 230, 25, 5);
		for (int k = 0; k < listSize; k++) {
			listTexts[k] = texts[k];
			listIds[k] = ids[k];
		}
		System.gc();
		subMode = 1;
	}

	/**
	 * Sells from the bag; refreshArmList builds both the list and itemSlotMap.
	 */
	protected final void openSellArms() {
		clearLocalImageCache();
		setState(4);
		subMode = 0;
		uiImages = new Image[2];
		softkeyIcons = new Image[2];
		String[] names = { "/gold.png", "/sys5.png" };
		for (int k = 0; k < uiImages.length; k++)
			uiImages[k] = globalResources.loadImage(names[k]);
		softkeyIcons[1] = globalResources.loadImage("/x.png");
		digitImages = new Image[1];
		digitImages[0] = globalResources.loadImage("/num0.png");
		listMode = 4;
		tradePrice = 0;
		armListDirty = false;
		refreshArmList();
		setStage((byte) 13);
	}

	/**
	 * ids receives arm ids while itemSlotMap records the inventory row of each list entry, in the
	 * same order.
	 */
	private void refreshArmList() {
		int filled = 0;
		itemSlotMap = null;
		int count = 0;
		for (int k = 0; k < inventory.length; k++) {
			if (inventory[k][0] > -1)
				count++;
		}
		clearList();
		if (count == 0) {
			showMessageTimer("无装备 请@0返回", 2000);
			return;
		}
		int[] ids = new int[count];
		itemSlotMap = new int[count];
		for (int k = 0; k < inventory.length; k++) {
			if (inventory[k][0] >= 0) {
				ids[filled] = inventory[k][0];
				itemSlotMap[filled] = k;
				filled++;
			}
		}
		fillArmList(ids);
	}

	/**
	 * drugIds are record indices; fillDrugList resolves them through field 0.
	 */
	protected final void openDrugShop(int[] drugIds) {
		setState(4);
		subMode = 0;
		uiImages = new Image[2];
		softkeyIcons = new Image[2];
		String[] names = { "/gold.png", "/sys5.png" };
		for (int k = 0; k < uiImages.length; k++)
			uiImages[k] = globalResources.loadImage(names[k]);
		softkeyIcons[1] = globalResources.loadImage("/x.png");
		digitImages = new Image[1];
		digitImages[0] = globalResources.loadImage("/num0.png");
		clearList();
		fillDrugList(drugIds);
		listMode = 1;
		tradePrice = 0;
		setStage((byte) 13);
	}

	/**
	 * phase is subMode: 0 handles list input, 1 runs the buy or sell menu and applies the choice
	 * once it closes.
	 */
	protected final void updateShop(int phase) {
		switch (phase) {
		case 0:
			// A rebuild takes a whole tick, so no key is read in the same tick as a list change.
			if (drugListDirty) {
				refreshDrugList();
				drugListDirty = false;
				return;
			}
			if (armListDirty) {
				refreshArmList();
				armListDirty = false;
				return;
			}
			if (KeyState.isPressed(8448)) {
				moveSelection(0);
				return;
			}
			if (KeyState.isPressed(4100)) {
				moveSelection(1);
				return;
			}
			// A null list means nothing to trade; otherwise the menu label follows listMode, buy
			// for 1 and 3, sell for 2 and 4.
			if (KeyState.isPressed(262176)) {
				if (listIds == null) {
					showMessageTimer("无物品 请@0返回", 2000);
					return;
				}
				if (listMode == 1 || listMode == 3) {
					initMenu(getMenuChoices(0));
					subMode = 1;
					return;
				}
				if (listMode == 2 || listMode == 4) {
					initMenu(getMenuChoices(1));
					subMode = 1;
					return;
				}
			}
			// Leaving the shop drops every image and list it loaded and returns to state 3, stage
			// 5.
			if (KeyState.isPressed(131072)) {
				uiImages = null;
				softkeyIcons = null;
				digitImages = null;
				goldIcon = null;
				itemSlotMap = null;
				resetMenu();
				clearList();
				clearLocalImageCache();
				System.gc();
				setState(3);
				setStage((byte) 5);
				return;
			}
			break;
		case 1: {
			int choice;
			// Only choice 0, the buy or sell entry, trades; return (1) and cancel (99) just go
			// back to list input.
			if ((choice = updateMenu()) != -1) {
				switch (choice) {
				case 0:
					if (listMode == 1) {
						tradePrice = drugValue(listIds[selectedRow], 6);
						if (gold >= tradePrice) {
							if (itemCounts[listIds[selectedRow]] >= 99) {
								showMessageTimer("已到上限", 2000);
							} else {
								addGold(-tradePrice, false);
								addDrug(listIds[selectedRow], 1, false);
								showMessageTimer("购买成功", 2000);
							}
						} else {
							showMessageTimer("金钱不足", 2000);
						}
					}
					if (listMode == 2) {
						// Goods sell for half their price, rounded down: a price of 35 returns 17
						// gold.
						tradePrice = drugValue(listIds[selectedRow], 6) >> 1;
						addGold(tradePrice, false);
						addDrug(listIds[selectedRow], -1, false);
						if (itemCounts[listIds[selectedRow]] <= 0)
							drugListDirty = true;
						showMessageTimer("卖出成功", 2000);
					}
					if (listMode == 3) {
						int used = 0;
						tradePrice = armValue(listIds[selectedRow], 4);
						for (int k = 0; k < inventory.length; k++) {
							if (inventory[k][0] > -1)
								used++;
						}
						// The bag check comes before the gold check, so a full bag shows its
						// message even when gold is short.
						if (used >= inventory.length) {
							showMessageTimer("背包已满", 2000);
						} else if (gold >= tradePrice) {
							addGold(-tradePrice, false);
							addArm(listIds[selectedRow], 1, false, 0);
							showMessageTimer("购买成功", 2000);
						} else {
							showMessageTimer("金钱不足", 2000);
						}
					}
					if (listMode == 4) {
						tradePrice = armValue(listIds[selectedRow], 4) >> 1;
						addGold(tradePrice, false);
						// The sale frees the inventory row found through itemSlotMap, and the
						// dirty flag rebuilds the list on the next tick.
						inventory[itemSlotMap[selectedRow]][0] = -1;
						showMessageTimer(new StringBuffer("卖出@0").append(
								armNames[listIds[selectedRow]]).append("  #x  ")
								.append(1).toString(), 2000);
						armListDirty = true;
					}
					break;
				}
				tradePrice = 0;
				subMode = 0;
			}
			break;
		}
		}
	}

	/**
	 * Loads the gold icon and the popup label strip into uiImages, then builds the owned-item
	 * list.
	 */
	public final void openItemMenu() {
		clearList();
		clearLocalImageCache();
		uiImages = new Image[2];
		softkeyIcons = new Image[2];
		String[] names = { "/gold.png", "/sys3.png" };
		for (int k = 0; k < uiImages.length; k++)
			uiImages[k] = globalResources.loadImage(names[k]);
		softkeyIcons[1] = globalResources.loadImage("/x.png");
		digitImages = new Image[1];
		digitImages[0] = globalResources.loadImage("/num0.png");
		needsRefresh = false;
		loadItemList();
		subMode = 0;
	}

	/**
	 * The lower panel describes the selected row: an unequip prompt for id -1, otherwise the arm
	 * name and text.
	 */
	protected final void drawEquipSelect(Graphics g) {
		if (listTexts != null && listIds != null) {
			drawPanel(g, 1, 160, 318, 80, 0);
			drawPanel(g, listX, listY, listWidth, listRowHeight * listSize, 0);
			for (int row = this.topIndex; row < this.topIndex + visibleRows; row++) {
				if (row < listSize) {
					if (row == selectedRow) {
						drawGradientRect(g, 5848857, 15966997, listX + 1, listY
								+ (row - this.topIndex) * listRowHeight + 1,
								listWidth - 3, (listRowHeight >> 1) - 2);
						drawGradientRect(g, 15966997, 3681308, listX + 1, listY
								+ (row - this.topIndex) * listRowHeight
								+ (listRowHeight >> 1), listWidth - 3,
								(listRowHeight >> 1) - 2);
					}
					drawWrappedText(g, listTexts[row], listWidth, listX, listY
							+ (row - this.topIndex) * listRowHeight + 5,
							16777215);
				}
			}
			if (listIds[selectedRow] == -1) {
				drawWrappedText(g, "确定卸下装备吗?", 300, 10, 162, 16777215);
				return;
			}
			if (inventory[listIds[selectedRow]][0] != -1) {
				drawWrappedText(g, new StringBuffer("@0").append(
						listTexts[selectedRow]).append("#").append(
						armTexts[inventory[listIds[selectedRow]][0]])
						.toString(), 300, 10, 162, 16777215);
			}
			return;
		}
	}

	/**
	 * Draws fixed outline frames: type 0 uses one layout, any other type another, with the second
	 * colour used for the joining lines.
	 */
	protected static void drawEquipFrame(Graphics g, int type, int color,
			int lineColor) {
		g.setColor(color);
		if (type == 0) {
			g.drawRect(120, 40, 100, 25);
			g.drawRect(100, 65, 120, 75);
			g.drawRect(140, 65, 80, 50);
			g.setColor(lineColor);
			g.drawLine(140, 65, 210, 65);
			return;
		}
		g.drawRect(120, 40, 80, 25);
		g.drawRect(100, 65, 80, 75);
		g.drawRect(140, 65, 80, 75);
		g.setColor(lineColor);
		g.drawLine(140, 65, 180, 65);
		g.drawLine(140, 115, 140, 139);
		g.drawLine(180, 140, 210, 140);
	}

	/**
	 * The cell sits at column field 5 (20 pixels each) and row field 6 (25 pixels each), matching
	 * drawSkillCell. An arrow is drawn for each of fields 1 to 4 that is not -1, cut from
	 * consecutive 8-pixel cells of img, and bob alternates 0 and 1 every two frames.
	 */
	protected final void drawSkillArrows(Graphics g, int skill, Image img) {
		if (img == null)
			return;
		int x = skillAttrValue(skill, 5) * 20 + 90;
		int y = skillAttrValue(skill, 6) * 25 + 30;
		int bob = animFrame / 2 % 2;
		if (skillAttrValue(skill, 1) != -1)
			drawClipped(g, img, 0, 0, 8, 8, x + 6, y - 8 + bob);
		if (skillAttrValue(skill, 2) != -1)
			drawClipped(g, img, 8, 0, 8, 8, x + 6, y + 20 - bob);
		if (skillAttrValue(skill, 3) != -1)
			drawClipped(g, img, 16, 0, 8, 8, x - 8 + bob, y + 6);
		if (skillAttrValue(skill, 4) != -1)
			drawClipped(g, img, 24, 0, 8, 8, x + 20 - bob, y + 6);
		advanceFrame();
	}

	/**
	 * Rows are 25 pixels apart (20-pixel cells plus a 5-pixel gap) and columns 20 pixels apart.
	 */
	protected final void drawSkillCell(Graphics g, int col, int row) {
		drawPanel(g, 90 + col * 20, 30 + row * 5 + row * 20, 20, 20, 0);
	}

	/**
	 * Call once per tick while a message is shown: it opens the panel, counts time, closes it on
	 * timeout or on the confirm key, and then restores the state.
	 */
	protected final void updateDialog() {
		if (dialogIndex == -1 && growRect(widthStep, heightStep, rectW, rectH)) {
			if (!panelOpening) {
				clearBackground = false;
				dialogTimer = 0;
				dialogText = null;
				// A message opened from stage 3 returns to state 5; every other case, including
				// previousStage -1, returns to state 3.
				if (previousStage != 3)
					setState(3);
				else
					setState(5);
				dialogOpen = false;
				previousStage = -1;
				if (subText != null)
					subText = null;
				return;
			}
			dialogIndex = 0;
		}
		if (dialogIndex != -1) {
			// A duration of 0 or less never times out and waits for the key.
			dialogTimer += timerStep;
			if (dialogDuration > 0 && dialogTimer >= dialogDuration) {
				startPanelClose(rectX, rectY, rectW, rectH, stepSize);
				dialogIndex = -1;
			}
			// The key jumps the timer to the end; a duration of 0 or less is set to 10, so the
			// next tick closes the panel.
			if (KeyState.isPressed(262176)) {
				dialogTimer = dialogDuration;
				if (dialogDuration <= 0)
					dialogDuration = 10;
			}
		}
	}

	// direction 0 moves down, anything else moves up; both wrap around
	protected final void moveSelection(int direction) {
		// With listSize 8 and visibleRows 5, moving down from row 4 with topIndex 0 scrolls
		// topIndex to 1, and down from row 7 wraps to row 0 and topIndex 0. A list with one row
		// never moves.
		if (direction == 0) {
			if (pageCount > 1) {
				if (pageCount - topIndex > visibleRows
						&& selectedRow / columns - topIndex >= visibleRows - 1)
					topIndex++;
				selectedRow += columns;
				if (selectedRow > listSize - 1) {
					topIndex = 0;
					selectedRow %= columns;
					return;
				}
			}
		} else if (pageCount > 1) {
			if (topIndex > 0 && selectedRow / columns - topIndex <= 0)
				topIndex--;
			if (selectedRow >= columns) {
				selectedRow -= columns;
				return;
			}
			// Wrapping up from row 0 selects the last row; with 8 rows and 5 visible, topIndex
			// becomes 3.
			int col = selectedRow % columns;
			int lastCol = (listSize - 1) % columns;
			if (col >= lastCol)
				selectedRow = listSize - 1;
			else
				selectedRow = listSize - 1 + col - lastCol;
			if (visibleRows > pageCount) {
				topIndex = 0;
				return;
			}
			topIndex = pageCount - visibleRows;
		}
	}

	/**
	 * dialogText is reused as the return label drawn in the bottom-right corner; a font height of
	 * 16 gives 190/16 = 11 lines per page.
	 */
	protected final void openHelp(int index) {
		dialogText = "返回>>";
		textLines = wrapText(helpTexts[index].trim(), font, 310);
		helpScrollTarget = 0;
		helpScrollOffset = 0;
		scrolledLines = 0;
		textScrollStep = -1;
		textState = 2;
		textLinesPerPage = 190 / fontHeight;
	}

	/**
	 * Drops the wrapped lines and the label; drawHelp then draws only the panel.
	 */
	protected final void closeHelp() {
		textLines = null;
		dialogText = null;
	}

	/**
	 * Each press scrolls one line (fontHeight px) once the previous scroll has finished. State 4
	 * is reached when scrolledLines plus textLinesPerPage passes the line count.
	 */
	protected final void updateHelp() {
		if (KeyState.isPressed(8448) && helpScrollTarget == helpScrollOffset) {
			if (scrolledLines + textLinesPerPage > textLines.length) {
				textState = 4;
			} else {
				scrolledLines++;
				helpScrollTarget = helpScrollOffset + fontHeight;
				textState = 2;
			}
			textScrollStep = -1;
			return;
		}
		switch (textState) {
		case 2:
			// The offset moves half the remaining distance each tick and snaps once that is 2 or
			// less; with a font height of 16 it goes 8, 12, 16.
			if (helpScrollTarget > helpScrollOffset) {
				if ((textScrollStep = (helpScrollTarget - helpScrollOffset) / 2) <= 2)
					helpScrollOffset = helpScrollTarget;
				else
					helpScrollOffset += textScrollStep;
				if (helpScrollOffset > helpScrollTarget)
					helpScrollOffset = helpScrollTarget;
			}
			break;
		}
	}

	/**
	 * Draws the wrapped help lines shifted up by helpScrollOffset, starting at y 30.
	 */
	protected final void drawHelp(Graphics g) {
		drawPanel(g, 0, 0, 320, 240, 1);
		if (textLines != null) {
			int first;
			// first is the index of the top visible line, helpScrollOffset / fontHeight.
			for (first = 0; (first + 1) * fontHeight <= helpScrollOffset; first++) {
			}
			g.setColor(16777215);
			// One extra line is drawn while a scroll is in progress, so the line moving in shows
			// as it slides.
			byte lines = (byte) (helpScrollTarget != helpScrollOffset ? textLinesPerPage
					: textLinesPerPage - 1);
			for (int k = 0; k < lines && first + k < textLines.length; k++) {
				int x = 16;
				for (int c = 0; c < textLines[first + k].length(); c++) {
					char ch = textLines[first + k].charAt(c);
					// '{' ... '}' marks red text
					if (ch == '{') {
						g.setColor(16711680);
					} else if (ch == '}') {
						g.setColor(16777215);
					} else {
						g.drawChar(ch, x, 30 + (first + k) * fontHeight
								- helpScrollOffset, 20);
						x += font.charWidth(ch);
					}
				}
			}
		}
		if (dialogText != null)
			drawOutlinedText(g, dialogText, 320 - font.stringWidth(dialogText)
					- 6, 240 - fontHeight, 20);
	}

	/**
	 * Header with gold, a counter of the selected row and the total, the list with icons, names
	 * and prices, and the description of the selected row in the lower panel; in sub-mode 1 the
	 * buy or sell menu is drawn over it.
	 */
	protected final void drawShop(Graphics g) {
		clearScreen(g);
		drawPanel(g, 0, 0, 320, 240, 1);
		drawPanel(g, 1, 0, 318, 25, 0);
		if (uiImages != null && digitImages != null && softkeyIcons != null) {
			if (uiImages[0] != null)
				g.drawImage(uiImages[0], 10, 10, 0);
			drawDigits(g, digitImages[0], padNumber(gold, 4), 30, 10, 7, 0);
			drawPanel(g, 1, 150, 318, 90, 0);
			if (softkeyIcons[1] != null)
				g.drawImage(softkeyIcons[1], 304, 224, 0);
			if (listIcons != null && listTexts != null && listPrices != null) {
				drawPanel(g, listX, listY, listWidth, listRowHeight
						* visibleRows, 0);
				drawDigits(g, digitImages[0], new StringBuffer(String
						.valueOf(padNumber(selectedRow + 1, 4))).append("/")
						.append(listSize).toString(), 270, 12, 7, 0);
				int iconOffset = 4;
				// Arm icons are drawn 4 pixels higher than drug icons.
				if (listMode == 3 || listMode == 4)
					iconOffset = 0;
				for (int row = this.topIndex; row < this.topIndex + visibleRows; row++) {
					if (row < listSize) {
						if (row == selectedRow) {
							drawGradientRect(g, 5848857, 15966997, listX + 2,
									listY + (row - this.topIndex)
											* listRowHeight + 1, listWidth - 5,
									(listRowHeight >> 1) - 2);
							drawGradientRect(g, 15966997, 3681308, listX + 2,
									listY + (row - this.topIndex)
											* listRowHeight
											+ (listRowHeight >> 1),
									listWidth - 5, (listRowHeight >> 1) - 2);
							// Arm rows get a tag from arm field 3 (values 0 and 1 only) in front
							// of the coloured name and the description.
							if (listMode != 1 && listMode != 2) {
								StringBuffer gender = new StringBuffer();
								switch (armValue(listIds[row], 3)) {
								case 0:
									gender.append("(男)");
									break;
								case 1:
									gender.append("(女)");
									break;
								}
								drawWrappedText(g, new StringBuffer(String
										.valueOf(gender.toString()))
										.append("@0").append(listTexts[row])
										.append("#").append(
												armTexts[listIds[row]])
										.toString(), listWidth, listX, 155,
										16777215);
							} else {
								drawWrappedText(g, new StringBuffer("@0")
										.append(listTexts[row]).append("#")
										.append(drugTexts[listIds[row]])
										.toString(), listWidth, listX, 155,
										16777215);
							}
						}
						g.drawImage(listIcons[row], listX + 5, listY
								+ (row - this.topIndex) * listRowHeight
								+ iconOffset, 0);
						drawWrappedText(g, listTexts[row], listWidth,
								listX - 15, listY + (row - this.topIndex)
										* listRowHeight + 4, 16777215);
						g.drawImage(uiImages[0], listWidth - 70, listY
								+ (row - this.topIndex) * listRowHeight + 10, 0);
						drawDigits(g, digitImages[0], padNumber(
								listPrices[row], 4), listWidth - 40, listY
								+ (row - this.topIndex) * listRowHeight + 8, 7,
								0);
					}
				}
				switch (subMode) {
				case 1:
					drawMenu(g);
					break;
				}
				return;
			}
			return;
		}
	}

	/**
	 * Plain text list with the two soft-key icons; sub-mode 1 overlays the menu and sub-mode 2 the
	 * help text.
	 */
	protected final void drawListMenu(Graphics g) {
		clearScreen(g);
		drawPanel(g, 0, 0, 320, 240, 1);
		if (listTexts != null && listIds != null && softkeyIcons != null) {
			drawPanel(g, listX + 1, listY, listWidth, listRowHeight
					* visibleRows, 0);
			for (int row = this.topIndex; row < this.topIndex + visibleRows; row++) {
				if (row < listSize) {
					if (row == selectedRow) {
						drawGradientRect(g, 5848857, 15966997, listX + 2, listY
								+ (row - this.topIndex) * listRowHeight + 1,
								listWidth - 3, (listRowHeight >> 1) - 2);
						drawGradientRect(g, 15966997, 3681308, listX + 2, listY
								+ (row - this.topIndex) * listRowHeight
								+ (listRowHeight >> 1), listWidth - 3,
								(listRowHeight >> 1) - 2);
					}
					drawWrappedText(g, listTexts[row], listWidth, listX, listY
							+ (row - this.topIndex) * listRowHeight + 4,
							16777215);
				}
			}
			if (softkeyIcons[0] != null)
				g.drawImage(softkeyIcons[0], 0, 224, 0);
			if (softkeyIcons[1] != null)
				g.drawImage(softkeyIcons[1], 304, 224, 0);
			switch (subMode) {
			case 1:
				drawMenu(g);
				return;
			case 2:
				drawHelp(g);
				break;
			}
			return;
		}
	}

	/**
	 * Same filter as refreshDrugList, but without prices, for the item screen.
	 */
	protected final void loadItemList() {
		int count = 0;
		int filled = 0;
		for (int k = 0; k < itemCount; k++) {
			if (itemCounts[k] > 0)
				count++;
		}
		clearList();
		if (count == 0) {
			showMessageTimer("无物品 请@0返回", 1000);
			return;
		}
		int[] ids = new int[count];
		for (int k = 0; k < itemCount; k++) {
			if (itemCounts[k] > 0) {
				ids[filled] = k;
				filled++;
			}
		}
		initList(ids, 1, 25, 318, 25, 5);
		for (int k = 0; k < listSize; k++) {
			int pic = drugValue(ids[k], 1);
			listIcons[k] = getLocalImage(globalResources, new StringBuffer("/")
					.append(drugPicNames[pic]).toString());
			listIds[k] = drugValue(ids[k], 0);
			listTexts[k] = drugNames[listIds[k]];
		}
	}

	/**
	 * Like drawShop, but each row shows the owned count instead of a price, and there is no buy or
	 * sell menu.
	 */
	protected final void drawItemMenu(Graphics g) {
		clearScreen(g);
		drawPanel(g, 0, 0, 320, 240, 1);
		drawPanel(g, 1, 0, 318, 25, 0);
		if (uiImages != null && digitImages != null && softkeyIcons != null) {
			if (uiImages[0] != null)
				g.drawImage(uiImages[0], 10, 10, 0);
			drawDigits(g, digitImages[0], padNumber(gold, 4), 30, 10, 7, 0);
			drawPanel(g, 1, 150, 318, 90, 0);
			if (softkeyIcons[0] != null)
				g.drawImage(softkeyIcons[0], 0, 224, 0);
			if (softkeyIcons[1] != null)
				g.drawImage(softkeyIcons[1], 304, 224, 0);
			if (listTexts != null && listIds != null && listIcons != null) {
				drawPanel(g, listX, listY, listWidth, listRowHeight
						* visibleRows, 0);
				drawDigits(g, digitImages[0], new StringBuffer(String
						.valueOf(padNumber(selectedRow + 1, 4))).append("/")
						.append(listSize).toString(), 260, 10, 7, 0);
				for (int row = this.topIndex; row < this.topIndex + visibleRows; row++) {
					if (row < listSize) {
						if (row == selectedRow) {
							drawGradientRect(g, 5848857, 15966997, listX + 2,
									listY + (row - this.topIndex)
											* listRowHeight + 1, listWidth - 5,
									(listRowHeight >> 1) - 2);
							drawGradientRect(g, 15966997, 3681308, listX + 2,
									listY + (row - this.topIndex)
											* listRowHeight
											+ (listRowHeight >> 1),
									listWidth - 5, (listRowHeight >> 1) - 2);
							drawWrappedText(g, new StringBuffer("@0").append(
									listTexts[row]).append("#").append(
									drugTexts[listIds[row]]).toString(),
									listWidth, listX, 155, 16777215);
						}
						g.drawImage(listIcons[row], listX + 5, listY
								+ (row - this.topIndex) * listRowHeight + 4, 0);
						drawWrappedText(g, listTexts[row], listWidth,
								listX - 15, listY + (row - this.topIndex)
										* listRowHeight + 4, 16777215);
						drawDigits(g, digitImages[0], padNumber(
								itemCounts[listIds[row]], 4), listWidth - 40,
								listY + (row - this.topIndex) * listRowHeight
										+ 8, 7, 0);
					}
				}
				// Sub-mode 1 draws a popup whose labels are 13-pixel rows cut from uiImages[1],
				// one row per entry.
				switch (subMode) {
				case 1:
					drawPanel(g, rectX, rectY, currentWidth, currentHeight, 0);
					if (dialogIndex != -1 && uiImages[1] != null) {
						for (int k = 0; k < listCount; k++) {
							if (k == selectedIndex) {
								drawGradientRect(g, 5848857, 15966997, 12,
										92 + k * 25, 150, 10);
								drawGradientRect(g, 15966997, 3681308, 12,
										103 + k * 25, 150, 10);
							}
							drawClipped(g, uiImages[1], 0, k * 13, 40, 13, 145,
									96 + k * 25);
						}
					}
					break;
				}
				return;
			}
			return;
		}
	}

	/**
	 * listIds are used directly as drug ids, unlike fillDrugList, which maps them through field 0.
	 */
	protected final void loadUseItemList() {
		int count = 0;
		int filled = 0;
		for (int k = 0; k < itemCount; k++) {
			if (itemCounts[k] > 0)
				count++;
		}
		clearList();
		if (count == 0) {
			showMessageTimer("无物品 请@0返回", 1000);
			return;
		}
		int[] ids = new int[count];
		for (int k = 0; k < itemCount; k++) {
			if (itemCounts[k] > 0) {
				ids[filled] = k;
				filled++;
			}
		}
		initList(ids, 100, 25, 120, 25, 5);
		for (int k = 0; k < listSize; k++)
			listIds[k] = ids[k];
		previousStage = stage;
		itemListMark = "ok";
	}

	/**
	 * Narrow list of owned drugs with counts; the selected drug's description scrolls in a clipped
	 * box below.
	 */
	protected final void drawUseItemList(Graphics g) {
		drawPanel(g, listX, listY, 120, 160, 0);
		drawBar(g, 116, listX + 1, 150, 100, getPanelColors(9));
		if (listIds == null)
			return;
		for (int row = this.topIndex; row < this.topIndex + visibleRows; row++) {
			if (row < listSize) {
				if (row == selectedRow) {
					drawGradientRect(g, 5848857, 15966997, listX + 2, listY
							+ (row - this.topIndex) * listRowHeight + 1, 115,
							(listRowHeight >> 1) - 2);
					drawGradientRect(g, 15966997, 3681308, listX + 2, listY
							+ (row - this.topIndex) * listRowHeight
							+ (listRowHeight >> 1), 115,
							(listRowHeight >> 1) - 2);
				}
				drawWrappedText(g, drugNames[listIds[row]], 110, listX - 20,
						listY + (row - this.topIndex) * listRowHeight + 5,
						16777215);
				g.setColor(16777215);
				g.drawString(new StringBuffer(" x ").append(
						itemCounts[listIds[row]]).toString(), listX + 80, listY
						+ (row - this.topIndex) * listRowHeight + 5, 0);
			}
		}
		int id = listIds[selectedRow];
		// The text rises one pixel every three frames and starts over after 60 pixels, which is
		// 180 frames.
		int scroll = animFrame / 3 % 60;
		g.setClip(listX + 3, 153, 120, 28);
		drawWrappedText(g, drugTexts[id], 110, listX + 6, 180 - scroll,
				16777215);
		g.setClip(0, 0, 320, 240);
		advanceFrame();
	}

	/**
	 * Same layout as drawUseItemList, with a gold icon and price instead of the count; it draws
	 * nothing beyond the panel until the gold icon and digit strip are loaded.
	 */
	protected final void drawBuyList(Graphics g) {
		drawPanel(g, listX, listY, 120, 160, 0);
		drawBar(g, 116, listX + 1, 150, 100, getPanelColors(9));
		if (listIds != null && goldIcon != null && digitImages != null) {
			if (digitImages[0] == null)
				return;
			for (int row = this.topIndex; row < this.topIndex + visibleRows; row++) {
				if (row < listSize) {
					if (row == selectedRow) {
						drawGradientRect(g, 5848857, 15966997, listX + 2, listY
								+ (row - this.topIndex) * listRowHeight + 1,
								115, (listRowHeight >> 1) - 2);
						drawGradientRect(g, 15966997, 3681308, listX + 2, listY
								+ (row - this.topIndex) * listRowHeight
								+ (listRowHeight >> 1), 115,
								(listRowHeight >> 1) - 2);
					}
					drawWrappedText(g, drugNames[listIds[row]], 110,
							listX - 25, listY + (row - this.topIndex)
									* listRowHeight + 5, 16777215);
					g.drawImage(goldIcon, listX + 60, listY
							+ (row - this.topIndex) * listRowHeight + 10, 0);
					drawDigits(g, digitImages[0], padNumber(listPrices[row], 4),
							listX + 80, listY + (row - this.topIndex)
									* listRowHeight + 10, 7, 0);
				}
			}
			int scroll = animFrame / 3 % 60;
			g.setClip(listX + 3, 153, 120, 28);
			drawWrappedText(g, drugTexts[listIds[selectedRow]], 110, listX + 6,
					180 - scroll, 16777215);
			g.setClip(0, 0, 320, 240);
			advanceFrame();
			return;
		}
	}

	/**
	 * Simple list in panel type 1 with a flat highlight in a single colour.
	 */
	protected final void drawPlainList(Graphics g) {
		drawPanel(g, listX + 1, listY, listWidth, listRowHeight * listSize, 1);
		for (int row = this.topIndex; row < this.topIndex + visibleRows; row++) {
			if (row < listSize) {
				if (row == selectedRow) {
					drawGradientRect(g, 3211521, 3211521, listX + 3, listY
							+ (row - this.topIndex) * listRowHeight + 2,
							listWidth - 6, (listRowHeight >> 1) - 3);
					drawGradientRect(g, 3211521, 3211521, listX + 3, listY
							+ (row - this.topIndex) * listRowHeight
							+ (listRowHeight >> 1), listWidth - 6,
							(listRowHeight >> 1) - 4);
				}
				drawWrappedText(g, listTexts[row], listWidth, listX, listY
						+ (row - this.topIndex) * listRowHeight + 8, 16777215);
			}
		}
	}

	/**
	 * Up and down reset animFrame so the description scroll starts again for the new row; confirm
	 * buys buyAmount items and back returns to stage 33.
	 */
	protected final void updateBuyList(int phase) {
		switch (phase) {
		case 0:
			if (KeyState.isPressed(4100)) {
				moveSelection(1);
				animFrame = 0;
				return;
			}
			if (KeyState.isPressed(8448)) {
				moveSelection(0);
				animFrame = 0;
				return;
			}
			if (KeyState.isPressed(262176)) {
				// The total cost is the quantity times the unit price; with too little gold the
				// stage changes to 39 after the message.
				int cost = buyAmount * listPrices[selectedRow];
				if (gold >= cost) {
					if (itemCounts[listIds[selectedRow]] >= 99) {
						showMessageTimer("数量已最大", 2000);
						return;
					}
					addGold(-cost, false);
					addDrug(listIds[selectedRow], buyAmount, false);
					showMessageTimer(new StringBuffer("购买@0").append(
							drugNames[listIds[selectedRow]]).append("#成功")
							.toString(), 2000);
					return;
				}
				showMessageTimer("金钱不足！", 2000);
				setStage((byte) 39);
				return;
			}
			if (KeyState.isPressed(131072)) {
				clearList();
				goldIcon = null;
				setStage((byte) 33);
			}
			break;
		}
	}

	/**
	 * Lists the first ten drug records with their prices.
	 */
	protected final void openBuyList() {
		int[] ids = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		subMode = 0;
		clearList();
		initList(ids, 100, 25, 120, 25, 5);
		for (int k = 0; k < listSize; k++) {
			listIds[k] = drugValue(ids[k], 0);
			listPrices[k] = drugValue(ids[k], 6);
		}
		if (goldIcon == null)
			goldIcon = getLocalImage(globalResources, "/gold.png");
		buyAmount = 1;
	}

	/**
	 * Tests the sprite's x and half-height-raised y against the scroll window using absolute
	 * values. For example, scrollX -100 gives x bounds |-92| = 92 and 100+320 = 420.
	 */
	protected final boolean isOnScreen(Actor sprite) {
		int spriteX = sprite.getX();
		int spriteY = sprite.getY();
		if (spriteX >= Math.abs(this.scrollX + 8)
				&& spriteY - (sprite.cellHeight >> 1) >= Math.abs(this.scrollY + 8)
				&& spriteX <= Math.abs(this.scrollX) + 320
				&& spriteY - (sprite.cellHeight >> 1) <= Math.abs(this.scrollY) + 240) {
			return true;
		}
		return false;
	}

	/**
	 * Treats the sprite as a box centred on x and extending cellHeight upward from y, and reports
	 * whether any part of it meets the 320 by 240 window at the absolute scroll position.
	 */
	protected final boolean isOverlapping(Actor sprite) {
		int spriteX = sprite.getX();
		int spriteY = sprite.getY();
		if (spriteX + (sprite.cellWidth >> 1) >= Math.abs(this.scrollX)
				&& spriteY >= Math.abs(this.scrollY)
				&& spriteX - (sprite.cellWidth >> 1) <= Math.abs(this.scrollX) + 320
				&& spriteY - sprite.cellHeight <= Math.abs(this.scrollY) + 240) {
			return true;
		}
		return false;
	}

	/**
	 * Only type 1 loads a loading image; other types leave it null, so drawLoadingBar shows a
	 * black screen.
	 */
	protected final void loadLoadingScreen(int type) {
		this.loadingImage = null;
		this.loadingProgress = 0;
		System.gc();
		if (type == 1 && loadingImage == null) {
			loadingImage = createImageSafe("/load1.png");
		}
	}

	/**
	 * The image moves left to right with progress; 50 percent places it at x 160-110 = 50.
	 */
	protected final void drawLoadingBar(Graphics g, int unused1, int unused2,
			int unused3, int percent) {
		clearScreen(g);
		if (loadingImage == null) {
			return;
		}
		if (percent <= 0) {
			return;
		}
		if (percent > 100) {
			percent = 100;
		}
		int barX = percent * 320 / 100;
		if (this.loadingImage != null) {
			g.drawImage(this.loadingImage, barX - 110, 225, 0);
		}
	}

	/**
	 * Sets up 120 strips 2 pixels high covering 240 rows, with the covered width starting at 0 and
	 * growing by speed.
	 */
	protected final void initWipe(int unused1, int unused2, int unused3,
			int unused4, int speed) {
		this.minX = 0;
		this.minY = 120;
		this.rectH = 2;
		this.rectW = 320;
		this.widthStep = speed;
		this.rectX = 0;
		this.rectY = 0;
	}

	/**
	 * Each call changes the covered width by the current speed and then raises the speed by one.
	 * With speed 10 the width goes 10, 21, 33, 46, and so on. Direction 0 returns 1 once the width
	 * reaches 320, the other direction returns 2 once it drops below 0, and -1 means still moving.
	 */
	protected final int wipeStep(int direction) {
		if (direction == 0) {
			if (this.minX >= 320) {
				return 1;
			}
			this.minX += this.widthStep++;
		} else {
			if (this.minX < 0) {
				return 2;
			}
			this.minX -= this.widthStep++;
		}
		return -1;
	}

	/**
	 * Restores the starting speed used before a wipe in the reverse direction.
	 */
	protected final void resetWipeSpeed(int unused) {
		this.widthStep = 10;
	}

	/**
	 * Even strips fill from the left and odd strips from the right, so the black bands close in
	 * from both sides; the rect fields are overwritten while drawing.
	 */
	protected final void drawWipeStrips(Graphics g) {
		int strip = this.minY;
		while (--strip >= 0) {
			if ((strip & 0x1) == 0) {
				this.rectX = 0;
				this.rectY = strip * this.rectH;
				this.currentWidth = this.minX;
				this.currentHeight = this.rectH;
			} else {
				this.rectX = 320 - this.minX;
				this.rectY = strip * this.rectH;
				this.currentWidth = this.minX;
				this.currentHeight = this.rectH;
			}
			g.setColor(0);
			g.fillRect(this.rectX, this.rectY, this.currentWidth, this.currentHeight);
		}
	}
}
