import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Under an emulator New game and Continue stop at the genuine-copy notice, and a key then exits. */
public class GenuineCopyTest {

    @Test
    public void newGameAndContinueShowTheNoticeAndAKeyExits() throws Exception {
        StartScene title = GameHost.startToTitle(GameHost.FIRE);
        GameHost.choose(title, 0);
        // State 6 is the notice. infoScreen stays null, so no game began.
        assertEquals(6, GameScreen.screenState);
        assertNull(GameScreen.instance.infoScreen);

        // Put back to the title state by hand so the second entry can be tried from the same menu.
        GameScreen.screenState = 3;
        GameHost.choose(title, 1);
        assertEquals(6, GameScreen.screenState);
        assertNull(GameScreen.instance.infoScreen);

        // Any key ends the MIDlet, after which the bridge no longer holds Main.self.
        GameHost.press(GameHost.LEFT);
        GameHost.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Main.self);
    }
}
