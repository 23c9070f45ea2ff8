import static org.junit.Assert.*;

import org.junit.Test;

/** Hiding the MIDlet on the map shows the pause screen; 5 or OK comes back to the map where it was. */
public class PauseTest {

    @Test
    public void hidingPausesTheMapAndFiveOrOkResumesIt() throws Exception {
        GameScene scene = GameHost.newGameOnMap();
        Hero lead = ItemBag.sceneObjects[0];
        GameHost.step(GameHost.RIGHT);
        // Runs twice, resuming first with key '5' (code 53) and then with FIRE.
        for (int key : new int[] {'5', GameHost.FIRE}) {
            // Hide then show, as the host does. The pause stops the music, and the show opens the
            // pause screen.
            Main.self.pauseApp();
            assertNull(Main.musicMaster);
            Main.self.startApp();
            assertEquals(7, GameScreen.screenState);
            // The pause screen, not the map: black with its white line of text.
            int[] frame = GameHost.screen();
            // 0x3C8C3C shows on the map and never on the pause screen.
            assertEquals(0, GameHost.count(frame, 0x3C8C3C));
            assertTrue(GameHost.count(frame, 0xFFFFFF) > 0);
            GameHost.press(key);
            assertEquals(5, GameScreen.screenState);
            // One step right from the start (64, 200): 64 + 16 = 80. The position is unchanged by
            // the pause.
            assertEquals(80, lead.posX);
            assertEquals(200, lead.posY);
            assertEquals(1, GameSettings.currentSceneId);
            assertEquals("village.mid", Main.musicpath);
            assertNotNull(Main.musicMaster);
            assertTrue(GameHost.count(GameHost.screen(), 0x3C8C3C) > 0);
        }
    }

    /** The game's loop stopped as Main.stopThread stops it, then started again: frames are painted again. */
    @Test
    public void aStartAfterTheLoopStoppedPaintsAgain() throws Exception {
        GameHost.start();
        Main.self.stopThread();
        GameScreen.instance.start();
        // frameIndex moves on once a frame is painted, so a change proves the loop runs again.
        short frame = GameScreen.instance.frameIndex;
        GameHost.waitFor("a frame painted", () -> GameScreen.instance.frameIndex != frame);
    }
}
