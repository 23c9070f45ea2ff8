import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: both endings close the screen and go back to the title menu, where New game starts afresh. */
public class EndingTest {

    @Test
    public void endingsReturnToTheTitleAndANewGameStartsAfresh() throws Exception {
        Story.begin();
        // 999 silver here, so a fresh game's 100 proves nothing carried over.
        ItemBag.money = 999;
        Story.walk(416, 328);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the choice menu", () -> GameScreen.instance.infoScreen.menuActive);
        // The first option is one ending; the second, chosen below after DOWN, is the other.
        GameHost.press(GameHost.FIRE);
        titleMenu();

        // New game again, as the title menu starts it behind the check: all is fresh.
        GameScene scene = GameHost.newGameFromTitle();
        assertEquals(100, ItemBag.money);
        assertEquals(64, Story.leader().posX);
        assertEquals(200, Story.leader().posY);
        // scene.txt was read again from the start: one row of parameters a scene.
        assertEquals(SceneData.dataIds.length, SceneData.dataParams.length);

        Story.walk(416, 328);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the choice menu", () -> scene.menuActive);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        titleMenu();
    }

    private static void titleMenu() throws Exception {
        GameHost.waitFor("the title menu", () -> GameScreen.screenState == 3 && GameScreen.instance.optionsScreen != null
                && ((Number) GameHost.field(GameScreen.instance.optionsScreen, "state")).intValue() == 2);
        // The ending discards the game scene and leaves GameScene inactive.
        assertNull(GameScreen.instance.infoScreen);
        assertFalse(GameScene.active);
    }
}
