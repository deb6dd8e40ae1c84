import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen. It draws both sides, their turn gauges, floating numbers and the target cursor.
 * It also handles level-ups and the change of display and music on entering and leaving a battle.
 */
public final class BattleCanvas extends GameCanvas implements Runnable {
    private static Hero[] heroes;
    private static Hero[] enemyUnits;
    private static int[] turnQueue;
    private static int[] enemyTurnQueue;
    private static int[] heroPriorities;
    private static int[] enemyAction;
    private int[] levels;
    private int[] unitHp;
    private int[] curHp;
    private int[] baseMp;
    private int[] curMp;
    private int[] attack;
    private int[] defense;
    private int[] unitExp;
    private int[] frameIndex;
    private int[] attrA;
    private int[] attrB;
    private int[] baseSpeed;
    private static boolean[] defeated;
    private Image[] playerIcons;
    private Image[] enemyIcons;
    private Image[] iconSprites;
    private int[] heroX;
    private int[] heroY;
    private int[] enemyX;
    private int[] enemyY;
    private int activeSlot;
    private int activeHeroIndex;
    private int[] attackTargets;
    private int[] enemyBarWidth;
    private int commandTimer;
    private int moveCount;
    private int cursorOffset;
    private boolean battleStarted;
    private boolean autoEnd;
    private boolean fleeing;
    private boolean defeat;
    private static byte STATE_PLAYER = 1;
    private static boolean attackBoost = false;
    private static boolean enemyAttackReady = false;
    private int[] bonusPower;
    private int[] bonusGuard;
    private int bonusDamage;
    private int bonusDefense;
    private static byte[][] attackTable;
    private static byte[][] enemyBuffs;
    private static int[] dropRates;
    private static int[] healTargets;
    private static int[] buffTargets;
    private int activeHeroIdx;
    private int activeMonsterIdx;
    private int attackPhase;
    private boolean heroMenuShown;
    private int animFrame2;
    private int animTimer;
    private boolean fleeing2;
    private boolean itemUsed;
    private boolean attackConfirmed;
    private boolean counterEffect;
    private boolean allyRevived;
    private boolean monsterPhaseStart;
    private boolean enemyHurt;
    private boolean autoMode;
    private boolean allowBoss;
    private boolean areaAttack;
    private boolean enemyDeathShown;
    private boolean showEnemyResult;
    private boolean enemyInfoSide;
    private boolean heroTurn;
    private boolean includeDefeated;
    private String[] effectLabels;
    private int actionType2;
    private int cursorState;
    private Pointer heroMenu;
    private Pointer cursorSprite;
    private Vector commandList;
    private CursorSprite cursor;
    private byte tileWidth;
    private byte tileHeight;
    private int mapCols;
    private int mapRows;
    private int menuState;
    private MapScreen battleScene;
    static boolean battleActive = false;

    /**
     * Runs in a fixed order. It picks and advances hero animations, then enemy animations, then
     * draws the heroes, then the living enemies with their health bars, then labels and numbers.
     * The cursor comes last so it sits on top of everything.
     */
    private void paintUnits(Graphics g) {
        if (attackConfirmed) {
            for (int i = 0; i < heroes.length; i++) {
                // Only the hero at the head of turnQueue changes animation. The others still get
                // update() so their current animation keeps running.
                if (i == turnQueue[0]) {
                    heroes[i].setAnimation(heroes[i].attackAnim);
                    heroes[i].setPlayMode(2);
                }
                heroes[i].update();
            }
        } else if (itemUsed) {
            for (int i = 0; i < heroes.length; i++) {
                if (i == turnQueue[0]) {
                    heroes[i].setAnimation(heroes[i].castAnim);
                    heroes[i].setPlayMode(2);
                }
                heroes[i].update();
            }
        } else if (fleeing2) {
            for (int i = 0; i < heroes.length; i++) {
                if (i == turnQueue[0]) {
                    // The acting hero is held on frame cursorOffset instead of playing an
                    // animation.
                    heroes[i].setFrame(cursorOffset);
                    heroes[i].setPlayMode(1);
                }
                heroes[i].update();
            }
        } else if (counterEffect) {
            int i = 0;
            while (true) {
                if (i < heroes.length) {
                    if (!defeated[i]) {
                        // With an area attack every living hero plays hurtAnim. Otherwise only
                        // activeHeroIndex is animated, and the loop stops at the first living hero
                        // it meets, so nothing animates if every hero is defeated.
                        if (areaAttack) {
                            heroes[i].setAnimation(heroes[i].hurtAnim);
                            heroes[i].setPlayMode(2);
                        } else {
                            heroes[activeHeroIndex].setAnimation(heroes[activeHeroIndex].hurtAnim);
                            heroes[activeHeroIndex].setPlayMode(2);
                            heroes[activeHeroIndex].update();
                            break;
                        }
                        heroes[i].update();
                    }
                    i++;
                } else {
                    break;
                }
            }
        } else {
            for (int i = 0; i < heroes.length; i++) {
                if (defeated[i]) {
                    heroes[i].setAnimation(heroes[i].deathAnim);
                    heroes[i].setPlayMode(2);
                } else {
                    heroes[i].playAction(4);
                    heroes[i].setPlayMode(1);
                }
                heroes[i].update();
            }
        }
        if (enemyHurt) {
            int i = 0;
            while (true) {
                if (i < enemyUnits.length) {
                    // Same rule as the hero side. Area attacks hurt every living enemy; single
                    // attacks animate only activeSlot and stop at the first living enemy.
                    if (!enemyUnits[i].dead) {
                        if (areaAttack) {
                            enemyUnits[i].setAnimation(enemyUnits[i].hurtAnim);
                            enemyUnits[i].setPlayMode(2);
                        } else {
                            enemyUnits[activeSlot].setAnimation(enemyUnits[activeSlot].hurtAnim);
                            enemyUnits[activeSlot].setPlayMode(2);
                            enemyUnits[activeSlot].update();
                            break;
                        }
                        enemyUnits[i].update();
                    }
                    i++;
                } else {
                    break;
                }
            }
        } else if (allyRevived) {
            for (int i = 0; i < enemyUnits.length; i++) {
                if (i == enemyTurnQueue[0]) {
                    enemyUnits[i].setAnimation(enemyUnits[i].attackAnim);
                    enemyUnits[i].setPlayMode(2);
                }
                enemyUnits[i].update();
            }
        } else if (monsterPhaseStart) {
            for (int i = 0; i < enemyUnits.length; i++) {
                if (i == enemyTurnQueue[0]) {
                    enemyUnits[i].setAnimation(enemyUnits[i].castAnim);
                    enemyUnits[i].setPlayMode(2);
                }
                enemyUnits[i].update();
            }
        } else {
            for (int i = 0; i < enemyUnits.length; i++) {
                // Enemies with hp at or below 0 switch to deathAnim, and living ones keep the
                // animation they had. The death animation is only seen while dead is still false,
                // because the drawing loop below skips units flagged dead.
                if (enemyDeathShown) {
                    if (enemyUnits[i].hp <= 0) {
                        enemyUnits[i].setAnimation(enemyUnits[i].deathAnim);
                        enemyUnits[i].setPlayMode(1);
                    }
                } else {
                    enemyUnits[i].setAnimation(enemyUnits[i].idleAnim);
                    enemyUnits[i].setPlayMode(1);
                }
                enemyUnits[i].update();
            }
        }
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].setPosition(heroX[i], heroY[i]);
            heroes[i].paint(g, 0, 0);
            if (heroes[i].hasStatus) {
                // The status icon is drawn 8 px left of the unit and 15 px above the top of its
                // sprite.
                drawFramedImage(g, playerIcons[i], heroX[i] - 8, heroY[i] - heroes[i].height - 15);
            }
        }
        int[] fillColors = new int[] { 0xF8283F, 0xF79A6B, 0xF8283F };
        int i;
        for (i = 0; i < enemyUnits.length; i++) {
            if (!enemyUnits[i].dead) {
                enemyUnits[i].setPosition(enemyX[i], enemyY[i]);
                enemyUnits[i].paint(g, 0, 0);
                if (enemyUnits[i].hasStatus) {
                    drawFramedImage(g, enemyIcons[i], enemyX[i] - 8, enemyY[i] - enemyUnits[i].height - 15);
                }
                // maxHp must be nonzero. Integer division truncates, so hp 45 of maxHp 120 gives
                // 37.
                int percent = (enemyUnits[i].hp * 100) / enemyUnits[i].maxHp;
                // The 25 px bar starts 14 px left of the enemy's x and 1 px below the top of its
                // sprite.
                drawBar(g, 25, enemyX[i] + 1 - 15, enemyY[i] + 1 - enemyUnits[i].height, percent, fillColors);
            }
        }
        if (heroMenuShown && heroMenu != null) {
            heroMenu.setPosition(animFrame2, animTimer);
            heroMenu.update();
            heroMenu.paint(g, 0, 0);
        }
        // Labels and numbers rise as commandTimer grows, since it is subtracted from their y.
        // Hero-side numbers use digitImages[2] and enemy-side numbers use digitImages[1].
        if (autoMode) {
            Hero[] selectedTeam = enemyUnits;
            if (heroTurn) {
                selectedTeam = heroes;
            }
            String s;
            if (autoEnd) {
                if (areaAttack) {
                    if (heroTurn) {
                        for (i = 0; i < selectedTeam.length; i++) {
                            if (!defeated[i]) {
                                if (!effectLabels[i].equals("")) {
                                    s = effectLabels[i];
                                    drawShadowText(g, s, heroX[i] - 15, heroY[i] - commandTimer - 35, 0, 0xFFFFFF);
                                }
                                if (healTargets[i] != 0) {
                                    s = padLeft(healTargets[i], 1);
                                    drawDigits(g, digitImages[2], "/" + s, heroX[i], heroY[i] - 10 - commandTimer, 7, 0);
                                }
                                if (buffTargets[i] != 0) {
                                    s = padLeft(buffTargets[i], 1);
                                    drawDigits(g, digitImages[2], "/" + s, heroX[i], heroY[i] - 10 - commandTimer, 7, 0);
                                }
                            }
                        }
                    } else {
                        for (i = 0; i < selectedTeam.length; i++) {
                            if (!selectedTeam[i].dead) {
                                if (!effectLabels[i].equals("")) {
                                    s = effectLabels[i];
                                    drawShadowText(g, s, enemyX[i] - 15, enemyY[i] - commandTimer - 35, 0, 0xFFFFFF);
                                }
                                if (healTargets[i] != 0) {
                                    s = padLeft(healTargets[i], 1);
                                    drawDigits(g, digitImages[1], "/" + s, enemyX[i] - 10, enemyY[i] - 10 - commandTimer, 7,
                                            0);
                                }
                            }
                        }
                    }
                } else if (heroTurn) {
                    if (!effectLabels[activeSlot].equals("")) {
                        s = effectLabels[activeSlot];
                        drawShadowText(g, s, heroX[activeSlot] - 15, heroY[activeSlot] - commandTimer - 35, 0,
                                0xFFFFFF);
                    }
                    if (healTargets[activeSlot] != 0) {
                        s = padLeft(healTargets[activeSlot], 1);
                        drawDigits(g, digitImages[2], "/" + s, heroX[activeSlot], heroY[activeSlot] - 10 - commandTimer, 7,
                                0);
                    }
                    if (buffTargets[activeSlot] != 0) {
                        s = padLeft(buffTargets[activeSlot], 1);
                        drawDigits(g, digitImages[2], "/" + s, heroX[activeSlot], heroY[activeSlot] - 10 - commandTimer, 7,
                                0);
                    }
                } else {
                    if (!effectLabels[activeSlot].equals("")) {
                        s = effectLabels[activeSlot];
                        drawShadowText(g, s, enemyX[activeSlot] - 15, enemyY[activeSlot] - commandTimer - 35, 0,
                                0xFFFFFF);
                    }
                    if (healTargets[activeSlot] != 0) {
                        s = padLeft(healTargets[activeSlot], 1);
                        drawDigits(g, digitImages[1], "/" + s, enemyX[activeSlot] - 10, enemyY[activeSlot] - 10 - commandTimer, 7,
                                0);
                    }
                }
            } else {
                // Outside autoEnd the enemy at activeSlot always gets a number, even when
                // healTargets is 0.
                s = padLeft(healTargets[activeSlot], 1);
                drawDigits(g, digitImages[1], "/" + s, enemyX[activeSlot] - 10, enemyY[activeSlot] - 10 - commandTimer, 7, 0);
            }
        }
        if (showEnemyResult) {
            Hero[] selectedTeam = heroes;
            if (enemyInfoSide) {
                selectedTeam = enemyUnits;
            }
            String s;
            // Mirrors the block above using dropRates and activeHeroIndex. Branches that test for
            // 0 skip zero values; the others draw them anyway.
            if (defeat) {
                if (areaAttack) {
                    if (enemyInfoSide) {
                        for (i = 0; i < selectedTeam.length; i++) {
                            if (!selectedTeam[i].dead && dropRates[i] != 0) {
                                s = padLeft(dropRates[i], 1);
                                drawDigits(g, digitImages[2], "/" + s, enemyX[i] - 10, enemyY[i] - commandTimer - 10, 7, 0);
                            }
                        }
                    } else {
                        for (i = 0; i < selectedTeam.length; i++) {
                            if (!defeated[i]) {
                                if (!effectLabels[i].equals("")) {
                                    s = effectLabels[i];
                                    drawShadowText(g, s, heroX[i], heroY[i] - commandTimer - 35, 0, 0xFFFFFF);
                                }
                                if (dropRates[i] != 0) {
                                    s = padLeft(dropRates[i], 1);
                                    drawDigits(g, digitImages[1], "/" + s, heroX[i], heroY[i] - commandTimer - 10, 7, 0);
                                }
                            }
                        }
                    }
                } else if (enemyInfoSide) {
                    if (!effectLabels[activeHeroIndex].equals("")) {
                        s = effectLabels[activeHeroIndex];
                        drawShadowText(g, s, enemyX[activeHeroIndex] - 15, enemyY[activeHeroIndex] - commandTimer - 35,
                                0, 0xFFFFFF);
                    }
                    if (dropRates[activeHeroIndex] != 0) {
                        s = padLeft(dropRates[activeHeroIndex], 1);
                        drawDigits(g, digitImages[2], "/" + s, enemyX[activeHeroIndex] - 10,
                                enemyY[activeHeroIndex] - commandTimer - 10, 7, 0);
                    }
                } else {
                    if (!effectLabels[activeHeroIndex].equals("")) {
                        s = effectLabels[activeHeroIndex];
                        drawShadowText(g, s, heroX[activeHeroIndex] - 15, heroY[activeHeroIndex] - commandTimer - 35,
                                0, 0xFFFFFF);
                    }
                    s = padLeft(dropRates[activeHeroIndex], 1);
                    drawDigits(g, digitImages[1], "/" + s, heroX[activeHeroIndex], heroY[activeHeroIndex] - commandTimer - 10,
                            7, 0);
                }
            } else {
                s = padLeft(dropRates[activeHeroIndex], 1);
                drawDigits(g, digitImages[1], "/" + s, heroX[activeHeroIndex], heroY[activeHeroIndex] - 10 - commandTimer, 7,
                        0);
            }
        }
        // activeHeroIdx takes precedence, and activeMonsterIdx is only read when activeHeroIdx is
        // negative. STATE_PLAYER serves as a column index into attackTable and enemyBuffs.
        // attackPhase 0 shows bonusPower or bonusGuard, and phase 1 shows bonusDamage or
        // bonusDefense.
        if (allowBoss) {
            String s;
            if (activeHeroIdx >= 0) {
                if (attackTable[activeHeroIdx][STATE_PLAYER] > 0 && attackPhase == 0) {
                    s = padLeft(bonusPower[activeHeroIdx], 1);
                    drawDigits(g, digitImages[1], "/" + s, heroX[activeHeroIdx], heroY[activeHeroIdx] - commandTimer - 10, 7, 0);
                } else if (attackBoost && attackPhase == 1) {
                    s = padLeft(bonusDamage, 1);
                    drawDigits(g, digitImages[2], "/" + s, heroX[activeHeroIdx], heroY[activeHeroIdx] - commandTimer - 10, 7, 0);
                }
            } else if (activeMonsterIdx >= 0) {
                if (enemyBuffs[activeMonsterIdx][STATE_PLAYER] > 0 && attackPhase == 0) {
                    s = padLeft(bonusGuard[activeMonsterIdx], 1);
                    drawDigits(g, digitImages[1], "/" + s, enemyX[activeMonsterIdx], enemyY[activeMonsterIdx] - commandTimer - 10, 7,
                            0);
                } else if (enemyAttackReady && attackPhase == 1) {
                    s = padLeft(bonusDefense, 1);
                    drawDigits(g, digitImages[2], "/" + s, enemyX[activeMonsterIdx], enemyY[activeMonsterIdx] - commandTimer - 10, 7,
                            0);
                }
            }
        }
        // If both flags are set, paintCursor takes the battleStarted branch.
        if (battleStarted || fleeing) {
            paintCursor(g);
        }
    }

    // For single targets the loop index jumps straight to the selected slot.
    private void paintCursor(Graphics g) {
        // cursorState picks how the cursor moves, and actionType2 picks the side. Values 2 and 3
        // aim at enemies, with 3 marking all of them; 0, 1 and 4 aim at heroes, with 1 marking
        // all. In the fleeing branches the sides are swapped. Single-target passes end only after
        // painting, so the selected slot must hold a living unit.
        switch (cursorState) {
            case 1:
            case 3:
            case 10:
                if (actionType2 != 2 && actionType2 != 3) {
                    break;
                }
                if (battleStarted) {
                    if (cursorSprite != null) {
                        cursorSprite.update();
                        for (int i = 0; i < enemyUnits.length; i++) {
                            if (actionType2 != 3) {
                                i = activeSlot;
                            }
                            if (!enemyUnits[i].dead) {
                                int x = enemyX[i] - moveCount;
                                int y = enemyY[i];
                                // The cursor slides from moveCount to the target as commandTimer
                                // goes from 0 to 10. With moveCount 100, enemyX 250 and
                                // commandTimer 5 it sits at 100 + 150*5/10 = 175.
                                cursorSprite.setPosition(moveCount + x * commandTimer / 10, y);
                                cursorSprite.paint(g, 0, 0);
                                if (actionType2 != 3) {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                if (fleeing && cursorSprite != null) {
                    // Here the cursor points at the heroes, so the sprite is flipped and slides
                    // from moveCount back to heroX, arriving when commandTimer is 10.
                    cursorSprite.setFlipped(true);
                    cursorSprite.update();
                    for (int i = 0; i < heroes.length; i++) {
                        if (actionType2 != 3) {
                            i = activeHeroIndex;
                        }
                        if (!defeated[i]) {
                            int x = moveCount - heroX[i];
                            int y = heroY[i];
                            cursorSprite.setPosition(moveCount - x * commandTimer / 10, y);
                            cursorSprite.paint(g, 0, 0);
                            if (actionType2 != 3) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (actionType2 != 0 && actionType2 != 1 && actionType2 != 4) {
                    break;
                }
                if (battleStarted) {
                    if (cursorSprite != null) {
                        cursorSprite.update();
                        for (int i = 0; i < heroes.length; i++) {
                            if (actionType2 != 1) {
                                i = activeSlot;
                            }
                            if (!defeated[i]) {
                                cursorSprite.setPosition(heroX[i], heroY[i]);
                                cursorSprite.paint(g, 0, 0);
                                if (actionType2 != 1) {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                if (fleeing && cursorSprite != null) {
                    cursorSprite.update();
                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (actionType2 != 1) {
                            i = activeHeroIndex;
                        }
                        // includeDefeated lets defeated units be marked as well.
                        if (includeDefeated || !enemyUnits[i].dead) {
                            cursorSprite.setPosition(enemyX[i], enemyY[i]);
                            cursorSprite.paint(g, 0, 0);
                            if (actionType2 != 1) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 4:
                if (actionType2 != 2 && actionType2 != 3) {
                    break;
                }
                if (battleStarted) {
                    if (cursorSprite != null) {
                        cursorSprite.update();
                        for (int i = 0; i < enemyUnits.length; i++) {
                            if (actionType2 != 3) {
                                i = activeSlot;
                            }
                            if (!enemyUnits[i].dead) {
                                // Same slide as cases 1, 3 and 10, but it ends 10 px past the
                                // enemy's x.
                                int x = enemyX[i] - moveCount + 10;
                                int y = enemyY[i];
                                cursorSprite.setPosition(moveCount + x * commandTimer / 10, y);
                                cursorSprite.paint(g, 0, 0);
                                if (actionType2 != 3) {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                if (fleeing && cursorSprite != null) {
                    cursorSprite.setFlipped(true);
                    cursorSprite.update();
                    for (int i = 0; i < heroes.length; i++) {
                        if (actionType2 != 3) {
                            i = activeHeroIndex;
                        }
                        if (!defeated[i]) {
                            int x = moveCount + 10 - heroX[i];
                            int y = heroY[i];
                            cursorSprite.setPosition(moveCount - x * commandTimer / 10, y);
                            cursorSprite.paint(g, 0, 0);
                            if (actionType2 != 3) {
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
                if (actionType2 != 2 && actionType2 != 3) {
                    break;
                }
                if (battleStarted) {
                    if (cursorSprite != null) {
                        cursorSprite.update();
                        for (int i = 0; i < enemyUnits.length; i++) {
                            if (actionType2 != 3) {
                                i = activeSlot;
                            }
                            if (!enemyUnits[i].dead) {
                                // These states put the cursor straight on the target with no
                                // slide.
                                int x = enemyX[i];
                                int y = enemyY[i];
                                cursorSprite.setPosition(x, y);
                                cursorSprite.paint(g, 0, 0);
                                if (actionType2 != 3) {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                if (fleeing && cursorSprite != null) {
                    cursorSprite.update();
                    for (int i = 0; i < heroes.length; i++) {
                        if (actionType2 != 3) {
                            i = activeHeroIndex;
                        }
                        if (!defeated[i]) {
                            int x = heroX[i];
                            int y = heroY[i];
                            cursorSprite.setPosition(x, y);
                            cursorSprite.paint(g, 0, 0);
                            if (actionType2 != 3) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 12:
            case 999:
                if (battleStarted) {
                    if (actionType2 != 0 && actionType2 != 1 && actionType2 != 4) {
                        break;
                    }
                    // This case has no null check, so cursorSprite must be set before these states
                    // are painted. It uses return because nothing follows the switch.
                    cursorSprite.update();
                    for (int i = 0; i < heroes.length; i++) {
                        if (actionType2 != 1) {
                            i = activeSlot;
                        }
                        if (includeDefeated || !defeated[i]) {
                            cursorSprite.setPosition(heroX[i], heroY[i]);
                            cursorSprite.paint(g, 0, 0);
                            if (actionType2 != 1) {
                                return;
                            }
                        }
                    }
                    return;
                }
                if (fleeing && (actionType2 == 0 || actionType2 == 1 || actionType2 == 4)) {
                    cursorSprite.update();
                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (actionType2 != 1) {
                            i = activeHeroIndex;
                        }
                        if (includeDefeated || !enemyUnits[i].dead) {
                            cursorSprite.setPosition(enemyX[i], enemyY[i]);
                            cursorSprite.paint(g, 0, 0);
                            if (actionType2 != 1) {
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

    /**
     * Turn gauges lie on a 120 px track starting at x 100. Each icon is 16 px wide and is centred
     * by the -8.
     */
    private void paintGauges(Graphics g) {
        drawPanel(g, 100, 15, 120, 5, 0);
        int i;
        for (i = 0; i < heroes.length; i++) {
            if (!defeated[i]) {
                // defense[i] is that hero's fill point and must be nonzero. Priority 500 with
                // defense 1000 gives 60 + 100 = 160, so the icon is drawn at 152.
                attackTargets[i] = heroPriorities[i] * 120 / defense[i];
                attackTargets[i] += 100;
                // Each hero uses its own 16 px column of the icon strip, while all enemies share
                // the column at x 32.
                drawClippedImage(g, iconSprites[2], i * 16, 0, 16, 19, attackTargets[i] - 8, 0);
            }
        }
        for (i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i] != null && !enemyUnits[i].dead) {
                // enemy gauge is full at 1000
                enemyBarWidth[i] = enemyAction[i] * 120;
                // Multiplying before dividing keeps precision. enemyAction 500 gives 60000 / 1000
                // = 60, so the icon is centred at 160, and values above 1000 run past the end of
                // the track.
                enemyBarWidth[i] /= 1000;
                enemyBarWidth[i] += 100;
                drawClippedImage(g, iconSprites[2], 32, 0, 16, 19, enemyBarWidth[i] - 8, 0);
            }
        }
    }

    /**
     * Centres the 320x240 view on the cursor, then clamps it to the map. A map of 30 columns of 16
     * px is 480 px wide, so scrollX stays within 0..160, and a cursor at x 400 gives 240, clamped
     * to 160.
     */
    private void clampCamera() {
        int X = cursor.getX();
        int Y = cursor.getY();
        scrollX = X - 160;
        scrollY = Y - 120;
        // The lower bound is tested first, so on a map narrower or shorter than the screen the
        // upper clamp can leave a negative scroll.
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
     * Case-insensitive lookup of an entry written as the name followed by a colon. It sets
     * lastState to the first match and leaves it unchanged when nothing matches.
     */
    private final void findIndexByName(String cmd_string) {
        String str;
        for (int i = 0; i < commandList.size(); i++) {
            str = ((String) commandList.elementAt(i)).toLowerCase();
            cmd_string = cmd_string.toLowerCase();
            // compareTo returns 0 only for equal strings, so this is an exact match, not a prefix
            // match.
            int index = str.compareTo(cmd_string + ":");
            if (index == 0) {
                lastState = i;
                return;
            }
        }
    }

    /**
     * Raises one unit by a level. Experience restarts at 0, the next threshold is recomputed, and
     * each stat grows by its table value while speed grows by 1.
     */
    private void levelUpUnit(int i) {
        unitExp[i] = 0;
        levels[i]++;
        // The level is capped before experienceNeeded, so the threshold never goes beyond level
        // 99.
        if (levels[i] > 99) {
            levels[i] = 99;
        }
        // frameIndex holds the experience needed for the next level.
        frameIndex[i] = experienceNeeded(i);
        int[] inc = new int[6];
        // getGoodsData(i, n) supplies the growth for unit i, read from columns 3, 5, 7, 9 and 11.
        inc[0] = getGoodsData(i, 3);
        inc[1] = getGoodsData(i, 5);
        inc[2] = getGoodsData(i, 7);
        inc[3] = getGoodsData(i, 9);
        inc[4] = getGoodsData(i, 11);
        inc[5] = 1;
        curHp[i] += inc[0];
        curMp[i] += inc[1];
        attack[i] += inc[2];
        attrA[i] += inc[3];
        attrB[i] += inc[4];
        baseSpeed[i] += inc[5];
        // unitHp and baseMp take the raised values before the clamps below, so only curHp and
        // curMp are bound to 1..9999.
        unitHp[i] = curHp[i];
        baseMp[i] = curMp[i];
        if (levels[i] > 99) {
            levels[i] = 99;
        } else if (levels[i] < 0) {
            levels[i] = 0;
        }
        // Range rules: hp and mp 1..9999, attrA and attrB 0..999, attack 1..900, speed 1..90.
        // defense does not change on level-up.
        if (curHp[i] > 9999) {
            curHp[i] = 9999;
        } else if (curHp[i] < 1) {
            curHp[i] = 1;
        }
        if (curMp[i] > 9999) {
            curMp[i] = 9999;
        } else if (curMp[i] < 1) {
            curMp[i] = 1;
        }
        if (attrA[i] > 999) {
            attrA[i] = 999;
        } else if (attrA[i] < 0) {
            attrA[i] = 0;
        }
        if (attrB[i] > 999) {
            attrB[i] = 999;
        } else if (attrB[i] < 0) {
            attrB[i] = 0;
        }
        if (attack[i] > 900) {
            attack[i] = 900;
        } else if (attack[i] < 1) {
            attack[i] = 1;
        }
        if (unitExp[i] > 100000) {
            unitExp[i] = 100000;
        } else if (unitExp[i] < 0) {
            unitExp[i] = 0;
        }
        if (baseSpeed[i] > 90) {
            baseSpeed[i] = 90;
        } else if (baseSpeed[i] < 1) {
            baseSpeed[i] = 1;
        }
    }

    /**
     * Experience for the next level is level × (20 + 10 × (level − 1)). Level 1 needs 20, level 5
     * needs 5 × 60 = 300, and level 99 needs 99 × 1000 = 99000.
     */
    private int experienceNeeded(int playerIndex) {
        return levels[playerIndex] * (20 + 10 * (levels[playerIndex] - 1));
    }

    /**
     * Does nothing before stage 2. It shows battleScene only when battleActive is set, then
     * replays the track that enterBattle saved in menuState. battleActive is not cleared here.
     */
    public final void exitBattle() {
        if (stage < 2) {
            return;
        }
        if (battleActive) {
            Display.getDisplay(amid.instance).setCurrent(amid.battleCanvas.battleScene);
        }
        musicPlayer.play(menuState);
    }

    /**
     * Saves the current track in menuState before switching to track 0, so exitBattle can restore
     * it. enterBattle must run first, or exitBattle plays whatever menuState holds.
     */
    public final void enterBattle() {
        if (stage < 2) {
            return;
        }
        menuState = musicPlayer.track;
        musicPlayer.play(0);
        battleScene = new MapScreen();
        battleActive = true;
    }
}
