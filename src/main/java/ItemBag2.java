public final class ItemBag2 extends ItemBag {

    // --- Add item ---
    public static void addItem(int id, int qty) {
        // Ids of 0 or less are ignored. A quantity is added to an existing stack with no cap, so
        // the short can overflow.
        if (id <= 0) {
            return;
        }
        Pet.logLine(new StringBuffer().append("编号 ： ").append(id).append("数量 ： ").append(qty).toString());
        if (bagList == null) {
            bagList = new short[1][2];
            bagList[0][0] = (short) id;
            bagList[0][1] = (short) qty;
        } else {
            boolean found = false;
            for (int i = 0; bagList != null && i < bagList.length; i++) {
                if (bagList[i][0] == id) {
                    short[] itemSlot = bagList[i];
                    itemSlot[1] = (short) (itemSlot[1] + qty);
                    found = true;
                    break;
                }
            }
            if (!found) {
                short[][] newArray = new short[bagList.length + 1][2];
                System.arraycopy(bagList, 0, newArray, 0, bagList.length);
                newArray[newArray.length - 1][0] = (short) id;
                newArray[newArray.length - 1][1] = (short) qty;
                bagList = newArray;
            }
        }
    }

    // --- Remove item ---
    public static void removeItem(int id, int qty) {
        if (bagList == null) {
            return;
        }
        int remaining = qty;
        // Takes from the matching slots in order until qty is used up. Any slot left at 0 or below
        // is removed afterwards, whatever its id.
        for (short i = 0; remaining > 0 && i < bagList.length; i = (short) (i + 1)) {
            if (bagList[i][0] == id) {
                if (bagList[i][1] >= remaining) {
                    bagList[i][1] = (short) (bagList[i][1] - remaining);
                    remaining = 0;
                } else {
                    remaining -= bagList[i][1];
                    bagList[i][1] = 0;
                }
            }
        }
        // Runs backwards so that removing a row does not skip the row after it.
        for (int i = bagList.length - 1; i >= 0; i--) {
            if (bagList[i][1] <= 0) {
                bagList = TextUtil.removeIdAt(bagList, i);
            }
        }
    }

    // --- Get quantity ---
    public static short getCount(int id) {
        short count = 0;
        for (short i = 0; bagList != null && i < bagList.length; i = (short) (i + 1)) {
            // Adds up every slot with this id, in case duplicates exist.
            if (bagList[i] != null && bagList[i][0] == id) {
                count = (short) (count + bagList[i][1]);
            }
        }
        return count;
    }
}
