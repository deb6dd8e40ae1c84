import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends GameCanvas implements
        Runnable {

    private boolean gameOver;

    private boolean battleEnded;

    private boolean loaded;

    private boolean fadingOut;

    private boolean hasDialog;

    private boolean collisionEnabled;

    private boolean hasFocus;

    private boolean fullScreenAnim;

    private Layer battleMap;

    private CursorSprite cursor;

    private Image animImage;

    private Image blinkImage;

    private Image battleBackground;

    private static Vector units = new Vector();

    private static boolean[] defeated;

    private int cursorWorldX;

    private int cursorWorldY;

    private int cursorZ;

    private int cursorRow;

    private int cursorCol;

    private int turnCount;

    private int animId;

    private int selectedIndex3;

    private int selectedIndex4;

    private int actorSlot;

    private int checksum;

    private String chapterName;

    private String sceneName;

    private String tileImageName;

    private String playerName;

    private String battleMusicName;

    private String battleBgName;

    private String groupName = null;

    private String actionName;

    private String currentText;

    private String lastSceneName;

    private String[] actionArgs;

    private String currentSceneName;

    private String[] labels;

    private int[] costs;

    private int selectedIndex2;

    private int[] costs2;

    private int[] enemyTypes;

    private int[] spawnPool;

    private int[] spawnX;

    private int[] spawnY;

    private int[] itemIds;

    private int[] monsterIds;

    private int[] monsterLevels;

    private int[] levels;

    private int[] unitExp;

    private int[] unitHp;

    private int[] curHp;

    private int[] baseMp;

    private int[] curMp;

    private int[] attack;

    private int[] defense;

    private int[] attrD;

    private int[] attrA;

    private int[] attrB;

    private int[] baseSpeed;

    private int[] hitCount;

    private int[] frameIndex;

    private byte[][] damageTable;

    private int[][] levelStats;

    private byte[] skillCounts;

    private byte[][] stageDataA;

    private byte[] flags;

    private byte tileWidth;

    private byte tileHeight;

    private int mapRows;

    private int mapCols;

    private int[] pathX;

    private int[] pathY;

    private int[] pathSpeed;

    private Vector commandList;

    private int lineCount;

    // Runs one script line per call; the first character of a line selects the command.
    private void runScript() {
        // The script only advances while screenState is 3; any other state pauses it on the
        // current line, so commands that switch state stop here until the state returns to 3.
        if (screenState != 3) {
            return;
        }
        // lastState is the index of the next line. Running past the end sets state 5 and empties
        // the list, so the script cannot resume until new lines are loaded.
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
            case '5':
                // If the condition holds, argument 2 is shown as dialog. If it fails and argument
                // 2 is non-empty, nothing happens and the next line runs.
                if (checkCondition(getScriptArg(cmd, 1))) {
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

            case '0':
                String mapName = getScriptArg(cmd, 1);
                sceneName = mapName;
                // The pack is reloaded only when the name differs. The old data is released and
                // nulled before the new PakFile is built, so both are never held at once.
                if (currentSceneName.compareTo(mapName) != 0) {
                	releaseSaveData();
                    scriptData = null;
                    resourcePack = null;
                    System.gc();
                    currentSceneName = mapName;
                    setState(4);
                    resourcePack = new PakFile(mapName);
                    setState(3);
                 
                }
                break;

            case '9':
                int direction = directionCode(getScriptArg(cmd, 1)
                        .toLowerCase());
                cursor.setDirection(direction);
                break;

            case '8':
                setupMap(getScriptInt(cmd, 1), getScriptInt(cmd, 2));
                break;
            case '1':
                String scriptName = getScriptArg(cmd, 1);
                lastSceneName = sceneName;
                screenState = 5;
                loadLines(resourcePack, scriptName);
                // -1 so that the increment at the end of this call lands on line 0 of the newly
                // loaded script.
                lastState = -1;
                break;
            case '7':
                runCommand(cmd);
                break;
            case ':':
                showDialogText(getScriptArg(cmd, 1));
                break;
            case '?':
                screenState = 3;
                // Jumps to the end: after the final increment lastState is size + 1, so the next
                // call takes the end-of-script branch.
                lastState = commandList.size();
                break;
            case '2':
                getScriptArg(cmd, 1);
                setState(4);
                checksum = randomRange(0, helpTitles.length);
                setStage((byte) 4);
                loadLoadingScreen(1);
                selectedIndex4 = 0;
                loadingProgress = 2;
                GameCanvas.musicPlayer.stop();
                setState(3);
                break;
            case 'N':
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
                    // The chest is named with a fixed prefix plus its item index, so later
                    // commands can find it by name. It faces "u" while buffer[itemIndex] is 0,
                    // otherwise "d".
                    CursorSprite chest = spawnUnit(iconId, "宝箱" + itemIndex,
                            slot, dy, dx, false, name);
                    chest.active = true;
                    chest.itemIndex = itemIndex;
                }
                break;
            case 'D': {
                animId = getScriptInt(cmd, 1);
                int count = getScriptInt(cmd, 2);
                enemyTypes = new int[count];
                spawnPool = new int[count];
                spawnX = new int[count];
                spawnY = new int[count];
                for (int i = 0; i < count; i++) {
                    // Arguments come in groups of four (type, pool, x, y) starting at 3, so a
                    // count of 2 reads arguments 3..10.
                    enemyTypes[i] = getScriptInt(cmd, 3 + i * 4);
                    spawnPool[i] = getScriptInt(cmd, 4 + i * 4);
                    spawnX[i] = getScriptInt(cmd, 5 + i * 4);
                    spawnY[i] = getScriptInt(cmd, 6 + i * 4);
                }
                break;
            }
            case 'b':
                int mode = getScriptInt(cmd, 1);
                String text = getScriptArg(cmd, 2);
                int duration = getScriptInt(cmd, 3);
                setState(4);
                if (animImage == null) {
                    // The image is loaded only when none is cached, so a later 'b' with another
                    // mode reuses the first image.
                    animImage = createImageSafe("/anim" + mode + ".png");
                }
                fullScreenAnim = false;
                int itemsPerPage = 10;
                if (mode == 1) {
                    fullScreenAnim = true;
                    // Mode 1 uses the full-screen animation and a 320 step instead of 10.
                    itemsPerPage = 320;
                }
                clearList();
                subMode = 0;
                dialogText = "跳过>>";
                listX = 0;
                listY = 140;
                listWidth = 320;
                // The text box runs from y 140 to 20 pixels above the 240-pixel screen bottom,
                // giving a height of 80.
                listRowHeight = 240 - listY - 20;
                listTexts = wrapText(text, font, listWidth - 10);
                pageCount = 0;
                listSize = 0;
                topIndex = 1;
                selectedRow = 1;
                dialogDuration = duration;
                dialogTimer = 0;
                dialogIndex = -1;
                initAnimScroll(0, 120, 320, 2, itemsPerPage);
                setStage((byte) 37);
                break;
            case 'E':
                String eraseName = getScriptArg(cmd, 1);
                // The selection is reset even when the name is not found. Removal shifts the
                // indices of later units.
                selectedIndex3 = -1;
                int eraseIndex = findIndexByName(eraseName);
                if (eraseIndex >= 0) {
                    units.removeElementAt(eraseIndex);
                }
                break;
            case '>':
                String waitName = getScriptArg(cmd, 1);
                getScriptInt(cmd, 2);
                setState(4);
                followUnit(getUnit(findIndexByName(waitName)));
                dialogDuration = 1000;
                dialogTimer = 0;
                animFrame = 0;
                System.gc();
                setStage((byte) 9);
                break;
            case '3':
                setState(4);
                if (blinkImage == null) {
                    blinkImage = globalResources.loadImage("/sys6.png");
                }
                helpIndex = 0;
                // The saved cursor position, facing and scroll are restored only when
                // collisionEnabled is set. The flag is cleared afterwards, so this restore happens
                // once.
                if (collisionEnabled) {
                    cursor.setPosition(cursorWorldX, cursorWorldY);
                    cursor.setDirection(cursorZ);
                    battleMap.scrollTo(scrollX, scrollY);
                }

                collisionEnabled = false;
                repaintNow();

                setStage((byte) 17);
                loadingProgress = 0;
                playBgm();
                break;
            case '<':
                int clearX = getScriptInt(cmd, 1);
                int clearY = getScriptInt(cmd, 2);
                // Tile coordinates are flattened row-major. With x 3, y 2 and mapCols 20, the
                // index is 43.
                int unitIndex = findTargetIndex(clearX + clearY * mapCols);
                if (unitIndex >= 0) {
                    labels[unitIndex] = null;
                }
                break;
            case '@':
                String music = getScriptArg(cmd, 1);
                String bgName = getScriptArg(cmd, 2);
                getScriptInt(cmd, 3);
                setState(4);
                battleMusicName = music;
                battleBgName = bgName;
                if (menuBackground == null) {
                    menuBackground = globalResources.loadImage("/s1.png");
                }
                if (battleBackground == null) {
                    battleBackground = globalResources.loadImage("/wait.png");
                }
                clearList();
                dialogIndex = -1;
                listX = 0;
                listY = 160;
                listWidth = 320;
                // From y 160, a height of 80 reaches the 240-pixel screen bottom.
                listRowHeight = 80;
                listTexts = wrapText(bgName, font, listWidth - 10);
                pageCount = 0;
                listSize = 0;
                topIndex = 1;
                selectedRow = -1;
                initScroll(listX, listY, listWidth, listRowHeight, 40, 32, 32);
                subMode = 0;
                setStage((byte) 6);
                break;
            case '4':
                chapterName = getScriptArg(cmd, 1);
                String imageName = getScriptArg(cmd, 2);
                setState(4);
                // The order of the reads below must match the chapter entry layout. It is: map
                // ints, flag bytes, rows, cols, the cols×rows matrix, a short count with its
                // quads, a byte name count, then the names.
                playerName = currentText;
                scriptData = null;
                labels = null;
                costs = null;
                costs2 = null;
                flags = null;
                selectedIndex2 = 0;
                // Previous stage arrays are dropped and collected before the new chapter is read,
                // to keep peak memory down.
                stageDataA = null;
                battleMap = null;
                scrollY = 0;
                scrollX = 0;
                clearTemp(1);
                releaseSaveData();
                System.gc();
                hasDialog = true;
                animId = -1;
                cursorRow = 0;
                cursorCol = 0;
                turnCount = 0;
                battleEnded = false;
                loaded = false;
                fadingOut = false;
                battleMap = new Layer(320, 240, 16);
                scriptPos = 0;
                tileImageName = imageName;
                scriptData = resourcePack.readEntry(chapterName);
                int[] mapData = readIntArray();
                Image mapImage = GameCanvas.createImageSafe(imageName);
                flags = readByteArray();
                mapRows = readByte();
                mapCols = readByte();
                stageDataA = readByteMatrix(mapCols, mapRows);
                int width = readShort();
                costs2 = readIntQuads(width);
                selectedIndex2 = width;
                byte nameCount = readByte();
                // nameCount is a signed byte, so only 0..127 names can be declared.
                labels = new String[nameCount];
                costs = new int[nameCount];
                for (int i = 0, result = 0; i < nameCount; i++) {
                    // Each name record is a two-byte big-endian value, a length byte, then that
                    // many bytes. For example, 0x01 0x2C gives 300. The high byte is signed, so a
                    // first byte of 0x80 or above yields a negative value.
                    int len = readByte() << 8 | readByte() & 0xff;
                    byte strLen = readByte();
                    costs[result] = len;
                    // Name bytes are decoded with the platform default charset.
                    String nameStr = new String(scriptData, scriptPos, strLen);
                    scriptPos += strLen;
                    labels[result] = nameStr;
                    result++;
                }
                scrollY = 0;
                scrollX = 0;
                // 16-pixel tiles, matching the tile size passed to the Layer above.
                tileWidth = tileHeight =  16;
                battleMap.setMap(stageDataA, mapImage, mapData);
                // The raw chapter bytes are needed only during parsing and are released before the
                // sprites are created.
                scriptData = null;
                scriptPos = 0;
                System.gc();
                initSprites();
                setState(3);
                break;
            case ';':
                actorSlot = findIndexByName(getScriptArg(cmd, 1));
                setSelection(directionCode(getScriptArg(cmd, 2).toLowerCase()),
                        getScriptInt(cmd, 3));
                break;
            case 'A': {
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
                String msg = getScriptArg(cmd, 1);
                int timeout = getScriptInt(cmd, 2);
                showBackground = argIsTrue(cmd, 3);
                showMessageTimer(msg, timeout);
                break;
            case '=':
                hasDialog = false;
                repaintNow();
                break;
            case 'O':
                String title = getScriptArg(cmd, 1);
                actionName = getScriptArg(cmd, 2);
                int argCount = getScriptInt(cmd, 3);
                actionArgs = new String[argCount];
                for (int i = 0; i < argCount; i++) {
                    actionArgs[i] = getScriptArg(cmd, 4 + i);
                }
                // The enable flag follows the last action argument. With argCount 3, the arguments
                // are 4..6 and the flag is 7.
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
                    // The result lies in 0..maxValue-1. For example, with maxValue 6, nextInt % 6
                    // spans -5..5 and abs maps it to 0..5. A maxValue of 0 throws
                    // ArithmeticException, and an unknown variable name is ignored.
                    varValues[idx] = Math.abs(random.nextInt() % maxValue);
                }
                break;
            case 'Q':
                boolean nextFadeState = argIsTrue(cmd, 1);
                fadingOut = nextFadeState;
                repaintNow();
                break;
            case 'I': {
                int charId = getScriptInt(cmd, 1);
                int level = getScriptInt(cmd, 2);
                unitExp[charId] = 0;
                frameIndex[charId] = 0;
                unitHp[charId] = getBaseStat(charId, 2);
                curHp[charId] = unitHp[charId];
                baseMp[charId] = getBaseStat(charId, 4);
                curMp[charId] = baseMp[charId];
                attack[charId] = getBaseStat(charId, 6);
                defense[charId] = 1000;
                attrD[charId] = 1;
                attrA[charId] = getBaseStat(charId, 8);
                attrB[charId] = getBaseStat(charId, 10);
                defeated[charId] = false;
                levels[charId] = 1;
                baseSpeed[charId] = 1;
                // This overwrites the 0 set above with the experience needed for the next level.
                frameIndex[charId] = experienceNeeded(charId);
                hitCount[charId] = 0;
                // The unit starts at level 1 and is levelled up level-1 times. A level of 1 or
                // less applies no level-ups.
                for (int i = 1; i < level; i++) {
                    levelUpUnit(charId);
                }
                break;
            }
            case 'c':
                int releaseId = getScriptInt(cmd, 1);
                release(releaseId);
                break;
            case 'W':
                openItemScreen();
                break;
            case 'C':
                turnCount = 0;
                boolean isEnemy = argIsTrue(cmd, 1);
                int col = getScriptInt(cmd, 2);
                int row = getScriptInt(cmd, 3);
                if (isEnemy) {
                    loaded = true;
                } else {
                    loaded = false;
                }
                // loaded and battleEnded both take the value of argument 1, and the turn counter
                // restarts at 0.
                battleEnded = loaded;
                cursorCol = col;
                cursorRow = row;
                break;
            case 'T':
                int itemId = getScriptInt(cmd, 1);
                int itemQty = getScriptInt(cmd, 2);
                boolean notify = argIsTrue(cmd, 3);
                addItemToBag(itemId, getScriptInt(cmd, 4), notify, itemQty);
                break;
            case 'U':
                int slotToRemove = getScriptInt(cmd, 1);
                int removeCount = getScriptInt(cmd, 2);
                boolean showNotice = argIsTrue(cmd, 3);
                changeItemCount(slotToRemove, removeCount, showNotice);
                break;
            case 'Y':
                openUnequipScreen();
                break;
            case 'H':
                String targetName = getScriptArg(cmd, 1);
                int posX = getScriptInt(cmd, 2);
                int posY = getScriptInt(cmd, 3);
                selectedIndex3 = -1;
                int moveIndex = findIndexByName(targetName);
                if (moveIndex >= 0) {
                    ((CursorSprite) units.elementAt(moveIndex)).setPosition(
                            (posX << 4) + 8, (posY << 4) + 8);
                }
                break;
            case 'S':
                int moneyChange = getScriptInt(cmd, 1);
                boolean silentReward = argIsTrue(cmd, 2);
                changeGold(moneyChange, silentReward);
                break;
            case 'Z': {
            	int c;
                int delay = getScriptInt(cmd, 1);
                // Negative delays fall back to 1000; zero is kept as given.
                if(delay >=0)
                 c =delay; 
                else	
                   c = 1000;
                showBackground = argIsTrue(cmd, 2);
                // fadingOut follows the background flag.
                fadingOut = showBackground;
                showMessageTimer(null, c);
                break;
            }
            case 'J': {
                String name = getScriptArg(cmd, 1);
                boolean faceDown = argIsTrue(cmd, 2);
                int find = findIndexByName(name);
                ((CursorSprite) units.elementAt(find)).setVisible(faceDown);
                break;
            }
            case 'K': {
                String name = getScriptArg(cmd, 1);
                boolean value = argIsTrue(cmd, 2);
                int find = findIndexByName(name);
                ((CursorSprite) units.elementAt(find)).setMoving(value);
                break;
            }
            case 'L': {
                String name = getScriptArg(cmd, 1);
                String image = getScriptArg(cmd, 2);
                int find = findIndexByName(name);
                ((CursorSprite) units.elementAt(find)).setImageName(image.trim());
                break;
            }
            case '[': {
                String name = getScriptArg(cmd, 1);
                // Same precondition as 'J'. Argument 3 is doubled into the sprite speed, so 3
                // becomes 6.
                int find = findIndexByName(name);
                ((CursorSprite) units.elementAt(find)).setMoving(true);
                ((CursorSprite) units.elementAt(find)).setFacing((byte) directionCode(getScriptArg(cmd, 2).toLowerCase()));
                ((CursorSprite) units.elementAt(find)).speed = getScriptInt(cmd, 3) << 1;
                break;
            }
            case 'M': {
                int count = getScriptInt(cmd, 1);
                itemIds = new int[count];
                // Also sets the global list count that 'e' uses when resetting all entries.
                GameCanvas.listCount = count;
                for (int i = 0; i < count; i++) {
                    itemIds[i] = getScriptInt(cmd, 2 + i);
                }
                break;
            }
            case 'V':
                int listCount = getScriptInt(cmd, 1);
                int[] list = new int[listCount];
                for (int i = 0; i < listCount; i++) {
                    list[i] = getScriptInt(cmd, 2 + i);
                }
                openListWithItems(list);
                break;
            case 'X':
                int shopCount = getScriptInt(cmd, 1);
                int[] itemList = new int[shopCount];
                for (int i = 0; i < shopCount; i++) {
                    itemList[i] = getScriptInt(cmd, 2 + i);
                }
                openBuyScreen(itemList);
                break;
            case 'f': {
                int stepCount = getScriptInt(cmd, 1);
                pathX = new int[stepCount];
                pathY = new int[stepCount];
                pathSpeed = new int[stepCount];
                for (int i = 0; i < stepCount; i++) {
                    // Path points are given in tiles and stored in pixels, so tile 5 becomes 80.
                    // Speeds are stored unscaled. Arguments come in triples starting at 2.
                    pathX[i] = getScriptInt(cmd, 2 + i * 3) << 4;
                    pathY[i] = getScriptInt(cmd, 3 + i * 3) << 4;
                    pathSpeed[i] = getScriptInt(cmd, 4 + i * 3);
                }
                gameOver = false;
                break;
            }
            case 'B':
                // battleEnded takes the current loaded value, and loaded is then cleared. A second
                // 'B' therefore sets battleEnded to false.
                battleEnded = loaded;
                if (battleEnded) {
                    loaded = false;
                }
                actorSlot = 0;
                setSelection(directionCode(getScriptArg(cmd, 1).toLowerCase()),
                        getScriptInt(cmd, 2));
                break;
            case 'F':
                groupName = getScriptArg(cmd, 1);
                animId = getScriptInt(cmd, 2);
                int groupCount = getScriptInt(cmd, 3);
                monsterIds = new int[groupCount];
                monsterLevels = new int[groupCount];
                for (int i = 0; i < groupCount; i++) {
                    // Arguments come in (id, level) pairs starting at 4, so a count of 3 reads
                    // arguments 4..9.
                    monsterIds[i] = getScriptInt(cmd, 4 + i * 2);
                    monsterLevels[i] = getScriptInt(cmd, 5 + i * 2);
                }
                enterBattle(0);
                break;
            case 'e': {
                int slotIndex = getScriptInt(cmd, 1);
                // Slot 0 resets every entry up to listCount. Any other slot is 1-based.
                if (slotIndex == 0) {
                    for (int i = 0; i < GameCanvas.listCount; i++) {
                        resetAt(i);
                    }
                } else {
                    resetAt(slotIndex - 1);
                }
                break;
            }

            case 'd': {
                int charId = getScriptInt(cmd, 1);
                int skillId = getScriptInt(cmd, 2);
                int skillLevel = getScriptInt(cmd, 3);
                boolean equip = argIsTrue(cmd, 4);
                boolean exists = false;
                // A skill is added only if it is not already among the 14 slots and fewer than 13
                // are counted.
                for (int i = 0; i < 14; i++) {
                    if (damageTable[charId][i] == skillId) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    if (skillCounts[charId] < 13) {
                        addSkill(charId, skillId, skillLevel, equip);
                    }
                }
                break;
            }
            case 'G': {
                String name = getScriptArg(cmd, 1);
                int facing = directionCode(getScriptArg(cmd, 2).toLowerCase());
                int find = findIndexByName(name);
                if (find >= 0) {
                    ((CursorSprite) units.elementAt(find)).setDirection(facing);
                }
                break;
            }
            case 'g': {
                int charId = getScriptInt(cmd, 1);
                int skillId = getScriptInt(cmd, 2);
                // Skill 0 clears all 14 slots to -1/0 and sets the count to -1. Other ids are
                // 1-based.
                if (skillId == 0) {
                    for (int i = 0; i < 14; i++) {
                        damageTable[charId][i] = -1;
                        levelStats[charId][i] = 0;
                    }
                    skillCounts[charId] = -1;
                } else {
                    removeSkill(charId, skillId - 1);
                }
                break;
            }
            }

        }
        // Every call advances by one line, including labels and unrecognised commands. Cases that
        // set lastState themselves account for this increment.
        lastState++;
    }
}
