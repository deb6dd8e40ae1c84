import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: hosts the MIDlet in-process in MicroEmulator without a window (each test class runs
 * in its own JVM), sends keys as a player would and reads the canvas' state.
 */
public abstract class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;
    static BattleCanvas game;

    /** Starts the MIDlet and waits for the sound prompt (stage 2). */
    static void boot() throws Exception {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "amid"});
            }
        }).start();
        waitFor("the canvas", new Check() { boolean ok() { return amid.gameCanvas != null; } }, 10000);
        game = amid.gameCanvas;
        waitStage(2, 10000);
    }

    /** Boots and answers the sound prompt with yes, then waits for the title menu. */
    static void bootToTitle() throws Exception {
        boot();
        press(LEFT_SOFT);
        waitStage(3, 5000);
    }

    /** Boots, starts a new game and waits until the player can walk on the chapter map. */
    static void bootToMap() throws Exception {
        bootToTitle();
        press(FIRE);
        untilWalking();
    }

    /** Pages through dialogs and choices (first answer) until the player walks freely. */
    static void untilWalking() throws Exception {
        waitFor("free walking", new Check() {
            boolean ok() throws Exception {
                if (game.stage == 6 || game.stage == 11 || game.stage == 37 || Boolean.TRUE.equals(get("dialogOpen")))
                    press(FIRE);
                return game.stage == 5 && game.screenState == 5 && !Boolean.TRUE.equals(get("dialogOpen"));
            }
        }, 60000);
    }

    static void press(int key) throws Exception {
        hold(key, 120);
    }

    static void hold(int key, int millis) throws Exception {
        game.keyPressed(key);
        Thread.sleep(millis);
        game.keyReleased(key);
        Thread.sleep(120);
    }

    /** Waits until a growing menu or dialog box has opened and takes keys. */
    static void waitOpen() throws Exception {
        waitFor("the box to open", new Check() { boolean ok() throws Exception { return (Integer) get("dialogIndex") != -1; } }, 3000);
    }

    static void waitStage(final int stage, int millis) throws Exception {
        waitFor("stage " + stage, new Check() { boolean ok() { return game.stage == stage; } }, millis);
    }

    static void waitFor(String what, Check check, int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (stage " + (game == null ? -1 : game.stage) + ")");
            Thread.sleep(50);
        }
    }

    /** A field of the canvas, private ones included. */
    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    private static Field field(String name) throws Exception {
        for (Class c = BattleCanvas.class; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    abstract static class Check {
        abstract boolean ok() throws Exception;
    }
}
