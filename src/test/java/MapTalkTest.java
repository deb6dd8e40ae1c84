import static org.junit.Assert.*;


import org.junit.Test;

/**
 * Job 8: on the map, 5 talks to the unit the player faces and opens the chest he faces. The talk
 * and chest blocks are labels in the scene script (/m1.s: /n1.s:, /n2.s:, /b1.s:).
 */
public class MapTalkTest extends GameHost {

    @Test
    public void talkToTheElderAndOpenTheChestOnce() throws Exception {
        onMap();
        // the elder at (8,8): stand below him, face up, press 5 -> his '@' dialog, then his shops
        walkTo(8, 9);
        step(UP, 300);
        assertArrayEquals(new int[] {8, 9}, tile(player()));
        press(FIRE);
        waitStage(6, 3000);
        assertEquals("老者", get("dialogTitle"));
        assertEquals("要买点什么吗？", get("dialogBody"));
        waitOpen();
        press(FIRE);
        for (int shop = 0; shop < 4; shop++) {   // X, V, W, Y: leave each with the right soft key
            waitStage(13, 5000);
            Thread.sleep(300);
            press(RIGHT_SOFT);
        }
        untilWalking();

        // the chest at (10,8): closed (sequence 1, npc.spr byte 7) until opened
        assertEquals(1, sequence(unit("宝箱0")));
        int before = drug(3);
        walkTo(10, 9);
        step(UP, 300);
        press(FIRE);
        waitFor("the item message", new Check() {
            boolean ok() throws Exception { return game.dialogText != null; }
        }, 3000);
        assertTrue(game.dialogText, game.dialogText.contains("还魂丹"));   // "入手 @0还魂丹 #x1"
        assertEquals(before + 1, drug(3));
        assertEquals("open look (sequence 2, byte 8)", 2, sequence(unit("宝箱0")));
        untilWalking();
        // a second try gives nothing and shows nothing
        press(FIRE);
        Thread.sleep(500);
        assertNull(game.dialogText);
        assertEquals(5, game.stage);
        assertEquals(before + 1, drug(3));
        assertEquals(2, sequence(unit("宝箱0")));
        assertEquals(5, game.screenState);
    }

    @Test
    public void answeringTheGuardsChoiceWithNoStoresItAndSkipsTheFight() throws Exception {
        onMap();
        // the guard at (13,10) on the road: stand left of him, face right, press 5
        walkTo(12, 10);
        step(RIGHT, 300);
        press(FIRE);
        waitStage(6, 3000);
        assertEquals("守卫", get("dialogTitle"));
        waitOpen();
        press(FIRE);
        waitStage(11, 5000);
        press(DOWN);      // 算了
        press(FIRE);
        waitFor("the guard's answer", new Check() {
            boolean ok() throws Exception { return Boolean.TRUE.equals(get("dialogOpen")) || game.stage >= 30; }
        }, 3000);
        assertEquals("守卫哼了一声。", game.dialogText);
        assertEquals(1, game.varValues[game.indexOfVar("dlg")]);
        untilWalking();
        assertEquals("no battle", 5, game.stage);
    }

    // ---------------------------------------------------------------- helpers

    static int drug(int id) throws Exception {
        return ((int[]) get("itemCounts"))[id];
    }

    static int sequence(Actor a) throws Exception {
        java.lang.reflect.Field f = AnimatedSprite.class.getDeclaredField("sequenceId");
        f.setAccessible(true);
        return f.getByte(a);
    }

}
