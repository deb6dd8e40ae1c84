import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: the skill tree (system menu → 技能). A skill point raises the selected skill a level and,
 * at the level its tree entry names, unlocks the linked follow-up skill; moving onto a skill not
 * yet learned and upgrading with no points left are refused; '#' shows the other hero.
 */
public class SkillTreeTest extends GameHost {
    @Test
    public void pointRaisesSkillAndUnlocksFollowUp() throws Exception {
        bootToMap();
        byte[] skills = ((byte[][]) get("skillIds"))[0];
        int[] levels = ((int[][]) get("skillLevels"))[0];
        int[] points = (int[]) get("skillPoints");
        assertEquals("君昊 knows 火球术 only", -1, skills[1]);
        int level = levels[0], left = points[0];

        menu(2);                                        // 技能
        assertEquals("火球术 is selected", 0, get("selectedSkill"));

        press(DOWN);                                    // 烈焰术, linked below, not learned yet
        assertEquals("未开启", get("dialogText"));
        closeMessage();
        assertEquals(0, get("selectedSkill"));

        press(FIRE);
        assertEquals("等级提高", get("dialogText"));
        closeMessage();
        assertEquals("火球术 rises a level", level + 1, levels[0]);
        assertEquals("for one point", left - 1, points[0]);
        waitFor("the unlock notice", new Check() { boolean ok() throws Exception { return "@0烈焰术#技能开启".equals(get("dialogText")); } }, 2000);
        closeMessage();
        assertEquals("烈焰术 is learned", 1, skills[1]);

        press(DOWN);
        assertEquals("the follow-up can now be selected", 1, get("selectedSkill"));
        press(FIRE);
        assertEquals("点数不足", get("dialogText"));
        closeMessage();
        press(UP);
        assertEquals(0, get("selectedSkill"));

        press(POUND);
        assertEquals("# shows 晨星", 1, get("selectedIndex"));
        // refreshSkills reloads 14 icons, so the frame may still be running
        waitFor("her first skill, 回春术", new Check() { boolean ok() throws Exception { return (Integer) get("selectedSkill") == 2; } }, 2000);
        press(RIGHT);
        assertEquals("linked 复苏术 to the right", 4, get("selectedSkill"));

        backToMap();
    }

}
