import static org.junit.Assert.*;

import org.junit.Test;

/** The developer's debug overlay: off as shipped; with Config's switches on, * shows memory, FPS and the map's areas. */
public class DebugOverlayTest {

    @Test
    public void starTogglesMemoryFpsAndTheEventAndExitAreas() throws Exception {
        GameScene scene = GameHost.newGameOnMap();
        Hero lead = ItemBag.sceneObjects[0];
        // Off as shipped, so '*' must leave the overlay hidden.
        assertFalse(Config.debugAllowed);
        GameHost.press('*');
        assertFalse(Config.showDebug);
        // Near the village's right edge the exit area (464,160,16,48) is on the screen.
        GameHost.hold(GameHost.RIGHT, "x 400", () -> lead.posX >= 400);
        GameHost.waitFor("the step", () -> !lead.moving);
        GameHost.waitFor("the camera at the right", () -> scene.world.viewX == 240);
        int[] frame = GameHost.screen();
        // Without the overlay neither pure green nor pure red appears anywhere on this screen.
        assertEquals(0, GameHost.count(frame, 0x00FF00));
        assertEquals(0, GameHost.count(frame, 0xFF0000));

        Config.debugAllowed = true;
        GameHost.press('*');
        assertTrue(Config.showDebug);
        frame = GameHost.screen();
        // Green exit rectangle, white event rectangles, red memory and FPS lines at the bottom.
        assertTrue(GameHost.count(frame, 0x00FF00) > 40);
        assertTrue(GameHost.count(frame, 0xFF0000) > 0);
        GameHost.press('*');
        assertFalse(Config.showDebug);
        // A second '*' hides the overlay again.
        assertEquals(0, GameHost.count(GameHost.screen(), 0x00FF00));
    }
}
