import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The mall on the map and a purchase through the SMS purchase screen, with the billing stand-in left as the program
 * leaves it: unpaid.
 */
public class MallTest {

    static int purchaseState() throws Exception {
        // A static field, read with a null owner.
        return ((Number) GameHost.field(GameUpdateScreen.class, null, "state")).intValue();
    }

    /** Sends from the confirm page, takes the stand-in's unpaid answer (state 8) and leaves the purchase. */
    static void leaveUnpaid() throws Exception {
        // Key order as checked in theMallListsItsRows...: SOFT_LEFT sends, then 8 → 4 → 6 → mall
        // list.
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitFor("the unpaid answer", () -> purchaseState() == 8);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.SOFT_LEFT);
    }

    /** The text the purchase screen showed on its last paint. */
    static String purchaseText(Cache panel) throws Exception {
        Object screen = GameHost.field(panel, "screen");
        // Lines of the page now shown, not of one drawn before.
        GameHost.setField(screen, "lines", null);
        GameHost.waitFor("the purchase screen to be drawn", () -> GameHost.field(screen, "lines") != null);
        return TextUtil.joinText((String[]) GameHost.field(screen, "lines"));
    }

    /** The village map of a new game, started once for the class. */
    static GameScene map() throws Exception {
        // Main.self outlives a test, so the second test in the class reuses the map of the first.
        if (Main.self == null) {
            GameHost.newGame();
            GameHost.press(GameHost.SOFT_RIGHT);
            GameHost.waitFor("the chapter card to close", () -> GameScreen.instance.infoScreen.chapterScene == null);
        }
        return GameScreen.instance.infoScreen;
    }

    @Test
    public void theMallListsItsRowsAndAPurchaseEndsUnpaid() throws Exception {
        GameScene scene = map();
        // A purchase-info record for channel 01 that an earlier reply left: three messages instead of sms.txt's two.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream gives writeUTF its two-byte length prefix ahead of the text.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(1);
        out.writeUTF("precmd:\nB1\nB2\nB3\nend\nnumber:\n000000000011\n000000000012\n000000000013\nend\n"
                + "info:\n第一条\n第二条\n第三条\nend\n");
        // The store is created if absent. The added record stays in the memory store while this
        // JVM runs.
        RecordStore store = RecordStore.openRecordStore("gateinfo2", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(5, scene.panelState);
        Cache mall = scene.cachePanel;
        assertNotNull(mall);
        // The list holds the rows sold in the mall, four of mall.txt's; up from the first goes round to the last.
        GameHost.press(GameHost.UP);
        // Index 3 is the last of the four rows. The second UP makes it row 2, which FIRE buys.
        assertEquals(3, ((Number) GameHost.field(mall, "selected")).intValue());
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        // Mode 1 asks for the channel's purchase info first; the stand-in has none newer, so the confirm pages
        // show what the stored record holds.
        assertNotNull(GameHost.field(GameHost.field(mall, "screen"), "sender"));
        GameHost.waitFor("the confirm page", () -> purchaseState() == 4);
        String text = purchaseText(mall);
        assertTrue(text, text.startsWith("双倍经验金钱") && text.contains("需要发送3条短信") && text.contains("第一条"));

        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitFor("the unpaid answer", () -> purchaseState() == 8);
        GameHost.press(GameHost.SOFT_RIGHT);
        // Leaving goes back one page at a time: 8 → 4 → 6, then SOFT_LEFT closes the purchase.
        assertEquals(4, purchaseState());
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(6, purchaseState());
        GameHost.press(GameHost.SOFT_LEFT);
        // Left unpaid: back on the mall list, nothing given.
        assertSame(mall, scene.cachePanel);
        assertNull(GameHost.field(mall, "screen"));
        // With nothing paid, the multiplier stays at 1.
        assertEquals(1, Cache.multiplier);

        GameHost.press(GameHost.SOFT_RIGHT);
        assertNull(scene.cachePanel);
        assertEquals(0, scene.panelState);
    }

    /** A script's 发送 step runs the purchase; left unpaid, the script goes on down its 未发送 branch. */
    @Test
    public void aScriptPurchaseLeftUnpaidGoesOnUnpaid() throws Exception {
        GameScene scene = map();
        // s1.txt event 140 lies one step right of the start.
        GameHost.press(GameHost.RIGHT);
        GameHost.waitFor("the step", () -> !ItemBag.sceneObjects[0].moving);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the purchase screen", () -> scene.cachePanel != null && purchaseState() == 4);
        assertTrue(purchaseText(scene.cachePanel).startsWith("村长的礼包"));
        leaveUnpaid();
        assertNull(scene.cachePanel);
        assertFalse(Cache.isUnlocked(10));
        GameHost.waitFor("the script's next line", () -> GameScreen.instance.dialogShowing);
        assertEquals("村长：没有买到礼包。", TextUtil.joinText((String[]) GameHost.field(GameScreen.instance.dialog, "lines")));
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the script's end", () -> !scene.scriptRunner.running);
    }
}
