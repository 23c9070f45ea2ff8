import java.util.HashSet;
import java.util.Set;

/** Test helper: notes, every few milliseconds, which of the named conditions held at some moment. */
final class Sampler extends Thread {

    private final String[] names;
    private final GameHost.Condition[] conditions;
    final Set<String> seen = new HashSet<String>();

    Sampler(String[] names, GameHost.Condition[] conditions) {
        this.names = names;
        this.conditions = conditions;
        // Daemon, so the endless loop doesn't keep the JVM alive after the tests.
        setDaemon(true);
        start();
    }

    public void run() {
        while (true) {
            for (int i = 0; i < names.length; i++) {
                try {
                    // A condition can throw while the game is between frames; that sample is
                    // skipped.
                    if (conditions[i].holds()) {
                        // check reads seen from the test thread.
                        synchronized (seen) {
                            seen.add(names[i]);
                        }
                    }
                } catch (Exception e) {
                    // a frame in between: try again
                }
            }
            try {
                // A condition that held for under about 3 ms can be missed.
                Thread.sleep(3);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Fails naming each condition that never held. */
    void check() {
        StringBuffer missing = new StringBuffer();
        synchronized (seen) {
            for (int i = 0; i < names.length; i++) {
                if (!seen.contains(names[i])) {
                    missing.append(' ').append(names[i]);
                }
            }
        }
        if (missing.length() > 0) {
            // An AssertionError fails the JUnit test that calls check.
            throw new AssertionError("never seen:" + missing);
        }
    }
}
