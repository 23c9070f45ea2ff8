import static org.junit.Assert.*;

import org.junit.Test;

/** New game, started behind the genuine-copy check, opens the first scene with the party of team.txt. */
public class NewGameMapTest {

    @Test
    public void newGameShowsTheChapterCardThenTheVillage() throws Exception {
        GameScene scene = GameHost.newGame();
        // gameSet.txt: default=1,1 and defaultChapter=1.
        assertTrue(scene.chapterScene instanceof ChapterScene);
        assertEquals("start.mid", Main.musicpath);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the chapter card to close", () -> scene.chapterScene == null);
        // The card's nextScene opens scene 1 at entry 1, with the scene's tune (scene.txt music column, gameSet music list).
        assertEquals("village.mid", Main.musicpath);
        assertEquals(1, GameSettings.currentSceneId);
        assertNotNull(scene.world.mapImage);
        assertEquals(480, scene.world.mapImage.getWidth());
        // team.txt roles 1 and 2 on the entry of sceneChange.txt's S1P row 1, and the three NPCs of s1.txt.
        assertEquals(2, ItemBag.sceneObjects.length);
        assertEquals(1, ItemBag.sceneObjects[0].id);
        assertEquals(2, ItemBag.sceneObjects[1].id);
        assertEquals(64, ItemBag.sceneObjects[0].posX);
        assertEquals(200, ItemBag.sceneObjects[0].posY);
        assertEquals(3, ItemBag.sceneObjects[0].direction);
        assertTrue(scene.world.sprites.length >= 5);
        assertNotNull(scene.findHero((short) 11));
        assertEquals(5, GameScreen.screenState);
        // A chapter titled by a picture shows its text and its 跳过 prompt too, not only its black ground.
        GameEvent card = new GameEvent();
        // A one-line script: 章节 with argument 3.
        card.script = new String[][] {{"章节", "3"}};
        scene.scriptRunner.startEvent(card);
        GameHost.waitFor("the chapter card", () -> scene.chapterScene != null);
        // Fewer than all 240*320 pixels black means something besides the black ground is drawn.
        assertTrue(GameHost.count(GameHost.screen(), 0) < 240 * 320);
    }
}
