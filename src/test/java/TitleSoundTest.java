/*
 * Opens the 声音 entry (subMode 2), fires on the first option to mute and expects volume 0, then
 * reopens it, steps down once and fires to expect volume 40.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the title's sound entry turns the music off and on. */
public class TitleSoundTest extends GameHost {
    @Test
    public void soundMenuTogglesMusic() throws Exception {
        bootToTitle();
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals("the 声音 menu is open", 2, game.subMode);
        waitOpen();
        press(FIRE);
        // The menu need not close at once, so subMode 0 is awaited before the volume is read.
        waitFor("the menu to close", new Check() { boolean ok() { return game.subMode == 0; } }, 3000);
        assertEquals("关闭 mutes", 0, MusicPlayer.getInstance().volume);
        waitFor("the menu to close", new Check() { boolean ok() { return game.subMode == 0; } }, 3000);
        press(FIRE);
        waitOpen();
        press(DOWN);
        press(FIRE);
        waitFor("the menu to close", new Check() { boolean ok() { return game.subMode == 0; } }, 3000);
        assertEquals("开启 restores the level", 40, MusicPlayer.getInstance().volume);
    }
}
