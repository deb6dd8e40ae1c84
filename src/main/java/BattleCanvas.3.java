import java.util.Vector;

public final class BattleCanvas extends GameCanvas implements Runnable {

    private Layer battleMap;
    private boolean loaded;
    private boolean battleEnded;
    private int turnCount;
    private int cursorCol;
    private int cursorRow;
    private boolean stageFlag;
    private int[] costs;
    /**
     * This is static, so the unit list is shared by every instance.
     */
    static private Vector units = new Vector<Object>();
    static private Hero[] heroes; // 我軍資料
    static private Hero[] enemyUnits;
    static private int[] actionQueue;
    static private int[] allyOrder;
    static private int[] heroCharge;
    static private int[] liveHeroIds; // 存活英雄：[0] 為數量，其後為索引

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
    static private boolean[] defeated;
    private int activeSlot;
    private int activeHeroIndex;
    private boolean autoEnd;
    private boolean defeat;
    private boolean confirming;

    // 狀態陣列中的索引
    static private byte STATE_PLAYER = 1;
    static private byte STATE_ENEMY = 2;
    static private byte STATE_RESULT = 4;
    static private byte STATE_MENU = 5;
    static private byte STATE_END = 6;

    private static boolean heroBoostActive = false;
    private static boolean heroStatusFlag = false;
    static private boolean enemyBoostActive = false;
    private static boolean isActive = false;
    private int bonusDamage;
    private int bonusDefense;
    private static byte[][] attackTable;
    private static byte[][] heroStatusValues;
    private static int[][] heroStatusBonus;
    private static byte[][] enemyBuffs;
    private static byte[][] enemyDataB;
    private static int[][] enemyBuffValues;

    static private int attackPower;
    static private int mapDataA;
    private static int[] dropRates;
    private static int[] healTargets;
    private static int[] buffTargets;
    private static int[] enemyHealing;
    private static boolean[] actedFlags2;
    private int activeHeroIdx;
    private int activeMonsterIdx;
    private boolean fleeing2;
    private boolean attackConfirmed;
    private boolean counterEffect;
    private boolean attackUsed;
    private int level;
    private boolean autoMode;
    private boolean confirmed;
    private boolean areaAttack;
    private boolean allyRevived;
    private boolean bossTurn;
    private String[] effectLabels;
    private String[] effectNotes;
    private int actionType2;
    private int actionRange;
    private int exp;
    private int costPerUse;
    private int levelIndex;
    private int skillId;
    private int battleCount;
    private int cursorState;
    private Pointer cursorSprite;
    private int[][] levelStats;
    private byte[][] damageTable;
    private byte[] skillCounts;
    private boolean collisionEnabled;
    private Vector commandList;
    private CursorSprite cursor;
    private int selectedIndex3;

    /**
     * Works out one skill's outcome into per-slot result arrays. Nothing here applies HP or MP.
     * healTargets receives amounts from a cast where autoEnd is set, and dropRates receives
     * amounts from a cast where defeat is set. Status effects are written into the hero tables
     * (attackTable, heroStatusValues, heroStatusBonus) or the enemy tables (enemyBuffs,
     * enemyDataB, enemyBuffValues). idx 0 takes the skill level from levelStats; any other idx
     * derives it from level.
     */
    private void applySkillEffects(int idx) {
        // Every result array has exactly three entries, one per slot. They must be cleared here,
        // or amounts from the previous action would carry into this one.
        healTargets[2] = healTargets[1] = healTargets[0] = 0;
        buffTargets[2] = buffTargets[1] = buffTargets[0] = 0;
        dropRates[2] = dropRates[1] = dropRates[0] = 0;
        enemyHealing[2] = enemyHealing[1] = enemyHealing[0] = 0;
        actedFlags2[2] = actedFlags2[1] = actedFlags2[0] = false;
        // Fresh label arrays are filled with "" because the revive branches append with +=.
        // resetBattleFlags leaves these entries null, and appending to null would put the text
        // "null" in front of "复活".
        effectLabels = new String[3];
        effectNotes = new String[3];
        for (int i = 0; i < effectLabels.length; i++) {
            effectLabels[i] = "";
            effectNotes[i] = "";
        }
        attackPower = 0;
        if (skillId == 999) {
            int heroHp = 0;
            actedFlags2[2] = actedFlags2[1] = actedFlags2[0] = false;
            switch (actionRange) {
                case 0: {
                    if ((actionType2 == 0 || actionType2 == 2) && autoEnd) {
                        // Restores are integer percentages of curHp and curMp. For example, curHp
                        // 200 with a value of 30 gives 200 * 30 / 100 = 60.
                        healTargets[activeSlot] = (curHp[activeSlot] * getDrugValue(battleCount, 4) / 100);
                        buffTargets[activeSlot] = (curMp[activeSlot] * getDrugValue(battleCount, 5) / 100);
                    }
                    if (actionType2 == 1 && autoEnd) {

                        for (int i = 0; i < heroes.length; i++) {
                            healTargets[i] = curHp[i] * getDrugValue(battleCount, 4) / 100;
                            buffTargets[i] = curMp[i] * getDrugValue(battleCount, 5) / 100;
                        }

                        return;
                    }
                    break;
                }
                case 1: {
                    if (actionType2 == 0 && autoEnd) {
                        if (defeated[activeSlot]) {
                            heroCharge[activeSlot] = 0;
                            defeated[activeSlot] = false;
                            effectLabels[activeSlot] += "复活";
                            heroHp = 0;
                            // This rebuilds liveHeroIds in two passes. The first pass marks every
                            // index slot -1 and counts survivors; the second packs surviving hero
                            // indices from position 1. For example, after slot 0 revives with slot
                            // 1 alive, the result is [2, 0, 1].
                            for (int i = 0; i < heroes.length; i++) {
                                liveHeroIds[i + 1] = -1;
                                if (!defeated[i]) {
                                    heroHp++;
                                }
                            }
                            liveHeroIds[0] = heroHp;
                            // i is the write position in liveHeroIds and i2 is the hero being
                            // tested. They stay apart so gaps left by defeated heroes are closed
                            // up.
                            for (int i = 1, i2 = 0; i2 < heroes.length; i2++) {
                                if (!defeated[i2]) {
                                    liveHeroIds[i++] = i2;
                                }
                            }
                        }
                        // Revive and heal for a quarter of curHp. For example, 200 >> 2 = 50. Case
                        // 8 uses an eighth instead.
                        healTargets[activeSlot] = (curHp[activeSlot] >> 2);
                        return;
                    }
                    break;
                }
                case 2: {
                    // 解除狀態
                    int[] statusIndices = {STATE_PLAYER, STATE_ENEMY, 0};
                    // Columns STATE_PLAYER, STATE_ENEMY and 0 are the ones the inflicting branches
                    // fill with 中毒, 冰冻 and 封印. Clearing all three in every table removes each of
                    // those effects.
                    if (actionType2 == 0 && autoEnd) {
                        for (int i = 0; i < statusIndices.length; i++) {
                            attackTable[activeSlot][statusIndices[i]] = 0;
                            heroStatusValues[activeSlot][statusIndices[i]] = 0;
                            heroStatusBonus[activeSlot][statusIndices[i]] = 0;
                        }
                        effectLabels[activeSlot] = "异常解除";
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        int skillLevel;
        // The level comes from levelStats when idx is 0, otherwise from level / 10 with a floor of
        // 1. For example, level 25 gives 2 and level 7 gives 1.
        if (idx == 0) {
            skillLevel = levelStats[heroes[actionQueue[0]].index][levelIndex];
        } else if ((skillLevel = level / 10) == 0) {
            skillLevel = 1;
        }
        switch (actionRange) {
            case 2: {
                // 解除狀態
                int[] statusIndices = {STATE_PLAYER, STATE_ENEMY, 0};
                if (actionType2 == 0 && autoEnd) {
                    // The chance comes from skill values 16 and 17 per level, scaled by 100. For
                    // example, 20 + 5 * 3 = 35 passes chance(3500).
                    if (chance((getSkillValue(skillId, 16) + getSkillValue(skillId, 17) * skillLevel) * 100)) {
                        for (int i = 0; i < statusIndices.length; i++) {
                            attackTable[activeSlot][statusIndices[i]] = 0;
                            heroStatusValues[activeSlot][statusIndices[i]] = 0;
                            heroStatusBonus[activeSlot][statusIndices[i]] = 0;
                        }
                        effectLabels[activeSlot] = "异常解除";
                        break;
                    }
                    // This is reached only when the chance roll fails, because a success breaks
                    // out first. The flag makes the closing check label the slot "未命中".
                    actedFlags2[activeSlot] = true;
                }
                break;
            }
            case 3: {
                if (actionType2 == 0) {
                    if (autoEnd) {
                        if (getSkillValue(skillId, 13) > 0) {
                            // Every status write has the same shape: 5 in the first table, a flag
                            // in the second, and the amount in the third. For example, values 2
                            // and 3 at level 4 store 2 * 3 * 4 = 24.
                            attackTable[activeSlot][STATE_RESULT] = 5;
                            heroStatusValues[activeSlot][STATE_RESULT] = 0;
                            heroStatusBonus[activeSlot][STATE_RESULT] = (getSkillValue(skillId, 13) * getSkillValue(skillId, 14) * skillLevel);
                            effectLabels[activeSlot] = "激力";
                        }
                    } else if (defeat && getSkillValue(skillId, 13) > 0) {
                        enemyBuffs[activeHeroIndex][STATE_RESULT] = 5;
                        enemyDataB[activeHeroIndex][STATE_RESULT] = 0;
                        enemyBuffValues[activeHeroIndex][STATE_RESULT] = (getSkillValue(skillId, 13) * getSkillValue(skillId, 14) * skillLevel);
                        effectLabels[activeHeroIndex] = "激力";
                    }
                }
                break;
            }
            case 4: {
                if (actionType2 == 2) {
                    if (autoEnd) {
                        int heroIndex = heroes[actionQueue[0]].index;
                        attackPower = attrA[heroIndex] + heroStatusBonus[actionQueue[0]][STATE_RESULT];
                        // The divide by 2 applies only to the per-level part. For example, attack
                        // 40 with values 2 and 3 at level 3 gives 40 * (2 + 9 / 2) = 40 * 6 = 240.
                        healTargets[activeSlot] = attackPower * (getSkillValue(skillId, 13) + ((getSkillValue(skillId, 14) * skillLevel) / 2));
                        heroBoostActive = true;
                        // This is a percentage of curHp at the hero's own index. For example, 200
                        // * (10 + 5 * 2) / 100 = 40.
                        bonusDamage = curHp[heroIndex] * (getSkillValue(skillId, 15) + ((getSkillValue(skillId, 16) * skillLevel))) / 100;
                    } else if (defeat) {
                        mapDataA = enemyUnits[allyOrder[0]].attack + enemyBuffValues[allyOrder[0]][STATE_RESULT];
                        // Shifting left by 3 and dividing by 10 gives 80% of attack in integer
                        // arithmetic. For example, 50 << 3 = 400, and 400 / 10 = 40.
                        dropRates[activeHeroIndex] = (mapDataA << 3) / 10;
                        enemyBoostActive = true;
                        // The enemy-side bonus is a quarter of the amount just stored. For
                        // example, 40 / 4 = 10.
                        bonusDefense = dropRates[activeHeroIndex] / 4;
                    }
                }
                break;
            }
            case 5: {
                if (actionType2 == 0) {
                    if (autoEnd) {
                        healTargets[activeSlot] = curHp[activeSlot] * (getSkillValue(skillId, 13) + ((getSkillValue(skillId, 14) * skillLevel))) / 100;
                    } else if (defeat) {
                        dropRates[activeHeroIndex] = enemyUnits[activeMonsterIdx].hp * (getSkillValue(skillId, 13) + ((getSkillValue(skillId, 14) * skillLevel))) / 100;
                    }
                }
                if (actionType2 == 2) {
                    if (autoEnd) {
                        int heroIndex = heroes[actionQueue[0]].index;
                        attackPower = attrA[heroIndex] + heroStatusBonus[actionQueue[0]][STATE_RESULT];
                        healTargets[activeSlot] = attackPower * (getSkillValue(skillId, 13) + ((getSkillValue(skillId, 14) * skillLevel) / 2));
                        if (chance((getSkillValue(skillId, 16) + (getSkillValue(skillId, 17) * skillLevel)) * 100)) {
                            int s = getSkillValue(skillId, 15);
                            // A skill value of 19 means a random pick. rollEffectKind returns one
                            // of the kinds the switch below handles, and any other kind inflicts
                            // nothing.
                            if (s == 19) {
                                s = rollEffectKind();
                            }
                            switch (s) {
                                case 1:
                                    enemyBuffs[activeSlot][STATE_PLAYER] = 5;
                                    enemyDataB[activeSlot][STATE_PLAYER] = 1;
                                    enemyBuffValues[activeSlot][STATE_PLAYER] = 10;
                                    effectLabels[activeSlot] = "中毒";
                                    break;
                                case 2:
                                    enemyBuffs[activeSlot][0] = 5;
                                    enemyDataB[activeSlot][0] = 1;
                                    enemyBuffValues[activeSlot][0] = 0;
                                    effectLabels[activeSlot] = "封印";
                                    break;
                                case 16:
                                    enemyBuffs[activeSlot][STATE_ENEMY] = 5;
                                    enemyDataB[activeSlot][STATE_ENEMY] = 1;
                                    enemyBuffValues[activeSlot][STATE_ENEMY] = 0;
                                    effectLabels[activeSlot] = "冰冻";
                                    break;
                            }
                        }
                    } else if (defeat) {
                        mapDataA = enemyUnits[allyOrder[0]].attack + enemyBuffValues[allyOrder[0]][STATE_RESULT];

                        dropRates[activeHeroIndex] = (mapDataA << 3) / 10;
                        if (chance((getSkillValue(skillId, 16) + (getSkillValue(skillId, 17) * skillLevel)) * 100)) {
                            int s = getSkillValue(skillId, 15);
                            if (s == 19) {
                                s = rollEffectKind();
                            }
                            switch (s) {
                                case 1:
                                    attackTable[activeHeroIndex][STATE_PLAYER] = 5;
                                    heroStatusValues[activeHeroIndex][STATE_PLAYER] = 1;
                                    heroStatusBonus[activeHeroIndex][STATE_PLAYER] = 10;
                                    effectLabels[activeHeroIndex] = "中毒";
                                    break;
                                case 2:
                                    attackTable[activeHeroIndex][0] = 5;
                                    heroStatusValues[activeHeroIndex][0] = 1;
                                    heroStatusBonus[activeHeroIndex][0] = 0;
                                    effectLabels[activeHeroIndex] = "封印";
                                    break;
                                case 16:
                                    attackTable[activeHeroIndex][STATE_ENEMY] = 5;
                                    heroStatusValues[activeHeroIndex][STATE_ENEMY] = 1;
                                    heroStatusBonus[activeHeroIndex][STATE_ENEMY] = 0;
                                    effectLabels[activeHeroIndex] = "冰冻";
                                    break;
                            }
                            // The effect has already been written at this point. A positive
                            // hitCount then cancels part of it through clearEffect, and the label
                            // is replaced with the matching "无效" text.
                            if (hitCount[activeHeroIndex] > 0) {
                                clearEffect(activeHeroIndex, hitCount[activeHeroIndex]);
                            }
                        }
                    }
                }
                if (actionType2 == 1) {
                    if (autoEnd) {
                        for (int i = 0; i < heroes.length; i++) {
                            healTargets[i] = curHp[i] * (getSkillValue(skillId, 13) + ((getSkillValue(skillId, 14) * skillLevel))) / 100;
                        }
                    } else if (defeat) {
                        for (int i = 0; i < enemyUnits.length; i++) {
                            dropRates[i] = enemyUnits[i].hp * (getSkillValue(skillId, 13) + ((getSkillValue(skillId, 14) * skillLevel))) / 100;

                        }
                    }
                }
                if (actionType2 == 3) {
                    if (autoEnd) {
                        int heroIndex = heroes[actionQueue[0]].index;
                        attackPower = attrA[heroIndex] + heroStatusBonus[actionQueue[0]][STATE_RESULT];
                        for (int i = 0; i < enemyUnits.length; i++) {
                            healTargets[i] = attackPower * (getSkillValue(skillId, 13) + ((getSkillValue(skillId, 14) * skillLevel) / 2));
                            if (chance((getSkillValue(skillId, 16) + (getSkillValue(skillId, 17) * skillLevel)) * 100)) {
                                int s = getSkillValue(skillId, 15);
                                if (s == 19) {
                                    s = rollEffectKind();
                                }
                                switch (s) {
                                    case 1:
                                        enemyBuffs[i][STATE_PLAYER] = 5;
                                        enemyDataB[i][STATE_PLAYER] = 1;
                                        enemyBuffValues[i][STATE_PLAYER] = 10;
                                        effectLabels[i] = "中毒";
                                        break;
                                    case 2:
                                        enemyBuffs[i][0] = 5;
                                        enemyDataB[i][0] = 1;
                                        enemyBuffValues[i][0] = 0;
                                        effectLabels[i] = "封印";
                                        break;
                                    case 16:
                                        enemyBuffs[i][STATE_ENEMY] = 5;
                                        enemyDataB[i][STATE_ENEMY] = 1;
                                        enemyBuffValues[i][STATE_ENEMY] = 0;
                                        effectLabels[i] = "冰冻";
                                        break;
                                }
                            }
                        }
                    } else if (defeat) {
                        mapDataA = enemyUnits[allyOrder[0]].attack + enemyBuffValues[allyOrder[0]][STATE_RESULT];
                        for (int i = 0; i < heroes.length; i++) {
                            // The area version adds randomRange(0, 10) on top of the 80% figure
                            // for each hero, so hits on different heroes can differ.
                            dropRates[i] = (mapDataA << 3) / 10 + randomRange(0, 10);
                            if (chance((getSkillValue(skillId, 16) + getSkillValue(skillId, 17) * skillLevel) * 100)) {
                                int s = getSkillValue(skillId, 15);
                                if (s == 19) {
                                    s = rollEffectKind();
                                }
                                switch (s) {
                                    case 1:
                                        attackTable[i][STATE_PLAYER] = 5;
                                        heroStatusValues[i][STATE_PLAYER] = 1;
                                        heroStatusBonus[i][STATE_PLAYER] = 10;
                                        effectLabels[i] = "中毒";
                                        break;
                                    case 2:
                                        attackTable[i][0] = 5;
                                        heroStatusValues[i][0] = 1;
                                        heroStatusBonus[i][0] = 0;
                                        effectLabels[i] = "封印";
                                        break;
                                    case 16:
                                        attackTable[i][STATE_ENEMY] = 5;
                                        heroStatusValues[i][STATE_ENEMY] = 1;
                                        heroStatusBonus[i][STATE_ENEMY] = 0;
                                        effectLabels[i] = "冰冻";
                                        break;
                                }
                                if (hitCount[i] > 0) {
                                    clearEffect(i, hitCount[i]);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 6: {
                if (actionType2 == 0) {
                    if (autoEnd) {
                        if (getSkillValue(skillId, 13) > 0) {
                            attackTable[activeSlot][STATE_MENU] = 5;
                            heroStatusValues[activeSlot][STATE_MENU] = 0;
                            heroStatusBonus[activeSlot][STATE_MENU] = (getSkillValue(skillId, 13) * getSkillValue(skillId, 14) * skillLevel);
                            effectLabels[activeSlot] = "铁壁";
                        }
                    } else if (defeat && getSkillValue(skillId, 13) > 0) {
                        enemyBuffs[activeHeroIndex][STATE_MENU] = 5;
                        enemyDataB[activeHeroIndex][STATE_MENU] = 0;
                        enemyBuffValues[activeHeroIndex][STATE_MENU] = (getSkillValue(skillId, 13) * getSkillValue(skillId, 14) * skillLevel);
                        effectLabels[activeHeroIndex] = "铁壁";
                    }
                }
                break;
            }
            case 7: {
                if (actionType2 == 0) {
                    if (autoEnd) {
                        if (getSkillValue(skillId, 13) > 0) {
                            attackTable[activeSlot][STATE_END] = 5;
                            heroStatusValues[activeSlot][STATE_END] = 0;
                            heroStatusBonus[activeSlot][STATE_END] = (getSkillValue(skillId, 13) * getSkillValue(skillId, 14) * skillLevel);
                            effectLabels[activeSlot] = "神行";
                        }
                    } else if (defeat && getSkillValue(skillId, 13) > 0) {
                        enemyBuffs[activeHeroIndex][STATE_END] = 5;
                        enemyDataB[activeHeroIndex][STATE_END] = 0;
                        enemyBuffValues[activeHeroIndex][STATE_END] = (getSkillValue(skillId, 13) * getSkillValue(skillId, 14) * skillLevel);
                        effectLabels[activeHeroIndex] = "神行";
                    }
                }
                break;
            }
            case 8: {
                if (actionType2 == 0 && autoEnd) {
                    if (defeated[activeSlot]) {
                        heroCharge[activeSlot] = 0;
                        defeated[activeSlot] = false;
                        effectLabels[activeSlot] += "复活";
                        int heroHp = 0;
                        for (int i = 0; i < heroes.length; i++) {
                            liveHeroIds[i + 1] = -1;
                            if (!defeated[i]) {
                                heroHp++;
                            }
                        }
                        liveHeroIds[0] = heroHp;
                        for (int i = 1, i2 = 0; i2 < heroes.length; i2++) {
                            if (!defeated[i2]) {
                                liveHeroIds[i++] = i2;
                            }
                        }
                    }
                    // An eighth of curHp. For example, 200 >> 3 = 25.
                    healTargets[activeSlot] = curHp[activeSlot] >> 3;
                }
                break;
            }

            case 9: {
                if (actionType2 == 1) {
                    if (autoEnd) {
                        for (int i = 0; i < heroes.length; i++) {
                            healTargets[i] = curHp[i];
                        }
                    } else if (defeat) {
                        for (int i = 0; i < enemyUnits.length; i++) {
                            dropRates[i] = enemyUnits[i].hp;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // The miss label is written only for action types 0 and 4 on the autoEnd side. Type 2
        // passes the outer test but is excluded by the inner one.
        if ((actionType2 == 0 || actionType2 == 2 || actionType2 == 4) && autoEnd) {
            if (actionType2 == 0 || actionType2 == 4) {
                if (actedFlags2[activeSlot]) {
                    effectLabels[activeSlot] = "未命中";
                }
            }

        }

    }

    /**
     * A draw of 3 is remapped to 16 so it lands on the 冰冻 case used by the callers. Draws of 1 and
     * 2 are returned unchanged.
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
        int[] statusIndices = {STATE_ENEMY, STATE_PLAYER, 0};
        // Type 1 clears the STATE_ENEMY column, 2 clears STATE_PLAYER, 3 clears column 0, and 4
        // clears all three. Any other type changes nothing and leaves the label as it is.
        switch (effectType) {
            case 1:
                attackTable[slot][STATE_ENEMY] = 0;
                heroStatusValues[slot][STATE_ENEMY] = 0;
                heroStatusBonus[slot][STATE_ENEMY] = 0;
                effectLabels[slot] = "冰无效";
                break;
            case 2:
                attackTable[slot][STATE_PLAYER] = 0;
                heroStatusValues[slot][STATE_PLAYER] = 0;
                heroStatusBonus[slot][STATE_PLAYER] = 0;
                effectLabels[slot] = "毒无效";
                break;
            case 3:
                attackTable[slot][0] = 0;
                heroStatusValues[slot][0] = 0;
                heroStatusBonus[slot][0] = 0;
                effectLabels[slot] = "封无效";
                break;
            case 4:
                for (int i1 = 0; i1 < statusIndices.length; i1++) {
                    attackTable[slot][statusIndices[i1]] = 0;
                    heroStatusValues[slot][statusIndices[i1]] = 0;
                    heroStatusBonus[slot][statusIndices[i1]] = 0;
                }
                effectLabels[slot] = "异常无效";
                break;
        }
    }

    /**
     * A level of 0 or more clears the per-action flags, bonuses and labels. A level of 1 or more
     * also wipes 8 status columns for 2 hero rows and 3 enemy rows. A negative level only requests
     * collection. effectLabels and effectNotes must already hold at least three entries.
     */
    private void resetBattleFlags(int i) {
        if (i >= 0) {
            confirmed = false;
            attackUsed = false;
            allyRevived = false;
            areaAttack = false;
            autoMode = false;
            counterEffect = false;
            attackConfirmed = false;
            fleeing2 = false;
            activeMonsterIdx = -1;
            activeHeroIdx = -1;
            bossTurn = false;
            confirming = false;

            bonusDamage = 0;
            bonusDefense = 0;
            heroStatusFlag = false;
            isActive = false;
            enemyBoostActive = false;
            heroBoostActive = false;
            // The labels are left null, so they must be reallocated before the next append, which
            // applySkillEffects does.
            effectLabels[2] = effectLabels[1] = effectLabels[0] = null;
            effectNotes[2] = effectNotes[1] = effectNotes[0] = null;
        }
        if (i >= 1) {
            for (int i1 = 0; i1 < 2; i1++) {
                for (int j = 0; j < 8; j++) {
                    heroStatusValues[i1][j] = 0;
                    attackTable[i1][j] = 0;
                    heroStatusBonus[i1][j] = 0;
                }
            }
            for (int i1 = 0; i1 < 3; i1++) {
                for (int j = 0; j < 8; j++) {
                    enemyDataB[i1][j] = 0;
                    enemyBuffs[i1][j] = 0;
                    enemyBuffValues[i1][j] = 0;
                }
            }
        }
        System.gc();
    }

    /**
     * Reads the target type from skill value 10 and the range from value 9, using the acting
     * hero's level. For example, a cost of 5 + 2 per level at level 3 is 11. Range 1 costs
     * nothing. An unlisted range leaves exp and costPerUse as they were.
     */
    private void loadSkillParams() {
        actionType2 = getSkillValue(skillId, 10);
        actionRange = getSkillValue(skillId, 9);
        int playerSlt = heroes[actionQueue[0]].index;
        int skillLevel = levelStats[playerSlt][levelIndex];
        switch (actionRange) {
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

                costPerUse = (getSkillValue(skillId, 11) + (getSkillValue(skillId, 12) * skillLevel));
                exp = 0;
                break;
            }
            default: {

            }
        }
    }

    private void loadStage() {
        // The effect pack is opened once and then reused by later calls.
        if (effectPack == null) {
            effectPack = new PakFile("/oe.pak");
        }

        // 999 stands for skillId 999, which has no skill table row, and it maps to pointer 12. Any
        // value outside the cases keeps the previous cursorSprite.
        cursorState = 999;
        if (skillId != 999) {
            cursorState = getSkillValue(skillId, 1);
        }
        switch (cursorState) {
            case 1:
            case 2: {
                cursorSprite = Pointer.create(cursorState);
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
                cursorSprite = Pointer.create(cursorState);
                break;
            }
            case 999: {
                cursorSprite = Pointer.create(12);
                break;
            }
            default:
                break;
        }

        System.gc();
    }

    /**
     * Every element of units is cast to CursorSprite, so the vector must hold only those.
     */
    private void shutdown() {
        cursor.release();
        for (int i = 0; i < units.size(); i++) {
            ((CursorSprite) units.elementAt(i)).release();
        }
        clearImageCache();
    }

    private void updateAll() {
        cursor.update();
        for (int i = 0; i < units.size(); i++) {
            ((CursorSprite) units.elementAt(i)).update();
        }
    }

    /**
     * The two-element arrays hold one entry per hero. -1 marks an empty inventory or equipment
     * slot, and an unset damageTable or skillCounts entry.
     */
    private void initGame(boolean collisionEnabled) {
        menuPack = new PakFile("/npc.pak");
        listCount = 0;
        subMode = 0;
        stageFlag = false;
        super.inventory = new int[15][17];
        levelStats = new int[2][14];
        damageTable = new byte[2][14];
        skillCounts = new byte[2];
        super.equipped = new int[2][4][17];
        commandList = new Vector<Object>();
        for (int i = 0; i < itemBuffer.length; i++) {
            itemBuffer[i] = 0;
        }

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }

        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }

        // Column 0 of each inventory row holds the item id, and -1 leaves the row empty.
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
                damageTable[i][j] = -1;
            }
            skillCounts[i] = -1;
        }
        selectedIndex3 = -1;
        cursorRow = 0;
        cursorCol = 0;
        turnCount = 0;
        battleEnded = false;
        loaded = false;
        cursor = CursorSprite.create(0);
        cursor.setState(0);
        cursor.setName("君昊");
        levels = new int[2];
        unitHp = new int[2];
        curHp = new int[2];
        baseMp = new int[2];
        curMp = new int[2];
        attack = new int[2];
        defense = new int[2];
        unitExp = new int[2];
        frameIndex = new int[2];
        attrD = new int[2];
        attrA = new int[2];
        attrB = new int[2];
        baseSpeed = new int[2];
        defeated = new boolean[2];
        hitCount = new int[2];
        battleMap = new Layer(320, 240, 16);
        resourcePack = null;
        System.gc();
        this.collisionEnabled = collisionEnabled;
        // Without collision the start script runs and screenState becomes 3. With it, loadGame
        // takes over.
        if (!this.collisionEnabled) {
            loadLines(globalResources, "/start.s");
            screenState = 3;
        } else {
            loadGame();
        }
    }

    private void restartGame(boolean collisionEnabled, int i) {
        loadLoadingScreen(0);
        if (collisionEnabled) {
            initGame(true);
        } else {
            commandList = new Vector<Object>();
            helpIndex = 0;
            initGame(false);
        }

    }
}
