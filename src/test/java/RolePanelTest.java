import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * The role panel that the left soft key opens on the map: one test for each of its nine pages, each with a mistake
 * that the page checks. The game is started behind the genuine-copy check; the items a test needs are put in the bag
 * as a chest, a shop or a script would.
 */
public class RolePanelTest {

    /**
     * MIDP key codes for * and #. # steps to the next hero or pet on a page, and * steps back.
     */
    private static final int STAR = 42, POUND = 35;

    /** On the map with no panel and no dialog open; a new game again after a test went back to the title. */
    private static GameScene map() throws Exception {
        // The first test to run starts a new game. Later tests reuse it, unless one left for the
        // title.
        if (Main.self == null) {
            GameHost.newGameOnMap();
        } else if (GameScreen.screenState != 5) {
            // Waits for the title's menu to be ready before starting a game from it.
            GameHost.waitFor("the title menu", () -> GameScreen.screenState == 3 && number(GameScreen.instance.optionsScreen, "state") == 2);
            // isnewGame is set before newGame is called.
            Main.self.isnewGame = true;
            Main.self.newGame();
            GameHost.waitForState(5);
        }
        GameScene scene = GameScreen.instance.infoScreen;
        // OK answers a dialog of type 0 and the right soft key closes anything else. The cap of 20
        // presses makes a stuck screen fail the assert below instead of looping forever.
        for (int i = 0; i < 20 && (GameScreen.instance.dialogShowing || scene.chapterScene != null || scene.panelState != 0); i++) {
            GameHost.press(GameScreen.instance.dialogShowing && type() == 0 ? GameHost.FIRE : GameHost.SOFT_RIGHT);
        }
        // The map may still be loading after the last press.
        GameHost.waitFor("the map", () -> !scene.loading);
        assertEquals(0, scene.panelState);
        return scene;
    }

    /** Opens the panel with the left soft key and page n with the tabs (↑↓, OK). */
    private static SettingsPage open(int n) throws Exception {
        GameScene scene = map();
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(1, scene.panelState);
        // The panel opens on its tabs, so the cast holds until a page is entered.
        PageTabs tabs = (PageTabs) scene.rolePanel.view;
        // Only moves down, so n must be a page the tabs have or this never ends.
        while (tabs.selection != n) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        return scene.rolePanel.view;
    }

    private static int type() throws Exception {
        return ((Number) GameHost.field(GameScreen.instance.dialog, "type")).intValue();
    }

    /** Reads the dialog and answers OK (yes); a timed message is waited out. */
    private static String ok() throws Exception {
        String text = GameHost.dialog();
        // A type 3 dialog goes away by itself. Pressing OK would land on whatever is under it.
        if (type() == 3) {
            GameHost.waitFor("the message to go", () -> !GameScreen.instance.dialogShowing);
        } else {
            GameHost.press(GameHost.FIRE);
        }
        return text;
    }

    /** Reads a yes/no question and answers no. */
    private static String no() throws Exception {
        String text = GameHost.dialog();
        GameHost.press(GameHost.SOFT_RIGHT);
        return text;
    }

    /** The grid in a field of the page, once the page has filled it. */
    private static FoodGrid grid(Object page, String name) throws Exception {
        // A page fills its grids after it opens, so the field and its items can be null at first.
        GameHost.waitFor(name + " filled", () -> GameHost.field(page, name) != null && ((FoodGrid) GameHost.field(page, name)).items != null);
        return (FoodGrid) GameHost.field(page, name);
    }

    /** Moves the grid's selection with key (→ or ↓) or its opposite until the entry with this id is selected. */
    private static void select(Object page, String name, int id, int key) throws Exception {
        FoodGrid grid = grid(page, name);
        int at = 0;
        // If the id is absent, at ends past the last entry. The presses then run out and the
        // assert fails.
        while (at < grid.items.length && grid.items[at].id != id) {
            at++;
        }
        for (int i = 0; i < 40 && grid.selectedIndex != at; i++) {
            // A move toward a higher index uses key. A move back uses the opposite key.
            GameHost.press(grid.selectedIndex < at ? key : key == GameHost.RIGHT ? GameHost.LEFT : GameHost.UP);
        }
        assertEquals(id, grid(page, name).getSelectedItemId());
    }

    /** The text of a panel, its wrapped rows joined, once it holds any. */
    private static String text(TextPanel panel) throws Exception {
        GameHost.waitFor("the text", () -> !panel.hasNoItems());
        Vector rows = (Vector) GameHost.field(panel, "itemContents");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            // Only String rows are joined; other entries in the vector are skipped.
            if (rows.elementAt(i) instanceof String) {
                text.append(rows.elementAt(i));
            }
        }
        return text.toString();
    }

    /** OK opens the page's action menu; the entry in this row is chosen with OK. */
    private static void menu(int row) throws Exception {
        GameHost.press(GameHost.FIRE);
        for (int i = 0; i < row; i++) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
    }

    private static int number(Object owner, String name) throws Exception {
        return ((Number) GameHost.field(owner, name)).intValue();
    }

    @Test
    public void personPageLevelsUpOnlyWithTheExpAndSwitchesHeroes() throws Exception {
        map();
        Hero hero = ItemBag.sceneObjects[0];
        int level = hero.stats[0];
        // One exp short of the next level, so the level-up is refused.
        hero.stats[1] = hero.stats[2] - 1;
        SettingsPage page = open(0);
        assertTrue(page instanceof UpgradeScreen);
        GameHost.press(GameHost.FIRE);
        assertEquals("抱歉，您的经验不足", ok());
        assertEquals(level, hero.stats[0]);

        // Five over what the level needs, so 5 is left after the level-up.
        hero.stats[1] = hero.stats[2] + 5;
        GameHost.press(GameHost.FIRE);
        assertEquals("当前经验符合升级条件，是否升级？", ok());
        assertEquals(level + 1, hero.stats[0]);
        assertEquals(5, hero.stats[1]);
        // The next level needs (level + 10) × (level + 1) × 6, counted from the old level. From
        // level 1 to 2 the new need is 11 × 2 × 6 = 132.
        assertEquals((level + 10) * (level + 1) * 6, hero.stats[2]);
        ok();

        GameHost.press(POUND);
        assertEquals(1, number(page, "heroIndex"));
        GameHost.press(STAR);
        assertEquals(0, number(page, "heroIndex"));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameScreen.instance.infoScreen.rolePanel.view instanceof PageTabs);
    }

    @Test
    public void petPageFeedsFromTheBagAndDiscardsFood() throws Exception {
        map();
        // With none of 307 or 308 left, OK opens no feeding menu.
        ItemManager.removeItem(307, ItemManager.countItem(307));
        ItemManager.removeItem(308, ItemManager.countItem(308));
        SettingsPage page = open(1);
        GameHost.press(GameHost.FIRE);
        assertFalse("nothing to feed with", Draw.menuVisible);

        ItemManager.addItem(307, 5);
        page = open(1);
        // The pet is found by the first hero's id.
        Pet pet = Pet.pets[Pet.indexOfId(ItemBag.sceneObjects[0].id)];
        int hp = pet.stats[0], exp = pet.exp, level = pet.level, attack = pet.stats[1];
        select(page, "feedGrid", 307, GameHost.RIGHT);
        menu(0);
        assertEquals("喂食成功，生命+5，经验+20！", ok());
        assertEquals(hp + 5, pet.stats[0]);
        assertEquals(exp + 20, pet.exp);
        int next = pet.expToNext;
        // Each feed adds 20 exp. It keeps feeding from the 5 bones until the level changes.
        while (pet.level == level) {
            menu(0);
            ok();
        }
        assertEquals(level + 1, pet.level);
        // The exp left over is below the new need, and the need has grown.
        assertTrue(pet.exp < pet.expToNext && pet.expToNext > next);
        // A level-up adds the pet's attackRange entry to its attack.
        assertEquals(attack + Pet.attackRange[Pet.indexOfId(ItemBag.sceneObjects[0].id)], pet.stats[1]);

        int left = ItemManager.countItem(307);
        select(page, "feedGrid", 307, GameHost.RIGHT);
        menu(1);
        assertTrue(Draw.quantityDialogVisible);
        // One press raises the quantity from 1 to 2, matching the "x2" and left − 2 below.
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.FIRE);
        assertEquals("是否丢弃?", ok());
        assertEquals("丢弃肉骨头x2", ok());
        assertEquals(left - 2, ItemManager.countItem(307));

        GameHost.press(POUND);
        assertEquals(1, number(page, "petIndex"));
    }

    @Test
    public void heartPageUpgradesWithExpAndSilverUpToTheLevelCapAndUnlocksSkills() throws Exception {
        map();
        Hero hero = ItemBag.sceneObjects[0];
        // Forgetting and learning again gives heart 31 at level 0, whatever earlier tests did.
        HeartLoader.forget(hero, 31);
        HeartLoader.learn(hero, 31);
        SettingsPage page = open(2);
        select(page, "heartPanel", 31, GameHost.DOWN);
        assertEquals("太极推手", grid(page, "tierPanel").getSelectedLabel());

        // Exp is short and silver is plenty, so the refusal comes from exp alone.
        hero.stats[1] = 0;
        ItemBag.money = 1000;
        GameHost.press(GameHost.FIRE);
        assertEquals("经验不足", ok());
        assertEquals(0, HeartLoader.getLevel(hero, 31));

        hero.stats[1] = 100;
        GameHost.press(GameHost.FIRE);
        assertEquals("心法升级成功！", ok());
        assertEquals(1, HeartLoader.getLevel(hero, 31));
        // Level 1 cost 10 exp and 20 silver: 100 → 90 and 1000 → 980.
        assertEquals(90, hero.stats[1]);
        assertEquals(980, ItemBag.money);
        assertTrue(SkillData.findSkillSlot(hero, 31) >= 0);
        // Skill 32 is not unlocked at heart level 1.
        assertTrue(SkillData.findSkillSlot(hero, 32) < 0);

        GameHost.press(GameHost.RIGHT);
        assertEquals(2, number(page, "mode"));
        String skill = text(grid(page, "tierPanel").detailPanel);
        assertTrue(skill, skill.indexOf("需求：心法太极心法等级达到1") >= 0);
        GameHost.press(GameHost.LEFT);
        assertEquals(1, number(page, "mode"));

        // Set straight to the cap of hero level + 5. The next upgrade is refused, and the level
        // reached unlocks skill 32.
        HeartLoader.setLevel(hero, (short) 31, hero.stats[0] + 5);
        GameHost.press(GameHost.FIRE);
        assertEquals("此心法等级已达当前人物等级的上限(不超过人物等级5级)！", ok());
        assertEquals(hero.stats[0] + 5, HeartLoader.getLevel(hero, 31));
        assertTrue(SkillData.findSkillSlot(hero, 32) >= 0);

        GameHost.press(POUND);
        assertEquals(1, number(page, "heroIndex"));
        assertEquals(ItemBag.sceneObjects[1].hearts[0].heartId, grid(page, "heartPanel").getSelectedItemId());
    }

    @Test
    public void equipmentPageSwapsTakesOffChecksRoleAndLevelAndCountsSuits() throws Exception {
        map();
        Hero hero = ItemBag.sceneObjects[0];
        // Every slot is emptied so slot 0 starts with nothing worn.
        for (int slot = 0; slot < hero.equipment.length; slot++) {
            Equipment.unequip(hero, (byte) slot);
        }
        // 145 is the piece that can't be discarded. The others are for slots 0 to 2 and for
        // discarding.
        int[] ids = {301, 302, 303, 304, 305, 145};
        for (int i = 0; i < ids.length; i++) {
            Equipment.addEquip(ids[i]);
        }
        SettingsPage page = open(3);
        assertEquals(0, number(page, "selectedSlot"));
        GameHost.press(GameHost.FIRE);
        assertEquals(2, number(page, "mode"));

        select(page, "bagList", 302, GameHost.DOWN);
        menu(0);
        // No declines the unlock, which would use up an item, so nothing is worn.
        assertEquals("不满足此装备“等级限制”条件，是否解除此装备限制？(需消耗解限符1个)", no());
        assertNull(hero.equipment[0]);

        select(page, "bagList", 303, GameHost.DOWN);
        menu(0);
        assertEquals("不满足装备“人物限制”条件", ok());
        assertNull(hero.equipment[0]);

        int attack = hero.getAttribute((byte) 2);
        select(page, "bagList", 301, GameHost.DOWN);
        menu(0);
        assertEquals("装备 青锋剑", ok());
        assertEquals(301, hero.equipment[0].itemId);
        // Wearing the sword adds its total value for attribute 2 to the hero's.
        assertEquals(attack + hero.equipment[0].getTotalAttribute((byte) 2), hero.getAttribute((byte) 2));
        assertEquals(1, number(page, "mode"));

        // Swap: the sword goes back to the bag and the other one is worn.
        int woodenSwords = Equipment.countOwned(1), swords = Equipment.countOwned(301);
        menu(0);
        select(page, "bagList", 1, GameHost.DOWN);
        menu(0);
        assertEquals("装备 木剑", ok());
        assertEquals(1, hero.equipment[0].itemId);
        assertEquals(woodenSwords - 1, Equipment.countOwned(1));
        assertEquals(swords + 1, Equipment.countOwned(301));

        menu(1);
        assertNull(hero.equipment[0]);
        assertEquals(woodenSwords, Equipment.countOwned(1));

        // Two pieces of one suit worn give both their suit bonuses.
        for (int slot = 1; slot <= 2; slot++) {
            GameHost.press(GameHost.RIGHT);
            assertEquals(slot, number(page, "selectedSlot"));
            GameHost.press(GameHost.FIRE);
            select(page, "bagList", 303 + slot, GameHost.DOWN);
            menu(0);
            ok();
        }
        // Total minus the piece's own value is the suit bonus: 8 on slot 1 and 40 on slot 2.
        assertEquals(8, hero.equipment[1].getTotalAttribute((byte) 3) - hero.equipment[1].getAttributeValue((byte) 3));
        assertEquals(40, hero.equipment[2].getTotalAttribute((byte) 0) - hero.equipment[2].getAttributeValue((byte) 0));
        assertTrue(hero.equipment[2].describe(hero).indexOf("云纹袍(已装备)") >= 0);

        // The heirloom can't be discarded; another piece can, after a yes.
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.FIRE);
        select(page, "bagList", 145, GameHost.DOWN);
        menu(1);
        assertEquals("无法丢弃此装备", ok());
        assertEquals(1, Equipment.countOwned(145));
        int necklaces = Equipment.countOwned(5);
        select(page, "bagList", 5, GameHost.DOWN);
        menu(1);
        assertEquals("是否丢弃该装备？", ok());
        assertEquals("丢弃木项链", ok());
        assertEquals(necklaces - 1, Equipment.countOwned(5));

        GameHost.press(POUND);
        assertEquals(1, number(page, "heroIndex"));
    }

    @Test
    public void bagPageUsesItemsOnHeroesEquipsDiscardsAndGrowsWithTheBagItem() throws Exception {
        map();
        Hero hero = ItemBag.sceneObjects[0], other = ItemBag.sceneObjects[1];
        HeartLoader.forget(hero, 31);
        int[] ids = {301, 302, 303, 304, 305, 306};
        for (int i = 0; i < ids.length; i++) {
            ItemManager.removeItem(ids[i], ItemManager.countItem(ids[i]));
            // Five of 301 to use and discard, one each of the rest.
            ItemManager.addItem(ids[i], i == 0 ? 5 : 1);
        }
        // Capacity 20 sets the grid size asserted below. Using the bag item 306 raises it to 30.
        ItemBag.bagCapacity = 20;
        ItemBag.bagExpanderId = 0;
        Equipment.addEquip(301);
        Equipment.unequip(hero, (byte) 0);
        SettingsPage page = open(4);
        GameHost.press(GameHost.FIRE);
        assertEquals(2, number(page, "state"));
        assertEquals(20, grid(page, "grid").getItemCount());

        // HP 10 + 80 = 90.
        hero.stats[3] = 10;
        select(page, "grid", 301, GameHost.RIGHT);
        menu(0);
        GameHost.press(GameHost.FIRE);
        assertEquals("少年 生命+80", ok());
        assertEquals(90, hero.stats[3]);
        assertEquals(4, ItemManager.countItem(301));

        // At 0 HP the other hero counts as dead. Healing is refused and the item is kept.
        other.stats[3] = 0;
        menu(0);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals("无效，目标为死亡状态", ok());
        assertEquals(4, ItemManager.countItem(301));
        select(page, "grid", 303, GameHost.RIGHT);
        menu(0);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals("人物复活", ok());
        // Revival gives 30% of max HP, e.g. a max of 200 gives 60.
        assertEquals(other.getAttribute((byte) 0) * 30 / 100, other.stats[3]);

        select(page, "grid", 302, GameHost.RIGHT);
        menu(0);
        GameHost.press(GameHost.FIRE);
        ok();
        // Heals half of max HP, capped at max: HP 90 and max 100 give min(100, 140) = 100.
        assertEquals(Math.min(hero.getAttribute((byte) 0), 90 + hero.getAttribute((byte) 0) * 50 / 100), hero.stats[3]);
        int exp = hero.stats[1];
        select(page, "grid", 304, GameHost.RIGHT);
        menu(0);
        GameHost.press(GameHost.FIRE);
        assertEquals("少年经验+100", ok());
        assertEquals(exp + 100, hero.stats[1]);

        // A heart manual and the bag item are used at once, with no hero to choose.
        select(page, "grid", 305, GameHost.RIGHT);
        menu(0);
        assertEquals("少年 习得心法 太极心法", ok());
        assertEquals(0, HeartLoader.getLevel(hero, 31));
        assertTrue(HeartLoader.indexOfId(31) >= 0 && hero.hearts[hero.hearts.length - 1].heartId == 31);
        select(page, "grid", 306, GameHost.RIGHT);
        menu(0);
        assertEquals("当前包裹空间为30", ok());
        assertEquals(30, ItemBag.bagCapacity);
        GameHost.waitFor("the bigger bag", () -> grid(page, "grid").getItemCount() == 30);

        select(page, "grid", 301, GameHost.RIGHT);
        menu(1);
        assertTrue(Draw.quantityDialogVisible);
        // Two presses make the quantity 3, so 4 − 3 leaves 1.
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.FIRE);
        assertEquals("是否丢弃?", ok());
        assertEquals("丢弃小还丹x3", ok());
        assertEquals(1, ItemManager.countItem(301));

        // Equipment is put on the hero chosen after 装备.
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.DOWN);
        assertEquals(1, number(page, "category"));
        GameHost.press(GameHost.FIRE);
        select(page, "grid", 301, GameHost.RIGHT);
        menu(0);
        GameHost.press(GameHost.FIRE);
        assertEquals("装备 青锋剑", ok());
        assertEquals(301, hero.equipment[0].itemId);

        // A category with nothing in it is refused.
        GameHost.press(GameHost.SOFT_RIGHT);
        // Three steps down from category 1 reach category 4, which is empty here.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        assertEquals(4, number(page, "category"));
        GameHost.press(GameHost.FIRE);
        assertEquals("包中无商城物品", ok());
        assertEquals(1, number(page, "state"));
    }

    @Test
    public void aHeartManualTeachesAHeroWhoForgotEveryHeart() throws Exception {
        map();
        Hero hero = ItemBag.sceneObjects[0];
        // forget leaves hearts null once the last heart is gone; the loop ends only then.
        while (hero.hearts != null) {
            HeartLoader.forget(hero, hero.hearts[0].heartId);
        }
        ItemManager.addItem(305, 1);
        SettingsPage page = open(4);
        GameHost.press(GameHost.FIRE);
        select(page, "grid", 305, GameHost.RIGHT);
        menu(0);
        assertEquals("少年 习得心法 太极心法", ok());
        assertEquals(31, hero.hearts[0].heartId);
    }

    @Test
    public void titlePageIsClosedInTheIntroThenClaimsEquipsAndTakesOffTitles() throws Exception {
        map();
        // During the intro the title page is refused and the panel stays on its tabs.
        BattleData.startIntro();
        open(5);
        assertEquals("抱歉，此功能尚未开启！", ok());
        assertTrue(GameScreen.instance.infoScreen.rolePanel.view instanceof PageTabs);
        BattleData.stopIntro();

        // No titles, silver or exp, so the claim's reward shows as exactly 100 silver and 50 exp.
        ItemBag.ownedTitleIds = null;
        ItemBag.equippedTitle = "";
        ItemBag.money = 0;
        ItemBag.sceneObjects[0].stats[1] = 0;
        // The tabs still select page 5, so OK opens it now that the intro is over.
        GameHost.press(GameHost.FIRE);
        SettingsPage page = GameScreen.instance.infoScreen.rolePanel.view;
        assertEquals("能力称号  新", grid(page, "categoryPanel").items[2].name);
        assertEquals("金钱称号", grid(page, "categoryPanel").items[3].name);

        select(page, "categoryPanel", 3, GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        select(page, "titlePanel", 303, GameHost.DOWN);
        // A title that can't be claimed yet shows no name.
        assertEquals("?????", grid(page, "titlePanel").getSelectedLabel());
        GameHost.press(GameHost.FIRE);
        assertEquals("未达到领取条件，请继续努力！", ok());

        GameHost.press(GameHost.SOFT_RIGHT);
        select(page, "categoryPanel", 2, GameHost.UP);
        GameHost.press(GameHost.FIRE);
        select(page, "titlePanel", 302, GameHost.DOWN);
        assertEquals("初出茅庐(领)", grid(page, "titlePanel").getSelectedLabel());
        String state = text(grid(page, "titlePanel").detailPanel);
        assertTrue(state, state.startsWith("称号状态：可领取"));
        GameHost.press(GameHost.FIRE);
        assertEquals("领取成功，获得称号：初出茅庐", ok());
        assertEquals(100, ItemBag.money);
        assertEquals(50, ItemBag.sceneObjects[0].stats[1]);

        GameHost.press(GameHost.FIRE);
        assertEquals("装备成功", ok());
        assertEquals("初出茅庐", ItemBag.equippedTitle);
        assertEquals(ItemBag.tierColors[1], ItemBag.equippedTitleColor);
        // The list redraws after the dialog, so the label is waited for.
        GameHost.waitFor("the list again", () -> "初出茅庐(装)".equals(grid(page, "titlePanel").getSelectedLabel()));
        GameHost.press(GameHost.FIRE);
        assertEquals("卸下成功", ok());
        assertEquals("", ItemBag.equippedTitle);
    }

    @Test
    public void questPageListsMainAndSideQuestsWithTheirDetails() throws Exception {
        map();
        // With no accepted task there is nothing to open.
        ItemBag.acceptedTasks = null;
        SettingsPage page = open(6);
        GameHost.press(GameHost.FIRE);
        assertEquals("nothing to open", 1, number(page, "state"));

        Quest.acceptTask(301);
        Quest.acceptTask(302);
        // Without item 309, quest 301 is not done; adding one below completes it.
        ItemManager.removeItem(309, ItemManager.countItem(309));
        page = open(6);
        assertEquals(301, grid(page, "listView").getSelectedItemId());
        // The main list holds only 301. Right switches to the side quests, where 302 is.
        assertEquals(1, grid(page, "listView").getItemCount());
        GameHost.press(GameHost.FIRE);
        assertEquals(2, number(page, "state"));
        String details = text((TextPanel) GameHost.field(page, "detailPanel"));
        assertTrue(details, details.indexOf("状态：未完成。") >= 0 && details.indexOf("小还丹 x 2") >= 0 && details.indexOf("银两：50") >= 0);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(1, number(page, "state"));

        GameHost.press(GameHost.RIGHT);
        assertEquals(302, grid(page, "listView").getSelectedItemId());
        GameHost.press(GameHost.LEFT);
        assertEquals(301, grid(page, "listView").getSelectedItemId());
        ItemManager.addItem(309, 1);
        GameHost.press(GameHost.FIRE);
        assertTrue(text((TextPanel) GameHost.field(page, "detailPanel")).indexOf("状态：已完成。") >= 0);
    }

    @Test
    public void craftPageNeedsMaterialsAndExpThenReportsEachUnitAndCanBeStopped() throws Exception {
        map();
        // Materials, crafted items and craft exp are all cleared so the counts below start from
        // zero.
        Buff.consumeStock(301, Buff.countOf(301));
        Buff.consumeStock(302, Buff.countOf(302));
        ItemManager.removeItem(301, ItemManager.countItem(301));
        ItemManager.removeItem(302, ItemManager.countItem(302));
        ItemBag.craftExp = 0;
        SettingsPage page = open(7);
        assertEquals(301, grid(page, "recipeList").getSelectedItemId());
        GameHost.press(GameHost.FIRE);
        assertEquals("材料不足，无法合成!", ok());

        // Recipe 301 uses 2 of material 301, so 7 makes at most 3 units; more right presses stop
        // at 3.
        Buff.addStock(301, 7);
        Buff.addStock(302, 3);
        GameHost.press(GameHost.FIRE);
        assertEquals(2, number(page, "state"));
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        assertEquals("as many as the materials make", 3, number(page, "quantity"));
        GameHost.press(GameHost.LEFT);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        // Two units run one after another. The wait lasts until the last dialog stops and the page
        // is back in state 1.
        GameHost.waitFor("two units", () -> !((Boolean) GameHost.field(Draw.class, null, "dialogRunning")) && number(page, "state") == 1);
        assertEquals("合成成功,合成经验+1,获得“小还丹”", GameHost.field(Draw.class, null, "dialogText"));
        GameHost.press(GameHost.FIRE);
        assertFalse(Draw.dialogShowing);
        assertEquals(2, ItemManager.countItem(301));
        assertEquals(3, Buff.countOf(301));
        // One craft exp per unit made.
        assertEquals(2, ItemBag.craftExp);

        select(page, "recipeList", 302, GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals("合成经验不足，无法合成!", ok());

        // A unit can fail, using up its materials; a running batch stops with the right soft key.
        ItemBag.craftExp = 3;
        Buff.addStock(301, 3);
        Buff.addStock(302, 3);
        java.util.Random random = GameScreen.random;
        // nextInt always returns 100, which makes the unit fail.
        GameScreen.random = new java.util.Random() {
            public int nextInt() {
                return 100;
            }
        };
        try {
            GameHost.press(GameHost.FIRE);
            GameHost.press(GameHost.FIRE);
            GameHost.press(GameHost.FIRE);
            GameHost.waitFor("a failure", () -> "合成失败".equals(GameHost.field(Draw.class, null, "dialogText")));
        } finally {
            // Restored even if the wait fails, so later tests get the real generator.
            GameScreen.random = random;
        }
        GameHost.press(GameHost.FIRE);
        // The failed unit took material 301 from 6 to 3 and made no item 302.
        assertEquals(3, Buff.countOf(301));
        assertEquals(2, Buff.countOf(302));
        assertEquals(0, ItemManager.countItem(302));

        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        // The right soft key stops the batch while it runs.
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the stop", () -> "进度终止".equals(GameHost.field(Draw.class, null, "dialogText")));
        GameHost.press(GameHost.FIRE);
        assertEquals(1, number(page, "state"));
        // The stopped batch used no more of material 301.
        assertEquals(3, Buff.countOf(301));
    }

    @Test
    public void systemPageOpensTheRecordsKeepsOptionsShowsHelpAndLeavesForTheTitle() throws Exception {
        // open calls map, so the game is on the map first.
        SettingsPage page = open(8);
        FoodGrid menu = grid(page, "mainMenu");
        String[] entries = {"储存记录", "读取记录", "游戏设置", "游戏帮助"};
        for (int i = 0; i < entries.length; i++) {
            // Back to the first entry each time, then down to the wanted label.
            select(page, "mainMenu", 0, GameHost.DOWN);
            while (!entries[i].equals(menu.getSelectedLabel())) {
                GameHost.press(GameHost.DOWN);
            }
            GameHost.press(GameHost.FIRE);
            // Each entry's menuState is its row + 2.
            assertEquals(entries[i], i + 2, number(page, "menuState"));
            boolean fast = SettingsPage.speedFast;
            if (i == 2) {
                GameHost.press(GameHost.RIGHT);
                assertEquals(!fast, SettingsPage.speedFast);
            } else if (i == 3) {
                assertEquals("操作说明", grid(page, "helpMenu").getSelectedLabel());
                GameHost.press(GameHost.DOWN);
                GameHost.press(GameHost.FIRE);
                assertEquals(6, number(page, "menuState"));
                assertTrue(text((TextPanel) GameHost.field(page, "helpBox")).indexOf("人物面板中有") >= 0);
                GameHost.press(GameHost.SOFT_RIGHT);
                assertEquals(5, number(page, "menuState"));
            }
            GameHost.press(GameHost.SOFT_RIGHT);
            assertEquals(1, number(page, "menuState"));
            if (i == 2) {
                // Kept for the next start, as the title's options page keeps them.
                SettingsPage.speedFast = fast;
                Config.loadSettings();
                assertEquals(!fast, SettingsPage.speedFast);
                SettingsPage.speedFast = fast;
                Config.saveSettings();
            }
        }
        while (!"离开游戏".equals(menu.getSelectedLabel())) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        assertEquals(3, GameScreen.screenState);
        // The scene is left inactive as well as the screen changed.
        assertFalse(GameScene.active);
        // A new game from the title starts on the map, not on the panel that was left.
        GameHost.waitFor("the title menu", () -> number(GameScreen.instance.optionsScreen, "state") == 2);
        GameScene scene = GameHost.newGameFromTitle();
        // Lets some frames run before checking that no panel came back.
        Thread.sleep(500);
        assertEquals(0, scene.panelState);
    }

    @Test
    public void thePagesOfTheHeroesShowEveryMemberOfTheParty() throws Exception {
        map();
        // 阿福 joins as the story's 加入 has him join.
        RoleManager.addRole(GameData.loadRole(3));
        try {
            assertEquals(3, ItemBag.sceneObjects.length);
            for (int n = 0; n < 4; n++) {
                SettingsPage page = open(n);
                for (int i = 0; i < ItemBag.sceneObjects.length; i++) {
                    // Each hero's page is painted on a 240×320 off-screen image.
                    page.paintContent(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
                    GameHost.press(POUND);
                }
            }
        } finally {
            // Removed even on failure, so other tests see only two heroes.
            RoleManager.removeRole((short) 3);
        }
    }
}
