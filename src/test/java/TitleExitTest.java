/*
 * Boots to the title, presses LEFT then FIRE, and expects amid.instance to be cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: exit ends the MIDlet. */
public class TitleExitTest extends GameHost {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        bootToTitle();
        press(LEFT);
        press(FIRE);
        assertNull("amid.quit cleared the MIDlet", amid.instance);
    }
}
