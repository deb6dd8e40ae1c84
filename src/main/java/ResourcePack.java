/*
 * Loads a whole resource pack into memory and serves named entries from it as images, UTF-8 text
 * or byte copies. The constructor reads three big-endian ints (total size, index size, entry
 * count), then the index block, then the data block; parseIndex turns the index into parallel
 * name, offset and length arrays. Every lookup goes through indexOf and then slices packData at
 * that entry's offset and length. Any failure while opening or reading is swallowed, leaving the
 * fields unset.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 轻量资源包读取器。
 *
 * <p>资源包文件前半段保存目录索引，后半段保存原始图片或文本数据。
 * 读取时直接按名称定位到对应数据段。</p>
 */
public final class ResourcePack {
    private byte[][] entryNames;
    private int[] entryLengths;
    /**
     * Offsets are relative to packData and assigned cumulatively in index order, so entries lie
     * back to back in the same order as the index.
     */
    private int[] entryOffsets;
    private byte[] packData;
    private int indexSize;
    private int entryCount;
    private int totalSize;

    public ResourcePack() {}

    public ResourcePack(String path) {
        try {
            InputStream in = GameCanvas.openResource(("o").getClass(), path);
            if (in != null) {
                try {
                    DataInputStream din = new DataInputStream(in);
                    byte[] buf = new byte[4];
                    din.readFully(buf);
                    totalSize = readInt32(buf);
                    din.readFully(buf);
                    indexSize = readInt32(buf);
                    din.readFully(buf);
                    entryCount = readInt32(buf);
                    byte[] idx = new byte[indexSize];
                    din.readFully(idx);
                    parseIndex(idx);
                    // totalSize counts the whole file, so the data block is what remains after the
                    // 12 header bytes and the index.
                    packData = new byte[totalSize - indexSize - 12];
                    din.readFully(packData);
                } catch (IOException ioe) {}
            }
            in.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns null when the name is absent or the bytes fail to decode as an image.
     */
    public final Image loadImage(String name) {
        int idx;
        if ((idx = indexOf(name)) == -1) return null;
        try {
            return Image.createImage(packData, entryOffsets[idx], entryLengths[idx]);
        } catch (Exception e) {
            // Log and null
            e.printStackTrace();
            System.out.println("pack loadImage");
            return null;
        }
    }

    /**
     * 按名称读取文本资源。
     *
     * <p>若资源不存在，则返回 null。</p>
     *
     * @param name 资源名
     */
    public final String getString(String name) {
        int idx;
        if ((idx = indexOf(name)) == -1) return null;
        return decodeUtf8(packData, entryOffsets[idx], entryLengths[idx]);
    }

    /**
     * Return a copy of the raw bytes for a named resource.
     */
    public final byte[] getEntryBytes(String name) {
        int idx;
        if ((idx = indexOf(name)) == -1) {
            System.out.println("pack.getBytes file null!");
            return null;
        }
        byte[] out = new byte[entryLengths[idx]];
        System.arraycopy(
                packData, entryOffsets[idx], out, 0, out.length);
        return out;
    }

    /**
     * Find index of entry with the given name (case exact).
     * Returns -1 if not found.
     */
    public final int indexOf(String name) {
        // Names compare as bytes in the platform default encoding after trimming whitespace; the
        // scan is linear and the first exact match wins.
        byte[] nameBytes = name.trim().getBytes();
        for (int i = 0; i < entryOffsets.length; i++) {
            boolean match = false;
            if (nameBytes.length == entryNames[i].length) {
                match = true;
                for (int j = 0; j < nameBytes.length; j++) {
                    if (nameBytes[j] != entryNames[i][j]) {
                        match = false;
                        break;
                    }
                }
            }
            if (match) return i;
        }
        return -1;
    }

    /**
     * Each index line is a 4-byte big-endian length followed by the name; lines are separated by a
     * carriage return and one more byte. Example: 00 00 00 0A, then 'a.png', then \r gives length
     * 10 and name 'a.png', since p - lineStart is 9 and 9 - 4 leaves 5 name bytes.
     */
    private void parseIndex(byte[] idx) {
        entryNames = new byte[entryCount][];
        entryOffsets = new int[entryCount];
        entryLengths = new int[entryCount];
        int lineStart = 0;
        int lineNum = 0;
        int dataOff = 0;
        for (int p = 0; p < idx.length; p++) {
            if (idx[p] == '\r' || p == idx.length - 1) {
                if (p - lineStart - 4 > 0) {
                    int b0 = idx[lineStart] & 0xFF;
                    int b1 = idx[lineStart + 1] & 0xFF;
                    int b2 = idx[lineStart + 2] & 0xFF;
                    int b3 = idx[lineStart + 3] & 0xFF;
                    entryLengths[lineNum] =
                            b0 << 24 | b1 << 16 | b2 << 8 | b3;
                    entryOffsets[lineNum] = dataOff;
                    dataOff += entryLengths[lineNum];
                    // The final line has no separator, and p there is its last name byte rather
                    // than a terminator, so one fewer byte is subtracted.
                    int nameLen = p - lineStart - (idx[p] == '\r' ? 4 : 3);
                    entryNames[lineNum] = new byte[nameLen];
                    for (int j = 0; j < nameLen; j++) {
                        entryNames[lineNum][j] = idx[lineStart + 4 + j];
                    }
                    // Skips the carriage return and the byte after it.
                    lineStart = p + 2;
                    lineNum++;
                }
            }
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 forms, telling two from three by bit 0x20 of the
     * lead byte. Example: E4 B8 AD gives (4 << 12) + (0x38 << 6) + 0x2D = 0x4E2D.
     */
    private static String decodeUtf8(byte[] data, int offset, int length) {
        char[] chars = new char[length << 1];
        int ci = 0;
        for (int bi = 0; bi < length; ) {
            try {
                char ch;
                if ((data[bi + offset] & 0x80) != 0) {
                    if ((data[bi + offset] & 0x20) != 0) {
                        ch = (char) (((data[bi + offset] & 0xf) << 12)
                                + ((data[bi + 1 + offset] & 0x3f) << 6)
                                + (data[bi + 2 + offset] & 0x3f));
                        bi += 3;
                    } else {
                        ch = (char) (((data[bi + offset] & 0x1f) << 6)
                                + (data[bi + 1 + offset] & 0x3f));
                        bi += 2;
                    }
                } else {
                    ch = (char) data[bi + offset];
                    bi++;
                }
                chars[ci++] = ch;
            } catch (Exception e) {
            }
        }
        return new String(chars, 0, ci);
    }

    private static int readInt32(byte[] buf) {
        int b0 = buf[0] & 0xFF, b1 = buf[1] & 0xFF,
            b2 = buf[2] & 0xFF, b3 = buf[3] & 0xFF;
        return b0 << 24 | b1 << 16 | b2 << 8 | b3;
    }
}
