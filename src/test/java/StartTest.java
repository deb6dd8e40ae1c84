import static org.junit.Assert.*;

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
}
