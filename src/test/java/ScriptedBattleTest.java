import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 16: the guard's scripted battle ('F' in /n2.s) cannot be fled; losing it shows "队伍全灭" and
 * returns to the title.
 */
public class ScriptedBattleTest extends GameHost {
    @Test
    public void theGuardsBattleCannotBeFledAndLosingItReturnsToTheTitle() throws Exception {
        bootToMap();
        walkTo(12, 10);
        approach(RIGHT); // face the guard at (13,10)
        press(FIRE);
        // page his words and take the first answer, 挑战
        waitFor("the battle", new Check() {
            boolean ok() throws Exception {
                if (game.stage == 6 || game.stage == 11 || Boolean.TRUE.equals(get("dialogOpen")))
                    press(FIRE);
                return game.stage >= 30;
            }
        }, 20000);
        assertEquals("蛮牛怪", ((SpriteSequence[]) get("enemies"))[0].getName());
        waitCommand();
        press(KEY6);
        assertEquals("no escape from a scripted battle", 33, game.stage);

        waitFor("the defeat", new Check() {
            boolean ok() throws Exception {
                if (commandReady()) {
                    press(FIRE);
                    press(FIRE);
                }
                return game.stage == 43;
            }
        }, 60000);
        waitFor("the defeat message", new Check() { boolean ok() throws Exception { return get("dialogText") != null; } }, 3000);
        assertEquals("队伍全灭", get("dialogText"));
        waitStage(3, 10000);
        assertEquals("the title menu", 0, game.subMode);
    }
}
