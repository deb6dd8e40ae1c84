import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Job 7: on the chapter map the player walks with the arrows and 2/4/6/8, is stopped by walls and
 * units, the camera follows, the tile (5,12) shows its message, and after enough steps
 * ('C' in /m1.s: more than 40 steps, then 10 % a step) a random battle starts. Fleeing it reloads
 * the scene script from the top, and the one-time scene (guarded by s/bs) does not play again.
 */
public class MapWalkTest extends GameHost {

    @Test
    public void walkCollideFollowAndReadTheTileMessage() throws Exception {
        onMap();
        // each key moves the player its way: arrows and 2/4/6/8
        int[][] moves = {{RIGHT, 1, 0}, {KEY6, 1, 0}, {LEFT, -1, 0}, {KEY4, -1, 0},
                         {DOWN, 0, 1}, {KEY8, 0, 1}, {UP, 0, -1}, {KEY2, 0, -1}};
        walkTo(11, player().getY() >> 4);   // column 11 passes between the chest and the guard
        walkTo(11, 6);
        walkTo(13, 6);                      // open ground all around
        for (int[] m : moves) {
            int x = player().getX(), y = player().getY();
            step(m[0], 160);
            assertEquals("x after key " + m[0], m[1], Integer.signum(player().getX() - x));
            assertEquals("y after key " + m[0], m[2], Integer.signum(player().getY() - y));
            assertCameraFollows();
        }
        // the house wall (rows 2-4) stops the player walking up column 5
        walkTo(5, 5);
        step(UP, 1000);
        assertArrayEquals(new int[] {5, 5}, tile(player()));
        // the guard at (13,10) stops the player walking right along the road, and gets the marker
        walkTo(12, 10);
        step(RIGHT, 1000);
        assertArrayEquals(new int[] {12, 10}, tile(player()));
        assertNotNull("the bumped unit is marked", get("markerImage"));
        // far right and down the camera stops at the map's edge (24x20 tiles of 16 px)
        walkTo(12, 13);
        walkTo(21, 13);
        assertCameraFollows();
        assertEquals(24 * 16 - 320, game.scrollX);
        // the tile message of (5,12) shows once the player steps into that tile
        walkTo(4, 12);
        for (int i = 0; i < 10 && !Boolean.TRUE.equals(get("dialogOpen")); i++)
            step(RIGHT, 40);
        assertEquals(true, get("dialogOpen"));
        assertEquals("石碑：往东是妖兽出没之地。", game.dialogText);
        press(FIRE);
        untilWalking();
    }

    @Test
    public void walkingLongEnoughStartsABattleAndFleeingDoesNotReplayTheScene() throws Exception {
        onMap();
        walkTo(10, 12);
        final int gold = GameCanvas.gold;
        // walk back and forth on open ground until a battle starts
        int most = 0, steps = 0;
        while (game.stage < 30) {
            assertTrue("no battle after " + steps + " steps", steps++ < 400);
            game.keyPressed(steps / 20 % 2 == 0 ? RIGHT : LEFT);
            for (int i = 0; i < 3 && game.stage < 30; i++) {
                most = Math.max(most, (Integer) get("stepsSinceEncounter"));
                Thread.sleep(15);
            }
            game.keyReleased(steps / 20 % 2 == 0 ? RIGHT : LEFT);
        }
        assertTrue("a battle came after " + most + " steps", most >= 40);
        int[] at = tile(player());
        // flee (6) at the first command; the scene script reloads from the top
        waitCommand();
        press(RIGHT);
        waitStage(3, 3000);
        final Set<Integer> stages = new HashSet<Integer>();
        final boolean[] dialog = {false};
        waitFor("free walking", new Check() {
            boolean ok() throws Exception {
                stages.add((int) game.stage);
                dialog[0] |= Boolean.TRUE.equals(get("dialogOpen"));
                return game.stage == 5 && game.screenState == 5;
            }
        }, 20000);
        assertFalse("no portrait dialog, marker, choice or crawl: " + stages,
                stages.contains(6) || stages.contains(9) || stages.contains(11) || stages.contains(37));
        assertFalse("no message", dialog[0]);
        assertEquals(gold, GameCanvas.gold);
        assertNull("the passer-by is not back", unit("路人"));
        assertNotNull(unit("老者"));
        assertArrayEquals("back where the battle began", at, tile(player()));
        assertEquals(0, game.varValues[game.indexOfVar("bs")]);
    }

    // ---------------------------------------------------------------- helpers

    static void assertCameraFollows() throws Exception {
        Actor p = player();
        assertEquals(Math.max(0, Math.min(p.getX() - 160, 24 * 16 - 320)), game.scrollX);
        assertEquals(Math.max(0, Math.min(p.getY() - 120, 20 * 16 - 240)), game.scrollY);
    }

}
