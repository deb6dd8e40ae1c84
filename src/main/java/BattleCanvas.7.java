import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends GameCanvas implements Runnable {

	private String playerName;
	private String lastSceneName;
	private int[] extraValues;
	private static Hero[] heroes;
	private static int[] actionQueue;
	private static int[] heroCharge;
	private static boolean[] actedFlags;
	private int[] levels;
	private int[] curHp;
	private int[] unitHp;
	private int[] curMp;
	private int[] baseMp;
	private int[] attack;
	private int[] defense;
	private int[] unitExp;
	private int[] frameIndex;
	private int[] attrD;
	private int[] attrA;
	private int[] attrB;
	private int[] baseSpeed;
	private int[] hitCount;
	private int qtail;
	private static boolean[] defeated;
	private int activeHeroIdx;
	private boolean areaAttack;
	private boolean allowBoss;
	private int actionType2;
	private int actionRange;
	private int[][] skillData;
	private byte[][] skProperty;
	private byte[] skillCounts;
	private int eStageType;
	private int selectedSkill;
	private boolean animating;
	private boolean confirmed2;
	private int hoverX;
	private int hoverY;
	private CursorSprite cursor;
	private String equipMsg;

	protected final void keyPressed(int keyCode) {
		KeyInput.keyDown(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		KeyInput.keyUp(keyCode);
	}

	private void initMainMenu() {
		clearList();
		resetItemCache();
		int[] index = {0, 1, 2, 3, 4};
		String[] label = {"保存进度", "读取进度", "音乐设置", "游戏帮助", "返回菜单"};
		uiArrows = new Image[2];
		uiArrows[1] = GameCanvas.resources.loadImage("/x.png");
		initList(index, 100, 57, 120, 25, 5);
		for (int i = 0; i < listSize; i++) {
			listIds[i] = index[i];
			listTexts[i] = label[index[i]];
		}
		menuActive = false;
		subMode = 0;
	}

	private void handleMenuSelect(int state) {
		int select;
		switch (state) {
		case 0: {
			if (KeyInput.isPressed(8448)) {
				moveListCursor(0);
			} else if (KeyInput.isPressed(4100)) {
				moveListCursor(1);
			} else if (KeyInput.isPressed(131072)) {
				closeMenu();
				clearList();
				resetBattle();
				openStatusMenu();
			} else if (KeyInput.isPressed(262176) && listIds != null) {
				switch (listIds[selectedRow]) {
				case 0:
					runCommand(GameCanvas.getButtonLabels(2));
					subMode = 1;
					break;
				case 1:
					runCommand(GameCanvas.getButtonLabels(3));
					subMode = 1;
					break;
				case 2:
					runCommand(GameCanvas.getButtonLabels(5));
					subMode = 1;
					break;
				case 3:
					openHelpPage(0);
					subMode = 2;
					break;
				case 4:
					runCommand(GameCanvas.getButtonLabels(4));
					subMode = 1;
					break;
				}
			}
			break;
		}
		case 1:
			if ((select = updateMenu()) != -1) {
				if (listIds != null) {
					switch (select) {
					case 0:
						switch (listIds[selectedRow]) {
						case 2:
							musicPlayer.playTrack(0);
							break;
						}
						break;
					case 1:
						switch (listIds[selectedRow]) {
						case 0: {
							try {
								// Recreate the save record from scratch
								RecordStore.openRecordStore("N73RPG", true).closeRecordStore();
								// Opening with create set to true first makes sure the store
								// exists, so the delete below never fails on a first save; the old
								// record is replaced, not appended to.
								RecordStore.deleteRecordStore("N73RPG");
								ByteArrayOutputStream barr = new ByteArrayOutputStream();
								DataOutputStream d = new DataOutputStream(barr);
								// write() keeps only the low 8 bits, so varCount must stay below
								// 256 to be stored correctly.
								d.write(varCount);
								for (int i = 0; i < varCount; i++) {
									d.writeInt(varValues[i]);
								}
								int x = cursor.getX();
								int y = cursor.getY();
								int direction = cursor.getDirection();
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
								d.writeByte(lastSceneName.length());
								d.write(lastSceneName.getBytes());
								d.writeByte(playerName.length());
								d.write(playerName.getBytes());
								d.writeInt(gold);
								d.writeByte(listCount);
								// The save layout uses fixed sizes: 15 inventory rows of 17 ints,
								// then 2 heroes, each with 14 skill levels, 4 slots of 17 ints and
								// 14 skill properties. The arrays must be at least this large, and
								// any change in order or size changes the format of every existing
								// save.
								for (int i = 0; i < 15; i++) {
									for (int j = 0; j < 17; j++) {
										d.writeInt(inventory[i][j]);
									}
								}
								for (int i = 0; i < 2; i++) {
									for (int k = 0; k < 14; k++) {
										// Each skill level is stored as a single byte, so levels
										// must fit in 0 to 255.
										d.write(skillData[i][k]);
									}
									for (int l = 0; l < 4; l++) {
										for (int m = 0; m < 17; m++) {
											d.writeInt(equipped[i][l][m]);
										}
									}
									for (int n = 0; n < 14; n++) {
										d.writeByte(skProperty[i][n]);
									}
									d.writeByte(skillCounts[i]);
									// The level, attrD and hitCount values are stored as one byte
									// each and wrap above 255, unlike the int fields that follow.
									d.writeByte(levels[i]);
									d.writeByte(attrD[i]);
									d.writeByte(hitCount[i]);
									d.writeInt(unitExp[i]);
									d.writeInt(frameIndex[i]);
									d.writeInt(curHp[i]);
									d.writeInt(unitHp[i]);
									d.writeInt(curMp[i]);
									d.writeInt(baseMp[i]);
									d.writeInt(attack[i]);
									d.writeInt(defense[i]);
									d.writeInt(attrA[i]);
									d.writeInt(attrB[i]);
									d.writeInt(baseSpeed[i]);
									d.writeBoolean(defeated[i]);
								}
								RecordStore r2 = RecordStore.openRecordStore("N73RPG", true);
								byte[] buff = barr.toByteArray();
								r2.addRecord(buff, 0, buff.length);
								r2.closeRecordStore();
								barr.close();
								d.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							showMessageTimer("保存完毕", 2000);
						}
						break;
						case 1:
							if (hasSave()) {
								stage = -1;
								release(1);
								initGame(true);
							} else {
								showMessageTimer("无存档", 2000);
							}
							break;
						case 2:
							musicPlayer.playTrack(40);
							break;
						case 4:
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
			if (KeyInput.isPressed(131072)) {
				closeHelp();
				subMode = 0;
			} else {
				updateHelpScroll();
				if (textState == 4) {
					closeHelp();
					subMode = 0;
				}
			}
			break;
		}
	}

	private void handleSkillUpgrade(int subState) {
		switch (subState) {
		case 0: {
			// An unlock queued by an earlier upgrade is applied at the start of the next call, one
			// per call, before any key is read. Here hoverX and hoverY hold skill ids.
			if (animating) {
				addSkill(selectedIndex, hoverX, 1, true);
				loadSkillIcon(selectedIndex, skillCounts[selectedIndex]);
				animating = false;
				return;
			}
			if (confirmed2) {
				addSkill(selectedIndex, hoverY, 1, true);
				loadSkillIcon(selectedIndex, skillCounts[selectedIndex]);
				confirmed2 = false;
				return;
			}
			int nextSkillId = -1;
			// If several of these keys register in one frame, the last matching check wins.
			if (KeyInput.isPressed(16400)) {
				nextSkillId = getSkillAttr(selectedSkill, 3);
			}
			if (KeyInput.isPressed(4100)) {
				nextSkillId = getSkillAttr(selectedSkill, 1);
			}
			if (KeyInput.isPressed(8448)) {
				nextSkillId = getSkillAttr(selectedSkill, 2);
			}
			if (KeyInput.isPressed(32832)) {
				nextSkillId = getSkillAttr(selectedSkill, 4);
			}
			if (nextSkillId != -1) {
				// Moving onto a skill this hero has not learned is refused, and the current
				// selection stays.
				if (indexOfSkill(selectedIndex, nextSkillId) == -1) {
					showMessageTimer("未开启", 1000);
					return;
				}
				selectedSkill = nextSkillId;
			}
			if (selectedSkill != -1 && KeyInput.isPressed(262176)) {
				// baseSpeed is spent here as upgrade points, one point per level.
				if (baseSpeed[selectedIndex] <= 0) {
					showMessageTimer("点数不足", 1000);
					return;
				}
				int num;
				if ((num = indexOfSkill(selectedIndex, selectedSkill)) != -1) {
					if (skillData[selectedIndex][num] < getSkillValue(selectedSkill, 3)) {
						skillData[selectedIndex][num]++;
						baseSpeed[selectedIndex]--;
						int skillId = selectedSkill;
						int effect;
						if ((effect = getSkillValue(skillId, 9)) == 1) {
							int target2 = selectedIndex;
							int skillref1 = selectedSkill;
							if (getSkillValue(skillref1, 11) != 0) {
								// These bonuses are rolled again on each upgrade and raise only
								// the maximums, not curHp or curMp.
								unitHp[target2] += randomRange(10, 20 + 1);
							}
							if (getSkillValue(skillref1, 12) != 0) {
								baseMp[target2] += randomRange(10, 14 + 1);
							}
							if (getSkillValue(skillref1, 13) != 0) {
								attrA[target2] += randomRange(5, 14 + 1);
							}
							if (getSkillValue(skillref1, 14) != 0) {
								attrB[target2] += randomRange(5, 14 + 1);
							}
							if (getSkillValue(skillref1, 15) != 0) {
								attack[target2] += randomRange(5, 14 + 1);
							}
						}
						switch (getSkillAttr(selectedSkill, 7)) {
							case 0:
								showMessageTimer("等级提高", 1000);
								return;
							case 1: { 
								// A follow-up skill unlocks once the level reaches the threshold
								// in attribute 8, and only if it is not learned yet, so later
								// upgrades do not queue it again.
								if (skillData[selectedIndex][num] >= getSkillAttr(selectedSkill, 8)) {
									int skillref = getSkillAttr(selectedSkill, 9);
									if (indexOfSkill(selectedIndex, skillref) == -1) {
										hoverX = skillref;
										animating = true;
									}
								}
								showMessageTimer("等级提高", 1000);
								return;
							}
							case 2: { 
								if (skillData[selectedIndex][num] >= getSkillAttr(selectedSkill, 8)) {
									int skillref = getSkillAttr(selectedSkill, 9);
									if (indexOfSkill(selectedIndex, skillref) == -1) {
										hoverX = skillref;
										animating = true;
									}
								}
								if (skillData[selectedIndex][num] >= getSkillAttr(selectedSkill, 10)) {
									int skillref = getSkillAttr(selectedSkill, 11);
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

	private void handleItemScreen(int subState) {
		switch (subState) {
		case 0:
			if (refreshNeeded) {
				refreshItemList();
				refreshNeeded = false;
			} else if (KeyInput.isPressed(8448)) {
				moveListCursor(0);
			} else if (KeyInput.isPressed(4100)) {
				moveListCursor(1);
			} else if (KeyInput.isPressed(262176)) {
				if (listIds == null) {
					showMessageTimer("无物品 请@0返回", 1000);
				} else {
					int topRow = listIds[selectedRow];
					if (topRow >= 0 && itemCounts[topRow] > 0) {
						areaAttack = false;
						allowBoss = false;
						actionType2 = getDrugValue(topRow, 3);
						actionRange = getDrugValue(topRow, 2);
						if (actionType2 == 1 || actionType2 == 3) {
							areaAttack = true;
						}
						if (actionRange == 1) {
							allowBoss = true;
						}
						selectedIndex = 0;
					}
					int value = listCount;
					// The dialog height is 25 pixels per party member.
					int dummy = value * 25;
					dialogIndex = -1;
					setRectAnchored(10, 90, 155, dummy, 50, 0, dummy);
					subMode = 1;
				}
			} else if (KeyInput.isPressed(131072)) {
				closeMenu();
				clearList();
				resetItemCache();
				resetBattle();
				openStatusMenu();
			}
			break;
		case 1:
			if (dialogIndex == -1 && moveOffset(dirX, dirY, rectW, rectH)) {
				if (!moving) {
					if (menuActive) {
						int topRow = listIds[selectedRow];
						int idx = selectedIndex;
						int index = topRow;
						// hp and mp have two slots, so listCount must not exceed 2.
						int[] hp = new int[2];
						int[] mp = new int[2];
						String msg = null;
						if (areaAttack) {
							for (int i = 0; i < listCount; i++) {
								if (actionRange == 0) {
									// Healing is a percentage of the maximum. For example, unitHp
									// 200 with a value of 30 gives 60.
									hp[i] = unitHp[i] * getDrugValue(index, 4) / 100;
									mp[i] = baseMp[i] * getDrugValue(index, 5) / 100;
								}
								if (actionRange == 1) {
									if (defeated[i]) {
										defeated[i] = true;
									}
									// A revive restores a quarter of max HP. For example, 200 >> 2
									// gives 50.
									hp[i] = unitHp[i] >> 2;
								}
								msg = "@0全体#回复成功";
								addHp(i, hp[i]);
								addMp(i, mp[i]);
							}
						} else {
							if (actionRange == 0) {
								hp[idx] = unitHp[idx] * getDrugValue(index, 4) / 100;
								mp[idx] = baseMp[idx] * getDrugValue(index, 5) / 100;
							}
							if (actionRange == 1) {
								if (defeated[idx]) {
									defeated[idx] = true;
								}
								hp[idx] = unitHp[idx] >> 2;
							}
							String[] names = {"君昊", "晨星"};
							msg = new StringBuffer("回复@0").append(names[idx]).append("#成功").toString();
							addHp(idx, hp[idx]);
							addMp(idx, mp[idx]);
						}
						if (msg == null || msg.length() == 0) {
							msg = "回复失败";
						} else {
							// One item is used per action, even when it heals the whole party.
							itemCounts[index]--;
						}
						String text = msg;
						if (itemCounts[listIds[selectedRow]] <= 0) {
							refreshNeeded = true;
						}
						showMessageTimer(text, 2000);
					}
					areaAttack = false;
					allowBoss = false;
					menuActive = false;
					subMode = 0;
				} else {
					dialogIndex = 0;
				}
			}

			if (dialogIndex != -1) {
				if (KeyInput.isPressed(8448)) {
					// Adding listCount before the modulo keeps the index non-negative when it
					// wraps. listCount must not be zero.
					selectedIndex = (selectedIndex + 1 + listCount) % listCount;
				} else if (KeyInput.isPressed(4100)) {
					selectedIndex = (selectedIndex - 1 + listCount) % listCount;
				} else if (KeyInput.isPressed(131072)) {
					areaAttack = false;
					allowBoss = false;
					menuActive = false;
					setRectFree(rectX, rectY, rectW, rectH, stepSize);
					dialogIndex = -1;
				} else if (KeyInput.isPressed(262176)) {
					menuActive = true;
					setRectFree(rectX, rectY, rectW, rectH, stepSize);
					dialogIndex = -1;
				}
			}
			break;
		}
	}

	/**
	 * Clamps HP to the range 1 to unitHp, so no amount can bring a hero to 0 here. For example,
	 * 180 + 50 with a maximum of 200 gives 200.
	 */
	private void addHp(int idx, int hp) {
		curHp[idx] += hp;
		if (curHp[idx] > unitHp[idx]) {
			curHp[idx] = unitHp[idx];
		}
		if (curHp[idx] <= 0) {
			curHp[idx] = 1;
		}
	}

	/**
	 * Like addHp, MP never drops below 1 through this path.
	 */
	private void addMp(int idx, int mp) {
		curMp[idx] += mp;
		if (curMp[idx] > baseMp[idx]) {
			curMp[idx] = baseMp[idx];
		}
		if (curMp[idx] <= 0) {
			curMp[idx] = 1;
		}
	}

	private void handleEquipScreen(int subState) {
		switch (subState) {
		case 0:
			if (KeyInput.isPressed(16400)) {
				// Cycles through the 4 equipment slots, wrapping both ways.
				eStageType = (eStageType - 1 + 4) % 4;
			} else if (KeyInput.isPressed(32832)) {
				eStageType = (eStageType + 1 + 4) % 4;
			} else if (KeyInput.isPressed(1024)) {
				eStageType = 0;
				// Switching hero resets to slot 0 and reloads all four slot images.
				selectedIndex = (selectedIndex + 1 + listCount) % listCount;
				for (int i = 0; i < 4; i++) {
					loadSlot(selectedIndex, i);
				}
			} else if (KeyInput.isPressed(262176)) {
				openEquipList(selectedIndex, eStageType);
			} else if (KeyInput.isPressed(131072)) {
				closeMenu();
				clearList();
				resetBattle();
				openStatusMenu();
			}
			break;
		case 1: {
			if (KeyInput.isPressed(131072)) {
				clearList();
				subMode = 0;
			}

			else if (KeyInput.isPressed(8448)) {
				moveListCursor(0);
			}

			else if (KeyInput.isPressed(4100)) {
				moveListCursor(1);
			}

			else if (KeyInput.isPressed(262176)) {
				// A negative id marks the unequip row. The removed item goes into the first empty
				// inventory row, one whose id is negative.
				if (listIds[selectedRow] < 0) {
					for (int i = 0; i < inventory.length; i++) {
						if (inventory[i][0] < 0) {
							inventory[i] = swapEquip(selectedIndex, eStageType, inventory[i]);
							equipMsg = "装备已卸下";
							break;
						}
					}
				} else {
					int value = inventory[listIds[selectedRow]][6];
					switch (value) {
					case 1:
						// Items of type 1 require the hero's level to be at least field 7.
						if (levels[selectedIndex] < inventory[listIds[selectedRow]][7]) {
							equipMsg = "级别不够 无法装备";
							showMessageTimer(equipMsg, 1000);
							equipMsg = null;
							return;
						}
						break;
					}
					inventory[listIds[selectedRow]] = swapEquip(selectedIndex, eStageType,
							inventory[listIds[selectedRow]]);
					equipMsg = "装备成功";
				}
				loadSlot(selectedIndex, eStageType);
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
	 * First removes the current item's bonuses from fields 8 to 14, then adds the new item's
	 * bonuses. An empty slot must hold zeros in those fields, or stats drift with each swap.
	 */
	private int[] swapEquip(int idx, int subState, int[] eq) {
		// 卸下装备
		unitHp[idx] -= equipped[idx][subState][8];

		baseMp[idx] -= equipped[idx][subState][9];

		attrA[idx] -= equipped[idx][subState][10];

		attrB[idx] -= equipped[idx][subState][11];

		attack[idx] -= equipped[idx][subState][12];
		attrD[idx] -= equipped[idx][subState][13];
		hitCount[idx] -= equipped[idx][subState][14];

		// 装备上装备
		unitHp[idx] += eq[8];

		baseMp[idx] += eq[9];

		attrA[idx] += eq[10];

		attrB[idx] += eq[11];

		attack[idx] += eq[12];

		attrD[idx] += eq[13];

		hitCount[idx] += eq[14];

		// 用于交换装备
		int[] temp = equipped[idx][subState];

		equipped[idx][subState] = eq;

		return temp;
	}

	private void popQueue() {
		// The queue must not be empty. Slot 0 holds an index into heroes, while actedFlags and
		// heroCharge are keyed by that hero's id, not by its queue position.
		heroes[actionQueue[0]].queued = false; 
		activeHeroIdx=actionQueue[0];          
		actedFlags[heroes[actionQueue[0]].id]=true;
		heroCharge[heroes[actionQueue[0]].id] = 0; 
		// Entries shift down by one. The copy reads actionQueue[qtail], so the array needs room at
		// that index; -1 marks the freed slot.
		for (int i = 0; i < qtail; i++) {
			actionQueue[i] = actionQueue[i + 1];
		}
		actionQueue[qtail] = -1;
		qtail--;
	}

}
