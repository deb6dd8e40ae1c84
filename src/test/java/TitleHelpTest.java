/*
 * Walks the title menu to help, checks subMode 3 and its lines, backs out with the right soft key,
 * then opens about and scrolls it to the end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the help and about pages open from the title, scroll, and return. */
public class TitleHelpTest extends GameHost {
    @Test
    public void helpAndAboutOpenAndReturn() throws Exception {
        bootToTitle();
        for (int i = 0; i < 3; i++)
            press(RIGHT);
        press(FIRE);
        assertEquals(3, game.subMode);
        String[] help = (String[]) get("textLines");
        assertNotNull("help text shown", help);
        press(RIGHT_SOFT);
        assertEquals("back to the title", 0, game.subMode);
        assertNull(get("textLines"));
        press(RIGHT);
        press(FIRE);
        String[] about = (String[]) get("textLines");
        assertNotNull("about text shown", about);
        assertNotEquals(help[0], about[0]);
        // Forty presses bound the loop, so a page that never returns fails the assertion below
        // instead of hanging.
        for (int i = 0; i < 40 && game.subMode == 3; i++)
            press(DOWN);
        assertEquals("scrolling to the end returns to the title", 0, game.subMode);
    }
}
