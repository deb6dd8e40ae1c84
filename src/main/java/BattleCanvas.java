import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Field and battle screen: menu resources, saved-game loading, map setup,
// unit spawning, battle initialisation and the target cursor.
public final class BattleCanvas extends GameCanvas
    implements Runnable
  {
      private int[] eventParams;
      private MapView mapView;
      private boolean mapLoaded;
      private boolean paused;
      private boolean canEscape;
      private int eventId;
      private int eventStep;
      private int eventTimer;
      private String messageText = null;
      private int[] enemyIds;
      private int[] enemyLevels;
      private int[] stepX;
      private int[] stepY;
      private boolean inDialog;
      private PakFile paklists;
      private String sceneName;
      private String savedSceneName;
      private int cursorWorldX;
      private int cursorWorldY;
      private int cursorDirection;
      private Image portrait;
      private String speakerName;
      private String chapterName;
      private int textScroll;
      private Image titleImage;
      private String titleText;
      private int[] shopItems;
      private String[] shopNames;
      private int[] shopPrices;
      private int shopIndex;
      private byte[][] mapLayers;
      private byte[] mapFlags;
      private String mapName;
      private boolean mapChanged;
      private String hintText;
      private String listTitle;
      private Image moreArrow;
      private static Vector units = new Vector();
      private int spawnCount;
      private boolean attackMode;
      private int actorSlot;
      private int actionTimer;
      private int stepParam;
      private int maxMove;
      private Image markerImage;
      private int markerX;
      private int markerY;
      static PakFile battlePak = null;
      private static Hero[] heroes;
      private static Hero[] enemies;
      private Image battleBackground;
      private int battleBackKind;
      private int[] mobSpawnPool;
      private int[] spawnProbs;
      private int[] levelRangeLow;
      private int[] levelRangeHigh;
      private static int[] heroReady;
      private static int[] enemyReady;
      private static int[] heroWaitCounter;
      private static boolean[] heroBusy;
      private static int[] enemyWaitCounter;
      private static int[] heroOrder;
      private static int[] enemyOrder;
      private int[] levels;
      private int[] unitHp;
      private int[] curHp;
      private int[] baseMp;
      private int[] curMp;
      private int[] attack;
      private int[] defense;
      private int[] unitExp;
      private int[] frameIndex;
      private int[] attrD;
      private int[] attrA;
      private int[] attrB;
      private int[] baseSpeed;
      private int[] hitCount;
      private int menuIndex;
      private int commandIndex;
      private static boolean[] defeated;
      private Image[] unitImages;
      private Image[] unitIcons;
      private Image[] statusIcons;
      private Image[] battleIcons;
      private int[] heroDisX;
      private int[] heroDisY;
      private int[] enemyDisX;
      private int[] enemyDisY;
      private int targetIndex;
      private int actorIndex;
      private int[] heroActions;
      private int[] enemyActions;
      private int battleState;
      private int battleTimer;
      private boolean battleOver;
      private int expGained;
      private int goldGained;
      private int dropItem;
      private int dropCount;
      private int animFrameCount;
      private boolean victory;
      private boolean defeat;
      private boolean escaped;
      private boolean itemMenuOpen;
      private boolean skillMenuOpen;
      private static byte phaseWait = 0;
      private static byte phaseSelect = 1;
      private static byte phaseAct = 2;
      private static byte phaseWin = 4;
      private static byte phaseLose = 5;
      private static byte phaseEscape = 6;
      private static boolean autoBattle = false;
      private static boolean skipAnimation = false;
      private static boolean showDamageNumbers = false;
      private static boolean showStatusIcons = false;
      private int[] heroTargetId;
      private int[] enemyTargetId;
      private int shakeX;
      private int shakeY;
      private static byte[][] stateMap;
      private static byte[][] buffDuration;
      private static int[][] statusTimers;
      private static byte[][] states;
      private static byte[][] poisonMul;
      private static int[][] poisonValue;
      private static int special;
      private static int critChance;
      private static int[] critRate;
      private static int[] drops;
      private static int[] dropRates;
      private static int[] turnThresholds;
      private static int[] actionTypes;
      private static int[] turnCharges;
      private static boolean[] isEffect;
      private int turnActor;
      private int turnOwner;
      private int turnCount;
      private boolean actionDone;
      private int damageValue;
      private int healValue;
      private boolean attackAnim;
      private boolean skillAnim;
      private boolean itemAnim;
      private boolean hitAnim;
      private boolean missAnim;
      private boolean healAnim;
      private boolean deathAnim;
      private int messageTimer;
      private boolean showMenu;
      private boolean showItems;
      private boolean showSkills;
      private boolean showTargets;
      private boolean showResult;
      private boolean showLevelUp;
      private boolean showEscape;
      private boolean confirmExit;
      private String[] messageLines;
      private String messageTitle;
      private String messageBody;
      private boolean firstTurn;
      private boolean escapeTried;
      private boolean battleEnded;
      private boolean itemUsed;
      private boolean targetAllies;
      private boolean canReviveTarget;
      private String[] levelLabel;
      private String[] actionLabel;
      private int menuScroll;
      private int menuCursor;
      private int itemScroll;
      private int itemCursor;
      private int battleStartId;
      private int skillScroll;
      private int skillCursor;
      private int shopCursor;
      private Animation firstAnimation;
      private Animation secondAnimation;
      private int[][] levelStats;
      private byte[][] damageTable;
      private byte[] skillCounts;
      private boolean useCollision;
      private int[] spawnXs;
      private int[] spawnYs;
      private int[] spawnIds;
      private boolean fadingIn;
      private boolean fadingOut;
      private Image backgroundImage;
      private Image[] faceImages;
      private Image[] itemImages;
      private String[] itemNames;
      private int fadeLevel;
      private int fadeStep;
      private boolean shaking;
      private boolean flashing;
      private int shakeTimer;
      private int flashTimer;
      private boolean waitingKey;
      private String scriptName;
      private String[] scriptLines;
      private String scriptLine;
      private Vector lines;
      private int lineCount;
      private CursorSprite cursor;
      private String pendingScript;
      private int pendingEvent;
      private int mapWidth;
      private byte tileWidth;
      private byte tileHeight;
      private int mapColumns;
      private int mapRows;
      private int scrollDelay;
      private Panel panel;
      static boolean initialized = false;

      public BattleCanvas()
      {
          // Battle placement offsets used by startBattle: stepX is {0, 30, 0} and stepY is {0, 28,
          // 75}.
          int[] offsets = new int[3];
          offsets[1] = 30;
          stepX = offsets;
          int[] rows = new int[3];
          rows[1] = 28;
          rows[2] = 75;
          stepY = rows;
          paklists = null;
          portrait = null;
          speakerName = null;
          chapterName = null;
          titleImage = null;
          titleText = null;
          hintText = null;
          listTitle = null;
          moreArrow = null;
          markerImage = null;
          menuIndex = -1;
          commandIndex = -1;
          battleIcons = null;
          targetIndex = -1;
          actorIndex = -1;
          shakeX = 0;
          shakeY = 0;
          actionDone = false;
          messageTimer = 0;
          messageLines = null;
          messageTitle = null;
          messageBody = null;
          firstTurn = true;
          itemUsed = false;
          canReviveTarget = false;
          firstAnimation = null;
          secondAnimation = null;
          fadingIn = false;
          fadingOut = false;
          backgroundImage = null;
          itemImages = null;
          itemNames = null;
          fadeLevel = 0;
          fadeStep = 0;
          shaking = false;
          flashing = false;
          lines = null;
          lineCount = 0;
          cursor = null;
          pendingScript = null;
          pendingEvent = -1;
          scrollDelay = 0;
          setFullScreenMode(true);
          new Thread(this).start();
          chapterName = " ";
          setStage((byte)1);
      }

      private void repaintNow()
      {
          // serviceRepaints blocks until the pending paint has run, so the screen is current when
          // this returns.
          repaint();
          serviceRepaints();
      }

      private void clearUnits()
      {
          // units is static, so this clears the list for every instance.
          units.removeAllElements();
          GameCanvas.clearImageCache();
      }

      private void loadMenuResources()
      {
          // The shared pack is opened once and kept; the menu pack is reopened on every call.
          if(globalResources == null)
              globalResources = new PakFile("/co.pak");
          clearList();
          clearScreenData();
          paklists = new PakFile("/ma.pak");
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

      private void releaseResources(int flag)
      {
          clearImages();
          clearList();
          backgroundImage = null;
          // Only flag 1 drops the menu pack too; other values keep it.
          if(flag == 1)
              paklists = null;
          System.gc();
      }

      private static boolean hasSave()
      {
          boolean flag = false;
          try
          {
              RecordStore rs = null;
              // Opening with create set to true makes a missing store, which then has zero records
              // and reports false. Any exception also reports false.
              rs = RecordStore.openRecordStore("N73RPG", true);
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

      private void loadGame()
      {
          try
          {
              RecordStore rs = null;
              rs = RecordStore.openRecordStore("N73RPG", true);
              int numRecs = rs.getNumRecords();
              // An empty store leaves all game state untouched and goes straight to stage 3.
              if(numRecs <= 0)
              {
                  stage = 3;
                  rs.closeRecordStore();
                  return;
              }
              // Stage 5 is set and painted before parsing, so it is on screen during the read. If
              // a read throws, the catch leaves stage at 5 with the fields read so far already
              // overwritten.
              stage = 5;
              lines.removeAllElements();
              lineCount = 0;
              chapterName = " ";
              repaintNow();
              byte data[] = rs.getRecord(1);
              ByteArrayInputStream bais = new ByteArrayInputStream(data);
              DataInputStream dis = new DataInputStream(bais);
              // The record is read strictly in order and must match the writer field for field:
              // var count, vars, view and cursor, buffer, item counts, two length-prefixed
              // strings, gold, party size, inventory, then two actor blocks. One field out of
              // place shifts every later one. dis.read() gives 0 to 255, or -1 at end of data,
              // which skips the loop; varValues needs at least varCount entries.
              int varCount = dis.read();
              for(int i = 0; i < varCount; i++)
                  varValues[i] = dis.readInt();

              viewX = dis.readShort();
              viewY = dis.readShort();
              short cursorX = dis.readShort();
              short cursorY = dis.readShort();
              byte cursorDir = dis.readByte();
              cursor.setPosition(cursorX, cursorY);
              cursor.setDirection(cursorDir);
              for(int i = 0; i < buffer.length; i++)
                  buffer[i] = dis.readByte();

              for(int i = 0; i < itemCount; i++)
                  itemCounts[i] = dis.readByte();

              // The length prefix is one signed byte, so a name longer than 127 bytes reads back
              // negative and the array allocation throws, ending the load. new String uses the
              // platform default encoding, which must match the writer's.
              byte nameLen = dis.readByte();
              byte nameBuff[] = new byte[nameLen];
              dis.read(nameBuff);
              savedSceneName = new String(nameBuff);
              byte lengthCurLine = dis.readByte();
              byte buffCurLine[] = new byte[lengthCurLine];
              dis.read(buffCurLine);
              String curLine = new String(buffCurLine);
              gold = dis.readInt();
              partySize = dis.readByte();
              for(int col = 0; col < 15; col++)
              {
                  for(int i = 0; i < 17; i++)
                      inventory[col][i] = dis.readInt();

              }
              for(int curActor = 0; curActor < 2; curActor++)
              {
                  // read() yields unsigned 0 to 255 here, unlike the readByte() calls below, which
                  // yield -128 to 127.
                  for(int i = 0; i < 14; i++)
                      levelStats[curActor][i] = dis.read();

                  for(int i = 0; i < 4; i++)
                  {
                      for(int j = 0; j < 17; j++)
                          equipped[curActor][i][j] = dis.readInt();

                  }
                  for(int i = 0; i < 14; i++)
                      damageTable[curActor][i] = dis.readByte();

                  skillCounts[curActor] = dis.readByte();
                  levels[curActor] = dis.readByte();
                  attrD[curActor] = dis.readByte();
                  hitCount[curActor] = dis.readByte();
                  unitExp[curActor] = dis.readInt();
                  frameIndex[curActor] = dis.readInt();
                  unitHp[curActor] = dis.readInt();
                  curHp[curActor] = dis.readInt();
                  baseMp[curActor] = dis.readInt();
                  curMp[curActor] = dis.readInt();
                  attack[curActor] = dis.readInt();
                  defense[curActor] = dis.readInt();
                  attrA[curActor] = dis.readInt();
                  attrB[curActor] = dis.readInt();
                  baseSpeed[curActor] = dis.readInt();
                  defeated[curActor] = dis.readBoolean();
              }

              // These come back from the cursor after setPosition rather than from the saved
              // shorts, so they hold whatever the cursor actually stored.
              cursorWorldX = cursor.getX();
              cursorWorldY = cursor.getY();
              cursorDirection = cursor.getDirection();
              savedStage = 0;
              // The leading digit tags each entry: 0 for the saved scene name, 1 for the saved
              // current line.
              lines.addElement((new StringBuffer()).append("0").append(savedSceneName).toString());
              lines.addElement((new StringBuffer()).append("1").append(curLine).toString());
              dis.close();
              rs.closeRecordStore();
              System.gc();
              stage = 3;
          }
          catch(Exception ex)
          {
              ex.printStackTrace();
          }
      }

      private void setupMap(int mapStartX, int mapStartY)
      {
          // State 4 holds while the map is set up, and 3 is restored at the end.
          setState(4);
          // Tile to pixel centre with 16-pixel tiles: tile (3, 2) becomes (56, 40).
          cursor.setPosition((mapStartX << 4) + 8, (mapStartY << 4) + 8);
          clampCamera();
          // The view origin is stepped from 0 in cursor.speed increments along the top row, then
          // down the left column, with paintCells called at each step before the final position.
          // cursor.speed must be positive or these loops never end.
          for(int x = 0; x < viewX; x += cursor.speed)
              mapView.paintCells(x, 0);

          for(int y = 0; y < viewY; y += cursor.speed)
              mapView.paintCells(0, y);

          mapView.paintCells(viewX, viewY);
          repaintNow();
          setState(3);
      }

      private void paintDialog(Graphics g)
      {
          drawDialogFrame(g, rectX, rectY, offsetX, offsetY);
          if(menuBackground != null)
              drawCorners(g, rectX, rectY, offsetX, offsetY);
          if(dialogIndex != -1)
          {
              if(listTexts != null)
              {
                  // The clip trims 6 pixels from the top and bottom of the frame. It is reset to
                  // the full 320 x 240 screen afterwards.
                  g.setClip(rectX, rectY + 6, offsetX, offsetY - 12);
                  // first text row still visible at the current scroll offset
                  int firstRow;
                  // Counts whole font rows scrolled past: with listSize 40 and fontHeight 16 this
                  // stops at 2. fontHeight must be positive or the loop never ends.
                  for(firstRow = 0; (firstRow + 1) * GameCanvas.fontHeight <= listSize; firstRow++) { }
                  int textX = listX + 16;
                  g.setColor(0xffffff);
                  // One extra row is drawn while scrollTarget differs from listSize, so a row
                  // partly scrolled into view is also painted under the clip.
                  byte rowCount = (byte)(scrollTarget != listSize ? 4 : 3);
                  for(int row = 0; row < rowCount && firstRow + row < listTexts.length; row++)
                  {
                      int endX = textX;
                      for(int k = 0; k < listTexts[firstRow + row].length(); k++)
                      {
                          char c = listTexts[firstRow + row].charAt(k);
                          // Braces switch the colour to red and back to white and are not drawn.
                          // White is set only once before the rows, so an unclosed brace carries
                          // red into the following rows.
                          if(c == '{')
                          {
                              g.setColor(0xff0000);
                          } else
                          if(c == '}')
                              g.setColor(0xffffff);
                          else
                          {
                              // Anchor 20 is TOP | LEFT. Row y is shifted up by listSize, the
                              // scroll offset in pixels.
                              g.drawChar(c, endX, listY + 8 + (firstRow + row) * GameCanvas.fontHeight - listSize, 20);
                              endX += GameCanvas.font.charWidth(c);
                          }
                      }

                  }

                  g.setClip(0, 0, 320, 240);
              }
              if(listTitle != null && listTitle.trim().length() != 0)
              {
                  int nameWidth = GameCanvas.font.stringWidth(listTitle);
                  int nameHeight = GameCanvas.fontHeight;
                  int ly = listY - nameHeight - 5;
                  int lx = listX;
                  g.setColor(0x7b4208);
                  // Three nested rectangles, each 1 pixel further in, give a two-pixel border.
                  // Text starts at offset 3 to sit inside the innermost fill.
                  g.fillRect(lx, ly, nameWidth + 5, nameHeight + 5);
                  g.setColor(0xeb990b);
                  g.fillRect(lx + 1, ly + 1, nameWidth + 3, nameHeight + 3);
                  g.setColor(0x2f1900);
                  g.fillRect(lx + 2, ly + 2, nameWidth + 1, nameHeight + 1);
                  GameCanvas.drawOutlinedText(g, listTitle, lx + 3, ly + 3, 20);
              }
              if(moreArrow != null)
              {
                  // This alternates 0 and 1 every two animation frames, bobbing the arrow by one
                  // pixel. Anchor 3 is HCENTER | VCENTER.
                  int circleY = (super.animFrame / 2) % 2;
                  g.drawImage(moreArrow, 160, 232 - circleY, 3);
                  moveAnim();
              }
          }
      }

      private CursorSprite spawnUnit(int spawnId, String modelName, int direction, int colX, int rowY, boolean hasItem, String bodyAnim)
      {
          setState(4);
          spawnCount++;
          CursorSprite m = CursorSprite.create(spawnId);
          m.setName(modelName);
          m.setDirection(direction);
          m.setHasItem(hasItem);
          m.setPosition((colX << 4) + 8, (rowY << 4) + 8);
          // The four corners of the cursor's collision box, at the saved cursorWorldX and
          // cursorWorldY, are tested against the new unit. On overlap the unit moves one tile
          // down. If canMoveMover reports that blocked, it moves two tiles up, ending one tile
          // above its start.
          if(useCollision && (m.contains(cursorWorldX + cursor.boxX, cursorWorldY + cursor.boxY) || m.contains(cursorWorldX + cursor.boxX, cursorWorldY + cursor.boxY + cursor.boxHeight) || m.contains(cursorWorldX + cursor.boxX + cursor.boxWidth, cursorWorldY + cursor.boxY + cursor.boxHeight) || m.contains(cursorWorldX + cursor.boxX + cursor.boxWidth, cursorWorldY + cursor.boxY)))
          {
              m.moveBy(0, 16);
              if(!canMoveMover(m, m.getDirection()))
                  m.moveBy(0, -32);
              else
              if(!canMoveMover(m, m.getDirection()))
                  m.moveBy(16, 0);
              else
              if(!canMoveMover(m, m.getDirection()))
                  m.moveBy(-32, 0);
          }
          m.setScript(bodyAnim);
          // A unit's index in the shared static list is what findUnit returns and getUnit accepts.
          units.addElement(m);
          setState(3);
          return m;
      }

      private void setSelection(int mode, int range)
      {
          setState(4);
          actionTimer = 0;
          // actorSlot must index a unit; a negative slot gives null here and this line throws.
          byte unitSpeed = getUnit(actorSlot).speed;
          // Move budget in cursor steps is range tiles times steps per tile, less one. With range
          // 3, tileWidth 16 and speed 4 this is 3 * 4 - 1 = 11. The division is integer, so a
          // speed above tileWidth gives -1, and a speed of 0 throws ArithmeticException.
          maxMove = range * (tileWidth / unitSpeed) - 1;
          attackMode = true;
          stepParam = mode;
      }

      private static int findUnit(String name)
      {
          for(int i = 0; i < units.size(); i++)
              if(((CursorSprite)units.elementAt(i)).getState() != 2 && name.compareTo(((CursorSprite)units.elementAt(i)).getName()) == 0)
                  return i;

          return -1;
      }

      private static CursorSprite getUnit(int mobOnMapIndex)
      {
          // Any negative index, such as findUnit's -1, gives null. An index at or past the list
          // size throws.
          if(mobOnMapIndex < 0)
              return null;
          return (CursorSprite)units.elementAt(mobOnMapIndex);
      }

      private void updateCursor(CursorSprite movingSprite)
      {
          if(markerImage == null)
              markerImage = GameCanvas.createImageSafe("/b_04.png");
          // The marker sits 8 pixels left of the sprite's x and a full sprite height above its y,
          // both less the view origin.
          markerX = movingSprite.getX() - viewX - 8;
          markerY = movingSprite.getY() - viewY - movingSprite.height;
      }

      private void paintCursor(Graphics g)
      {
          if(markerImage == null)
              return;
          // Five 16-pixel frames lie in one strip, each held for four animation ticks; frame 3 is
          // cut from x 48.
          int frame = (super.animFrame / 4) % 5;
          GameCanvas.drawImageRegion(g, markerImage, frame << 4, 0, 16, 16, markerX, markerY);
          moveAnim();
      }

      private void startBattle(int mobId)
      {
          battlePak = new PakFile("/g.pak");
          subMode = 0;
          loadLoadingScreen(1);
          setStage((byte)30);
          canEscape = true;
          shutdown();
          clearScreenData();
          mapView = null;
          setState(5);
          lines.removeAllElements();
          loadingProgress++;
          System.gc();
          // Without a battle background this returns after the map is already torn down and the
          // loading stage set, so no heroes or enemies are built.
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
          // enemies. stepX and stepY also have three entries, so a partySize above 2 or more than
          // three enemies runs past them.
          if(unitImages == null)
              unitImages = new Image[2];
          if(unitIcons == null)
              unitIcons = new Image[2];
          if(statusIcons == null)
              statusIcons = new Image[3];
          if(effectPack == null)
              effectPack = new PakFile("/oe.pak");
          // A given mobId builds the scripted enemyIds and enemyLevels group and forbids escape.
          // With -1 a random group is rolled and canEscape stays true.
          if(mobId != -1)
          {
              canEscape = false;
              try
              {
                  enemies = new Hero[enemyIds.length];
                  for(int i = 0; i < enemies.length; i++)
                      enemies[i] = Hero.create(enemyIds[i], enemyLevels[i]);

              }
              catch(Exception e)
              {
                  System.out.println((new StringBuffer()).append("\u811a\u672c\u52a0\u8f7d\u602a\u7269").append(e).toString());
                  return;
              }
          } else
          {
              try
              {
                  int percentArea[] = {
                      -1, -1, -1
                  };
                  int mobsSpawnAreas[] = new int[3];
                  // Weights for one, two or three enemies, chosen by party size. Any other party
                  // size leaves all three weights at 0.
                  if(partySize == 1)
                  {
                      mobsSpawnAreas[0] = 3000;
                      mobsSpawnAreas[1] = 6000;
                      mobsSpawnAreas[2] = 1000;
                  } else
                  if(partySize == 2)
                  {
                      mobsSpawnAreas[0] = 100;
                      mobsSpawnAreas[1] = 2000;
                      mobsSpawnAreas[2] = 8000;
                  }
                  // posCount is the picked index plus one, so index 0 means a single enemy.
                  int posCount = weightedIndex(mobsSpawnAreas) + 1;
                  int countSave[] = new int[posCount];
                  for(int k = 0; k < posCount; k++)
                      countSave[k] = weightedIndex(spawnProbs);

                  enemies = new Hero[posCount];
                  for(int k = 0; k < enemies.length; k++)
                      if(countSave[k] >= 0)
                          enemies[k] = Hero.create(mobSpawnPool[countSave[k]], randomRange(levelRangeLow[countSave[k]], levelRangeHigh[countSave[k]]));

              }
              catch(Exception exception) { }
          }
          loadingProgress++;
          loadingProgress++;
          int maxLevels = partySize;
          heroReady = new int[maxLevels];
          heroes = new Hero[maxLevels];
          for(int i = 0; i < maxLevels; i++)
              heroes[i] = Hero.create(i, 1);

          heroWaitCounter = new int[2];
          heroBusy = new boolean[2];
          for(int i = 0; i < 2; i++)
          {
              heroWaitCounter[i] = 0;
              heroBusy[i] = true;
          }

          for(int i = 0; i < maxLevels; i++)
          {
              heroReady[i] = -1;
              heroes[i].selected = false;
              if(defeated[i])
                  unitHp[i] = 0;
          }

          // slot 0 holds the number of living heroes, the following slots their indices
          heroOrder = new int[maxLevels + 1];
          int nAlive = 0;
          for(int i = 0; i < maxLevels; i++)
          {
              heroOrder[i + 1] = -1;
              if(!defeated[i])
                  nAlive++;
          }

          // With two heroes and hero 0 defeated, heroOrder becomes {1, 1, -1}.
          heroOrder[0] = nAlive;
          int slot = 1;
          for(int i = 0; i < maxLevels; i++)
              if(!defeated[i])
                  heroOrder[slot++] = i;

          enemyReady = new int[enemies.length];
          enemyWaitCounter = new int[enemies.length];
          for(int i = 0; i < enemies.length; i++)
          {
              enemyReady[i] = -1;
              enemyWaitCounter[i] = 0;
              enemies[i].selected = false;
          }

          // Every enemy starts in the order, count first as in heroOrder: with three enemies
          // enemyOrder is {3, 0, 1, 2}.
          enemyOrder = new int[enemies.length + 1];
          for(int i = 0; i < enemyOrder.length; i++)
              if(i == 0)
                  enemyOrder[i] = enemies.length;
              else
                  enemyOrder[i] = i - 1;

          heroActions = new int[2];
          enemyActions = new int[3];
          String name[] = {
              "/t1.png", "/t2.png"
          };
          for(int i = 0; i < heroes.length; i++)
          {
              unitImages[i] = loadSecondaryImage(globalResources, name[i]);
              unitIcons[i] = loadSecondaryImage(globalResources, "/wait.png");
          }

          for(int i = 0; i < enemies.length; i++)
              statusIcons[i] = loadSecondaryImage(globalResources, "/wait.png");

          heroDisX = new int[2];
          heroDisY = new int[2];
          enemyDisX = new int[enemies.length];
          enemyDisY = new int[enemies.length];
          for(int i = 0; i < 2; i++)
          {
              // Hero 0 lands at (65, 98) and hero 1 at (35, 145), from the constructor offsets.
              heroDisX[i] = 35 + stepX[i + 1];
              heroDisY[i] = 70 + stepY[i + 1];
          }

          for(int i = 0; i < enemies.length; i++)
          {
              // Enemies are placed back from x 230: enemy 0 at (230, 70), enemy 1 at (200, 98),
              // enemy 2 at (230, 145).
              enemyDisX[i] = 230 - stepX[i];
              enemyDisY[i] = 70 + stepY[i];
          }

          animFrameCount = 4;
          targetIndex = -1;
          actorIndex = -1;
          commandIndex = -1;
          menuIndex = -1;
          turnOwner = -1;
          turnActor = -1;
          loadingProgress++;
          critChance = 0;
          special = 0;
          critRate = new int[2];
          drops = new int[3];
          dropRates = new int[3];
          turnCharges = new int[3];
          turnThresholds = new int[3];
          actionTypes = new int[3];
          stateMap = new byte[2][8];
          buffDuration = new byte[2][8];
          statusTimers = new int[2][8];
          states = new byte[3][8];
          poisonMul = new byte[3][8];
          poisonValue = new int[3][8];
          isEffect = new boolean[3];
          levelLabel = new String[3];
          actionLabel = new String[3];
          heroTargetId = new int[2];
          enemyTargetId = new int[3];
          delay = 8;
          battleEnded = false;
          escapeTried = false;
          battleStartId = 0;
          resetInput();
          // This runs last, after every per-battle array above exists.
          initBattleState(-1);
          return;
      }

      private void releaseBuffers()
      {
          leftBtnText = null;
          rightBtnText = null;
          System.gc();
      }

      private void moveCursor(Hero party[])
      {
          // A negative targetIndex means no target is chosen yet, so keys are ignored.
          if(targetIndex < 0)
              return;
          // Steps backwards with wrap-around until an eligible member is found. Ally targeting
          // checks the defeated flags, which are indexed by hero slot, and skips defeated heroes
          // unless canReviveTarget. Enemy targeting checks each member's dead field. At least one
          // eligible member must exist or the loop never ends.
          if(Device.isKeyPressed(4100))
          {
              party[targetIndex].selected = false;
              boolean flag0x = true;
              while(flag0x) 
              {
                  targetIndex--;
                  if(targetIndex < 0)
                      targetIndex = party.length - 1;
                  if(targetAllies)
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
          // Same search forwards, wrapping from the last member to 0.
          if(Device.isKeyPressed(8448))
          {
              party[targetIndex].selected = false;
              boolean flag = true;
              while(flag) 
              {
                  targetIndex++;
                  if(targetIndex > party.length - 1)
                      targetIndex = 0;
                  if(targetAllies)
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

      private void selectFirstAvailable()
      {
          // Picks only when no target is set. It scans from enemy 0 with wrap-around and never
          // returns if every enemy is dead.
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

}
