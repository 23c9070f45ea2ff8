/** Test helper for the story jobs: a new game on the village map, walking, talking and reading dialogs. */
final class Story {

    /**
     * Static helpers only.
     */
    private Story() {
    }

    /** New game behind the genuine-copy check; the chapter card is skipped, so the village map is up. */
    static GameScene begin() throws Exception {
        GameScene scene = GameHost.newGame();
        // The card must exist before SOFT_RIGHT, or the press would be spent on nothing.
        GameHost.waitFor("the chapter card", () -> scene.chapterScene != null);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the village map", () -> scene.chapterScene == null && scene.world != null && !scene.loading);
        return scene;
    }

    static Hero leader() {
        return ItemBag.sceneObjects[0];
    }

    /**
     * Walks the leader with the arrow keys, first up or down to y, then left or right to x. An event that
     * starts on the way stops the leader where he is, and the walk ends there.
     */
    static void walk(int x, int y) throws Exception {
        GameScene scene = GameScreen.instance.infoScreen;
        // The y axis first, then x: visit() depends on this order to stay on row 376 until it is
        // below x.
        while (leader().posY != y && !scene.scriptRunner.running) {
            step(leader().posY < y ? GameHost.DOWN : GameHost.UP);
        }
        while (leader().posX != x && !scene.scriptRunner.running) {
            step(leader().posX < x ? GameHost.RIGHT : GameHost.LEFT);
        }
    }

    /** Walks along the row y=376, then steps up onto the story's event row (y=360) at x. */
    static void visit(int x) throws Exception {
        // Reaching row 376 at the current x first, so the walk along the row never crosses the
        // event row.
        walk(leader().posX, 376);
        walk(x, 376);
        walk(x, 360);
    }

    /** Nothing starts: no script and no dialog a moment later. */
    static void quiet() throws Exception {
        // A fixed pause: a script that starts later than 300 ms is not noticed.
        Thread.sleep(300);
        GameScene scene = GameScreen.instance.infoScreen;
        if (scene.scriptRunner.running || GameScreen.instance.dialogShowing) {
            throw new AssertionError("a script or dialog started");
        }
    }

    private static void step(int key) throws Exception {
        GameScene scene = GameScreen.instance.infoScreen;
        // Each step starts only once the leader can move; a press made earlier would be lost or
        // taken by a dialog.
        GameHost.waitFor("the leader to be free", () -> !scene.scriptRunner.running && !GameScreen.instance.dialogShowing && !leader().moving);
        int x = leader().posX;
        int y = leader().posY;
        // A short tap: the key is let go as soon as the step has begun, so a slow machine does not make it two.
        GameHost.hold(key, "the step to begin", () -> leader().moving || scene.scriptRunner.running);
        // The step ends when a script starts or the leader stops on a new tile.
        GameHost.waitFor("a step", () -> scene.scriptRunner.running || !leader().moving && (leader().posX != x || leader().posY != y));
    }

    /** Reads the dialog and closes it with OK. */
    static String read() throws Exception {
        String text = GameHost.dialog();
        // Kept, to tell the closed dialog from a new one the script may open straight away.
        ScreenState shown = GameScreen.instance.dialog;
        GameHost.press(GameHost.FIRE);
        // The next step may open the next dialog at once.
        GameHost.waitFor("the dialog to close", () -> !GameScreen.instance.dialogShowing || GameScreen.instance.dialog != shown);
        return text;
    }

    /** Waits until no script runs and no dialog shows. */
    static void idle() throws Exception {
        GameScene scene = GameScreen.instance.infoScreen;
        GameHost.waitFor("the script to end", () -> !scene.scriptRunner.running && !GameScreen.instance.dialogShowing);
    }

    static boolean done(int id) {
        return GameEvent.isCompleted(id);
    }
}
