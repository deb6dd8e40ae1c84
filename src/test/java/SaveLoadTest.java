import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Job 3 (with a save): after a save the player walks, buys and equips an arm, upgrades a skill
 * and uses a drug; loading from the system menu gives back the saved game (position, variables,
 * chest flags, items, gold, inventory, equipment, skills and stats of both heroes, scene and
 * script). Then the chest is opened, the player goes back to the title, and 继续 loads the same
 * save again. The record store lives in memory, so all of this runs in one JVM.
 */
public class SaveLoadTest extends GameHost {
    static final String[] SAVED = {"varValues", "scrollX", "scrollY", "buffer", "itemCounts", "savedSceneName",
        "sceneScriptName", "gold", "listCount", "inventory", "skillLevels", "equipped", "skillIds", "lastSkillSlot",
        "levels", "critRate", "statusImmunity", "heroExp", "expNeeded", "heroHp", "heroMaxHp", "heroMp", "heroMaxMp",
        "chargeRate", "chargeLimit", "heroAttack", "heroDefense", "skillPoints", "defeated"};

    @Test
    public void loadAndContinueGiveBackTheSavedGame() throws Exception {
        bootToMap();
        menu(3);
        choose(0, true);                                // 保存进度 → 保存
        assertEquals("保存完毕", get("dialogText"));
        closeMessage();
        Map<String, String> saved = snapshot();
        backToMap();

        buyFirstArmFromTheElder();                      // moves, spends gold, fills the bag
        menu(0);                                        // 状态: equip 铁剑 (second in slot 0's list)
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("装备成功", get("dialogText"));
        closeMessage();
        backToMap();
        menu(2);                                        // 技能: 火球术 up a level, 烈焰术 opens
        press(FIRE);
        closeMessage();
        waitFor("the unlock", new Check() { boolean ok() throws Exception { return ((byte[][]) get("skillIds"))[0][1] == 1; } }, 3000);
        closeMessage();
        press(RIGHT_SOFT);
        waitStage(7, 2000);
        press(DOWN);
        press(FIRE);                                    // 物品: a 止血草 on 君昊
        waitStage(10, 2000);
        press(FIRE);
        waitOpen();
        press(FIRE);
        waitFor("the herb", new Check() { boolean ok() throws Exception { return Boolean.TRUE.equals(get("dialogOpen")); } }, 3000);
        closeMessage();
        backToMap();
        Map<String, String> played = snapshot();
        for (String f : new String[] {"cursor", "gold", "equipped", "heroAttack", "skillLevels", "skillIds", "itemCounts"})
            assertFalse(f + " changed by play", saved.get(f).equals(played.get(f)));

        menu(3);
        choose(1, true);                                // 读取进度 → 读取
        untilLoaded();
        assertEquals("load gives back the saved game", saved, snapshot());

        walkTo(10, 9);                                  // open the chest: its flag and 还魂丹
        approach(UP);
        press(FIRE);
        untilWalking();
        assertEquals("the chest is open", 1, ((byte[]) get("buffer"))[0]);

        menu(3);
        choose(4, true);                                // 返回菜单 → 确定
        waitStage(3, 3000);
        press(RIGHT);                                   // 继续
        press(FIRE);
        untilLoaded();
        assertEquals("continue loads the same save", saved, snapshot());
    }

    /** Every field the save record holds, plus the player's position and facing. */
    static Map<String, String> snapshot() throws Exception {
        Map<String, String> m = new LinkedHashMap<String, String>();
        Actor p = player();
        m.put("cursor", p.getX() + "," + p.getY() + " facing " + p.getFacing());
        for (String f : SAVED) {
            Object v = get(f);
            m.put(f, v instanceof Object[] ? Arrays.deepToString((Object[]) v) : Arrays.deepToString(new Object[] {v}));
        }
        return m;
    }

    /**
     * loadGame shows stage 5 while it reads the record; the restored scene is walkable once its '3'
     * has cleared restoringSave.
     */
    static void untilLoaded() throws Exception {
        do
            untilWalking();
        while (Boolean.TRUE.equals(get("restoringSave")));
    }

}
