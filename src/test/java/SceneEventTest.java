import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: scene events of s1.txt: auto on entering the area, others on OK; phase and prerequisites; no comeback. */
public class SceneEventTest {

    @Test
    public void eventsRunWhenTheyHoldAndOnlyOnce() throws Exception {
        Story.begin();
        // The well's event is automatic: stepping onto its area shows its line with no key press.
        Story.visit(128);
        assertEquals("少年：井水好凉。", Story.read());
        // 未发生 202 holds, 已发生 202 does not.
        assertEquals("少年：去石碑那看看吧。", Story.read());
        Story.idle();
        assertTrue(Story.done(201));
        // A finished event does not come back.
        Story.walk(128, 376);
        Story.walk(128, 360);
        Story.quiet();
        // The phase-2 event and the one that needs event 202 are not there yet.
        Story.visit(256);
        Story.quiet();
        Story.visit(320);
        Story.quiet();
        // The stone is not an auto event: it runs on OK.
        Story.visit(192);
        Story.quiet();
        // OK next to the stone starts its event.
        GameHost.press(GameHost.FIRE);
        assertEquals("少年：石碑上刻着字。", Story.read());
        Story.idle();
        // It restored 201, finished itself, set phase 2 and reloaded the village at its entry.
        assertFalse(Story.done(201));
        assertTrue(Story.done(202));
        assertEquals(2, GameSettings.currentPhase);
        // 200 is the village entry's y; the scene was reloaded there.
        assertEquals(200, Story.leader().posY);
        Story.visit(192);
        GameHost.press(GameHost.FIRE);
        Story.quiet();
        Story.visit(128);
        // 201 was restored, so the well runs again, now followed by the event that needs 202.
        assertEquals("少年：井水好凉。", Story.read());
        assertEquals("少年：又回到井边了。", Story.read());
        Story.visit(256);
        assertEquals("少年：花开了。", Story.read());
        Story.visit(320);
        assertEquals("少年：树下有人来过。", Story.read());
        Story.idle();
    }
}
