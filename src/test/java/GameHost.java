import org.microemu.app.Headless;

/** Test helper: starts the real MIDlet once in MicroEmulator's headless host and drives GameScreen's key handlers. */
final class GameHost {
    /** Raw key codes of the emulated phone. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static synchronized void start() throws Exception {
        if (Main.self != null) {
            return;
        }
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--resizableDevice", "240", "320", "--usesystemclassloader", "--rms", "memory", "Main"});
            }
        };
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet to start", () -> Main.self != null && GameScreen.instance != null && GameScreen.instance.isShown());
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the state, pressing nothing. */
    static void waitForState(int state) throws Exception {
        waitFor("screen state " + state, () -> GameScreen.screenState == state);
    }

    /** One key press and release, with a few frames in between as a player's finger gives. */
    static void press(int keyCode) throws Exception {
        GameScreen.instance.keyPressed(keyCode);
        Thread.sleep(100);
        GameScreen.instance.keyReleased(keyCode);
        Thread.sleep(100);
    }
}
