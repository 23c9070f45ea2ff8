import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Options changed on the title by one start of the program, with the records on disk, are there at the next start. */
public class OptionsKeptTest {

    /** The earlier start: turns the speed and the weather over, lowers the volume by 5 and leaves the page. */
    public static final class EarlierStart {
        public static void main(String[] args) {
            Throwable failure = null;
            try {
                // Must come before startToTitle, because start() reads the record mode when its
                // host thread runs.
                GameHost.keepRecordsIn(new File(args[0]));
                StartScene menu = GameHost.startToTitle(GameHost.FIRE);
                // Entry 2 of the title menu opens the options page.
                GameHost.choose(menu, 2);
                // RIGHT turns the speed over, DOWN then LEFT lowers the volume, two DOWNs then
                // RIGHT turn the weather over, and SOFT_RIGHT leaves.
                GameHost.press(GameHost.RIGHT);
                GameHost.press(GameHost.DOWN);
                GameHost.press(GameHost.LEFT);
                GameHost.press(GameHost.DOWN);
                GameHost.press(GameHost.DOWN);
                GameHost.press(GameHost.RIGHT);
                GameHost.press(GameHost.SOFT_RIGHT);
            } catch (Throwable e) {
                failure = e;
            }
            // Outside the try, so the JVM always exits with a code that earlierStart can check.
            GameHost.endEarlierStart(failure);
        }
    }

    @Test
    public void theNextStartReachesTheTitleWithTheOptions() throws Exception {
        // A fresh directory under target each run, so no records from an older run are found.
        File dir = Files.createTempDirectory(Paths.get("target"), "rms").toFile();
        GameHost.earlierStart(EarlierStart.class, dir);
        GameHost.keepRecordsIn(dir);
        GameHost.startToTitle(GameHost.FIRE);
        // With records on disk, the start shows states 2 then 1, the music prompt, sometimes after
        // a 0.
        assertTrue(GameHost.statesSeen.toString(), GameHost.statesSeen.toString().matches("(0,)?2,1,.*"));
        // 75 is the volume after the earlier start's one step down; speed and weather turned over
        // too.
        assertEquals(75, Config.musicVolume);
        assertTrue(Config.musicOn);
        assertTrue(SettingsPage.speedFast);
        assertTrue(SettingsPage.transparencyOn);
        assertFalse(SettingsPage.weatherOn);
    }
}
