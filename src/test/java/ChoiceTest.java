import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: 选择 and 选择了, blocks, and every condition of the scripts on the new game's bag and party. */
public class ChoiceTest {

    @Test
    public void theChoiceAndTheConditionsPickWhatRuns() throws Exception {
        GameScene scene = Story.begin();
        Story.walk(96, 328);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the choice menu", () -> scene.menuActive);
        // Down, down, up ends on the second option.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        assertEquals("书生：书中自有黄金屋。", Story.read());
        Story.idle();
        assertTrue(Story.done(9401));
        assertFalse("问路 was not chosen", Story.done(9419));
        // Held: 3 herbs, equipment 1 in the bag and worn, no quest 9001, 2 ores, 100 silver, level 1, heart 1 at 1, phase 1.
        int[] pass = {9402, 9403, 9404, 9405, 9407, 9409, 9410, 9411, 9412, 9413, 9414, 9415, 9417, 9418};
        for (int id : pass) {
            assertTrue("condition " + id, Story.done(id));
        }
        // Quest 9001 is not held, feature 8 is not bought, the block under 金钱 小于 10 did not run, and
        // neither did the one under the girl's heart 1, which she has not learnt.
        int[] fail = {9408, 9416, 9420, 9421};
        for (int id : fail) {
            assertFalse("condition " + id, Story.done(id));
        }
        // The hunter is not in the village: his heart test fails, and the script goes on.
        GameEvent test = new GameEvent();
        // The condition guards only the braced block; the command after the block runs either way.
        test.script = new String[][] {{"判断心法等级", "14", "1", "大于", "0"}, {"{"}, {"完成事件", "9422"}, {"}"}, {"完成事件", "9423"}};
        scene.scriptRunner.startEvent(test);
        Story.idle();
        assertFalse(Story.done(9422));
        assertTrue(Story.done(9423));
    }
}
