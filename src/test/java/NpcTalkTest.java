import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: OK next to an NPC runs its talk for the story phase, in a dialog with the speaker's name and face. */
public class NpcTalkTest {

    @Test
    public void talkFollowsThePhaseAndTheMessageSpeed() throws Exception {
        GameScene scene = Story.begin();
        // The spot from which NPC 901 becomes the selected hero.
        Story.walk(32, 328);
        assertSame(scene.findHero((short) 901), scene.selectedHero);
        GameHost.press(GameHost.FIRE);
        // Phase 1 has no group of its own: the phase-less group runs.
        assertEquals("阿婆：孩子，村外不太平。", GameHost.dialog());
        assertEquals("/face/npc.png", GameScreen.instance.dialog.picturePaths[0]);
        Story.read();
        assertEquals("少年：知道了，阿婆。", GameHost.dialog());
        assertEquals("/face/hero.png", GameScreen.instance.dialog.picturePaths[0]);
        Story.read();
        Story.idle();
        // The group ended with 换阶段 3, so now the phase-3 group runs.
        assertEquals(3, GameSettings.currentPhase);
        GameHost.press(GameHost.FIRE);
        assertEquals("阿婆：你已经长大了。", Story.read());
        Story.idle();
        // With the fast message speed the dialog closes by itself.
        SettingsPage.speedFast = true;
        GameHost.press(GameHost.FIRE);
        assertEquals("阿婆：你已经长大了。", GameHost.dialog());
        GameHost.waitFor("the dialog to close by itself", () -> !GameScreen.instance.dialogShowing);
        Story.idle();
    }
}
