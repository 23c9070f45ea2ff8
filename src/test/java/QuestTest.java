import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8: the constable's quest is accepted, met and removed by his talk; the map's hint and the prompts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {

    @Test
    public void theQuestIsTakenMetAndDropped() throws Exception {
        GameScene scene = Story.begin();
        Story.walk(224, 328);
        GameHost.press(GameHost.FIRE);
        assertEquals("捕快：帮我去村口看看。", Story.read());
        assertEquals("加入新任务，请到任务列表中查看!", Story.read());
        Story.idle();
        assertTrue(Quest.isAccepted(9001));
        assertTrue(scene.hintVisible);
        // Key 7 puts the hint away.
        GameHost.press('7');
        assertFalse(scene.hintVisible);

        // His second talk sets the quest's goal flag: the quest is met.
        GameHost.press(GameHost.FIRE);
        assertEquals("捕快：去过村口了吗？", Story.read());
        assertEquals("有任务完成!", Story.read());
        // Status 2 marks the quest as met.
        assertEquals(2, ItemBag.acceptedTasks[Quest.indexOfTaskId(ItemBag.acceptedTasks, 9001)].status);
        assertTrue(scene.hintVisible);
        Story.idle();

        GameHost.press(GameHost.FIRE);
        assertEquals("捕快：辛苦了，这件事就此作罢。", Story.read());
        Story.idle();
        assertFalse(Quest.isAccepted(9001));
        // Neither handed in nor held any more.
        assertTrue(Story.done(9803));
        assertTrue(Story.done(9804));
    }

    /** Quest 303 asks for quest 301 done (requirement 4): once 301 is handed in, it counts. */
    @Test
    public void thenAHandedInQuestStillCountsAsDone() throws Exception {
        // Starts a game only when none runs, so this test also works alone.
        if (Main.self == null) {
            Story.begin();
        }
        assertFalse(Quest.meetsRequirements(303));
        Quest.acceptTask(301);
        Quest.claimReward(301);
        assertTrue(Quest.isSubmitted(301));
        assertTrue(Quest.meetsRequirements(303));
    }
}
