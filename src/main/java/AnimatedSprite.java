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
     * Each entry is one sequence as alternating bytes: an even index holds a frame duration and
     * the following odd index holds a frame number.
     */
    private byte[][] frameData;
    /**
     * Each row is one frame made of four ints per tile: cell index, x offset, y offset and
     * transform code.
     */
    private int[][] frameIndices;
    /**
     * Four ints per cell: source x, source y, width and height inside the image.
     */
    private int[] cells;
    private int readPos;
    private byte[] rawBytes;
    private int[] frameSequence;
    private int[] frameDurations;
    private int playMode;
    private int frameIndex;
    private int frameTick;
    private byte sequenceId;
    private int frameCount;
    public int anchorX;
    public int anchorY;
    public int frameWidth;
    public int frameHeight;
    public int cellWidth;
    public int cellHeight;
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
     * Draws every tile of the current frame relative to the camera, with mirroring applied to the
     * whole frame.
     */
    protected final void paintFrame(Graphics g, int cameraX, int cameraY) {
        int curX = posX - cameraX;
        int curY = posY - cameraY;
        int frameIdx = frameIndex;
        boolean isMirrored = mirrored;
        if (frameSequence != null && image != null) {
            int seqIdx = frameSequence[frameIdx];
            // Each tile takes four ints, so the tile count is the row length divided by four.
            int tileCount = frameIndices[seqIdx].length >> 2;
            int[] crop = new int[4];
            // unknown transform codes keep the previous tile's value
            int cropMask = 0;
            for (int t = 0; t < tileCount; t++) {
                int base = t << 2;
                // Cell numbers are multiplied by four to reach the cell's first int in the cells
                // array.
                int tileIdx = frameIndices[seqIdx][base] << 2;
                for (int c = 0; c < 4; c++) crop[c] = cells[tileIdx + c];
                int transform = frameIndices[seqIdx][(t << 2) + 3];
                int offX = frameIndices[seqIdx][(t << 2) + 1];
                int offY = frameIndices[seqIdx][(t << 2) + 2];
                int transformedOffX, transformedOffY;
                if (!isMirrored) {
                    int adjX = 0, adjY = 0;
                    // In the unmirrored case the offset is moved back by the width or height that
                    // ends up on the leading edge after the transform. For example, code 3 with a
                    // 16x8 cell moves the tile left by 16 and up by 8.
                    switch (transform) {
                        case 0:
                            cropMask = 0;
                            break;
                        case 1:
                            cropMask = 1;
                            adjY = crop[3];
                            break;
                        case 2:
                            cropMask = 2;
                            adjX = crop[2];
                            break;
                        case 3:
                            cropMask = 3;
                            adjX = crop[2];
                            adjY = crop[3];
                            break;
                        case 4:
                            cropMask = 4;
                            break;
                        case 5:
                            cropMask = 5;
                            adjX = crop[3];
                            break;
                        case 6:
                            cropMask = 6;
                            adjY = crop[2];
                            break;
                        case 7:
                            cropMask = 7;
                            adjX = crop[3];
                            adjY = crop[2];
                            break;
                    }
                    transformedOffX = curX + offX - adjX;
                    transformedOffY = curY + offY - adjY;
                } else {
                    int adjX = 0, adjY = 0;
                    switch (transform) {
                        case 0:
                            cropMask = 2;
                            break;
                        case 1:
                            cropMask = 3;
                            adjY = crop[3];
                            break;
                        case 2:
                            cropMask = 0;
                            adjX = -crop[2];
                            break;
                        case 3:
                            cropMask = 1;
                            adjX = -crop[2];
                            adjY = crop[3];
                            break;
                        case 4:
                            cropMask = 5;
                            adjX = crop[3] - crop[2];
                            break;
                        case 5:
                            cropMask = 4;
                            adjX = -crop[2];
                            break;
                        case 6:
                            cropMask = 7;
                            adjX = -(crop[2] - crop[3]);
                            adjY = crop[2];
                            break;
                        case 7:
                            cropMask = 6;
                            adjX = -crop[2];
                            adjY = crop[2];
                            break;
                    }
                    transformedOffX = curX - offX - crop[2] - adjX;
                    transformedOffY = curY + offY - adjY;
                }
                GameCanvas.drawImageRegion(g, image,
                        crop[0],
                        crop[1],
                        crop[2],
                        crop[3],
                        transformedOffX,
                        transformedOffY,
                        cropMask);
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
     * The argument is ignored, and the index always becomes 0. An empty sequence only prints a
     * warning.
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
     * Rebuilding the tables happens only when the sequence changes, so calling this again with the
     * same id does not restart the animation.
     */
    public final void setSequence(byte seq) {
        if (sequenceId != seq) {
            frameIndex = 0;
            sequenceId = seq;
            frameSequence = buildFrameIndexes(seq);
            frameDurations = buildFrameDurations(seq);
        }
    }

    protected final boolean isLastFrame() {
        boolean last = false;
        int maxIdx = frameSequence.length - 1;
        if (frameIndex >= maxIdx) last = true;
        return last;
    }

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
     * Mode 1 loops, mode 2 plays once and holds on the last frame, mode 3 holds on the first
     * frame, and mode 4 jumps to the last frame. Any other mode freezes the animation.
     */
    protected final void advanceFrame() {
        if (frameSequence == null || frameDurations == null) return;
        int maxIdx = frameSequence.length - 1;
        int delta = frameDurations[frameIndex];
        switch (playMode) {
            case 1:
                // The post-increment means a frame with duration d is shown for d+1 ticks.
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

    protected final void loadImageFrom(ResourcePack r) {
        if (r == null) return;
        try {
            image = GameCanvas.getCachedImage(r, imageName);
        } catch (Exception e) {
            image = null;
            return;
        }
    }

    protected final void loadPackedImage(ResourcePack r) {
        if (r == null) return;
        image = r.loadImage(imageName);
    }

    /**
     * The sheet is read in big-endian order: the cell table, the frame table, the sequence table,
     * then a header of sizes. The read buffer is released once parsing is complete.
     */
    protected final void loadSheet(ResourcePack pak) {
        readPos = 0;
        rawBytes = pak.getBytes2(resourcePath);
        int ncell;
        int[] tmpCells = new int[ncell = (readByte() << 8 | (readByte() & 255))];
        for (int i1 = 0; i1 < ncell; i1++) tmpCells[i1] = readByte() << 8 | (readByte() & 255);
        cells = tmpCells;
        int idxTableCount;
        int[][] tmpIdxTable = new int[idxTableCount = (readByte() << 8 | (readByte() & 255))][];
        for (int i2 = 0; i2 < idxTableCount; i2++) {
            // Entry counts are signed bytes, so a count of 128 or more becomes negative and the
            // array allocation throws.
            byte idxEntryCount = readByte();
            tmpIdxTable[i2] = new int[idxEntryCount];
            for (int i3 = 0; i3 < idxEntryCount; i3++) {
                byte hi = readByte();
                byte lo = readByte();
                tmpIdxTable[i2][i3] = hi << 8 | (lo & 255);
            }
        }
        frameIndices = tmpIdxTable;
        byte dataSeqCount;
        byte[][] tmpDataSeqs = new byte[dataSeqCount = readByte()][];
        for (int i4 = 0; i4 < dataSeqCount; i4++) {
            byte seqLen = readByte();
            tmpDataSeqs[i4] = new byte[seqLen];
            for (int i5 = 0; i5 < seqLen; i5++) {
                tmpDataSeqs[i4][i5] = readByte();
            }
        }
        frameData = tmpDataSeqs;
        // These header fields are read only to advance the cursor; their values are discarded.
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
        readPos = 0;
        rawBytes = null;
        // After loading, sequence 0 is selected and its tables are built directly, because
        // setSequence would skip the work when the id is already 0.
        byte firstSeq = sequenceId = (byte) 0;
        frameCount = frameIndices.length;
        byte seqIdx0 = firstSeq;
        int[] newIdxRef = buildFrameIndexes(seqIdx0);
        frameSequence = newIdxRef;
        frameDurations = buildFrameDurations(seqIdx0);
        return;
    }

    private int[] buildFrameIndexes(int seq) {
        int pairCount;
        int[] idxOut = new int[pairCount = frameData[seq].length >> 1];
        for (int i1 = 0; i1 < pairCount; i1++) {
            // Parsing stops at the first frame number outside the frame table, and the remaining
            // entries stay 0.
            if (frameData[seq][(i1 << 1) + 1] < 0 ||
                frameData[seq][(i1 << 1) + 1] >= frameCount) {
                System.out.println("<<帧序列 error>>");
                break;
            }
            idxOut[i1] = frameData[seq][(i1 << 1) + 1];
        }
        return idxOut;
    }

    private int[] buildFrameDurations(int seq) {
        int pairCount2;
        int[] tmpDura = new int[pairCount2 = frameData[seq].length >> 1];
        for (int i2 = 0; i2 < pairCount2; i2++) {
            tmpDura[i2] = frameData[seq][i2 << 1];
        }
        return tmpDura;
    }

    private byte readByte() {
        byte out = rawBytes[readPos];
        readPos++;
        return out;
    }

    private int readShort() {
        int hi, lo;
        return hi = readByte() << 8 | (lo = (readByte() & 255));
    }
}
