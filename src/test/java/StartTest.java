/*
 * Two start-up checks. Booting drops the logo images, answering the sound prompt with the right
 * soft key mutes the music, and the title shows six entries. A hand-built pack with a 40000-byte
 * entry and a 3-byte one is written beside the class files and read back through ResourcePack.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Job 1: logos, then the sound prompt, then the title menu. */
public class StartTest extends GameHost {
    @Test
    public void logosThenSoundPromptThenTitle() throws Exception {
        boot();
        assertNull("the logos are dropped once shown", get("logoImages"));
        press(RIGHT_SOFT);
        waitStage(3, 5000);
        assertEquals("'no' mutes the music", 0, MusicPlayer.getInstance().volume);
        assertEquals("six title entries", 6, game.listSize);
    }

    @Test
    public void aPackEntryOf32KBOrMoreKeepsItsLengthAndTheOffsetsAfterIt() throws Exception {
        // 40000 is above 32767, the largest signed short, so the entry's length and the offset of
        // the entry after it need more than 16 bits.
        byte[] big = new byte[40000], small = {1, 2, 3};
        Arrays.fill(big, (byte) 7);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(index);
        d.writeInt(big.length);
        d.writeBytes("/big\r\n");
        d.writeInt(small.length);
        d.writeBytes("/small\r\n");
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        d = new DataOutputStream(pak);
        // The first int equals the whole file's length: the 12 header bytes of three ints, plus
        // the index, plus both entries' data.
        d.writeInt(12 + index.size() + big.length + small.length);
        d.writeInt(index.size());
        d.writeInt(2);
        index.writeTo(d);
        d.write(big);
        d.write(small);
        // Writing into the directory that holds the compiled test class lets the classpath path
        // "/big.pak" find the file.
        File dir = new File(StartTest.class.getResource("/StartTest.class").toURI()).getParentFile();
        FileOutputStream out = new FileOutputStream(new File(dir, "big.pak"));
        pak.writeTo(out);
        out.close();

        ResourcePack pack = new ResourcePack("/big.pak");
        assertArrayEquals(big, pack.getEntryBytes("/big"));
        // The small entry sits right after the big one's 40000 bytes, so it only comes back intact
        // if that offset kept its full value.
        assertArrayEquals(small, pack.getEntryBytes("/small"));
    }
}
