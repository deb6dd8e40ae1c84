import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 13: the system submenu (system menu → 系统): load with no save says 无存档, music off and on,
 * the help page opens and closes, save writes the record and says 保存完毕, right soft key goes
 * back, and 返回菜单 leaves for the title.
 */
public class SystemMenuTest extends GameHost {
    @Test
    public void saveMusicHelpAndBackToTitle() throws Exception {
        bootToMap();
        menu(3);                                        // 系统
        assertEquals("保存进度", ((String[]) get("listTexts"))[0]);

        choose(1, true);                                // 读取进度 → 读取
        assertEquals("no save yet", "无存档", get("dialogText"));
        closeMessage();

        choose(2, false);                               // 音乐设置 → 声音关闭
        assertEquals("music off", 0, MusicPlayer.getInstance().volume);
        choose(2, true);                                // → 声音开启
        assertEquals("music on", 40, MusicPlayer.getInstance().volume);

        moveTo(3);                                      // 游戏帮助
        press(FIRE);
        assertEquals("the help page is open", 2, game.subMode);
        assertEquals("返回>>", get("dialogText"));
        press(RIGHT_SOFT);
        assertEquals("and closes", 0, game.subMode);

        choose(0, false);                               // 保存进度 → 返回: nothing is written
        assertEquals(0, records());
        choose(0, true);                                // → 保存
        assertEquals("保存完毕", get("dialogText"));
        assertEquals("the record is written", 1, records());
        closeMessage();

        backToMap();

        menu(3);                                        // 系统
        choose(4, true);                                // 返回菜单 → 确定
        waitStage(3, 3000);
        assertEquals("the title menu", 0, game.subMode);
        assertNull("the map is released", get("battleMap"));
    }

    static int records() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("N73RPG", true);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }
}
