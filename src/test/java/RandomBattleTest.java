import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 15: a random battle starts while walking (encounters are on after the scene's 'C'); attack,
 * magic, item, buy and flee work; monsters take turns; a win gives exp, gold and a level-up and
 * returns to the map where the battle began.
 */
public class RandomBattleTest extends GameHost {

    @BeforeClass
    public static void toTheMap() throws Exception {
        bootToMap();
    }

    @Test
    public void aWonBattleGivesExpGoldAndALevelUpAndReturnsToTheMap() throws Exception {
        walkIntoBattle(1);
        Actor player = player();
        int x = player.getX(), y = player.getY();
        int gold = GameCanvas.gold;
        int[] levels = ((int[]) get("levels")).clone();
        int expTotal = 0, goldTotal = 0;
        for (SpriteSequence e : enemies()) {
            expTotal += e.exp;
            goldTotal += e.gold;
        }
        // 君昊 casts 火球术 (his first skill) at the first living enemy, 晨星 attacks, until the battle is won
        long end = System.currentTimeMillis() + 120000;
        while (game.stage != 40) {
            assertTrue("the battle is not won in time", System.currentTimeMillis() < end);
            if (commandReady()) {
                if (hero() == 0)
                    press(KEY2);
                press(FIRE);
                press(FIRE);
            }
            assertTrue("the battle is lost or stuck", game.stage >= 30 && game.stage != 43);
            Thread.sleep(30);
        }

        boolean[] defeated = (boolean[]) get("defeated");
        int alive = (defeated[0] ? 0 : 1) + (defeated[1] ? 0 : 1);
        String text = (String) get("subText");
        waitFor("the victory text", new Check() { boolean ok() throws Exception { return get("dialogText") != null; } }, 3000);
        assertEquals(text, get("dialogText"));
        assertTrue(text, text.contains("战斗胜利"));
        assertTrue(text, text.contains("每人经验+" + expTotal / alive));
        assertTrue(text, text.contains("金钱+ " + goldTotal));
        assertEquals(gold + goldTotal, GameCanvas.gold);

        List<Object> texts = new ArrayList<Object>();
        while (!(game.stage == 5 && game.screenState == 5)) {
            Object t = get("dialogText");
            if (t != null && !texts.contains(t))
                texts.add(t);
            Thread.sleep(30);
        }
        // the first win of the game: level 1 needs 20 exp and every slime group gives at least that
        for (int i = 0; i < 2; i++) {
            if (!defeated[i]) {
                assertEquals(levels[i] + 1, ints("levels")[i]);
                assertTrue(texts.toString(), texts.contains(GameCanvas.unitNames[i] + "升级了!"));
            }
        }
        player = player();
        assertEquals(x, player.getX());
        assertEquals(y, player.getY());
        assertNotNull("the player's image is back", player.image);
        assertNotNull("the scene is rebuilt", unit("守卫"));
        assertEquals("encounters are on again", Boolean.TRUE, get("encountersOn"));
    }

    @Test
    public void eachCommandWorks() throws Exception {
        // three enemies, so that the blows below cannot end the battle before the flee
        walkIntoBattle(3);
        Actor player = player();
        int x = player.getX(), y = player.getY();

        // 8: buy a drug for gold (the turn is kept); right soft key back
        int gold = GameCanvas.gold, drugs = ints("itemCounts")[0];
        press(KEY8);
        assertEquals(39, game.stage);
        press(FIRE);
        assertEquals(gold - GameCanvas.drugValue(0, 6), GameCanvas.gold);
        assertEquals(drugs + 1, ints("itemCounts")[0]);
        waitFor("the message to close", new Check() { boolean ok() throws Exception { return !Boolean.TRUE.equals(get("dialogOpen")); } }, 5000);
        press(RIGHT_SOFT);
        assertEquals(33, game.stage);

        // 5: target choice with down/up, right soft key back, fire confirms
        press(FIRE);
        assertEquals(35, game.stage);
        int first = target();
        press(DOWN);
        assertEquals(first + 1, target());
        assertTrue("the chosen enemy is marked", enemies()[target()].selected);
        press(UP);
        assertEquals(first, target());
        press(RIGHT_SOFT);
        assertEquals(33, game.stage);
        press(FIRE);
        press(DOWN);
        final int t = target();
        final int enemyHp = enemies()[t].hp;
        press(FIRE);
        waitFor("the blow", new Check() { boolean ok() throws Exception { return enemies()[t].hp < enemyHp; } }, 10000);

        // 2: the first skill of the acting hero costs MP
        waitCommand();
        int h = hero();
        int mp = ints("heroMp")[h];
        press(KEY2);
        assertEquals(36, game.stage);
        press(FIRE);
        press(FIRE);
        assertEquals(mp - (Integer) get("costPerUse"), ints("heroMp")[h]);
        assertTrue("the skill runs", (Integer) get("actionType") != -1);

        // 4: a drug heals a hurt hero and is used up (attack until a monster's turn has hurt someone)
        waitCommand();
        while (hurtHero() < 0) {
            press(FIRE);
            press(FIRE);
            waitCommand();
        }
        final int hurt = hurtHero();
        final int heroHp = ints("heroHp")[hurt];
        drugs = ints("itemCounts")[0];
        press(KEY4);
        assertEquals(38, game.stage);
        assertEquals("the first drug is 止血草", 0, ((int[]) get("listIds"))[0]);
        press(FIRE);
        for (int i = 0; i < 2 && target() != hurt; i++)
            press(DOWN);
        assertEquals(hurt, target());
        press(FIRE);
        assertEquals(drugs - 1, ints("itemCounts")[0]);
        waitFor("the heal", new Check() { boolean ok() throws Exception { return ints("heroHp")[hurt] > heroHp; } }, 10000);

        // 6: flee back to the map where the battle began
        waitCommand();
        press(KEY6);
        waitWalking();
        player = player();
        assertEquals(x, player.getX());
        assertEquals(y, player.getY());
        assertNotNull(player.image);
    }

    @Test
    public void poisonHurtsThePoisonedHeroAtTheEndOfItsTurn() throws Exception {
        walkIntoBattle(1);
        final int h = hero();
        // Precondition: poisoned as a monster's 毒液 leaves a hero (computeSkillEffect: 5 turns in status
        // column 1, strength 10). Play reaches it only by chance (a slime uses a skill 30% of its
        // turns, 毒液 is one of three and hits half the time), so it is set here.
        final byte[][] turns = (byte[][]) get("heroStatusTurns");
        turns[h][1] = 5;
        ((int[][]) get("heroStatusBonus"))[h][1] = 10;
        int hp = ints("heroHp")[h];
        press(FIRE);
        press(FIRE);
        waitFor("the status tick", new Check() { boolean ok() { return turns[h][1] == 4; } }, 10000);
        assertEquals(hp - 10, ints("heroHp")[h]);
        leaveBattle();
    }

    @Test
    public void aMonsterKilledByPoisonAtTheEndOfItsTurnIsDead() throws Exception {
        walkIntoBattle(3);
        // Precondition: enemy 0 poisoned past its HP (status column 1, as a poisoning skill leaves a
        // monster) and about to act; the heroes strike the other enemies, so only the poison can kill it.
        ((byte[][]) get("enemyStatusTurns"))[0][1] = 5;
        ((int[][]) get("enemyStatusBonus"))[0][1] = 9999;
        ints("enemyWaitCounter")[0] = 999;
        final SpriteSequence poisoned = enemies()[0];
        long end = System.currentTimeMillis() + 60000;
        while (poisoned.hp > 0) {
            assertTrue("the poisoned monster does not act", System.currentTimeMillis() < end);
            if (commandReady()) {
                press(FIRE);
                for (int i = 0; i < 2 && target() == 0; i++)
                    press(DOWN);
                press(FIRE);
            }
            Thread.sleep(30);
        }
        waitFor("the monster flagged dead", new Check() { boolean ok() { return poisoned.dead; } }, 3000);
        leaveBattle();
    }

    @Test
    public void aPartyDrugHealsEachHeroByItsOwnShare() throws Exception {
        walkIntoBattle(1);
        // Precondition: a 大还丹 (the party's HP up by 60% of each one's max) and both heroes at 1 HP
        ints("itemCounts")[2] = 1;
        final int[] hp = ints("heroHp"), max = ints("heroMaxHp"), healed = new int[2];
        hp[0] = hp[1] = 1;
        press(KEY4);
        moveTo(2);
        press(FIRE);
        press(FIRE);
        waitFor("the heal", new Check() { boolean ok() {
            healed[0] = hp[0];
            healed[1] = hp[1];
            return healed[0] > 1 && healed[1] > 1;
        } }, 10000);
        for (int i = 0; i < 2; i++)
            assertEquals(1 + max[i] * GameCanvas.drugValue(2, 4) / 100, healed[i]);
        leaveBattle();
    }

    // ---------------------------------------------------------------- play helpers

    /** Walks to and fro on the map until a random battle starts with at least n enemies (fleeing smaller ones). */
    static void walkIntoBattle(int n) throws Exception {
        while (true) {
            waitWalking();
            for (int i = 0; game.stage == 5; i++) {
                assertTrue("no encounter", i < 200);
                hold(i % 2 == 0 ? RIGHT : LEFT, 600);
            }
            waitCommand();
            if (enemies().length >= n)
                return;
            press(KEY6);
        }
    }

    /** Flees, or lets the victory texts run, until the player walks on the map again. */
    static void leaveBattle() throws Exception {
        while (game.stage >= 30 && game.stage < 40) {
            if (commandReady())
                press(KEY6);
            Thread.sleep(50);
        }
        waitWalking();
    }

    static void waitWalking() throws Exception {
        waitFor("walking", new Check() { boolean ok() { return game.stage == 5 && game.screenState == 5; } }, 30000);
    }

    static SpriteSequence[] enemies() throws Exception {
        return (SpriteSequence[]) get("enemies");
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    static int target() throws Exception {
        return (Integer) get("targetIndex");
    }

    /** The hero whose command is asked (front of the ready queue). */
    static int hero() throws Exception {
        return ints("actionQueue")[0];
    }

    static int hurtHero() throws Exception {
        boolean[] defeated = (boolean[]) get("defeated");
        for (int i = 0; i < 2; i++)
            if (!defeated[i] && ints("heroHp")[i] < ints("heroMaxHp")[i])
                return i;
        return -1;
    }
}
