import javax.microedition.lcdui.Graphics;

public final class SpriteSequence extends AnimatedSprite {
    int frame;
    int baseX, curX;
    private int deltaX;
    int baseY, curY;
    private int deltaY;
    int baseValue;
    private int deltaValue;
    int baseRate;
    private int deltaRate;
    int baseCount;
    private int deltaCount;
    int baseSize;
    private int deltaSize;
    int baseWeight;
    private int deltaWeight;
    boolean enabled;
    boolean looping;
    int typeId;
    private String name;
    private int stateCode;
    public byte defaultSequence;
    private byte alternateSequence;
    public byte sequenceC, sequenceD, sequenceF, sequenceG;

    public SpriteSequence() {
        typeId = -1;
        name = null;
        stateCode = -1;
        enabled = false;
        looping = false;
    }

    /**
     * Each stat is base plus delta times (stage - 1), and the stage is clamped to at least 1. The
     * rate delta is in hundredths, so with a delta of 50 at stage 3 the rate gains 1.
     */
    public static SpriteSequence create(int typeId, int stage) {
        SpriteSequence ps = new SpriteSequence();
        ps.typeId = typeId;
        ps.name = GameCanvas.goodsNames[ps.typeId];
        int itemIndex = GameCanvas.goodsValue(typeId, 0);
        ps.frame = GameCanvas.goodsValue(typeId, 1);
        ps.baseX = GameCanvas.goodsValue(typeId, 2);
        ps.deltaX = GameCanvas.goodsValue(typeId, 3);
        ps.baseY = GameCanvas.goodsValue(typeId, 4);
        ps.deltaY = GameCanvas.goodsValue(typeId, 5);
        ps.baseValue = GameCanvas.goodsValue(typeId, 6);
        ps.deltaValue = GameCanvas.goodsValue(typeId, 7);
        ps.baseSize = GameCanvas.goodsValue(typeId, 8);
        ps.deltaSize = GameCanvas.goodsValue(typeId, 9);
        ps.baseWeight = GameCanvas.goodsValue(typeId, 0xa);
        ps.deltaWeight = GameCanvas.goodsValue(typeId, 0xb);
        ps.baseRate = GameCanvas.goodsValue(typeId, 0xc);
        ps.deltaRate = GameCanvas.goodsValue(typeId, 0xd);
        ps.baseCount = GameCanvas.goodsValue(typeId, 0xe);
        ps.deltaCount = GameCanvas.goodsValue(typeId, 0xf);
        ps.frame = stage - 1;
        ps.frame = ps.frame < 0 ? 0 : ps.frame;
        ps.baseX += ps.deltaX * ps.frame;
        ps.curX = ps.baseX;
        ps.baseY += ps.deltaY * ps.frame;
        ps.curY = ps.baseY;
        ps.baseValue += ps.deltaValue * ps.frame;
        ps.baseSize += ps.deltaSize * ps.frame;
        ps.baseWeight += ps.deltaWeight * ps.frame;
        // Multiplication happens before the division, so only the final product is truncated.
        ps.baseRate += ps.deltaRate * ps.frame / 0x64;
        ps.baseCount += ps.deltaCount * ps.frame;
        ps.setResourcePath("/" + GameCanvas.groundNames[itemIndex]);
        ps.setImageName("/" + GameCanvas.groundTexts[itemIndex]);
        ps.stateCode = lookupStat(itemIndex, 0);
        ps.defaultSequence = (byte) lookupStat(itemIndex, 1);
        ps.alternateSequence = (byte) lookupStat(itemIndex, 2);
        ps.sequenceC = (byte) lookupStat(itemIndex, 3);
        ps.sequenceD = (byte) lookupStat(itemIndex, 4);
        ps.sequenceG = (byte) lookupStat(itemIndex, 6);
        ps.sequenceF = (byte) lookupStat(itemIndex, 7);
        // The sheet has to be loaded before setSequence is called, because that call reads the
        // frame data.
        ps.loadSheet(GameCanvas.auxLoader);
        ps.loadImageFrom(GameCanvas.auxLoader);
        ps.setSequence(ps.defaultSequence);
        ps.setVisible(true);
        ps.setMirrored(false);
        ps.setPlayMode(1);
        ps.resetFrameIndex(0);
        return ps;
    }

    /**
     * The index is unused; the sprite is mirrored only when stateCode is 1.
     */
    public final void faceDefault(int index) {
        setSequence(defaultSequence);
        setMirrored(matchesState(4));
    }

    public final void face(int state) {
        switch (state) {
            case 3:
                setSequence(alternateSequence);
                break;
            case 4:
                setSequence(alternateSequence);
                break;
        }
        // Mirroring is true only for state 3 with stateCode 2, or state 4 with stateCode 1.
        setMirrored(matchesState(state));
    }

    private boolean matchesState(int state) {
        boolean matches = false;
        switch (state) {
            case 3:
                if (stateCode == 2) {
                    matches = true;
                }
                break;
            case 4:
                if (stateCode == 1) {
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
        // The camera arguments are ignored, so the sprite is always drawn at its world position.
        paintFrame(g, 0, 0);
    }

    private static int lookupStat(int itemIndex, int column) {
        // Each item takes 9 bytes, after the table's 2-byte entry count.
        return GameCanvas.groundData[itemIndex * 9 + column + 2];
    }
}
