import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 5 of the battles: a wiped party is offered the paid revive; unpaid, the encounter is lost, with its cost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest {
    /**
     * Shared by a_ and b_, which run in name order.
     */
    static GameScene scene;

    /** An encounter whose wolf fells both heroes (set at 1 HP) while they defend; the revive offer opens. */
    static Battle wipe() throws Exception {
        Battle battle = BattleHost.encounter(scene);
        Hero[] heroes = BattleHost.heroes(battle);
        // At 1 HP each wolf blow fells a defending hero.
        heroes[0].stats[3] = heroes[1].stats[3] = 1;
        BattleHost.allDefend(battle);
        GameHost.waitFor("the second round", () -> BattleHost.heroIndex(battle) == 1);
        BattleHost.allDefend(battle);
        GameHost.waitFor("the revive offer", () -> {
            Object screen = scene.cachePanel == null ? null : GameHost.field(scene.cachePanel, "screen");
            String[] lines = screen == null ? null : (String[]) GameHost.field(screen, "lines");
            // The offer counts as open only once the panel text starts with 原地复活 and the purchase
            // state is 4.
            return lines != null && TextUtil.joinText(lines).startsWith("原地复活") && MallTest.purchaseState() == 4;
        });
        return battle;
    }

    @Test
    public void a_unpaidTheEncounterIsLostAndThePartyWakesAtTheRevivePoint() throws Exception {
        scene = BattleHost.newGame();
        BattleHost.toField();
        Hero[] party = ItemBag.sceneObjects;
        // Exp set to 50 so the loss shows: 50 - 20 = 30.
        party[0].stats[1] = party[1].stats[1] = 50;
        Battle battle = wipe();
        MallTest.leaveUnpaid();
        assertNull(scene.cachePanel);
        assertEquals(5, battle.stage);
        // Level 1: money (1 + 1/5) * 10 and exp (1 + 1/2) * 20 each are lost.
        String panel = BattleHost.panelText(battle);
        assertTrue(panel, panel.contains("战斗失败") && panel.contains("损失金钱 10") && panel.contains("少女损失经验20") && panel.contains("回程"));
        // A new game's 100, less the 10 lost.
        assertEquals(90, ItemBag.money);
        assertEquals(30, party[1].stats[1]);
        assertEquals("field.mid", Main.musicpath);
        BattleHost.close(scene);
        // -1 marks a lost encounter.
        assertEquals(-1, scene.scriptRunner.battleResult);
        // gameSet liveBackScene=1, liveBackPos=1: the village's first entry, with full life.
        assertEquals(1, GameSettings.currentSceneId);
        assertEquals(64, party[0].posX);
        assertEquals(party[0].getAttribute((byte) 0), party[0].stats[3]);
        assertEquals(party[1].getAttribute((byte) 0), party[1].stats[3]);
    }

    @Test
    public void b_paidTheWipedPartyFightsOnAtFullLife() throws Exception {
        BattleHost.toField();
        // Paid stays on only inside this try, so other tests see the unpaid path.
        SmsBilling.setPaid(true);
        try {
            Battle battle = wipe();
            // One confirm for each of the purchase's messages.
            while (MallTest.purchaseState() != 7) {
                GameHost.press(GameHost.SOFT_LEFT);
                GameHost.waitFor("the next page", () -> MallTest.purchaseState() == 4 || MallTest.purchaseState() == 7);
            }
            GameHost.press(GameHost.SOFT_RIGHT);
            assertNull(scene.cachePanel);
            GameHost.waitFor("the next round", () -> BattleHost.heroIndex(battle) == 0);
            Hero[] heroes = BattleHost.heroes(battle);
            assertEquals(heroes[1].getAttribute((byte) 0), heroes[1].stats[3]);
            assertEquals(heroes[1].getAttribute((byte) 1), heroes[1].stats[4]);
        } finally {
            SmsBilling.setPaid(false);
        }
    }
}
