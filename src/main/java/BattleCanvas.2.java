/**
 * Runs a turn-based battle as a chain of steps numbered 51 to 66. setCommand enters a step and
 * prepares its fields; runState finishes the step and enters the next one. Hero turns run 53, 52,
 * 54, 57, 55, then 56; monster turns run 59 or 66, then 51, 58, 61, 60, then 56. Step 56 ends in
 * 64, which checks for the end of the battle.
 */
public final class BattleCanvas extends GameCanvas implements Runnable {

    //我方单位
    private static Hero[] heroes;
    //敌方单位
    private static Hero[] enemyUnits;
    //玩家的行动队列
    private static int[] actionQueue;
    //敌人的行动队列
    private static int[] allyOrder;
    //玩家行动槽
    private static int[] heroCharge;
    //玩家的行动标记
    private static boolean[] actedFlags;
    /**
     * Per-enemy charge, reset to 0 when that enemy finishes acting.
     */
    private static int[] enemyAction;
    //存活的玩家列表，[0]为个数
    private static int[] liveHeroIds;
    //存活的敌人列表，[0]为个数
    private static int[] enemyQueue;

    private int[] levels;
    /**
     * unitHp is capped at curHp wherever it rises, and baseMp at curMp.
     */
    private int[] unitHp;
    private int[] curHp;
    private int[] baseMp;
    private int[] curMp;
    private int[] unitExp;

    private int[] attrD;
    private int[] attrA;
    private int[] attrB;

    /**
     * Index of the last entry in actionQueue; every slot after it holds -1.
     */
    private int actionTail;

    /**
     * Index of the last entry in allyOrder; it holds entries 0 to monsterCount.
     */
    private int monsterCount;
    /**
     * 标记-玩家已阵亡
     */
    private static boolean[] defeated;
    /**
     * 玩家X坐标
     */
    private int[] heroX;
    /**
     * 玩家Y坐标
     */
    private int[] heroY;
    /**
     * 敌人X坐标
     */
    private int[] enemyX;
    /**
     * 敌人Y坐标
     */
    private int[] enemyY;
    /**
     * Enemy slot targeted by the hero; -1 when no target is selected.
     */
    private int activeSlot;
    /**
     * Target of the current monster action. It indexes enemyUnits when enemyInfoSide is set and
     * heroes otherwise.
     */
    private int activeHeroIndex;
    private int actionType;
    private int commandTimer;
    private boolean canAct;
    private int cursorX;
    private int cursorY;
    private int moveCount;
    private int keyRepeat;
    private int cursorOffset;
    private boolean battleStarted;
    private boolean autoEnd;
    private boolean skillEffectShown;
    private boolean defeat;
    private boolean confirming;

    //状态表中的索引
    private static byte STATUS_DAMAGE = 1;
    private static byte STATUS_ATTACK = 4;
    private static byte STATUS_DEFENSE = 5;

    /**
     * While set, the acting hero regains bonusDamage HP at each turn end. enemyAttackReady does
     * the same for monsters with bonusDefense.
     */
    private static boolean attackBoost = false;//我方攻击增益标记
    private static boolean enemyAttackReady = false;
    private int[] bonusPower;
    private int[] bonusGuard;
    private int bonusDamage;
    private int bonusDefense;

    /**
     * 增益剩余回合数表-我方
     */
    private static byte[][] attackTable;
    /**
     * Parallel to attackTable and cleared together with it when a counter runs out.
     */
    private static byte[][] heroStatusValues;
    private static int[][] heroStatusBonus;
    /**
     * 增益剩余回合数表-敌方
     */
    private static byte[][] enemyBuffs;
    private static byte[][] enemyDataB;
    private static int[][] enemyBuffValues;

    private static int attackPower;
    private static int allyAttackPower;
    private static int[] heroDefenseTotal;
    private static int[] dropItems;
    private static int[] dropRates;
    private static int[] healTargets;
    private static int[] buffTargets;
    private static int[] enemyHealing;

    /**
     * Actor indices. A negative value makes steps 56 and 64 skip that side.
     */
    private int activeHeroIdx;
    private int activeMonsterIdx;
    private int attackPhase;
    private boolean attackUsed;
    private int targetX;
    private int targetY;
    private boolean battleEnded2;
    private boolean itemUsed;
    private boolean heroAttacking;
    private boolean counterEffect;
    private boolean attackConfirmed;
    private boolean endTurn;
    private boolean enemyCommandWait;
    private int level;
    private boolean autoMode;
    private boolean confirmed;
    private boolean areaAttack;
    private boolean allyRevived;
    private boolean monsterPhaseStart;
    private boolean bossTurn;
    private boolean enemyInfoSide;
    private boolean heroDefeatedFlag;

    private String[] menuItems2;

    private String defeatMessage;

    private String nameB;
    private boolean victory;
    //标记-全部玩家阵亡
    private boolean loadedA;
    //标记-全部敌人阵亡
    private boolean loadedB;
    private boolean battleEndFlag;
    private boolean heroTurn;
    private boolean allowBoss;
    private int actionType2;
    private int actionRange;
    private int skillId;

    private Pointer heroMenu;
    private Pointer cursorSprite;

    /**
     * 清除单位的选中状态
     *
     * @param all 是否按当前界面清除
     */
    private void clearSelection(boolean all) {
        // When all is true, the screen decides which units are deselected. The hero at the front
        // of actionQueue always keeps its highlight.
        if (all) {
            if (super.cancelLabel != null) {
                if (heroTurn) {
                    for (int i = 0; i < heroes.length; i++) {
                        if (actionQueue[0] != i) {
                            heroes[i].selected = false;
                        }
                    }
                } else if (areaAttack) {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        enemyUnits[i].selected = false;
                    }
                } else {
                    enemyUnits[activeSlot].selected = false;
                }
            } else if (super.result != null) {
                for (int i = 0; i < heroes.length; i++) {
                    if (actionQueue[0] != i) {
                        heroes[i].selected = false;
                    }
                }
            }
        } else {
            if (areaAttack) {
                for (int i = 0; i < enemyUnits.length; i++) {
                    enemyUnits[i].selected = false;
                }
            } else {
                enemyUnits[activeSlot].selected = false;
            }
            // Single-target mode needs a valid activeSlot on entry. It is reset afterwards so that
            // no stale target remains.
            activeSlot = -1;
        }
    }

    /**
     * 根据步骤类型，设置当前事件类型
     *
     * @param commandId 命令ID
     */
    private void setCommand(int commandId) {
        // The screen is repainted before the step changes.
        repaintNow();
        actionType = commandId;
        commandTimer = 0;
        canAct = true;
        switch (actionType) {
            case 51:
                // The menu pointer is created on first use. Steps 51 and 52 in runState drop it
                // and call System.gc.
                if (heroMenu == null) {
                    heroMenu = Pointer.create(0);
                }
                // Damage is worked out before the hit is animated, so the amounts are ready when
                // step 58 applies them.
                applySkillEffects(1);
                areaAttack = false;
                targetX = heroX[activeHeroIndex];
                targetY = heroY[activeHeroIndex];
                attackConfirmed = true;
                return;
            case 52:
                if (heroMenu == null) {
                    heroMenu = Pointer.create(0);
                }
                applySkillEffects(0);
                areaAttack = false;
                targetX = enemyX[activeSlot];
                targetY = enemyY[activeSlot];
                heroAttacking = true;
                return;
            case 53:
                {
                    activeHeroIdx = actionQueue[0];
                    int fromX = heroX[actionQueue[0]];
                    int fromY = heroY[actionQueue[0]];
                    // The attacker stops 40 pixels left of and 8 above the target enemy. Case 59
                    // mirrors this on the hero's side with +40 and +8.
                    int toX = enemyX[activeSlot] - 40;
                    int toY = enemyY[activeSlot] - 8;
                    super.stepSize = 8;
                    // Both values come from the same calcMoveStep result: element 0 goes to
                    // moveCount and element 1 to keyRepeat.
                    moveCount = calcMoveStep(fromX, fromY, toX, toY)[0];
                    keyRepeat = calcMoveStep(fromX, fromY, toX, toY)[1];
                    cursorX = toX;
                    cursorY = toY;
                    cursorOffset = 4;
                    battleEnded2 = true;
                    heroDefeatedFlag = false;
                    return;
                }
            case 54:
                heroDefeatedFlag = true;
                autoMode = true;
                commandTimer = 0;
                return;
            case 55:
                cursorOffset = 4;
                super.stepSize = 8;
                // On a boss turn the movement flags are left unchanged.
                if (!bossTurn) {
                    heroDefeatedFlag = false;
                    battleEnded2 = heroDefeatedFlag;
                    return;
                }
                break;
            case 56:
                confirmed = true;
                commandTimer = 0;
                allowBoss = false;
                attackPhase = 0;
                return;
            case 57:
                commandTimer = 0;
                return;
            case 58:
                monsterPhaseStart = true;
                commandTimer = 0;
                return;
            case 59:
                releaseBuffers();
                activeMonsterIdx = allyOrder[0];
                battleEnded2 = false;
                autoMode = false;
                heroAttacking = false;

                for (int loop = 0; loop < heroes.length; loop++) {
                    heroes[loop].selected = false;
                }
                // liveHeroIds[0] is the number of living heroes and slots 1 to that count hold
                // their indices. Math.abs of nextInt() % count gives 0 to count-1, and the +1
                // skips the count slot. With count 3, only slots 1 to 3 are ever picked. A count
                // of 0 would divide by zero, so this step must not start after the party is wiped
                // out.
                activeHeroIndex = liveHeroIds[Math.abs(super.random.nextInt() % liveHeroIds[0]) + 1];

                moveCount = enemyX[allyOrder[0]];
                keyRepeat = enemyY[allyOrder[0]];

                cursorX = heroX[activeHeroIndex] + 40;
                cursorY = heroY[activeHeroIndex] + 8;
                return;
            case 60:
                if (!confirming) {
                    cursorX = moveCount;
                    cursorY = keyRepeat;
                    commandTimer = 0;
                    return;
                }
                break;
            case 61:
                commandTimer = 0;
                return;
            case 63:
                moveCount = heroX[actionQueue[0]];
                keyRepeat = heroY[actionQueue[0]];
                itemUsed = true;
                heroDefeatedFlag = true;
                commandTimer = 0;
                return;
            case 64:
                commandTimer = 0;
                return;
            case 66:
                {
                    // The bounds 0–10, 10–12 and 12–15 split this table into three groups of 10, 2
                    // and 3 skills. The weighted roll picks the group and the range roll picks the
                    // skill. Any other roll result keeps choice 0.
                    int[] skillTable = {6, 7, 8, 9, 10, 11, 22, 23, 24, 25, 7, 20, 5, 15, 18};
                    int[] weights = new int[3];
                    int unitId = enemyUnits[allyOrder[0]].unitId;
                    int choice = 0;

                    // Each weight comes from the monster's goods data fields 17 to 19, scaled by
                    // 100.
                    weights[0] = GameCanvas.getGoodsData(unitId, 17) * 100;
                    weights[1] = GameCanvas.getGoodsData(unitId, 18) * 100;
                    weights[2] = GameCanvas.getGoodsData(unitId, 19) * 100;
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
                    actionType2 = GameCanvas.getSkillValue(skillId, 10);
                    actionRange = GameCanvas.getSkillValue(skillId, 9);
                    activeMonsterIdx = allyOrder[0];
                    level = enemyUnits[activeMonsterIdx].rank;
                    releaseBuffers();

                    for (int loop = 0; loop < heroes.length; loop++) {
                        heroes[loop].selected = false;
                    }

                    activeHeroIndex = liveHeroIds[Math.abs(super.random.nextInt() % liveHeroIds[0]) + 1];
                    areaAttack = false;
                    // Types 0, 1 and 4 make the monster target its own side. Type 4 targets itself
                    // and then counts as single-target type 0; type 1 hits every enemy.
                    if (actionType2 < 2 || actionType2 == 4) {
                        enemyInfoSide = true;

                        if (actionType2 == 4) {
                            activeHeroIndex = allyOrder[0];
                            actionType2 = 0;
                        } else {
                            // Same random pick as for heroes, but over the living-enemy list.
                            // enemyQueue[0] must be above 0.
                            activeHeroIndex = enemyQueue[Math.abs(super.random.nextInt() % enemyQueue[0]) + 1];
                        }

                        if (actionType2 == 1) {
                            areaAttack = true;
                        }
                    }
                    // Type 3 hits every hero. Type 2 stays single-target on the randomly picked
                    // hero.
                    if (actionType2 > 1 && actionType2 == 3) {
                        areaAttack = true;
                    }
                    moveCount = enemyX[allyOrder[0]];
                    keyRepeat = enemyY[allyOrder[0]];
                    changeItemSafe();
                    endTurn = true;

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
        // Only step 64 loops back, with continue, to run step 62 when one side has been wiped out.
        // Every other path returns after entering its next step.
        while (true) {
            // No step is active until the setCommand call at the end of the case sets the next
            // one.
            actionType = -1;
            if (!battleStarted) {
                commandTimer = 0;
            }
            switch (commandId) {
                case 51:
                    activeMonsterIdx = allyOrder[0];
                    attackUsed = false;
                    counterEffect = false;
                    attackConfirmed = false;
                    heroMenu = null;
                    System.gc();
                    setCommand(58);
                    return;
                case 52:
                    activeHeroIdx = actionQueue[0];
                    attackUsed = false;
                    enemyCommandWait = false;
                    heroAttacking = false;
                    heroMenu = null;
                    System.gc();
                    setCommand(54);
                    return;
                case 53:
                    if (battleEnded2) {
                        battleEnded2 = false;
                    }
                    setCommand(52);
                    return;
                case 54:
                    {
                        autoMode = false;
                        autoEnd = false;
                        boolean enemyDead = false;
                        if (heroTurn) {
                            for (int i = 0; i < heroes.length; i++) {
                                if (!defeated[i]) {
                                    if (!areaAttack) {
                                        // In single-target mode the loop jumps straight to the
                                        // chosen slot, so only that unit is changed.
                                        i = activeSlot;
                                    }
                                    int unitId = heroes[i].unitId;
                                    if (actionType2 < 2 || actionType2 == 2) {
                                        // healTargets here holds the amount worked out for this
                                        // slot by applySkillEffects. HP is capped at curHp and MP
                                        // at baseMp's cap curMp.
                                        unitHp[unitId] += healTargets[activeSlot];
                                        if (unitHp[unitId] > curHp[unitId]) {
                                            unitHp[unitId] = curHp[unitId];
                                        }
                                        baseMp[unitId] += buffTargets[activeSlot];
                                        if (baseMp[unitId] > curMp[unitId]) {
                                            baseMp[unitId] = curMp[unitId];
                                        }
                                    }
                                    if (actionType2 == 0 || actionType2 == 2) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < enemyUnits.length; i++) {
                                if (!enemyUnits[i].dead) {
                                    if (!areaAttack) {
                                        i = activeSlot;
                                    }
                                    // healTargets holds the damage applied to each enemy slot.
                                    // Death is only flagged here; the dead flag and the queues are
                                    // updated in step 57.
                                    enemyUnits[i].hp -= healTargets[i];
                                    if (enemyUnits[i].hp <= 0) {
                                        enemyDead = true;
                                    }
                                    if (!areaAttack) {
                                        break;
                                    }
                                }
                            }
                        }
                        allyRevived = enemyDead;
                        setCommand(57);
                        return;
                    }
                case 55:
                    // The front entry is removed only if that hero is still alive. actionTail
                    // drops either way.
                    if (unitHp[actionQueue[0]] > 0) {
                        heroes[actionQueue[0]].selected = false;
                        // Pops the front of the queue. With [2,0,1,-1] and actionTail 1 it becomes
                        // [0,1,-1,-1], and actionTail drops to 0 below. actionQueue must have at
                        // least actionTail + 2 slots.
                        heroCharge[actionQueue[0]] = 0;

                        for (int i = 0; i < actionTail; i++) {
                            actionQueue[i] = actionQueue[i + 1];
                        }

                        actionQueue[actionTail] = -1;
                    }

                    actionTail--;

                    activeSlot = -1;
                    for (int i = 0; i < heroes.length; i++) {
                        if (!defeated[i]) {
                            actedFlags[i] = true;
                        }
                    }

                    heroCharge[heroes[activeHeroIdx].unitId] = 0;

                    heroTurn = false;
                    if (bossTurn) {
                        setCommand(56);
                        return;
                    }
                    battleEnded2 = false;
                    setCommand(56);
                    return;
                case 56:
                    confirmed = false;
                    if (activeHeroIdx >= 0) {
                        if (attackBoost) {
                            unitHp[activeHeroIdx] += bonusDamage;

                            if (unitHp[activeHeroIdx] >= curHp[activeHeroIdx]) {
                                unitHp[activeHeroIdx] = curHp[activeHeroIdx];
                            }
                        }

                        // Order matters: regeneration first, then damage-over-time, then the
                        // countdown, then the death check. A damage status with one turn left
                        // still hits before it expires, and HP is clamped to 0 only after every
                        // change.
                        if (attackTable[activeHeroIdx][STATUS_DAMAGE] > 0) {
                            unitHp[activeHeroIdx] -= bonusPower[activeHeroIdx];
                        }

                        //增益回合数递减，到期清除
                        for (int i = 0; i < attackTable[activeHeroIdx].length; i++) {
                            if (attackTable[activeHeroIdx][i] > 0) {
                                attackTable[activeHeroIdx][i]--;
                                if (attackTable[activeHeroIdx][i] <= 0) {
                                    attackTable[activeHeroIdx][i] = 0;
                                    // The value and bonus are cleared together with the counter.
                                    // This stops an expired status from still adding to the attack
                                    // or defense totals built in applySkillEffects.
                                    heroStatusValues[activeHeroIdx][i] = 0;
                                    heroStatusBonus[activeHeroIdx][i] = 0;
                                }
                            }
                        }

                        if (unitHp[activeHeroIdx] <= 0) {
                            unitHp[activeHeroIdx] = 0;
                            defeated[activeHeroIdx] = true;
                        }
                        heroCharge[heroes[activeHeroIdx].unitId] = 0;

                        setCommand(64);
                    }

                    // When both actor indices are set, the hero part and the monster part both
                    // run, and each ends by entering step 64.
                    if (activeMonsterIdx >= 0) {
                        boolean enemyDead = false;
                        if (enemyAttackReady) {
                            enemyUnits[activeMonsterIdx].hp += bonusDefense;

                            if (enemyUnits[activeMonsterIdx].hp >= enemyUnits[activeMonsterIdx].maxHp) {
                                enemyUnits[activeMonsterIdx].hp = enemyUnits[activeMonsterIdx].maxHp;
                            }
                        }

                        if (enemyBuffs[activeMonsterIdx][STATUS_DAMAGE] > 0) {
                            enemyUnits[activeMonsterIdx].hp -= bonusGuard[activeMonsterIdx];
                        }

                        for (int i = 0; i < enemyBuffs[activeMonsterIdx].length; i++) {
                            if (enemyBuffs[activeMonsterIdx][i] > 0) {
                                enemyBuffs[activeMonsterIdx][i]--;
                                if (enemyBuffs[activeMonsterIdx][i] <= 0) {
                                    enemyBuffs[activeMonsterIdx][i] = 0;
                                    enemyDataB[activeMonsterIdx][i] = 0;
                                    enemyBuffValues[activeMonsterIdx][i] = 0;
                                }
                            }
                        }

                        if (enemyUnits[activeMonsterIdx].hp <= 0) {
                            enemyUnits[activeMonsterIdx].hp = 0;
                            enemyDead = true;
                        }

                        allyRevived = enemyDead;

                        setCommand(64);
                        return;
                    }
                    break;
                case 57:
                    if (allyRevived) {
                        for (int i = 0; i < enemyUnits.length; i++) {
                            if (!enemyUnits[i].dead) {
                                if (!areaAttack) {
                                    i = activeSlot;
                                }
                                if (enemyUnits[i].hp <= 0) {
                                    enemyUnits[i].dead = true;
                                    // enemyQueue[0] counts living enemies. When it reaches 0,
                                    // loadedB is set and step 64 then ends the battle as a win.
                                    enemyQueue[0]--;
                                    if (enemyQueue[0] > 0) {
                                        int orderPos = -1;
                                        loadedB = false;
                                        // allyOrder holds entries 0 to monsterCount inclusive, so
                                        // the search and shift run up to monsterCount and the
                                        // freed last slot becomes -1.
                                        for (int j = 0; j <= monsterCount; j++) {
                                            if (allyOrder[j] == i) {
                                                orderPos = j;
                                                break;
                                            }
                                        }
                                        if (orderPos >= 0) {
                                            for (int j = orderPos; j < monsterCount; j++) {
                                                allyOrder[j] = allyOrder[j + 1];
                                            }
                                            allyOrder[monsterCount] = -1;
                                            monsterCount--;
                                        }
                                        int queuePos = -1;
                                        // enemyQueue[0] was already lowered, so the search runs up
                                        // to the old count. With [3,0,1,2], killing enemy 1 sets
                                        // the count to 2, finds it at slot 2, and shifts to
                                        // [2,0,2,-1] once line 593 clears the tail.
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
                                        // The slot just past the new count is cleared even when
                                        // the enemy was not found in the list.
                                        enemyQueue[enemyQueue[0] + 1] = -1;
                                    } else {
                                        loadedB = true;
                                    }
                                }
                                if (!areaAttack) {
                                    break;
                                }
                            }
                        }
                    }
                    allyRevived = false;
                    setCommand(55);
                    return;
                case 58:
                    {
                        monsterPhaseStart = false;
                        defeat = false;

                        boolean heroDead = false;
                        if (enemyInfoSide) {
                            for (int i = 0; i < enemyUnits.length; i++) {
                                if (!enemyUnits[i].dead) {
                                    if (!areaAttack) {
                                        i = activeHeroIndex;
                                    }

                                    // For own-side skills, dropRates and enemyHealing hold the HP
                                    // and MP restored to each enemy slot, each capped at that
                                    // unit's maximum.
                                    enemyUnits[i].hp += dropRates[i];

                                    if (enemyUnits[i].hp > enemyUnits[i].maxHp) {
                                        enemyUnits[i].hp = enemyUnits[i].maxHp;
                                    }

                                    enemyUnits[i].mp += enemyHealing[i];

                                    if (enemyUnits[i].mp > enemyUnits[i].maxMp) {
                                        enemyUnits[i].mp = enemyUnits[i].maxMp;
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

                                    // Only HP is lowered here. Clamping to 0 and the death
                                    // bookkeeping happen in step 61.
                                    unitHp[i] -= dropRates[i];
                                    if (unitHp[i] <= 0) {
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
                    // A monster still alive is popped from the front of allyOrder, and its charge
                    // in enemyAction is reset. monsterCount drops either way.
                    if (enemyUnits[allyOrder[0]].hp > 0) {
                        enemyUnits[allyOrder[0]].selected = false;
                        enemyAction[allyOrder[0]] = 0;

                        for (int i = 0; i < monsterCount; i++) {
                            allyOrder[i] = allyOrder[i + 1];
                        }

                        allyOrder[monsterCount] = -1;
                    }

                    monsterCount--;

                    for (int i = 0; i < heroes.length; i++) {
                        if (!defeated[i]) {
                            actedFlags[i] = true;
                        }
                    }

                    // -1 marks that no hero is targeted once the monster's turn is over.
                    activeHeroIndex = -1;
                    enemyInfoSide = false;

                    setCommand(56);
                    return;
                case 61:
                    if (heroDefeatedFlag) {
                        for (int i = 0; i < heroes.length; i++) {
                            if (!defeated[i]) {
                                if (!areaAttack) {
                                    i = activeHeroIndex;
                                }
                                if (unitHp[i] <= 0) {
                                    actedFlags[i] = false;
                                    unitHp[i] = 0;
                                    defeated[i] = true;

                                    // This decrement only decides whether anyone is left. On the
                                    // surviving path the list is rebuilt from the defeated flags,
                                    // so the count is recomputed anyway.
                                    liveHeroIds[0]--;

                                    if (liveHeroIds[0] > 0) {
                                        loadedA = false;

                                        int aliveCount = 0;
                                        for (int j = 0; j < heroes.length; j++) {
                                            // Clears every entry, then refills the survivors in
                                            // index order. Defeated flags {F,T,F} give [2,0,2,-1].
                                            // liveHeroIds needs at least heroes.length + 1 slots.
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
                                        // No break here, so if a hero index appears twice in the
                                        // queue, the last match is removed.
                                        for (int m = 0; m < actionTail; m++) {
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
                                        liveHeroIds[0] = 0;
                                        loadedA = true;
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
                    canAct = false;
                    battleEndFlag = true;
                    resetBattleFlags(1);

                    // Any surviving hero means a win. With none, the defeat message is set and the
                    // method returns.
                    if (liveHeroIds[0] > 0) {
                        victory = true;
                        int totalExp = 0;//经验
                        for (int i = 0; i < enemyUnits.length; i++) {
                            totalExp += enemyUnits[i].exp;
                        }
                        int expEach;
                        // Integer division with a floor of 1. 25 exp split among 3 survivors gives
                        // 8 each; 2 exp split among 3 gives 0, which is raised to 1.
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
                        for (int i = 0; i < enemyUnits.length; i++) {
                            goldTotal += enemyUnits[i].gold;
                        }
                        changeGold(goldTotal, false);

                        StringBuffer buffer;//战利品
                        (buffer = new StringBuffer()).append("                            \u6218\u6597\u80dc\u5229 \n");
                        buffer.append(new StringBuffer("                   \u6bcf\u4eba\u7ecf\u9a8c+").append(expEach).append("\n").toString());
                        buffer.append(new StringBuffer("                            \u91d1\u94b1+ ").append(goldTotal).toString());
                        // One line per hero slot. It stays null for a hero who did not level up.
                        menuItems2 = new String[2];
                        for (int i = 0; i < heroes.length; i++) {
                            if (!defeated[i]) {
                                int unitId = heroes[i].unitId;
                                unitExp[unitId] += expEach;
                                int oldLevel = levels[unitId];
                                // levelUpUnit is called at most once per hero per victory here,
                                // even if the gained exp would cover several levels.
                                if (unitExp[unitId] >= experienceNeeded(unitId)) {
                                    levelUpUnit(unitId);
                                }
                                if (oldLevel < levels[unitId]) {
                                    menuItems2[i] = new StringBuffer(String.valueOf(heroes[i].getName())).append("\u5347\u7ea7\u4e86!").toString();
                                }
                            }
                        }
                        // nameB stays null unless this roll succeeds, so a reward line exists only
                        // when an item was granted.
                        if (chance(1000)) {//入手物品
                            nameB = null;
                            // itemId indexes GameCanvas.drugNames and must stay inside that array.
                            int itemId = randomRange(0, 8);
                            int itemCount = randomRange(1, 4);

                            changeItemCount(itemId, itemCount, false);//获得物品

                            nameB = new StringBuffer("\u5165\u624b @0").append(GameCanvas.drugNames[itemId]).append(" #x ").append(itemCount).toString();
                        }

                        super.subText = buffer.toString();
                        return;
                    }
                    victory = false;
                    defeatMessage = "\u961f\u4f0d\u5168\u706d";
                    break;
                case 63:
                    autoEnd = true;
                    battleStarted = false;
                    itemUsed = false;
                    enemyCommandWait = false;

                    cursorSprite = null;
                    System.gc();

                    bossTurn = true;
                    applyEffect(0);
                    allowBoss = false;
                    setCommand(54);
                    return;
                case 64:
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

                        // loadedB set during the hero's action means every enemy is dead, so the
                        // battle ends here.
                        if (loadedB) {
                            commandId = 62;
                            continue;
                        }
                    }
                    if (activeMonsterIdx >= 0) {
                        // allyRevived here means status damage in step 56 killed the acting
                        // monster, so it is dropped from the living-enemy list.
                        if (allyRevived) {
                            enemyQueue[0]--;

                            if (enemyQueue[0] <= 0) {
                                commandId = 62;
                                continue;
                            }
                            int queuePos = -1;
                            int monsterIdx = activeMonsterIdx;
                            for (int i = 1; i <= enemyQueue[0] + 1; i++) {
                                if (enemyQueue[i] == monsterIdx) {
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
                            allyRevived = false;
                        }

                        // loadedA set during the monster's action means every hero is dead.
                        if (loadedA) {
                            commandId = 62;
                            continue;
                        }
                    }
                    // Neither side is wiped out, so the turn closes and control returns to the
                    // regular flow.
                    releaseBuffers();

                    resetBattleFlags(0);

                    return;
                case 66:
                    skillEffectShown = false;
                    endTurn = false;
                    counterEffect = false;
                    defeat = true;

                    cursorSprite = null;
                    System.gc();
                    confirming = true;
                    applyEffect(1);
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
    private void applySkillEffects(int targetType) {
        // Each alias refers to the same array as its source. This zeroes slots 0 to 2 of
        // healTargets and buffTargets and slots 0 and 1 of dropRates and enemyHealing; any later
        // slots keep their old values.
        int[] healAlias1 = healTargets;
        int[] healAlias2 = healTargets;
        healTargets[2] = 0;
        healAlias2[1] = 0;
        healAlias1[0] = 0;

        int[] buffAlias1 = buffTargets;
        int[] buffAlias2 = buffTargets;
        buffTargets[2] = 0;
        buffAlias2[1] = 0;
        buffAlias1[0] = 0;

        int[] rateAlias = dropRates;
        dropRates[1] = 0;
        rateAlias[0] = 0;
        int[] healingAlias = enemyHealing;
        enemyHealing[1] = 0;
        healingAlias[0] = 0;

        if (targetType == 1) {
            for (int i = 0; i < heroes.length; i++) {
                // A hero's defense is the base value plus any active defense bonus. Line 955 does
                // the same for enemies.
                heroDefenseTotal[i] = attrB[i] + heroStatusBonus[i][STATUS_DEFENSE];
            }

            allyAttackPower = enemyUnits[allyOrder[0]].attack + enemyBuffValues[allyOrder[0]][STATUS_ATTACK];
            // Damage is attack minus the target's defense total. When that is zero or less, a
            // random 1 or 2 is dealt instead, so an attack never does nothing. Attack 30 against
            // defense 35 deals 1 or 2.
            dropRates[activeHeroIndex] = allyAttackPower - heroDefenseTotal[activeHeroIndex];
            if (dropRates[activeHeroIndex] <= 0) {
                dropRates[activeHeroIndex] = Math.abs(super.random.nextInt() % 2) + 1;
            }
        } else {
            for (int i = 0; i < enemyUnits.length; i++) {
                dropItems[i] = enemyUnits[i].defense + enemyBuffValues[i][STATUS_DEFENSE];
            }

            int unitId = heroes[actionQueue[0]].unitId;
            attackPower = attrA[unitId] + heroStatusBonus[actionQueue[0]][STATUS_ATTACK];

            //暴击，伤害三倍
            if (chance(attrD[unitId] * 100)) {
                // The attack is tripled before defense is subtracted, so defense counts only once.
                // Attack 20 against defense 15 deals 5 normally and 45 on a critical hit.
                attackPower *= 3;
            }

            healTargets[activeSlot] = attackPower - dropItems[activeSlot];
            if (healTargets[activeSlot] <= 0) {
                healTargets[activeSlot] = Math.abs(super.random.nextInt() % 2) + 1;
            }
        }
    }

}
