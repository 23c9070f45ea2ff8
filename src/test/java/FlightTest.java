import static org.junit.Assert.*;

import org.junit.Test;

/** Key 9, flight: not bought it says so; during the intro the leader takes off where scene.txt
 * allows, flies and lands on a free spot. */
public class FlightTest {

    static void message(String text) throws Exception {
        assertTrue(GameScreen.instance.dialogShowing);
        assertEquals(text, TextUtil.joinText((String[]) GameHost.field(GameScreen.instance.dialog, "lines")).replace(" ", ""));
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the message to close", () -> !GameScreen.instance.dialogShowing);
    }

    static void toScene(int key, int id) throws Exception {
        // Keeps walking until the scene change begins.
        GameHost.hold(key, "the closing wipe", () -> GameScene.pendingSceneChange);
        GameScene scene = GameScreen.instance.infoScreen;
        // Arrived when the opening wipe is over and the scene's weather event has run.
        GameHost.waitFor("scene " + id, () -> GameSettings.currentSceneId == id && !GameScene.pendingSceneChange
                && !scene.transition.isActive() && !scene.scriptRunner.running);
    }

    @Test
    public void flightNeedsTheFeatureOrTheIntroAndTheScenesLeave() throws Exception {
        GameScene scene = GameHost.newGameOnMap();
        Hero lead = ItemBag.sceneObjects[0];
        // Fixed dice, so the field walks go the same way on every run.
        GameScreen.random = new java.util.Random() {
            public int nextInt() {
                return 1;
            }
        };
        assertFalse(Config.freeFlight);
        GameHost.press('9');
        message("您现在还没有“展翅天翔”功能，请到商城中购买后使用。");

        GameEvent intro = new GameEvent();
        intro.script = new String[][] {{"开启片头"}};
        scene.scriptRunner.startEvent(intro);
        // The intro is on once BattleData.modeActive is set and its script has finished.
        GameHost.waitFor("the intro", () -> BattleData.modeActive && !scene.scriptRunner.running);
        GameHost.press('9');
        message("抱歉，该场景不可使用“展翅天翔”");
        assertFalse(GameScene.aerial);

        // The field (scene.txt flag 1) allows flight: take off, fly a step up in the flying animation (10 + facing).
        toScene(GameHost.RIGHT, 2);
        GameHost.press('9');
        assertTrue(GameScene.aerial);
        GameHost.waitFor("the take-off", () -> !GameScene.flying);
        GameHost.step('2');
        assertEquals(168, lead.posY);
        // Facing 1 after the step, so 10 + 1 gives 11.
        assertEquals(11, lead.sprite.getAnimIndex());
        assertTrue(GameScene.aerial);

        // Not on the hunter's spot (96,120): the leader flies over him but cannot land there; a step aside, he can.
        for (int key : new int[] {'2', '2', '2', '6', '6', '6'}) {
            GameHost.step(key);
        }
        // The hunter's spot, where landing is refused.
        assertEquals(96, lead.posX);
        assertEquals(120, lead.posY);
        GameHost.press('9');
        message("抱歉，此处不可降落，请换一个位置!");
        assertTrue(GameScene.aerial);
        // One step off the hunter's spot, where landing is allowed.
        GameHost.step('8');
        GameHost.press('9');
        GameHost.waitFor("the landing", () -> !GameScene.flying && !GameScene.aerial);
        // Once landed, the animation index is the facing again.
        assertEquals(lead.direction, lead.sprite.getAnimIndex());
        GameHost.step('2');
        assertEquals(120, lead.posY);
        assertEquals(1, lead.sprite.getAnimIndex());
        assertFalse(GameScene.aerial);
    }
}
