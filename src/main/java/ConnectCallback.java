/*
 * Handles the network result for request type 10 on behalf of a GameUpdateScreen. A status 0 reply
 * with non-empty text is stored as the ItemRecord for this callback's channel, either by updating
 * the matching record or by appending a new one, and the record list is then saved. For every
 * status the screen then reloads its texts for the channel, switches state and resets its index
 * from the sent count for its gate key. Status 1 (the user refused) chooses state 3, and every
 * other status chooses state 4.
 */
import java.util.Vector;

/**
 * Internal class, the implementation of net's result listener.
 */
final class ConnectCallback extends NetListenerBase {

    /**
     * The constructor leaves this at 0, so it must be assigned before a result arrives or records
     * are filed under id 0.
     */
    public int channel;
    private GameUpdateScreen owner;

    ConnectCallback(GameUpdateScreen owner) {
        this.owner = owner;
    }

    /**
     * Results of any type other than 10 are ignored. With status 0 and null or empty text nothing
     * is stored, but the screen still moves to state 4.
     */
    public final void onNetResult(int type, int status, String text) {
        if (type == 10) {
            if (status == 0) {
                if (text != null && !text.equals("")) {
                    if (GameUpdateScreen.getRecords() == null) {
                        GameUpdateScreen.setRecords(new Vector());
                    }
                    boolean found = false;

                    // Linear search by id that stops at the first record whose id equals the
                    // channel, so any later record with the same id is left unchanged.
                    for(int i = 0; i < GameUpdateScreen.getRecords().size(); ++i) {
                        ItemRecord record;
                        if ((record = (ItemRecord)GameUpdateScreen.getRecords().elementAt(i)).id == this.channel) {
                            record.text = text;
                            record.selected = true;
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        ItemRecord record = new ItemRecord(this.owner);
                        record.id = this.channel;
                        record.text = text;
                        record.selected = true;
                        GameUpdateScreen.getRecords().addElement(record);
                    }

                    // Saved once, after either the update or the append, so the new text is kept
                    // along with the rest of the list.
                    GameUpdateScreen.saveRecords(this.owner);

                    System.out.println("联网获取通道信息");
                }

                GameUpdateScreen.loadTextsFromRecord(this.owner, this.channel);
                GameUpdateScreen.setState((byte)4);
                GameUpdateScreen.setIndex(this.owner, (byte)GameUpdateScreen.getSentCountFor(this.owner, GameUpdateScreen.getGateKey(this.owner)));
            } else if (status == 1) {
                System.out.println("用户拒绝联网");
                GameUpdateScreen.loadTextsFromRecord(this.owner, this.channel);
                // A refusal leads to state 3, while both success and failure lead to state 4.
                GameUpdateScreen.setState((byte)3);
                GameUpdateScreen.setIndex(this.owner, (byte)GameUpdateScreen.getSentCountFor(this.owner, GameUpdateScreen.getGateKey(this.owner)));
            } else {
                System.out.println("联网失败");
                GameUpdateScreen.loadTextsFromRecord(this.owner, this.channel);
                GameUpdateScreen.setState((byte)4);
                GameUpdateScreen.setIndex(this.owner, (byte)GameUpdateScreen.getSentCountFor(this.owner, GameUpdateScreen.getGateKey(this.owner)));
            }
        }

    }
}
