/**
 * Keeps the inherited mallBag as rows of [id, quantity]. addItem adds a quantity to the first row
 * with that id or appends a new row. removeItem takes a quantity from matching rows in order, then
 * drops every row left at zero or below. getCount sums the quantities of all rows with an id.
 */
public final class ItemBag2 extends ItemBag {

    // --- Add item ---
    public static void addItem(int id, int qty) {
        // Ids of 0 or below are ignored; qty is added as given.
        if (id <= 0) {
            return;
        }
        Pet.logLine(new StringBuffer().append("编号 ： ").append(id).append("数量 ： ").append(qty).toString());
        if (mallBag == null) {
            mallBag = new short[1][2];
            mallBag[0][0] = (short) id;
            mallBag[0][1] = (short) qty;
        } else {
            boolean found = false;
            for (int i = 0; mallBag != null && i < mallBag.length; i++) {
                if (mallBag[i][0] == id) {
                    mallBag[i][1] += qty;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Grows by one row, copying the existing row references.
                short[][] newArray = new short[mallBag.length + 1][2];
                System.arraycopy(mallBag, 0, newArray, 0, mallBag.length);
                newArray[newArray.length - 1][0] = (short) id;
                newArray[newArray.length - 1][1] = (short) qty;
                mallBag = newArray;
            }
        }
    }

    // --- Remove item ---
    public static void removeItem(int id, int qty) {
        if (mallBag == null) {
            return;
        }
        int remaining = qty;
        // Example: with rows (5,3) and (5,4), removing 5 of id 5 empties the first row, leaves 2
        // still to take, and sets the second row to 2.
        for (short i = 0; remaining > 0 && i < mallBag.length; i = (short) (i + 1)) {
            if (mallBag[i][0] == id) {
                if (mallBag[i][1] >= remaining) {
                    mallBag[i][1] = (short) (mallBag[i][1] - remaining);
                    remaining = 0;
                } else {
                    remaining -= mallBag[i][1];
                    mallBag[i][1] = 0;
                }
            }
        }
        // Runs backward so that each removal leaves the unvisited indexes in place.
        for (int i = mallBag.length - 1; i >= 0; i--) {
            if (mallBag[i][1] <= 0) {
                mallBag = TextUtil.removeIdAt(mallBag, i);
            }
        }
    }

    // --- Get quantity ---
    public static short getCount(int id) {
        short count = 0;
        for (short i = 0; mallBag != null && i < mallBag.length; i = (short) (i + 1)) {
            if (mallBag[i] != null && mallBag[i][0] == id) {
                count = (short) (count + mallBag[i][1]);
            }
        }
        return count;
    }
}
