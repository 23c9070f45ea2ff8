import static org.junit.Assert.*;

import org.junit.Test;

/** With the billing stand-in set paid by the test itself, each paid feature is bought and does its work. */
public class PaidFeaturesTest {

    static GameScene map() throws Exception {
        if (Main.self == null) {
            SmsBilling.setPaid(true);
            GameHost.newGame();
            GameHost.press(GameHost.SOFT_RIGHT);
            GameHost.waitFor("the chapter card to close", () -> GameScreen.instance.infoScreen.currentMessage == null);
        }
        return GameScreen.instance.infoScreen;
    }

    static int purchaseState() throws Exception {
        return MallTest.purchaseState();
    }

    static int messagesSent(Cache panel) throws Exception {
        return ((Number) GameHost.field(GameHost.field(panel, "screen"), "index")).intValue();
    }

    static String dialogText() throws Exception {
        return TextUtil.joinText((String[]) GameHost.field(GameScreen.instance.dialog, "lines"));
    }

    /**
     * A purchase left after its first message starts again at the second; bought, flight is allowed where the scene
     * allows it.
     */
    @Test
    public void flightBoughtAfterAnInterruptedPurchaseResumes() throws Exception {
        GameScene scene = map();
        GameHost.press(GameHost.SOFT_RIGHT);
        Cache mall = scene.cachePanel;
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the confirm page", () -> purchaseState() == 4);
        assertTrue(MallTest.purchaseText(mall).startsWith("展翅天翔"));
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitFor("the second message's page", () -> purchaseState() == 4 && messagesSent(mall) == 1);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.SOFT_LEFT);
        assertNull(GameHost.field(mall, "screen"));
        assertFalse(Cache.isUnlocked(1));

        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the confirm page", () -> purchaseState() == 4);
        assertEquals(1, messagesSent(mall));
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitFor("success", () -> purchaseState() == 7);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(Cache.isUnlocked(1));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertNull(scene.cachePanel);

        // The village allows no flight; the field beyond its right edge does.
        GameHost.press(57);
        assertTrue(GameScreen.instance.dialogShowing);
        assertEquals("抱歉，该场景不可使用“展翅天翔”", dialogText());
        GameHost.press(GameHost.FIRE);
        GameScreen.instance.keyPressed(GameHost.RIGHT);
        GameHost.waitFor("the field", () -> GameSettings.defaultAmount == 2);
        GameScreen.instance.keyReleased(GameHost.RIGHT);
        GameHost.waitFor("the field's map", () -> !scene.loading && !ItemBag.sceneObjects[0].moving);
        GameHost.press(57);
        assertTrue(GameScene.aerial);
    }
}
