import java.io.File;

import org.microemu.app.Headless;

/** Test helper: starts the real MIDlet once in MicroEmulator's headless host and drives GameScreen's key handlers. */
final class GameHost {
    /** Raw key codes of the emulated phone. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The screen states in the order they were shown since the start, e.g. "2,1,3". */
    static final StringBuffer statesSeen = new StringBuffer();

    /** Where MicroEmulator keeps the record stores: "memory", or "file" under user.home as its window does. */
    private static String rms = "memory";

    /**
     * Returns at once when a MIDlet already runs, so every test in one JVM shares one emulated
     * phone and one game. Synchronized so two callers cannot start two hosts.
     */
    static synchronized void start() throws Exception {
        if (Main.self != null) {
            return;
        }
        // Polls every 2 ms and appends screenState each time it changes. A state shown and left
        // within one poll can be missed. Started before the host so the first states are caught.
        Thread recorder = new Thread() {
            public void run() {
                int last = -1;
                while (true) {
                    if (GameScreen.instance != null && GameScreen.screenState != last) {
                        last = GameScreen.screenState;
                        // Commas go only between entries, so the text never starts with one, as in
                        // "2,1,3".
                        statesSeen.append(statesSeen.length() == 0 ? "" : ",").append(last);
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // Daemon threads, so neither thread keeps the JVM alive after the tests end.
        recorder.setDaemon(true);
        recorder.start();
        Thread host = new Thread() {
            public void run() {
                // The 240x320 size is the frame size that screen() reads. rms is read only when
                // this thread runs, so keepRecordsIn must come before start().
                Headless.main(new String[] {"--resizableDevice", "240", "320", "--usesystemclassloader", "--rms", rms, "Main"});
            }
        };
        host.setDaemon(true);
        host.start();
        // Waits at most 20 s, as every waitFor does.
        waitFor("the MIDlet to start", () -> Main.self != null && GameScreen.instance != null && GameScreen.instance.isShown());
    }

    /** Before start(): keeps the record stores in files under dir, where the program's starts find them. */
    static void keepRecordsIn(File dir) {
        // With "file" record stores, the stores land under dir, so both JVMs given the same dir
        // share records.
        System.setProperty("user.home", dir.getPath());
        rms = "file";
    }

    /** Runs main(dir) of the class in a JVM of its own, as an earlier start of the program, and waits for its end. */
    static void earlierStart(Class<?> main, File dir) throws Exception {
        // Uses the same java binary and class path as this JVM, with AWT headless. The dir is
        // passed as args[0], and the child's output is shown in this test's output.
        Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), main.getName(), dir.getPath()).inheritIO().start();
        // Any exit code but 0, such as the 1 from endEarlierStart, fails the test here.
        if (start.waitFor() != 0) {
            throw new AssertionError("the earlier start failed");
        }
    }

    /** Ends an earlier start run by earlierStart: 0 when its job ran, else the failure is shown. */
    static void endEarlierStart(Throwable failure) {
        if (failure != null) {
            failure.printStackTrace();
        }
        // The exit code is the only thing earlierStart sees: 0 when failure is null, 1 otherwise.
        System.exit(failure == null ? 0 : 1);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms for up to 20 s. A condition that throws ends the wait with its exception.
     * The time is checked only after the condition fails, so a condition that holds late still
     * passes.
     */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the state, pressing nothing, until statesSeen has it too, so a key pressed next cannot hide it. */
    static void waitForState(int state) throws Exception {
        // "(.*,)?" + state matches only when statesSeen ends in that whole entry. For state 1,
        // "2,1" matches and "2,11" does not.
        waitFor("screen state " + state, () -> GameScreen.screenState == state
                && statesSeen.toString().matches("(.*,)?" + state));
    }

    /** Starts the game and answers the music prompt with the given key, which leaves it on the title menu. */
    static StartScene startToTitle(int promptKey) throws Exception {
        start();
        waitForState(1);
        press(promptKey);
        // The title menu is screenState 3 with the options scene in its state 2.
        waitFor("the title menu", () -> GameScreen.screenState == 3 && GameScreen.instance.optionsScreen != null
                && ((Number) field(GameScreen.instance.optionsScreen, "state")).intValue() == 2);
        return GameScreen.instance.optionsScreen;
    }

    /** Moves the title menu to the entry and confirms it. */
    static void choose(StartScene title, int entry) throws Exception {
        // entry must be reachable by DOWN presses alone, as no time limit applies here.
        while (((Number) field(title, "menuIndex")).intValue() != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Starts a new game behind the genuine-copy check, as StartScene does from the title menu when the check passes,
     * and waits for the map.
     */
    static GameScene newGame() throws Exception {
        startToTitle(FIRE);
        // These flags and the call are what StartScene sets and makes once the check passes. Under
        // the emulator the check stops at state 6 instead (see GenuineCopyTest).
        Main.self.isnewGame = true;
        Main.self.startGameTime = System.currentTimeMillis();
        Main.self.newGame();
        waitForState(5);
        return GameScreen.instance.infoScreen;
    }

    /** A new game past its chapter card (skipped with the right soft key), on the map of the first scene. */
    static GameScene newGameOnMap() throws Exception {
        GameScene scene = newGame();
        press(SOFT_RIGHT);
        // loading must also be false, or the map may not yet be ready for keys.
        waitFor("the chapter card to close", () -> scene.chapterScene == null && !scene.loading);
        return scene;
    }

    /** From the title menu of a running game: a new game as StartScene starts it, past its chapter card. */
    static GameScene newGameFromTitle() throws Exception {
        Main.self.isnewGame = true;
        Main.self.newGame();
        waitForState(5);
        GameScene scene = GameScreen.instance.infoScreen;
        // The key waits for the card, so it cannot arrive before the card exists.
        waitFor("the chapter card", () -> scene.chapterScene != null);
        press(SOFT_RIGHT);
        waitFor("the village", () -> scene.chapterScene == null && !scene.loading);
        return scene;
    }

    /** Holds the key until the condition holds, then lets it go. */
    static void hold(int keyCode, String what, Condition until) throws Exception {
        // The key is released in finally even on a timeout, so no held key carries into later
        // steps.
        GameScreen.instance.keyPressed(keyCode);
        try {
            waitFor(what, until);
        } finally {
            GameScreen.instance.keyReleased(keyCode);
        }
    }

    /** One step of the leader on the map: the key is let go as soon as the step has begun, as a short tap. */
    static void step(int keyCode) throws Exception {
        // sceneObjects[0] is the leader, taken before the step so the same object is watched
        // throughout.
        Hero lead = ItemBag.sceneObjects[0];
        // Released as soon as moving turns true, which gives exactly one step.
        hold(keyCode, "the step", () -> lead.moving);
        waitFor("the step's end", () -> !lead.moving);
    }

    /** Continues from the save record, behind the genuine-copy check, as StartScene's load menu does when it passes. */
    static GameScene continueGame(int slot) throws Exception {
        startToTitle(FIRE);
        Main.self.iscontinueGame = true;
        Main.self.loadIndex = (byte) slot;
        Main.self.continueGame();
        waitForState(5);
        return GameScreen.instance.infoScreen;
    }

    /** The pixels (0xRRGGBB) of one frame as GameScreen paints it. */
    static int[] screen() throws Exception {
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(240, 320);
        // paint is protected in Canvas, so it is called through reflection on an image of our own.
        java.lang.reflect.Method paint = GameScreen.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(GameScreen.instance, frame.getGraphics());
        int[] pixels = new int[240 * 320];
        frame.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is dropped so pixels compare equal to plain 0xRRGGBB values in count().
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /** How many pixels of the frame have the colour. */
    static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == rgb) {
                n++;
            }
        }
        return n;
    }

    /** The text of the dialog on the screen, waiting for one to show. */
    static String dialog() throws Exception {
        waitFor("a dialog", () -> GameScreen.instance.dialogShowing);
        String[] lines = (String[]) field(GameScreen.instance.dialog, "lines");
        StringBuffer text = new StringBuffer();
        // When the dialog has no lines, the result is "".
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** Reads a private field of the game's own code, as a tester reads the screen. */
    static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the runtime class itself. For a superclass field, or a
        // static one with owner null, use the three-argument form.
        return field(owner.getClass(), owner, name);
    }

    static Object field(Class<?> declaredIn, Object owner, String name) throws Exception {
        java.lang.reflect.Field f = declaredIn.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        // Like field(owner, name), this sees only fields declared on the runtime class.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** One key press and release, with a few frames in between as a player's finger gives. */
    static void press(int keyCode) throws Exception {
        GameScreen.instance.keyPressed(keyCode);
        Thread.sleep(100);
        GameScreen.instance.keyReleased(keyCode);
        Thread.sleep(100);
    }
}
