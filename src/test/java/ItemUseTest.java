import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 11: the item screen (system menu → 物品). A drug heals one hero or the whole party by its
 * own percentage, 还魂丹 revives a fallen hero, each use takes one from the count, and a drug used
 * up leaves the list.
 */
public class ItemUseTest extends GameHost {
    @Test
    public void drugsHealOneHeroOrTheParty() throws Exception {
        bootToMap();
        buyDrugsFromTheElder("大还丹", "还魂丹");         // party 60% HP; revive one

        // Precondition: heroes are hurt or fall only in battle, which play cannot reach quickly
        // or reliably, so 君昊 is wounded and 晨星 knocked out directly.
        int[] hp = (int[]) get("heroHp"), max = (int[]) get("heroMaxHp");
        boolean[] defeated = (boolean[]) get("defeated");
        hp[0] = 10;
        hp[1] = 0;
        defeated[1] = true;
        int[] counts = (int[]) get("itemCounts");
        int herbs = counts[0];

        menu(1);                                        // 物品
        assertEquals(Arrays.asList("止血草", "回神丹", "大还丹", "还魂丹"), Arrays.asList((String[]) get("listTexts")));

        use("止血草", 0);                                // 30% of 60 on 君昊
        assertEquals("回复@0君昊#成功", get("dialogText"));
        closeMessage();
        assertEquals(10 + max[0] * 30 / 100, hp[0]);
        assertEquals("one herb is used", herbs - 1, counts[0]);

        use("还魂丹", 1);                                // revive 晨星 with a quarter of her HP
        closeMessage();
        assertFalse("晨星 stands again", defeated[1]);
        assertEquals(max[1] >> 2, hp[1]);
        listWithout("还魂丹");

        use("大还丹", 0);                                // 60% on both heroes, capped at max
        assertEquals("@0全体#回复成功", get("dialogText"));
        closeMessage();
        assertEquals(max[0], hp[0]);
        assertEquals((max[1] >> 2) + max[1] * 60 / 100, hp[1]);
        assertEquals("one use for the whole party", 0, counts[2]);
        listWithout("大还丹");

        backToMap();
    }

    /** Picks a drug in the list, opens the party popup and chooses hero {@code hero}. */
    static void use(final String drug, int hero) throws Exception {
        for (int i = 0; i < 6 && !drug.equals(((String[]) get("listTexts"))[(Integer) get("selectedRow")]); i++)
            press(DOWN);
        assertEquals(drug, ((String[]) get("listTexts"))[(Integer) get("selectedRow")]);
        press(FIRE);
        waitOpen();
        for (int i = 0; i < hero; i++)
            press(DOWN);
        press(FIRE);
        waitFor("the result of " + drug, new Check() { boolean ok() throws Exception { return Boolean.TRUE.equals(get("dialogOpen")); } }, 3000);
    }

    /** The used-up drug leaves the list (refreshed on the first frame after the message). */
    static void listWithout(final String drug) throws Exception {
        waitFor(drug + " to leave the list", new Check() {
            boolean ok() throws Exception {
                String[] texts = (String[]) get("listTexts");
                return texts != null && !Arrays.asList(texts).contains(drug);
            }
        }, 2000);
    }

    /** Talks to the elder, passes his arm shop and buys one of each named drug in his drug shop. */
    static void buyDrugsFromTheElder(String... drugs) throws Exception {
        talkToElder();
        press(RIGHT_SOFT);
        waitFor("the drug shop", new Check() { boolean ok() throws Exception { return game.stage == 13 && (Integer) get("listMode") == 1; } }, 5000);
        for (final String drug : drugs) {
            while (!drug.equals(((String[]) get("listTexts"))[(Integer) get("selectedRow")]))
                press(DOWN);
            press(FIRE);
            waitOpen();
            press(FIRE);                                // 购买
            waitFor("buying " + drug, new Check() { boolean ok() throws Exception { return "购买成功".equals(get("dialogText")); } }, 3000);
            closeMessage();
        }
        leaveShopsToMap();
    }

}
