import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the village's chests of treasureBox.txt: contents, a full bag, the paid chest, and open on return. */
public class ChestTest {

    @Test
    public void chestsOpenOnceAndStayOpen() throws Exception {
        GameScene scene = Story.begin();
        // The animated chest: silver, herbs, ore and a robe.
        Story.walk(352, 376);
        TreasureBox first = scene.selectedBox;
        assertEquals(901, first.boxId);
        GameHost.press(GameHost.FIRE);
        String got = GameHost.dialog();
        // One line each.
        assertEquals("获得银两30", ((String[]) GameHost.field(GameScreen.instance.dialog, "lines"))[0]);
        // All the chest's gains arrive in one message, followed by the count of chests still
        // closed.
        assertTrue(got, got.startsWith("获得银两30获得药草2个获得铁矿1个获得布衣1件未开启宝箱数量2"));
        // 100 silver at a new game plus 30.
        assertEquals(130, ItemBag.money);
        // 3 herbs at a new game plus 2.
        assertEquals(5, ItemManager.countItem(1));
        assertEquals(3, Buff.countOf(1));
        assertTrue(Equipment.hasEquip(1, 2, (byte) 2));
        Story.read();
        GameHost.waitFor("the chest open", () -> first.state == 1);
        assertFalse(scene.boxSelected);

        // Two caps do not fit in a bag with one place left: the chest stays closed.
        Equipment[][] bag = (Equipment[][]) ItemBag.equipBag.clone();
        // Fills the bag until exactly one place is left, one short of the two caps.
        while (Equipment.countEquips() < ItemBag.bagCapacity - 1) {
            Equipment.addEquip(4);
        }
        Story.walk(464, 376);
        TreasureBox third = scene.selectedBox;
        assertEquals(903, third.boxId);
        GameHost.press(GameHost.FIRE);
        assertEquals("包裹中装备容量剩1，无法开启宝箱，请及时清理！", Story.read());
        assertEquals(0, third.state);
        // With the old bag restored the caps fit, so the same chest is opened again.
        ItemBag.equipBag = bag;
        GameHost.press(GameHost.FIRE);
        assertTrue(Story.read().startsWith("获得布帽2件未开启"));
        assertEquals(1, third.state);

        // The locked chest opens the purchase of feature 8, which the stand-in answers unpaid.
        Story.walk(416, 376);
        TreasureBox locked = scene.selectedBox;
        assertEquals(902, locked.boxId);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the purchase screen", () -> scene.cachePanel != null && MallTest.purchaseState() == 4);
        MallTest.leaveUnpaid();
        assertNull(scene.cachePanel);
        assertEquals(0, locked.state);
        // Paid (the test's own call), it opens.
        SmsBilling.setPaid(true);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the purchase screen", () -> scene.cachePanel != null && MallTest.purchaseState() == 4);
        // Steps the purchase screen forward until it reaches state 7, then confirms with the right
        // soft key.
        while (scene.cachePanel != null && MallTest.purchaseState() != 7) {
            GameHost.press(GameHost.SOFT_LEFT);
        }
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(Cache.isUnlocked(8));
        assertTrue(Story.read().startsWith("获得银两10未开启宝箱数量0"));
        assertEquals(1, locked.state);

        // Out to the field and back: the opened chests are open and hold nothing.
        SceneData.changeScene((short) 2, (byte) 1);
        GameHost.waitFor("the field", () -> GameSettings.currentSceneId == 2 && !scene.loading);
        SceneData.changeScene((short) 1, (byte) 2);
        GameHost.waitFor("the village", () -> GameSettings.currentSceneId == 1 && !scene.loading && scene.boxes != null);
        for (int i = 0; i < scene.boxes.length; i++) {
            assertEquals(1, scene.boxes[i].state);
            assertNull(scene.boxes[i].items);
        }
    }
}
