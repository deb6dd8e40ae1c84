import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 10: the status screen (system menu → 状态). Slots change with left/right and heroes with '#';
 * an arm bought at the elder's shop is equipped and unequipped from the list and the attack
 * stat follows; the 3级 sword is refused at level 1; an arm for the other hero is not offered.
 */
public class StatusEquipTest extends GameHost {
    @Test
    public void equipAndUnequipChangeTheStats() throws Exception {
        bootToMap();
        buyFirstArmFromTheElder();                      // 铁剑: 君昊 only, slot 0, attack +5

        menu(0);                                        // 状态
        press(RIGHT);
        assertEquals("right moves to the next slot", 1, get("equipSlot"));
        press(LEFT);
        press(LEFT);
        assertEquals("left wraps to the last slot", 3, get("equipSlot"));
        press(RIGHT);
        int attack = heroAttack(0);

        press(FIRE);                                    // slot 0 list: 宝剑 (inventory row 0), 铁剑
        assertArrayEquals(new String[] {"宝剑", "铁剑"}, (String[]) get("listTexts"));
        press(FIRE);
        assertEquals("级别不够 无法装备", get("dialogText"));
        closeMessage();
        assertEquals("a refused arm leaves the stat", attack, heroAttack(0));
        assertEquals("and the slot empty", -1, equipped()[0][0][0]);

        press(DOWN);
        press(FIRE);
        assertEquals("装备成功", get("dialogText"));
        closeMessage();
        assertEquals("铁剑 is worn", 0, equipped()[0][0][0]);
        assertEquals("its +5 is added", attack + 5, heroAttack(0));

        press(POUND);
        assertEquals("# shows the next hero", 1, get("selectedIndex"));
        press(FIRE);
        assertEquals("nothing in slot 0 fits 晨星", "无装备", get("dialogText"));
        closeMessage();
        press(POUND);
        assertEquals("# wraps to the first hero", 0, get("selectedIndex"));

        press(FIRE);                                    // 宝剑, 卸下
        assertEquals("卸下", ((String[]) get("listTexts"))[1]);
        press(DOWN);
        press(FIRE);
        assertEquals("装备已卸下", get("dialogText"));
        closeMessage();
        assertEquals("the slot is empty again", -1, equipped()[0][0][0]);
        assertEquals("the bonus is taken off", attack, heroAttack(0));
        assertEquals("铁剑 is back in the bag", 0, ((int[][]) get("inventory"))[1][0]);

        backToMap();
    }

    static int heroAttack(int hero) throws Exception {
        return ((int[]) get("heroAttack"))[hero];
    }

    static int[][][] equipped() throws Exception {
        return (int[][][]) get("equipped");
    }

}
