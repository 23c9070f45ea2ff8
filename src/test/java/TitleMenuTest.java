import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The start of the program and the title menu's jobs that leave the program running. */
public class TitleMenuTest {

    private static StartScene title() throws Exception {
        // The program is started once; later tests reuse the title it left running.
        if (Main.self == null) {
            return GameHost.startToTitle(GameHost.FIRE);
        }
        return GameScreen.instance.optionsScreen;
    }

    static boolean titleTunePlaying() throws Exception {
        // Playing means the player has STARTED and the current path is the title tune.
        return Main.musicMaster != null && ((Player) GameHost.field(Main.musicMaster, "player")).getState() == Player.STARTED
                && Main.musicpath.equals(GameSettings.backgroundMusic);
    }

    @Test
    public void logoThenMusicPromptThenTitleMenuWithItsTune() throws Exception {
        title();
        // State 0 may be absent from the record; 2 and then 1 must come first.
        assertTrue(GameHost.statesSeen.toString(), GameHost.statesSeen.toString().matches("(0,)?2,1,.*"));
        assertTrue(Config.musicOn);
        assertTrue(titleTunePlaying());
    }

    /** Moves the options page down to the row: speed, volume, transparency, weather. */
    private static void toRow(StartScene menu, int row) throws Exception {
        // selectedIndex is looked up as a field declared on SettingsPage.
        while (((Number) GameHost.field(SettingsPage.class, menu, "selectedIndex")).intValue() != row) {
            GameHost.press(GameHost.DOWN);
        }
    }

    @Test
    public void optionsChangeWithLeftAndRightAndAreKeptForTheNextStart() throws Exception {
        StartScene menu = title();
        boolean fast = SettingsPage.speedFast, clear = SettingsPage.transparencyOn, weather = SettingsPage.weatherOn;
        // Entry 2 of the title menu is the options page.
        GameHost.choose(menu, 2);
        toRow(menu, 0);
        GameHost.press(GameHost.RIGHT);
        assertEquals(!fast, SettingsPage.speedFast);

        toRow(menu, 1);
        int volume = Config.musicVolume;
        GameHost.press(GameHost.LEFT);
        // One LEFT lowers the volume by 5.
        assertEquals(volume - 5, Config.musicVolume);
        // MicroEmulator's volume control does nothing, so the level the player was given is read.
        assertEquals(volume - 5, ((Number) GameHost.field(Main.musicMaster, "volume")).intValue());
        // At 0 the music is turned off and the player is dropped.
        while (Config.musicVolume > 0) {
            GameHost.press(GameHost.LEFT);
        }
        assertFalse(Config.musicOn);
        assertNull(Main.musicMaster);

        toRow(menu, 2);
        GameHost.press(GameHost.LEFT);
        assertEquals(!clear, SettingsPage.transparencyOn);
        toRow(menu, 3);
        GameHost.press(GameHost.RIGHT);
        assertEquals(!weather, SettingsPage.weatherOn);
        GameHost.press(GameHost.SOFT_RIGHT);

        // What the next start of the program reads back.
        SettingsPage.speedFast = fast;
        SettingsPage.transparencyOn = clear;
        SettingsPage.weatherOn = weather;
        Config.loadSettings();
        assertEquals(!fast, SettingsPage.speedFast);
        assertEquals(!clear, SettingsPage.transparencyOn);
        assertEquals(!weather, SettingsPage.weatherOn);
        assertFalse(Config.musicOn);
        assertEquals(0, Config.musicVolume);

        // Raising the volume from nothing turns the music back on.
        GameHost.choose(menu, 2);
        toRow(menu, 1);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(Config.musicOn);
        assertTrue(titleTunePlaying());
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        StartScene menu = title();
        GameHost.choose(menu, 3);
        TextPanel page = (TextPanel) GameHost.field(menu, "textPanel");
        // The help text is not there yet when the page opens, so it is waited for.
        GameHost.waitFor("the help text", () -> !page.hasNoItems());
        assertEquals(TextUtil.extractSection(TextUtil.loadResourceText("/bin/about.txt", true), "help:", "helpEnd"),
                GameHost.field(menu, "helpText"));
        assertFalse(page.isScrolledToEnd());
        // At most 50 presses.
        for (int i = 0; i < 50 && !page.isScrolledToEnd(); i++) {
            GameHost.press(GameHost.DOWN);
        }
        assertTrue(page.isScrolledToEnd());
        GameHost.press(GameHost.SOFT_RIGHT);
        // State 2 is the title menu again.
        assertEquals(2, ((Number) GameHost.field(menu, "state")).intValue());

        GameHost.choose(menu, 4);
        assertEquals(Config2.aboutUs, GameHost.field(menu, "aboutText"));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(2, ((Number) GameHost.field(menu, "state")).intValue());
    }

    @Test
    public void hidingPausesAndOkResumesWithTheMusic() throws Exception {
        title();
        // Pausing drops the music player.
        Main.self.pauseApp();
        assertNull(Main.musicMaster);
        Main.self.startApp();
        // Resuming stops at state 7 until OK, which returns to state 3 with the tune.
        assertEquals(7, GameScreen.screenState);
        GameHost.press(GameHost.FIRE);
        assertEquals(3, GameScreen.screenState);
        assertTrue(titleTunePlaying());
    }
}
