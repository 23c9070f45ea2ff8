import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** With the billing stand-in set paid by the test itself, each paid feature is bought and does its work. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidFeaturesTest {
    /**
     * Shared by the tests, which run in name order. a_ creates the game that b_ to d_ go on with.
     */
    static GameScene scene;

    static int purchaseState() throws Exception {
        return MallTest.purchaseState();
    }

    static int messagesSent(Cache panel) throws Exception {
        // index counts the messages of the purchase already sent.
        return ((Number) GameHost.field(GameHost.field(panel, "screen"), "index")).intValue();
    }

    /** Sends the purchase's remaining messages, paid, and returns from the success page. */
    static void pay() throws Exception {
        // Sends on each confirm page (state 4) until success (state 7). After each send, waits for
        // the state to leave 5 before looking again.
        while (purchaseState() != 7) {
            GameHost.waitFor("a confirm page", () -> purchaseState() == 4 || purchaseState() == 7);
            if (purchaseState() == 4) {
                GameHost.press(GameHost.SOFT_LEFT);
                GameHost.waitFor("the message sent", () -> purchaseState() != 5);
            }
        }
        GameHost.press(GameHost.SOFT_RIGHT);
    }

    /** Buys the mall list's row, paid, and leaves the mall. */
    static void buy(int row) throws Exception {
        GameHost.press(GameHost.SOFT_RIGHT);
        Cache mall = scene.cachePanel;
        while (((Number) GameHost.field(mall, "selected")).intValue() != row) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        pay();
        GameHost.press(GameHost.SOFT_RIGHT);
        assertNull(scene.cachePanel);
    }

    /** An encounter, once the battle takes keys. */
    static Battle encounter() throws Exception {
        Battle battle = BattleHost.encounter(scene);
        GameHost.waitFor("the battle to take keys", () -> ((Number) GameHost.field(battle, "phase")).intValue() == 1
                && (Boolean) GameHost.field(battle, "running"));
        return battle;
    }

    @Test
    public void a_doubledExpAndMoneyAreWonInBattle() throws Exception {
        // Set paid before the game starts, so every purchase below succeeds.
        SmsBilling.setPaid(true);
        scene = BattleHost.newGame();
        // Row 2 is the doubling row, as in MallTest.
        buy(2);
        assertEquals(2, Cache.multiplier);
        BattleHost.toField();
        Battle battle = encounter();
        Hero[] heroes = BattleHost.heroes(battle);
        Hero wolf = BattleHost.enemies(battle)[0];
        int exp = heroes[1].stats[1];
        int money = ItemBag.money;
        BattleHost.win(battle);
        String panel = BattleHost.panelText(battle);
        // Party and wolf at level 1: the wolf's exp and money, less a tenth (every roll 0), twice.
        int gain = wolf.monster.stats[8];
        // A tenth is taken off and the rest doubled. With a gain of 25: (25 - 2) * 2 = 46.
        assertEquals(exp + (gain - gain / 10) * 2, heroes[1].stats[1]);
        gain = wolf.monster.stats[9];
        assertEquals(money + (gain - gain / 10) * 2, ItemBag.money);
        assertTrue(panel, panel.contains("(2倍经验)") && panel.contains("(2倍金钱)"));
        BattleHost.close(scene);
    }

    @Test
    public void b_aWipedPartyFightsOnWhenTheReviveIsBought() throws Exception {
        Battle battle = encounter();
        Hero[] heroes = BattleHost.heroes(battle);
        // At 1, each hero falls to one hit, so the party is wiped within a few rounds.
        heroes[0].stats[3] = 1;
        heroes[1].stats[3] = 1;
        // Both defend; the wolf fells one a round.
        while (scene.cachePanel == null) {
            BattleHost.allDefend(battle);
            GameHost.waitFor("the round", () -> BattleHost.heroIndex(battle) >= 0 || scene.cachePanel != null);
        }
        GameHost.waitFor("the revive offer", () -> purchaseState() == 4);
        String offer = MallTest.purchaseText(scene.cachePanel);
        assertTrue(offer, offer.startsWith("原地复活"));
        pay();
        assertNull(scene.cachePanel);
        assertSame(battle, scene.battleInfo);
        // After the revive, each hero's stats[3] is back at getAttribute(0).
        assertEquals(heroes[0].getAttribute((byte) 0), heroes[0].stats[3]);
        assertEquals(heroes[1].getAttribute((byte) 0), heroes[1].stats[3]);
        GameHost.waitFor("the next round", () -> BattleHost.heroIndex(battle) == 0);
        BattleHost.win(battle);
        BattleHost.close(scene);
    }

    /** A purchase left after its first message starts again at the second; bought, flight is allowed in the field. */
    @Test
    public void c_flightBoughtAfterAnInterruptedPurchaseResumes() throws Exception {
        GameHost.press(GameHost.SOFT_RIGHT);
        Cache mall = scene.cachePanel;
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the confirm page", () -> purchaseState() == 4);
        assertTrue(MallTest.purchaseText(mall).startsWith("展翅天翔"));
        GameHost.press(GameHost.SOFT_LEFT);
        // After the first message, index is 1 and the second confirm page shows.
        GameHost.waitFor("the second message's page", () -> purchaseState() == 4 && messagesSent(mall) == 1);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.SOFT_LEFT);
        assertNull(GameHost.field(mall, "screen"));
        assertFalse(Cache.isUnlocked(1));

        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the confirm page", () -> purchaseState() == 4);
        // Reopened, the purchase keeps the one message already sent and asks only for the second.
        assertEquals(1, messagesSent(mall));
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitFor("success", () -> purchaseState() == 7);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(Cache.isUnlocked(1));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertNull(scene.cachePanel);

        // 57 is the code of key '9'. It sets aerial; take-off ends when flying turns false.
        GameHost.press(57);
        assertTrue(GameScene.aerial);
        GameHost.waitFor("the take-off", () -> !GameScene.flying);
        GameHost.press(57);
        GameHost.waitFor("the landing", () -> !GameScene.flying && !GameScene.aerial);
    }

    /** Moves the system page's menu to the entry and confirms it. */
    static void systemEntry(MainMenuScreen page, String label) throws Exception {
        FoodGrid menu = (FoodGrid) GameHost.field(page, "mainMenu");
        java.util.List<String> entries = java.util.Arrays.asList("储存记录", "读取记录", "游戏设置", "游戏帮助", "离开游戏");
        // Moves straight by the index difference, with no wrap-round; the entries must be in this
        // order.
        int moves = entries.indexOf(label) - entries.indexOf(menu.getSelectedLabel());
        for (int i = 0; i < Math.abs(moves); i++) {
            GameHost.press(moves > 0 ? GameHost.DOWN : GameHost.UP);
        }
        assertEquals(label, menu.getSelectedLabel());
        GameHost.press(GameHost.FIRE);
    }

    /**
     * What was bought is saved with the game: loading clears the game's state and reads the save back. A new game
     * starts with nothing bought.
     */
    @Test
    public void d_purchasesAreKeptWithTheSave() throws Exception {
        buy(3);
        buy(0);
        assertEquals(100, Cache.mallBalance);
        assertEquals(1, ItemBag2.getCount(1));
        MainMenuScreen page = SaveLoadTest.systemPage(scene);
        systemEntry(page, "储存记录");
        GameHost.press(GameHost.FIRE);
        assertNotNull(SaveManager.slotInfo[0]);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.SOFT_RIGHT);
        systemEntry(page, "读取记录");
        GameHost.press(GameHost.FIRE);
        // Waits for the load to finish and any panel to close before checking.
        GameHost.waitFor("the saved game", () -> GameScreen.screenState == 5 && scene.world != null && !scene.loading
                && scene.panelState == 0);
        assertEquals(100, Cache.mallBalance);
        assertEquals(2, Cache.multiplier);
        assertTrue(Cache.isUnlocked(1));
        assertEquals(1, ItemBag2.getCount(1));

        systemEntry(SaveLoadTest.systemPage(scene), "离开游戏");
        // Leaving the game goes back to the title, state 3.
        GameHost.waitForState(3);
        Main.self.isnewGame = true;
        Main.self.newGame();
        GameHost.waitForState(5);
        // A new game clears everything bought.
        assertEquals(0, Cache.mallBalance);
        assertEquals(1, Cache.multiplier);
        assertFalse(Cache.isUnlocked(1));
        assertEquals(0, ItemBag2.getCount(1));
    }
}
