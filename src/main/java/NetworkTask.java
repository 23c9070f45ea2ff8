import javax.microedition.io.HttpConnection;

/**
 * Runnable shell for an HTTP request that reports to its listener; run does nothing.
 */
final class NetworkTask implements Runnable {
	public int status;
	

	public NetListenerBase listener;

	byte[] data;

	private NetListenerBase callback;
	private HttpConnection connection;

	public NetworkTask(NetListenerBase callback) {
		this.callback = callback;
	}

	public final void run() {
	}
}
