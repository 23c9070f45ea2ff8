import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6 of the battles: the field's NPCs 100-102 start 战斗, 剧情战斗 and 必败战斗, and 战斗结果 branches on the result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptBattleTest {
    static GameScene scene;

    /**
     * Each step is waited out before the next press, so presses do not merge into one longer walk.
     */
    static void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            GameHost.press(key);
            GameHost.waitFor("the step", () -> !ItemBag.sceneObjects[0].moving);
        }
    }

    /** Talks to the NPC beside the leader, closes its first line and waits for the battle's command menu. */
    static Battle talkIntoBattle() throws Exception {
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the NPC's line", () -> GameScreen.instance.dialogShowing);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the script's battle", () -> scene.battleInfo != null);
        Battle battle = scene.battleInfo;
        BattleHost.waitMenu(battle);
        return battle;
    }

    /**
     * Closes the battle panel, then expects the script's line after the battle, closes it and
     * waits for the script to finish.
     */
    static void closeAndExpectLine(String line) throws Exception {
        BattleHost.close(scene);
        BattleHost.waitMessage(line);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the script's end", () -> !scene.scriptRunner.running);
    }

    @Test
    public void a_battleWithListedEnemiesCannotBeFledAndItsWinBranches() throws Exception {
        // Only this first test starts a game; the later ones go on from it.
        scene = BattleHost.newGame();
        BattleHost.toField();
        // No encounters on the way (a roll of 1).
        BattleHost.roll = 1;
        walk(GameHost.RIGHT, 6);
        Battle battle = talkIntoBattle();
        assertEquals("山贼", BattleHost.enemies(battle)[0].name);
        // Fleeing a battle of listed enemies fails, and the round comes back to the first hero.
        BattleHost.command(battle, 3);
        BattleHost.command(battle, 4);
        BattleHost.waitMessage("逃跑失败");
        GameHost.waitFor("the next round", () -> BattleHost.heroIndex(battle) == 0);
        int exp = ItemBag.sceneObjects[0].stats[1];
        // A full equipment bag gets its warning instead of an equipment roll.
        byte room = ItemBag.bagCapacity;
        ItemBag.bagCapacity = (byte) Equipment.countEquips();
        BattleHost.win(battle);
        String panel = BattleHost.panelText(battle);
        ItemBag.bagCapacity = room;
        assertTrue(panel, panel.contains("获得经验") && panel.contains("包裹中装备格子不够，请及时清理"));
        assertTrue(ItemBag.sceneObjects[0].stats[1] > exp);
        closeAndExpectLine("好汉饶命！");
        // A win sets the script's battle result to 1.
        assertEquals(1, scene.scriptRunner.battleResult);
    }

    @Test
    public void b_storyBattleGivesNoReward() throws Exception {
        walk(GameHost.UP, 4);
        Battle battle = talkIntoBattle();
        int exp = ItemBag.sceneObjects[0].stats[1];
        int money = ItemBag.money;
        BattleHost.win(battle);
        assertEquals("[战斗胜利]", BattleHost.panelText(battle));
        assertEquals(exp, ItemBag.sceneObjects[0].stats[1]);
        assertEquals(money, ItemBag.money);
        closeAndExpectLine("好功夫！");
    }

    @Test
    public void c_mustLoseBattleEndsWithoutCostAndTheStoryGoesOn() throws Exception {
        walk(GameHost.DOWN, 8);
        Battle battle = talkIntoBattle();
        int money = ItemBag.money;
        BattleHost.allDefend(battle);
        // The battle may already have ended in the first round, so stage 5 also ends the wait.
        GameHost.waitFor("the second round", () -> BattleHost.heroIndex(battle) >= 0 || battle.stage == 5);
        BattleHost.allDefend(battle);
        // No revive offer: the defeat panel at once, with nothing lost, and the party stays in the field.
        BattleHost.waitStage(battle, 5);
        assertNull(scene.cachePanel);
        assertEquals("[战斗结束]", BattleHost.panelText(battle));
        BattleHost.close(scene);
        // A lost battle sets the result to -1.
        assertEquals(-1, scene.scriptRunner.battleResult);
        BattleHost.waitMessage("知道厉害了吧，快滚！");
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the script's end", () -> !scene.scriptRunner.running);
        assertEquals(money, ItemBag.money);
        assertEquals(2, GameSettings.currentSceneId);
        // The second hero's HP is back at attribute 0.
        assertEquals(ItemBag.sceneObjects[1].getAttribute((byte) 0), ItemBag.sceneObjects[1].stats[3]);
    }

    /** A script's 战斗 and the line after it, with the dialog that line shows closed. */
    static void script(String[] battle) throws Exception {
        // A dialog row after the battle row: seeing "完" proves the script went past the battle.
        GameEvent event = new GameEvent();
        event.script = new String[][] {battle, {"对话", "0", "完"}};
        scene.scriptRunner.startEvent(event);
        BattleHost.waitMessage("完");
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the script's end", () -> !scene.scriptRunner.running);
    }

    @Test
    public void d_aBattleWithNoEnemyToFightEndsAndTheScriptGoesOn() throws Exception {
        // The village has no enemy group, so 战斗 with no id has nothing to roll from.
        synchronized (GameScreen.instance) {
            SceneData.changeScene((short) 1, (byte) 2);
        }
        Story.idle();
        script(new String[] {"战斗"});
        assertNull(scene.battleInfo);
        // With no battle, the result is 0.
        assertEquals(0, scene.scriptRunner.battleResult);
    }

    @Test
    public void e_anEnemyIdNotInTheTableLeavesTheGroup() throws Exception {
        GameEvent event = new GameEvent();
        // Enemy 1 and enemy 999: only the first one is found, so the group has one enemy.
        event.script = new String[][] {{"战斗", "1", "999"}};
        scene.scriptRunner.startEvent(event);
        GameHost.waitFor("the script's battle", () -> scene.battleInfo != null);
        Battle battle = scene.battleInfo;
        BattleHost.waitMenu(battle);
        assertEquals(1, BattleHost.enemies(battle).length);
        BattleHost.win(battle);
        BattleHost.close(scene);
        // 999 alone leaves an empty group, and no battle starts.
        script(new String[] {"战斗", "999"});
        assertNull(scene.battleInfo);
    }
}
