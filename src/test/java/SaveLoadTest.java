import static org.junit.Assert.*;

import org.junit.Test;

/** 系统 on the role panel: 储存记录 writes a manual slot, 读取记录 puts the game back as it was saved. */
public class SaveLoadTest {

    /** Opens the role panel on the map and its 系统 page. */
    static MainMenuScreen systemPage(GameScene scene) throws Exception {
        GameHost.press(GameHost.SOFT_LEFT);
        PageTabs tabs = (PageTabs) scene.rolePanel.view;
        while (tabs.selection != 8) {
            GameHost.press(GameHost.UP);
        }
        GameHost.press(GameHost.FIRE);
        return (MainMenuScreen) scene.rolePanel.view;
    }

    /**
     * menuState is read by name; in this test 2 is the save slot list and 3 the load slot list.
     */
    static int menuState(MainMenuScreen page) throws Exception {
        return ((Number) GameHost.field(page, "menuState")).intValue();
    }

    /** A saved piece whose id the equipment table no longer holds is dropped, and what was saved after it still reads. */
    @Test
    public void aPieceGoneFromTheTableIsReadPast() throws Exception {
        Equipment gone = new Equipment();
        gone.itemId = 999;
        gone.name = "旧剑";
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        Equipment.save(out, gone);
        // A short written after the piece: reading it back as 77 shows that load used up exactly
        // the piece's bytes, even though it returned null.
        out.writeShort(77);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        assertNull(Equipment.load(in));
        assertEquals(77, in.readShort());
    }

    @Test
    public void aSaveAChangeAndALoadThatUndoesIt() throws Exception {
        GameScene scene = GameHost.newGameOnMap();
        // Moves the leader, so the position checked after the load is the one the save recorded.
        for (int i = 0; i < 4; i++) {
            GameHost.press(GameHost.RIGHT);
        }
        Hero leader = ItemBag.sceneObjects[0];
        // Each value set here is changed again after the save, so the asserts after the load can
        // only pass if the save stored it.
        leader.stats[3] -= 20;
        ItemBag.money = 77;
        GameSettings.currentPhase = 3;
        GameEvent.markCompleted(7);
        Pet.pets[0].level = 4;
        short x = leader.posX, y = leader.posY;
        int hp = leader.stats[3];

        MainMenuScreen page = systemPage(scene);
        GameHost.press(GameHost.FIRE);
        assertEquals(2, menuState(page));
        // Slot 0 is empty before the first save, so the first FIRE on it saves without asking.
        assertNull(SaveManager.slotInfo[0]);
        GameHost.press(GameHost.FIRE);
        assertEquals("小村", SaveManager.slotInfo[0][1]);
        // Calendar field 1 is YEAR: the slot's first entry begins with the current year.
        assertTrue(SaveManager.slotInfo[0][0].startsWith(String.valueOf(java.util.Calendar.getInstance().get(1))));
        assertTrue(GameScreen.instance.dialogShowing);
        GameHost.press(GameHost.FIRE);
        // A full slot asks first: no keeps it, yes writes over it.
        ItemBag.money = 78;
        GameHost.press(GameHost.FIRE);
        assertTrue(GameScreen.instance.dialogShowing);
        // The right soft key answers no; the next two FIREs select the slot again and answer yes.
        GameHost.press(GameHost.SOFT_RIGHT);
        assertFalse(GameScreen.instance.dialogShowing);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameScreen.instance.dialogShowing);
        GameHost.press(GameHost.FIRE);

        // Changes: spend money, use an item, story phase and flag, pet, worn equipment, heart, go to the field.
        ItemBag.money -= 50;
        GameSettings.currentPhase = 4;
        GameEvent.clearCompleted(7);
        Pet.pets[0].level = 5;
        short worn = leader.equipment[0].itemId;
        leader.equipment[0] = null;
        leader.hearts[0].level++;
        ItemManager.useItem(leader, 1);
        // Used and removed, so the bag's count of item 1 drops, and the load must bring back 3.
        ItemManager.removeItem(1, 1);
        GameHost.waitFor("the heal message to close", () -> !GameScreen.instance.dialogShowing);
        SceneData.changeScene((short) 2, (byte) 1);
        assertEquals(2, GameSettings.currentSceneId);

        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(3, menuState(page));
        // An empty slot says so and changes nothing.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(2, GameSettings.currentSceneId);
        assertEquals(28, ItemBag.money);
        assertTrue(GameScreen.instance.dialogShowing);
        GameHost.waitFor("the empty-slot message to close", () -> !GameScreen.instance.dialogShowing);
        // Back up to slot 0, the one that was saved.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the saved game", () -> GameScreen.screenState == 5 && scene.world != null && !scene.loading);
        // Read again, since the load fills sceneObjects anew.
        leader = ItemBag.sceneObjects[0];
        assertEquals(1, GameSettings.currentSceneId);
        assertEquals(x, leader.posX);
        assertEquals(y, leader.posY);
        assertEquals(78, ItemBag.money);
        assertEquals(hp, leader.stats[3]);
        assertEquals(3, ItemBag.itemBag[0][1]);
        assertEquals(2, ItemBag.sceneObjects.length);
        assertEquals(3, GameSettings.currentPhase);
        assertTrue(GameEvent.isCompleted(7));
        assertEquals(4, Pet.pets[0].level);
        assertEquals(worn, leader.equipment[0].itemId);
        assertEquals(1, leader.hearts[0].level);
        // Panel state 0: the role panel is closed once the load has finished.
        assertEquals(0, scene.panelState);
    }
}
