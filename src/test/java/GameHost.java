import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;

/**
 * Test helper: hosts the MIDlet in-process in MicroEmulator without a window (each test class runs
 * in its own JVM), sends keys as a player would and reads the canvas' state.
 */
public abstract class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;
    static final int KEY2 = 50, KEY4 = 52, KEY6 = 54, KEY8 = 56;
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

    static boolean booted;

    /** Boots to the map once per test class; later tests go on from where the last one left. */
    static void onMap() throws Exception {
        if (!booted)
            bootToMap();
        booted = true;
    }

    /** Opens entry {@code row} of 状态/物品/技能/系统 from the map. */
    static void menu(int row) throws Exception {
        press(LEFT_SOFT);
        waitStage(7, 2000);
        for (int i = 0; i < row; i++)
            press(DOWN);
        press(FIRE);
        final int stage = new int[] {8, 10, 21, 22}[row];
        waitStage(stage, 2000);
    }

    /** Moves the selection of the open list to {@code row}. */
    static void moveTo(int row) throws Exception {
        while ((Integer) get("selectedRow") != row)
            press((Integer) get("selectedRow") < row ? DOWN : UP);
    }

    /** Picks entry {@code row}, then the first (left) or second (right) answer of its popup. */
    static void choose(int row, boolean second) throws Exception {
        moveTo(row);
        press(FIRE);
        waitOpen();
        if (second)
            press(DOWN);
        press(FIRE);
        waitFor("the popup to close", new Check() { boolean ok() { return game.subMode == 0 || game.stage != 22; } }, 3000);
    }

    /** Right soft key twice: out of a screen of the system menu, then out of the menu. */
    static void backToMap() throws Exception {
        press(RIGHT_SOFT);
        waitStage(7, 2000);
        press(RIGHT_SOFT);
        waitStage(5, 2000);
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

    static Actor player() throws Exception {
        return (Actor) get("cursor");
    }

    static int[] tile(Actor a) {
        return new int[] {a.getX() >> 4, a.getY() >> 4};
    }

    static Actor unit(String name) throws Exception {
        Vector units = (Vector) get("units");
        for (int i = 0; i < units.size(); i++)
            if (name.equals(((Actor) units.elementAt(i)).getName()))
                return (Actor) units.elementAt(i);
        return null;
    }

    /**
     * Holds a key; a random battle met on the way is fled (6), as a player in a hurry would, and
     * then the key is held again.
     */
    static void step(int key, int millis) throws Exception {
        for (int i = 0; i < 3; i++) {
            hold(key, millis);
            if (game.stage < 30)
                return;
            waitCommand();
            press(RIGHT);
            untilWalking();
        }
    }

    /** Holds the arrows toward the tile's centre, x first (long holds while far, short near). */
    static void walkTo(int tx, int ty) throws Exception {
        for (int i = 0; i < 200; i++) {
            int dx = tx * 16 + 8 - player().getX(), dy = ty * 16 + 8 - player().getY();
            if (Math.abs(dx) < 4 && Math.abs(dy) < 4)
                break;
            int d = Math.abs(dx) >= 4 ? dx : dy;
            int key = Math.abs(dx) >= 4 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            step(key, Math.max(40, Math.abs(d) / 4 * 50 - 60));
        }
        if (player().getX() >> 4 != tx || player().getY() >> 4 != ty)
            throw new AssertionError("could not reach tile " + tx + "," + ty);
    }

    /** Steps in one direction until something stops the player. */
    static void approach(int key) throws Exception {
        for (int i = 0, still = 0; i < 20 && still < 2; i++) {
            int x = player().getX(), y = player().getY();
            step(key, 60);
            still = player().getX() == x && player().getY() == y ? still + 1 : 0;
        }
    }

    static void closeMessage() throws Exception {
        waitFor("the message to close", new Check() {
            boolean ok() throws Exception { return !Boolean.TRUE.equals(get("dialogOpen")); }
        }, 4000);
    }

    /**
     * Talks to the elder at (8,8) from below, stepping up against him only when he is not in reach
     * or not faced (every step counts toward a random battle), and pages his line until his first
     * shop opens.
     */
    static void talkToElder() throws Exception {
        walkTo(8, 9);
        for (int i = 0; i < 10 && game.stage == 5 && game.screenState == 5; i++) {
            if (i > 0)
                step(UP, 60); // longer than a frame, so it turns the player even when it cannot move
            press(FIRE);
            Thread.sleep(150);
        }
        waitFor("the arm shop", new Check() {
            boolean ok() throws Exception {
                if (game.stage == 6 && (Integer) get("dialogIndex") != -1)
                    press(FIRE);
                return game.stage == 13 && get("listIds") != null;
            }
        }, 10000);
    }

    /** Leaves every shop the elder's block opens, back to free walking. */
    static void leaveShopsToMap() throws Exception {
        waitFor("free walking", new Check() {
            boolean ok() throws Exception {
                if (game.stage == 13 && !Boolean.TRUE.equals(get("dialogOpen")))
                    press(RIGHT_SOFT);
                return game.stage == 5 && game.screenState == 5;
            }
        }, 15000);
    }

    /** Buys the first arm of the elder's arm shop (铁剑) and walks on. */
    static void buyFirstArmFromTheElder() throws Exception {
        talkToElder();
        press(FIRE);
        waitOpen();
        press(FIRE); // 购买
        waitFor("the purchase", new Check() { boolean ok() throws Exception { return "购买成功".equals(get("dialogText")); } }, 3000);
        leaveShopsToMap();
    }

    /** Waits until a hero's battle commands are asked for (stage 33, no step running). */
    static void waitCommand() throws Exception {
        waitFor("a hero's command", new Check() { boolean ok() throws Exception { return commandReady(); } }, 30000);
    }

    static boolean commandReady() throws Exception {
        return game.stage == 33 && (Integer) get("actionType") == -1 && !Boolean.TRUE.equals(get("dialogOpen"));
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
