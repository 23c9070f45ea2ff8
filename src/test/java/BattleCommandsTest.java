import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 2 of the battles: each living hero's commands (skill, item, defend, auto, flee) and the flee rule. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandsTest {
    /**
     * Shared by the tests, which run in name order and build on the battle made in a_. A single
     * test run alone has no battle.
     */
    static GameScene scene;
    static Battle battle;
    static Hero[] heroes;
    static Hero wolf;

    /** Chooses row n of the skill or item list, then the target (an index into the choices) unless the skill hits all. */
    static void fromList(int command, int row, int target) throws Exception {
        BattleHost.command(battle, command);
        for (int i = 0; i < row; i++) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        for (int i = 0; i < target; i++) {
            GameHost.press(GameHost.DOWN);
        }
        // A negative target marks a skill that hits all, so there is no second confirm.
        if (target >= 0) {
            GameHost.press(GameHost.FIRE);
        }
    }

    static void nextRound() throws Exception {
        GameHost.waitFor("the next round", () -> BattleHost.heroIndex(battle) == 0);
    }

    @Test
    public void a_skillsSpendQiAndFailWithoutIt() throws Exception {
        scene = BattleHost.newGame();
        BattleHost.toField();
        battle = BattleHost.encounter(scene);
        heroes = BattleHost.heroes(battle);
        wolf = BattleHost.enemies(battle)[0];
        // A wolf that lasts and strikes for 1 without skills.
        wolf.monster.stats[1] = wolf.monster.stats[10] = 5000;
        wolf.monster.stats[3] = wolf.monster.stats[11] = 0;
        int qi0 = heroes[0].stats[4];
        int qi1 = heroes[1].stats[4];
        // 少年: 劈砍 on the wolf; 少女: 横扫 (row 2 of 回春, 横扫, 壮气, 铁布衫) on all enemies, no target to choose.
        fromList(1, 0, 0);
        fromList(1, 1, -1);
        // Waits until the qi is spent and the wolf is hit, so the round has really run.
        GameHost.waitFor("both skills", () -> heroes[0].stats[4] < qi0 && wolf.monster.stats[10] < 5000);
        nextRound();
        assertEquals(qi0 - SkillData.getSkillCost(heroes[0], (short) 1), heroes[0].stats[4]);
        assertEquals(qi1 - SkillData.getSkillCost(heroes[1], (short) 101), heroes[1].stats[4]);
        heroes[1].stats[4] = 0;
        // Hero 0 takes command 3, so the skill on the next line is hero 1's.
        BattleHost.command(battle, 3);
        fromList(1, 0, 0);
        BattleHost.waitMessage("气不足，使用技能失败");
        nextRound();
        // A failed skill costs no qi.
        assertEquals(0, heroes[1].stats[4]);
    }

    @Test
    public void b_healAndBuffsForThreeTurns() throws Exception {
        // Refills hero 1's qi so its skills can run again.
        heroes[1].stats[4] = heroes[1].getAttribute((byte) 1);
        heroes[0].stats[3] = 50;
        int heal = SkillData.getSkillPower(heroes[1], (short) 100);
        BattleHost.command(battle, 3);
        fromList(1, 0, 0);
        nextRound();
        // Healed before the wolf's blow of 1.
        assertEquals(Math.min(heroes[0].getAttribute((byte) 0), 50 + heal) - 1, heroes[0].stats[3]);
        int attack = heroes[0].getAttribute((byte) 2);
        BattleHost.command(battle, 3);
        fromList(1, 2, 0);
        nextRound();
        assertEquals(attack + SkillData.getSkillPower(heroes[1], (short) 102), heroes[0].getAttribute((byte) 2));
        // Two turns are left after this round. Two rounds of defending then clear buffTurns to
        // null and restore attack.
        assertEquals(2, heroes[0].buffTurns[2]);
        BattleHost.allDefend(battle);
        nextRound();
        BattleHost.allDefend(battle);
        nextRound();
        assertNull(heroes[0].buffTurns);
        assertEquals(attack, heroes[0].getAttribute((byte) 2));
    }

    @Test
    public void c_itemsFromTheBagOnAHero() throws Exception {
        short herbs = ItemManager.countItem(1);
        heroes[0].stats[3] = 20;
        fromList(2, 0, 0);
        BattleHost.command(battle, 3);
        nextRound();
        // 50 from the herb, less the wolf's blow of 1.
        assertEquals(20 + 50 - 1, heroes[0].stats[3]);
        assertEquals(herbs - 1, ItemManager.countItem(1));
        // On a fallen hero the herb does nothing and stays in the bag.
        heroes[1].stats[3] = 0;
        fromList(2, 0, 1);
        BattleHost.waitMessage("无效，目标为死亡状态");
        nextRound();
        assertEquals(herbs - 1, ItemManager.countItem(1));
        // Restores hero 1's life for the tests that follow.
        heroes[1].stats[3] = heroes[1].getAttribute((byte) 0);
    }

    @Test
    public void d_autoFightsUntilAKeyIsPressed() throws Exception {
        BattleHost.command(battle, 5);
        assertTrue(battle.autoBattle);
        int hp = wolf.monster.stats[10];
        // Two rounds pass with no command menu.
        GameHost.waitFor("two rounds of blows", () -> wolf.monster.stats[10] <= hp - 4);
        // -1 means no hero's command menu is open while auto runs.
        assertEquals(-1, BattleHost.heroIndex(battle));
        GameHost.press(GameHost.RIGHT);
        assertFalse(battle.autoBattle);
        nextRound();
    }

    @Test
    public void e_fleeByTheSpeedRule() throws Exception {
        // Chance = average hero speed * 100 / (that + average enemy speed), within 20..100; a roll above it fails.
        int speed = (heroes[0].getAttribute((byte) 6) + heroes[1].getAttribute((byte) 6)) / 2;
        int chance = speed * 100 / (speed + wolf.monster.stats[7]);
        // Integer division, e.g. speed 11 and wolf 9 give 55. A roll of 56 fails and a roll of 55
        // escapes, so the boundary counts as success.
        BattleHost.roll = chance + 1;
        BattleHost.command(battle, 3);
        BattleHost.command(battle, 4);
        BattleHost.waitMessage("逃跑失败");
        nextRound();
        assertSame(battle, scene.battleInfo);
        BattleHost.roll = chance;
        BattleHost.command(battle, 3);
        BattleHost.command(battle, 4);
        BattleHost.waitMessage("逃跑成功");
        assertNull(scene.battleInfo);
        assertEquals(0, scene.scriptRunner.battleResult);
    }
}
