import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: 自动事件 takes the party to the auto event's scene and runs it; 暂停, 连续执行 and 结束脚本. */
public class AutoEventTest {

    @Test
    public void theAutoEventRunsInItsScene() throws Exception {
        GameScene scene = Story.begin();
        Story.visit(384);
        GameHost.press(GameHost.FIRE);
        assertEquals("少年：该出村了。", GameHost.dialog());
        // Taken before the dialog is read, so the gap measured later covers the whole pause.
        long closed = System.currentTimeMillis();
        Story.read();
        GameHost.waitFor("the field", () -> GameSettings.currentSceneId == 2);
        // 暂停 300 held the script before 自动事件.
        assertTrue(System.currentTimeMillis() - closed >= 300);
        assertEquals(2, GameSettings.currentAutoEvent);
        // 连续执行 2: both of the party walk at the same time.
        Hero second = ItemBag.sceneObjects[1];
        GameHost.waitFor("both walking", () -> Story.leader().moving && second.moving);
        assertEquals("猎人：年轻人，你们来了。", Story.read());
        Story.idle();
        assertEquals(80, Story.leader().posX);
        // 结束脚本 ended it before its last line.
        Story.quiet();
        // done(2) is false because the script stopped before its last line.
        assertFalse(Story.done(2));
    }
}
