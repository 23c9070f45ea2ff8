/**
 * Sends one purchase message (url is its text, name the number) on a new thread through the operator's SMS
 * billing (stubs/SmsBilling) and reports its answer to the callback.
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
        callback.onSendResult(SmsBilling.send(url, name));
    }
}
