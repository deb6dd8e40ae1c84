import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends GameCanvas implements Runnable {
    private BinDatabase binDb;
    private String musicName;
    private Image blinkImage;
    private int[] price;
    private String[] data;
    private int[] price2;
    private byte[][] mux;
    private byte[] state;
    private Image menuBackground;
    private static Hero[] heroes;
    private int[] hpBase;
    private int[] hp;
    private int[] mpBase;
    private int[] mp;
    private int[] spd;
    private static boolean[] down;
    private int[][] data3;
    private byte[][] data2;
    private byte[] data1;
    private int[] tmpX;
    private int[] tmpY;
    private int[] tmpR;
    private boolean lockup;
    private Image[] uiImages;
    private Image[] uiImages1_1;
    private String[] uiStringArray;
    private int slotCursor;
    private int counter2;
    private boolean flag4;
    private boolean flag3;
    private int stepCount;
    private int counter3;
    private String[] listItems;
    private String currentScriptName;
    private Vector commandList;
    private int lineCount;
    private Cursor cursor;

    private final  void clearTemp(int i) {
        this.tmpX = null;
        this.tmpR = null;
        this.tmpY = null;
        this.lockup = false;
        System.gc();
    }

    private final void resetAt(int id) {
        // Ids outside the hp arrays are ignored.
        if (id >= 0 && id < this.hpBase.length) {
            down[id] = false;
            // The current hp and mp become the new base values.
            this.hpBase[id] = this.hp[id];
            this.mpBase[id] = this.mp[id];
            return;
        }
    }

    private final void release(int mode) {
        this.musicName = " ";
        this.scriptData = null;
        this.data = null;
        this.price = null;
        this.price2 = null;
        this.state = null;
        this.mux = null;
        this.binDb = null;
        this.releaseSaveData();
        this.releaseSprites();
        this.resetSelection();
        this.clearTemp(1);
        // commandList must be non-null here, since it is cleared rather than replaced.
        this.commandList.removeAllElements();
        this.cursor = null;
        this.lastState = -1;
        this.menuBackground = null;
        this.blinkImage = null;
        this.clearImages();
        System.gc();
        // Only mode 0 goes back to the menu, stage 3. Music restarts there only if a player
        // exists.
        if (mode == 0) {
            if (musicPlayer != null) {
                playBgm();
            }
            this.loadMenuResources();
            this.setStage((byte) 3);
        }
    }

    private final void loadSkillUi() {
        this.resetSelection();
        this.releaseSprites();
        subMode = 0;
        this.uiImages = new Image[2];
        this.uiImages1 = new Image[5];
        this.uiImages2 = new Image[2];
        for (int i1 = 0; i1 < this.uiImages1.length; ++i1) {
            this.uiImages1[i1] = globalResources.loadImage(new StringBuffer("/sys").append(i1).append(".png").toString());
        }
        this.uiImages2[1] = globalResources.loadImage("/x.png");
        this.uiImages3 = new Image[1];
        if (this.uiImages3[0] == null) {
            this.uiImages3[0] = globalResources.loadImage("/num0.png");
        }
        this.uiImages1_1 = new Image[4];
        this.uiStringArray = new String[4];
        this.counter = 0;
        this.slotCursor = 0;
        for (int i1 = 0; i1 < 4; ++i1) {
            this.loadSlot(this.counter, i1);
        }
        this.flag2 = false;
        this.setStage((byte) 8);
    }

    private final void loadSlot(int set, int slot) {
        // Wraps slot numbers from -4 to -1 onto 3 down to 0, so stepping left from slot 0 lands on
        // slot 3.
        int index = (slot + 4) % 4;
        this.uiStringArray[index] = null;
        this.uiImages1_1[index] = null;
        System.gc();
        // A negative first entry marks an empty slot; otherwise the second entry is the arm id.
        if (this.equipped[set][index][0] >= 0) {
            int armId;
            int picIndex = getArmValue(armId = this.equipped[set][index][1], 1);
            this.uiStringArray[index] = new StringBuffer("@0").append(armNames[armId]).append("#").append(armTexts[armId]).toString();
            this.uiImages1_1[index] = globalResources.loadImage(new StringBuffer("/").append(picPathsArm[picIndex]).toString());
            return;
        }
        // Empty slots get a fixed label and no image.
        this.uiStringArray[index] = "\u672a\u88c5\u5907";
    }

    private final void drawCorners(Graphics graphics, int x, int y, int w, int h) {
        // Corners are cut from a 32x32 sheet of four 16x16 tiles. A box narrower or shorter than
        // 32 makes the corners overlap.
        if (this.frameCorners == null) {
            return;
        }
        drawClippedImage(graphics, this.frameCorners, 0, 0, 16, 16, x, y);
        drawClippedImage(graphics, this.frameCorners, 0, 16, 16, 16, x, y + h - 16);
        drawClippedImage(graphics, this.frameCorners, 16, 0, 16, 16, x + w - 16, y);
        drawClippedImage(graphics, this.frameCorners, 16, 16, 16, 16, x + w - 16, y + h - 16);
    }

    private final void loadSkillIcon(int set, int slot) {
        // data1[set] is the highest filled index, so a set has data1[set] + 1 slots and the slot
        // wraps within them. With data1 = 3, slot 5 gives (5 + 4) % 4 = 1.
        int index = (slot + this.data1[set] + 1) % (this.data1[set] + 1);
        this.uiImages1_1[index] = null;
        System.gc();
        if (this.data2[set][index] >= 0) {
            // The icon path depends only on the set, so every filled slot in a set shows the same
            // image.
            this.uiImages1_1[index] = createImageSafe(new StringBuffer("/o/oe").append(set).append(".png").toString());
        }
    }

    private final void addSkill(int set, int skillId, int level, boolean notify) {
        this.setScreenState(4);
        int count = this.data1[set];
        // Set 0 holds at most 12 skills and set 1 at most 14; any other set index throws.
        int[] limits = {12, 14};
        count++;
        // When the set is full the skill is dropped, but the notice below is still shown.
        if (count < limits[set]) {
            this.data2[set][count] = (byte) skillId;
            this.data1[set]++;
            this.data3[set][count] = level;
        }
        if (notify) {
            this.showMessageTimer(new StringBuffer("@0").append(skillNames[skillId]).append("#\u6280\u80fd\u5f00\u542f").toString(), 2000);
        }
        this.setScreenState(3);
    }

    private final void removeSkill(int set, int index) {
        // Shifts later entries left over the removed one, keeping skill ids and levels aligned.
        for (int k = index; k < this.data2[set].length - 1; ++k) {
            this.data2[set][k] = this.data2[set][k + 1];
            this.data3[set][k] = this.data3[set][k + 1];
        }
        // The freed last entry is reset to the empty marker -1 with level 0.
        this.data2[set][this.data2[set].length - 1] = -1;
        this.data3[set][this.data2[set].length - 1] = 0;
        this.data1[set]--;
    }

    private final int indexOfSkill(int set, int skill) {
        int found = -1;
        // Scans 14 entries and returns the first match, so data2[set] needs at least 14 entries
        // unless a match comes earlier.
        for (int k = 0; k < 14; ++k) {
            if (this.data2[set][k] == skill) {
                found = k;
                break;
            }
        }
        return found;
    }

    private final void initSkills() {
        this.resetSelection();
        this.releaseSprites();
        subMode = 0;
        this.uiImages1 = new Image[3];
        this.uiImages2 = new Image[2];
        final String[] paths = {"/sys0.png", "/sys3.png", "/sys5.png"};
        for (int i1 = 0; i1 < this.uiImages1.length; ++i1) {
            this.uiImages1[i1] = globalResources.loadImage(paths[i1]);
        }
        this.uiImages2[1] = globalResources.loadImage("/x.png");
        this.uiImages3 = new Image[1];
        this.uiImages3[0] = globalResources.loadImage("/num0.png");
        // Sized for the larger set, which holds 14 skills.
        this.uiImages1_1 = new Image[14];
        this.counter = 0;
        this.refreshSkills();
        this.setStage((byte) 21);
    }

    private final void clearImages() {
        this.uiImages = null;
        this.uiImages1 = null;
        this.uiImages2 = null;
        this.uiImages3 = null;
        this.uiImages1_1 = null;
        this.uiStringArray = null;
        this.counter = 0;
        this.counter2 = 0;
        this.flag2 = false;
        this.flag3 = false;
        this.flag4 = false;
        this.counter3 = 0;
        this.stepCount = 0;
        this.resetInput();
        System.gc();
    }

    private final void refreshSkills() {
        for (int i1 = 0; i1 < 14; ++i1) {
            this.loadSkillIcon(this.counter, i1);
        }
        // Starts with the first skill of the set selected.
        this.counter2 = this.data2[this.counter][0];
        this.flag2 = false;
        this.flag3 = false;
        this.flag4 = false;
        this.counter3 = 0;
        this.stepCount = 0;
    }

    // Coordinate pairs of the icon slots drawn for each skill set
    private static int[] slotPositions(int which) {
        int[] slots = new int[24];
        slots[0] = 1;  slots[2] = 6; slots[4] = 1;
        slots[5] = 1;  slots[6] = 6; slots[7] = 1;
        slots[9] = 2;  slots[10] = 2; slots[11] = 2; slots[12] = 6; slots[13] = 2;
        slots[15] = 3; slots[16] = 2; slots[17] = 3; slots[18] = 6; slots[19] = 3;
        slots[21] = 4; slots[22] = 6; slots[23] = 4;
        // The first table holds 12 x,y pairs for set 0; the second holds 14 pairs, used for every
        // other set. These counts match the limits in addSkill.
        int[] first = slots;
        int[] second = new int[28];
        second[0] = 1; second[2] = 5; second[4] = 1;
        second[5] = 1; second[6] = 5; second[7] = 1;
        second[9] = 2; second[10] = 2; second[11] = 2; second[12] = 4; second[13] = 2; second[14] = 6; second[15] = 2;
        second[17] = 3; second[18] = 2; second[19] = 3; second[20] = 6; second[21] = 3;
        second[23] = 4; second[24] = 4; second[25] = 4; second[26] = 6; second[27] = 4;
        int[] third = second;
        if (which == 0) {
            return first;
        }
        return third;
    }

    private final void paintSkills(Graphics graphics) {
        clearScreen(graphics);
        // Nothing is drawn until initSkills has loaded these images.
        if (this.uiImages1 == null || this.uiImages3 == null || this.uiImages2 == null || this.uiImages3[0] == null) {
            return;
        }
        final int selected = this.counter;
        drawPanel(graphics, 0, 0, 320, 240, 1);
        drawPanel(graphics, 1, 0, 318, 25, 0);
        // The title strip stacks one 13-pixel-high row per set; the selected row is cut out.
        drawClippedImage(graphics, this.uiImages1[1], 0, selected * 13, 40, 13, 5, 5);
        drawClippedImage(graphics, this.uiImages1[0], 0, 13, 26, 13, 50, 5);
        drawDigits(graphics, this.uiImages3[0], padLeft(this.spd[selected], 4), 65, 11, 7, 0);
        graphics.setColor(16777215);
        graphics.drawString("#\u5207\u6362", 100, 3, 0);
        drawDigits(graphics, this.uiImages3[0], new StringBuffer(String.valueOf(padLeft(selected + 1, 4))).append("/").append(listCount).toString(), 125, 10, 7, 0);
        drawPanel(graphics, 1, 155, 318, 85, 0);
        if (this.uiImages2[0] != null) {
            graphics.drawImage(this.uiImages2[0], 0, 224, 0);
        }
        if (this.uiImages2[1] != null) {
            graphics.drawImage(this.uiImages2[1], 304, 224, 0);
        }
        drawPanelBorder(graphics, selected, 14126879, 6106632);
        for (int i = 0; i < slotPositions(selected).length >> 1; ++i) {
            this.drawIconSlot(graphics, slotPositions(selected)[i << 1], slotPositions(selected)[(i << 1) + 1]);
        }
        for (int i = 0; i < this.data1[selected] + 1; ++i) {
            // Uses the first matching index, so a skill id stored twice shows the first copy's
            // icon and level.
            final int idx = this.indexOfSkill(selected, this.data2[selected][i]);
            // Grid cell to pixels: attributes 2 and 3 give x = 130, y = 105.
            final int x = getSkillAttr(this.data2[selected][i], 5) * 20 + 90;
            final int y = getSkillAttr(this.data2[selected][i], 6) * 25 + 30;
            if (idx != -1) {
                if (this.counter2 == this.data2[selected][i]) {
                    drawWrappedText(graphics, new StringBuffer("@0").append(skillNames[this.counter2]).append("#").append(skillTexts[this.counter2]).toString(), 155, 10, 160, 16777215);
                }
                if (this.uiImages1_1[idx] != null) {
                    graphics.drawImage(this.uiImages1_1[idx], x + 1, y + 2, 0);
                }
                drawDigits(graphics, this.uiImages3[0], padLeft(this.data3[selected][idx], 4), x - 10, y + 10, 7, 0);
            }
        }
        if (this.uiImages1[2] != null) {
            this.drawCharacterFace(graphics, this.counter2, this.uiImages1[2]);
        }
    }

    private final void buildSkillList(int set) {
        int count = 0;
        for (int i = 0; i < this.data1[set] + 1; ++i) {
            // Skills whose attribute 9 equals 1 are left out of the list.
            if (getSkillValue(this.data2[set][i], 9) != 1) {
                ++count;
            }
        }
        this.counter = heroes[set].index;
        this.resetSelection();
        if (count == 0) {
            this.showMessageTimer("\u65e0\u6280\u80fd \u8bf7@0\u8fd4\u56de", 1000);
            return;
        }
        // Holds slot positions within the set, not skill ids.
        final int[] ids = new int[count];
        int n = 0;
        for (int k = 0; k < this.data1[set] + 1; ++k) {
            if (getSkillValue(this.data2[set][k], 9) != 1) {
                ids[n] = k;
                ++n;
            }
        }
        // Saves the current stage so the list can return to it.
        this.lastOption = stage;
        this.bind(ids, 100, 25, 120, 25, 5);
        for (int k = 0; k < this.count; ++k) {
            this.listIds[k] = ids[k];
        }
        this.okLabel = "ok";
    }

    private final void paintList(Graphics graphics) {
        final int x = this.listX;
        final int y = this.listY;
        final int w = this.width;
        final int h = this.listRowHeight;
        this.drawDialogFrame(graphics, x, y, w, h);
        // A header of height h, then one 25-pixel row per item.
        this.drawDialogFrame(graphics, x, y + h, w, 25 * this.count);
        drawWrappedText(graphics, this.listTitle, w - 20, x + 10, y + 5, 16777215);
        for (int i = 0; i < this.count; ++i) {
            if (i == this.selectedIndex) {
                // The highlight is two 9-pixel gradient bands stacked to fill the selected row.
                drawGradientRect(graphics, 5848857, 15966997, x + 2, y + h + this.selectedIndex * 25 + 2, w - 5, 9);
                drawGradientRect(graphics, 15966997, 3681308, x + 2, y + h + this.selectedIndex * 25 + 12, w - 5, 9);
            }
            drawWrappedText(graphics, this.listItems[i], 120, x, y + i * 25 + h + 5, 16777215);
        }
    }

    private final boolean loadLines(PakFile pak, String text) {
        this.lineCount = 0;
        // Screen state is 4 while loading and 3 once loading succeeds.
        this.screenState = 4;
        // Names not found in the given pak are read from globalResources instead.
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
        final String content = pak.readText(text);
        // Lines are cut at each newline. Text after the last newline is not added.
        int start = 0;
        this.lastState = 0;
        this.commandList.removeAllElements();
        for (int i = 0; i < content.length(); ++i) {
            if (content.charAt(i) == '\n') {
                final String line = new String(content.substring(start, i).trim());
                // The next slice begins with this newline, and trim removes it.
                start = i;
                if (line.trim().length() > 0) {
                    this.commandList.addElement(line);
                }
            }
        }
        // lineCount was set to 0 above, so it always ends up as the number of stored lines.
        if (this.lineCount == 0) {
            this.lineCount = this.commandList.size();
        }
        this.screenState = 3;
        return true;
    }
}
