/**
 * Calls the callback with 0 on a new thread. The stored url and name are not read in run.
 */
public final class AsyncLoader implements Runnable {

    private String url = null;
    private String name = null;
    private FlowListener callback;

    // --- Constructor (private, use static load) ---
    private AsyncLoader() {
    }

    // --- Static factory ---
    public static final void load(String url, String name, FlowListener callback) {
        AsyncLoader loader = new AsyncLoader();
        loader.url = url;
        loader.name = name;
        loader.callback = callback;
        new Thread(loader).start();
    }

    public final void run() {
        // Runs on the loader thread, not the game thread.
        callback.onSendResult(0);
    }
}
