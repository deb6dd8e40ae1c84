import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 14: shops. Talking to the elder runs his block in /m1.s: X (buy arms), V (buy drugs), W (sell
 * drugs), Y (sell arms), in that order. Each test talks to him, leaves the shops
 * before its own with the right soft key and leaves the ones after it, so the tests do not depend
 * on their order.
 */
public class ShopTest extends GameHost {
    static final int BUY_DRUGS = 1, SELL_DRUGS = 2, BUY_ARMS = 3, SELL_ARMS = 4;

    @BeforeClass
    public static void start() throws Exception {
        bootToMap();
    }

    /** A test that failed inside a shop leaves the game there; the next one starts from the map. */
    @Before
    public void backOnTheMap() throws Exception {
        leaveShops();
    }

    @Test
    public void buyArms() throws Exception {
        enterShop(BUY_ARMS);
        assertArrayEquals("the X6,0..5 list", new int[] {0, 1, 2, 3, 4, 5}, (int[]) get("listIds"));
        press(DOWN);
        press(DOWN);
        assertEquals(2, num("selectedRow"));
        int gold = gold(), owned = owned(2);
        assertEquals("购买成功", trade("购买"));
        assertEquals("布衣 costs 40", gold - 40, gold());
        assertEquals("one more 布衣 in the bag", owned + 1, owned(2));

        press(RIGHT_SOFT);
        waitFor("the script to open the next shop", new Check() {
            boolean ok() throws Exception { return game.stage == 13 && mode() == BUY_DRUGS; }
        }, 5000);
        leaveShops();
    }

    @Test
    public void buyDrugs() throws Exception {
        enterShop(BUY_DRUGS);
        assertArrayEquals("the V5,0..4 list", new int[] {0, 1, 2, 3, 4}, (int[]) get("listIds"));
        press(UP); // wraps from the first row to the last
        assertEquals(4, num("selectedRow"));
        int gold = gold(), count = count(4);
        assertEquals("购买成功", trade("购买"));
        assertEquals("解毒散 costs 30", gold - 30, gold());
        assertEquals(count + 1, count(4));
        leaveShops();
    }

    @Test
    public void sellDrugsPaysHalfAndDropsTheEmptyOne() throws Exception {
        enterShop(SELL_DRUGS);
        // the list holds the owned drugs in id order: 止血草 (5) and 回神丹 (2) from the start
        assertEquals(1, ((int[]) get("listIds"))[1]);
        press(DOWN);
        assertEquals(1, num("selectedRow"));
        for (int n = count(1); n > 0; n--) {
            int gold = gold();
            assertEquals("卖出成功", trade("贩卖"));
            assertEquals("回神丹 (20) sells for 10", gold + 10, gold());
            assertEquals(n - 1, count(1));
            if (n > 1)
                assertEquals("the row stays on 回神丹", 1, num("selectedRow"));
        }
        waitFor("the list to drop 回神丹", new Check() {
            boolean ok() throws Exception { return !Boolean.TRUE.equals(get("drugListDirty")); }
        }, 2000);
        int[] ids = (int[]) get("listIds");
        assertEquals("止血草 stays", 0, ids[0]);
        assertFalse("回神丹 left the list: " + Arrays.toString(ids), contains(ids, 1));
        paint();
        leaveShops();
    }

    @Test
    public void sellArmsPaysHalfAndDropsTheArm() throws Exception {
        enterShop(SELL_ARMS);
        // 宝剑 (id 5, price 200) was given by the scene script and is in the first bag slot
        assertEquals(5, ((int[]) get("listIds"))[0]);
        int gold = gold(), arms = owned(-2);
        assertEquals("卖出@0宝剑  #x  1", trade("贩卖"));
        assertEquals("宝剑 sells for 100", gold + 100, gold());
        assertEquals(0, owned(5));
        assertEquals(arms - 1, owned(-2));
        waitFor("the list to be rebuilt", new Check() {
            boolean ok() throws Exception {
                return !Boolean.TRUE.equals(get("armListDirty")) && !Boolean.TRUE.equals(get("dialogOpen"));
            }
        }, 5000);
        assertFalse("宝剑 left the list", contains((int[]) get("listIds"), 5));
        paint();
        leaveShops();
    }

    /** 背包已满 and 金钱不足 in the arm shop, 金钱不足 and 已到上限 in the drug shop. */
    @Test
    public void refusals() throws Exception {
        int[][] inventory = (int[][]) get("inventory");
        int[] counts = (int[]) get("itemCounts");
        int[] bag = new int[inventory.length];
        for (int k = 0; k < bag.length; k++)
            bag[k] = inventory[k][0];
        int gold = gold(), herbs = counts[0];
        try {
            enterShop(BUY_ARMS);
            // Filling the 15-slot bag by play takes some 15 purchases; put arms in the free slots.
            for (int k = 0; k < bag.length; k++)
                if (inventory[k][0] < 0)
                    inventory[k][0] = 3;
            assertEquals("背包已满", trade("购买"));
            assertEquals(gold, gold());
            for (int k = 0; k < bag.length; k++)
                inventory[k][0] = bag[k];

            // Spending the gold down by play takes many purchases; set it just below 铁剑's 50.
            set("gold", 49);
            int swords = owned(0);
            assertEquals("金钱不足", trade("购买"));
            assertEquals(49, gold());
            assertEquals(swords, owned(0));

            press(RIGHT_SOFT);
            waitFor("the drug shop", new Check() {
                boolean ok() throws Exception { return game.stage == 13 && mode() == BUY_DRUGS; }
            }, 5000);
            set("gold", 9); // 止血草 costs 10
            assertEquals("金钱不足", trade("购买"));
            assertEquals(9, gold());
            assertEquals(herbs, counts[0]);

            // 99 herbs would take 94 purchases.
            set("gold", gold);
            counts[0] = 99;
            assertEquals("已到上限", trade("购买"));
            assertEquals("a full stack costs nothing", gold, gold());
            assertEquals(99, counts[0]);
            leaveShops();
        } finally {
            for (int k = 0; k < bag.length; k++)
                inventory[k][0] = bag[k];
            counts[0] = herbs;
            set("gold", gold);
        }
    }

    // ------------------------------------------------------------------ helpers

    static void enterShop(int mode) throws Exception {
        talkToElder();
        assertEquals(BUY_ARMS, mode());
        while (mode() != mode)
            leave();
        paint();
    }

    /** Draws the canvas off screen, so a fault in drawShop fails the test instead of the frame. */
    static void paint() throws Exception {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(320, 240);
        synchronized (game) {
            game.paint(img.getGraphics());
        }
    }

    /** Right soft key: the shop closes and the script goes on to the next shop or ends. */
    static void leave() throws Exception {
        final int mode = mode();
        press(RIGHT_SOFT);
        waitFor("the shop to close", new Check() {
            boolean ok() throws Exception {
                return game.stage == 13 && mode() != mode && !Boolean.TRUE.equals(get("dialogOpen"))
                        || game.stage == 5 && game.screenState == 5;
            }
        }, 5000);
    }

    static void leaveShops() throws Exception {
        while (game.stage == 13)
            leave();
        untilWalking();
    }

    /**
     * Fire opens the buy/sell menu, fire again picks its first entry; returns the message shown and
     * waits for it to close.
     */
    static String trade(String verb) throws Exception {
        press(FIRE);
        waitFor("the confirmation", new Check() {
            boolean ok() throws Exception { return num("subMode") == 1; }
        }, 2000);
        waitOpen();
        assertEquals(verb, ((String[]) get("menuItems"))[0]);
        paint();
        press(FIRE);
        waitFor("the message", new Check() {
            boolean ok() throws Exception { return Boolean.TRUE.equals(get("dialogOpen")); }
        }, 3000);
        String text = (String) get("dialogText");
        waitFor("the message to close", new Check() {
            boolean ok() throws Exception { return !Boolean.TRUE.equals(get("dialogOpen")); }
        }, 5000);
        assertEquals("back in the list", 0, num("subMode"));
        paint();
        return text;
    }

    static int mode() throws Exception {
        return num("listMode");
    }

    static int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static int gold() throws Exception {
        return num("gold");
    }

    static int count(int drug) throws Exception {
        return ((int[]) get("itemCounts"))[drug];
    }

    /** How many bag slots hold the arm; -2 counts every arm. */
    static int owned(int arm) throws Exception {
        int n = 0;
        for (int[] slot : (int[][]) get("inventory"))
            if (arm == -2 ? slot[0] >= 0 : slot[0] == arm)
                n++;
        return n;
    }

    static boolean contains(int[] ids, int id) {
        if (ids != null)
            for (int i : ids)
                if (i == id)
                    return true;
        return false;
    }
}
