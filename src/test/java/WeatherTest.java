import static org.junit.Assert.*;

import org.junit.Test;

/** The scene's weather shows over the map while the weather option is on, and not while it is off. */
public class WeatherTest {

    static int rain() throws Exception {
        int[] frame = GameHost.screen();
        // Counts pixels in the two rain colours; the start map shows none of them.
        return GameHost.count(frame, 0xFFFFFF) + GameHost.count(frame, 0xB8B8B8);
    }

    @Test
    public void fieldRainShowsOnlyWithTheOption() throws Exception {
        GameScene scene = GameHost.newGameOnMap();
        // No encounter on the way: odd draws never give the 0 of 0..49 that starts a battle.
        GameScreen.random = new java.util.Random(7) {
            public int nextInt() {
                return super.nextInt() | 1;
            }
        };
        assertTrue(SettingsPage.weatherOn);
        assertEquals(0, rain());
        GameHost.hold(GameHost.RIGHT, "the closing wipe", () -> GameScene.pendingSceneChange);
        // Scene 2 is loaded and its wipe is over, so presses reach the map again.
        GameHost.waitFor("the field", () -> GameSettings.currentSceneId == 2 && !GameScene.pendingSceneChange && !scene.transition.isActive());
        // The field's rain event lies over its top rows (s2.txt area 0,0,480,96).
        for (int i = 0; i < 6; i++) {
            GameHost.press('2');
            GameHost.waitFor("the step", () -> !ItemBag.sceneObjects[0].moving);
        }
        GameHost.waitFor("the rain", () -> scene.weather.weatherType == 4);
        assertTrue(rain() > 20);

        // Off in the system menu's options.
        toWeatherOption(scene);
        GameHost.press(GameHost.RIGHT);
        assertFalse(SettingsPage.weatherOn);
        // Switching off clears the weather at once, while the menu is still open.
        assertEquals(0, scene.weather.weatherType);
        back(scene);
        assertEquals(0, rain());

        // On again: the rain of the scene comes back.
        toWeatherOption(scene);
        GameHost.press(GameHost.LEFT);
        assertTrue(SettingsPage.weatherOn);
        back(scene);
        assertEquals(4, scene.weather.weatherType);
        assertTrue(rain() > 20);
    }

    /** The weather row of the options: role panel, its last tab (the system menu), 游戏设置, row 3. */
    static void toWeatherOption(GameScene scene) throws Exception {
        GameHost.press(GameHost.SOFT_LEFT);
        // UP from the first tab reaches the last one, the system menu.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        // Reads the page's selectedIndex by reflection, so renaming that field breaks this loop.
        while (((Number) GameHost.field(SettingsPage.class, scene.rolePanel.view, "selectedIndex")).intValue() != 3) {
            GameHost.press(GameHost.DOWN);
        }
    }

    /** Back to the map: out of the options, the menu and the tabs. */
    static void back(GameScene scene) throws Exception {
        for (int i = 0; i < 3; i++) {
            GameHost.press(GameHost.SOFT_RIGHT);
        }
        GameHost.waitFor("the map", () -> scene.panelState == 0);
    }
}
