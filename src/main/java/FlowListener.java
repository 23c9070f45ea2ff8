/** Receives the result of a purchase flow: 0 sent/bought, 1 left, 2 failed. */
public interface FlowListener {
	/**
	 * result is one of the three codes above: 0, 1 or 2.
	 */
	public void onSendResult(int result);
}
