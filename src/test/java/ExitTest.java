import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the title menu ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheProgram() throws Exception {
        // Option 5 of the title menu is Exit.
        GameHost.choose(GameHost.startToTitle(GameHost.FIRE), 5);
        GameHost.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Main.self);
    }
}
