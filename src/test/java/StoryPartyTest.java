import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: a villager joins and leaves the party; the elder's talk runs the chapter, phase, flight, revive and scene commands. */
public class StoryPartyTest {

    @Test
    public void theStoryMovesThePartyOn() throws Exception {
        GameScene scene = Story.begin();
        // 加入 for the hunter, who is not in the village: no one joins, and the script runs on without an error.
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stderr = System.err;
        System.setErr(new java.io.PrintStream(err, true));
        GameEvent join = new GameEvent();
        // The 完成事件 after 加入 marks event 9601, which shows that the script ran past the failed
        // join.
        join.script = new String[][] {{"加入", "14", "0", "16"}, {"完成事件", "9601"}};
        scene.scriptRunner.startEvent(join);
        Story.idle();
        System.setErr(stderr);
        assertTrue(Story.done(9601));
        assertFalse(err.toString(), err.toString().contains("EventRunner"));
        assertEquals(2, ItemBag.sceneObjects.length);
        // Stands by 阿福 and talks to him.
        Story.walk(288, 328);
        GameHost.press(GameHost.FIRE);
        assertEquals("阿福：带上我吧！", Story.read());
        Story.idle();
        // He walked up, joined the party and was renamed.
        assertEquals(3, ItemBag.sceneObjects.length);
        Hero fu = ItemBag.sceneObjects[2];
        assertEquals(3, fu.id);
        assertEquals("福哥", GameData.roleNames[GameData.findRoleIndex((short) 3)]);
        // A marked value, to show later that he keeps his own stats on leaving.
        fu.stats[1] = 77;
        // Back in the village later, he is in the party only, not also at his old spot.
        SceneData.changeScene((short) 1, (byte) 1);
        GameHost.waitFor("the village again", () -> !scene.loading && !scene.scriptRunner.running);
        int found = 0;
        for (int i = 0; i < scene.world.sprites.length; i++) {
            found += scene.world.sprites[i].id == 3 ? 1 : 0;
        }
        assertEquals(1, found);
        // He walks in the trail.
        Story.walk(352, 328);
        GameHost.waitFor("him to catch up", () -> !fu.moving);
        assertTrue(fu.posY > 200);

        Hero girl = ItemBag.sceneObjects[1];
        // The girl at 0 HP: the revive in the elder's talk must bring her back to attribute 0.
        girl.stats[3] = 0;
        // The village map image is kept, so a different map loaded under scene id 1 can be told
        // apart.
        javax.microedition.lcdui.Image village = scene.world.mapImage;
        Sampler sampler = new Sampler(new String[] {"intro", "flying", "other map"}, new GameHost.Condition[] {
            () -> BattleData.modeActive,
            () -> GameScene.aerial && Story.leader().mode == 1,
            () -> GameSettings.currentSceneId == 1 && scene.world.mapImage != village});
        // OK next to the elder starts his talk.
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the chapter card", () -> scene.chapterScene != null);
        // The card is skippable.
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals("阿福留在了村里。", GameHost.dialog());
        assertEquals(4, GameSettings.currentPhase);
        // He left: an NPC on the map again, keeping what he had.
        assertEquals(2, ItemBag.sceneObjects.length);
        assertSame(fu, scene.findHero((short) 3));
        assertEquals(2, fu.heroType);
        assertEquals(77, fu.stats[1]);
        Story.read();
        Story.idle();
        sampler.check();
        assertFalse(GameScene.aerial);
        assertFalse(BattleData.modeActive);
        assertEquals(girl.getAttribute((byte) 0), girl.stats[3]);
        // The revive return point set by the talk: scene 2, position 1.
        assertEquals(2, GameSettings.liveBackScene);
        assertEquals(1, GameSettings.liveBackPos);
        // 换场景 2 1: the field at its entry.
        assertEquals(2, GameSettings.currentSceneId);
        assertEquals(48, Story.leader().posX);
    }
}
