/*
 * Drives the pause path by calling hideNotify and showNotify directly on the canvas, then checks
 * the battleActive flag and the music volume, and waits until the game canvas is current again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 17: hiding the canvas shows the pause screen and stops the music; a key resumes. */
public class PauseTest extends GameHost {
    @Test
    public void hideShowsPauseScreenAndAnyKeyResumes() throws Exception {
        bootToTitle();
        // The volume is read before hiding so the restored level can be compared at the end.
        int level = MusicPlayer.getInstance().volume;
        game.hideNotify();
        assertTrue(GameCanvas.battleActive);
        assertEquals(0, MusicPlayer.getInstance().volume);
        game.showNotify();
        PauseCanvas pause = (PauseCanvas) Display.getDisplay(amid.instance).getCurrent();
        int title = game.selectedRow;
        // While paused, this key goes to the game, and the title menu's selected row must stay the
        // same.
        press(RIGHT);
        assertEquals("the game does not move while paused", title, game.selectedRow);
        pause.keyPressed(FIRE);
        assertFalse(GameCanvas.battleActive);
        waitFor("the game screen", new Check() {
            boolean ok() { return Display.getDisplay(amid.instance).getCurrent() == game; }
        }, 3000);
        Thread.sleep(200);
        assertEquals("music comes back", level, MusicPlayer.getInstance().volume);
    }
}
