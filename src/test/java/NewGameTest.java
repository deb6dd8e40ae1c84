import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: new game runs the start script, the loading screen and reaches the chapter map. */
public class NewGameTest extends GameHost {
    @Test
    public void newGameReachesTheMap() throws Exception {
        bootToTitle();
        press(FIRE);
        waitStage(4, 5000);
        untilWalking();
        assertEquals("/m1.pak", get("savedSceneName"));
        assertNotNull("the map is loaded", get("battleMap"));
    }
}
