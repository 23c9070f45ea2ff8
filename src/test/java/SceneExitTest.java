import static org.junit.Assert.*;

import org.junit.Test;

/** Walking onto an exit of sceneChange.txt closes the screen and opens the next scene at its entry; and back. */
public class SceneExitTest {

    @Test
    public void exitsLeadToTheFieldAndBack() throws Exception {
        GameScene scene = GameHost.newGameOnMap();
        Hero lead = ItemBag.sceneObjects[0];
        // No random encounter on the way: every draw of the game's dice is 1 (a battle needs 0 of 0..49).
        GameScreen.random = new java.util.Random() {
            public int nextInt() {
                return 1;
            }
        };
        // Village entry 1 is (64,200); its exit area is (464,160,16,48).
        GameHost.hold(GameHost.RIGHT, "the closing wipe", () -> GameScene.pendingSceneChange);
        assertTrue(scene.transition.isActive());
        assertEquals(1, GameSettings.currentSceneId);
        GameHost.waitFor("the field", () -> GameSettings.currentSceneId == 2 && !GameScene.pendingSceneChange);
        // Field entry 1 of S2P: (48,184), facing right; the field's tune from scene.txt and gameSet's music list.
        assertEquals(48, lead.posX);
        assertEquals(184, lead.posY);
        // Direction 3 is right here, and 2 is left in the return trip below.
        assertEquals(3, lead.direction);
        assertEquals("field.mid", Main.musicpath);
        // NPC 14 belongs to the field and NPC 11 to the village; each is loaded only with its own
        // scene.
        assertNotNull(scene.findHero((short) 14));
        assertNull(scene.findHero((short) 11));
        assertEquals(1, scene.stageData.enemyIds[0]);

        // From the field's entry, walking left leads onto its exit back to the village.
        GameHost.hold(GameHost.LEFT, "the closing wipe", () -> GameScene.pendingSceneChange);
        GameHost.waitFor("the village", () -> GameSettings.currentSceneId == 1 && !GameScene.pendingSceneChange);
        // Village entry 2: (432,184), facing left.
        assertEquals(432, lead.posX);
        assertEquals(184, lead.posY);
        assertEquals(2, lead.direction);
        assertEquals("village.mid", Main.musicpath);
        assertNotNull(scene.findHero((short) 11));
    }
}
