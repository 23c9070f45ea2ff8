import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 8 of the battles, and the size of a rolled enemy group: debug switches are off as shipped and work when set. */
public class BattleDebugTest {

    static Object backdrop(Battle battle) throws Exception {
        return GameHost.field(GameHost.field(battle, "background"), "image");
    }

    @Test
    public void debugSwitchesWorkOnlyWhenADeveloperSetsThem() throws Exception {
        GameScene scene = BattleHost.newGame();
        BattleHost.toField();
        // Both switches must be off as shipped.
        assertFalse(Config.debugMode || Config.debugLog);
        // A roll of 50 asks for three enemies; the field lists one kind, so the group is two wolves.
        BattleHost.roll = 50;
        GameHost.press(GameHost.RIGHT);
        GameHost.waitFor("an encounter", () -> scene.battleInfo != null);
        Battle battle = scene.battleInfo;
        BattleHost.waitMenu(battle);
        assertEquals(2, battle.enemyCount);
        assertEquals(2, BattleHost.enemies(battle).length);
        Object image = backdrop(battle);
        // Key code 57 is the 9 key. Without debug, the backdrop stays the same image.
        GameHost.press(57);
        assertSame(image, backdrop(battle));
        // Roll 0 makes the flee succeed.
        BattleHost.roll = 0;
        BattleHost.command(battle, 3);
        BattleHost.command(battle, 4);
        // Waits for the battle, the dialog and the leader's walk to end, so the next RIGHT press
        // can start a fresh encounter.
        GameHost.waitFor("the flight", () -> scene.battleInfo == null && !GameScreen.instance.dialogShowing && !ItemBag.sceneObjects[0].moving);

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures the combat log. The finally block restores System.out and the switches so other
        // tests run as shipped.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            Config.debugMode = Config.debugLog = true;
            GameHost.press(GameHost.RIGHT);
            GameHost.waitFor("an encounter", () -> scene.battleInfo != null);
            Battle debug = scene.battleInfo;
            BattleHost.waitMenu(debug);
            // gameSet debugEnemyCount=1; the combat log shows; key 9 steps through gameSet's battle maps.
            assertEquals(1, debug.enemyCount);
            assertTrue(log.toString("UTF-8").contains("战斗初始化完成"));
            GameHost.press(57);
            GameHost.press(57);
            assertEquals(320, ((javax.microedition.lcdui.Image) backdrop(debug)).getHeight());
        } finally {
            Config.debugMode = Config.debugLog = false;
            System.setOut(out);
        }
    }
}
