import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * One start of the program, with the records on disk, auto-saves through the script command 储存进度 and saves slot 1
 * from the 系统 page after a change; the next start continues the auto-save from the title's slot list.
 */
public class ContinueTest {

    /** The earlier start: 109 silver, the auto-save beside the NPC whose menu saves, then 9 silver into slot 1. */
    public static final class EarlierStart {
        public static void main(String[] args) {
            // Any failure is caught and handed on, so the earlier start always reaches
            // endEarlierStart.
            Throwable failure = null;
            try {
                GameHost.keepRecordsIn(new File(args[0]));
                GameScene scene = Story.begin();
                ItemBag.money = 109;
                Story.walk(464, 328);
                GameHost.press(GameHost.FIRE);
                GameHost.waitFor("the choice menu", () -> scene.menuActive);
                // Seven presses down reach the menu's save option.
                for (int i = 0; i < 7; i++) {
                    GameHost.press(GameHost.DOWN);
                }
                GameHost.press(GameHost.FIRE);
                assertEquals("存储完成，已为您保存到自动档!", Story.read());
                Story.idle();
                ItemBag.money = 9;
                SaveLoadTest.systemPage(scene);
                // The first OK picks the save entry, the second picks slot 1.
                GameHost.press(GameHost.FIRE);
                GameHost.press(GameHost.FIRE);
                assertEquals("存储完成，已保存到第 1 个记录!", Story.read());
            } catch (Throwable e) {
                failure = e;
            }
            GameHost.endEarlierStart(failure);
        }
    }

    @Test
    public void theNextStartContinuesTheAutoSaveFromTheTitle() throws Exception {
        // A fresh directory under target, so each run starts with no records.
        File dir = Files.createTempDirectory(Paths.get("target"), "rms").toFile();
        GameHost.earlierStart(EarlierStart.class, dir);
        GameHost.keepRecordsIn(dir);
        StartScene title = GameHost.startToTitle(GameHost.FIRE);
        // Continue, behind the genuine-copy check: what StartScene does when the check passes.
        while (((Number) GameHost.field(title, "menuIndex")).intValue() != 1) {
            GameHost.press(GameHost.DOWN);
        }
        // Done by hand because the genuine-copy check is not run here.
        SaveManager.loadAllSlots();
        GameHost.setField(title, "state", (byte) 3);
        // Index 0 holds record 1 and index 2 the auto-save, the one that loads with 109 silver;
        // index 1 is empty.
        assertEquals("小村", SaveManager.slotInfo[0][1]);
        assertNull(SaveManager.slotInfo[1]);
        assertEquals("小村", SaveManager.slotInfo[2][1]);
        // An empty slot says so and stays on the list.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameScreen.instance.dialogShowing);
        // Picking an empty slot keeps the title screen in state 3.
        assertEquals(3, GameScreen.screenState);
        GameHost.waitFor("the empty-slot message to close", () -> !GameScreen.instance.dialogShowing);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForState(5);
        GameScene scene = GameScreen.instance.infoScreen;
        assertEquals(1, GameSettings.currentSceneId);
        assertEquals(109, ItemBag.money);
        // The auto-save keeps the spot where it was made.
        assertEquals(464, ItemBag.sceneObjects[0].posX);
        assertEquals(328, ItemBag.sceneObjects[0].posY);
        assertNotNull(scene.world.mapImage);
    }
}
