import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the showman's talk stages every presentation command, each seen on the map as it plays. */
public class StagingTest {

    @Test
    public void theShowPlaysEveryStagingCommand() throws Exception {
        GameScene scene = Story.begin();
        Hero showman = scene.findHero((short) 908);
        // Created before the talk starts, so the brief states listed here can be seen as the
        // commands play; check() comes after the script ends.
        Sampler sampler = new Sampler(
                new String[] {"letterbox", "camera on a point", "camera on a hero", "shake", "walk", "disappear", "action",
                    "animation", "emote", "appear", "hidden", "shown", "black", "rest", "night", "field tune"},
                new GameHost.Condition[] {
                    () -> scene.letterbox.running,
                    () -> scene.focusOn && scene.focusMode == 0 && scene.focusX == 240,
                    () -> scene.focusOn && scene.focusMode == 1 && scene.focusHero == showman,
                    () -> scene.shaking,
                    () -> showman.moving,
                    () -> scene.disappearAnim != null,
                    () -> showman.animating,
                    () -> scene.animList != null,
                    () -> scene.spriteLayer.sprites != null && ((RecentListPanel) scene.spriteLayer.sprites[0]).anchor == showman,
                    () -> scene.effectAnim != null,
                    () -> scene.findHero((short) 910) != null && !scene.findHero((short) 910).visible,
                    () -> scene.findHero((short) 910) != null && scene.findHero((short) 910).visible,
                    () -> scene.blackScreen && "夜深了".equals(scene.blackText),
                    () -> scene.resting,
                    () -> ((Number) GameHost.field(scene.weather, "overlayType")).intValue() == 1,
                    () -> "field.mid".equals(Main.musicpath)});
        // Stands next to the showman so that OK talks to him.
        Story.walk(416, 312);
        GameHost.press(GameHost.FIRE);
        // 介绍角色: his face and the text, without a name.
        assertEquals("戏班主，走南闯北。", GameHost.dialog());
        assertEquals("/face/npc.png", GameScreen.instance.dialog.picturePaths[0]);
        // Walked 32 right, faced down, shifted 16 left, then teleported to (300,296).
        assertEquals(300, showman.posX);
        assertEquals(296, showman.posY);
        assertEquals(0, showman.direction);
        // 换动作 is kept for the scene's NPC; the boy that was loaded twice is gone again.
        assertEquals(2, GameSettings.npcActions[0][1]);
        assertNull(scene.findHero((short) 910));
        // One line is read past to reach the closing one.
        Story.read();
        assertEquals("戏演完了。", Story.read());
        Story.idle();
        sampler.check();
        assertFalse(scene.shaking);
        // The night overlay is cleared, and weather type 1 is in place after the show.
        assertEquals(0, ((Number) GameHost.field(scene.weather, "overlayType")).intValue());
        assertEquals(1, scene.weather.weatherType);
        // 背景音乐: the title's tune again.
        assertEquals(GameSettings.backgroundMusic, Main.musicpath);
        // The letterbox closes after the script ends, so it is waited for.
        GameHost.waitFor("the letterbox to close", () -> !scene.letterbox.running);
        // Back on the leader.
        assertFalse(scene.focusOn);
    }
}
