import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9: the new-game scene (/m1.pak:/m1.s, guarded by s/bs) shows each script event. A watcher
 * follows the scene from the title's "new game" to free walking, noting the stages, the texts on
 * screen, the commands run and what the passer-by does; the player pages every dialog with 5 and
 * answers the choice with its first option (要听), as a player would.
 */
public class ScriptEventsTest extends GameHost {
    static final List<String> seen = new ArrayList<String>();   // "stage 6", "text ...", ...
    static final StringBuffer commands = new StringBuffer();    // first letters of the lines run
    static String passerBy = "";                                // "(x,y)" / "hidden" / "speed 2" ...
    static int goldAfter, dlgAfter;
    static int[] playerTile;

    @BeforeClass
    public static void playTheScene() throws Exception {
        bootToTitle();
        Thread watcher = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    try {
                        look();
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        // a list changed under the watcher; look again
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        press(FIRE);
        waitStage(4, 5000);
        untilWalking();
        Thread.sleep(200);
        watcher.interrupt();
        watcher.join();
        goldAfter = GameCanvas.gold;
        dlgAfter = var("dlg");
        playerTile = tile(player());
    }

    /** One look at the screen and the script position. */
    static void look() throws Exception {
        note("stage " + game.stage);
        if (Boolean.TRUE.equals(get("dialogOpen")) && game.dialogText != null)
            note("text " + game.dialogText);
        if (game.stage == 6)
            note("@ " + get("dialogTitle") + " " + get("dialogBody"));
        if (game.stage == 9 && get("markerImage") != null)
            note("marker");
        if (game.stage == 11)
            note("choice " + get("listTitle") + " " + java.util.Arrays.asList((String[]) get("actionArgs")));
        if (game.stage == 37 && get("listTexts") != null)
            note("crawl " + join((String[]) get("listTexts")));
        Vector lines = (Vector) get("commandList");
        int at = (Integer) get("lastState");
        if (game.screenState == 3 && at >= 0 && at < lines.size()) {
            String line = (String) lines.elementAt(at);
            String key = at + ":" + line;
            if (!seen.contains("line " + key)) {
                seen.add("line " + key);
                commands.append(line.charAt(0));
            }
        }
        Actor p = unit("路人");
        if (p != null) {
            int[] t = tile(p);
            String s = p.isVisible() ? "(" + t[0] + "," + t[1] + ")" : "hidden";
            if (p.moveStep == 2)
                s += " speed 2";
            if (!passerBy.endsWith(s + " "))
                passerBy += s + " ";
        } else if (passerBy.length() > 0 && !passerBy.endsWith("gone "))
            passerBy += "gone ";
    }

    /** Notes each sight once, in the order first seen. */
    static void note(String s) {
        if (!seen.contains(s))
            seen.add(s);
    }

    @Test
    public void theSceneShowsEachEventAndLeavesItsResults() throws Exception {
        String all = seen.toString();
        // the stages it passes through: loading, portrait dialog, marker, choice, text crawl, map
        for (String s : new String[] {"stage 4", "stage 6", "stage 9", "stage 11", "stage 37", "stage 5"})
            assertTrue(s + " in " + all, seen.contains(s));
        // '@' portrait dialogs, ':' dialogs, 'P' timed message, the '5' text chosen by gs
        assertTrue(all, seen.contains("@ 老者 年轻人，你终于醒了。"));
        assertTrue(all, seen.contains("@ 老者 这些东西你拿去。"));
        assertTrue(all, seen.contains("text 这里是青石村，村东有妖兽出没。"));
        assertTrue(all, seen.contains("text 这招先让你见识，日后自己领悟。"));
        assertTrue(all, seen.contains("text 路人来了。"));
        assertTrue(all, seen.contains(var("gs") == 0 ? "text 今天运气不错！" : "text 今天运气一般。"));
        assertFalse(all, seen.contains(var("gs") == 0 ? "text 今天运气一般。" : "text 今天运气不错！"));
        // 'O' choice, then the 'b' crawl that the first answer leads to
        assertTrue(all, seen.contains("choice 要听听村子的往事吗？ [要听, 不听]"));
        assertTrue(all, seen.contains("crawl 很久以前，妖兽作乱人间。众仙以身铸剑，才将其收服。"));
        assertTrue(all, seen.contains("marker"));
        // every command letter of the one-time block ran
        for (char c : "@:>GAPH;KJZL[EBG9TUSdgObR75".toCharArray())
            assertTrue(c + " in " + commands, commands.indexOf("" + c) >= 0);
        // the passer-by: 'A' at (7,12), 'H' to (8,12), ';' walks two tiles right, 'J' hides and
        // shows him, '[' sets him walking at speed 2, 'E' erases him
        assertEquals("(7,12) (8,12) (9,12) (10,12) hidden (10,12) (10,12) speed 2 gone ", passerBy);

        // results: 'I' heroes, 'S' gold, 'U' drugs, 'T' arm, 'd'/'g' skills, '7'/'R'/'O' variables
        assertEquals(60, ((int[]) get("heroHp"))[0]);
        assertEquals(45, ((int[]) get("heroHp"))[1]);
        assertEquals(600, goldAfter);                      // 500 from start.s + 100
        int[] drugs = (int[]) get("itemCounts");
        assertEquals(5, drugs[0]);
        assertEquals(2, drugs[1]);
        assertEquals(5, ((int[][]) get("inventory"))[0][0]);  // arm 5 宝剑 in the first bag slot
        byte[][] skills = (byte[][]) get("skillIds");
        assertEquals(0, skills[0][0]);
        assertEquals("hero 0's skill 1 is forgotten by g0,2", -1, skills[0][1]);
        assertEquals(2, skills[1][0]);
        assertEquals(4, skills[1][1]);
        assertEquals(1, var("s"));
        assertEquals("the one-time block ran to its end", 0, var("bs"));
        assertEquals(0, dlgAfter);
        assertTrue(var("gs") >= 0 && var("gs") < 3);
        assertEquals(var("gs") + 1, var("zx"));
        // units after the scene: 'B' moved the player one tile down, 'G' turned the elder down,
        // '9' turned the player up
        assertArrayEquals(new int[] {5, 11}, playerTile);
        assertEquals(1, player().getFacing());
        assertEquals(2, unit("老者").getFacing());
        assertTrue("'C' enabled encounters", (Boolean) get("encountersOn"));
    }

    @Test
    public void aVariableLineDividesToTheQuotient() throws Exception {
        int zx = var("zx");
        game.runCommand("7zx=7/2");                        // as the scene's '7zx=gs+1' line is run
        int quotient = var("zx");
        game.runCommand("7zx=" + zx);
        assertEquals(3, quotient);
    }

    // ---------------------------------------------------------------- helpers

    static int var(String name) {
        return game.varValues[game.indexOfVar(name)];
    }

    static String join(String[] parts) {
        StringBuffer b = new StringBuffer();
        for (String s : parts)
            b.append(s.trim());
        return b.toString();
    }
}
