import static org.junit.Assert.*;

import org.junit.Test;

/** Walking on the map: a step a press, steps while held, the follower trails, the camera stops at the map's edges. */
public class WalkTest {

    @Test
    public void leaderWalksFollowerTrailsCameraStopsAtTheEdges() throws Exception {
        GameScene scene = GameHost.newGameOnMap();
        Hero lead = ItemBag.sceneObjects[0];
        Hero follower = ItemBag.sceneObjects[1];
        // One press, one 16 px step; arrows and 2/4/6/8 alike.
        GameHost.step(GameHost.RIGHT);
        // 64 + 16: the leader starts at x 64, which the LEFT press below restores.
        assertEquals(80, lead.posX);
        GameHost.step('2');
        assertEquals(184, lead.posY);
        assertEquals(1, lead.direction);
        GameHost.step(GameHost.LEFT);
        assertEquals(64, lead.posX);
        assertEquals(2, lead.direction);

        // Held: down to the last step inside the 480x400 map; the follower walks behind on the leader's trail.
        GameHost.hold('8', "the bottom edge", () -> lead.posY == 392 && !lead.moving);
        assertEquals(64, follower.posX);
        // Same column and a smaller y: the follower is behind the leader, on the path just walked.
        assertTrue(follower.posY < lead.posY);
        GameHost.waitFor("the camera at the bottom", () -> scene.world.viewY == 80);
        GameHost.hold('6', "the right edge", () -> lead.posX == 480 && !lead.moving);
        GameHost.waitFor("the camera at the right", () -> scene.world.viewX == 240);
        // The pause gives any leftover step or scroll time to show before the values are checked
        // again.
        Thread.sleep(300);
        assertEquals(392, lead.posY);
        assertEquals(240, scene.world.viewX);
        assertEquals(80, scene.world.viewY);
        // The edge holds: no step off the map.
        GameHost.press(GameHost.RIGHT);
        GameHost.press('8');
        assertEquals(480, lead.posX);
        assertEquals(392, lead.posY);
        GameHost.hold('4', "the left edge", () -> lead.posX == 0 && !lead.moving);
        GameHost.waitFor("the camera at the left", () -> scene.world.viewX == 0);
        // None of these edge walks took the map's exit.
        assertEquals(1, GameSettings.currentSceneId);
    }
}
