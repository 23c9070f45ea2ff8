/**
 * Billing stand-in, not a billing service: on a phone the operator carries the purchase messages and bills them, and
 * its server gives a channel's newer purchase info. Here no message is sent and nothing is billed: every message is
 * answered unpaid, unless a test's own call has set it paid (no start, setting or data of the program sets it), and
 * there is never newer channel info.
 */
public final class SmsBilling {

    private static boolean paid;

    private SmsBilling() {
    }

    /** Only a test calls this. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Sends text to number; answers as FlowListener reads it: 0 sent and billed, 2 not sent. */
    public static int send(String text, String number) {
        return paid ? 0 : 2;
    }

    /** The channel's newer purchase info as the billing server would give it: none. */
    public static String channelInfo(String partnerId, String serviceId, int channel) {
        return null;
    }
}
