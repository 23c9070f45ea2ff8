import javax.microedition.io.HttpConnection;

/**
 * Asks the billing service (stubs/SmsBilling) for a channel's purchase info and reports it to its callback as type 10.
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

	String partnerId;
	String serviceId;
	int channel;

	public final void run() {
		callback.onNetResult(10, status, SmsBilling.channelInfo(partnerId, serviceId, channel));
	}
}
