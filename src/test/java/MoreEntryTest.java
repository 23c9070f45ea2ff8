import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The "more" entry that sms.txt names asks the phone to open its link, then exits. */
public class MoreEntryTest {

    @Test
    public void moreEntryOpensItsLinkAndExits() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The host prints the request to open the URL on System.out. Autoflush makes each line
        // visible as soon as it is printed.
        System.setOut(new PrintStream(printed, true));
        try {
            // Entry 6 of the title menu is the "more" entry.
            GameHost.choose(GameHost.startToTitle(GameHost.FIRE), 6);
            GameHost.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Main.self);
            GameHost.waitFor("the link request", () -> printed.toString().contains("handle the following URL: " + Config2.addMenuLink));
        } finally {
            // System.out is restored even when a wait times out.
            System.setOut(out);
        }
        assertNotNull(Config2.addMenuLink);
    }
}
