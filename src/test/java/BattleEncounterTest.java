import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 3 and 4 of the battles: an encounter in the field, a round, victory; the damage, hit and reward rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEncounterTest {
    /**
     * Shared by the tests, which run in name order, so each test carries on the battle the one
     * before left.
     */
    static GameScene scene;
    static Battle battle;
    static short mapX;

    @Test
    public void a_walkingInTheFieldMeetsItsEnemiesButNotInTheVillage() throws Exception {
        scene = BattleHost.newGame();
        // With every roll 0, three steps in the village still meet no battle; the same dice meet
        // the wolf in the field.
        BattleHost.roll = 0;
        for (int i = 0; i < 3; i++) {
            GameHost.press(GameHost.RIGHT);
        }
        assertNull(scene.battleInfo);
        BattleHost.toField();
        // The hunter (96,120) gives the wolf quest 1000 (kill two).
        BattleHost.roll = 1;
        for (int key : new int[] {GameHost.RIGHT, GameHost.RIGHT, GameHost.UP, GameHost.UP, GameHost.UP, GameHost.UP}) {
            GameHost.press(key);
            // Each press waits for the step to end, so the next key starts a new step and is not
            // lost mid-move.
            GameHost.waitFor("the step", () -> !ItemBag.sceneObjects[0].moving);
        }
        GameHost.press(GameHost.FIRE);
        BattleHost.waitMessage("狼群");
        GameHost.press(GameHost.FIRE);
        BattleHost.waitMessage("加入新任务");
        GameHost.press(GameHost.FIRE);
        // The quest check must wait until the script has finished and its last dialog has closed.
        GameHost.waitFor("the script's end", () -> !scene.scriptRunner.running && !GameScreen.instance.dialogShowing);
        assertTrue(Quest.isAccepted(1000));
        // Back to 0 so the next step meets an enemy, and the enemy count comes out as one.
        BattleHost.roll = 0;
        // The leader's x before the step that meets the wolf; test c expects the return to land
        // within one 16-pixel step of it.
        mapX = ItemBag.sceneObjects[0].posX;
        GameHost.press(GameHost.RIGHT);
        GameHost.waitFor("an encounter", () -> scene.battleInfo != null);
        battle = scene.battleInfo;
        int seen = 0;
        // Samples the loading screen's progress for as long as the battle stays in stage 0; any
        // value above 0 shows the screen was drawn.
        while (battle.stage == 0) {
            LoadingScreen loading = (LoadingScreen) GameHost.field(battle, "loadingView");
            seen = loading != null ? Math.max(seen, loading.progress) : seen;
        }
        assertTrue(seen > 0);
        BattleHost.waitMenu(battle);
        // s2.txt enemy=1: one 野狼 (a roll of 0 gives one enemy) at bpos.txt's enemy amount1, the two heroes at team amount2.
        Hero[] enemies = BattleHost.enemies(battle);
        Hero[] heroes = BattleHost.heroes(battle);
        assertEquals(1, enemies.length);
        assertEquals("野狼", enemies[0].name);
        assertEquals(60, enemies[0].posX);
        assertEquals(200, enemies[0].posY);
        assertEquals(170, heroes[0].posX);
        assertEquals(220, heroes[1].posY);
        assertNotNull(GameHost.field(GameHost.field(battle, "background"), "image"));
        assertEquals("battle.mid", Main.musicpath);
    }

    @Test
    public void b_aRoundPlaysByTheDamageAndHitRules() throws Exception {
        Hero[] heroes = BattleHost.heroes(battle);
        Hero wolf = BattleHost.enemies(battle)[0];
        int hp = heroes[0].stats[3];
        // Both defend: the wolf rolls its skill 劈砍 (chance 20) on hero 0 and pays its qi.
        BattleHost.allDefend(battle);
        GameHost.waitFor("the wolf's skill", () -> heroes[0].stats[3] < hp);
        // Expected damage: the skill's power against hero 0's attribute 3, one hit frame, and the
        // wolf's stats[6] as the critical value.
        assertEquals(hp - BattleHost.hit(SkillData.getSkillPower(wolf, (short) 1), heroes[0].getAttribute((byte) 3), 1, wolf.monster.stats[6]), heroes[0].stats[3]);
        // The wolf's stats[11] ends as its stats[2] less the skill's cost.
        assertEquals(wolf.monster.stats[2] - SkillData.getSkillCost(wolf, (short) 1), wolf.monster.stats[11]);
        GameHost.waitFor("the next round", () -> BattleHost.heroIndex(battle) == 0);
        // Both attack: the faster hero 2 strikes first.
        wolf.monster.stats[10] = 500;
        BattleHost.command(battle, 0);
        GameHost.press(GameHost.FIRE);
        BattleHost.command(battle, 0);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the first blow", () -> wolf.monster.stats[10] < 500);
        // Hero 1 strikes first, so the first loss is its attack against the wolf's stats[4].
        assertEquals(500 - BattleHost.hit(heroes[1].getAttribute((byte) 2), wolf.monster.stats[4], 1, heroes[1].getAttribute((byte) 5)), wolf.monster.stats[10]);
        GameHost.waitFor("the next round", () -> BattleHost.heroIndex(battle) == 0);
        // Hit chance 100 * (10A - D) / 10A + 20: with D = 5A that is 70, so a roll of 70 misses and 69 hits.
        wolf.monster.stats[5] = heroes[1].getAttribute((byte) 4) * 5;
        // Roll 70 is the first miss and 69 the first hit at a 70 hit chance.
        for (int roll = 70; roll >= 69; roll--) {
            BattleHost.roll = roll;
            int before = wolf.monster.stats[10];
            // Hero 0's HP is refilled to its attribute 0 each round, so the wolf's blows cannot
            // end the battle.
            heroes[0].stats[3] = heroes[0].getAttribute((byte) 0);
            BattleHost.command(battle, 3);
            BattleHost.command(battle, 0);
            GameHost.press(GameHost.FIRE);
            GameHost.waitFor("the round to end", () -> BattleHost.heroIndex(battle) == 0);
            // A miss leaves the wolf's HP exactly as it was.
            assertEquals(roll == 70, wolf.monster.stats[10] == before);
        }
    }

    @Test
    public void c_victoryPaysByTheRewardRuleAndGoesBackToTheMap() throws Exception {
        Hero[] heroes = BattleHost.heroes(battle);
        Hero wolf = BattleHost.enemies(battle)[0];
        BattleHost.roll = 0;
        // Nine levels above the heroes: exp and money count one and a half times, then lose a tenth (roll 0).
        wolf.monster.stats[0] = heroes[0].stats[0] + 8;
        // At 1 HP the first landed blow kills the wolf.
        wolf.monster.stats[10] = 1;
        int exp = heroes[1].stats[1];
        int money = ItemBag.money;
        short herbs = ItemManager.countItem(1);
        BattleHost.command(battle, 0);
        GameHost.press(GameHost.FIRE);
        BattleHost.command(battle, 0);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the wolf's death", () -> GameHost.field(battle.turns, "deathAnims") != null);
        BattleHost.waitStage(battle, 4);
        assertTrue(wolf.monster.deathHandled);
        // The wolf quest's first progress row reads {1, 1} after this kill.
        short[][] kills = (short[][]) GameHost.field(ItemBag.acceptedTasks[Quest.indexOfTaskId(ItemBag.acceptedTasks, 1000)], "progress");
        assertArrayEquals(new short[] {1, 1}, kills[0]);
        String panel = BattleHost.panelText(battle);
        // With stats[8] at 20: 20 * 3 / 2 = 30, less 30 / 10 = 3, gives 27 before the multiplier.
        int gain = wolf.monster.stats[8] * 3 / 2;
        gain -= gain / 10;
        assertEquals(exp + gain * Cache.multiplier, heroes[1].stats[1]);
        // Money takes the one-and-a-half factor but loses no tenth.
        assertEquals(money + wolf.monster.stats[9] * 3 / 2 * Cache.multiplier, ItemBag.money);
        assertTrue(panel, panel.contains("战斗胜利") && panel.contains("获得药草") && panel.contains("获得铁矿"));
        assertEquals(herbs + 1, ItemManager.countItem(1));
        assertEquals("village.mid", Main.musicpath);
        BattleHost.close(scene);
        // A won battle leaves battleResult at 1.
        assertEquals(1, scene.scriptRunner.battleResult);
        // Back where the battle began, finishing the step that met the wolf.
        assertTrue(ItemBag.sceneObjects[0].posX >= mapX && ItemBag.sceneObjects[0].posX <= mapX + 16);
        assertEquals("field.mid", Main.musicpath);
    }

    @Test
    public void d_theVictoryPanelClosedAfterItsTuneHasEndedGoesBackToTheMap() throws Exception {
        battle = BattleHost.encounter(scene);
        BattleHost.win(battle);
        // The victory tune plays once; when it has ended, the emulator's player closes itself.
        GameHost.waitFor("the victory tune's end", () -> {
            Player tune = (Player) GameHost.field(Main.musicMaster, "player");
            return tune != null && tune.getState() == Player.CLOSED;
        });
        BattleHost.close(scene);
        // The second wolf completes quest 1000; its message closes with OK.
        assertEquals("有任务完成!", GameHost.dialog());
        GameHost.press(GameHost.FIRE);
        // Roll 1, as on the walk to the hunter in test a, lets the step left pass without a
        // battle.
        BattleHost.roll = 1;
        short x = ItemBag.sceneObjects[0].posX;
        GameHost.step(GameHost.LEFT);
        assertTrue(ItemBag.sceneObjects[0].posX < x);
        assertEquals("field.mid", Main.musicpath);
    }
}
