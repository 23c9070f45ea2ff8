import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the pedlar's talk gives and takes items, equipment, materials, silver, a title, exp, points and hearts. */
public class RewardTest {

    @Test
    public void rewardsAndLossesShowWhatChanged() throws Exception {
        GameScene scene = Story.begin();
        Hero boy = ItemBag.sceneObjects[0];
        Hero girl = ItemBag.sceneObjects[1];
        // A full bag: the script says so and gives nothing.
        Equipment[][] bag = (Equipment[][]) ItemBag.equipBag.clone();
        // Adds equipment until countEquips reaches bagCapacity; the script checks for a full bag
        // before it gives anything.
        while (Equipment.countEquips() < ItemBag.bagCapacity) {
            Equipment.addEquip(4);
        }
        int points = boy.stats[7];
        int girlHp = girl.stats[5], girlAttack = girl.stats[7];
        Story.walk(160, 328);
        GameHost.press(GameHost.FIRE);
        assertEquals("包裹已满，请先清理。", Story.read());
        Story.idle();
        // Still 3: the refused talk added none of item 1.
        assertEquals(3, ItemManager.countItem(1));
        // With room again, the next FIRE runs the talk once more, and this time it gives.
        ItemBag.equipBag = bag;

        GameHost.press(GameHost.FIRE);
        assertEquals("得到药草、布衣和铁矿，银两多了三十。", GameHost.dialog());
        assertEquals(4, ItemManager.countItem(1));
        assertTrue(Equipment.hasEquip(1, 2, (byte) 2));
        assertEquals(4, Buff.countOf(1));
        assertEquals(130, ItemBag.money);
        Story.read();
        assertEquals("获得称号：热心人", GameHost.dialog());
        // The title's reward: 10 silver.
        assertEquals(140, ItemBag.money);
        Story.read();
        assertEquals("少年获得经验", GameHost.dialog());
        // 40 exp against the 30 the next level needs: the 人物 page can raise him.
        assertEquals(40, boy.stats[1]);
        assertTrue(boy.stats[1] >= boy.stats[2]);
        Story.read();
        assertEquals("少女学会了吐纳。", GameHost.dialog());
        assertEquals(points + 5, boy.stats[7]);
        assertEquals(3, HeartLoader.getLevel(girl, 1));
        Story.read();
        assertEquals("少年卸下了兵器。", GameHost.dialog());
        assertNull(boy.equipment[0]);
        assertTrue(Equipment.hasEquip(1, 1, (byte) 2));
        Story.read();
        Story.idle();
        // She forgot it again, every heart was reset to level 0, and the equipment bag was emptied.
        for (int i = 0; girl.hearts != null && i < girl.hearts.length; i++) {
            assertNotEquals(1, girl.hearts[i].heartId);
        }
        // The reset reaches the boy as well: his heart 1 is back at level 0.
        assertEquals(0, HeartLoader.getLevel(boy, 1));
        // 吐纳's three levels gave her 30 HP and 6 attack (heart.txt 0,10|2,2); forgetting it took them back.
        assertEquals(girlHp, girl.stats[5]);
        assertEquals(girlAttack, girl.stats[7]);
        assertEquals(0, Equipment.countEquips());
    }
}
