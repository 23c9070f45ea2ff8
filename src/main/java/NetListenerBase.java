/** Base of a network result listener: request() runs a NetworkTask, the result comes to onNetResult. */
public abstract class NetListenerBase {
	boolean cancelled;

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void request(String partnerId, String serviceId, int channel) {
		NetworkTask task = new NetworkTask(this);
		task.partnerId = partnerId;
		task.serviceId = serviceId;
		task.channel = channel;
		// Each request starts its own thread, so several can run at once.
		new Thread(task).start();
	}

	public abstract void onNetResult(int type, int status, String text);
}
