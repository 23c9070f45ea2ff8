import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village NPCs of s1c.txt open the shops of shop.txt (杂货商 120 items, 武器商 121 equipment, 材料商 122 materials)
 * and the enhance page (铸匠 123); the jobs run in order on one new game that starts with 100 silver.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopEnhanceTest {
    static GameScene scene;

    @BeforeClass
    public static void startGame() throws Exception {
        scene = GameHost.newGame();
        // Skips the chapter card so the village map takes the keys.
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the chapter card to close", () -> scene.chapterScene == null);
    }

    /** Walks the leader to stand above the NPC, one step at a time, talks to it and closes its greeting. */
    static SettingsPage openPageOf(int npcId) throws Exception {
        Hero npc = scene.findHero((short) npcId);
        Hero lead = ItemBag.sceneObjects[0];
        // At most 60 steps. The target is one tile (16) above the NPC: first up while below that
        // row, then across, then down.
        for (int i = 0; i < 60 && (lead.posX != npc.posX || lead.posY != npc.posY - 16); i++) {
            int key = lead.posY > npc.posY - 16 ? GameHost.UP : lead.posX < npc.posX ? GameHost.RIGHT
                    : lead.posX > npc.posX ? GameHost.LEFT : GameHost.DOWN;
            GameHost.press(key);
            GameHost.waitFor("the step to end", () -> !lead.moving);
        }
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the greeting", () -> GameScreen.instance.dialogShowing);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the page", () -> scene.subPage != null);
        return scene.subPage;
    }

    static final int FIRE = GameHost.FIRE, UP = GameHost.UP, DOWN = GameHost.DOWN, RIGHT = GameHost.RIGHT, BACK = GameHost.SOFT_RIGHT;

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            GameHost.press(codes[i]);
        }
    }

    /** Right soft key leaves the page; the script goes on to its farewell, which a key closes. */
    static void leaveAndSayGoodbye(String farewell) throws Exception {
        // Pressed until the page is gone, since one press may only close an inner list.
        while (scene.subPage != null) {
            GameHost.press(GameHost.SOFT_RIGHT);
        }
        GameHost.waitFor("the farewell", () -> GameScreen.instance.dialogShowing);
        assertTrue(GameHost.dialog().endsWith(farewell));
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the script to end", () -> !scene.scriptRunner.running);
    }

    @Test
    public void job1BuyGoodsAndARefusedPurchase() throws Exception {
        int money = ItemBag.money;
        int herbs = ItemManager.countItem(1);
        assertTrue(openPageOf(120) instanceof ShopScreen);
        // Opens the first item's quantity dialog; UP raises the quantity to 2.
        keys(FIRE, FIRE);
        assertTrue(Draw.quantityDialogVisible);
        keys(UP, FIRE);
        assertEquals("是否交易?", GameHost.dialog());
        keys(FIRE);
        // 药草 costs 10 a piece (item.txt column 8).
        assertEquals(money - 20, ItemBag.money);
        assertEquals(herbs + 2, ItemManager.countItem(1));
        keys(FIRE);

        // 金疮药 costs 300, more than the purse holds.
        keys(RIGHT, FIRE, FIRE);
        assertFalse(Draw.quantityDialogVisible);
        assertEquals("银两不足", GameHost.dialog());
        assertEquals(money - 20, ItemBag.money);
        assertEquals(0, ItemManager.countItem(120));
        GameHost.waitFor("the refusal to close", () -> !GameScreen.instance.dialogShowing);
        leaveAndSayGoodbye("欢迎再来。");
    }

    @Test
    public void job2BuyEquipmentThenSellMaterialsAndEquipment() throws Exception {
        int money = ItemBag.money;
        int pieces = Equipment.countEquips();
        openPageOf(121);
        // A 木剑 for 20 (equip.txt column 6) comes as a new piece of its own.
        keys(FIRE, FIRE, FIRE, FIRE);
        assertEquals(money - 20, ItemBag.money);
        assertEquals(pieces + 1, Equipment.countEquips());
        keys(FIRE, BACK, DOWN, FIRE);
        // Both 铁矿 of the starting bag, 2 silver each (mat.txt column 7).
        keys(DOWN, DOWN, FIRE, FIRE, UP, FIRE, FIRE);
        // -20 for the sword, +2 x 2 for the ore: -16.
        assertEquals(money - 16, ItemBag.money);
        assertEquals(0, Buff.countOf(1));
        keys(FIRE);

        // The second piece of the bag: 布衣, sold for 10 (equip.txt column 7).
        keys(UP, FIRE, RIGHT);
        // The uid is taken before the sale, to check afterwards that this very piece is gone.
        int uid = ((FoodGrid) GameHost.field(scene.subPage, "sellList")).getSelectedUid();
        keys(FIRE, FIRE);
        // -16 + 10 = -6.
        assertEquals(money - 6, ItemBag.money);
        // One piece bought and one sold: back to the starting count.
        assertEquals(pieces, Equipment.countEquips());
        assertNull(Equipment.findById(uid));
        keys(FIRE);
        leaveAndSayGoodbye("欢迎再来。");
    }

    @Test
    public void job3RightSoftKeyLeavesTheShopAndTheScriptGoesOn() throws Exception {
        openPageOf(122);
        keys(BACK);
        assertNull(scene.subPage);
        assertTrue(scene.scriptRunner.running);
        leaveAndSayGoodbye("欢迎再来。");
    }

    @Test
    public void job4EnhanceAWeaponThenRefusedForLackOfOre() throws Exception {
        // Three 精铁 and a 强化符 from the material shop.
        openPageOf(122);
        // UP UP raises the quantity to 3 for 精铁; the next row moves right to the 强化符 and buys one.
        keys(FIRE, FIRE, UP, UP, FIRE, FIRE, FIRE);
        keys(RIGHT, RIGHT, RIGHT, FIRE, FIRE, FIRE, FIRE);
        assertEquals(3, Buff.countOf(120));
        assertEquals(1, Buff.countOf(123));
        leaveAndSayGoodbye("欢迎再来。");

        EnhanceScreen page = (EnhanceScreen) openPageOf(123);
        keys(FIRE, FIRE);
        // Read by name: the piece picked first is the 木剑 (item 1) bought in job 2.
        Equipment sword = (Equipment) GameHost.field(page, "equipment");
        assertEquals(1, sword.itemId);
        int attack = sword.getAttributeValue((byte) 2);
        // Each slot: open its list, take the first; three 精铁, then the 强化符.
        keys(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals(0, Buff.countOf(120));
        int money = ItemBag.money;
        keys(FIRE);
        assertTrue(GameHost.dialog().startsWith("强化该装备需花费银两"));
        keys(FIRE);
        // The progress dialog takes time; the level rising to 1 marks its end.
        GameHost.waitFor("the progress dialog to finish", () -> sword.strengthenLevel == 1);
        // (level 0 + 3)² x (3 x 15 / 3 / 5 x 3) x (item level 1 + 5) / 15 (Equipment.calcStrengthenCost)
        assertEquals(money - 32, ItemBag.money);
        assertTrue(sword.getAttributeValue((byte) 2) > attack);
        assertEquals(0, Buff.countOf(123));
        keys(FIRE);
        assertFalse(Draw.dialogShowing);

        // The ore is used up: the first material slot refuses.
        keys(FIRE);
        assertEquals("包中无矿石", GameHost.dialog());
        GameHost.waitFor("the refusal to close", () -> !GameScreen.instance.dialogShowing);
        leaveAndSayGoodbye("下次再来。");
        // The enhanced piece is still the same object under its uid.
        assertSame(sword, Equipment.findById(sword.uid));
    }
}
