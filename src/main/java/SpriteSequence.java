/*
 * Battle unit built from table data: create reads sixteen base-stat columns for the unit type and
 * scales them by stage. It then looks up the unit's sheet, image and sequence codes in a
 * 9-byte-per-item table and loads them from the battle sprite pack. face and faceDefault choose
 * the walk or default sequence and decide mirroring from mirrorCode. updateFrame and draw pass
 * straight through to the inherited animation.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteSequence extends AnimatedSprite {
    int levelsGained;
    int maxHp, hp;
    private int hpGrowth;
    int maxMp, mp;
    private int mpGrowth;
    int speed;
    private int speedGrowth;
    int exp;
    private int expGrowth;
    int gold;
    private int goldGrowth;
    int attack;
    private int attackGrowth;
    int defense;
    private int defenseGrowth;
    boolean selected;
    boolean dead;
    int typeId;
    private String name;
    /**
     * Table value read by matchesState: 1 mirrors state 4, 2 mirrors state 3; it is -1 until
     * create sets it.
     */
    private int mirrorCode;
    public byte defaultSequence;
    private byte walkSequence;
    public byte attackSequence, castSequence, deathSequence, hurtSequence;

    public SpriteSequence() {
        typeId = -1;
        name = null;
        mirrorCode = -1;
        selected = false;
        dead = false;
    }

    public static SpriteSequence create(int typeId, int stage) {
        SpriteSequence ps = new SpriteSequence();
        ps.typeId = typeId;
        ps.name = GameCanvas.unitNames[ps.typeId];
        int itemIndex = GameCanvas.unitStat(typeId, 0);
        ps.levelsGained = GameCanvas.unitStat(typeId, 1);
        ps.maxHp = GameCanvas.unitStat(typeId, 2);
        ps.hpGrowth = GameCanvas.unitStat(typeId, 3);
        ps.maxMp = GameCanvas.unitStat(typeId, 4);
        ps.mpGrowth = GameCanvas.unitStat(typeId, 5);
        ps.speed = GameCanvas.unitStat(typeId, 6);
        ps.speedGrowth = GameCanvas.unitStat(typeId, 7);
        ps.attack = GameCanvas.unitStat(typeId, 8);
        ps.attackGrowth = GameCanvas.unitStat(typeId, 9);
        ps.defense = GameCanvas.unitStat(typeId, 0xa);
        ps.defenseGrowth = GameCanvas.unitStat(typeId, 0xb);
        ps.exp = GameCanvas.unitStat(typeId, 0xc);
        ps.expGrowth = GameCanvas.unitStat(typeId, 0xd);
        ps.gold = GameCanvas.unitStat(typeId, 0xe);
        ps.goldGrowth = GameCanvas.unitStat(typeId, 0xf);
        // Replaces the column-1 value read above: levels gained is stage - 1, never below 0, so
        // stage 1 or lower keeps base stats.
        ps.levelsGained = stage - 1;
        ps.levelsGained = ps.levelsGained < 0 ? 0 : ps.levelsGained;
        // Each stat adds its growth once per level: maxHp 100 with growth 10 at stage 3 gives 100
        // + 10 * 2 = 120, and hp starts full.
        ps.maxHp += ps.hpGrowth * ps.levelsGained;
        ps.hp = ps.maxHp;
        ps.maxMp += ps.mpGrowth * ps.levelsGained;
        ps.mp = ps.maxMp;
        ps.speed += ps.speedGrowth * ps.levelsGained;
        ps.attack += ps.attackGrowth * ps.levelsGained;
        ps.defense += ps.defenseGrowth * ps.levelsGained;
        // Exp growth is in hundredths, and the product is formed before dividing: growth 250 over
        // 2 levels adds 500 / 100 = 5.
        ps.exp += ps.expGrowth * ps.levelsGained / 0x64;
        ps.gold += ps.goldGrowth * ps.levelsGained;
        ps.setResourcePath("/" + GameCanvas.groundNames[itemIndex]);
        ps.setImageName("/" + GameCanvas.groundTexts[itemIndex]);
        // Columns 5 and 8 of the item row are not read here.
        ps.mirrorCode = lookupStat(itemIndex, 0);
        ps.defaultSequence = (byte) lookupStat(itemIndex, 1);
        ps.walkSequence = (byte) lookupStat(itemIndex, 2);
        ps.attackSequence = (byte) lookupStat(itemIndex, 3);
        ps.castSequence = (byte) lookupStat(itemIndex, 4);
        ps.hurtSequence = (byte) lookupStat(itemIndex, 6);
        ps.deathSequence = (byte) lookupStat(itemIndex, 7);
        // The sheet must load before setSequence, which reads its sequence table; if
        // defaultSequence is 0, the call is skipped and the sequence 0 built by loadSheet stays.
        ps.loadSheet(GameCanvas.battleSpritePack);
        ps.loadCachedImage(GameCanvas.battleSpritePack);
        ps.setSequence(ps.defaultSequence);
        ps.setVisible(true);
        ps.setMirrored(false);
        ps.setPlayMode(1);
        ps.resetFrameIndex(0);
        return ps;
    }

    /**
     * The index is unused; the sprite is mirrored only when mirrorCode is 1.
     */
    public final void faceDefault(int index) {
        setSequence(defaultSequence);
        setMirrored(matchesState(4));
    }

    /**
     * States 3 and 4 both switch to the walk sequence; other states keep the current sequence and
     * are never mirrored.
     */
    public final void face(int state) {
        switch (state) {
            case 3:
                setSequence(walkSequence);
                break;
            case 4:
                setSequence(walkSequence);
                break;
        }
        // Mirroring is true only for state 3 with mirrorCode 2, or state 4 with mirrorCode 1.
        setMirrored(matchesState(state));
    }

    private boolean matchesState(int state) {
        boolean matches = false;
        switch (state) {
            case 3:
                if (mirrorCode == 2) {
                    matches = true;
                }
                break;
            case 4:
                if (mirrorCode == 1) {
                    matches = true;
                }
                break;
        }
        return matches;
    }

    public final String getName() {
        return name;
    }

    public final void updateFrame() {
        advanceFrame();
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        // A zero camera offset is passed, so posX and posY act as screen coordinates.
        paintFrame(g, 0, 0);
    }

    private static int lookupStat(int itemIndex, int column) {
        // Each item takes 9 bytes, after the table's 2-byte entry count.
        return GameCanvas.groundData[itemIndex * 9 + column + 2];
    }
}
