import static org.junit.Assert.*;

import org.junit.Test;

/** The right soft key at the music prompt starts the title menu without music. */
public class MusicOffTest {

    @Test
    public void rightSoftKeyAtThePromptTurnsMusicOff() throws Exception {
        // With music off, the volume is also 0 and no music player exists.
        GameHost.startToTitle(GameHost.SOFT_RIGHT);
        assertFalse(Config.musicOn);
        assertEquals(0, Config.musicVolume);
        assertNull(Main.musicMaster);
    }
}
