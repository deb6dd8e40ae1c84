import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3 without a save: continue shows 无存档 and stays on the title. */
public class TitleContinueTest extends GameHost {
    @Test
    public void continueWithoutSaveSaysNoSave() throws Exception {
        bootToTitle();
        press(RIGHT);
        press(FIRE);
        assertEquals("无存档", get("dialogText"));
        assertEquals(3, game.stage);
    }
}
