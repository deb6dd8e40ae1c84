/*
 * Runs the whole game on one canvas: a frame thread calls update and then paints, and the byte
 * field stage chooses which screen both of them handle, from the logo and title menu through the
 * scripted field map, dialogs, menus and shops to the turn-based battle. Field play is driven by
 * script text that loadLines splits into commandList and runScript executes one line per frame,
 * spawning units into the static units vector, loading maps, opening dialogs or starting battles.
 * In battle, action gauges fill each frame and queue heroes and monsters; setCommand starts a
 * timed step, battleStep advances it frame by frame and runState applies its result and starts the
 * next step. Party state lives in parallel two-entry hero arrays that loadGame reads and the
 * system menu writes to the record store in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Field and battle screen: menu resources, saved-game loading, map setup,
// unit spawning, battle initialisation and the target cursor.
public final class BattleCanvas extends GameCanvas
    implements Runnable
  {
      private int[] eventParams;
      /**
       * Scrolling tile layer for the field map. initGame and the '4' script command build it at
       * 320 by 240 with 16-pixel tiles, while startBattle and release set it to null, so paint
       * draws the map and its units only while it is non-null.
       */
      private TiledScroller battleMap;
      /**
       * Random encounters are rolled in movePlayer only while this is set. The 'C' command turns
       * it on or off from its first argument, 'B' clears it before a scripted walk, and '4' clears
       * it on every map load.
       */
      private boolean encountersOn;
      /**
       * Copy of encountersOn that the 'C' and 'B' commands take before they change encountersOn.
       */
      private boolean encountersWereOn;
      /**
       * Whether the escape key in battle command stage 33 goes back to the map. startBattle sets
       * it for random encounters and clears it for scripted groups started by the 'F' command,
       * which cannot be fled.
       */
      private boolean canEscape;
      /**
       * Steps walked since the last encounter. movePlayer adds one per call and resets it to 0
       * when an encounter fires; the 'C' and '4' commands also reset it.
       */
      private int stepsSinceEncounter;
      /**
       * An encounter can only fire once stepsSinceEncounter is greater than this. With 10, the
       * eleventh step after a reset is the first one that can roll.
       */
      private int encounterMinSteps;
      /**
       * Encounter chance in percent per step: movePlayer fires when this is at least a roll from 1
       * to 100, so 15 fires on 15 of the 100 possible rolls, and 0 never fires.
       */
      private int encounterChance;
      /**
       * Script that was running when the current map was loaded by '4'. Talking to a unit reloads
       * it to find that unit's label, resumeScene replays it after a battle, and the save stores
       * it as the second name.
       */
      private String sceneScriptName = null;
      /**
       * Monster ids for a scripted battle, filled by the 'F' command in parallel with enemyLevels.
       * startBattle reads both arrays only when its mobId is not -1.
       */
      private int[] enemyIds;
      private int[] enemyLevels;
      /**
       * Formation column offsets set in the constructor to {0, 30, 0}. Heroes use entry i + 1 and
       * enemies entry i, so hero 0 stands 30 pixels right of the hero base x and enemy 1 stands 30
       * pixels left of the enemy base x.
       */
      private int[] stepX;
      /**
       * Formation row offsets set in the constructor to {0, 28, 75}, used as stepX is; hero 0
       * stands at y 70 + 28 = 98 and hero 1 at 70 + 75 = 145.
       */
      private int[] stepY;
      /**
       * While set, paint clears the screen again after the map and sprites are drawn, hiding the
       * scene behind a blank screen. The 'Q' command sets it from its argument and 'Z' copies its
       * background flag into it.
       */
      private boolean screenBlanked;
      /**
       * Title-menu pack opened by loadMenuResources for the title font images; releaseResources(1)
       * drops it when a game starts.
       */
      private ResourcePack paklists;
      /**
       * Name given by the last '0' command. The '1' command copies it into savedSceneName before
       * it loads another script.
       */
      private String sceneName;
      /**
       * Scene name stored in the save; loadGame and resumeScene replay it as a '0' line so the
       * scene pack is selected again.
       */
      private String savedSceneName;
      /**
       * Cursor x kept across a battle or a save load; with cursorWorldY and cursorDirection it is
       * filled by loadGame and resumeScene, and the '3' command puts the cursor back there when
       * restoringSave is set.
       */
      private int cursorWorldX;
      private int cursorWorldY;
      private int cursorDirection;
      /**
       * Image drawn at the top of the title screen; paint creates it the first time the title is
       * drawn.
       */
      private Image nameImage;
      private String speakerName;
      private String chapterName;
      /**
       * Index into loadingTips picked at random by the '2' command; paint draws that tip under the
       * loading bar in stages 4 and 30.
       */
      private int tipIndex;
      /**
       * Icon that bobs at the bottom left of the field view while no dialog is up and the player
       * has control. The '3' command loads it once and release drops it.
       */
      private Image blinkImage;
      private String titleText;
      /**
       * Tile index for each entry of tileMessages, read from the map entry by '4'. findTileMessage
       * searches it, and movePlayer shows the matching text when the cursor enters that tile.
       */
      private int[] messageTiles;
      /**
       * Text shown when the cursor enters the paired tile in messageTiles. The '<' command sets an
       * entry to null so that tile stays silent afterwards.
       */
      private String[] tileMessages;
    // four ints per sprite: id, flag, x, y
    private int[] mapUnitRecords;
      /**
       * Number of four-int records in mapUnitRecords that initSprites turns into scenery units.
       */
      private int mapUnitCount;
      /**
       * Map tiles indexed [row][column]; each value is a 1-based tile type that isPassable looks
       * up in tileBlocked.
       */
      private byte[][] tileMap;
      /**
       * One entry per tile type; a positive entry makes every tile of that type solid for
       * isPassable and so for canMoveMover and the sidestep probes in movePlayer.
       */
      private byte[] tileBlocked;
      private String mapName;
      /**
       * Set by '4' when a map loads and cleared by the '=' command. The bobbing blinkImage is
       * drawn only while it is false.
       */
      private boolean hasDialog;
      private String hintText;
      private String dialogTitle;
      /**
       * Arrow image shown under dialog text while a dialog is open; the '@' command loads it on
       * first use and release drops it.
       */
      private Image moreArrow;
    /**
     * Every unit on the current map, shared statically. initSprites appends the player cursor and
     * then the scenery, and spawnUnit appends script units. Indices are vector positions, so
     * removing a unit with 'E' shifts every later index; 'E' therefore resets bumpedUnit to -1.
     */
    private static Vector units = new Vector();
      private int spawnCount;
      /**
       * While set, scriptFrame moves walkingUnit one step per frame instead of running script
       * lines, and clears it when the walk is done.
       */
      private boolean scriptedWalk;
      /**
       * Index in units of the unit moved by a scripted walk; 'B' uses 0, which initSprites fills
       * with the cursor, and ';' looks the unit up by name.
       */
      private int walkingUnit;
      /**
       * Steps taken so far in the scripted walk; scriptFrame stops the walk once this passes
       * maxMove.
       */
      private int walkSteps;
      private int walkDirection;
      /**
       * Last step index of a scripted walk, worked out by startScriptedWalk from the tile count
       * and the unit's moveStep.
       */
      private int maxMove;
      /**
       * Animated marker sheet shown over a unit. placeMarker creates it, movePlayer drops it when
       * the cursor moves freely with no unit bumped, and stage 9 drops it when its time runs out.
       */
      private Image markerImage;
      /**
       * Screen x of the marker, fixed by placeMarker from the unit's world position and the scroll
       * at that moment, so it does not follow later scrolling; markerY is its y.
       */
      private int markerX;
      private int markerY;
    //我方单位
    private static SpriteSequence[] heroes;
    //敌方单位
    private static SpriteSequence[] enemies;
      /**
       * Backdrop image drawn behind the battle, loaded by startBattle.
       */
      private Image battleBackground;
      /**
       * Set by the 'D' and 'F' commands. A value of -1, which '4' sets on every map load, means
       * the map has no battles: startBattle returns early and stage 30 goes straight back to the
       * map.
       */
      private int battleBackKind;
      /**
       * Monster ids a random encounter can draw from. The 'D' command fills it together with
       * spawnProbs, levelRangeLow and levelRangeHigh, all of the same length.
       */
      private int[] mobSpawnPool;
      /**
       * Weight of each pool entry; startBattle passes the array to weightedIndex once for every
       * enemy slot.
       */
      private int[] spawnProbs;
      /**
       * Lowest level for the paired pool entry; levelRangeHigh holds the highest, and startBattle
       * passes both to randomRange.
       */
      private int[] levelRangeLow;
      private int[] levelRangeHigh;
    //玩家的行动队列
    private static int[] actionQueue;
    //敌人的行动队列
    private static int[] enemyActionQueue;
    //玩家行动槽
    private static int[] heroWaitCounter;
    //玩家的行动标记
    private static boolean[] heroBusy;
    /**
     * Per-enemy action gauge. Stage 31 adds the enemy's speed plus its speed bonus each frame, and
     * the enemy joins enemyActionQueue once it reaches 1000.
     */
    private static int[] enemyWaitCounter;
    //存活的玩家列表，[0]为个数
    private static int[] liveHeroIds;
    //存活的敌人列表，[0]为个数
    private static int[] enemyQueue;
    /**
     * Level of each hero, kept between 0 and 99 by levelUpUnit and saved as a single byte.
     */
    private int[] levels;
    /**
     * heroHp is capped at heroMaxHp wherever it rises, and heroMp at heroMaxMp.
     */
    private int[] heroHp;
      private int[] heroMaxHp;
      private int[] heroMp;
      private int[] heroMaxMp;
      /**
       * Added to the hero's heroWaitCounter each frame in stage 31, so a rate of 100 with a limit
       * of 1000 fills the gauge in 10 frames. Level-ups raise it and it is clamped to 1 to 900.
       */
      private int[] chargeRate;
      /**
       * Gauge value at which a hero joins actionQueue. The 'I' command sets it to 1000 and
       * level-ups leave it unchanged; paintGauges divides by it, so it must not be 0.
       */
      private int[] chargeLimit;
      /**
       * Experience gathered since the last level; levelUpUnit resets it to 0, so experience past
       * the threshold does not carry over.
       */
      private int[] heroExp;
      /**
       * Experience needed for the next level, as computed by experienceNeeded for the current
       * level.
       */
      private int[] expNeeded;
      /**
       * Critical value: a hero attack triples attackPower when chance(critRate * 100) succeeds.
       * The 'I' command starts it at 1 and equipment column 13 adds to it.
       */
      private int[] critRate;
      private int[] heroAttack;
      private int[] heroDefense;
      /**
       * Upgrade points spent one per skill level on the skills screen; each level-up adds one, and
       * levelUpUnit keeps the value between 1 and 90.
       */
      private int[] skillPoints;
      /**
       * Status protection type taken from equipment column 14. When positive, it is passed to
       * clearEffect after a monster inflicts a status, where 1 to 4 choose what is cancelled.
       */
      private int[] statusImmunity;
    /**
     * Index of the last entry in actionQueue; -1 means no hero is waiting to act.
     */
    private int actionTail;
    /**
     * Index of the last entry in enemyActionQueue; it holds entries 0 to enemyActionTail.
     */
    private int enemyActionTail;
    /**
     * 标记-玩家已阵亡
     */
    private static boolean[] defeated;
      /**
       * Hero portraits drawn beside each hero's bars, loaded from t1 and t2 for each party slot.
       */
      private Image[] unitImages;
      /**
       * Bobbing pointer drawn over a selected hero; enemyMarkers holds the same image for each
       * enemy slot.
       */
      private Image[] heroMarkers;
      private Image[] enemyMarkers;
      /**
       * Battle sheets zd0 to zd2: entry 0 holds the icons beside the digits in the bottom panel,
       * entry 1 the poison, freeze and seal icons, and entry 2 the gauge icons.
       */
      private Image[] battleIcons;
    /**
     * 玩家X坐标
     */
    private int[] heroDisX;
    /**
     * 玩家Y坐标
     */
    private int[] heroDisY;
    /**
     * 敌人X坐标
     */
    private int[] enemyDisX;
    /**
     * 敌人Y坐标
     */
    private int[] enemyDisY;
    /**
     * Selected target slot in heroes or enemies, depending on heroTargetsOwnSide; -1 means none.
     * In stages 36 and 38 a value of -1 also means the list, not the target, has the keys.
     */
    private int targetIndex;
    /**
     * Target of the current monster action. It indexes enemies when monsterTargetsOwnSide is set and
     * heroes otherwise.
     */
    private int activeHeroIndex;
      /**
       * Screen x of each hero's gauge icon, recomputed by paintGauges every frame.
       */
      private int[] heroGaugeX;
      private int[] enemyGaugeX;
      /**
       * Battle step now running, from 51 to 66, or -1 when none. While it is not -1, updateBattle
       * hands every frame to battleStep, so no gauges fill and no commands are read.
       */
      private int actionType;
      /**
       * Frames since the current step began. Most steps end when it reaches 10 and step 56 at 20,
       * and floating numbers rise one pixel per frame because their y subtracts it.
       */
      private int commandTimer;
      private boolean canAct;
      /**
       * Point a walking unit heads for in steps 53, 59 and 60; walkTargetY is its y.
       */
      private int walkTargetX;
      private int walkTargetY;
      /**
       * Saved x of the acting unit's home spot in steps 59, 63 and 66: step 60 walks the monster
       * back to it and paintSkillEffect slides effects out from it. keyRepeat holds the matching
       * y. Step 53 stores computeDirection results in both instead.
       */
      private int moveCount;
      private int keyRepeat;
      /**
       * Facing passed to face() for the acting hero while it walks; it is set to 4 before each
       * walk.
       */
      private int walkFacing;
      /**
       * While set, paintSkillEffect draws the hero's skill effect and runState keeps commandTimer
       * instead of zeroing it. Stage 36 or 38 sets it when a skill or item is confirmed, and step
       * 63 clears it.
       */
      private boolean heroSkillEffectShown;
      /**
       * Set by step 63 and cleared by step 54; it selects the hero-skill branches of
       * computeSkillEffect and the labelled result display in paintUnits.
       */
      private boolean heroSkillActive;
      /**
       * Monster counterpart of heroSkillEffectShown: stage 31 sets it when a monster chooses a
       * skill, and step 66 clears it.
       */
      private boolean enemySkillEffectShown;
      /**
       * Set by step 66 and cleared by step 58; it selects the monster-skill branches of
       * computeSkillEffect and of the result display.
       */
      private boolean enemySkillActive;
      /**
       * Set by step 66 so that step 60 ends at once instead of walking the monster home, since a
       * casting monster never left its spot; heroSkipsWalk does the same for step 55.
       */
      private boolean enemySkipsWalk;
      /**
       * Column of the seal status in the 8-column status tables. A sealed hero cannot open the
       * skill list and a sealed monster only attacks.
       */
      private static byte STATUS_SEAL = 0;
    //状态表中的索引
    private static byte STATUS_POISON = 1;
      /**
       * Column of the freeze status; skills set it for 5 turns and paint shows its icon while
       * turns remain.
       */
      private static byte STATUS_FREEZE = 2;
      /**
       * Column of the attack bonus; its heroStatusBonus or enemyStatusBonus value is added to
       * attack in computeAttackDamage and in skill damage.
       */
      private static byte STATUS_ATTACK = 4;
      /**
       * Column of the defense bonus, added to defense when computeAttackDamage builds the defense
       * totals.
       */
      private static byte STATUS_DEFENSE = 5;
      /**
       * Column of the speed bonus, added to each gauge step in stage 31.
       */
      private static byte STATUS_SPEED = 6;
    /**
     * While set, the acting hero regains heroRegainHp HP at each turn end. enemyRegains does
     * the same for monsters with enemyRegainHp.
     */
    private static boolean heroRegains = false;
      private static boolean heroStatusFlag = false;
    //我方攻击增益标记
    private static boolean enemyRegains = false;
      private static boolean isActive = false;
      private int[] heroTargetId;
      private int[] enemyTargetId;
      /**
       * HP regained by the acting hero at each turn end while heroRegains is set;
       * computeSkillEffect sets it and resetBattleFlags zeroes it. enemyRegainHp is the monster
       * amount.
       */
      private int heroRegainHp;
      private int enemyRegainHp;
    /**
     * 增益剩余回合数表-我方
     */
    private static byte[][] heroStatusTurns;
    /**
     * Parallel to heroStatusTurns and cleared together with it when a counter runs out.
     */
    private static byte[][] heroStatusValues;
      /**
       * Amount for each status of a hero: poison damage per turn end, which skills set to 10, or
       * the attack, defense and speed bonus added to that hero's values.
       */
      private static int[][] heroStatusBonus;
    /**
     * 增益剩余回合数表-敌方
     */
    private static byte[][] enemyStatusTurns;
      /**
       * Parallel to enemyStatusTurns and cleared with it when a counter runs out; enemyStatusBonus
       * holds the monster amounts as heroStatusBonus does for heroes.
       */
      private static byte[][] enemyStatusValues;
      private static int[][] enemyStatusBonus;
      /**
       * Attack value of the last hero attack or damage skill, including the attack bonus and any
       * critical tripling; enemyAttackPower is the monster value.
       */
      private static int attackPower;
      private static int enemyAttackPower;
      /**
       * Per-hero defense including the defense bonus, rebuilt by computeAttackDamage before a
       * monster hit; enemyDefenseTotal is the monster version, rebuilt before a hero hit.
       */
      private static int[] heroDefenseTotal;
      private static int[] enemyDefenseTotal;
      /**
       * Per-slot amounts from a monster action: damage to each hero slot, or HP restored to each
       * enemy slot when monsterTargetsOwnSide is set. Step 58 applies them and paintUnits shows
       * them.
       */
      private static int[] enemyActionHp;
      /**
       * Per-slot amounts from a hero action: damage to each enemy slot, or HP restored to each
       * hero slot for own-side skills and items. Step 54 applies them and paintUnits shows them.
       */
      private static int[] heroActionHp;
      /**
       * MP restored to each hero slot by an item, applied with the HP in step 54; step 58 likewise
       * adds enemyActionMp to healed monsters.
       */
      private static int[] heroActionMp;
      private static int[] enemyActionMp;
      /**
       * Per-slot flag set when a status cure roll fails; the end of computeSkillEffect turns it
       * into a miss label.
       */
      private static boolean[] missed;
    /**
     * Party slot of the hero whose action is being resolved, or -1; the turn-end steps 56 and 64
     * read it and handle it before activeMonsterIdx.
     */
    private int activeHeroIdx;
      /**
       * Enemy slot of the monster being resolved, or -1; steps 56 and 64 process it after the hero
       * checks.
       */
      private int activeMonsterIdx;
      /**
       * commandTimer / 10 during step 56: 0 for the first ten frames, which show poison damage,
       * and 1 for the next ten, which show regained HP.
       */
      private int attackPhase;
      /**
       * While set, paintUnits animates hitEffect at targetX, targetY; battleStep sets it during
       * steps 51 and 52 and runState clears it when they end.
       */
      private boolean showHitEffect;
      private int targetX;
      private int targetY;
      /**
       * The acting hero plays its walk animation while this is set; heroCasting and heroAttacking
       * choose the cast and attack animations, and heroesHurt plays the hurt animation on the
       * struck heroes.
       */
      private boolean heroWalking;
      private boolean heroCasting;
      private boolean heroAttacking;
      private boolean heroesHurt;
      /**
       * The acting monster plays its attack animation while this is set; enemyCasting chooses the
       * cast animation and enemiesHurt the hurt animation on struck enemies.
       */
      private boolean enemyAttacking;
      private boolean enemyCasting;
      private boolean enemiesHurt;
      /**
       * Level of the acting monster, set by step 66; computeSkillEffect derives the skill level
       * from it when it is not called for a hero.
       */
      private int level;
      /**
       * While set, paintUnits draws the numbers and labels of the hero's action; setCommand(54)
       * turns it on and step 54 turns it off.
       */
      private boolean showHeroResult;
      /**
       * While set, paintUnits shows the acting unit's poison and regain numbers during step 56.
       */
      private boolean showTurnEndNumbers;
      /**
       * Whether the current action hits every living unit on its side instead of a single slot; it
       * changes every apply, death and paint loop of the battle.
       */
      private boolean areaAttack;
      /**
       * Set when the last hit or turn-end damage left an enemy at 0 HP or below; steps 57 and 64
       * then mark the dead, and paintUnits plays death animations meanwhile.
       */
      private boolean enemyDying;
      /**
       * While set, paintUnits draws the numbers and labels of the monster's action; setCommand(58)
       * turns it on and step 58 turns it off.
       */
      private boolean showMonsterResult;
      private boolean heroSkipsWalk;
      /**
       * Set by step 66 when the monster's skill helps its own side; activeHeroIndex then indexes
       * enemies, and step 60 clears it.
       */
      private boolean monsterTargetsOwnSide;
      /**
       * Flag reused across steps: step 61 handles hero deaths only while it is set, and step 58
       * sets it from whether any hero reached 0 HP.
       */
      private boolean heroDefeatedFlag;
      /**
       * One entry per party slot holding that hero's level-up line, or null; stage 40 shows the
       * entries before the drop line.
       */
      private String[] levelUpLines;
      /**
       * Text shown for two seconds when stage 31 moves to the defeat stage 43.
       */
      private String defeatMessage;
      private String dropLine;
      /**
       * Result of the battle, set by step 62: stage 31 shows the victory text when it is true and
       * the defeat message otherwise.
       */
      private boolean victory;
    //标记-全部玩家阵亡
    private boolean heroesWiped;
    //标记-全部敌人阵亡
    private boolean enemiesWiped;
      /**
       * Set by step 62 and cleared when stage 30 finishes loading; while it is set, stage 31
       * leaves the gauge loop for a result stage.
       */
      private boolean battleEndFlag;
      /**
       * Whether the hero's skill or item aims at the party instead of the enemies; it picks which
       * array moveCursor walks and which side step 54 changes.
       */
      private boolean heroTargetsOwnSide;
      /**
       * Lets defeated heroes be chosen as targets and marked by effects; revive items and revive
       * skills set it.
       */
      private boolean canReviveTarget;
      /**
       * Text shown above each slot after an action, such as a status name or a miss.
       * computeSkillEffect refills it with empty strings, and resetBattleFlags sets the entries to
       * null.
       */
      private String[] effectLabels;
      private String[] effectNotes;
      /**
       * Target shape from skill value 10 or item value 3: 0 one ally, 1 all allies, 2 one foe, 3
       * all foes, 4 self, which is changed to 0 once the target is confirmed.
       */
      private int targetKind;
      /**
       * Effect type from skill value 9 or item value 2; computeSkillEffect and loadSkillParams
       * switch on it.
       */
      private int effectKind;
      private int exp;
      /**
       * MP cost of the chosen skill, worked out by loadSkillParams and paid when the target is
       * confirmed in stage 36.
       */
      private int costPerUse;
      /**
       * Position of the chosen skill in the acting hero's skillIds row, used to read its level
       * from skillLevels.
       */
      private int skillSlot;
      /**
       * Skill being used; 999 marks an item, which computeSkillEffect and loadSkillEffect handle
       * as a case of their own.
       */
      private int skillId;
      /**
       * Item id chosen in stage 38; it selects the item values and one is taken from the bag on
       * confirm.
       */
      private int usedDrug;
      /**
       * Effect animation number from skill value 1, or 999 for items; paintSkillEffect switches on
       * it to decide how the effect moves.
       */
      private int skillEffectId;
      /**
       * Hit animation, created when setCommand starts a hit step and dropped when runState ends
       * it.
       */
      private BackgroundLayer hitEffect;
      /**
       * Skill animation built by loadSkillEffect; steps 63 and 66 drop it once it has played.
       */
      private BackgroundLayer skillEffect;
      /**
       * [hero][slot] level of each learned skill, parallel to skillIds.
       */
      private int[][] skillLevels;
      /**
       * [hero][slot] learned skill ids, -1 for an empty slot; slots 0 to lastSkillSlot are filled.
       */
      private byte[][] skillIds;
      /**
       * Index of each hero's last filled skill slot, -1 when the hero has no skills.
       */
      private byte[] lastSkillSlot;
      /**
       * Set while a scene is being rebuilt around a saved cursor spot: spawnUnit then nudges units
       * off that spot, and the '3' command restores the cursor and clears the flag.
       */
      private boolean restoringSave;
      /**
       * Pixel x of each path point from the 'f' command (tile numbers times 16); pathY and
       * pathSpeed are parallel, and clearTemp drops all three.
       */
      private int[] pathX;
      private int[] pathY;
      private int[] pathSpeed;
      private boolean gameOver;
      /**
       * Set by the 'b' command in mode 1; stage 37 then clears the screen before the wipe strips
       * so the text shows over an empty background.
       */
      private boolean fullScreenAnim;
      private Image animImage;
      private Image[] gridImages;
      /**
       * Icons of the four equipment slots on the equipment screen, or of the fourteen skill slots
       * on the skills screen.
       */
      private Image[] uiImages1_1;
      /**
       * Description of each of the four equipment slots, built by loadEquipSlot.
       */
      private String[] slotTexts;
      /**
       * Equipment slot 0 to 3 highlighted on the equipment screen.
       */
      private int equipSlot;
      /**
       * Skill id highlighted on the skills screen, moved between neighbouring skills by the arrow
       * keys.
       */
      private int selectedSkill;
      /**
       * animating with hoverX, and confirmed2 with hoverY, hold a skill unlocked by the last
       * upgrade; handleSkillUpgrade adds it on the next frame and clears the flag.
       */
      private boolean animating;
      private boolean confirmed2;
      private int hoverX;
      private int hoverY;
      private boolean waitingKey;
      private String scriptName;
      private String[] actionArgs;
      private String currentScriptName;
      /**
       * Lines of the running script; lastState is the index of the next line to run.
       */
      private Vector commandList;
      private int lineCount;
      /**
       * Player character, created by initGame and appended to units first by initSprites; release
       * sets it to null.
       */
      private Actor cursor;
      private String equipMsg;
      /**
       * Index in units of the unit the cursor last ran into, or -1. canMoveMover records it, and
       * paint draws the marker only while it is not -1.
       */
      private int bumpedUnit;
      private int mapWidth;
      /**
       * Tile width in pixels, set to 16 on each map load; tileIndexAt and startScriptedWalk divide
       * by it.
       */
      private byte tileWidth;
      private byte tileHeight;
      /**
       * Map width in tiles, read from the map entry; tile indexes are row * mapCols + column, and
       * mapRows is the height.
       */
      private int mapCols;
      private int mapRows;
      /**
       * Volume saved by pauseGame and given back by resumeGame.
       */
      private int savedVolume;
      /**
       * Screen that resumeGame puts up after the game was paused.
       */
      private PauseCanvas pauseScreen;

      /**
       * Registers with the midlet, sets up the formation offsets and default fields, starts on the
       * logo stage and makes itself the current display; the frame thread starts separately
       * through startThread.
       */
      public BattleCanvas(amid midlet)
      {
          midlet.registerInstance();
          amid.gameCanvas = this;
          int[] offsets = new int[3];
          offsets[1] = 30;
          stepX = offsets;
          int[] rows = new int[3];
          rows[1] = 28;
          rows[2] = 75;
          stepY = rows;
          paklists = null;
          nameImage = null;
          speakerName = null;
          chapterName = null;
          blinkImage = null;
          titleText = null;
          hintText = null;
          dialogTitle = null;
          moreArrow = null;
          markerImage = null;
          actionTail = -1;
          enemyActionTail = -1;
          battleIcons = null;
          targetIndex = -1;
          activeHeroIndex = -1;
          heroRegainHp = 0;
          enemyRegainHp = 0;
          showHitEffect = false;
          level = 0;
          levelUpLines = null;
          defeatMessage = null;
          dropLine = null;
          victory = true;
          battleEndFlag = false;
          canReviveTarget = false;
          hitEffect = null;
          skillEffect = null;
          gameOver = false;
          fullScreenAnim = false;
          animImage = null;
          uiImages1_1 = null;
          slotTexts = null;
          equipSlot = 0;
          selectedSkill = 0;
          animating = false;
          confirmed2 = false;
          commandList = null;
          lineCount = 0;
          cursor = null;
          equipMsg = null;
          bumpedUnit = -1;
          savedVolume = 0;
          setFullScreenMode(true);
          chapterName = " ";
          setStage((byte)1);
          Display.getDisplay(midlet).setCurrent(this);
      }

      /**
       * The one game thread; amid starts it once the constructor has returned.
       */
      void startThread()
      {
          new Thread(this).start();
      }

      /**
       * The frame loop: keys are latched once a frame, the stage is updated unless the pause
       * screen is up, the frame is painted, then the thread sleeps out the rest of timerStep.
       */
      public void run()
      {
          // The loop ends once amid.instance becomes null, or when a sleep is interrupted.
          while (amid.instance != null)
          {
              long start = System.currentTimeMillis();
              KeyState.latchFrame();
              try
              {
                  if (!battleActive)
                      update();
              }
              catch (Exception e)
              {
                  e.printStackTrace();
              }
              repaintNow();
              // Frame time left over: with timerStep 50 and 35 ms of work the thread sleeps 15 ms,
              // and a frame that ran over still sleeps 1 ms.
              long rest = timerStep - (System.currentTimeMillis() - start);
              try
              {
                  Thread.sleep(rest > 1 ? rest : 1);
              }
              catch (InterruptedException e)
              {
                  return;
              }
          }
      }

      /**
       * serviceRepaints waits until the queued paint has run, so a caller in the middle of loading
       * gets the current screen shown before it continues.
       */
      private void repaintNow()
      {
          repaint();
          serviceRepaints();
      }

      /**
       * Empties the shared units vector, cursor included, and the shared image cache; initSprites
       * adds the cursor back when the next map is built.
       */
      private void clearUnits()
      {
          units.removeAllElements();
          GameCanvas.resetImageCache();
      }

      /**
       * Loads the title screen. The shared pack is opened once and kept, the menu pack and its
       * three font images are loaded, and a six-entry list is built whose ids 0 to 5 are the cases
       * that update handles on the title screen.
       */
      private void loadMenuResources()
      {
          if(globalResources == null)
              globalResources = new ResourcePack("/co.pak");
          clearList();
          clearLocalImageCache();
          paklists = new ResourcePack("/ma.pak");
          uiImages = new Image[3];
          for(int i = 0; i < uiImages.length; i++)
              uiImages[i] = paklists.loadImage((new StringBuffer()).append("/fon").append(i).append(".png").toString());

          int menuIndices[] = {
              0, 1, 2, 3, 4, 5
          };
          initList(menuIndices, 80, 170, 30, 25, 6);
          for(int i = 0; i < listSize; i++)
              listIds[i] = menuIndices[i];

          subMode = 0;
      }

      /**
       * Frees the menu images and list before leaving the title screen; a flag of 1 also drops the
       * menu pack.
       */
      private void releaseResources(int flag)
      {
          clearImages();
          clearList();
          animImage = null;
          if(flag == 1)
              paklists = null;
          System.gc();
      }

      /**
       * Reports whether the save store holds any record. Opening with create set makes an empty
       * store when none exists, and any exception counts as no save.
       */
      private static boolean hasSave()
      {
          boolean flag = false;
          try
          {
              RecordStore rs = RecordStore.openRecordStore("N73RPG", true);
              int numRecs = rs.getNumRecords();
              if(numRecs > 0)
                  flag = true;
              else
                  flag = false;
              rs.closeRecordStore();
          }
          catch(Exception exception1) { }
          return flag;
      }

      /**
       * Rebuilds game state from record 1 of the save store, reading fields in exactly the order
       * handleMenuSelect writes them, so any change on one side must be made on the other. Stage 5
       * is shown while reading, and the method ends by queuing two script lines that reload the
       * saved scene.
       */
      private void loadGame()
      {
          try
          {
              RecordStore rs = RecordStore.openRecordStore("N73RPG", true);
              int numRecs = rs.getNumRecords();
              // With no record the title stage 3 comes back and nothing is read.
              if(numRecs <= 0)
              {
                  stage = 3;
                  rs.closeRecordStore();
                  return;
              }
              stage = 5;
              commandList.removeAllElements();
              lineCount = 0;
              chapterName = " ";
              // The repaint puts the stage 5 screen up before the slow read.
              repaintNow();
              byte data[] = rs.getRecord(1);
              ByteArrayInputStream bais = new ByteArrayInputStream(data);
              DataInputStream dis = new DataInputStream(bais);
              // The variable count is one byte, matching write(varCount) in the save; it must not
              // exceed varValues.length.
              int varCount = dis.read();
              for(int i = 0; i < varCount; i++)
                  varValues[i] = dis.readInt();

              // Scroll origin and cursor position are stored as two-byte shorts, so each must lie
              // between -32768 and 32767 to come back unchanged.
              scrollX = dis.readShort();
              scrollY = dis.readShort();
              short savedX = dis.readShort();
              short savedY = dis.readShort();
              byte cursorDir = dis.readByte();
              cursor.setPosition(savedX, savedY);
              cursor.startWalking(cursorDir);
              for(int i = 0; i < buffer.length; i++)
                  buffer[i] = dis.readByte();

              for(int i = 0; i < itemCount; i++)
                  itemCounts[i] = dis.readByte();

              // Each name is a length byte followed by that many bytes. The second name is the
              // scene script, which the save wrote from sceneScriptName.
              byte nameLen = dis.readByte();
              byte nameBuff[] = new byte[nameLen];
              dis.read(nameBuff);
              savedSceneName = new String(nameBuff);
              byte lengthCurLine = dis.readByte();
              byte buffCurLine[] = new byte[lengthCurLine];
              dis.read(buffCurLine);
              String curLine = new String(buffCurLine);
              gold = dis.readInt();
              // Party size, which startBattle uses as the hero count.
              listCount = dis.readByte();
              // Fifteen inventory rows of seventeen ints each, the size initGame allocates.
              for(int col = 0; col < 15; col++)
              {
                  for(int i = 0; i < 17; i++)
                      inventory[col][i] = dis.readInt();

              }
              // Two hero records follow, each in the field order of the save.
              for(int curActor = 0; curActor < 2; curActor++)
              {
                  for(int i = 0; i < 14; i++)
                      skillLevels[curActor][i] = dis.read();

                  for(int i = 0; i < 4; i++)
                  {
                      for(int j = 0; j < 17; j++)
                          equipped[curActor][i][j] = dis.readInt();

                  }
                  for(int i = 0; i < 14; i++)
                      skillIds[curActor][i] = dis.readByte();

                  lastSkillSlot[curActor] = dis.readByte();
                  levels[curActor] = dis.readByte();
                  critRate[curActor] = dis.readByte();
                  statusImmunity[curActor] = dis.readByte();
                  heroExp[curActor] = dis.readInt();
                  expNeeded[curActor] = dis.readInt();
                  heroHp[curActor] = dis.readInt();
                  heroMaxHp[curActor] = dis.readInt();
                  heroMp[curActor] = dis.readInt();
                  heroMaxMp[curActor] = dis.readInt();
                  chargeRate[curActor] = dis.readInt();
                  chargeLimit[curActor] = dis.readInt();
                  heroAttack[curActor] = dis.readInt();
                  heroDefense[curActor] = dis.readInt();
                  skillPoints[curActor] = dis.readInt();
                  defeated[curActor] = dis.readBoolean();
              }

              // The restored cursor spot is kept so the '3' command can put the cursor back after
              // the scene is rebuilt and its units spawned.
              cursorWorldX = cursor.getX();
              cursorWorldY = cursor.getY();
              cursorDirection = cursor.getFacing();
              lastState = 0;
              // The two queued lines run as '0', which selects the scene pack, and '1', which
              // loads the scene script, starting from lastState 0.
              commandList.addElement((new StringBuffer()).append("0").append(savedSceneName).toString());
              commandList.addElement((new StringBuffer()).append("1").append(curLine).toString());
              dis.close();
              rs.closeRecordStore();
              System.gc();
              // Back to stage 3, where update runs the queued lines through scriptFrame.
              stage = 3;
          }
          catch(Exception ex)
          {
              ex.printStackTrace();
          }
      }

      /**
       * Places the cursor on tile (mapStartX, mapStartY) and scrolls the map there. A tile becomes
       * a pixel as (tile << 4) + 8, the tile centre, so tile 3 gives 56.
       */
      private void setupMap(int mapStartX, int mapStartY)
      {
          setState(4);
          cursor.setPosition((mapStartX << 4) + 8, (mapStartY << 4) + 8);
          clampCamera();
          // The view origin is stepped from 0 in cursor.moveStep increments along the top row, then
          // down the left column, with scrollTo called at each step before the final position.
          // cursor.moveStep must be positive or these loops never end.
          for(int x = 0; x < scrollX; x += cursor.moveStep)
              battleMap.scrollTo(x, 0);

          for(int y = 0; y < scrollY; y += cursor.moveStep)
              battleMap.scrollTo(0, y);

          battleMap.scrollTo(scrollX, scrollY);
          repaintNow();
          setState(3);
      }

      /**
       * Draws the dialog box opened by the '@' command: frame, corners, wrapped text scrolled by
       * listSize pixels, the speaker box and the more-arrow. The text appears only once the panel
       * has finished opening and dialogIndex is no longer -1.
       */
      private void paintDialog(Graphics g)
      {
          drawDialogFrame(g, rectX, rectY, currentWidth, currentHeight);
          if(cornerImage != null)
              drawCorners(g, rectX, rectY, currentWidth, currentHeight);
          if(dialogIndex != -1)
          {
              if(listTexts != null)
              {
                  g.setClip(rectX, rectY + 6, currentWidth, currentHeight - 12);
                  // first text row still visible at the current scroll offset
                  int firstRow;
                  // The loop counts rows that have scrolled fully out of view; with fontHeight 16
                  // and listSize 40 it stops at row 2.
                  for(firstRow = 0; (firstRow + 1) * GameCanvas.fontHeight <= listSize; firstRow++) { }
                  int textX = listX + 16;
                  g.setColor(0xffffff);
                  // One extra row is drawn while pageCount differs from listSize, so a row
                  // partly scrolled into view is also painted under the clip.
                  byte rowCount = (byte)(pageCount != listSize ? 4 : 3);
                  for(int row = 0; row < rowCount && firstRow + row < listTexts.length; row++)
                  {
                      int endX = textX;
                      for(int k = 0; k < listTexts[firstRow + row].length(); k++)
                      {
                          char c = listTexts[firstRow + row].charAt(k);
                          // '{' switches the following characters to red and '}' back to white;
                          // neither marker is drawn or takes width.
                          if(c == '{')
                          {
                              g.setColor(0xff0000);
                          } else
                          if(c == '}')
                              g.setColor(0xffffff);
                          else
                          {
                              // Each row sits at its unscrolled y minus listSize, so raising
                              // listSize by fontHeight moves the text up by one row.
                              g.drawChar(c, endX, listY + 8 + (firstRow + row) * GameCanvas.fontHeight - listSize, 20);
                              endX += GameCanvas.font.charWidth(c);
                          }
                      }

                  }

                  g.setClip(0, 0, 320, 240);
              }
              if(dialogTitle != null && dialogTitle.trim().length() != 0)
              {
                  // The speaker box is three filled rectangles, each 1 pixel inside the last,
                  // giving a two-tone border around the name.
                  int nameWidth = GameCanvas.font.stringWidth(dialogTitle);
                  int nameHeight = GameCanvas.fontHeight;
                  int ly = listY - nameHeight - 5;
                  int lx = listX;
                  g.setColor(0x7b4208);
                  g.fillRect(lx, ly, nameWidth + 5, nameHeight + 5);
                  g.setColor(0xeb990b);
                  g.fillRect(lx + 1, ly + 1, nameWidth + 3, nameHeight + 3);
                  g.setColor(0x2f1900);
                  g.fillRect(lx + 2, ly + 2, nameWidth + 1, nameHeight + 1);
                  GameCanvas.drawOutlinedText(g, dialogTitle, lx + 3, ly + 3, 20);
              }
              if(moreArrow != null)
              {
                  // circleY alternates between 0 and 1 every two animFrame ticks, bobbing the
                  // arrow by one pixel.
                  int circleY = (super.animFrame / 2) % 2;
                  g.drawImage(moreArrow, 160, 232 - circleY, 3);
                  advanceFrame();
              }
          }
      }

      /**
       * Creates a script unit from a character id, sets its name, facing, movability, tile
       * position and talk label, and appends it to units, so its index is the vector size at that
       * moment.
       */
      private Actor spawnUnit(int spawnId, String modelName, int direction, int colX, int rowY, boolean hasItem, String bodyAnim)
      {
          setState(4);
          spawnCount++;
          Actor m = Actor.createCharacter(spawnId);
          m.setName(modelName);
          m.startWalking(direction);
          m.setMovable(hasItem);
          m.setPosition((colX << 4) + 8, (rowY << 4) + 8);
          // While a scene is rebuilt around a restored cursor, a unit whose box holds any corner
          // of the saved cursor box is moved a tile down, or a tile up from its start when it
          // cannot step on from the lower spot in its facing.
          if(restoringSave && (m.containsPoint(cursorWorldX + cursor.anchorX, cursorWorldY + cursor.anchorY) || m.containsPoint(cursorWorldX + cursor.anchorX, cursorWorldY + cursor.anchorY + cursor.frameHeight) || m.containsPoint(cursorWorldX + cursor.anchorX + cursor.frameWidth, cursorWorldY + cursor.anchorY + cursor.frameHeight) || m.containsPoint(cursorWorldX + cursor.anchorX + cursor.frameWidth, cursorWorldY + cursor.anchorY)))
          {
              m.translate(0, 16);
              if(!canMoveMover(m, m.getFacing()))
                  m.translate(0, -32);
              else
              if(!canMoveMover(m, m.getFacing()))
                  m.translate(16, 0);
              else
              if(!canMoveMover(m, m.getFacing()))
                  m.translate(-32, 0);
          }
          // The label is what findIndexByName looks for in the scene script when the player talks
          // to this unit.
          m.setScriptLabel(bodyAnim);
          units.addElement(m);
          setState(3);
          return m;
      }

      /**
       * Sets up a walk of range tiles. maxMove is the last step index: range 3, tileWidth 16 and
       * moveStep 4 give 3 * 4 - 1 = 11, so twelve 4-pixel steps cover 48 pixels; moveStep must not
       * be 0.
       */
      private void startScriptedWalk(int mode, int range)
      {
          setState(4);
          walkSteps = 0;
          // walkingUnit must index a unit; a negative slot gives null here and this line throws.
          byte unitSpeed = getUnit(walkingUnit).moveStep;
          maxMove = range * (tileWidth / unitSpeed) - 1;
          scriptedWalk = true;
          walkDirection = mode;
      }

      /**
       * Linear search by exact name that skips units of kind 2; the first match wins and -1 means
       * none.
       */
      private static int findUnit(String name)
      {
          for(int i = 0; i < units.size(); i++)
              if(((Actor)units.elementAt(i)).getKind() != 2 && name.compareTo(((Actor)units.elementAt(i)).getName()) == 0)
                  return i;

          return -1;
      }

      /**
       * Negative indices give null; an index past the end throws, as Vector.elementAt does.
       */
      private static Actor getUnit(int mobOnMapIndex)
      {
          if(mobOnMapIndex < 0)
              return null;
          return (Actor)units.elementAt(mobOnMapIndex);
      }

      /**
       * Fixes the marker to the unit's current screen spot: 8 pixels left of its x and one cell
       * height above its y, less the scroll.
       */
      private void placeMarker(Actor movingSprite)
      {
          if(markerImage == null)
              markerImage = GameCanvas.createImageSafe("/b_04.png");
          markerX = movingSprite.getX() - scrollX - 8;
          markerY = movingSprite.getY() - scrollY - movingSprite.cellHeight;
      }

      /**
       * Cycles five 16-pixel frames, one every four animFrame ticks; animFrame 13 gives frame 3,
       * cut from x 48.
       */
      private void paintMarker(Graphics g)
      {
          if(markerImage == null)
              return;
          int frame = (super.animFrame / 4) % 5;
          GameCanvas.drawClipped(g, markerImage, frame << 4, 0, 16, 16, markerX, markerY);
          advanceFrame();
      }

      /**
       * Builds a battle and enters loading stage 30. mobId -1 rolls a random group from the 'D'
       * pool; any other value uses the group from 'F'. It frees the field map and sprites, loads
       * icons and enemy and hero sprites, and resets gauges, queues, spots and status tables. It
       * returns early, with enemies null or battleBackKind -1, when no group can be built, and
       * stage 30 then goes back to the map.
       */
      private void startBattle(int mobId)
      {
          battleSpritePack = new ResourcePack("/g.pak");
          subMode = 0;
          loadLoadingScreen(1);
          setStage((byte)30);
          canEscape = true;
          // The field sprites lose their images here; resumeScene later refreshes the cursor image
          // and rebuilds the scene.
          shutdown();
          clearLocalImageCache();
          battleMap = null;
          setState(5);
          commandList.removeAllElements();
          // Each loadingProgress step moves the stage 30 loading bar, which is full at 10.
          loadingProgress++;
          System.gc();
          if(battleBackKind == -1)
          {
              System.out.println("\u6ca1\u6709\u6218\u6597\u5730\u56fe");
              return;
          }
          battleBackground = GameCanvas.createImageSafe("/f4.png");
          loadingProgress++;
          battleIcons = new Image[3];
          digitImages = new Image[3];
          for(int i = 0; i < battleIcons.length; i++)
              battleIcons[i] = globalResources.loadImage((new StringBuffer()).append("/zd").append(i).append(".png").toString());

          for(int i = 0; i < digitImages.length; i++)
              digitImages[i] = globalResources.loadImage((new StringBuffer()).append("/num").append(i).append(".png").toString());

          // These arrays are kept across battles and sized for at most two heroes and three
          // enemies. stepX and stepY also have three entries, so a party above 2 or more than
          // three enemies runs past them.
          if(unitImages == null)
              unitImages = new Image[2];
          if(heroMarkers == null)
              heroMarkers = new Image[2];
          if(enemyMarkers == null)
              enemyMarkers = new Image[3];
          if(effectPack == null)
              effectPack = new ResourcePack("/oe.pak");
          if(mobId != -1)
          {
              canEscape = false;
              try
              {
                  enemies = new SpriteSequence[enemyIds.length];
                  for(int i = 0; i < enemies.length; i++)
                      enemies[i] = SpriteSequence.create(enemyIds[i], enemyLevels[i]);

              }
              catch(Exception e)
              {
                  System.out.println((new StringBuffer()).append("\u811a\u672c\u52a0\u8f7d\u602a\u7269").append(e).toString());
                  enemies = null;
                  return;
              }
          } else
          {
              try
              {
                  int mobsSpawnAreas[] = new int[3];
                  // The group size depends on the party size: with one hero the weights for one,
                  // two and three monsters are 3000, 6000 and 1000, with two heroes 100, 2000 and
                  // 8000.
                  if(listCount == 1)
                  {
                      mobsSpawnAreas[0] = 3000;
                      mobsSpawnAreas[1] = 6000;
                      mobsSpawnAreas[2] = 1000;
                  } else
                  if(listCount == 2)
                  {
                      mobsSpawnAreas[0] = 100;
                      mobsSpawnAreas[1] = 2000;
                      mobsSpawnAreas[2] = 8000;
                  }
                  // weightedIndex returns a slot of the three-entry weight table, so posCount is
                  // 1, 2 or 3.
                  int posCount = weightedIndex(mobsSpawnAreas) + 1;
                  int countSave[] = new int[posCount];
                  for(int k = 0; k < posCount; k++)
                      countSave[k] = weightedIndex(spawnProbs);

                  enemies = new SpriteSequence[posCount];
                  for(int k = 0; k < enemies.length; k++)
                      if(countSave[k] >= 0)
                          enemies[k] = SpriteSequence.create(mobSpawnPool[countSave[k]], randomRange(levelRangeLow[countSave[k]], levelRangeHigh[countSave[k]]));

              }
              catch(Exception exception) { enemies = null; return; }
          }
          loadingProgress++;
          loadingProgress++;
          // listCount is the party size; actionQueue holds one entry per hero so every hero can
          // wait at once.
          int maxLevels = listCount;
          actionQueue = new int[maxLevels];
          heroes = new SpriteSequence[maxLevels];
          for(int i = 0; i < maxLevels; i++)
              heroes[i] = SpriteSequence.create(i, 1);

          heroWaitCounter = new int[2];
          heroBusy = new boolean[2];
          for(int i = 0; i < 2; i++)
          {
              heroWaitCounter[i] = 0;
              heroBusy[i] = true;
          }

          // A hero saved as defeated enters the battle with 0 HP.
          for(int i = 0; i < maxLevels; i++)
          {
              actionQueue[i] = -1;
              heroes[i].selected = false;
              if(defeated[i])
                  heroHp[i] = 0;
          }

          // slot 0 holds the number of living heroes, the following slots their indices
          liveHeroIds = new int[maxLevels + 1];
          int nAlive = 0;
          for(int i = 0; i < maxLevels; i++)
          {
              liveHeroIds[i + 1] = -1;
              if(!defeated[i])
                  nAlive++;
          }

          // With two heroes and hero 0 defeated, liveHeroIds becomes {1, 1, -1}.
          liveHeroIds[0] = nAlive;
          int slot = 1;
          for(int i = 0; i < maxLevels; i++)
              if(!defeated[i])
                  liveHeroIds[slot++] = i;

          // Both monster arrays are sized to the group, so enemyActionQueue can hold every monster
          // at once.
          enemyActionQueue = new int[enemies.length];
          enemyWaitCounter = new int[enemies.length];
          for(int i = 0; i < enemies.length; i++)
          {
              enemyActionQueue[i] = -1;
              enemyWaitCounter[i] = 0;
              enemies[i].selected = false;
          }

          // Every enemy starts in the order, count first as in liveHeroIds: with three enemies
          // enemyQueue is {3, 0, 1, 2}.
          enemyQueue = new int[enemies.length + 1];
          for(int i = 0; i < enemyQueue.length; i++)
              if(i == 0)
                  enemyQueue[i] = enemies.length;
              else
                  enemyQueue[i] = i - 1;

          heroGaugeX = new int[2];
          enemyGaugeX = new int[3];
          String name[] = {
              "/t1.png", "/t2.png"
          };
          for(int i = 0; i < heroes.length; i++)
          {
              unitImages[i] = getLocalImage(globalResources, name[i]);
              heroMarkers[i] = getLocalImage(globalResources, "/wait.png");
          }

          for(int i = 0; i < enemies.length; i++)
              enemyMarkers[i] = getLocalImage(globalResources, "/wait.png");

          heroDisX = new int[2];
          heroDisY = new int[2];
          enemyDisX = new int[enemies.length];
          enemyDisY = new int[enemies.length];
          // Home spots: hero 0 at (65, 98), hero 1 at (35, 145); enemies 0, 1 and 2 at (230, 70),
          // (200, 98) and (230, 145). Step 55 walks heroes back to the same formula.
          for(int i = 0; i < 2; i++)
          {
              heroDisX[i] = 35 + stepX[i + 1];
              heroDisY[i] = 70 + stepY[i + 1];
          }

          for(int i = 0; i < enemies.length; i++)
          {
              enemyDisX[i] = 230 - stepX[i];
              enemyDisY[i] = 70 + stepY[i];
          }

          // No action is pending and no unit is acting when the battle starts.
          walkFacing = 4;
          targetIndex = -1;
          activeHeroIndex = -1;
          enemyActionTail = -1;
          actionTail = -1;
          activeMonsterIdx = -1;
          activeHeroIdx = -1;
          loadingProgress++;
          enemyAttackPower = 0;
          attackPower = 0;
          heroDefenseTotal = new int[2];
          enemyDefenseTotal = new int[3];
          enemyActionHp = new int[3];
          enemyActionMp = new int[3];
          heroActionHp = new int[3];
          heroActionMp = new int[3];
          // Status tables have 8 columns indexed by the STATUS_ constants, with two hero rows and
          // three enemy rows.
          heroStatusTurns = new byte[2][8];
          heroStatusValues = new byte[2][8];
          heroStatusBonus = new int[2][8];
          enemyStatusTurns = new byte[3][8];
          enemyStatusValues = new byte[3][8];
          enemyStatusBonus = new int[3][8];
          missed = new boolean[3];
          effectLabels = new String[3];
          effectNotes = new String[3];
          heroTargetId = new int[2];
          enemyTargetId = new int[3];
          // stepSize 8 is the distance within which walkTo snaps a walking unit onto its target.
          stepSize = 8;
          enemiesWiped = false;
          heroesWiped = false;
          skillSlot = 0;
          KeyState.clearPending();
          // resetBattleFlags(-1) only asks for collection, as the flags were set above.
          resetBattleFlags(-1);
          return;
      }

      /**
       * Drops the skill list mark and the ok label. clearSelection reads skillListMark to learn
       * which list opened the target phase, so this must not run before it.
       */
      private void releaseBuffers()
      {
          okLabel = null;
          skillListMark = null;
          System.gc();
      }

      /**
       * Moves the target cursor with key 4100 to the previous slot and 8448 to the next, wrapping
       * at both ends. It skips dead enemies, or defeated heroes unless canReviveTarget is set, and
       * needs at least one allowed unit, or the search does not stop.
       */
      private void moveCursor(SpriteSequence party[])
      {
          if(targetIndex < 0)
              return;
          if(KeyState.isPressed(4100))
          {
              party[targetIndex].selected = false;
              boolean flag0x = true;
              while(flag0x) 
              {
                  targetIndex--;
                  if(targetIndex < 0)
                      targetIndex = party.length - 1;
                  if(heroTargetsOwnSide)
                  {
                      if(defeated[targetIndex] && !canReviveTarget)
                          continue;
                      party[targetIndex].selected = true;
                      flag0x = false;
                  } else
                  if(!party[targetIndex].dead)
                  {
                      party[targetIndex].selected = true;
                      flag0x = false;
                  }
              }
          }
          if(KeyState.isPressed(8448))
          {
              party[targetIndex].selected = false;
              boolean flag = true;
              while(flag) 
              {
                  targetIndex++;
                  if(targetIndex > party.length - 1)
                      targetIndex = 0;
                  if(heroTargetsOwnSide)
                  {
                      if(defeated[targetIndex] && !canReviveTarget)
                          continue;
                      party[targetIndex].selected = true;
                      flag = false;
                  } else
                  if(!party[targetIndex].dead)
                  {
                      party[targetIndex].selected = true;
                      flag = false;
                  }
              }
          }
      }

      /**
       * Points targetIndex at the first living enemy from slot 0, unless a target is already
       * chosen; at least one enemy must be alive.
       */
      private void selectFirstAvailable()
      {
          if(targetIndex != -1)
              return;
          boolean flag0x = true;
          int i = 0;
          while(flag0x) 
          {
              if(!enemies[i].dead)
              {
                  enemies[i].selected = true;
                  targetIndex = i;
                  flag0x = false;
              } else
              {
                  i++;
                  if(i > enemies.length - 1)
                      i = 0;
              }
          }
      }

    /**
     * 清除单位的选中状态
     *
     * @param all 是否按当前界面清除
     */
    private void clearSelection(boolean all) {
        if (all) {
            if (super.skillListMark != null) {
                if (heroTargetsOwnSide) {
                    for (int i = 0; i < heroes.length; i++) {
                        // The hero at the head of actionQueue is the one acting, so it keeps its
                        // marker.
                        if (actionQueue[0] != i) {
                            heroes[i].selected = false;
                        }
                    }
                } else if (areaAttack) {
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].selected = false;
                    }
                } else {
                    enemies[targetIndex].selected = false;
                }
            } else if (super.itemListMark != null) {
                for (int i = 0; i < heroes.length; i++) {
                    if (actionQueue[0] != i) {
                        heroes[i].selected = false;
                    }
                }
            }
        } else {
            if (areaAttack) {
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].selected = false;
                }
            } else {
                enemies[targetIndex].selected = false;
            }
            // Single-target mode needs a valid targetIndex on entry. It is reset afterwards so that
            // no stale target remains.
            targetIndex = -1;
        }
    }

    /**
     * 根据步骤类型，设置当前事件类型
     *
     * @param commandId 命令ID
     */
    private void setCommand(int commandId) {
        repaintNow();
        actionType = commandId;
        commandTimer = 0;
        canAct = true;
        switch (actionType) {
            case 51:
                // The hit effect is created on first use. Steps 51 and 52 in runState drop it
                // and call System.gc.
                if (hitEffect == null) {
                    hitEffect = BackgroundLayer.create(0);
                }
                // Damage is computed when the hit starts, so paintUnits can show it during the ten
                // hit frames before step 58 applies it.
                computeAttackDamage(1);
                areaAttack = false;
                // The hit effect plays on the struck hero's spot.
                targetX = heroDisX[activeHeroIndex];
                targetY = heroDisY[activeHeroIndex];
                enemyAttacking = true;
                return;
            case 52:
                if (hitEffect == null) {
                    hitEffect = BackgroundLayer.create(0);
                }
                computeAttackDamage(0);
                areaAttack = false;
                targetX = enemyDisX[targetIndex];
                targetY = enemyDisY[targetIndex];
                heroAttacking = true;
                return;
            case 53:
                {
                    activeHeroIdx = actionQueue[0];
                    int fromX = heroDisX[actionQueue[0]];
                    int fromY = heroDisY[actionQueue[0]];
                    // The hero walks to 40 pixels left of and 8 above the target: enemy 0 at (230,
                    // 70) gives (190, 62).
                    int toX = enemyDisX[targetIndex] - 40;
                    int toY = enemyDisY[targetIndex] - 8;
                    super.stepSize = 8;
                    // Both values come from the same computeDirection result: element 0 goes to
                    // moveCount and element 1 to keyRepeat.
                    moveCount = computeDirection(fromX, fromY, toX, toY)[0];
                    keyRepeat = computeDirection(fromX, fromY, toX, toY)[1];
                    walkTargetX = toX;
                    walkTargetY = toY;
                    walkFacing = 4;
                    heroWalking = true;
                    heroDefeatedFlag = false;
                    return;
                }
            case 54:
                // The result numbers show for ten frames before step 54 applies them.
                heroDefeatedFlag = true;
                showHeroResult = true;
                commandTimer = 0;
                return;
            case 55:
                walkFacing = 4;
                super.stepSize = 8;
                if (!heroSkipsWalk) {
                    heroDefeatedFlag = false;
                    heroWalking = heroDefeatedFlag;
                    return;
                }
                break;
            case 56:
                // Twenty frames of turn-end numbers follow; battleStep sets attackPhase from
                // commandTimer to switch between poison and regain.
                showTurnEndNumbers = true;
                commandTimer = 0;
                canReviveTarget = false;
                attackPhase = 0;
                return;
            case 57:
                commandTimer = 0;
                return;
            case 58:
                showMonsterResult = true;
                commandTimer = 0;
                return;
            case 59:
                releaseBuffers();
                // A monster attack begins: its slot becomes activeMonsterIdx, hero markers are
                // cleared and a living hero is chosen at random from liveHeroIds, whose entry 0 is
                // the count.
                activeMonsterIdx = enemyActionQueue[0];
                heroWalking = false;
                showHeroResult = false;
                heroAttacking = false;

                for (int loop = 0; loop < heroes.length; loop++) {
                    heroes[loop].selected = false;
                }
                // With liveHeroIds {2, 0, 1}, the remainder of a random int by 2 picks entry 1 or
                // entry 2.
                activeHeroIndex = liveHeroIds[Math.abs(super.random.nextInt() % liveHeroIds[0]) + 1];

                // The monster's home spot is saved so step 60 can walk it back.
                moveCount = enemyDisX[enemyActionQueue[0]];
                keyRepeat = enemyDisY[enemyActionQueue[0]];

                // The monster stops 40 pixels right of and 8 below the hero: hero 0 at (65, 98)
                // gives (105, 106).
                walkTargetX = heroDisX[activeHeroIndex] + 40;
                walkTargetY = heroDisY[activeHeroIndex] + 8;
                return;
            case 60:
                if (!enemySkipsWalk) {
                    // Step 60 heads back to the home spot saved by step 59.
                    walkTargetX = moveCount;
                    walkTargetY = keyRepeat;
                    commandTimer = 0;
                    return;
                }
                break;
            case 61:
                commandTimer = 0;
                return;
            case 63:
                // The acting hero's spot is the start point for sliding effects in
                // paintSkillEffect.
                moveCount = heroDisX[actionQueue[0]];
                keyRepeat = heroDisY[actionQueue[0]];
                heroCasting = true;
                heroDefeatedFlag = true;
                commandTimer = 0;
                return;
            case 64:
                commandTimer = 0;
                return;
            case 66:
                {
                    // Fifteen monster skill ids in three groups, entries 0 to 9, 10 and 11, and 12
                    // to 14, one group chosen by the weighted roll below.
                    int[] skillTable = {6, 7, 8, 9, 10, 11, 22, 23, 24, 25, 7, 20, 5, 15, 18};
                    int[] weights = new int[3];
                    int unitId = enemies[enemyActionQueue[0]].typeId;
                    int choice = 0;

                    // Each weight comes from the monster's unit stat fields 17 to 19, scaled by
                    // 100.
                    weights[0] = GameCanvas.unitStat(unitId, 17) * 100;
                    weights[1] = GameCanvas.unitStat(unitId, 18) * 100;
                    weights[2] = GameCanvas.unitStat(unitId, 19) * 100;
                    switch (weightedIndex(weights)) {
                        case 0:
                            choice = randomRange(0, 10);
                            break;
                        case 1:
                            choice = randomRange(10, 12);
                            break;
                        case 2:
                            choice = randomRange(12, 15);
                            break;
                        default:
                            break;
                    }
                    skillId = skillTable[choice];
                    targetKind = GameCanvas.skillValue(skillId, 10);
                    effectKind = GameCanvas.skillValue(skillId, 9);
                    activeMonsterIdx = enemyActionQueue[0];
                    level = enemies[activeMonsterIdx].levelsGained;
                    releaseBuffers();

                    for (int loop = 0; loop < heroes.length; loop++) {
                        heroes[loop].selected = false;
                    }

                    activeHeroIndex = liveHeroIds[Math.abs(super.random.nextInt() % liveHeroIds[0]) + 1];
                    areaAttack = false;
                    // Kinds 0, 1 and 4 help the monster's own side: kind 4 targets the monster
                    // itself and then counts as a single ally, kinds 0 and 1 pick a random living
                    // monster from enemyQueue, and kind 1 covers every monster.
                    if (targetKind < 2 || targetKind == 4) {
                        monsterTargetsOwnSide = true;

                        if (targetKind == 4) {
                            activeHeroIndex = enemyActionQueue[0];
                            targetKind = 0;
                        } else {
                            activeHeroIndex = enemyQueue[Math.abs(super.random.nextInt() % enemyQueue[0]) + 1];
                        }

                        if (targetKind == 1) {
                            areaAttack = true;
                        }
                    }
                    // Kind 3 hits every hero; kind 2 keeps the random hero chosen above.
                    if (targetKind > 1 && targetKind == 3) {
                        areaAttack = true;
                    }
                    moveCount = enemyDisX[enemyActionQueue[0]];
                    keyRepeat = enemyDisY[enemyActionQueue[0]];
                    // The skill effect is loaded and enemyCasting starts the cast animation; step
                    // 66 resolves the skill after ten frames.
                    loadSkillEffect();
                    enemyCasting = true;

                    heroDefeatedFlag = true;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * 攻击逻辑
     *
     * @param commandId 步骤类型
     */
    private void runState(int commandId) {
        // Only step 64 loops back here, by switching commandId to 62 when the battle is over;
        // every other case starts the next step and returns.
        while (true) {
            actionType = -1;
            if (!heroSkillEffectShown) {
                commandTimer = 0;
            }
            // A hero attack runs steps 53, 52, 54, 57, 55, 56, 64; a hero skill or item runs 63,
            // 54, 57, 55, 56, 64; a monster attack runs 59, 51, 58, 61, 60, 56, 64; a monster
            // skill runs 66, 58, 61, 60, 56, 64.
            switch (commandId) {
                case 51:
                    // The monster's hit has played; step 58 applies enemyActionHp next.
                    activeMonsterIdx = enemyActionQueue[0];
                    showHitEffect = false;
                    heroesHurt = false;
                    enemyAttacking = false;
                    hitEffect = null;
                    System.gc();
                    setCommand(58);
                    return;
                case 52:
                    // The hero's hit has played; step 54 applies heroActionHp next.
                    activeHeroIdx = actionQueue[0];
                    showHitEffect = false;
                    enemiesHurt = false;
                    heroAttacking = false;
                    hitEffect = null;
                    System.gc();
                    setCommand(54);
                    return;
                case 53:
                    if (heroWalking) {
                        heroWalking = false;
                    }
                    setCommand(52);
                    return;
                case 54:
                    {
                        showHeroResult = false;
                        heroSkillActive = false;
                        boolean enemyDead = false;
                        // Own-side results raise the HP and MP of each living hero, or only of
                        // targetIndex for a single target, capped at the maximums.
                        if (heroTargetsOwnSide) {
                            for (int i = 0; i < heroes.length; i++) {
                                if (!defeated[i]) {
                                    if (!areaAttack) {
                                        i = targetIndex;
                                    }
                                    int unitId = heroes[i].typeId;
                                    if (targetKind < 2 || targetKind == 2) {
                                        // heroActionHp here holds the amount worked out for this
                                        // slot by computeSkillEffect. HP is capped at heroMaxHp and MP
                                        // at heroMaxMp.
                                        heroHp[unitId] += heroActionHp[i];
                                        if (heroHp[unitId] > heroMaxHp[unitId]) {
                                            heroHp[unitId] = heroMaxHp[unitId];
                                        }
                                        heroMp[unitId] += heroActionMp[i];
                                        if (heroMp[unitId] > heroMaxMp[unitId]) {
                                            heroMp[unitId] = heroMaxMp[unitId];
                                        }
                                    }
                                    // Kinds 0 and 2 touch one hero, so the loop stops after the
                                    // first.
                                    if (targetKind == 0 || targetKind == 2) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < enemies.length; i++) {
                                if (!enemies[i].dead) {
                                    if (!areaAttack) {
                                        i = targetIndex;
                                    }
                                    // heroActionHp holds the damage applied to each enemy slot.
                                    // Death is only flagged here; the dead flag and the queues are
                                    // updated in step 57.
                                    enemies[i].hp -= heroActionHp[i];
                                    if (enemies[i].hp <= 0) {
                                        enemyDead = true;
                                    }
                                    if (!areaAttack) {
                                        break;
                                    }
                                }
                            }
                        }
                        enemyDying = enemyDead;
                        setCommand(57);
                        return;
                    }
                case 55:
                    // A hero still standing is popped from the head of actionQueue, its marker
                    // cleared and its gauge restarted; actionTail drops either way.
                    if (heroHp[actionQueue[0]] > 0) {
                        heroes[actionQueue[0]].selected = false;
                        heroWaitCounter[actionQueue[0]] = 0;

                        for (int i = 0; i < actionTail; i++) {
                            actionQueue[i] = actionQueue[i + 1];
                        }

                        actionQueue[actionTail] = -1;
                    }

                    actionTail--;

                    targetIndex = -1;
                    // Every living hero's gauge may fill again after the action.
                    for (int i = 0; i < heroes.length; i++) {
                        if (!defeated[i]) {
                            heroBusy[i] = true;
                        }
                    }

                    heroWaitCounter[heroes[activeHeroIdx].typeId] = 0;

                    heroTargetsOwnSide = false;
                    if (heroSkipsWalk) {
                        setCommand(56);
                        return;
                    }
                    heroWalking = false;
                    setCommand(56);
                    return;
                case 56:
                    showTurnEndNumbers = false;
                    // Turn end for the acting hero: regain, poison, status countdown and a death
                    // check, in that order.
                    if (activeHeroIdx >= 0) {
                        if (heroRegains) {
                            heroHp[activeHeroIdx] += heroRegainHp;

                            if (heroHp[activeHeroIdx] >= heroMaxHp[activeHeroIdx]) {
                                heroHp[activeHeroIdx] = heroMaxHp[activeHeroIdx];
                            }
                        }

                        // Poison takes its stored amount, 10 as skills set it, at each turn end
                        // while turns remain.
                        if (heroStatusTurns[activeHeroIdx][STATUS_POISON] > 0) {
                            heroHp[activeHeroIdx] -= heroStatusBonus[activeHeroIdx][STATUS_POISON];
                        }

                        //增益回合数递减，到期清除
                        for (int i = 0; i < heroStatusTurns[activeHeroIdx].length; i++) {
                            if (heroStatusTurns[activeHeroIdx][i] > 0) {
                                heroStatusTurns[activeHeroIdx][i]--;
                                if (heroStatusTurns[activeHeroIdx][i] <= 0) {
                                    heroStatusTurns[activeHeroIdx][i] = 0;
                                    // The value and bonus are cleared together with the counter.
                                    // This stops an expired status from still adding to the attack
                                    // or defense totals built in computeAttackDamage.
                                    heroStatusValues[activeHeroIdx][i] = 0;
                                    heroStatusBonus[activeHeroIdx][i] = 0;
                                }
                            }
                        }

                        // Poison can bring the hero to 0 here, which marks it defeated; step 64
                        // then rebuilds liveHeroIds.
                        if (heroHp[activeHeroIdx] <= 0) {
                            heroHp[activeHeroIdx] = 0;
                            defeated[activeHeroIdx] = true;
                        }
                        heroWaitCounter[heroes[activeHeroIdx].typeId] = 0;

                        setCommand(64);
                    }

                    // Turn end for the acting monster, with the same order of regain, poison and
                    // countdown; a monster at 0 is only flagged through enemyDying, and step 64
                    // marks it dead.
                    if (activeMonsterIdx >= 0) {
                        boolean enemyDead = false;
                        if (enemyRegains) {
                            enemies[activeMonsterIdx].hp += enemyRegainHp;

                            if (enemies[activeMonsterIdx].hp >= enemies[activeMonsterIdx].maxHp) {
                                enemies[activeMonsterIdx].hp = enemies[activeMonsterIdx].maxHp;
                            }
                        }

                        if (enemyStatusTurns[activeMonsterIdx][STATUS_POISON] > 0) {
                            enemies[activeMonsterIdx].hp -= enemyStatusBonus[activeMonsterIdx][STATUS_POISON];
                        }

                        for (int i = 0; i < enemyStatusTurns[activeMonsterIdx].length; i++) {
                            if (enemyStatusTurns[activeMonsterIdx][i] > 0) {
                                enemyStatusTurns[activeMonsterIdx][i]--;
                                if (enemyStatusTurns[activeMonsterIdx][i] <= 0) {
                                    enemyStatusTurns[activeMonsterIdx][i] = 0;
                                    enemyStatusValues[activeMonsterIdx][i] = 0;
                                    enemyStatusBonus[activeMonsterIdx][i] = 0;
                                }
                            }
                        }

                        if (enemies[activeMonsterIdx].hp <= 0) {
                            enemies[activeMonsterIdx].hp = 0;
                            enemyDead = true;
                        }

                        enemyDying = enemyDead;

                        setCommand(64);
                        return;
                    }
                    break;
                case 57:
                    // For each hit enemy at 0 HP or below: mark it dead and remove it from
                    // enemyActionQueue and from the living list enemyQueue.
                    if (enemyDying) {
                        for (int i = 0; i < enemies.length; i++) {
                            if (!enemies[i].dead) {
                                if (!areaAttack) {
                                    i = targetIndex;
                                }
                                if (enemies[i].hp <= 0) {
                                    enemies[i].dead = true;
                                    // enemyQueue[0] counts living enemies. When it reaches 0,
                                    // enemiesWiped is set and step 64 then ends the battle as a win.
                                    enemyQueue[0]--;
                                    if (enemyQueue[0] > 0) {
                                        int orderPos = -1;
                                        enemiesWiped = false;
                                        // enemyActionQueue holds entries 0 to enemyActionTail inclusive, so
                                        // the search and shift run up to enemyActionTail and the
                                        // freed last slot becomes -1.
                                        for (int j = 0; j <= enemyActionTail; j++) {
                                            if (enemyActionQueue[j] == i) {
                                                orderPos = j;
                                                break;
                                            }
                                        }
                                        if (orderPos >= 0) {
                                            for (int j = orderPos; j < enemyActionTail; j++) {
                                                enemyActionQueue[j] = enemyActionQueue[j + 1];
                                            }
                                            enemyActionQueue[enemyActionTail] = -1;
                                            enemyActionTail--;
                                        }
                                        int queuePos = -1;
                                        // enemyQueue[0] was already lowered, so the search runs up
                                        // to the old count. With [3,0,1,2], killing enemy 1 sets
                                        // the count to 2, finds it at slot 2, and shifts to
                                        // [2,0,2,-1] once the tail is cleared below.
                                        for (int j = 1; j <= enemyQueue[0] + 1; j++) {
                                            if (enemyQueue[j] == i) {
                                                queuePos = j;
                                                break;
                                            }
                                        }
                                        if (queuePos >= 0) {
                                            for (int j = queuePos; j < enemyQueue[0] + 1; j++) {
                                                enemyQueue[j] = enemyQueue[j + 1];
                                            }
                                        }
                                        enemyQueue[enemyQueue[0] + 1] = -1;
                                    } else {
                                        enemiesWiped = true;
                                    }
                                }
                                if (!areaAttack) {
                                    break;
                                }
                            }
                        }
                    }
                    enemyDying = false;
                    // Next, step 55 walks the hero home and pops the queue.
                    setCommand(55);
                    return;
                case 58:
                    {
                        showMonsterResult = false;
                        enemySkillActive = false;

                        boolean heroDead = false;
                        // Own-side monster skills heal enemies; otherwise the damage goes to each
                        // living hero, or only to activeHeroIndex for a single target.
                        if (monsterTargetsOwnSide) {
                            for (int i = 0; i < enemies.length; i++) {
                                if (!enemies[i].dead) {
                                    if (!areaAttack) {
                                        i = activeHeroIndex;
                                    }

                                    // For own-side skills, enemyActionHp and enemyActionMp hold the HP
                                    // and MP restored to each enemy slot, each capped at that
                                    // unit's maximum.
                                    enemies[i].hp += enemyActionHp[i];

                                    if (enemies[i].hp > enemies[i].maxHp) {
                                        enemies[i].hp = enemies[i].maxHp;
                                    }

                                    enemies[i].mp += enemyActionMp[i];

                                    if (enemies[i].mp > enemies[i].maxMp) {
                                        enemies[i].mp = enemies[i].maxMp;
                                    }
                                    if (!areaAttack) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < heroes.length; i++) {
                                if (!defeated[i]) {
                                    if (!areaAttack) {
                                        i = activeHeroIndex;
                                    }

                                    // Hero HP may go below 0 here; step 61 sets it to 0 and marks
                                    // the hero defeated.
                                    heroHp[i] -= enemyActionHp[i];
                                    if (heroHp[i] <= 0) {
                                        heroDead = true;
                                    }
                                    if (!areaAttack) {
                                        break;
                                    }
                                }
                            }
                        }

                        heroDefeatedFlag = heroDead;
                        setCommand(61);
                        return;
                    }
                case 59:
                    setCommand(51);
                    return;
                case 60:
                    // A monster still alive is popped from the front of enemyActionQueue, and its charge
                    // in enemyWaitCounter is reset. enemyActionTail drops either way.
                    if (enemies[enemyActionQueue[0]].hp > 0) {
                        enemies[enemyActionQueue[0]].selected = false;
                        enemyWaitCounter[enemyActionQueue[0]] = 0;

                        for (int i = 0; i < enemyActionTail; i++) {
                            enemyActionQueue[i] = enemyActionQueue[i + 1];
                        }

                        enemyActionQueue[enemyActionTail] = -1;
                    }

                    enemyActionTail--;

                    for (int i = 0; i < heroes.length; i++) {
                        if (!defeated[i]) {
                            heroBusy[i] = true;
                        }
                    }

                    activeHeroIndex = -1;
                    // activeHeroIndex is freed and the flag that made it index enemies is cleared.
                    monsterTargetsOwnSide = false;

                    setCommand(56);
                    return;
                case 61:
                    // Only when some hero dropped to 0: it is marked defeated, its gauge stops
                    // because heroBusy is false, liveHeroIds is rebuilt and its waiting entry is
                    // removed from actionQueue.
                    if (heroDefeatedFlag) {
                        for (int i = 0; i < heroes.length; i++) {
                            if (!defeated[i]) {
                                if (!areaAttack) {
                                    i = activeHeroIndex;
                                }
                                if (heroHp[i] <= 0) {
                                    heroBusy[i] = false;
                                    heroHp[i] = 0;
                                    defeated[i] = true;

                                    liveHeroIds[0]--;

                                    if (liveHeroIds[0] > 0) {
                                        heroesWiped = false;

                                        int aliveCount = 0;
                                        for (int j = 0; j < heroes.length; j++) {
                                            liveHeroIds[j + 1] = -1;
                                            if (!defeated[j]) {
                                                aliveCount++;
                                            }
                                        }

                                        liveHeroIds[0] = aliveCount;
                                        int pos = 1;
                                        for (int k = 0; k < heroes.length; k++) {
                                            if (!defeated[k]) {
                                                liveHeroIds[pos++] = k;
                                            }
                                        }

                                        int slot = -1;
                                        // The last matching queue position is kept; the entries
                                        // after it shift down one.
                                        for (int m = 0; m <= actionTail; m++) {
                                            if (i == actionQueue[m]) {
                                                slot = m;
                                            }
                                        }

                                        if (slot >= 0) {
                                            for (int m = slot; m < actionTail; m++) {
                                                actionQueue[m] = actionQueue[m + 1];
                                            }

                                            actionQueue[actionTail] = -1;
                                            actionTail--;
                                        }
                                    } else {
                                        // The last hero fell, so heroesWiped makes step 64 end the
                                        // battle.
                                        liveHeroIds[0] = 0;
                                        heroesWiped = true;
                                    }
                                }

                                if (!areaAttack) {
                                    break;
                                }
                            }
                        }
                    }

                    heroDefeatedFlag = false;

                    setCommand(60);
                    return;
                case 62:
                    // The battle is over: flags and every status column are cleared before results
                    // are worked out.
                    canAct = false;
                    battleEndFlag = true;
                    resetBattleFlags(1);

                    if (liveHeroIds[0] > 0) {
                        victory = true;
                        int totalExp = 0;//经验
                        for (int i = 0; i < enemies.length; i++) {
                            totalExp += enemies[i].exp;
                        }
                        int expEach;
                        // Experience is shared among living heroes, at least 1 each: enemies worth
                        // 30 and 25 with two heroes alive give 55 / 2 = 27 each.
                        if ((expEach = totalExp / liveHeroIds[0]) < 1) {
                            expEach = 1;
                        }//战斗胜利后每个人的经验值

                        int bestLevel = levels[0];//最高级
                        for (int i = 1; i < 2; i++) {
                            if (bestLevel < levels[1]) {
                                bestLevel = levels[1];
                            }
                        }
                        if (bestLevel > getMaxLevel()) {
                            expEach = 0;
                        }//超过等级上限，就不获得经验

                        int goldTotal = 0;//金钱
                        for (int i = 0; i < enemies.length; i++) {
                            goldTotal += enemies[i].gold;
                        }
                        // Gold from every enemy of the group is added, dead or not.
                        addGold(goldTotal, false);

                        // subText holds the result text that stage 31 shows when it moves to stage
                        // 40.
                        StringBuffer buffer;//战利品
                        (buffer = new StringBuffer()).append("                            \u6218\u6597\u80dc\u5229 \n");
                        buffer.append(new StringBuffer("                   \u6bcf\u4eba\u7ecf\u9a8c+").append(expEach).append("\n").toString());
                        buffer.append(new StringBuffer("                            \u91d1\u94b1+ ").append(goldTotal).toString());
                        levelUpLines = new String[2];
                        for (int i = 0; i < heroes.length; i++) {
                            if (!defeated[i]) {
                                int unitId = heroes[i].typeId;
                                heroExp[unitId] += expEach;
                                int oldLevel = levels[unitId];
                                // At most one level is gained per battle, since levelUpUnit runs
                                // once and resets heroExp to 0, dropping experience past the
                                // threshold.
                                if (heroExp[unitId] >= experienceNeeded(unitId)) {
                                    levelUpUnit(unitId);
                                }
                                if (oldLevel < levels[unitId]) {
                                    levelUpLines[i] = new StringBuffer(String.valueOf(heroes[i].getName())).append("\u5347\u7ea7\u4e86!").toString();
                                }
                            }
                        }
                        // dropLine stays null unless this roll succeeds, so a reward line exists only
                        // when an item was granted.
                        if (chance(1000)) {//入手物品
                            dropLine = null;
                            // The drop is an item id and a count from randomRange, added to the
                            // bag and described in dropLine.
                            int itemId = randomRange(0, 8);
                            int itemCount = randomRange(1, 4);

                            addDrug(itemId, itemCount, false);//获得物品

                            dropLine = new StringBuffer("\u5165\u624b @0").append(GameCanvas.drugNames[itemId]).append(" #x ").append(itemCount).toString();
                        }

                        super.subText = buffer.toString();
                        return;
                    }
                    // No hero is alive: defeat, and stage 31 moves to stage 43.
                    victory = false;
                    defeatMessage = "\u961f\u4f0d\u5168\u706d";
                    break;
                case 63:
                    heroSkillActive = true;
                    heroSkillEffectShown = false;
                    heroCasting = false;
                    enemiesHurt = false;

                    skillEffect = null;
                    System.gc();

                    // The hero cast from its own spot, so step 55 does not walk it back.
                    heroSkipsWalk = true;
                    // computeSkillEffect(0) reads the skill level from skillLevels and fills
                    // heroActionHp and heroActionMp, which step 54 applies.
                    computeSkillEffect(0);
                    canReviveTarget = false;
                    setCommand(54);
                    return;
                case 64:
                    // A hero killed by poison in step 56 is counted out of liveHeroIds here.
                    if (activeHeroIdx >= 0) {
                        if (defeated[activeHeroIdx]) {
                            liveHeroIds[0]--;
                            if (liveHeroIds[0] <= 0) {
                                liveHeroIds[0] = 0;
                                commandId = 62;
                                continue;
                            }
                            int aliveCount = 0;
                            for (int i = 0; i < heroes.length; i++) {
                                liveHeroIds[i + 1] = -1;
                                if (!defeated[i]) {
                                    aliveCount++;
                                }
                            }
                            liveHeroIds[0] = aliveCount;
                            int pos = 1;
                            for (int i = 0; i < heroes.length; i++) {
                                if (!defeated[i]) {
                                    liveHeroIds[pos++] = i;
                                }
                            }
                        }

                        // enemiesWiped set during the hero's action means every enemy is dead, so the
                        // battle ends here.
                        if (enemiesWiped) {
                            commandId = 62;
                            continue;
                        }
                    }
                    if (activeMonsterIdx >= 0) {
                        // enemyDying here means status damage in step 56 killed the acting
                        // monster, so it is flagged dead and dropped from the living-enemy list.
                        if (enemyDying) {
                            enemies[activeMonsterIdx].dead = true;
                            enemyQueue[0]--;

                            if (enemyQueue[0] <= 0) {
                                commandId = 62;
                                continue;
                            }
                            int queuePos = -1;
                            for (int i = 1; i <= enemyQueue[0] + 1; i++) {
                                if (enemyQueue[i] == activeMonsterIdx) {
                                    queuePos = i;
                                    break;
                                }
                            }

                            if (queuePos >= 0) {
                                for (int i = queuePos; i < enemyQueue[0] + 1; i++) {
                                    enemyQueue[i] = enemyQueue[i + 1];
                                }
                            }

                            enemyQueue[enemyQueue[0] + 1] = -1;
                            enemyDying = false;
                        }

                        // heroesWiped set during the monster's action means every hero is dead.
                        if (heroesWiped) {
                            commandId = 62;
                            continue;
                        }
                    }
                    // The battle goes on: per-action flags are cleared, and actionType stays -1,
                    // so stage 31 fills gauges again.
                    releaseBuffers();

                    resetBattleFlags(0);

                    return;
                case 66:
                    enemySkillEffectShown = false;
                    enemyCasting = false;
                    heroesHurt = false;
                    enemySkillActive = true;

                    skillEffect = null;
                    System.gc();
                    enemySkipsWalk = true;
                    // computeSkillEffect(1) derives the skill level from the monster's level.
                    computeSkillEffect(1);
                    setCommand(58);
                    return;
                default:
                    break;
            }

            return;
        }
    }

    /**
     * 计算本次攻击的伤害
     *
     * @param targetType 1为敌人攻击玩家，否则为玩家攻击敌人
     */
    private void computeAttackDamage(int targetType) {
        // This zeroes slots 0 to 2 of heroActionHp and heroActionMp and slots 0 and 1 of
        // enemyActionHp and enemyActionMp; any later slots keep their old values.
        heroActionHp[2] = heroActionHp[1] = heroActionHp[0] = 0;
        heroActionMp[2] = heroActionMp[1] = heroActionMp[0] = 0;
        enemyActionHp[1] = enemyActionHp[0] = 0;
        enemyActionMp[1] = enemyActionMp[0] = 0;

        if (targetType == 1) {
            for (int i = 0; i < heroes.length; i++) {
                // A hero's defense is the base value plus any active defense bonus. The else
                // branch does the same for enemies.
                heroDefenseTotal[i] = heroDefense[i] + heroStatusBonus[i][STATUS_DEFENSE];
            }

            // Damage is attack plus attack bonus minus the target's defense total: attack 40 with
            // bonus 5 against defense 30 gives 15.
            enemyAttackPower = enemies[enemyActionQueue[0]].attack + enemyStatusBonus[enemyActionQueue[0]][STATUS_ATTACK];
            enemyActionHp[activeHeroIndex] = enemyAttackPower - heroDefenseTotal[activeHeroIndex];
            if (enemyActionHp[activeHeroIndex] <= 0) {
                // A hit that does not get through still deals 1 or 2.
                enemyActionHp[activeHeroIndex] = Math.abs(super.random.nextInt() % 2) + 1;
            }
        } else {
            for (int i = 0; i < enemies.length; i++) {
                enemyDefenseTotal[i] = enemies[i].defense + enemyStatusBonus[i][STATUS_DEFENSE];
            }

            int unitId = heroes[actionQueue[0]].typeId;
            // The hero's attack stat is read by its typeId, while the bonus row is read by its
            // party slot.
            attackPower = heroAttack[unitId] + heroStatusBonus[actionQueue[0]][STATUS_ATTACK];

            //暴击，伤害三倍
            if (chance(critRate[unitId] * 100)) {
                // A critical 40 becomes 120, so against defense 30 it deals 90.
                attackPower *= 3;
            }

            heroActionHp[targetIndex] = attackPower - enemyDefenseTotal[targetIndex];
            if (heroActionHp[targetIndex] <= 0) {
                heroActionHp[targetIndex] = Math.abs(super.random.nextInt() % 2) + 1;
            }
        }
    }

    /**
     * Works out one skill's outcome into per-slot result arrays. Nothing here applies HP or MP.
     * heroActionHp receives amounts from a cast where heroSkillActive is set, and enemyActionHp receives
     * amounts from a cast where enemySkillActive is set. Status effects are written into the hero tables
     * (heroStatusTurns, heroStatusValues, heroStatusBonus) or the enemy tables (enemyStatusTurns,
     * enemyStatusValues, enemyStatusBonus). idx 0 takes the skill level from skillLevels; any other idx
     * derives it from level.
     */
    private void computeSkillEffect(int idx) {
        heroActionHp[2] = heroActionHp[1] = heroActionHp[0] = 0;
        heroActionMp[2] = heroActionMp[1] = heroActionMp[0] = 0;
        enemyActionHp[2] = enemyActionHp[1] = enemyActionHp[0] = 0;
        enemyActionMp[2] = enemyActionMp[1] = enemyActionMp[0] = 0;
        missed[2] = missed[1] = missed[0] = false;
        effectLabels = new String[3];
        effectNotes = new String[3];
        for (int i = 0; i < effectLabels.length; i++) {
            effectLabels[i] = "";
            effectNotes[i] = "";
        }
        attackPower = 0;
        // Item use: effect kind 0 heals by percentage, 1 revives, 2 cures statuses; no skill level
        // is involved.
        if (skillId == 999) {
            int liveCount = 0;
            missed[2] = missed[1] = missed[0] = false;
            switch (effectKind) {
                case 0: {
                    if ((targetKind == 0 || targetKind == 2) && heroSkillActive) {
                        // Restores are integer percentages of heroMaxHp and heroMaxMp. For example, heroMaxHp
                        // 200 with a value of 30 gives 200 * 30 / 100 = 60.
                        heroActionHp[targetIndex] = (heroMaxHp[targetIndex] * drugValue(usedDrug, 4) / 100);
                        heroActionMp[targetIndex] = (heroMaxMp[targetIndex] * drugValue(usedDrug, 5) / 100);
                    }
                    if (targetKind == 1 && heroSkillActive) {

                        for (int i = 0; i < heroes.length; i++) {
                            heroActionHp[i] = heroMaxHp[i] * drugValue(usedDrug, 4) / 100;
                            heroActionMp[i] = heroMaxMp[i] * drugValue(usedDrug, 5) / 100;
                        }

                        return;
                    }
                    break;
                }
                case 1: {
                    if (targetKind == 0 && heroSkillActive) {
                        if (defeated[targetIndex]) {
                            heroWaitCounter[targetIndex] = 0;
                            defeated[targetIndex] = false;
                            effectLabels[targetIndex] += "复活";
                            liveCount = 0;
                            for (int i = 0; i < heroes.length; i++) {
                                liveHeroIds[i + 1] = -1;
                                if (!defeated[i]) {
                                    liveCount++;
                                }
                            }
                            liveHeroIds[0] = liveCount;
                            for (int i = 1, i2 = 0; i2 < heroes.length; i2++) {
                                if (!defeated[i2]) {
                                    liveHeroIds[i++] = i2;
                                }
                            }
                        }
                        // Revive and heal for a quarter of heroMaxHp. For example, 200 >> 2 = 50. Case
                        // 8 uses an eighth instead.
                        heroActionHp[targetIndex] = (heroMaxHp[targetIndex] >> 2);
                        return;
                    }
                    break;
                }
                case 2: {
                    // 解除狀態
                    int[] statusIndices = {STATUS_POISON, STATUS_FREEZE, STATUS_SEAL};
                    // Columns STATUS_POISON, STATUS_FREEZE and STATUS_SEAL are the ones the inflicting branches
                    // fill with 中毒, 冰冻 and 封印. Clearing all three in every table removes each of
                    // those effects.
                    if (targetKind == 0 && heroSkillActive) {
                        for (int i = 0; i < statusIndices.length; i++) {
                            heroStatusTurns[targetIndex][statusIndices[i]] = 0;
                            heroStatusValues[targetIndex][statusIndices[i]] = 0;
                            heroStatusBonus[targetIndex][statusIndices[i]] = 0;
                        }
                        effectLabels[targetIndex] = "异常解除";
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        int skillLevel;
        // The level comes from skillLevels when idx is 0, otherwise from level / 10 with a floor of
        // 1. For example, level 25 gives 2 and level 7 gives 1.
        if (idx == 0) {
            skillLevel = skillLevels[heroes[actionQueue[0]].typeId][skillSlot];
        } else if ((skillLevel = level / 10) == 0) {
            skillLevel = 1;
        }
        switch (effectKind) {
            case 2: {
                // 解除狀態
                int[] statusIndices = {STATUS_POISON, STATUS_FREEZE, STATUS_SEAL};
                if (targetKind == 0 && heroSkillActive) {
                    // A skill cure succeeds on chance((value 16 + value 17 * level) * 100) and
                    // records a miss otherwise.
                    if (chance((skillValue(skillId, 16) + skillValue(skillId, 17) * skillLevel) * 100)) {
                        for (int i = 0; i < statusIndices.length; i++) {
                            heroStatusTurns[targetIndex][statusIndices[i]] = 0;
                            heroStatusValues[targetIndex][statusIndices[i]] = 0;
                            heroStatusBonus[targetIndex][statusIndices[i]] = 0;
                        }
                        effectLabels[targetIndex] = "异常解除";
                        break;
                    }
                    missed[targetIndex] = true;
                }
                break;
            }
            // Attack buff for 5 turns; the bonus is value 13 * value 14 * level, so values 2 and 3
            // at level 2 give 12.
            case 3: {
                if (targetKind == 0) {
                    if (heroSkillActive) {
                        if (skillValue(skillId, 13) > 0) {
                            heroStatusTurns[targetIndex][STATUS_ATTACK] = 5;
                            heroStatusValues[targetIndex][STATUS_ATTACK] = 0;
                            heroStatusBonus[targetIndex][STATUS_ATTACK] = (skillValue(skillId, 13) * skillValue(skillId, 14) * skillLevel);
                            effectLabels[targetIndex] = "激力";
                        }
                    } else if (enemySkillActive && skillValue(skillId, 13) > 0) {
                        enemyStatusTurns[activeHeroIndex][STATUS_ATTACK] = 5;
                        enemyStatusValues[activeHeroIndex][STATUS_ATTACK] = 0;
                        enemyStatusBonus[activeHeroIndex][STATUS_ATTACK] = (skillValue(skillId, 13) * skillValue(skillId, 14) * skillLevel);
                        effectLabels[activeHeroIndex] = "激力";
                    }
                }
                break;
            }
            case 4: {
                // Drain attack: damage is attackPower * (value 13 + value 14 * level / 2) in
                // integer steps, so attack 50 with values 2 and 1 at level 3 gives 50 * (2 + 1) =
                // 150, and the hero also regains HP at each turn end.
                if (targetKind == 2) {
                    if (heroSkillActive) {
                        int heroIndex = heroes[actionQueue[0]].typeId;
                        attackPower = heroAttack[heroIndex] + heroStatusBonus[actionQueue[0]][STATUS_ATTACK];
                        heroActionHp[targetIndex] = attackPower * (skillValue(skillId, 13) + ((skillValue(skillId, 14) * skillLevel) / 2));
                        heroRegains = true;
                        // This is a percentage of heroMaxHp at the hero's own index. For example, 200
                        // * (10 + 5 * 2) / 100 = 40.
                        heroRegainHp = heroMaxHp[heroIndex] * (skillValue(skillId, 15) + ((skillValue(skillId, 16) * skillLevel))) / 100;
                    } else if (enemySkillActive) {
                        enemyAttackPower = enemies[enemyActionQueue[0]].attack + enemyStatusBonus[enemyActionQueue[0]][STATUS_ATTACK];
                        // A monster drain deals 80 percent of its attack, (a << 3) / 10, so 50
                        // gives 40, and regains a quarter of that, 10, at each turn end.
                        enemyActionHp[activeHeroIndex] = (enemyAttackPower << 3) / 10;
                        enemyRegains = true;
                        enemyRegainHp = enemyActionHp[activeHeroIndex] / 4;
                    }
                }
                break;
            }
            case 5: {
                if (targetKind == 0) {
                    if (heroSkillActive) {
                        // Kind 5 on one ally heals a percentage of that hero's maximum HP: 200
                        // with 20 + 5 * 2 gives 60.
                        heroActionHp[targetIndex] = heroMaxHp[targetIndex] * (skillValue(skillId, 13) + ((skillValue(skillId, 14) * skillLevel))) / 100;
                    } else if (enemySkillActive) {
                        // A monster healing one ally uses that monster's current HP, not its
                        // maximum, as the base.
                        enemyActionHp[activeHeroIndex] = enemies[activeHeroIndex].hp * (skillValue(skillId, 13) + ((skillValue(skillId, 14) * skillLevel))) / 100;
                    }
                }
                if (targetKind == 2) {
                    if (heroSkillActive) {
                        int heroIndex = heroes[actionQueue[0]].typeId;
                        attackPower = heroAttack[heroIndex] + heroStatusBonus[actionQueue[0]][STATUS_ATTACK];
                        // Damage as in kind 4, followed by a chance to inflict a status on the
                        // target.
                        heroActionHp[targetIndex] = attackPower * (skillValue(skillId, 13) + ((skillValue(skillId, 14) * skillLevel) / 2));
                        if (chance((skillValue(skillId, 16) + (skillValue(skillId, 17) * skillLevel)) * 100)) {
                            int s = skillValue(skillId, 15);
                            // Value 15 names the status: 1 poison, 2 seal, 16 freeze, and 19 rolls
                            // one of the three.
                            if (s == 19) {
                                s = rollEffectKind();
                            }
                            switch (s) {
                                case 1:
                                    enemyStatusTurns[targetIndex][STATUS_POISON] = 5;
                                    enemyStatusValues[targetIndex][STATUS_POISON] = 1;
                                    enemyStatusBonus[targetIndex][STATUS_POISON] = 10;
                                    effectLabels[targetIndex] = "中毒";
                                    break;
                                case 2:
                                    enemyStatusTurns[targetIndex][STATUS_SEAL] = 5;
                                    enemyStatusValues[targetIndex][STATUS_SEAL] = 1;
                                    enemyStatusBonus[targetIndex][STATUS_SEAL] = 0;
                                    effectLabels[targetIndex] = "封印";
                                    break;
                                case 16:
                                    enemyStatusTurns[targetIndex][STATUS_FREEZE] = 5;
                                    enemyStatusValues[targetIndex][STATUS_FREEZE] = 1;
                                    enemyStatusBonus[targetIndex][STATUS_FREEZE] = 0;
                                    effectLabels[targetIndex] = "冰冻";
                                    break;
                            }
                        }
                    } else if (enemySkillActive) {
                        enemyAttackPower = enemies[enemyActionQueue[0]].attack + enemyStatusBonus[enemyActionQueue[0]][STATUS_ATTACK];

                        enemyActionHp[activeHeroIndex] = (enemyAttackPower << 3) / 10;
                        if (chance((skillValue(skillId, 16) + (skillValue(skillId, 17) * skillLevel)) * 100)) {
                            int s = skillValue(skillId, 15);
                            if (s == 19) {
                                s = rollEffectKind();
                            }
                            switch (s) {
                                case 1:
                                    heroStatusTurns[activeHeroIndex][STATUS_POISON] = 5;
                                    heroStatusValues[activeHeroIndex][STATUS_POISON] = 1;
                                    heroStatusBonus[activeHeroIndex][STATUS_POISON] = 10;
                                    effectLabels[activeHeroIndex] = "中毒";
                                    break;
                                case 2:
                                    heroStatusTurns[activeHeroIndex][STATUS_SEAL] = 5;
                                    heroStatusValues[activeHeroIndex][STATUS_SEAL] = 1;
                                    heroStatusBonus[activeHeroIndex][STATUS_SEAL] = 0;
                                    effectLabels[activeHeroIndex] = "封印";
                                    break;
                                case 16:
                                    heroStatusTurns[activeHeroIndex][STATUS_FREEZE] = 5;
                                    heroStatusValues[activeHeroIndex][STATUS_FREEZE] = 1;
                                    heroStatusBonus[activeHeroIndex][STATUS_FREEZE] = 0;
                                    effectLabels[activeHeroIndex] = "冰冻";
                                    break;
                            }
                            // The effect has already been written at this point. A positive
                            // statusImmunity then cancels part of it through clearEffect, and the label
                            // is replaced with the matching "无效" text.
                            if (statusImmunity[activeHeroIndex] > 0) {
                                clearEffect(activeHeroIndex, statusImmunity[activeHeroIndex]);
                            }
                        }
                    }
                }
                // Kind 5 on all allies heals each slot by the same percentage.
                if (targetKind == 1) {
                    if (heroSkillActive) {
                        for (int i = 0; i < heroes.length; i++) {
                            heroActionHp[i] = heroMaxHp[i] * (skillValue(skillId, 13) + ((skillValue(skillId, 14) * skillLevel))) / 100;
                        }
                    } else if (enemySkillActive) {
                        for (int i = 0; i < enemies.length; i++) {
                            enemyActionHp[i] = enemies[i].hp * (skillValue(skillId, 13) + ((skillValue(skillId, 14) * skillLevel))) / 100;

                        }
                    }
                }
                // Kind 5 on all foes repeats the damage and status roll for every enemy slot; dead
                // enemies also get values, but step 54 skips them.
                if (targetKind == 3) {
                    if (heroSkillActive) {
                        int heroIndex = heroes[actionQueue[0]].typeId;
                        attackPower = heroAttack[heroIndex] + heroStatusBonus[actionQueue[0]][STATUS_ATTACK];
                        for (int i = 0; i < enemies.length; i++) {
                            heroActionHp[i] = attackPower * (skillValue(skillId, 13) + ((skillValue(skillId, 14) * skillLevel) / 2));
                            if (chance((skillValue(skillId, 16) + (skillValue(skillId, 17) * skillLevel)) * 100)) {
                                int s = skillValue(skillId, 15);
                                if (s == 19) {
                                    s = rollEffectKind();
                                }
                                switch (s) {
                                    case 1:
                                        enemyStatusTurns[i][STATUS_POISON] = 5;
                                        enemyStatusValues[i][STATUS_POISON] = 1;
                                        enemyStatusBonus[i][STATUS_POISON] = 10;
                                        effectLabels[i] = "中毒";
                                        break;
                                    case 2:
                                        enemyStatusTurns[i][STATUS_SEAL] = 5;
                                        enemyStatusValues[i][STATUS_SEAL] = 1;
                                        enemyStatusBonus[i][STATUS_SEAL] = 0;
                                        effectLabels[i] = "封印";
                                        break;
                                    case 16:
                                        enemyStatusTurns[i][STATUS_FREEZE] = 5;
                                        enemyStatusValues[i][STATUS_FREEZE] = 1;
                                        enemyStatusBonus[i][STATUS_FREEZE] = 0;
                                        effectLabels[i] = "冰冻";
                                        break;
                                }
                            }
                        }
                    } else if (enemySkillActive) {
                        enemyAttackPower = enemies[enemyActionQueue[0]].attack + enemyStatusBonus[enemyActionQueue[0]][STATUS_ATTACK];
                        for (int i = 0; i < heroes.length; i++) {
                            // Monster area attacks deal 80 percent of attack plus randomRange(0,
                            // 10) to each hero, with a status roll per hero.
                            enemyActionHp[i] = (enemyAttackPower << 3) / 10 + randomRange(0, 10);
                            if (chance((skillValue(skillId, 16) + skillValue(skillId, 17) * skillLevel) * 100)) {
                                int s = skillValue(skillId, 15);
                                if (s == 19) {
                                    s = rollEffectKind();
                                }
                                switch (s) {
                                    case 1:
                                        heroStatusTurns[i][STATUS_POISON] = 5;
                                        heroStatusValues[i][STATUS_POISON] = 1;
                                        heroStatusBonus[i][STATUS_POISON] = 10;
                                        effectLabels[i] = "中毒";
                                        break;
                                    case 2:
                                        heroStatusTurns[i][STATUS_SEAL] = 5;
                                        heroStatusValues[i][STATUS_SEAL] = 1;
                                        heroStatusBonus[i][STATUS_SEAL] = 0;
                                        effectLabels[i] = "封印";
                                        break;
                                    case 16:
                                        heroStatusTurns[i][STATUS_FREEZE] = 5;
                                        heroStatusValues[i][STATUS_FREEZE] = 1;
                                        heroStatusBonus[i][STATUS_FREEZE] = 0;
                                        effectLabels[i] = "冰冻";
                                        break;
                                }
                                if (statusImmunity[i] > 0) {
                                    clearEffect(i, statusImmunity[i]);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Defense buff for 5 turns, with the bonus worked out as for the attack buff.
            case 6: {
                if (targetKind == 0) {
                    if (heroSkillActive) {
                        if (skillValue(skillId, 13) > 0) {
                            heroStatusTurns[targetIndex][STATUS_DEFENSE] = 5;
                            heroStatusValues[targetIndex][STATUS_DEFENSE] = 0;
                            heroStatusBonus[targetIndex][STATUS_DEFENSE] = (skillValue(skillId, 13) * skillValue(skillId, 14) * skillLevel);
                            effectLabels[targetIndex] = "铁壁";
                        }
                    } else if (enemySkillActive && skillValue(skillId, 13) > 0) {
                        enemyStatusTurns[activeHeroIndex][STATUS_DEFENSE] = 5;
                        enemyStatusValues[activeHeroIndex][STATUS_DEFENSE] = 0;
                        enemyStatusBonus[activeHeroIndex][STATUS_DEFENSE] = (skillValue(skillId, 13) * skillValue(skillId, 14) * skillLevel);
                        effectLabels[activeHeroIndex] = "铁壁";
                    }
                }
                break;
            }
            // Speed buff for 5 turns; stage 31 adds the bonus to the gauge every frame.
            case 7: {
                if (targetKind == 0) {
                    if (heroSkillActive) {
                        if (skillValue(skillId, 13) > 0) {
                            heroStatusTurns[targetIndex][STATUS_SPEED] = 5;
                            heroStatusValues[targetIndex][STATUS_SPEED] = 0;
                            heroStatusBonus[targetIndex][STATUS_SPEED] = (skillValue(skillId, 13) * skillValue(skillId, 14) * skillLevel);
                            effectLabels[targetIndex] = "神行";
                        }
                    } else if (enemySkillActive && skillValue(skillId, 13) > 0) {
                        enemyStatusTurns[activeHeroIndex][STATUS_SPEED] = 5;
                        enemyStatusValues[activeHeroIndex][STATUS_SPEED] = 0;
                        enemyStatusBonus[activeHeroIndex][STATUS_SPEED] = (skillValue(skillId, 13) * skillValue(skillId, 14) * skillLevel);
                        effectLabels[activeHeroIndex] = "神行";
                    }
                }
                break;
            }
            case 8: {
                if (targetKind == 0 && heroSkillActive) {
                    if (defeated[targetIndex]) {
                        heroWaitCounter[targetIndex] = 0;
                        defeated[targetIndex] = false;
                        effectLabels[targetIndex] += "复活";
                        int liveCount = 0;
                        for (int i = 0; i < heroes.length; i++) {
                            liveHeroIds[i + 1] = -1;
                            if (!defeated[i]) {
                                liveCount++;
                            }
                        }
                        liveHeroIds[0] = liveCount;
                        for (int i = 1, i2 = 0; i2 < heroes.length; i2++) {
                            if (!defeated[i2]) {
                                liveHeroIds[i++] = i2;
                            }
                        }
                    }
                    // An eighth of heroMaxHp. For example, 200 >> 3 = 25.
                    heroActionHp[targetIndex] = heroMaxHp[targetIndex] >> 3;
                }
                break;
            }

            // Kind 9 on all allies: heroes heal their full maximum HP, monsters an amount equal to
            // their current HP.
            case 9: {
                if (targetKind == 1) {
                    if (heroSkillActive) {
                        for (int i = 0; i < heroes.length; i++) {
                            heroActionHp[i] = heroMaxHp[i];
                        }
                    } else if (enemySkillActive) {
                        for (int i = 0; i < enemies.length; i++) {
                            enemyActionHp[i] = enemies[i].hp;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // The miss label is written only for action types 0 and 4 on the heroSkillActive side. Type 2
        // passes the outer test but is excluded by the inner one.
        if ((targetKind == 0 || targetKind == 2 || targetKind == 4) && heroSkillActive) {
            if (targetKind == 0 || targetKind == 4) {
                if (missed[targetIndex]) {
                    effectLabels[targetIndex] = "未命中";
                }
            }

        }

    }

    /**
     * Turns a roll of 3 into 16, so a random status lands on one of the switch cases 1, 2 and 16;
     * rolls of 1 and 2 pass unchanged.
     */
    private int rollEffectKind() {
        int s;
        s = randomRange(1, 4);
        if (s == 3) {
            s = 16;
        }
        return s;
    }

    // 依類型解除目標身上的異常狀態
    private void clearEffect(int slot, int effectType) {
        // Only the hero tables are touched, as only monster skills call this.
        int[] statusIndices = {STATUS_FREEZE, STATUS_POISON, STATUS_SEAL};
        // Type 1 clears the STATUS_FREEZE column, 2 clears STATUS_POISON, 3 clears STATUS_SEAL, and 4
        // clears all three. Any other type changes nothing and leaves the label as it is.
        switch (effectType) {
            case 1:
                heroStatusTurns[slot][STATUS_FREEZE] = 0;
                heroStatusValues[slot][STATUS_FREEZE] = 0;
                heroStatusBonus[slot][STATUS_FREEZE] = 0;
                effectLabels[slot] = "冰无效";
                break;
            case 2:
                heroStatusTurns[slot][STATUS_POISON] = 0;
                heroStatusValues[slot][STATUS_POISON] = 0;
                heroStatusBonus[slot][STATUS_POISON] = 0;
                effectLabels[slot] = "毒无效";
                break;
            case 3:
                heroStatusTurns[slot][STATUS_SEAL] = 0;
                heroStatusValues[slot][STATUS_SEAL] = 0;
                heroStatusBonus[slot][STATUS_SEAL] = 0;
                effectLabels[slot] = "封无效";
                break;
            case 4:
                for (int i1 = 0; i1 < statusIndices.length; i1++) {
                    heroStatusTurns[slot][statusIndices[i1]] = 0;
                    heroStatusValues[slot][statusIndices[i1]] = 0;
                    heroStatusBonus[slot][statusIndices[i1]] = 0;
                }
                effectLabels[slot] = "异常无效";
                break;
        }
    }

    /**
     * An i of 0 or more clears the per-action flags, bonuses and labels. An i of 1 or more
     * also wipes 8 status columns for 2 hero rows and 3 enemy rows. A negative i only requests
     * collection. effectLabels and effectNotes must already hold at least three entries.
     */
    private void resetBattleFlags(int i) {
        if (i >= 0) {
            showTurnEndNumbers = false;
            enemyAttacking = false;
            enemyDying = false;
            areaAttack = false;
            showHeroResult = false;
            heroesHurt = false;
            heroAttacking = false;
            heroWalking = false;
            activeMonsterIdx = -1;
            activeHeroIdx = -1;
            heroSkipsWalk = false;
            enemySkipsWalk = false;

            heroRegainHp = 0;
            enemyRegainHp = 0;
            heroStatusFlag = false;
            isActive = false;
            enemyRegains = false;
            heroRegains = false;
            // The labels are left null, so they must be reallocated before the next append, which
            // computeSkillEffect does.
            effectLabels[2] = effectLabels[1] = effectLabels[0] = null;
            effectNotes[2] = effectNotes[1] = effectNotes[0] = null;
        }
        if (i >= 1) {
            for (int i1 = 0; i1 < 2; i1++) {
                for (int j = 0; j < 8; j++) {
                    heroStatusValues[i1][j] = 0;
                    heroStatusTurns[i1][j] = 0;
                    heroStatusBonus[i1][j] = 0;
                }
            }
            for (int i1 = 0; i1 < 3; i1++) {
                for (int j = 0; j < 8; j++) {
                    enemyStatusValues[i1][j] = 0;
                    enemyStatusTurns[i1][j] = 0;
                    enemyStatusBonus[i1][j] = 0;
                }
            }
        }
        System.gc();
    }

    /**
     * Reads the target kind from skill value 10 and the effect kind from value 9, using the acting
     * hero's level. For example, a cost of 5 + 2 per level at level 3 is 11. Effect kind 1 costs
     * nothing. An unlisted kind leaves exp and costPerUse as they were.
     */
    private void loadSkillParams() {
        targetKind = skillValue(skillId, 10);
        effectKind = skillValue(skillId, 9);
        int playerSlt = heroes[actionQueue[0]].typeId;
        // The level comes from the acting hero's row at skillSlot.
        int skillLevel = skillLevels[playerSlt][skillSlot];
        switch (effectKind) {
            case 1: {
                exp = 0;
                costPerUse = 0;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {

                costPerUse = (skillValue(skillId, 11) + (skillValue(skillId, 12) * skillLevel));
                exp = 0;
                break;
            }
            default: {

            }
        }
    }

    /**
     * Builds skillEffect for the current skill from an effect pack animation; effect ids 1 to 12
     * go straight to BackgroundLayer.create.
     */
    private void loadSkillEffect() {
        if (effectPack == null) {
            effectPack = new ResourcePack("/oe.pak");
        }

        // 999 stands for skillId 999, which has no skill table row, and it maps to pointer 12. Any
        // value outside the cases keeps the previous skillEffect.
        skillEffectId = 999;
        if (skillId != 999) {
            skillEffectId = skillValue(skillId, 1);
        }
        switch (skillEffectId) {
            case 1:
            case 2: {
                skillEffect = BackgroundLayer.create(skillEffectId);
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                skillEffect = BackgroundLayer.create(skillEffectId);
                break;
            }
            case 999: {
                skillEffect = BackgroundLayer.create(12);
                break;
            }
            default:
                break;
        }

        System.gc();
    }

    /**
     * Every element of units is cast to Actor, so the vector must hold only those.
     */
    private void shutdown() {
        // The cursor is cleared on its own first, since before initSprites it may not be in units.
        cursor.clearImage();
        for (int i = 0; i < units.size(); i++) {
            ((Actor) units.elementAt(i)).clearImage();
        }
        resetImageCache();
    }

    private void updateAll() {
        cursor.update();
        for (int i = 0; i < units.size(); i++) {
            ((Actor) units.elementAt(i)).update();
        }
    }

    /**
     * The two-element arrays hold one entry per hero. -1 marks an empty inventory or equipment
     * slot, and an unset skillIds or lastSkillSlot entry.
     */
    private void initGame(boolean restoringSave) {
        npcPack = new ResourcePack("/npc.pak");
        currentSceneName = "";
        listCount = 0;
        subMode = 0;
        screenBlanked = false;
        super.inventory = new int[15][17];
        skillLevels = new int[2][14];
        skillIds = new byte[2][14];
        lastSkillSlot = new byte[2];
        super.equipped = new int[2][4][17];
        commandList = new Vector<Object>();
        for (int i = 0; i < varValues.length; i++) {
            varValues[i] = 0;
        }

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }

        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }

        // Column 0 of an inventory or equipment row is -1 when empty; the stat columns of empty
        // equipment are zeroed so swapEquip can subtract them with no effect.
        for (int i = 0; i < 15; i++) {
            super.inventory[i][0] = -1;
        }
        for (int i = 0; i < 2; i++) {
            for (int i2 = 0; i2 < 4; i2++) {
                super.equipped[i][i2][0] = -1;
                for (int i3 = 1; i3 < 17; i3++) {
                    super.equipped[i][i2][i3] = 0;
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 14; j++) {
                skillIds[i][j] = -1;
            }
            lastSkillSlot[i] = -1;
        }
        bumpedUnit = -1;
        encounterChance = 0;
        encounterMinSteps = 0;
        stepsSinceEncounter = 0;
        encountersWereOn = false;
        encountersOn = false;
        // The player character is built from character 0 and given its name here.
        cursor = Actor.createCharacter(0);
        cursor.activate(0);
        cursor.setName("君昊");
        levels = new int[2];
        heroHp = new int[2];
        heroMaxHp = new int[2];
        heroMp = new int[2];
        heroMaxMp = new int[2];
        chargeRate = new int[2];
        chargeLimit = new int[2];
        heroExp = new int[2];
        expNeeded = new int[2];
        critRate = new int[2];
        heroAttack = new int[2];
        heroDefense = new int[2];
        skillPoints = new int[2];
        defeated = new boolean[2];
        statusImmunity = new int[2];
        battleMap = new TiledScroller(320, 240, 16);
        resourcePack = null;
        System.gc();
        this.restoringSave = restoringSave;
        // For a new game the start script runs and screenState becomes 3. When restoring a save,
        // loadGame takes over.
        if (!this.restoringSave) {
            loadLines(globalResources, "/start.s");
            screenState = 3;
        } else {
            loadGame();
        }
    }

    /**
     * Shows the loading screen and starts a new game or restores the save; the new-game path also
     * replaces commandList and resets blinkTicks.
     */
    private void restartGame(boolean restoringSave, int i) {
        loadLoadingScreen(0);
        if (restoringSave) {
            initGame(true);
        } else {
            commandList = new Vector<Object>();
            blinkTicks = 0;
            initGame(false);
        }

    }

    /**
     * Drops the 'f' path arrays and clears gameOver.
     */
    private final  void clearTemp(int i) {
        this.pathX = null;
        this.pathSpeed = null;
        this.pathY = null;
        this.gameOver = false;
        System.gc();
    }

    /**
     * Revives one party slot to full HP and MP; ids outside the hero arrays are ignored, so 'e'
     * can pass any slot.
     */
    private final void restoreHero(int id) {
        if (id >= 0 && id < this.heroHp.length) {
            defeated[id] = false;
            // The hero stands again with full hp and mp.
            this.heroHp[id] = this.heroMaxHp[id];
            this.heroMp[id] = this.heroMaxMp[id];
            return;
        }
    }

    /**
     * Frees the current scene and its script state. Mode 0 then goes back to the title: music
     * resumes if a player exists, the menu is loaded and stage 3 starts; other modes leave the
     * stage to the caller.
     */
    private final void release(int mode) {
        this.chapterName = " ";
        this.scriptData = null;
        this.tileMessages = null;
        this.messageTiles = null;
        this.mapUnitRecords = null;
        this.tileBlocked = null;
        this.tileMap = null;
        this.battleMap = null;
        this.clearUnits();
        this.clearLocalImageCache();
        this.clearList();
        this.clearTemp(1);
        this.commandList.removeAllElements();
        // cursor becomes null, so initGame builds a new one before any map is used again.
        this.cursor = null;
        this.lastState = -1;
        this.moreArrow = null;
        this.blinkImage = null;
        this.clearImages();
        System.gc();
        if (mode == 0) {
            if (musicPlayer != null) {
                playBgm();
            }
            this.loadMenuResources();
            this.setStage((byte) 3);
        }
    }

    /**
     * Opens the equipment screen, stage 8, for party slot 0 and loads the text and icon of its
     * four slots.
     */
    private final void loadEquipScreen() {
        this.clearList();
        this.clearLocalImageCache();
        subMode = 0;
        this.gridImages = new Image[2];
        this.uiImages = new Image[5];
        this.softkeyIcons = new Image[2];
        for (int i1 = 0; i1 < this.uiImages.length; ++i1) {
            this.uiImages[i1] = globalResources.loadImage(new StringBuffer("/sys").append(i1).append(".png").toString());
        }
        this.softkeyIcons[1] = globalResources.loadImage("/x.png");
        this.digitImages = new Image[1];
        if (this.digitImages[0] == null) {
            this.digitImages[0] = globalResources.loadImage("/num0.png");
        }
        this.uiImages1_1 = new Image[4];
        this.slotTexts = new String[4];
        this.selectedIndex = 0;
        this.equipSlot = 0;
        for (int i1 = 0; i1 < 4; ++i1) {
            this.loadEquipSlot(this.selectedIndex, i1);
        }
        this.menuConfirmed = false;
        this.setStage((byte) 8);
    }

    /**
     * Fills one slot's text and icon. (slot + 4) % 4 wraps -1 to 3. An occupied row has column 0
     * at 0 or more and its item id in column 1, and armValue column 1 of that item picks the icon.
     */
    private final void loadEquipSlot(int set, int slot) {
        int index = (slot + 4) % 4;
        this.slotTexts[index] = null;
        this.uiImages1_1[index] = null;
        System.gc();
        if (this.equipped[set][index][0] >= 0) {
            int armId;
            int picIndex = armValue(armId = this.equipped[set][index][1], 1);
            this.slotTexts[index] = new StringBuffer("@0").append(armNames[armId]).append("#").append(armTexts[armId]).toString();
            this.uiImages1_1[index] = globalResources.loadImage(new StringBuffer("/").append(armPicNames[picIndex]).toString());
            return;
        }
        this.slotTexts[index] = "\u672a\u88c5\u5907";
    }

    /**
     * Cuts the 32 by 32 corner sheet into four 16-pixel quarters and draws each in its corner of
     * the box: the left column of the sheet for the left corners, the right column for the right
     * ones.
     */
    private final void drawCorners(Graphics graphics, int x, int y, int w, int h) {
        if (this.cornerImage == null) {
            return;
        }
        drawClipped(graphics, this.cornerImage, 0, 0, 16, 16, x, y);
        drawClipped(graphics, this.cornerImage, 0, 16, 16, 16, x, y + h - 16);
        drawClipped(graphics, this.cornerImage, 16, 0, 16, 16, x + w - 16, y);
        drawClipped(graphics, this.cornerImage, 16, 16, 16, 16, x + w - 16, y + h - 16);
    }

    private final void loadSkillIcon(int set, int slot) {
        // lastSkillSlot[set] is the highest filled index, so a set has lastSkillSlot[set] + 1 slots
        // and the slot wraps within them. With lastSkillSlot 3, slot 5 gives (5 + 4) % 4 = 1.
        int index = (slot + this.lastSkillSlot[set] + 1) % (this.lastSkillSlot[set] + 1);
        this.uiImages1_1[index] = null;
        System.gc();
        if (this.skillIds[set][index] >= 0) {
            this.uiImages1_1[index] = createImageSafe(new StringBuffer("/o/oe").append(set).append(".png").toString());
        }
    }

    /**
     * Appends a skill after lastSkillSlot. Hero 0 holds at most 12 skills and hero 1 at most 14;
     * with lastSkillSlot 11 for hero 0 the new index 12 is refused. The notice is shown whenever
     * notify is set.
     */
    private final void addSkill(int set, int skillId, int level, boolean notify) {
        this.setState(4);
        int listSize = this.lastSkillSlot[set];
        int[] limits = {12, 14};
        listSize++;
        if (listSize < limits[set]) {
            this.skillIds[set][listSize] = (byte) skillId;
            this.lastSkillSlot[set]++;
            this.skillLevels[set][listSize] = level;
        }
        if (notify) {
            this.showMessageTimer(new StringBuffer("@0").append(skillNames[skillId]).append("#\u6280\u80fd\u5f00\u542f").toString(), 2000);
        }
        this.setState(3);
    }

    /**
     * Removes the skill at index by shifting later entries down; the last entry becomes -1 with
     * level 0, and lastSkillSlot drops by one.
     */
    private final void removeSkill(int set, int index) {
        for (int k = index; k < this.skillIds[set].length - 1; ++k) {
            this.skillIds[set][k] = this.skillIds[set][k + 1];
            this.skillLevels[set][k] = this.skillLevels[set][k + 1];
        }
        this.skillIds[set][this.skillIds[set].length - 1] = -1;
        this.skillLevels[set][this.skillIds[set].length - 1] = 0;
        this.lastSkillSlot[set]--;
    }

    private final int indexOfSkill(int set, int skill) {
        int found = -1;
        // Scans 14 entries and returns the first match, so skillIds[set] needs at least 14 entries
        // unless a match comes earlier.
        for (int k = 0; k < 14; ++k) {
            if (this.skillIds[set][k] == skill) {
                found = k;
                break;
            }
        }
        return found;
    }

    /**
     * Opens the skills screen, stage 21, for party slot 0 with fourteen icon slots.
     */
    private final void initSkills() {
        this.clearList();
        this.clearLocalImageCache();
        subMode = 0;
        this.uiImages = new Image[3];
        this.softkeyIcons = new Image[2];
        final String[] paths = {"/sys0.png", "/sys3.png", "/sys5.png"};
        for (int i1 = 0; i1 < this.uiImages.length; ++i1) {
            this.uiImages[i1] = globalResources.loadImage(paths[i1]);
        }
        this.softkeyIcons[1] = globalResources.loadImage("/x.png");
        this.digitImages = new Image[1];
        this.digitImages[0] = globalResources.loadImage("/num0.png");
        this.uiImages1_1 = new Image[14];
        this.selectedIndex = 0;
        this.refreshSkills();
        this.setStage((byte) 21);
    }

    /**
     * Drops every menu image and resets menu cursors and flags; pending keys are cleared so the
     * key that closed a screen does not act on the next one.
     */
    private final void clearImages() {
        this.gridImages = null;
        this.uiImages = null;
        this.softkeyIcons = null;
        this.digitImages = null;
        this.uiImages1_1 = null;
        this.slotTexts = null;
        this.selectedIndex = 0;
        this.selectedSkill = 0;
        this.menuConfirmed = false;
        this.confirmed2 = false;
        this.animating = false;
        this.hoverY = 0;
        this.hoverX = 0;
        KeyState.clearPending();
        System.gc();
    }

    /**
     * Reloads the fourteen icons for the shown hero and highlights entry 0 of its skillIds row,
     * which is -1 when it has no skills; pending unlocks are cancelled.
     */
    private final void refreshSkills() {
        for (int i1 = 0; i1 < 14; ++i1) {
            this.loadSkillIcon(this.selectedIndex, i1);
        }
        this.selectedSkill = this.skillIds[this.selectedIndex][0];
        this.menuConfirmed = false;
        this.confirmed2 = false;
        this.animating = false;
        this.hoverY = 0;
        this.hoverX = 0;
    }

    // Coordinate pairs of the icon slots drawn for each skill set
    private static int[] slotPositions(int which) {
        // The first table holds 12 (x, y) pairs and the second 14, one per skill slot a hero can
        // hold; paintSkills reads them pair by pair as grid cells.
        int[] slots = new int[24];
        slots[0] = 1;  slots[2] = 6; slots[4] = 1;
        slots[5] = 1;  slots[6] = 6; slots[7] = 1;
        slots[9] = 2;  slots[10] = 2; slots[11] = 2; slots[12] = 6; slots[13] = 2;
        slots[15] = 3; slots[16] = 2; slots[17] = 3; slots[18] = 6; slots[19] = 3;
        slots[21] = 4; slots[22] = 6; slots[23] = 4;
        int[] second = new int[28];
        second[0] = 1; second[2] = 5; second[4] = 1;
        second[5] = 1; second[6] = 5; second[7] = 1;
        second[9] = 2; second[10] = 2; second[11] = 2; second[12] = 4; second[13] = 2; second[14] = 6; second[15] = 2;
        second[17] = 3; second[18] = 2; second[19] = 3; second[20] = 6; second[21] = 3;
        second[23] = 4; second[24] = 4; second[25] = 4; second[26] = 6; second[27] = 4;
        if (which == 0) {
            return slots;
        }
        return second;
    }

    /**
     * Draws the skills screen for the hero in selectedIndex: points, hero number, the cell grid,
     * each learned skill's icon and level, the highlighted skill's description and the arrows.
     */
    private final void paintSkills(Graphics graphics) {
        clearScreen(graphics);
        if (this.uiImages == null || this.digitImages == null || this.softkeyIcons == null || this.digitImages[0] == null) {
            return;
        }
        final int selected = this.selectedIndex;
        drawPanel(graphics, 0, 0, 320, 240, 1);
        drawPanel(graphics, 1, 0, 318, 25, 0);
        drawClipped(graphics, this.uiImages[1], 0, selected * 13, 40, 13, 5, 5);
        drawClipped(graphics, this.uiImages[0], 0, 13, 26, 13, 50, 5);
        drawDigits(graphics, this.digitImages[0], padNumber(this.skillPoints[selected], 4), 65, 11, 7, 0);
        graphics.setColor(16777215);
        graphics.drawString("#\u5207\u6362", 100, 3, 0);
        drawDigits(graphics, this.digitImages[0], new StringBuffer(padNumber(selected + 1, 4)).append("/").append(listCount).toString(), 125, 10, 7, 0);
        drawPanel(graphics, 1, 155, 318, 85, 0);
        if (this.softkeyIcons[0] != null) {
            graphics.drawImage(this.softkeyIcons[0], 0, 224, 0);
        }
        if (this.softkeyIcons[1] != null) {
            graphics.drawImage(this.softkeyIcons[1], 304, 224, 0);
        }
        drawEquipFrame(graphics, selected, 14126879, 6106632);
        for (int i = 0; i < slotPositions(selected).length >> 1; ++i) {
            this.drawSkillCell(graphics, slotPositions(selected)[i << 1], slotPositions(selected)[(i << 1) + 1]);
        }
        for (int i = 0; i < this.lastSkillSlot[selected] + 1; ++i) {
            final int idx = this.indexOfSkill(selected, this.skillIds[selected][i]);
            // Grid position: attribute 5 counts 20-pixel columns from x 90 and attribute 6 counts
            // 25-pixel rows from y 30, so attributes 2 and 1 give (130, 55).
            final int x = skillAttrValue(this.skillIds[selected][i], 5) * 20 + 90;
            final int y = skillAttrValue(this.skillIds[selected][i], 6) * 25 + 30;
            if (idx != -1) {
                if (this.selectedSkill == this.skillIds[selected][i]) {
                    drawWrappedText(graphics, new StringBuffer("@0").append(skillNames[this.selectedSkill]).append("#").append(skillTexts[this.selectedSkill]).toString(), 155, 10, 160, 16777215);
                }
                if (this.uiImages1_1[idx] != null) {
                    graphics.drawImage(this.uiImages1_1[idx], x + 1, y + 2, 0);
                }
                drawDigits(graphics, this.digitImages[0], padNumber(this.skillLevels[selected][idx], 4), x - 10, y + 10, 7, 0);
            }
        }
        if (this.uiImages[2] != null) {
            this.drawSkillArrows(graphics, this.selectedSkill, this.uiImages[2]);
        }
    }

    /**
     * Builds the battle skill list for the acting hero. Skills of effect kind 1, which
     * loadSkillParams charges nothing for and whose upgrades raise stats, are left out. listIds
     * holds slot positions, not skill ids, and skillListMark marks this list as the open one.
     */
    private final void buildSkillList(int set) {
        int listSize = 0;
        for (int i = 0; i < this.lastSkillSlot[set] + 1; ++i) {
            if (skillValue(this.skillIds[set][i], 9) != 1) {
                ++listSize;
            }
        }
        // paintItemList reads skill names from skillIds row selectedIndex, so it is set to the
        // hero's typeId.
        this.selectedIndex = heroes[set].typeId;
        this.clearList();
        if (listSize == 0) {
            this.showMessageTimer("\u65e0\u6280\u80fd \u8bf7@0\u8fd4\u56de", 1000);
            return;
        }
        final int[] ids = new int[listSize];
        int n = 0;
        for (int k = 0; k < this.lastSkillSlot[set] + 1; ++k) {
            if (skillValue(this.skillIds[set][k], 9) != 1) {
                ids[n] = k;
                ++n;
            }
        }
        this.previousStage = stage;
        this.initList(ids, 100, 25, 120, 25, 5);
        for (int k = 0; k < this.listSize; ++k) {
            this.listIds[k] = ids[k];
        }
        this.skillListMark = "ok";
    }

    /**
     * Draws the 'O' choice box: a title frame, a body frame of 25-pixel rows and a two-part
     * gradient bar behind the selected row.
     */
    private final void paintList(Graphics graphics) {
        final int x = this.listX;
        final int y = this.listY;
        final int w = this.listWidth;
        final int h = this.listRowHeight;
        this.drawDialogFrame(graphics, x, y, w, h);
        this.drawDialogFrame(graphics, x, y + h, w, 25 * this.listSize);
        drawWrappedText(graphics, this.listTitle, w - 20, x + 10, y + 5, 16777215);
        for (int i = 0; i < this.listSize; ++i) {
            if (i == this.selectedRow) {
                drawGradientRect(graphics, 5848857, 15966997, x + 2, y + h + this.selectedRow * 25 + 2, w - 5, 9);
                drawGradientRect(graphics, 15966997, 3681308, x + 2, y + h + this.selectedRow * 25 + 12, w - 5, 9);
            }
            drawWrappedText(graphics, this.actionArgs[i], 120, x, y + i * 25 + h + 5, 16777215);
        }
    }

    /**
     * Loads a script into commandList and rewinds lastState to 0. A name missing from pak is taken
     * from the shared pack. Lines are split at each newline, trimmed and blank ones dropped, so
     * text after the last newline is not added. Returns false for an empty name.
     */
    private final boolean loadLines(ResourcePack pak, String text) {
        this.lineCount = 0;
        this.screenState = 4;
        if (pak.indexOf(text) < 0) {
            pak = globalResources;
        }
        if (text == null) {
            return false;
        }
        if (text.trim().length() <= 0) {
            return false;
        }
        this.currentScriptName = text;
        final String content = pak.getString(text);
        int start = 0;
        this.lastState = 0;
        this.commandList.removeAllElements();
        for (int i = 0; i < content.length(); ++i) {
            if (content.charAt(i) == '\n') {
                final String line = content.substring(start, i).trim();
                start = i;
                if (line.trim().length() > 0) {
                    this.commandList.addElement(line);
                }
            }
        }
        if (this.lineCount == 0) {
            this.lineCount = this.commandList.size();
        }
        this.screenState = 3;
        return true;
    }

    private boolean hasFocus;

    private int selectedIndex4;

    private String tileImageName;

    private String dialogBody;

    private String groupName = null;

    /**
     * Script variable that stage 11 stores the chosen row in, set by the 'O' command.
     */
    private String actionName;

    /**
     * Name of the pack now held in resourcePack; '0' reloads only when the name changes.
     */
    private String currentSceneName;

    /**
     * Party character ids from the 'M' command, whose count becomes listCount.
     */
    private int[] itemIds;

    /**
     * The text of a ':' line, or of a '5' line whose condition failed, as a timed message; the
     * '5' block passes "" when it has no text.
     */
    private void showDialogText(String text) {
        if (text != null && text.length() > 0) {
            showTimedMessage(text, 0);
        }
    }

    // Runs one script line per call; the first character of a line selects the command.
    private void runScript() {
        // Script lines run only while screenState is 3; when the lines run out screenState becomes
        // 5 and the player can move again.
        if (screenState != 3) {
            return;
        }
        if (lastState >= commandList.size()) {
            screenState = 5;
            commandList.removeAllElements();
            lineCount = 0;
            System.gc();
            return;
        }

        String cmd = (String) commandList.elementAt(lastState);

        // Lines ending with ':' are labels
        if (cmd.charAt(cmd.length() - 1) != ':') {
            switch (cmd.charAt(0)) {
            // '5' tests a condition: true shows its text. False with no text skips forward to the
            // next line that is exactly 6; lastState ends on that line, and the final increment
            // moves past it.
            case '5':
                if (evalCondition(getScriptArg(cmd, 1))) {
                    showDialogText(getScriptArg(cmd, 2));
                } else if (getScriptArg(cmd, 2).length() <= 0) {
                    // skip ahead to the matching "6" line
                    for (int i = lastState; commandList.size() > i; i++) {
                        cmd = (String) commandList.elementAt(i);
                        if (cmd.compareTo("6") == 0) {
                            break;
                        }
                        lastState++;
                    }

                }
                break;

            // '0' selects the scene's resource pack by name.
            case '0':
                String mapName = getScriptArg(cmd, 1);
                sceneName = mapName;
                // The pack is reloaded only when the name differs. The old data is released and
                // nulled before the new ResourcePack is built, so both are never held at once.
                if (currentSceneName.compareTo(mapName) != 0) {
                	clearUnits();
                    scriptData = null;
                    resourcePack = null;
                    System.gc();
                    currentSceneName = mapName;
                    setState(4);
                    resourcePack = new ResourcePack(mapName);
                    setState(3);
                 
                }
                break;

            // '9' turns the cursor toward a named direction.
            case '9':
                int direction = directionCode(getScriptArg(cmd, 1)
                        .toLowerCase());
                cursor.startWalking(direction);
                break;

            case '8':
                setupMap(getScriptInt(cmd, 1), getScriptInt(cmd, 2));
                break;
            case '1':
                String scriptName = getScriptArg(cmd, 1);
                savedSceneName = sceneName;
                screenState = 5;
                loadLines(resourcePack, scriptName);
                lastState = -1;
                break;
            case '7':
                runCommand(cmd);
                break;
            case ':':
                showDialogText(getScriptArg(cmd, 1));
                break;
            // '?' ends the script: lastState moves past the end, so the next call finishes it.
            case '?':
                screenState = 3;
                lastState = commandList.size();
                break;
            case '2':
                // '2' shows the loading screen with a random tip and stops the music; stage 4
                // keeps running lines while the bar fills.
                getScriptArg(cmd, 1);
                setState(4);
                tipIndex = randomRange(0, loadingTips.length);
                setStage((byte) 4);
                loadLoadingScreen(1);
                selectedIndex4 = 0;
                loadingProgress = 2;
                GameCanvas.musicPlayer.stop();
                setState(3);
                break;
            case 'N':
                // 'N' places a chest when argument 1 is true. buffer[itemIndex] is 0 for an
                // unopened chest, which faces up; an opened one faces down.
                if (argIsTrue(cmd, 1)) {
                    int iconId = getScriptInt(cmd, 2);
                    int dy = getScriptInt(cmd, 3);
                    int dx = getScriptInt(cmd, 4);
                    String name = getScriptArg(cmd, 5);
                    int itemIndex = getScriptInt(cmd, 6);

                    int slot;
                    if (buffer[itemIndex] == 0) {
                        slot = directionCode("u");
                    } else {
                        slot = directionCode("d");
                    }
                    Actor chest = spawnUnit(iconId, "宝箱" + itemIndex,
                            slot, dy, dx, false, name);
                    chest.isChest = true;
                    chest.chestIndex = itemIndex;
                }
                break;
            case 'D': {
                // 'D' sets the battle backdrop and the random encounter pool.
                battleBackKind = getScriptInt(cmd, 1);
                int count = getScriptInt(cmd, 2);
                mobSpawnPool = new int[count];
                spawnProbs = new int[count];
                levelRangeLow = new int[count];
                levelRangeHigh = new int[count];
                for (int i = 0; i < count; i++) {
                    // Arguments come in groups of four (monster id, weight, lowest level, highest level) starting at 3, so a
                    // count of 2 reads arguments 3..10.
                    mobSpawnPool[i] = getScriptInt(cmd, 3 + i * 4);
                    spawnProbs[i] = getScriptInt(cmd, 4 + i * 4);
                    levelRangeLow[i] = getScriptInt(cmd, 5 + i * 4);
                    levelRangeHigh[i] = getScriptInt(cmd, 6 + i * 4);
                }
                break;
            }
            case 'b':
                // 'b' plays a text sequence over a wipe in stage 37: mode picks the image, mode 1
                // blanks the screen and passes 320 instead of 10 to initWipe, and duration is the
                // time per page.
                int mode = getScriptInt(cmd, 1);
                String text = getScriptArg(cmd, 2);
                int duration = getScriptInt(cmd, 3);
                setState(4);
                if (animImage == null) {
                    animImage = createImageSafe("/anim" + mode + ".png");
                }
                fullScreenAnim = false;
                int itemsPerPage = 10;
                if (mode == 1) {
                    fullScreenAnim = true;
                    itemsPerPage = 320;
                }
                clearList();
                subMode = 0;
                dialogText = "跳过>>";
                listX = 0;
                listY = 140;
                listWidth = 320;
                listRowHeight = 240 - listY - 20;
                listTexts = wrapText(text, font, listWidth - 10);
                pageCount = 0;
                listSize = 0;
                topIndex = 1;
                selectedRow = 1;
                dialogDuration = duration;
                dialogTimer = 0;
                dialogIndex = -1;
                initWipe(0, 120, 320, 2, itemsPerPage);
                setStage((byte) 37);
                break;
            case 'E':
                // 'E' removes a unit by name; later units move down one index.
                String eraseName = getScriptArg(cmd, 1);
                bumpedUnit = -1;
                int eraseIndex = findUnit(eraseName);
                if (eraseIndex >= 0) {
                    units.removeElementAt(eraseIndex);
                }
                break;
            case '>':
                // '>' shows the marker over a named unit for 1000 ms in stage 9, then returns to
                // the map.
                String waitName = getScriptArg(cmd, 1);
                getScriptInt(cmd, 2);
                setState(4);
                placeMarker(getUnit(findUnit(waitName)));
                dialogDuration = 1000;
                dialogTimer = 0;
                animFrame = 0;
                System.gc();
                setStage((byte) 9);
                break;
            case '3':
                // '3' enters the map through stage 17, which update turns into stage 5 while the
                // script keeps running.
                setState(4);
                if (blinkImage == null) {
                    blinkImage = globalResources.loadImage("/sys6.png");
                }
                blinkTicks = 0;
                // The saved cursor position, facing and scroll are restored only when
                // restoringSave is set. The flag is cleared afterwards, so this restore happens
                // once.
                if (restoringSave) {
                    cursor.setPosition(cursorWorldX, cursorWorldY);
                    cursor.startWalking(cursorDirection);
                    battleMap.scrollTo(scrollX, scrollY);
                }

                restoringSave = false;
                repaintNow();

                setStage((byte) 17);
                loadingProgress = 0;
                playBgm();
                break;
            case '<':
                // '<' silences the tile message at a tile: (3, 2) on a 20-column map is index 43.
                int clearX = getScriptInt(cmd, 1);
                int clearY = getScriptInt(cmd, 2);
                int unitIndex = findTileMessage(clearX + clearY * mapCols);
                if (unitIndex >= 0) {
                    tileMessages[unitIndex] = null;
                }
                break;
            case '@':
                // '@' opens a speaker dialog box at the bottom of the screen in stage 6; update
                // returns to stage 5 when the panel closes.
                String speaker = getScriptArg(cmd, 1);
                String talkText = getScriptArg(cmd, 2);
                getScriptInt(cmd, 3);
                setState(4);
                dialogTitle = speaker;
                dialogBody = talkText;
                if (cornerImage == null) {
                    cornerImage = globalResources.loadImage("/s1.png");
                }
                if (moreArrow == null) {
                    moreArrow = globalResources.loadImage("/wait.png");
                }
                clearList();
                dialogIndex = -1;
                listX = 0;
                listY = 160;
                listWidth = 320;
                listRowHeight = 80;
                listTexts = wrapText(talkText, font, listWidth - 10);
                pageCount = 0;
                listSize = 0;
                topIndex = 1;
                selectedRow = -1;
                startPanelOpen(listX, listY, listWidth, listRowHeight, 40, 32, 32);
                subMode = 0;
                setStage((byte) 6);
                break;
            case '4':
                // '4' loads a map from the scene pack entry named by argument 1, with argument 2
                // as the tile image; all previous map data and units are dropped first.
                chapterName = getScriptArg(cmd, 1);
                String imageName = getScriptArg(cmd, 2);
                setState(4);
                sceneScriptName = currentScriptName;
                scriptData = null;
                tileMessages = null;
                messageTiles = null;
                mapUnitRecords = null;
                tileBlocked = null;
                mapUnitCount = 0;
                tileMap = null;
                battleMap = null;
                scrollY = 0;
                scrollX = 0;
                clearTemp(1);
                clearUnits();
                System.gc();
                hasDialog = true;
                battleBackKind = -1;
                encounterChance = 0;
                encounterMinSteps = 0;
                stepsSinceEncounter = 0;
                encountersWereOn = false;
                encountersOn = false;
                screenBlanked = false;
                battleMap = new TiledScroller(320, 240, 16);
                scriptPos = 0;
                tileImageName = imageName;
                scriptData = resourcePack.getEntryBytes(chapterName);
                // Entry layout in read order: tile data ints, tileBlocked, rows, columns, the tile
                // matrix, a short unit count with four ints per unit, then a count of tile
                // messages.
                int[] mapData = readIntArray();
                Image mapImage = GameCanvas.createImageSafe(imageName);
                tileBlocked = readByteArray();
                mapRows = readByte();
                mapCols = readByte();
                tileMap = readByteMatrix(mapCols, mapRows);
                int width = readShort();
                mapUnitRecords = readIntQuads(width);
                mapUnitCount = width;
                byte nameCount = readByte();
                tileMessages = new String[nameCount];
                messageTiles = new int[nameCount];
                for (int i = 0, result = 0; i < nameCount; i++) {
                    // Each message has a two-byte tile index, high byte first (bytes 1 and 44 give
                    // 300), a length byte and that many text bytes.
                    int len = readByte() << 8 | readByte() & 0xff;
                    byte strLen = readByte();
                    messageTiles[result] = len;
                    String nameStr = new String(scriptData, scriptPos, strLen);
                    scriptPos += strLen;
                    tileMessages[result] = nameStr;
                    result++;
                }
                scrollY = 0;
                scrollX = 0;
                tileWidth = tileHeight =  16;
                battleMap.setMap(tileMap, mapImage, mapData);
                scriptData = null;
                scriptPos = 0;
                System.gc();
                // initSprites adds the cursor and the scenery units to units.
                initSprites();
                setState(3);
                break;
            case ';':
                // ';' walks a named unit in a direction for a number of tiles.
                walkingUnit = findUnit(getScriptArg(cmd, 1));
                startScriptedWalk(directionCode(getScriptArg(cmd, 2).toLowerCase()),
                        getScriptInt(cmd, 3));
                break;
            case 'A': {
                // 'A' spawns a unit: character id, name, facing, tile x, tile y, movable flag and
                // talk label.
                int teamId = getScriptInt(cmd, 1);
                String unitName = getScriptArg(cmd, 2);
                int facing = directionCode(getScriptArg(cmd, 3).toLowerCase());
                int tileX = getScriptInt(cmd, 4);
                int tileY = getScriptInt(cmd, 5);
                boolean createNew = argIsTrue(cmd, 6);
                String customImage = getScriptArg(cmd, 7);
                spawnUnit(teamId, unitName, facing, tileX, tileY, createNew,
                        customImage);
                break;
            }
            case 'P':
                // 'P' shows a timed message; argument 3 sets clearBackground.
                String msg = getScriptArg(cmd, 1);
                int timeout = getScriptInt(cmd, 2);
                clearBackground = argIsTrue(cmd, 3);
                showMessageTimer(msg, timeout);
                break;
            case '=':
                // '=' ends the dialog mode that '4' started, so the blink icon can show.
                hasDialog = false;
                repaintNow();
                break;
            case 'O':
                // 'O' opens a choice list in stage 11: title, variable name, choice count, the
                // choices, then the focus flag.
                String title = getScriptArg(cmd, 1);
                actionName = getScriptArg(cmd, 2);
                int argCount = getScriptInt(cmd, 3);
                actionArgs = new String[argCount];
                for (int i = 0; i < argCount; i++) {
                    actionArgs[i] = getScriptArg(cmd, 4 + i);
                }
                boolean enable = argIsTrue(cmd, 4 + argCount);
                clearList();
                listTitle = title;
                listX = 100;
                listY = 40;
                listWidth = 120;
                listRowHeight = 80;
                listSize = argCount;
                selectedRow = 0;
                hasFocus = enable;
                setState(4);
                setStage((byte) 11);
                break;
            case 'R':
                String varName = getScriptArg(cmd, 1);
                int maxValue = getScriptInt(cmd, 2);
                int idx = indexOfVar(varName);
                if (idx != -1) {
                    // A value from 0 to maxValue - 1; maxValue must not be 0.
                    varValues[idx] = Math.abs(random.nextInt() % maxValue);
                }
                break;
            case 'Q':
                // 'Q' blanks or shows the scene.
                screenBlanked = argIsTrue(cmd, 1);
                repaintNow();
                break;
            case 'I': {
                int charId = getScriptInt(cmd, 1);
                int level = getScriptInt(cmd, 2);
                // 'I' resets a hero to base stats from unitStat columns 2, 4, 6, 8 and 10, then
                // levels it up level - 1 times, so level 5 applies four level-ups.
                heroExp[charId] = 0;
                expNeeded[charId] = 0;
                heroHp[charId] = unitStat(charId, 2);
                heroMaxHp[charId] = heroHp[charId];
                heroMp[charId] = unitStat(charId, 4);
                heroMaxMp[charId] = heroMp[charId];
                chargeRate[charId] = unitStat(charId, 6);
                chargeLimit[charId] = 1000;
                critRate[charId] = 1;
                heroAttack[charId] = unitStat(charId, 8);
                heroDefense[charId] = unitStat(charId, 10);
                defeated[charId] = false;
                levels[charId] = 1;
                skillPoints[charId] = 1;
                expNeeded[charId] = experienceNeeded(charId);
                statusImmunity[charId] = 0;
                for (int i = 1; i < level; i++) {
                    levelUpUnit(charId);
                }
                break;
            }
            case 'c':
                // 'c' frees the scene; argument 0 returns to the title.
                release(getScriptInt(cmd, 1));
                break;
            case 'W':
                openSellDrugs();
                break;
            case 'C':
                // 'C' sets encounters: on flag, minimum steps and chance in percent.
                stepsSinceEncounter = 0;
                boolean isEnemy = argIsTrue(cmd, 1);
                int col = getScriptInt(cmd, 2);
                int row = getScriptInt(cmd, 3);
                if (isEnemy) {
                    encountersOn = true;
                } else {
                    encountersOn = false;
                }
                // encountersOn and encountersWereOn both take the value of argument 1, and the step counter
                // restarts at 0.
                encountersWereOn = encountersOn;
                encounterMinSteps = col;
                encounterChance = row;
                break;
            case 'T':
                // 'T' adds equipment, 'U' adds items by id and count, and 'S' adds gold.
                int itemId = getScriptInt(cmd, 1);
                int itemQty = getScriptInt(cmd, 2);
                boolean notify = argIsTrue(cmd, 3);
                addArm(itemId, getScriptInt(cmd, 4), notify, itemQty);
                break;
            case 'U':
                int slotToRemove = getScriptInt(cmd, 1);
                int removeCount = getScriptInt(cmd, 2);
                boolean showNotice = argIsTrue(cmd, 3);
                addDrug(slotToRemove, removeCount, showNotice);
                break;
            case 'Y':
                openSellArms();
                break;
            case 'H':
                // 'H' moves a named unit to a tile centre.
                String targetName = getScriptArg(cmd, 1);
                int posX = getScriptInt(cmd, 2);
                int posY = getScriptInt(cmd, 3);
                bumpedUnit = -1;
                int moveIndex = findUnit(targetName);
                if (moveIndex >= 0) {
                    ((Actor) units.elementAt(moveIndex)).setPosition(
                            (posX << 4) + 8, (posY << 4) + 8);
                }
                break;
            case 'S':
                int moneyChange = getScriptInt(cmd, 1);
                boolean silentReward = argIsTrue(cmd, 2);
                addGold(moneyChange, silentReward);
                break;
            case 'Z': {
            	int c;
                // 'Z' waits on a message timer of the given time, 1000 when negative, and can
                // blank the scene meanwhile.
                int delay = getScriptInt(cmd, 1);
                if(delay >=0)
                 c =delay; 
                else	
                   c = 1000;
                clearBackground = argIsTrue(cmd, 2);
                // screenBlanked follows the background flag.
                screenBlanked = clearBackground;
                showMessageTimer(null, c);
                break;
            }
            case 'J': {
                // 'J', 'K' and 'L' set a named unit's visibility, movability and image; the name
                // must exist, as a -1 index throws.
                String name = getScriptArg(cmd, 1);
                boolean faceDown = argIsTrue(cmd, 2);
                int find = findUnit(name);
                ((Actor) units.elementAt(find)).setVisible(faceDown);
                break;
            }
            case 'K': {
                String name = getScriptArg(cmd, 1);
                boolean value = argIsTrue(cmd, 2);
                int find = findUnit(name);
                ((Actor) units.elementAt(find)).setMovable(value);
                break;
            }
            case 'L': {
                String name = getScriptArg(cmd, 1);
                String image = getScriptArg(cmd, 2);
                int find = findUnit(name);
                ((Actor) units.elementAt(find)).setImageName(image.trim());
                break;
            }
            case '[': {
                // '[' sets a unit walking; its moveStep becomes twice argument 3.
                String name = getScriptArg(cmd, 1);
                int find = findUnit(name);
                ((Actor) units.elementAt(find)).setMovable(true);
                ((Actor) units.elementAt(find)).startWalking(directionCode(getScriptArg(cmd, 2).toLowerCase()));
                ((Actor) units.elementAt(find)).moveStep = (byte) (getScriptInt(cmd, 3) << 1);
                break;
            }
            case 'M': {
                // 'M' sets the party list; listCount, the party size, comes from its count.
                int count = getScriptInt(cmd, 1);
                itemIds = new int[count];
                GameCanvas.listCount = count;
                for (int i = 0; i < count; i++) {
                    itemIds[i] = getScriptInt(cmd, 2 + i);
                }
                break;
            }
            case 'V':
                // 'V' and 'X' open the item and equipment shops with the listed ids.
                int listCount = getScriptInt(cmd, 1);
                int[] list = new int[listCount];
                for (int i = 0; i < listCount; i++) {
                    list[i] = getScriptInt(cmd, 2 + i);
                }
                openDrugShop(list);
                break;
            case 'X':
                int shopCount = getScriptInt(cmd, 1);
                int[] itemList = new int[shopCount];
                for (int i = 0; i < shopCount; i++) {
                    itemList[i] = getScriptInt(cmd, 2 + i);
                }
                openArmShop(itemList);
                break;
            case 'f': {
                // 'f' stores a path, each step a tile x, tile y and speed; tiles become pixels.
                int stepCount = getScriptInt(cmd, 1);
                pathX = new int[stepCount];
                pathY = new int[stepCount];
                pathSpeed = new int[stepCount];
                for (int i = 0; i < stepCount; i++) {
                    pathX[i] = getScriptInt(cmd, 2 + i * 3) << 4;
                    pathY[i] = getScriptInt(cmd, 3 + i * 3) << 4;
                    pathSpeed[i] = getScriptInt(cmd, 4 + i * 3);
                }
                gameOver = false;
                break;
            }
            case 'B':
                // encountersWereOn takes the current encountersOn value, and encountersOn is then cleared. A second
                // 'B' therefore sets encountersWereOn to false.
                encountersWereOn = encountersOn;
                if (encountersWereOn) {
                    encountersOn = false;
                }
                // 'B' walks the cursor, unit 0, with encounters held off; 'C' can turn them on
                // again.
                walkingUnit = 0;
                startScriptedWalk(directionCode(getScriptArg(cmd, 1).toLowerCase()),
                        getScriptInt(cmd, 2));
                break;
            case 'F':
                // 'F' starts a scripted battle: name, backdrop, count, then id and level pairs
                // from argument 4.
                groupName = getScriptArg(cmd, 1);
                battleBackKind = getScriptInt(cmd, 2);
                int groupCount = getScriptInt(cmd, 3);
                enemyIds = new int[groupCount];
                enemyLevels = new int[groupCount];
                for (int i = 0; i < groupCount; i++) {
                    enemyIds[i] = getScriptInt(cmd, 4 + i * 2);
                    enemyLevels[i] = getScriptInt(cmd, 5 + i * 2);
                }
                startBattle(0);
                break;
            case 'e': {
                // 'e' restores party slot argument - 1, or the whole party with 0.
                int slotIndex = getScriptInt(cmd, 1);
                if (slotIndex == 0) {
                    for (int i = 0; i < GameCanvas.listCount; i++) {
                        restoreHero(i);
                    }
                } else {
                    restoreHero(slotIndex - 1);
                }
                break;
            }

            case 'd': {
                // 'd' teaches a skill unless the hero already has it or its last filled slot index
                // is 13.
                int charId = getScriptInt(cmd, 1);
                int skillId = getScriptInt(cmd, 2);
                int skillLevel = getScriptInt(cmd, 3);
                boolean equip = argIsTrue(cmd, 4);
                boolean exists = false;
                for (int i = 0; i < 14; i++) {
                    if (skillIds[charId][i] == skillId) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    if (lastSkillSlot[charId] < 13) {
                        addSkill(charId, skillId, skillLevel, equip);
                    }
                }
                break;
            }
            case 'G': {
                // 'G' turns a named unit; an unknown name is ignored.
                String name = getScriptArg(cmd, 1);
                int facing = directionCode(getScriptArg(cmd, 2).toLowerCase());
                int find = findUnit(name);
                if (find >= 0) {
                    ((Actor) units.elementAt(find)).startWalking(facing);
                }
                break;
            }
            case 'g': {
                // 'g' clears every skill with argument 0, or removes the skill at index argument -
                // 1.
                int charId = getScriptInt(cmd, 1);
                int skillId = getScriptInt(cmd, 2);
                if (skillId == 0) {
                    for (int i = 0; i < 14; i++) {
                        skillIds[charId][i] = -1;
                        skillLevels[charId][i] = 0;
                    }
                    lastSkillSlot[charId] = -1;
                } else {
                    removeSkill(charId, skillId - 1);
                }
                break;
            }
            }

        }
        // Each line run ends by moving lastState on by one, labels included.
        lastState++;
    }

   /**
    * reads mapUnitCount records from mapUnitRecords and then drops the array, so a second call needs
    * mapUnitRecords filled again first
    */
   private void initSprites() {
      this.scriptedWalk = false;
      // -1 means no unit was bumped into, which keeps paintMarker from running in the map stages
      this.bumpedUnit = -1;
      // the player's cursor always takes the first slot; this method only appends to the static list and
      // never clears it
      units.addElement(this.cursor);
      if (sceneryPack == null) {
         sceneryPack = new ResourcePack("/jdat.pak");
      }

      for(int i = 0; i < this.mapUnitCount; ++i) {
         // Record i starts at i * 4: id, visibility flag, x, y. The y is moved down half a cell,
         // so y 100 with cellHeight 32 places the sprite at 116.
         int spriteId = this.mapUnitRecords[i << 2];
         Actor sprite = Actor.createEffect(spriteId);
         sprite.setName("j");
         sprite.setPosition(this.mapUnitRecords[(i << 2) + 2], this.mapUnitRecords[(i << 2) + 3] + (sprite.cellHeight >> 1));
         if (this.mapUnitRecords[(i << 2) + 1] != 0) {
            sprite.setVisible(true);
         }

         units.addElement(sprite);
      }

      this.mapUnitRecords = null;
      System.gc();
      resetImageCache();
   }

   /**
    * Draws the screen for the current stage; a second and third switch add overlays such as the
    * dialog box, the 'O' list and the marker.
    */
   protected final void paint(Graphics g) {
      g.setColor(167, 165, 152);
      g.fillRect(0, 0, 320, 240);

      g.setColor(0x000000);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

      switch (stage) {
         case 1:
            drawLogo(g);
            break;

         case 2:
            drawMusicPrompt(g);
            break;

         case 3:
            switch (subMode) {

               case 1:
                  clearScreen(g);
                  break;

               case 0:
               case 2:
               case 3:
                  clearScreen(g);

                  if (this.uiImages != null) {
                     if (this.uiImages[2] != null) {
                        g.setColor(14416895);
                        g.fillRect(0, 0, 320, 240);
                        g.drawImage(this.uiImages[2], 200, 0, 0);
                     }

                     if (this.uiImages[0] != null && this.uiImages[1] != null) {
                        for(int i = this.topIndex; i < this.topIndex + this.visibleRows; ++i) {
                           if (i < this.listSize) {
                              // Each menu icon is a 14 by 56 strip cut at listIds[i] * 14 from the
                              // first image and placed listWidth apart.
                              drawClipped(g, this.uiImages[0], this.listIds[i] * 14, 0, 14, 56, this.listX + i * this.listWidth, this.listY - 10);
                           }
                        }
                     }

                     if (this.nameImage == null) {
                        this.nameImage = createImageSafe("/facename_176-.png");
                     }

                     g.drawImage(this.nameImage, 40, 15, 0);
                     // offset bobs between 0 and 1, so the two selection arrows move toward and
                     // away from the icon.
                     int offset = this.animFrame / 2 % 2;
                     if (this.uiImages[1] != null) {
                        g.drawImage(this.uiImages[1], this.listX + this.selectedRow * this.listWidth - 3, this.listY - 30 + offset, 0);
                        g.drawImage(this.uiImages[1], this.listX + this.selectedRow * this.listWidth - 3, this.listY + 50 - offset, 0);
                     }

                     this.advanceFrame();
                     g.setColor(14416895);
                  }
            }

            switch (subMode) {
               case 2:
                  drawMenu(g);
                  break;

               case 3:
                  drawHelp(g);
            }

            if (dialogOpen) {
               drawDialog(g);
            }
            break;

         case 4:
         case 30:
            // The bar shows loadingProgress in tenths; 7 gives 70.
            drawLoadingBar(g, 320, -110, 225, loadingProgress * 100 / 10);
            if (this.loadingTips != null) {
               drawWrappedText(g, this.loadingTips[this.tipIndex], 300, 10, 20, 16777215);
            }
            break;

         case 5:
         case 6:
         case 7:
         case 9:
         case 11:
         case 12:
         case 13:
         case 17:
         case 37: {
            clearScreen(g);
            if (this.battleMap != null) {
               this.clampCamera();
               this.battleMap.scrollTo(this.scrollX, this.scrollY);
               this.battleMap.paint(g, 0, 0);
               int viewX = this.scrollX;
               int viewY = this.scrollY;

               // depth-sort the sprites by their base line before drawing
               final int[] order = new int[units.size()];
               final int[] depths = new int[units.size()];
               for(int i = 0; i < order.length; ++i) {
                  order[i] = i;
                  depths[i] = ((Actor)units.elementAt(i)).getY() + ((Actor)units.elementAt(i)).depthOffset;
               }

               // Each unit is compared with every later one and swapped when the later one is not
               // deeper, which leaves order ascending; units higher on the map draw first and
               // lower ones over them.
               for(int i = 0; i < order.length; ++i) {
                  for(int j = i + 1; j < order.length; ++j) {
                     if (depths[order[j]] < depths[order[i]] || depths[order[j]] == depths[order[i]]) {
                        int swap = order[j];
                        order[j] = order[i];
                        order[i] = swap;
                     }
                  }
               }

               for(int i = 0; i < units.size(); ++i) {
                  int index = order[i];
                  Actor sprite = (Actor)units.elementAt(index);
                  // Only units in view are updated and drawn.
                  if (this.isOverlapping(sprite)) {
                     sprite.update();
                     sprite.paint(g, viewX, viewY);
                  }
               }
            }

            if (this.markerImage != null) {
               if (this.bumpedUnit != -1) {
                  this.paintMarker(g);
               }
            }

            // The bobbing icon marks that the player has control: no dialog, screenState 5, and
            // not the field menu stage 7.
            if (!this.hasDialog && this.screenState == 5 && stage != 7) {
               if (this.blinkImage != null) {
                  ++this.blinkTicks;
                  // bob cycles 0, 1, 2, changing every 5 frames; blinkTicks is wrapped at 1000 to
                  // keep it small
                  int bob = this.blinkTicks / 5 % 3;
                  drawClipped(g, this.blinkImage, 0, 0, 16, 18, 2, 220 - bob);
                  if (this.blinkTicks >= 1000) {
                     this.blinkTicks = 0;
                  }
               }
            }

            if (this.screenBlanked) {
               clearScreen(g);
            }

            if (stage == 13) {
               drawShop(g);
            }

            if (stage == 37) {
               if (this.fullScreenAnim) {
                  clearScreen(g);
               }

               drawWipeStrips(g);
               if (this.dialogIndex != -1) {
                  if (this.animImage != null) {
                     g.drawImage(this.animImage, 160, 95, 3);
                  }

                  if (this.listTexts != null) {
                     int textX = this.listX + 16;
                     int firstLine = 0;

                     // Same row counting and scrolling as paintDialog, without the colour markers.
                     while(true) {
                        if ((firstLine + 1) * fontHeight <= this.listSize) {
                           ++firstLine;
                        } else {
                           g.setClip(this.listX, this.listY + 6, this.listWidth, this.listRowHeight - 12);
                           g.setColor(0x00FFFFFF);
                           byte lineCount = (byte)(this.pageCount != this.listSize ? 4 : 3);

                           for(int line = 0; line < lineCount && firstLine + line < this.listTexts.length; ++line) {
                              int charX = textX;

                              for(int charIndex = 0; charIndex < this.listTexts[firstLine + line].length(); ++charIndex) {
                                 char ch = this.listTexts[firstLine + line].charAt(charIndex);
                                 g.drawChar(ch, charX, this.listY + 10 + (firstLine + line) * fontHeight - this.listSize, 20);
                                 charX += font.charWidth(ch);
                              }
                           }

                           g.setClip(0, 0, 320, 240);
                           break;
                        }
                     }
                  }

                  if (this.dialogText != null) {
                     // The skip label is drawn at the bottom right, 6 pixels from the edge.
                     drawOutlinedText(g,
                             this.dialogText,
                             320 - font.stringWidth(this.dialogText) - 3 * 2,
                             220, 20);
                  }
               }
            }

            if (this.dialogOpen) {
                drawDialog(g);
            }

            break;
         }

         // Equipment screen: hero number, level, HP, MP and experience bars, stats, the four
         // equipment slots and the highlighted slot's text.
         case 8: {
            clearScreen(g);
            if (this.gridImages != null && this.uiImages != null && this.digitImages != null && this.softkeyIcons != null && this.slotTexts != null) {
               int unit = this.selectedIndex;

               drawPanel(g, 0, 0, 320, 240, 1);

               drawPanel(g, 1, 0, 318, 25, 0);
               drawClipped(g, this.uiImages[3], 0, unit * 13, 40, 13, 5, 5);
               drawPanel(g, 120, 30, 194, 55, 0);
               drawClipped(g, this.uiImages[0], 0, 0, 26, 13, 120 + 12, 40);
               drawDigits(g, this.digitImages[0], padNumber(this.levels[unit], 4), 125, 65, 7, 0);
               g.setColor(16777215);
               g.drawString("#切换", 70, 3, 0);
               drawDigits(g, this.digitImages[0], padNumber(unit + 1, 4) + "/" + this.listCount, 120, 10, 7, 0);

               for(int i = 0; i < 3; ++i) {
                  drawClipped(g, this.uiImages[2], 0, i * 13, 27, 13, 5, 35 + i * 20);
               }

               drawDigits(g, this.digitImages[0], padNumber(this.heroHp[unit], 4) + "/" + this.heroMaxHp[unit], 40, 30, 7, 0);
               drawDigits(g, this.digitImages[0], padNumber(this.heroMp[unit], 4) + "/" + this.heroMaxMp[unit], 40, 50, 7, 0);
               drawDigits(g, this.digitImages[0], padNumber(this.heroExp[unit], 4) + "/" + this.expNeeded[unit], 40, 70, 7, 0);
               int[] hpColors = new int[]{16263231, 16226923, 16263231};
               int[] mpColors = new int[]{3517685, 3468788, 3517685};
               // heroMaxHp, heroMaxMp and expNeeded for this unit must be nonzero or the division throws;
               // heroHp 30 over heroMaxHp 120 fills 25 of 100
               drawBar(g, 70, 37, 40, this.heroHp[unit] * 100 / this.heroMaxHp[unit], hpColors);
               drawBar(g, 70, 37, 60, this.heroMp[unit] * 100 / this.heroMaxMp[unit], mpColors);
               // The experience bar fills to at most 90 of its 100 scale.
               drawBar(g, 70, 37, 80, this.heroExp[unit] * 90 / this.expNeeded[unit], mpColors);

               drawPanel(g, 6, 90, 308, 35, 0);

               for(int i = 0; i < 2; ++i) {
                  drawClipped(g, this.uiImages[1], 0, i * 13, 27, 13, 10, 92 + i * 15);
               }

               for(int i = 2; i < 4; ++i) {
                  drawClipped(g, this.uiImages[1], 0, i * 13, 27, 13, 80, 92 + (i - 2) * 15);
               }

               drawDigits(g, this.digitImages[0], padNumber(this.heroAttack[unit], 4), 45, 95, 7, 0);
               drawDigits(g, this.digitImages[0], padNumber(this.heroDefense[unit], 4), 45, 110, 7, 0);
               drawDigits(g, this.digitImages[0], padNumber(this.chargeRate[unit], 4), 120, 95, 7, 0);
               drawDigits(g, this.digitImages[0], padNumber(this.critRate[unit], 4), 120, 110, 7, 0);

               for(int i = 0; i < 4; ++i) {
                  drawPanel(g, 6 + i * 41, 130, 41, 25, 0);
                  if (i == this.equipSlot) {
                     drawGradientRect(g, 5848857, 15966997, 6 + i * 41 + 1, 131, 38, 10);
                     drawGradientRect(g, 15966997, 3681308, 6 + i * 41 + 1, 141, 38, 10);
                     drawClipped(g, this.uiImages[4], 0, i * 13, 26, 13, 13 + i * 41, 135);
                  }
               }

               drawPanel(g, 1, 160, 318, 80, 0);
               if (this.slotTexts[this.equipSlot] != null) {
                  drawWrappedText(g, this.slotTexts[this.equipSlot], 300, 10, 162, 16777215);
               }

               for(int i = 0; i < 4; ++i) {
                  if (this.uiImages1_1[i] != null) {
                     g.drawImage(this.uiImages1_1[i], 14 + i * 41, 130, 0);
                  }
               }

               switch (subMode) {
                  case 1:
                     drawEquipSelect(g);
               }

               if (this.softkeyIcons[0] != null) {
                  g.drawImage(this.softkeyIcons[0], 0, 224, 0);
               }

               if (this.softkeyIcons[1] != null) {
                  g.drawImage(this.softkeyIcons[1], 304, 224, 0);
               }
            }

            if (this.dialogOpen) {
               drawDialog(g);
            }
            break;
         }

        case 10:
            drawItemMenu(g);
            if (this.dialogOpen) {
               drawDialog(g);
            }
            break;

        case 21:
           this.paintSkills(g);
            if (this.dialogOpen) {
               drawDialog(g);
            }
            break;

        case 22:
           drawListMenu(g);
            if (this.dialogOpen) {
               drawDialog(g);
            }
            break;

         case 31:
         case 33:
         case 35:
         case 36:
         case 38:
         case 39:
         case 40: {
            clearScreen(g);
            // screen shake offset
            int shakeX = 0;
            int shakeY = 0;
            if (this.shaking) {
               if (this.shakeStrength > 0) {
                  // Java's remainder keeps the sign of nextInt, so each offset lies between
                  // -shakeStrength and shakeStrength; with shakeStrength 5 the range is -4..4, then
                  // -3..3 on the next frame
                  shakeX = this.random.nextInt() % this.shakeStrength;
                  shakeY = this.random.nextInt() % this.shakeStrength;
                  --this.shakeStrength;
               } else {
                  // the flag is only cleared on the first paint after shakeStrength reaches 0
                  this.shaking = false;
               }
            }

            if (this.battleBackground != null) {
               g.drawImage(this.battleBackground, shakeX + 0, shakeY + 0, 0);
            }

            if (this.battleIcons != null && this.digitImages != null && heroes != null) {
               try {
                  this.paintUnits(g);
               } catch (Exception ex) {
                  System.out.println("绘制战斗角色异常 paintUnits(g)" + ex);
               }

               if (this.battleIcons[2] != null) {
                  this.paintGauges(g);
               }

               // Bottom panel with key hints; the digits beside the hint icons are fixed.
               drawPanel(g, 0, 160, 320, 80, 1);
               int[] iconColumns = new int[3];
               iconColumns[0] = 4;
               iconColumns[2] = 2;
               if (this.battleIcons[0] != null && this.digitImages[0] != null) {
                  drawPanel(g, 267, 170, 18, 18, 0);
                  drawPanel(g, 267, 210, 18, 18, 0);
                  drawClipped(g, this.battleIcons[0], 13, 0, 13, 14, 270, 170);
                  drawClipped(g, this.battleIcons[0], 39, 0, 13, 14, 270, 210);
                  drawDigits(g, this.digitImages[0], padNumber(2, 1), 277, 180, 7, 0);
                  drawDigits(g, this.digitImages[0], padNumber(8, 1), 277, 220, 7, 0);

                  for(int i = 0; i < 3; ++i) {
                     drawPanel(g, 242 + i * 25, 190, 18, 18, 0);
                     drawClipped(g, this.battleIcons[0], iconColumns[i] * 13, 0, 13, 14, 242 + i * 25 + 3, 192);
                     drawDigits(g, this.digitImages[0], padNumber(i + 4, 1), 242 + i * 25 + 10, 202, 7, 0);
                  }
               }

               // Each hero's bars and numbers sit in a 120-pixel column, with status icons above.
               for(int i = 0; i < heroes.length; ++i) {
                  int barX = 10 + i * 120;
                  int[] hpColors = new int[]{16263231, 16226923, 16263231};
                  int[] mpColors = new int[]{3517685, 3468788, 3517685};
                  // bars and numbers are indexed by party slot, so heroHp, heroMaxHp, heroMp, heroMaxMp
                  // and unitImages need at least heroes.length entries, and heroMaxHp and heroMaxMp
                  // must be nonzero
                  drawBar(g, 50, barX, 206, this.heroHp[i] * 100 / this.heroMaxHp[i], hpColors);
                  drawBar(g, 50, barX, 226, this.heroMp[i] * 100 / this.heroMaxMp[i], mpColors);
                  drawDigits(g, this.digitImages[0], padNumber(this.heroHp[i], 4) + "/", barX - 5 - (i << 1), 196, 7, 0);
                  drawDigits(g, this.digitImages[0], padNumber(this.heroMaxHp[i], 4), barX + 28, 196, 7, 0);
                  drawDigits(g, this.digitImages[0], padNumber(this.heroMp[i], 4) + "/", barX - 5 - (i << 1), 216, 7, 0);
                  drawDigits(g, this.digitImages[0], padNumber(this.heroMaxMp[i], 4), barX + 28, 216, 7, 0);
                  if (this.unitImages[i] != null) {
                     g.drawImage(this.unitImages[i], 11 + i * 120, 180, 0);
                  }

                  // heroStatusTurns rows are per slot; columns STATUS_POISON (1), STATUS_FREEZE (2) and STATUS_SEAL (0)
                  // each show a 13-pixel icon when positive
                  if (heroStatusTurns[i][STATUS_POISON] > 0) {
                     drawClipped(g, this.battleIcons[1], 0, 0, 13, 13, 15 + i * 120, 165);
                  }

                  if (heroStatusTurns[i][STATUS_FREEZE] > 0) {
                     drawClipped(g, this.battleIcons[1], 13, 0, 13, 13, 30 + i * 120, 165);
                  }

                  if (heroStatusTurns[i][STATUS_SEAL] > 0) {
                     drawClipped(g, this.battleIcons[1], 26, 0, 13, 13, 45 + i * 120, 165);
                  }
               }

               // The skill list and item list show only in their list phase, while targetIndex is
               // -1.
               if (stage == 36 && this.targetIndex == -1) {
                  this.paintItemList(g);
               }

               if (stage == 38 && this.targetIndex == -1) {
                  drawUseItemList(g);
               }

               if (stage == 39) {
                  drawBuyList(g);
               }

               if (this.dialogOpen) {
                  drawDialog(g);
               }
               break;
            }

            g.setClip(0, 0, 320, 240);
            return;
         }

         case 43:
            clearScreen(g);
            if (this.dialogOpen) {
               drawDialog(g);
            }
            break;
         case 65:
            clearScreen(g);
            break;
      }

      switch (stage) {
         case 6:
            paintDialog(g);
            break;
         case 7:
            if (this.listTexts != null && this.listIds != null && this.cornerImage != null) {
               drawPlainList(g);
               drawCorners(g, this.listX + 1, this.listY, this.listWidth, this.listRowHeight * this.listSize);
            }
            break;
         case 9:
            paintMarker(g);
            break;
         case 11:
            paintList(g);
      }

      switch (stage) {
         case 12:
            drawDialog(g);
            break;
      }

      g.setClip(0, 0, 320, 240);
   }
	private int[] extraValues;

	/**
	 * Key events only record state; update reads it once per frame after KeyState.latchFrame.
	 */
	protected final void keyPressed(int keyCode) {
		KeyState.onKeyDown(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		KeyState.onKeyUp(keyCode);
	}

	/**
	 * Builds the five-entry system menu for stage 22; ids 0 to 4 match the cases of
	 * handleMenuSelect state 0.
	 */
	private void initMainMenu() {
		clearList();
		clearLocalImageCache();
		int[] index = {0, 1, 2, 3, 4};
		String[] label = {"保存进度", "读取进度", "音乐设置", "游戏帮助", "返回菜单"};
		softkeyIcons = new Image[2];
		softkeyIcons[1] = GameCanvas.globalResources.loadImage("/x.png");
		initList(index, 100, 57, 120, 25, 5);
		for (int i = 0; i < listSize; i++) {
			listIds[i] = index[i];
			listTexts[i] = label[index[i]];
		}
		menuConfirmed = false;
		subMode = 0;
	}

	/**
	 * System menu for stage 22. State 0 moves the list and opens a choice menu from getMenuChoices
	 * for save, load, music and return to title, or the help text; state 1 acts on the answer;
	 * state 2 runs the help text.
	 */
	private void handleMenuSelect(int state) {
		int select;
		switch (state) {
		case 0: {
			if (KeyState.isPressed(8448)) {
				moveSelection(0);
			} else if (KeyState.isPressed(4100)) {
				moveSelection(1);
			} else if (KeyState.isPressed(131072)) {
				resetMenu();
				clearList();
				clearImages();
				openMainMenu();
			} else if (KeyState.isPressed(262176) && listIds != null) {
				switch (listIds[selectedRow]) {
				case 0:
					initMenu(GameCanvas.getMenuChoices(2));
					subMode = 1;
					break;
				case 1:
					initMenu(GameCanvas.getMenuChoices(3));
					subMode = 1;
					break;
				case 2:
					initMenu(GameCanvas.getMenuChoices(5));
					subMode = 1;
					break;
				case 3:
					openHelp(0);
					subMode = 2;
					break;
				case 4:
					initMenu(GameCanvas.getMenuChoices(4));
					subMode = 1;
					break;
				}
			}
			break;
		}
		case 1:
			// updateMenu returns -1 until a choice is made; 0 and 1 are the first and second
			// choices.
			if ((select = updateMenu()) != -1) {
				if (listIds != null) {
					switch (select) {
					case 0:
						switch (listIds[selectedRow]) {
						// For the music entry the first choice mutes; the second choice sets
						// volume 40 below.
						case 2:
							musicPlayer.setVolume(0);
							break;
						}
						break;
					case 1:
						switch (listIds[selectedRow]) {
						case 0: {
							try {
								ByteArrayOutputStream barr = new ByteArrayOutputStream();
								DataOutputStream d = new DataOutputStream(barr);
								// Save layout, in order: one-byte variable count and the ints,
								// scroll and cursor shorts, facing byte, buffer bytes, item
								// counts, scene and script names as length-prefixed bytes, gold,
								// party size, inventory, then two hero records. loadGame reads the
								// same order.
								d.write(varCount);
								for (int i = 0; i < varCount; i++) {
									d.writeInt(varValues[i]);
								}
								int x = cursor.getX();
								int y = cursor.getY();
								int direction = cursor.getFacing();
								d.writeShort(scrollX);
								d.writeShort(scrollY);
								d.writeShort(x);
								d.writeShort(y);
								d.writeByte(direction);
								for (int i = 0; i < buffer.length; i++) {
									d.writeByte(buffer[i]);
								}
								for (int i = 0; i < itemCount; i++) {
									d.writeByte(itemCounts[i]);
								}
								// The length is one byte that loadGame reads back signed, so a
								// name must fit in 127 bytes.
								d.writeByte(savedSceneName.getBytes().length);
								d.write(savedSceneName.getBytes());
								d.writeByte(sceneScriptName.getBytes().length);
								d.write(sceneScriptName.getBytes());
								d.writeInt(gold);
								d.writeByte(listCount);
								for (int i = 0; i < 15; i++) {
									for (int j = 0; j < 17; j++) {
										d.writeInt(inventory[i][j]);
									}
								}
								for (int i = 0; i < 2; i++) {
									for (int k = 0; k < 14; k++) {
										d.write(skillLevels[i][k]);
									}
									for (int l = 0; l < 4; l++) {
										for (int m = 0; m < 17; m++) {
											d.writeInt(equipped[i][l][m]);
										}
									}
									for (int n = 0; n < 14; n++) {
										d.writeByte(skillIds[i][n]);
									}
									d.writeByte(lastSkillSlot[i]);
									// The level, critRate and statusImmunity values are stored as one byte
									// each and wrap above 255, unlike the int fields that follow.
									d.writeByte(levels[i]);
									d.writeByte(critRate[i]);
									d.writeByte(statusImmunity[i]);
									d.writeInt(heroExp[i]);
									d.writeInt(expNeeded[i]);
									d.writeInt(heroHp[i]);
									d.writeInt(heroMaxHp[i]);
									d.writeInt(heroMp[i]);
									d.writeInt(heroMaxMp[i]);
									d.writeInt(chargeRate[i]);
									d.writeInt(chargeLimit[i]);
									d.writeInt(heroAttack[i]);
									d.writeInt(heroDefense[i]);
									d.writeInt(skillPoints[i]);
									d.writeBoolean(defeated[i]);
								}
								// Recreate the save record from scratch, once the new record is
								// built, so a failure while building keeps the old save.
								RecordStore.openRecordStore("N73RPG", true).closeRecordStore();
								RecordStore.deleteRecordStore("N73RPG");
								RecordStore r2 = RecordStore.openRecordStore("N73RPG", true);
								byte[] buff = barr.toByteArray();
								try {
									r2.addRecord(buff, 0, buff.length);
								} finally {
									r2.closeRecordStore();
								}
								barr.close();
								d.close();
								showMessageTimer("保存完毕", 2000);
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
						break;
						case 1:
							if (hasSave()) {
								// Loading from the menu frees the scene and reruns initGame with
								// restoringSave set, which reads the save.
								stage = -1;
								release(1);
								initGame(true);
							} else {
								showMessageTimer("无存档", 2000);
							}
							break;
						case 2:
							musicPlayer.setVolume(40);
							break;
						case 4:
							// Return to the title.
							release(0);
							break;
						}
						break;
					}
				}
				subMode = 0;
			}
			break;
		case 2:
			if (KeyState.isPressed(131072)) {
				closeHelp();
				subMode = 0;
			} else {
				updateHelp();
				// A textState of 4 also closes the help.
				if (textState == 4) {
					closeHelp();
					subMode = 0;
				}
			}
			break;
		}
	}

	/**
	 * Skills screen input. The arrow keys move to the neighbouring skill named by attributes 1 to
	 * 4 (up, down, left, right), but only to learned skills. Confirm spends one point to raise the
	 * highlighted skill up to skill value 3, and may unlock further skills, which are added on the
	 * next frame.
	 */
	private void handleSkillUpgrade(int subState) {
		switch (subState) {
		case 0: {
			// A skill unlocked by the previous upgrade is added at level 1 with a notice, and its
			// icon loaded.
			if (animating) {
				addSkill(selectedIndex, hoverX, 1, true);
				loadSkillIcon(selectedIndex, lastSkillSlot[selectedIndex]);
				animating = false;
				return;
			}
			if (confirmed2) {
				addSkill(selectedIndex, hoverY, 1, true);
				loadSkillIcon(selectedIndex, lastSkillSlot[selectedIndex]);
				confirmed2 = false;
				return;
			}
			int nextSkillId = -1;
			if (KeyState.isPressed(16400)) {
				nextSkillId = skillAttrValue(selectedSkill, 3);
			}
			if (KeyState.isPressed(4100)) {
				nextSkillId = skillAttrValue(selectedSkill, 1);
			}
			if (KeyState.isPressed(8448)) {
				nextSkillId = skillAttrValue(selectedSkill, 2);
			}
			if (KeyState.isPressed(32832)) {
				nextSkillId = skillAttrValue(selectedSkill, 4);
			}
			if (nextSkillId != -1) {
				if (indexOfSkill(selectedIndex, nextSkillId) == -1) {
					showMessageTimer("未开启", 1000);
					return;
				}
				selectedSkill = nextSkillId;
			}
			if (selectedSkill != -1 && KeyState.isPressed(262176)) {
				// skillPoints is spent here as upgrade points, one point per level.
				if (skillPoints[selectedIndex] <= 0) {
					showMessageTimer("点数不足", 1000);
					return;
				}
				int num;
				if ((num = indexOfSkill(selectedIndex, selectedSkill)) != -1) {
					if (skillLevels[selectedIndex][num] < skillValue(selectedSkill, 3)) {
						skillLevels[selectedIndex][num]++;
						skillPoints[selectedIndex]--;
						int skillId = selectedSkill;
						int effect;
						// Effect kind 1 skills raise stats on each upgrade: max HP by
						// randomRange(10, 21), max MP by (10, 15), attack, defense and charge rate
						// by (5, 15), each when the matching skill value 11 to 15 is nonzero.
						if ((effect = skillValue(skillId, 9)) == 1) {
							int target2 = selectedIndex;
							int skillref1 = selectedSkill;
							if (skillValue(skillref1, 11) != 0) {
								// These bonuses are rolled again on each upgrade and raise only
								// the maximums, not heroHp or heroMp.
								heroMaxHp[target2] += randomRange(10, 20 + 1);
							}
							if (skillValue(skillref1, 12) != 0) {
								heroMaxMp[target2] += randomRange(10, 14 + 1);
							}
							if (skillValue(skillref1, 13) != 0) {
								heroAttack[target2] += randomRange(5, 14 + 1);
							}
							if (skillValue(skillref1, 14) != 0) {
								heroDefense[target2] += randomRange(5, 14 + 1);
							}
							if (skillValue(skillref1, 15) != 0) {
								chargeRate[target2] += randomRange(5, 14 + 1);
							}
						}
						// Attribute 7 is the unlock count: 0 none, 1 the skill in attribute 9 once
						// the level reaches attribute 8, 2 also the skill in attribute 11 at
						// attribute 10.
						switch (skillAttrValue(selectedSkill, 7)) {
							case 0:
								showMessageTimer("等级提高", 1000);
								return;
							case 1: { 
								if (skillLevels[selectedIndex][num] >= skillAttrValue(selectedSkill, 8)) {
									int skillref = skillAttrValue(selectedSkill, 9);
									if (indexOfSkill(selectedIndex, skillref) == -1) {
										hoverX = skillref;
										animating = true;
									}
								}
								showMessageTimer("等级提高", 1000);
								return;
							}
							case 2: { 
								if (skillLevels[selectedIndex][num] >= skillAttrValue(selectedSkill, 8)) {
									int skillref = skillAttrValue(selectedSkill, 9);
									if (indexOfSkill(selectedIndex, skillref) == -1) {
										hoverX = skillref;
										animating = true;
									}
								}
								if (skillLevels[selectedIndex][num] >= skillAttrValue(selectedSkill, 10)) {
									int skillref = skillAttrValue(selectedSkill, 11);
									if (indexOfSkill(selectedIndex, skillref) == -1) {
										hoverY = skillref;
										confirmed2 = true;
									}
								}
								showMessageTimer("等级提高", 1000);
								return;
							}
						}
					} else {
						showMessageTimer("等级已最高", 1000);
					}
					return;
				}
			} else {
				return;
			}
		}
		}
	}

	/**
	 * Item screen, stage 10. State 0 moves the list; confirm on an item reads its target and
	 * effect and opens a panel to choose a party member. State 1 grows the panel, lets a member be
	 * chosen and, once the panel has closed after a confirm, applies the item.
	 */
	private void handleItemScreen(int subState) {
		switch (subState) {
		case 0:
			if (needsRefresh) {
				loadItemList();
				needsRefresh = false;
			} else if (KeyState.isPressed(8448)) {
				moveSelection(0);
			} else if (KeyState.isPressed(4100)) {
				moveSelection(1);
			} else if (KeyState.isPressed(262176)) {
				if (listIds == null) {
					showMessageTimer("无物品 请@0返回", 1000);
				} else {
					int topRow = listIds[selectedRow];
					// Only a held item sets the target flags; the panel opens either way.
					if (topRow >= 0 && itemCounts[topRow] > 0) {
						areaAttack = false;
						canReviveTarget = false;
						targetKind = drugValue(topRow, 3);
						effectKind = drugValue(topRow, 2);
						if (targetKind == 1 || targetKind == 3) {
							areaAttack = true;
						}
						if (effectKind == 1) {
							canReviveTarget = true;
						}
						selectedIndex = 0;
					}
					int height = listCount * 25;
					dialogIndex = -1;
					startPanelOpen(10, 90, 155, height, 50, 0, height);
					subMode = 1;
				}
			} else if (KeyState.isPressed(131072)) {
				resetMenu();
				clearList();
				clearLocalImageCache();
				clearImages();
				openMainMenu();
			}
			break;
		case 1:
			// Once growRect returns true, a panel still marked panelOpening starts taking input;
			// otherwise the closed panel's result is applied.
			if (dialogIndex == -1 && growRect(widthStep, heightStep, rectW, rectH)) {
				if (!panelOpening) {
					if (menuConfirmed) {
						int topRow = listIds[selectedRow];
						int idx = selectedIndex;
						int index = topRow;
						int[] hp = new int[2];
						int[] mp = new int[2];
						String msg = null;
						if (areaAttack) {
							for (int i = 0; i < listCount; i++) {
								if (effectKind == 0) {
									// Healing is a percentage of the maximum. For example, heroHp
									// 200 with a value of 30 gives 60.
									hp[i] = heroMaxHp[i] * drugValue(index, 4) / 100;
									mp[i] = heroMaxMp[i] * drugValue(index, 5) / 100;
								}
								if (effectKind == 1) {
									if (defeated[i]) {
										defeated[i] = false;
									}
									// Revive brings the hero back with a quarter of max HP.
									hp[i] = heroMaxHp[i] >> 2;
								}
								msg = "@0全体#回复成功";
								addHp(i, hp[i]);
								addMp(i, mp[i]);
							}
						} else {
							if (effectKind == 0) {
								hp[idx] = heroMaxHp[idx] * drugValue(index, 4) / 100;
								mp[idx] = heroMaxMp[idx] * drugValue(index, 5) / 100;
							}
							if (effectKind == 1) {
								if (defeated[idx]) {
									defeated[idx] = false;
								}
								hp[idx] = heroMaxHp[idx] >> 2;
							}
							String[] names = {"君昊", "晨星"};
							msg = new StringBuffer("回复@0").append(names[idx]).append("#成功").toString();
							addHp(idx, hp[idx]);
							addMp(idx, mp[idx]);
						}
						if (msg == null || msg.length() == 0) {
							msg = "回复失败";
						} else {
							// A used item is taken from the bag; needsRefresh rebuilds the list
							// once it runs out.
							itemCounts[index]--;
						}
						if (itemCounts[listIds[selectedRow]] <= 0) {
							needsRefresh = true;
						}
						showMessageTimer(msg, 2000);
					}
					areaAttack = false;
					canReviveTarget = false;
					menuConfirmed = false;
					subMode = 0;
				} else {
					dialogIndex = 0;
				}
			}

			if (dialogIndex != -1) {
				if (KeyState.isPressed(8448)) {
					// Selection wraps over the party: with 2 members, 1 + 1 wraps to 0.
					selectedIndex = (selectedIndex + 1 + listCount) % listCount;
				} else if (KeyState.isPressed(4100)) {
					selectedIndex = (selectedIndex - 1 + listCount) % listCount;
				} else if (KeyState.isPressed(131072)) {
					areaAttack = false;
					canReviveTarget = false;
					menuConfirmed = false;
					startPanelClose(rectX, rectY, rectW, rectH, stepSize);
					dialogIndex = -1;
				} else if (KeyState.isPressed(262176)) {
					menuConfirmed = true;
					startPanelClose(rectX, rectY, rectW, rectH, stepSize);
					dialogIndex = -1;
				}
			}
			break;
		}
	}

	/**
	 * Clamps HP to the range 1 to heroMaxHp, so no amount can bring a hero to 0 here. For example,
	 * 180 + 50 with a maximum of 200 gives 200.
	 */
	private void addHp(int idx, int hp) {
		heroHp[idx] += hp;
		if (heroHp[idx] > heroMaxHp[idx]) {
			heroHp[idx] = heroMaxHp[idx];
		}
		if (heroHp[idx] <= 0) {
			heroHp[idx] = 1;
		}
	}

	/**
	 * Same clamp as addHp for MP: 1 to heroMaxMp.
	 */
	private void addMp(int idx, int mp) {
		heroMp[idx] += mp;
		if (heroMp[idx] > heroMaxMp[idx]) {
			heroMp[idx] = heroMaxMp[idx];
		}
		if (heroMp[idx] <= 0) {
			heroMp[idx] = 1;
		}
	}

	/**
	 * Equipment screen, stage 8. State 0 picks a slot with left and right, the next hero with key
	 * 1024 and opens the choice list with confirm. State 1 equips the chosen row or, for a
	 * negative id, moves the worn item into the first empty inventory row.
	 */
	private void handleEquipScreen(int subState) {
		switch (subState) {
		case 0:
			if (KeyState.isPressed(16400)) {
				equipSlot = (equipSlot - 1 + 4) % 4;
			} else if (KeyState.isPressed(32832)) {
				equipSlot = (equipSlot + 1 + 4) % 4;
			} else if (KeyState.isPressed(1024)) {
				equipSlot = 0;
				selectedIndex = (selectedIndex + 1 + listCount) % listCount;
				for (int i = 0; i < 4; i++) {
					loadEquipSlot(selectedIndex, i);
				}
			} else if (KeyState.isPressed(262176)) {
				openEquipSelect(selectedIndex, equipSlot);
			} else if (KeyState.isPressed(131072)) {
				resetMenu();
				clearList();
				clearImages();
				openMainMenu();
			}
			break;
		case 1: {
			if (KeyState.isPressed(131072)) {
				clearList();
				subMode = 0;
			}

			else if (KeyState.isPressed(8448)) {
				moveSelection(0);
			}

			else if (KeyState.isPressed(4100)) {
				moveSelection(1);
			}

			else if (KeyState.isPressed(262176)) {
				if (listIds[selectedRow] < 0) {
					for (int i = 0; i < inventory.length; i++) {
						if (inventory[i][0] < 0) {
							inventory[i] = swapEquip(selectedIndex, equipSlot, inventory[i]);
							equipMsg = "装备已卸下";
							break;
						}
					}
				} else {
					// Column 6 of 1 marks a level requirement held in column 7; equipping fails
					// with a message when the hero is below it.
					int value = inventory[listIds[selectedRow]][6];
					switch (value) {
					case 1:
						if (levels[selectedIndex] < inventory[listIds[selectedRow]][7]) {
							equipMsg = "级别不够 无法装备";
							showMessageTimer(equipMsg, 1000);
							equipMsg = null;
							return;
						}
						break;
					}
					// The worn item returned by swapEquip goes into the inventory row the new one
					// came from.
					inventory[listIds[selectedRow]] = swapEquip(selectedIndex, equipSlot,
							inventory[listIds[selectedRow]]);
					equipMsg = "装备成功";
				}
				loadEquipSlot(selectedIndex, equipSlot);
				showMessageTimer(equipMsg, 1000);
				equipMsg = null;
				clearList();
				subMode = 0;
			}
		}
			break;
		}
	}

	/**
	 * Replaces the item in a slot and adjusts stats: columns 8 to 14 of the old row are subtracted
	 * and those of the new row added (max HP, max MP, attack, defense, charge rate, crit, status
	 * protection). Current HP and MP are left alone. Returns the old row for the caller to store.
	 */
	private int[] swapEquip(int idx, int subState, int[] eq) {
		// 卸下装备
		heroMaxHp[idx] -= equipped[idx][subState][8];

		heroMaxMp[idx] -= equipped[idx][subState][9];

		heroAttack[idx] -= equipped[idx][subState][10];

		heroDefense[idx] -= equipped[idx][subState][11];

		chargeRate[idx] -= equipped[idx][subState][12];
		critRate[idx] -= equipped[idx][subState][13];
		statusImmunity[idx] -= equipped[idx][subState][14];

		// 装备上装备
		heroMaxHp[idx] += eq[8];

		heroMaxMp[idx] += eq[9];

		heroAttack[idx] += eq[10];

		heroDefense[idx] += eq[11];

		chargeRate[idx] += eq[12];

		critRate[idx] += eq[13];

		statusImmunity[idx] += eq[14];

		// 用于交换装备
		int[] temp = equipped[idx][subState];

		equipped[idx][subState] = eq;

		return temp;
	}

	private void popQueue() {
		// The queue must not be empty. Slot 0 holds an index into heroes, while heroBusy and
		// heroWaitCounter are keyed by that hero's id, not by its queue position.
		heroes[actionQueue[0]].selected = false; 
		activeHeroIdx=actionQueue[0];          
		heroBusy[heroes[actionQueue[0]].typeId]=true;
		heroWaitCounter[heroes[actionQueue[0]].typeId] = 0; 
		// Entries shift down by one. The copy reads actionQueue[actionTail], so the array needs room at
		// that index; -1 marks the freed slot.
		for (int i = 0; i < actionTail; i++) {
			actionQueue[i] = actionQueue[i + 1];
		}
		actionQueue[actionTail] = -1;
		actionTail--;
	}
    /**
     * Tile index the cursor stood on at the last movePlayer call, so a tile message shows on
     * entering a tile and not again while standing on it.
     */
    private int count;

    /**
     * Handles one frame of held movement: turn, tile message, move or slide around an obstacle,
     * record a bumped unit, then roll for an encounter.
     */
    private void movePlayer(int dir) {
        bumpedUnit = -1;
        cursor.startWalking(dir);
        int x = cursor.getX() + cursor.anchorX;
        int y = cursor.getY() + cursor.anchorY;
        // The tile under the centre of the cursor's box decides the tile message.
        int tile = tileIndexAt(x + cursor.frameWidth / 2, y + cursor.frameHeight / 2);
        int pData2;
        if ((pData2 = findTileMessage(tile)) != -1
                && count != tile
                && super.screenState == 5) {
            cursor.standFacing(dir);
            showTimedMessage(tileMessages[pData2], 0);
            setState(3);
        }
        count = tile;
        if (canMoveMover(cursor, dir)) {
            cursor.moveInDirection(dir);
            if (bumpedUnit == -1 && markerImage != null) {
                markerImage = null;
            }
        } else {
            // Blocked: try to slide sideways around the obstacle.
            int dir0 = dir;
            int cbox = cursor.getX() + cursor.anchorX;
            int cboy = cursor.getY() + cursor.anchorY;
            int boxX = cbox + (cursor.frameWidth >> 1);
            int boxY = cboy + (cursor.frameHeight >> 1);
            int cbox2 = cbox + cursor.frameWidth;
            int cboy2 = cboy + cursor.frameHeight;
            int speed = cursor.moveStep;

            switch (dir0) {
                case 1: // Up
                    // Skips the probes near the map edge (mapCols << 4 is the map width in
                    // pixels), so the side probes never fall outside the map.
                    if (boxX - 16 <= 0 || cboy - cursor.moveStep <= 0 || boxX + 16 >= (mapCols << 4)) {
                        break;
                    }
                    // Three probes one step ahead, at the box centre and 16 pixels to each side,
                    // decide the slide: open on one side only moves toward it, open only in the
                    // middle slides toward the tile centre, blocked only in the middle slides away
                    // from it.
                    boolean up = isPassable(tileIndexAt(boxX - 16, cboy - cursor.moveStep));
                    boolean m_p = isPassable(tileIndexAt(boxX, cboy - cursor.moveStep));
                    boolean up2 = isPassable(tileIndexAt(boxX + 16, cboy - cursor.moveStep));
                    if (!up && !m_p && !up2) {
                        // fully blocked, no sidestep
                    } else if ((up && !m_p && !up2) || (up && m_p && !up2)) {
                        if (canMoveMover(cursor, 3))
                            cursor.moveInDirection(3);
                    } else if ((!up && m_p && up2) || (!up && !m_p && up2)) {
                        if (canMoveMover(cursor, 4))
                            cursor.moveInDirection(4);
                    } else if (!up && m_p && !up2) {
                        int half = boxX / 16;
                        // With boxX 37, the tile centre is 40 and pos is -3.
                        int center = (half << 4) + 8;
                        int pos = boxX - center;
                        if (pos < 0) {
                            if (canMoveMover(cursor, 4))
                                cursor.moveInDirection(4);
                        } else {
                            if (canMoveMover(cursor, 3))
                                cursor.moveInDirection(3);
                        }
                    } else if (up && !m_p && up2) {
                        int half = boxX / 16;
                        int center = (half << 4) + 8;
                        int pos = boxX - center;
                        if (pos < 0) {
                            if (canMoveMover(cursor, 3))
                                cursor.moveInDirection(3);
                        } else {
                            if (canMoveMover(cursor, 4))
                                cursor.moveInDirection(4);
                        }
                    }
                    break;
                case 2: // Down
                    if (boxX - 16 <= 0 || cboy2 + cursor.moveStep >= (mapRows << 4) || boxX + 16 >= (mapCols << 4)) {
                        break;
                    }
                    // Same three-probe slide for moving down, probing one step below the box.
                    boolean dn = isPassable(tileIndexAt(boxX - 16, cboy2 + cursor.moveStep));
                    boolean c_p = isPassable(tileIndexAt(boxX, cboy2 + cursor.moveStep));
                    boolean dn2 = isPassable(tileIndexAt(boxX + 16, cboy2 + cursor.moveStep));
                    if (!dn && !c_p && !dn2) {
                        // fully blocked, no sidestep
                    } else if ((dn && !c_p && !dn2) || (dn && c_p && !dn2)) {
                        if (canMoveMover(cursor, 3))
                            cursor.moveInDirection(3);
                    } else if ((!dn && c_p && dn2) || (!dn && !c_p && dn2)) {
                        if (canMoveMover(cursor, 4))
                            cursor.moveInDirection(4);
                    } else if (!dn && c_p && !dn2) {
                        int num1_4 = boxX / 16;
                        int num3 = (num1_4 << 4) + 8;
                        int num4 = boxX - num3;
                        if (num4 < 0) {
                            if (canMoveMover(cursor, 4))
                                cursor.moveInDirection(4);
                        } else {
                            if (canMoveMover(cursor, 3))
                                cursor.moveInDirection(3);
                        }
                    } else if (dn && !c_p && dn2) {
                        int num1_4 = boxX / 16;
                        int num3 = (num1_4 << 4) + 8;
                        int num4 = boxX - num3;
                        if (num4 < 0) {
                            if (canMoveMover(cursor, 3))
                                cursor.moveInDirection(3);
                        } else {
                            if (canMoveMover(cursor, 4))
                                cursor.moveInDirection(4);
                        }
                    }
                    break;
                case 3: // Left
                    if (cbox - cursor.moveStep <= 0 || boxY - 16 <= 0 || boxY + 16 >= (mapRows << 4)) {
                        break;
                    }
                    // Same slide for moving left, probing one step left at the centre and 16
                    // pixels above and below.
                    boolean lt = isPassable(tileIndexAt(cbox - cursor.moveStep, boxY - 16));
                    boolean m_p2 = isPassable(tileIndexAt(cbox - cursor.moveStep, boxY));
                    boolean lt2 = isPassable(tileIndexAt(cbox - cursor.moveStep, boxY + 16));
                    if (!lt && !m_p2 && !lt2) {
                        // fully blocked, no sidestep
                    } else if ((lt && !m_p2 && !lt2) || (lt && m_p2 && !lt2)) {
                        if (canMoveMover(cursor, 1))
                            cursor.moveInDirection(1);
                    } else if ((!lt && m_p2 && lt2) || (!lt && !m_p2 && lt2)) {
                        if (canMoveMover(cursor, 2))
                            cursor.moveInDirection(2);
                    } else if (!lt && m_p2 && !lt2) {
                        int num4 = boxY / 16;
                        int num6 = (num4 << 4) + 8;
                        int num7 = boxY - num6;
                        if (num7 < 0) {
                            if (canMoveMover(cursor, 2))
                                cursor.moveInDirection(2);
                        } else {
                            if (canMoveMover(cursor, 1))
                                cursor.moveInDirection(1);
                        }
                    } else if (lt && !m_p2 && lt2) {
                        int num4 = boxY / 16;
                        int num6 = (num4 << 4) + 8;
                        int num7 = boxY - num6;
                        if (num7 < 0) {
                            if (canMoveMover(cursor, 1))
                                cursor.moveInDirection(1);
                        } else {
                            if (canMoveMover(cursor, 2))
                                cursor.moveInDirection(2);
                        }
                    }
                    break;
                case 4: // Right
                    if (boxY - 16 <= 0 || cbox2 + cursor.moveStep >= (mapCols << 4) || boxY + 16 >= (mapRows << 4)) {
                        break;
                    }
                    // Same slide for moving right, probing one step past the right edge.
                    boolean rt = isPassable(tileIndexAt(cbox2 + cursor.moveStep, boxY - 16));
                    boolean m_p3 = isPassable(tileIndexAt(cbox2 + cursor.moveStep, boxY));
                    boolean rt2 = isPassable(tileIndexAt(cbox2 + cursor.moveStep, boxY + 16));
                    if (!rt && !m_p3 && !rt2) {
                        break;
                    } else if ((rt && !m_p3 && !rt2) || (rt && m_p3 && !rt2)) {
                        if (canMoveMover(cursor, 1))
                            cursor.moveInDirection(1);
                        break;
                    } else if ((!rt && m_p3 && rt2) || (!rt && !m_p3 && rt2)) {
                        if (canMoveMover(cursor, 2))
                            cursor.moveInDirection(2);
                        break;
                    } else if (!rt && m_p3 && !rt2) {
                        int num4 = boxY / 16;
                        int num6 = (num4 << 4) + 8;
                        int num7 = boxY - num6;
                        if (num7 < 0) {
                            if (canMoveMover(cursor, 2))
                                cursor.moveInDirection(2);
                        } else {
                            if (canMoveMover(cursor, 1))
                                cursor.moveInDirection(1);
                        }
                    } else if (rt && !m_p3 && rt2) {
                        int num4 = boxY / 16;
                        int num6 = (num4 << 4) + 8;
                        int num7 = boxY - num6;
                        if (num7 < 0) {
                            if (canMoveMover(cursor, 1))
                                cursor.moveInDirection(1);
                        } else {
                            if (canMoveMover(cursor, 2))
                                cursor.moveInDirection(2);
                        }
                    }
                    break;
            }
            // moveStep is written back to the value read before the slide.
            cursor.moveStep = (byte) speed;
            // A bumped unit that is not a chest gets the marker, and a movable one stops, keeping
            // its facing.
            if (bumpedUnit != -1) {
                Actor unit;
                if (!(unit = getUnit(bumpedUnit)).isChest) {
                    placeMarker(unit);
                    if (unit.isMovable()) {
                        unit.standFacing(unit.getFacing());
                    }
                }
                System.gc();
            }
        }
        stepsSinceEncounter++;
        // Random encounter once enough steps have been taken.
        if (encountersOn && stepsSinceEncounter > encounterMinSteps && encounterChance >= Math.abs(super.random.nextInt() % 100) + 1) {
            try {
                cursor.standFacing(dir);
                stepsSinceEncounter = 0;
                if (super.screenState != 5) {
                    return;
                }
                startBattle(-1);
                return;
            } catch (Exception e) {
                System.out.println(new StringBuffer("遇敌的时候出错").append(e).toString());
                return;
            }
        }
    }

    /**
     * Tests whether mover can advance one speed step in dir. num1/num2 is the moved collision box,
     * and x2/y2 is the moved sprite origin. Has a side effect: when mover is the player and it hits a
     * unit, the unit's index goes into bumpedUnit.
     */
    private boolean canMoveMover(Actor mover, int dir) {
        int num1 = mover.getX() + mover.anchorX;
        int num2 = mover.getY() + mover.anchorY;
        int x2 = mover.getX();
        int y2 = mover.getY();
        switch (dir) {
            case 1:
                num2 -= mover.moveStep;
                y2 -= mover.moveStep;
                break;
            case 2:
                num2 += mover.moveStep;
                y2 += mover.moveStep;
                break;
            case 3:
                num1 -= mover.moveStep;
                x2 -= mover.moveStep;
                break;
            case 4:
                num1 += mover.moveStep;
                x2 += mover.moveStep;
                break;
        }
        // The moved origin must stay inside the map: x and y above 0, and x plus half the width
        // and y plus the height below the map size, 320 pixels for a 20-column map.
        if (x2 <= 0 || y2 <= 0 || x2 + mover.frameWidth / 2 >= (mapCols << 4) || y2 + mover.frameHeight >= (mapRows << 4)) {
            return false;
        }
        // Nine points of the moved box, its corners, edge midpoints and centre, must all lie on
        // passable tiles.
        if (!isPassable(tileIndexAt(num1 + mover.frameWidth / 2, num2))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1 + mover.frameWidth / 2, num2 + mover.frameHeight))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1, num2 + mover.frameHeight / 2))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1 + mover.frameWidth, num2 + mover.frameHeight / 2))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1, num2))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1 + mover.frameWidth, num2))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1 + mover.frameWidth, num2 + mover.frameHeight))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1, num2 + mover.frameHeight))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1 + mover.frameWidth / 2, num2 + mover.frameHeight / 2))) {
            return false;
        }
        boolean res = true;
        // Then the five probe points, corners and centre, are tested against each other unit in
        // view; every branch that finds one returns false, and only the cursor's case records
        // bumpedUnit.
        for (int i = 0; i < units.size(); i++) {
            Actor other = (Actor) units.elementAt(i);
            if (other.equals(mover)) {
                continue;
            }
            if (isOverlapping((Actor) units.elementAt(i))) {
                Actor unit = (Actor) units.elementAt(i);
                if (unit.containsPoint(num1, num2)) {
                    res = false;
                } else if (unit.containsPoint(num1 + mover.frameWidth, num2)) {
                    res = false;
                } else if (unit.containsPoint(num1, num2 + mover.frameHeight)) {
                    res = false;
                } else if (unit.containsPoint(num1 + mover.frameWidth, num2 + mover.frameHeight)) {
                    res = false;
                } else if (unit.containsPoint(num1 + mover.frameWidth / 2, num2 + mover.frameHeight / 2)) {
                    res = false;
                }
                if (!res) {
                    // A unit of kind 2 blocks without being recorded in bumpedUnit.
                    if (unit.getKind() == 2) {
                        return false;
                    }
                    if (!mover.equals(cursor) && i == 0 && super.screenState == 5) {
                        return false;
                    }
                    if (mover.equals(cursor)) {
                        // remember which unit the cursor bumped into
                        bumpedUnit = i;
                        return false;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires tile inside the map and a tileMap value of at least 1. tileMap values are 1-based
     * tile types, and any positive tileBlocked entry for the type makes the tile solid.
     */
    private boolean isPassable(int tile) {
        int num1 = tile / mapCols;
        int num2 = tile % mapCols;
        num1 = tileMap[num1][num2] - 1;
        if (tileBlocked[num1] > 0) {
            return false;
        }
        return true;
    }

    /**
     * messageTiles and tileMessages are parallel arrays. Returns the first index whose messageTiles entry matches and
     * that has a line, or -1 if none does.
     */
    private int findTileMessage(int tgtId) {
        for (int i = 0; i < messageTiles.length; i++) {
            if (tgtId == messageTiles[i] && tileMessages[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Row-major tile index. With 16×16 tiles and mapCols 20, the point (40, 50) is row 3, column
     * 2, giving tile 62. Integer division truncates toward zero, so small negative coordinates map
     * to row or column 0.
     */
    private int tileIndexAt(int px, int py) {
        return (py / tileHeight) * mapCols + (px / tileWidth);
    }

    /**
     * Draws the battle skill list for stage 36: a panel, rows with a gradient bar on the selected
     * row, and the selected skill's description scrolling up inside a 28-pixel clip.
     */
    private void paintItemList(Graphics g) {
        drawPanel(g, super.listX, super.listY, 120, 160, 0);
        drawBar(g, 116, super.listX + 1, 150, 100, getPanelColors(9));
        byte k;
        if (super.listIds == null) {
            return;
        }

        for (int i = super.topIndex; i < super.topIndex + super.visibleRows; i++) {
            if (i < super.listSize) {
                // highlight of the selected row
                if (i == super.selectedRow) {
                    drawGradientRect(g, 5848857, 15966997,
                                     super.listX + 2,
                                     super.listY + (i - super.topIndex) * super.listRowHeight + 1,
                                     115,
                                     (super.listRowHeight >> 1) - 2);
                    drawGradientRect(g, 15966997, 3681308,
                                     super.listX + 2,
                                     super.listY + (i - super.topIndex) * super.listRowHeight + (super.listRowHeight >> 1),
                                     115,
                                     (super.listRowHeight >> 1) - 2);
                }
                // listIds entries index row selectedIndex of skillIds, and the value found
                // there indexes skillNames.
                k = skillIds[super.selectedIndex][super.listIds[i]];
                drawWrappedText(g, skillNames[k], 110,
                                super.listX,
                                super.listY + (i - super.topIndex) * super.listRowHeight + 5,
                                16777215);
            }
        }
        k = skillIds[super.selectedIndex][super.listIds[super.selectedRow]];
        // scroll the description of the selected entry upward
        int scroll = super.animFrame / 3 % 60;
        g.setClip(super.listX + 3, 153, 120, 28);
        drawWrappedText(g, skillTexts[k], 110,
                        super.listX + 6, 180 - scroll, 16777215);
        g.setClip(0, 0, 320, 240);
        advanceFrame();
    }

    /**
     * Draws the battle: picks each unit's animation from the action flags, draws heroes and living
     * enemies at their spots with markers and enemy HP bars, then the hit effect, floating
     * results, turn-end numbers and skill effect.
     */
    private void paintUnits(Graphics g) {
        if (heroAttacking) {
            for (int i = 0; i < heroes.length; i++) {
                // Only the hero at the head of actionQueue changes animation. The others still get
                // update() so their current animation keeps running.
                if (i == actionQueue[0]) {
                    heroes[i].setSequence(heroes[i].attackSequence);
                    heroes[i].setPlayMode(2);
                }
                heroes[i].updateFrame();
            }
        } else if (heroCasting) {
            for (int i = 0; i < heroes.length; i++) {
                if (i == actionQueue[0]) {
                    heroes[i].setSequence(heroes[i].castSequence);
                    heroes[i].setPlayMode(2);
                }
                heroes[i].updateFrame();
            }
        } else if (heroWalking) {
            for (int i = 0; i < heroes.length; i++) {
                if (i == actionQueue[0]) {
                    // The acting hero plays its walk sequence, facing as walkFacing gives.
                    heroes[i].face(walkFacing);
                    heroes[i].setPlayMode(1);
                }
                heroes[i].updateFrame();
            }
        } else if (heroesHurt) {
            int i = 0;
            while (true) {
                if (i < heroes.length) {
                    if (!defeated[i]) {
                        // With an area attack every living hero plays hurtSequence. Otherwise only
                        // activeHeroIndex is animated, and the loop stops at the first living hero
                        // it meets, so nothing animates if every hero is defeated.
                        if (areaAttack) {
                            heroes[i].setSequence(heroes[i].hurtSequence);
                            heroes[i].setPlayMode(2);
                        } else {
                            heroes[activeHeroIndex].setSequence(heroes[activeHeroIndex].hurtSequence);
                            heroes[activeHeroIndex].setPlayMode(2);
                            heroes[activeHeroIndex].updateFrame();
                            break;
                        }
                        heroes[i].updateFrame();
                    }
                    i++;
                } else {
                    break;
                }
            }
        } else {
            for (int i = 0; i < heroes.length; i++) {
                if (defeated[i]) {
                    heroes[i].setSequence(heroes[i].deathSequence);
                    heroes[i].setPlayMode(2);
                } else {
                    heroes[i].faceDefault(4);
                    heroes[i].setPlayMode(1);
                }
                heroes[i].updateFrame();
            }
        }
        if (enemiesHurt) {
            int i = 0;
            while (true) {
                if (i < enemies.length) {
                    // Same rule as the hero side. Area attacks hurt every living enemy; single
                    // attacks animate only targetIndex and stop at the first living enemy.
                    if (!enemies[i].dead) {
                        if (areaAttack) {
                            enemies[i].setSequence(enemies[i].hurtSequence);
                            enemies[i].setPlayMode(2);
                        } else {
                            enemies[targetIndex].setSequence(enemies[targetIndex].hurtSequence);
                            enemies[targetIndex].setPlayMode(2);
                            enemies[targetIndex].updateFrame();
                            break;
                        }
                        enemies[i].updateFrame();
                    }
                    i++;
                } else {
                    break;
                }
            }
        } else if (enemyAttacking) {
            for (int i = 0; i < enemies.length; i++) {
                if (i == enemyActionQueue[0]) {
                    enemies[i].setSequence(enemies[i].attackSequence);
                    enemies[i].setPlayMode(2);
                }
                enemies[i].updateFrame();
            }
        } else if (enemyCasting) {
            for (int i = 0; i < enemies.length; i++) {
                if (i == enemyActionQueue[0]) {
                    enemies[i].setSequence(enemies[i].castSequence);
                    enemies[i].setPlayMode(2);
                }
                enemies[i].updateFrame();
            }
        } else {
            for (int i = 0; i < enemies.length; i++) {
                // Enemies with hp at or below 0 switch to deathSequence, and living ones keep the
                // animation they had. The death animation is only seen while dead is still false,
                // because the drawing loop below skips units flagged dead.
                if (enemyDying) {
                    if (enemies[i].hp <= 0) {
                        enemies[i].setSequence(enemies[i].deathSequence);
                        enemies[i].setPlayMode(1);
                    }
                } else {
                    enemies[i].setSequence(enemies[i].defaultSequence);
                    enemies[i].setPlayMode(1);
                }
                enemies[i].updateFrame();
            }
        }
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].setPosition(heroDisX[i], heroDisY[i]);
            heroes[i].draw(g, 0, 0);
            if (heroes[i].selected) {
                drawBobbingImage(g, heroMarkers[i], heroDisX[i] - 8, heroDisY[i] - heroes[i].cellHeight - 15);
            }
        }
        int[] fillColors = new int[] { 0xF8283F, 0xF79A6B, 0xF8283F };
        int i;
        for (i = 0; i < enemies.length; i++) {
            if (!enemies[i].dead) {
                enemies[i].setPosition(enemyDisX[i], enemyDisY[i]);
                enemies[i].draw(g, 0, 0);
                if (enemies[i].selected) {
                    drawBobbingImage(g, enemyMarkers[i], enemyDisX[i] - 8, enemyDisY[i] - enemies[i].cellHeight - 15);
                }
                // Enemy bar: HP 30 of 120 fills 25 of 100; maxHp must not be 0.
                int percent = (enemies[i].hp * 100) / enemies[i].maxHp;
                drawBar(g, 25, enemyDisX[i] + 1 - 15, enemyDisY[i] + 1 - enemies[i].cellHeight, percent, fillColors);
            }
        }
        if (showHitEffect && hitEffect != null) {
            hitEffect.setPosition(targetX, targetY);
            hitEffect.animate();
            hitEffect.paint(g, 0, 0);
        }
        // Hero action results rise above their targets with commandTimer; digitImages[2] shows
        // gains on the party and digitImages[1] damage on enemies.
        if (showHeroResult) {
            SpriteSequence[] selectedTeam = enemies;
            if (heroTargetsOwnSide) {
                selectedTeam = heroes;
            }
            String s;
            if (heroSkillActive) {
                if (areaAttack) {
                    if (heroTargetsOwnSide) {
                        for (i = 0; i < selectedTeam.length; i++) {
                            if (!defeated[i]) {
                                if (!effectLabels[i].equals("")) {
                                    s = effectLabels[i];
                                    drawOutlinedTextColor(g, s, heroDisX[i] - 15, heroDisY[i] - commandTimer - 35, 0, 0xFFFFFF);
                                }
                                if (heroActionHp[i] != 0) {
                                    s = padNumber(heroActionHp[i], 1);
                                    drawDigits(g, digitImages[2], "/" + s, heroDisX[i], heroDisY[i] - 10 - commandTimer, 7, 0);
                                }
                                if (heroActionMp[i] != 0) {
                                    s = padNumber(heroActionMp[i], 1);
                                    drawDigits(g, digitImages[2], "/" + s, heroDisX[i], heroDisY[i] - 10 - commandTimer, 7, 0);
                                }
                            }
                        }
                    } else {
                        for (i = 0; i < selectedTeam.length; i++) {
                            if (!selectedTeam[i].dead) {
                                if (!effectLabels[i].equals("")) {
                                    s = effectLabels[i];
                                    drawOutlinedTextColor(g, s, enemyDisX[i] - 15, enemyDisY[i] - commandTimer - 35, 0, 0xFFFFFF);
                                }
                                if (heroActionHp[i] != 0) {
                                    s = padNumber(heroActionHp[i], 1);
                                    drawDigits(g, digitImages[1], "/" + s, enemyDisX[i] - 10, enemyDisY[i] - 10 - commandTimer, 7,
                                            0);
                                }
                            }
                        }
                    }
                } else if (heroTargetsOwnSide) {
                    if (!effectLabels[targetIndex].equals("")) {
                        s = effectLabels[targetIndex];
                        drawOutlinedTextColor(g, s, heroDisX[targetIndex] - 15, heroDisY[targetIndex] - commandTimer - 35, 0,
                                0xFFFFFF);
                    }
                    if (heroActionHp[targetIndex] != 0) {
                        s = padNumber(heroActionHp[targetIndex], 1);
                        drawDigits(g, digitImages[2], "/" + s, heroDisX[targetIndex], heroDisY[targetIndex] - 10 - commandTimer, 7,
                                0);
                    }
                    if (heroActionMp[targetIndex] != 0) {
                        s = padNumber(heroActionMp[targetIndex], 1);
                        drawDigits(g, digitImages[2], "/" + s, heroDisX[targetIndex], heroDisY[targetIndex] - 10 - commandTimer, 7,
                                0);
                    }
                } else {
                    if (!effectLabels[targetIndex].equals("")) {
                        s = effectLabels[targetIndex];
                        drawOutlinedTextColor(g, s, enemyDisX[targetIndex] - 15, enemyDisY[targetIndex] - commandTimer - 35, 0,
                                0xFFFFFF);
                    }
                    if (heroActionHp[targetIndex] != 0) {
                        s = padNumber(heroActionHp[targetIndex], 1);
                        drawDigits(g, digitImages[1], "/" + s, enemyDisX[targetIndex] - 10, enemyDisY[targetIndex] - 10 - commandTimer, 7,
                                0);
                    }
                }
            } else {
                // Outside heroSkillActive the enemy at targetIndex always gets a number, even when
                // heroActionHp is 0.
                s = padNumber(heroActionHp[targetIndex], 1);
                drawDigits(g, digitImages[1], "/" + s, enemyDisX[targetIndex] - 10, enemyDisY[targetIndex] - 10 - commandTimer, 7, 0);
            }
        }
        if (showMonsterResult) {
            SpriteSequence[] selectedTeam = heroes;
            if (monsterTargetsOwnSide) {
                selectedTeam = enemies;
            }
            String s;
            // Mirrors the block above using enemyActionHp and activeHeroIndex. Branches that test for
            // 0 skip zero values; the others draw them anyway.
            if (enemySkillActive) {
                if (areaAttack) {
                    if (monsterTargetsOwnSide) {
                        for (i = 0; i < selectedTeam.length; i++) {
                            if (!selectedTeam[i].dead && enemyActionHp[i] != 0) {
                                s = padNumber(enemyActionHp[i], 1);
                                drawDigits(g, digitImages[2], "/" + s, enemyDisX[i] - 10, enemyDisY[i] - commandTimer - 10, 7, 0);
                            }
                        }
                    } else {
                        for (i = 0; i < selectedTeam.length; i++) {
                            if (!defeated[i]) {
                                if (!effectLabels[i].equals("")) {
                                    s = effectLabels[i];
                                    drawOutlinedTextColor(g, s, heroDisX[i], heroDisY[i] - commandTimer - 35, 0, 0xFFFFFF);
                                }
                                if (enemyActionHp[i] != 0) {
                                    s = padNumber(enemyActionHp[i], 1);
                                    drawDigits(g, digitImages[1], "/" + s, heroDisX[i], heroDisY[i] - commandTimer - 10, 7, 0);
                                }
                            }
                        }
                    }
                } else if (monsterTargetsOwnSide) {
                    if (!effectLabels[activeHeroIndex].equals("")) {
                        s = effectLabels[activeHeroIndex];
                        drawOutlinedTextColor(g, s, enemyDisX[activeHeroIndex] - 15, enemyDisY[activeHeroIndex] - commandTimer - 35,
                                0, 0xFFFFFF);
                    }
                    if (enemyActionHp[activeHeroIndex] != 0) {
                        s = padNumber(enemyActionHp[activeHeroIndex], 1);
                        drawDigits(g, digitImages[2], "/" + s, enemyDisX[activeHeroIndex] - 10,
                                enemyDisY[activeHeroIndex] - commandTimer - 10, 7, 0);
                    }
                } else {
                    if (!effectLabels[activeHeroIndex].equals("")) {
                        s = effectLabels[activeHeroIndex];
                        drawOutlinedTextColor(g, s, heroDisX[activeHeroIndex] - 15, heroDisY[activeHeroIndex] - commandTimer - 35,
                                0, 0xFFFFFF);
                    }
                    s = padNumber(enemyActionHp[activeHeroIndex], 1);
                    drawDigits(g, digitImages[1], "/" + s, heroDisX[activeHeroIndex], heroDisY[activeHeroIndex] - commandTimer - 10,
                            7, 0);
                }
            } else {
                s = padNumber(enemyActionHp[activeHeroIndex], 1);
                drawDigits(g, digitImages[1], "/" + s, heroDisX[activeHeroIndex], heroDisY[activeHeroIndex] - 10 - commandTimer, 7,
                        0);
            }
        }
        // activeHeroIdx takes precedence, and activeMonsterIdx is only read when activeHeroIdx is
        // negative. STATUS_POISON serves as a column index into heroStatusTurns and enemyStatusTurns.
        // attackPhase 0 shows the poison damage (heroStatusBonus or enemyStatusBonus), and
        // phase 1 shows heroRegainHp or enemyRegainHp.
        if (showTurnEndNumbers) {
            String s;
            if (activeHeroIdx >= 0) {
                if (heroStatusTurns[activeHeroIdx][STATUS_POISON] > 0 && attackPhase == 0) {
                    s = padNumber(heroStatusBonus[activeHeroIdx][STATUS_POISON], 1);
                    drawDigits(g, digitImages[1], "/" + s, heroDisX[activeHeroIdx], heroDisY[activeHeroIdx] - commandTimer - 10, 7, 0);
                } else if (heroRegains && attackPhase == 1) {
                    s = padNumber(heroRegainHp, 1);
                    drawDigits(g, digitImages[2], "/" + s, heroDisX[activeHeroIdx], heroDisY[activeHeroIdx] - commandTimer - 10, 7, 0);
                }
            } else if (activeMonsterIdx >= 0) {
                if (enemyStatusTurns[activeMonsterIdx][STATUS_POISON] > 0 && attackPhase == 0) {
                    s = padNumber(enemyStatusBonus[activeMonsterIdx][STATUS_POISON], 1);
                    drawDigits(g, digitImages[1], "/" + s, enemyDisX[activeMonsterIdx], enemyDisY[activeMonsterIdx] - commandTimer - 10, 7,
                            0);
                } else if (enemyRegains && attackPhase == 1) {
                    s = padNumber(enemyRegainHp, 1);
                    drawDigits(g, digitImages[2], "/" + s, enemyDisX[activeMonsterIdx], enemyDisY[activeMonsterIdx] - commandTimer - 10, 7,
                            0);
                }
            }
        }
        // If both flags are set, paintSkillEffect takes the heroSkillEffectShown branch.
        if (heroSkillEffectShown || enemySkillEffectShown) {
            paintSkillEffect(g);
        }
    }

    // For single targets the loop index jumps straight to the selected slot.
    private void paintSkillEffect(Graphics g) {
        // skillEffectId picks how the cursor moves, and targetKind picks the side. Values 2 and 3
        // aim at enemies, with 3 marking all of them; 0, 1 and 4 aim at heroes, with 1 marking
        // all. In the enemySkillEffectShown branches the sides are swapped. Single-target passes end only after
        // painting, so the selected slot must hold a living unit.
        switch (skillEffectId) {
            case 1:
            case 3:
            case 10:
                if (targetKind != 2 && targetKind != 3) {
                    break;
                }
                if (heroSkillEffectShown) {
                    if (skillEffect != null) {
                        skillEffect.animate();
                        for (int i = 0; i < enemies.length; i++) {
                            if (targetKind != 3) {
                                i = targetIndex;
                            }
                            if (!enemies[i].dead) {
                                int x = enemyDisX[i] - moveCount;
                                int y = enemyDisY[i];
                                // The cursor slides from moveCount to the target as commandTimer
                                // goes from 0 to 10. With moveCount 100, enemyDisX 250 and
                                // commandTimer 5 it sits at 100 + 150*5/10 = 175.
                                skillEffect.setPosition(moveCount + x * commandTimer / 10, y);
                                skillEffect.paint(g, 0, 0);
                                if (targetKind != 3) {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                if (enemySkillEffectShown && skillEffect != null) {
                    // Here the cursor points at the heroes, so the sprite is flipped and slides
                    // from moveCount back to heroDisX, arriving when commandTimer is 10.
                    skillEffect.setMirrored(true);
                    skillEffect.animate();
                    for (int i = 0; i < heroes.length; i++) {
                        if (targetKind != 3) {
                            i = activeHeroIndex;
                        }
                        if (!defeated[i]) {
                            int x = moveCount - heroDisX[i];
                            int y = heroDisY[i];
                            skillEffect.setPosition(moveCount - x * commandTimer / 10, y);
                            skillEffect.paint(g, 0, 0);
                            if (targetKind != 3) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (targetKind != 0 && targetKind != 1 && targetKind != 4) {
                    break;
                }
                if (heroSkillEffectShown) {
                    if (skillEffect != null) {
                        skillEffect.animate();
                        for (int i = 0; i < heroes.length; i++) {
                            if (targetKind != 1) {
                                i = targetIndex;
                            }
                            if (!defeated[i]) {
                                skillEffect.setPosition(heroDisX[i], heroDisY[i]);
                                skillEffect.paint(g, 0, 0);
                                if (targetKind != 1) {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                if (enemySkillEffectShown && skillEffect != null) {
                    skillEffect.animate();
                    for (int i = 0; i < enemies.length; i++) {
                        if (targetKind != 1) {
                            i = activeHeroIndex;
                        }
                        // canReviveTarget lets defeated units be marked as well.
                        if (canReviveTarget || !enemies[i].dead) {
                            skillEffect.setPosition(enemyDisX[i], enemyDisY[i]);
                            skillEffect.paint(g, 0, 0);
                            if (targetKind != 1) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 4:
                if (targetKind != 2 && targetKind != 3) {
                    break;
                }
                if (heroSkillEffectShown) {
                    if (skillEffect != null) {
                        skillEffect.animate();
                        for (int i = 0; i < enemies.length; i++) {
                            if (targetKind != 3) {
                                i = targetIndex;
                            }
                            if (!enemies[i].dead) {
                                int x = enemyDisX[i] - moveCount + 10;
                                int y = enemyDisY[i];
                                skillEffect.setPosition(moveCount + x * commandTimer / 10, y);
                                skillEffect.paint(g, 0, 0);
                                if (targetKind != 3) {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                if (enemySkillEffectShown && skillEffect != null) {
                    skillEffect.setMirrored(true);
                    skillEffect.animate();
                    for (int i = 0; i < heroes.length; i++) {
                        if (targetKind != 3) {
                            i = activeHeroIndex;
                        }
                        if (!defeated[i]) {
                            int x = moveCount + 10 - heroDisX[i];
                            int y = heroDisY[i];
                            skillEffect.setPosition(moveCount - x * commandTimer / 10, y);
                            skillEffect.paint(g, 0, 0);
                            if (targetKind != 3) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                if (targetKind != 2 && targetKind != 3) {
                    break;
                }
                if (heroSkillEffectShown) {
                    if (skillEffect != null) {
                        skillEffect.animate();
                        for (int i = 0; i < enemies.length; i++) {
                            if (targetKind != 3) {
                                i = targetIndex;
                            }
                            if (!enemies[i].dead) {
                                int x = enemyDisX[i];
                                int y = enemyDisY[i];
                                skillEffect.setPosition(x, y);
                                skillEffect.paint(g, 0, 0);
                                if (targetKind != 3) {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                if (enemySkillEffectShown && skillEffect != null) {
                    skillEffect.animate();
                    for (int i = 0; i < heroes.length; i++) {
                        if (targetKind != 3) {
                            i = activeHeroIndex;
                        }
                        if (!defeated[i]) {
                            int x = heroDisX[i];
                            int y = heroDisY[i];
                            skillEffect.setPosition(x, y);
                            skillEffect.paint(g, 0, 0);
                            if (targetKind != 3) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 12:
            case 999:
                if (heroSkillEffectShown) {
                    if (targetKind != 0 && targetKind != 1 && targetKind != 4) {
                        break;
                    }
                    // This case has no null check, so skillEffect must be set before these states
                    // are painted. It uses return because nothing follows the switch.
                    skillEffect.animate();
                    for (int i = 0; i < heroes.length; i++) {
                        if (targetKind != 1) {
                            i = targetIndex;
                        }
                        if (canReviveTarget || !defeated[i]) {
                            skillEffect.setPosition(heroDisX[i], heroDisY[i]);
                            skillEffect.paint(g, 0, 0);
                            if (targetKind != 1) {
                                return;
                            }
                        }
                    }
                    return;
                }
                if (enemySkillEffectShown && (targetKind == 0 || targetKind == 1 || targetKind == 4)) {
                    skillEffect.animate();
                    for (int i = 0; i < enemies.length; i++) {
                        if (targetKind != 1) {
                            i = activeHeroIndex;
                        }
                        if (canReviveTarget || !enemies[i].dead) {
                            skillEffect.setPosition(enemyDisX[i], enemyDisY[i]);
                            skillEffect.paint(g, 0, 0);
                            if (targetKind != 1) {
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void paintGauges(Graphics g) {
        drawPanel(g, 100, 15, 120, 5, 0);
        int i;
        for (i = 0; i < heroes.length; i++) {
            if (!defeated[i]) {
                // chargeLimit[i] is that hero's fill point and must be nonzero. heroWaitCounter 500
                // with chargeLimit 1000 gives 60 + 100 = 160, so the icon is drawn at 152.
                heroGaugeX[i] = heroWaitCounter[i] * 120 / chargeLimit[i];
                heroGaugeX[i] += 100;
                drawClipped(g, battleIcons[2], i * 16, 0, 16, 19, heroGaugeX[i] - 8, 0);
            }
        }
        for (i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && !enemies[i].dead) {
                // enemy gauge is full at 1000
                enemyGaugeX[i] = enemyWaitCounter[i] * 120;
                // Multiplying before dividing keeps precision. enemyWaitCounter 500 gives 60000 / 1000
                // = 60, so the icon is centred at 160, and values above 1000 run past the end of
                // the track.
                enemyGaugeX[i] /= 1000;
                enemyGaugeX[i] += 100;
                drawClipped(g, battleIcons[2], 32, 0, 16, 19, enemyGaugeX[i] - 8, 0);
            }
        }
    }

    /**
     * Centres the view on the cursor and keeps it inside the map: cursor x 100 gives -60, clamped
     * to 0; on a 40-column map cursor x 600 gives 440, clamped to 640 - 320 = 320.
     */
    private void clampCamera() {
        scrollX = cursor.getX() - 160;
        scrollY = cursor.getY() - 120;
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > (mapCols * tileWidth) - 320) {
            scrollX = (mapCols * tileWidth) - 320;
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY > (mapRows * tileHeight) - 240) {
            scrollY = (mapRows * tileHeight) - 240;
        }
    }

    /**
     * Jumps to a label: lastState becomes the index of the line equal to name plus ':' ignoring
     * case. With no match lastState stays as it was; update sets it to the end beforehand, so a
     * missing label ends the script.
     */
    private final void findIndexByName(String cmd_string) {
        String str;
        for (int i = 0; i < commandList.size(); i++) {
            str = ((String) commandList.elementAt(i)).toLowerCase();
            cmd_string = cmd_string.toLowerCase();
            int index = str.compareTo(cmd_string + ":");
            if (index == 0) {
                lastState = i;
                return;
            }
        }
    }

    /**
     * Raises one unit by a level. Experience restarts at 0, the next threshold is recomputed, and
     * each stat grows by its table value while skillPoints grows by 1.
     */
    private void levelUpUnit(int i) {
        heroExp[i] = 0;
        levels[i]++;
        if (levels[i] > 99) {
            levels[i] = 99;
        }
        // expNeeded holds the experience needed for the next level.
        expNeeded[i] = experienceNeeded(i);
        int[] inc = new int[6];
        // unitStat(i, n) supplies the growth for unit i, read from columns 3, 5, 7, 9 and 11.
        inc[0] = unitStat(i, 3);
        inc[1] = unitStat(i, 5);
        inc[2] = unitStat(i, 7);
        inc[3] = unitStat(i, 9);
        inc[4] = unitStat(i, 11);
        inc[5] = 1;
        heroMaxHp[i] += inc[0];
        heroMaxMp[i] += inc[1];
        chargeRate[i] += inc[2];
        heroAttack[i] += inc[3];
        heroDefense[i] += inc[4];
        skillPoints[i] += inc[5];
        // heroHp and heroMp take the raised values before the clamps below, so only heroMaxHp and
        // heroMaxMp are bound to 1..9999.
        heroHp[i] = heroMaxHp[i];
        heroMp[i] = heroMaxMp[i];
        if (levels[i] > 99) {
            levels[i] = 99;
        } else if (levels[i] < 0) {
            levels[i] = 0;
        }
        // Range rules: hp and mp 1..9999, heroAttack and heroDefense 0..999, chargeRate 1..900,
        // skillPoints 1..90.
        // chargeLimit does not change on level-up.
        if (heroMaxHp[i] > 9999) {
            heroMaxHp[i] = 9999;
        } else if (heroMaxHp[i] < 1) {
            heroMaxHp[i] = 1;
        }
        if (heroMaxMp[i] > 9999) {
            heroMaxMp[i] = 9999;
        } else if (heroMaxMp[i] < 1) {
            heroMaxMp[i] = 1;
        }
        if (heroAttack[i] > 999) {
            heroAttack[i] = 999;
        } else if (heroAttack[i] < 0) {
            heroAttack[i] = 0;
        }
        if (heroDefense[i] > 999) {
            heroDefense[i] = 999;
        } else if (heroDefense[i] < 0) {
            heroDefense[i] = 0;
        }
        if (chargeRate[i] > 900) {
            chargeRate[i] = 900;
        } else if (chargeRate[i] < 1) {
            chargeRate[i] = 1;
        }
        if (heroExp[i] > 100000) {
            heroExp[i] = 100000;
        } else if (heroExp[i] < 0) {
            heroExp[i] = 0;
        }
        if (skillPoints[i] > 90) {
            skillPoints[i] = 90;
        } else if (skillPoints[i] < 1) {
            skillPoints[i] = 1;
        }
    }

    /**
     * level * (20 + 10 * (level - 1)): 20 at level 1, 60 at level 2, 120 at level 3.
     */
    private int experienceNeeded(int playerIndex) {
        return levels[playerIndex] * (20 + 10 * (levels[playerIndex] - 1));
    }

    /**
     * Does nothing before stage 2. It shows pauseScreen only when battleActive is set, then
     * restores the volume that pauseGame saved in savedVolume. battleActive is not cleared here.
     */
    public final void resumeGame() {
        if (stage < 2) {
            return;
        }
        if (battleActive) {
            Display.getDisplay(amid.instance).setCurrent(amid.gameCanvas.pauseScreen);
        }
        musicPlayer.setVolume(savedVolume);
    }

    /**
     * Saves the current volume in savedVolume before muting, so resumeGame can restore it.
     * pauseGame must run first, or resumeGame plays whatever savedVolume holds.
     */
    public final void pauseGame() {
        if (stage < 2) {
            return;
        }
        savedVolume = musicPlayer.volume;
        musicPlayer.setVolume(0);
        pauseScreen = new PauseCanvas();
        battleActive = true;
    }

    /**
     * The system hid the screen: pause unless already paused. showNotify resumes, which brings up
     * the pause screen.
     */
    protected void hideNotify() {
        if (!battleActive) {
            pauseGame();
        }
    }

    protected void showNotify() {
        resumeGame();
    }

    /**
     * Per-frame logic for the current stage; stage 30 and above go to updateBattle. Most screens
     * hand the frame to an open dialog first.
     */
    private void update() {
        switch (stage) {
        case 1:
            // The logo counts down frames, then stage 2 asks about music.
            logoCountdown--;
            if (logoCountdown <= 0) {
                logoImages = null;
                setStage((byte) 2);
            }
            break;
        case 2:
            // Either key starts; 131072 also mutes.
            if (KeyState.isPressed(65536) || KeyState.isPressed(131072)) {
                if (KeyState.isPressed(131072)) {
                    musicPlayer.setVolume(0);
                }
                playBgm();
                loadMenuResources();
                setStage((byte) 3);
            }
            break;
        case 3:
            if (dialogOpen) {
                updateDialog();
                break;
            }
            // subMode 1 is set once a game is starting; the title then runs script frames, setting
            // state 3 again if the previous script had finished.
            if (subMode == 1 || uiImages == null) {
                if (screenState == 5) {
                    setState(3);
                }
                scriptFrame();
                break;
            }
            if (subMode == 2) {
                int select = updateMenu();
                if (select == 0) {
                    musicPlayer.setVolume(0);
                } else if (select == 1) {
                    musicPlayer.setVolume(40);
                }
                if (select != -1) {
                    subMode = 0;
                }
                break;
            }
            if (subMode == 3) {
                handleMenuSelect(2);
                break;
            }
            if (KeyState.isPressed(16400)) {
                moveSelection(1);
            } else if (KeyState.isPressed(32832)) {
                moveSelection(0);
            } else if (KeyState.isPressed(262176)) {
                // Title entries: 0 new game, 1 continue when a save exists, 2 music, 3 and 4 help
                // texts, 5 quit.
                switch (listIds[selectedRow]) {
                case 0:
                    releaseResources(1);
                    restartGame(false, 0);
                    subMode = 1;
                    break;
                case 1:
                    if (hasSave()) {
                        releaseResources(1);
                        restartGame(true, 0);
                        subMode = 1;
                        setState(3);
                    } else {
                        showMessageTimer("无存档", 2000);
                    }
                    break;
                case 2:
                    initMenu(getMenuChoices(5));
                    subMode = 2;
                    break;
                case 3:
                    openHelp(0);
                    subMode = 3;
                    break;
                case 4:
                    openHelp(1);
                    subMode = 3;
                    break;
                case 5:
                    amid.quit();
                    break;
                }
            }
            break;
        case 4:
            scriptFrame();
            // The loading bar creeps up to 9 while the script keeps running.
            if (stage == 4 && loadingProgress < 9) {
                loadingProgress++;
            }
            break;
        case 17:
            setState(3);
            setStage((byte) 5);
            break;
        case 5: {
            scriptFrame();
            if (stage != 5 || screenState != 5) {
                break;
            }
            // Held direction keys move the cursor, 4100 up, 8448 down, 16400 left, 32832 right;
            // releasing them stands it still.
            if (KeyState.isHeld(4100)) {
                movePlayer(1);
            } else if (KeyState.isHeld(8448)) {
                movePlayer(2);
            } else if (KeyState.isHeld(16400)) {
                movePlayer(3);
            } else if (KeyState.isHeld(32832)) {
                movePlayer(4);
            } else if (KeyState.isReleased(4100 | 8448 | 16400 | 32832)) {
                cursor.standFacing(cursor.getFacing());
            }
            if (stage != 5 || screenState != 5) {
                break;
            }
            // Confirm talks: canMoveMover is used only to find the unit in front. A unit with a
            // talk label runs it; a chest does so only while unopened, after which buffer marks it
            // open and it turns.
            if (KeyState.isPressed(262176)) {
                bumpedUnit = -1;
                canMoveMover(cursor, cursor.getFacing());
                Actor u = getUnit(bumpedUnit);
                if (u != null && u.getScriptLabel() != null && (!u.isChest || buffer[u.chestIndex] == 0)) {
                    if (u.isChest) {
                        buffer[u.chestIndex] = 1;
                        u.startWalking(2);
                    }
                    // The scene script is reloaded and lastState set past the end first, so a
                    // label that is not found leaves no lines to run and control stays with the
                    // player.
                    loadLines(resourcePack, sceneScriptName);
                    lastState = commandList.size();
                    findIndexByName(u.getScriptLabel());
                    setState(lastState < commandList.size() ? 3 : 5);
                }
            } else if (KeyState.isPressed(65536)) {
                openMainMenu();
                break;
            }
            // Movable units other than the cursor wander, told whether their next step is free.
            for (int i = 0; i < units.size(); i++) {
                Actor u = (Actor) units.elementAt(i);
                if (u != cursor && u.isMovable()) {
                    u.wander(canMoveMover(u, u.getFacing()), u.getFacing());
                }
            }
            break;
        }
        case 6:
            // Stage 6 dialog: when the panel has finished growing, the text shows; when it has
            // finished closing, the map resumes.
            if (dialogIndex == -1 && growRect(widthStep, heightStep, rectW, rectH)) {
                if (!panelOpening) {
                    listTexts = null;
                    setStage((byte) 5);
                    setState(3);
                    break;
                }
                dialogIndex = 0;
            }
            if (dialogIndex != -1) {
                if (listSize < pageCount) {
                    scrollText();
                } else if (KeyState.isPressed(262176)) {
                    // Confirm closes the dialog once the remaining rows fit in three: with 5 rows,
                    // fontHeight 16 and listSize 32, 2 + 3 reaches 5. Otherwise the target scroll
                    // moves one row.
                    if (listSize / fontHeight + 3 >= listTexts.length) {
                        startPanelClose(rectX, rectY, rectW, rectH, stepSize);
                        dialogIndex = -1;
                    } else {
                        pageCount += fontHeight;
                    }
                }
            }
            break;
        case 9:
            // The marker stays for dialogDuration ms.
            dialogTimer += timerStep;
            if (dialogTimer >= dialogDuration) {
                markerImage = null;
                setStage((byte) 5);
                setState(3);
            }
            break;
        case 11:
            if (KeyState.isPressed(4100)) {
                // Choice rows wrap; confirm stores the row in the script variable named by 'O'.
                selectedRow = (selectedRow - 1 + listSize) % listSize;
            } else if (KeyState.isPressed(8448)) {
                selectedRow = (selectedRow + 1) % listSize;
            } else if (KeyState.isPressed(262176)) {
                int idx = indexOfVar(actionName);
                if (idx != -1) {
                    varValues[idx] = selectedRow;
                }
                clearList();
                setStage((byte) 5);
                setState(3);
            }
            break;
        case 12: {
            // previousStage is read first; the stage returns there once dialogText is null.
            byte back = previousStage;
            updateDialog();
            if (dialogText == null) {
                setStage(back);
            }
            break;
        }
        case 13:
            if (dialogOpen) {
                updateDialog();
                break;
            }
            updateShop(subMode);
            break;
        case 37:
            // Stage 37 runs in three parts: wipe in, timed pages that confirm or back can skip,
            // then wipe out and back to the map.
            if (subMode == 0) {
                if (wipeStep(0) == 1) {
                    dialogIndex = 0;
                    subMode = 1;
                }
            } else if (subMode == 1) {
                boolean end = KeyState.isPressed(262176) || KeyState.isPressed(131072);
                dialogTimer += timerStep;
                if (listSize < pageCount) {
                    scrollText();
                } else if (dialogTimer >= dialogDuration) {
                    dialogTimer = 0;
                    if (listSize / fontHeight + 3 >= listTexts.length) {
                        end = true;
                    } else {
                        pageCount += fontHeight;
                    }
                }
                if (end) {
                    dialogIndex = -1;
                    resetWipeSpeed(0);
                    subMode = 2;
                }
            } else if (wipeStep(1) == 2) {
                animImage = null;
                listTexts = null;
                dialogText = null;
                setStage((byte) 5);
                setState(3);
            }
            break;
        case 7:
            if (KeyState.isPressed(4100)) {
                moveSelection(1);
            } else if (KeyState.isPressed(8448)) {
                moveSelection(0);
            } else if (KeyState.isPressed(262176)) {
                // Field menu entries: 0 equipment, 1 items, 2 skills, 3 system menu.
                switch (listIds[selectedRow]) {
                case 0:
                    loadEquipScreen();
                    break;
                case 1:
                    openItemMenu();
                    setStage((byte) 10);
                    break;
                case 2:
                    initSkills();
                    break;
                case 3:
                    initMainMenu();
                    setStage((byte) 22);
                    break;
                }
            } else if (KeyState.isPressed(131072)) {
                clearList();
                setStage((byte) 5);
            }
            break;
        case 8:
            if (dialogOpen) {
                updateDialog();
                break;
            }
            handleEquipScreen(subMode);
            break;
        case 10:
            if (dialogOpen) {
                updateDialog();
                break;
            }
            handleItemScreen(subMode);
            break;
        case 21:
            if (dialogOpen) {
                updateDialog();
                break;
            }
            handleSkillUpgrade(0);
            // Key 1024 switches to the next party member.
            if (KeyState.isPressed(1024)) {
                selectedIndex = (selectedIndex + 1 + listCount) % listCount;
                refreshSkills();
            } else if (KeyState.isPressed(131072)) {
                resetMenu();
                clearList();
                clearImages();
                openMainMenu();
            }
            break;
        case 22:
            if (dialogOpen) {
                updateDialog();
                break;
            }
            handleMenuSelect(subMode);
            break;
        default:
            if (stage >= 30) {
                updateBattle();
            }
        }
    }

    /**
     * Runs one frame of scripted play: an open dialog takes the frame, then a scripted walk moves
     * its unit one step, otherwise one script line runs.
     */
    private void scriptFrame() {
        if (dialogOpen) {
            updateDialog();
            return;
        }
        if (scriptedWalk) {
            Actor u = getUnit(walkingUnit);
            u.startWalking(walkDirection);
            u.moveInDirection(walkDirection);
            walkSteps++;
            if (walkSteps > maxMove) {
                u.standFacing(walkDirection);
                scriptedWalk = false;
                setState(3);
            }
            return;
        }
        runScript();
    }

    /**
     * Moves the text half the remaining way toward pageCount, snapping when that is 2 or less:
     * from 16 toward 48 it goes 32, 40, 44, then 48.
     */
    private void scrollText() {
        int step = (pageCount - listSize) / 2;
        if (step <= 2) {
            listSize = pageCount;
        } else {
            listSize += step;
        }
    }

    /**
     * Returns from a battle to the map: the cursor spot is kept, units cleared, and lines '0' and
     * '1' queued to reload the scene and its script. restoringSave makes spawnUnit keep units off
     * the cursor and '3' put it back; stage 3 with subMode 1 runs the lines.
     */
    private void resumeScene() {
        cursorWorldX = cursor.getX();
        cursorWorldY = cursor.getY();
        cursorDirection = cursor.getFacing();
        clearUnits();
        cursor.refreshImage();
        commandList.removeAllElements();
        commandList.addElement("0" + savedSceneName);
        commandList.addElement("1" + sceneScriptName);
        lastState = 0;
        restoringSave = true;
        subMode = 1;
        setState(3);
        setStage((byte) 3);
    }

    /**
     * Battle part of the frame update, for stage 30 and above. A dialog runs first, then a
     * running step (actionType 51..66), then the stage: 30 loading, 31 gauges, 33 commands,
     * 35 attack target, 36 skill list and target, 38 item list and target, 39 buy list,
     * 40 victory texts, 43 defeat.
     */
    private void updateBattle() {
        if (dialogOpen) {
            updateDialog();
            return;
        }
        if (actionType != -1) {
            battleStep();
            return;
        }
        // h is the hero at the head of actionQueue, or -1 when none waits.
        int h = actionTail >= 0 ? actionQueue[0] : -1;
        switch (stage) {
            case 30:
                // startBattle returns early without a battle map or when the enemies cannot be built
                if (battleBackKind == -1 || enemies == null) {
                    resumeScene();
                    return;
                }
                // Loading runs one step per frame until 10.
                if (++loadingProgress >= 10) {
                    actionType = -1;
                    battleEndFlag = false;
                    // runState(62) only sets dropLine when the drop roll succeeds
                    dropLine = null;
                    setStage((byte) 31);
                }
                break;
            case 31:
                if (battleEndFlag) {
                    subMode = 0;
                    if (victory) {
                        setStage((byte) 40);
                        showTimedMessage(subText, 0);
                    } else {
                        setStage((byte) 43);
                        showMessageTimer(defeatMessage, 2000);
                    }
                    return;
                }
                // heroes before monsters; the front hero of the queue gets the commands
                if (h >= 0) {
                    heroes[h].selected = true;
                    setStage((byte) 33);
                    return;
                }
                if (enemyActionTail >= 0) {
                    int m = enemyActionQueue[0];
                    int id = enemies[m].typeId;
                    stepSize = 8;
                    // skill weights are unit stat fields 17..19 in percent, the rest is a plain attack;
                    // a sealed monster only attacks
                    if (enemyStatusTurns[m][STATUS_SEAL] == 0 && chance((unitStat(id, 17) + unitStat(id, 18) + unitStat(id, 19)) * 100)) {
                        setCommand(66);
                        enemySkillEffectShown = true;
                    } else {
                        setCommand(59);
                    }
                    return;
                }
                // gauges: heroes to chargeLimit[i] at chargeRate[i] a frame, monsters to 1000 at unit stat field 6,
                // both plus the speed bonus (神行)
                for (int i = 0; i < heroes.length; i++) {
                    // A hero at 100 per frame with limit 1000 joins the queue after 10 frames;
                    // heroes and monsters queue in the order their gauges fill.
                    if (!defeated[i] && heroBusy[i] && heroWaitCounter[i] < chargeLimit[i]) {
                        heroWaitCounter[i] += chargeRate[i] + heroStatusBonus[i][STATUS_SPEED];
                        if (heroWaitCounter[i] >= chargeLimit[i]) {
                            heroWaitCounter[i] = chargeLimit[i];
                            actionQueue[++actionTail] = i;
                        }
                    }
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].dead && enemyWaitCounter[i] < 1000) {
                        enemyWaitCounter[i] += enemies[i].speed + enemyStatusBonus[i][STATUS_SPEED];
                        if (enemyWaitCounter[i] >= 1000) {
                            enemyWaitCounter[i] = 1000;
                            enemyActionQueue[++enemyActionTail] = i;
                        }
                    }
                }
                break;
            case 33:
                // Commands: confirm attacks, 4100 opens skills, 16400 items, 32832 escapes, 8448
                // the buy list.
                if (KeyState.isPressed(262176)) {
                    heroTargetsOwnSide = false;
                    areaAttack = false;
                    selectFirstAvailable();
                    setStage((byte) 35);
                } else if (KeyState.isPressed(4100)) {
                    // a sealed hero (封印) cannot open the skill list
                    if (heroStatusTurns[h][STATUS_SEAL] == 0) {
                        buildSkillList(h);
                        if (listIds != null) {
                            setStage((byte) 36);
                        }
                    }
                } else if (KeyState.isPressed(16400)) {
                    loadUseItemList();
                    if (listIds != null) {
                        setStage((byte) 38);
                    }
                } else if (KeyState.isPressed(32832)) {
                    if (canEscape) {
                        resumeScene();
                    }
                } else if (KeyState.isPressed(8448)) {
                    openBuyList();
                    setStage((byte) 39);
                }
                break;
            case 35:
                moveCursor(enemies);
                if (KeyState.isPressed(262176)) {
                    // Confirming starts the hero's walk; stage 31 then waits, since actionType is
                    // no longer -1.
                    enemies[targetIndex].selected = false;
                    setCommand(53);
                    setStage((byte) 31);
                } else if (KeyState.isPressed(131072)) {
                    clearSelection(false);
                    setStage((byte) 33);
                }
                break;
            case 36:
            case 38:
                if (targetIndex == -1) {
                    if (KeyState.isPressed(4100)) {
                        moveSelection(1);
                    } else if (KeyState.isPressed(8448)) {
                        moveSelection(0);
                    } else if (KeyState.isPressed(131072)) {
                        clearList();
                        releaseBuffers();
                        itemListMark = null;
                        setStage((byte) 33);
                    } else if (KeyState.isPressed(262176)) {
                        if (stage == 36) {
                            skillSlot = listIds[selectedRow];
                            skillId = skillIds[h][skillSlot];
                            loadSkillParams();
                            // Without enough MP the choice is ignored and the list stays.
                            if (heroMp[h] < costPerUse) {
                                return;
                            }
                            heroTargetsOwnSide = targetKind < 2 || targetKind == 4;
                            canReviveTarget = effectKind == 8;
                        } else {
                            usedDrug = listIds[selectedRow];
                            skillId = 999;
                            targetKind = drugValue(usedDrug, 3);
                            effectKind = drugValue(usedDrug, 2);
                            heroTargetsOwnSide = true;
                            canReviveTarget = effectKind == 1;
                        }
                        areaAttack = targetKind == 1 || targetKind == 3;
                        if (heroTargetsOwnSide) {
                            targetIndex = h;
                        } else {
                            selectFirstAvailable();
                        }
                        SpriteSequence[] side = heroTargetsOwnSide ? heroes : enemies;
                        for (int i = 0; areaAttack && i < side.length; i++) {
                            side[i].selected = heroTargetsOwnSide ? !defeated[i] : !side[i].dead;
                        }
                    }
                    break;
                }
                // target phase: single targets move with moveCursor, area and self do not
                if (!areaAttack && targetKind != 4) {
                    moveCursor(heroTargetsOwnSide ? heroes : enemies);
                }
                if (KeyState.isPressed(131072)) {
                    clearSelection(true);
                    targetIndex = -1;
                } else if (KeyState.isPressed(262176)) {
                    if (stage == 36) {
                        heroMp[h] -= costPerUse;
                    } else {
                        addDrug(usedDrug, -1, false);
                    }
                    // self (4) then counts as one ally, as setCommand(66) does for monsters
                    if (targetKind == 4) {
                        targetKind = 0;
                    }
                    clearSelection(true);
                    activeHeroIdx = h;
                    loadSkillEffect();
                    heroSkillEffectShown = true;
                    clearList();
                    releaseBuffers();
                    itemListMark = null;
                    setCommand(63);
                    setStage((byte) 31);
                }
                break;
            case 39:
                updateBuyList(0);
                break;
            case 40:
                // after the result text: each level-up line, then the drop line
                if (subMode < 3) {
                    // subMode 0 and 1 show each party slot's level-up line and 2 the drop line;
                    // null lines are skipped, and then the map resumes.
                    String line = subMode < 2 ? levelUpLines[subMode] : dropLine;
                    subMode++;
                    if (line != null) {
                        showMessageTimer(line, 2000);
                    }
                } else {
                    resumeScene();
                }
                break;
            case 43:
                // Defeat returns to the title.
                release(0);
                break;
        }
    }

    /**
     * One frame of the running step: walks end when the unit arrives, shows last 10 frames
     * (the 0..10 slide of paintSkillEffect), 56 shows its two number phases; then runState.
     */
    private void battleStep() {
        commandTimer++;
        switch (actionType) {
            case 53:
                if (walkTo(heroDisX, heroDisY, activeHeroIdx, walkTargetX, walkTargetY)) {
                    runState(53);
                }
                return;
            case 55:
                // The hero walks back to its formation spot, the spot startBattle gave it.
                if (heroSkipsWalk || walkTo(heroDisX, heroDisY, activeHeroIdx, 35 + stepX[activeHeroIdx + 1], 70 + stepY[activeHeroIdx + 1])) {
                    runState(55);
                }
                return;
            case 59:
                if (walkTo(enemyDisX, enemyDisY, activeMonsterIdx, walkTargetX, walkTargetY)) {
                    runState(59);
                }
                return;
            case 60:
                if (enemySkipsWalk || walkTo(enemyDisX, enemyDisY, activeMonsterIdx, walkTargetX, walkTargetY)) {
                    runState(60);
                }
                return;
            case 64:
                runState(64);
                return;
            case 56:
                attackPhase = commandTimer / 10;
                if (commandTimer >= 20) {
                    runState(56);
                }
                return;
            case 51:
            case 52:
                // Steps 51 and 52 show the hit effect for ten frames.
                showHitEffect = true;
                break;
            case 54:
                // Step 54 plays hurt on enemies unless the action was on the party, and 57 stops
                // it; 58 and 61 do the same for heroes.
                enemiesHurt = !heroTargetsOwnSide;
                break;
            case 57:
                enemiesHurt = false;
                break;
            case 58:
                heroesHurt = !monsterTargetsOwnSide;
                break;
            case 61:
                heroesHurt = false;
                break;
        }
        if (commandTimer >= 10) {
            runState(actionType);
        }
    }

    /**
     * Moves unit i one computeDirection step toward (tx, ty); true once it stands there.
     */
    private boolean walkTo(int[] xs, int[] ys, int i, int tx, int ty) {
        // Within stepSize on both axes the unit snaps onto the target, so 5 pixels off with
        // stepSize 8 ends the walk.
        if (Math.abs(tx - xs[i]) <= stepSize && Math.abs(ty - ys[i]) <= stepSize) {
            xs[i] = tx;
            ys[i] = ty;
            return true;
        }
        int[] d = computeDirection(xs[i], ys[i], tx, ty);
        xs[i] += d[0];
        ys[i] += d[1];
        return false;
    }
}
