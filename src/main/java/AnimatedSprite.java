/*
 * Parses a packed sprite sheet from a ResourcePack entry into cell rectangles, per-frame tile
 * lists and animation sequences, then steps through one sequence's frames and draws each frame's
 * tiles from a single image. loadSheet must run first, because setSequence, advanceFrame and
 * paintFrame all read the tables it fills. The image is loaded separately, by loadCachedImage or
 * loadPackedImage. frameSequence and frameDurations are parallel arrays for the current sequence,
 * indexed by frameIndex, which advanceFrame moves and paintFrame reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 带有帧索引表的图集渲染器。
 *
 * <p>该类用于把扁平化后的二进制图集数据解析为图块数组和帧表，
 * 并按当前序列播放和绘制对应的图块。</p>
 */
public abstract class AnimatedSprite {
    private String resourcePath;
    private String imageName;
    private int posX;
    private int posY;
    private boolean visible;
    protected Image image;
    /**
     * Raw sequences, each a run of (duration, frame number) byte pairs; buildFrameIndexes and
     * buildFrameDurations split the selected one.
     */
    private byte[][] sequenceTable;
    /**
     * One int array per frame, four ints per tile: cell index, x offset, y offset, transform code.
     */
    private int[][] frameTiles;
    /**
     * Flat cell rectangles, four ints each: x, y, width and height inside the image; cell n starts
     * at index n*4.
     */
    private int[] cells;
    /**
     * Read cursor into rawBytes, used only while loadSheet runs; it is reset at the start and the
     * end of parsing.
     */
    private int readPos;
    private byte[] rawBytes;
    private int[] frameSequence;
    private int[] frameDurations;
    private int playMode;
    private int frameIndex;
    /**
     * Ticks spent on the current frame, compared with that frame's duration by advanceFrame;
     * setSequence does not reset it.
     */
    private int frameTick;
    private byte sequenceId;
    /**
     * Number of frames in frameTiles; every sequence entry must lie in 0..frameCount-1.
     */
    private int frameCount;
    public int anchorX;
    public int anchorY;
    public int frameWidth;
    public int frameHeight;
    public int cellWidth;
    public int cellHeight;
    /**
     * When true, paintFrame reflects each tile horizontally about posX.
     */
    private boolean mirrored;


    public AnimatedSprite() {
        rawBytes = null;
    }

    public final void clearImage() {
        image = null;
    }

    public final void setResourcePath(String path) {
        resourcePath = path;
    }

    public final void setImageName(String name) {
        imageName = name;
    }

    public final void setMirrored(boolean mirror) {
        mirrored = mirror;
    }

    /**
     * Draws nothing until both a sequence and an image are present; the camera offset is
     * subtracted once, giving the screen position of the sprite's origin.
     */
    protected final void paintFrame(Graphics g, int cameraX, int cameraY) {
        int screenX = posX - cameraX;
        int screenY = posY - cameraY;
        if (frameSequence != null && image != null) {
            int frameNumber = frameSequence[frameIndex];
            // Four ints per tile, so a 12-int frame holds three tiles.
            int tileCount = frameTiles[frameNumber].length >> 2;
            int[] cell = new int[4];
            // unknown transform codes keep the previous tile's value
            int regionTransform = 0;
            for (int t = 0; t < tileCount; t++) {
                int base = t << 2;
                // Cell index times four gives the first of that cell's four ints in cells.
                int cellOffset = frameTiles[frameNumber][base] << 2;
                for (int c = 0; c < 4; c++) cell[c] = cells[cellOffset + c];
                int transform = frameTiles[frameNumber][base + 3];
                int offX = frameTiles[frameNumber][base + 1];
                int offY = frameTiles[frameNumber][base + 2];
                int transformedOffX, transformedOffY;
                // Unmirrored tiles keep their own code and are shifted back by the extent that
                // code reaches: codes 1 and 3 move up by the height, codes 2 and 3 move left by
                // the width, and codes 5 to 7 use the height on x and the width on y.
                if (!mirrored) {
                    int adjX = 0, adjY = 0;
                    switch (transform) {
                        case 0:
                            regionTransform = 0;
                            break;
                        case 1:
                            regionTransform = 1;
                            adjY = cell[3];
                            break;
                        case 2:
                            regionTransform = 2;
                            adjX = cell[2];
                            break;
                        case 3:
                            regionTransform = 3;
                            adjX = cell[2];
                            adjY = cell[3];
                            break;
                        case 4:
                            regionTransform = 4;
                            break;
                        case 5:
                            regionTransform = 5;
                            adjX = cell[3];
                            break;
                        case 6:
                            regionTransform = 6;
                            adjY = cell[2];
                            break;
                        case 7:
                            regionTransform = 7;
                            adjX = cell[3];
                            adjY = cell[2];
                            break;
                    }
                    transformedOffX = screenX + offX - adjX;
                    transformedOffY = screenY + offY - adjY;
                } else {
                    int adjX = 0, adjY = 0;
                    switch (transform) {
                        case 0:
                            regionTransform = 2;
                            break;
                        case 1:
                            regionTransform = 3;
                            adjY = cell[3];
                            break;
                        case 2:
                            regionTransform = 0;
                            adjX = -cell[2];
                            break;
                        case 3:
                            regionTransform = 1;
                            adjX = -cell[2];
                            adjY = cell[3];
                            break;
                        case 4:
                            regionTransform = 5;
                            adjX = cell[3] - cell[2];
                            break;
                        case 5:
                            regionTransform = 4;
                            adjX = -cell[2];
                            break;
                        case 6:
                            regionTransform = 7;
                            adjX = -(cell[2] - cell[3]);
                            adjY = cell[2];
                            break;
                        case 7:
                            regionTransform = 6;
                            adjX = -cell[2];
                            adjY = cell[2];
                            break;
                    }
                    transformedOffX = screenX - offX - cell[2] - adjX;
                    transformedOffY = screenY + offY - adjY;
                }
                GameCanvas.drawImageRegion(g, image,
                        cell[0],
                        cell[1],
                        cell[2],
                        cell[3],
                        transformedOffX,
                        transformedOffY,
                        regionTransform);
            }
            return;
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
    public final void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public final int getX() { return posX; }
    public final int getY() { return posY; }

    /**
     * Sets frameIndex to 0 whatever idx is; an empty sequence also prints a log line, and
     * frameSequence must be non-null.
     */
    public final void resetFrameIndex(int idx) {
        if (0 >= frameSequence.length) {
            frameIndex = 0;
            System.out.println("<<帧 数组越界>>");
        } else {
            frameIndex = 0;
        }
    }

    public final void setVisible(boolean v) { visible = v; }

    public final boolean isVisible() { return visible; }

    public final void setPlayMode(int mode) {
        if (playMode != mode) playMode = mode;
    }

    /**
     * Rebuilds both arrays only when seq differs from the current id, so choosing the running
     * sequence again does not restart it. frameTick is kept, so the new sequence's first frame can
     * advance early.
     */
    public final void setSequence(byte seq) {
        if (sequenceId != seq) {
            frameIndex = 0;
            sequenceId = seq;
            frameSequence = buildFrameIndexes(seq);
            frameDurations = buildFrameDurations(seq);
        }
    }

    /**
     * True on or past the last index; with an empty sequence maxIdx is -1, so the result is true.
     */
    protected final boolean isLastFrame() {
        boolean last = false;
        int maxIdx = frameSequence.length - 1;
        if (frameIndex >= maxIdx) last = true;
        return last;
    }

    /**
     * Hit test against the rectangle at (posX + anchorX, posY + anchorY), frameWidth by
     * frameHeight; both far edges are inclusive, and a hidden sprite never hits.
     */
    public final boolean containsPoint(int px, int py) {
        if (visible) {
            if (px >= posX + anchorX && py >= posY + anchorY &&
                px <= (posX + anchorX) + frameWidth &&
                py <= (posY + anchorY) + frameHeight) return true;
            return false;
        }
        return false;
    }

    /**
     * Modes: 1 loops, 2 plays once and stops on the last frame, 3 holds the first frame and 4
     * holds the last; any other mode leaves the frame unchanged. The post-increment test shows a
     * frame of duration d for d + 1 calls: with d = 2 the calls see tick 0, then 1, then 2, and
     * advance on the third.
     */
    protected final void advanceFrame() {
        if (frameSequence == null || frameDurations == null) return;
        int maxIdx = frameSequence.length - 1;
        int delta = frameDurations[frameIndex];
        switch (playMode) {
            case 1:
                if (frameTick++ >= delta) {
                    frameTick = 0;
                    frameIndex = ((frameIndex + 1) % frameSequence.length);
                }
                break;
            case 2:
                if (frameTick++ >= delta) {
                    frameTick = 0;
                    frameIndex++;
                }
                // Clamps rather than wrapping, so mode 2 stays on the final frame and isLastFrame
                // keeps returning true.
                if (frameIndex >= maxIdx) frameIndex = maxIdx;
                break;
            case 3:
                frameIndex = 0;
                frameTick = 0;
                break;
            case 4:
                frameIndex = maxIdx;
                break;
        }
    }

    /**
     * Any exception from the cache lookup leaves image null instead of propagating.
     */
    protected final void loadCachedImage(ResourcePack r) {
        if (r == null) return;
        try {
            image = GameCanvas.getCachedImage(r, imageName);
        } catch (Exception e) {
            image = null;
            return;
        }
    }

    /**
     * Decodes a new Image from the pack bytes, bypassing the cache.
     */
    protected final void loadPackedImage(ResourcePack r) {
        if (r == null) return;
        image = r.loadImage(imageName);
    }

    /**
     * Entry layout: a 16-bit count of cell ints, then those ints; a 16-bit frame count, each frame
     * a byte length plus that many 16-bit ints; a byte sequence count, each sequence a byte length
     * plus its bytes; then a byte, two ignored shorts, cellWidth, cellHeight, another byte,
     * anchorX, anchorY, frameWidth and frameHeight. If resourcePath is missing from the pack,
     * rawBytes is null and the first read throws.
     */
    protected final void loadSheet(ResourcePack pak) {
        readPos = 0;
        rawBytes = pak.getEntryBytes(resourcePath);
        int ncell;
        // The count is of ints, not cells: 8 ints describe two cells.
        int[] tmpCells = new int[ncell = (readByte() << 8 | (readByte() & 255))];
        for (int i1 = 0; i1 < ncell; i1++) tmpCells[i1] = readByte() << 8 | (readByte() & 255);
        cells = tmpCells;
        int idxTableCount;
        int[][] tmpIdxTable = new int[idxTableCount = (readByte() << 8 | (readByte() & 255))][];
        for (int i2 = 0; i2 < idxTableCount; i2++) {
            byte idxEntryCount = readByte();
            tmpIdxTable[i2] = new int[idxEntryCount];
            for (int i3 = 0; i3 < idxEntryCount; i3++) {
                tmpIdxTable[i2][i3] = readByte() << 8 | (readByte() & 255);
            }
        }
        frameTiles = tmpIdxTable;
        byte dataSeqCount;
        byte[][] tmpDataSeqs = new byte[dataSeqCount = readByte()][];
        for (int i4 = 0; i4 < dataSeqCount; i4++) {
            byte seqLen = readByte();
            tmpDataSeqs[i4] = new byte[seqLen];
            for (int i5 = 0; i5 < seqLen; i5++) {
                tmpDataSeqs[i4][i5] = readByte();
            }
        }
        sequenceTable = tmpDataSeqs;
        readByte();
        readShort();
        readShort();
        cellWidth = readShort();
        cellHeight = readShort();
        readByte();
        anchorX = readShort();
        anchorY = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        // rawBytes is dropped once parsed; playback uses only the tables.
        readPos = 0;
        rawBytes = null;
        // Sequence 0 is built directly, because setSequence(0) would see an unchanged id and skip
        // the rebuild.
        sequenceId = 0;
        frameCount = frameTiles.length;
        frameSequence = buildFrameIndexes(0);
        frameDurations = buildFrameDurations(0);
    }

    /**
     * Takes the second byte of each pair: {3, 0, 5, 2} gives {0, 2}. An out-of-range frame number
     * logs and stops, leaving that slot and every later one at 0. An odd trailing byte is ignored.
     */
    private int[] buildFrameIndexes(int seq) {
        int pairCount;
        int[] idxOut = new int[pairCount = sequenceTable[seq].length >> 1];
        for (int i1 = 0; i1 < pairCount; i1++) {
            if (sequenceTable[seq][(i1 << 1) + 1] < 0 ||
                sequenceTable[seq][(i1 << 1) + 1] >= frameCount) {
                System.out.println("<<帧序列 error>>");
                break;
            }
            idxOut[i1] = sequenceTable[seq][(i1 << 1) + 1];
        }
        return idxOut;
    }

    /**
     * Takes the first byte of each pair, the tick count that advanceFrame compares against: {3, 0,
     * 5, 2} gives {3, 5}.
     */
    private int[] buildFrameDurations(int seq) {
        int pairCount2;
        int[] tmpDura = new int[pairCount2 = sequenceTable[seq].length >> 1];
        for (int i2 = 0; i2 < pairCount2; i2++) {
            tmpDura[i2] = sequenceTable[seq][i2 << 1];
        }
        return tmpDura;
    }

    private byte readByte() {
        byte out = rawBytes[readPos];
        readPos++;
        return out;
    }

    /**
     * Java evaluates operands left to right, so the first byte read is the high byte; that byte
     * keeps its sign, so 0xFF 0xFE reads as -2.
     */
    private int readShort() {
        return readByte() << 8 | (readByte() & 255);
    }
}
