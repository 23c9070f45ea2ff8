/**
 * 材料数据及材料背包
 */
public final class Buff extends ItemBag {
    
    static short[] ids;
    static String[] names;
    static byte[][] icons;
    static byte[] types;
    static short[] values;
    static short[] buyPrices;
    static String[] descriptions;
    static short[] sellPrices;
    
    /**
     * Builds the tables only while names is still null, so repeated calls do nothing; when
     * parseTable gives null the loop is skipped and the tables stay null.
     */
    public static void loadTable() {
        if (names == null) {
            // Columns per row are the id, name, comma-separated icon bytes, type, value, cost,
            // description and sell price. All the tables are parallel and are indexed through indexOf.
            final String[][] table = TextUtil.parseTable(TextUtil.loadResourceText("/bin/mat.txt", true), "mat:", "end", "\t");
            for (short row = 0; table != null && row < table.length; ++row) {
                ids = TextUtil.append(ids, TextUtil.parseShort(table[row][0]));
                names = TextUtil.append(names, table[row][1]);
                icons = TextUtil.append(icons, TextUtil.splitBytes(table[row][2], ","));
                types = TextUtil.append(types, TextUtil.parseByte(table[row][3]));
                values = TextUtil.append(values, TextUtil.parseShort(table[row][4]));
                buyPrices = TextUtil.append(buyPrices, TextUtil.parseShort(table[row][5]));
                descriptions = TextUtil.append(descriptions, table[row][6]);
                sellPrices = TextUtil.append(sellPrices, TextUtil.parseShort(table[row][7]));
            }
        }
    }
    
    /**
     * 获取指定id在数据中的位置
     */
    public static short indexOf(final int id) {
        // Tables load on first use. An id of 0 or less, or one absent from the table, gives -1;
        // otherwise the first matching row wins.
        short index = -1;
        if (ids == null) {
            loadTable();
        }
        for (short i = 0; id > 0 && ids != null && i < ids.length; ++i) {
            if (ids[i] == id) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * 添加材料
     * @param id 材料id
     * @param count 材料数量
     */
    public static void addStock(final int id, final int count) {
        // stuffBag holds one [id, count] row per material, and ids of 0 or less are ignored.
        if (id <= 0) {
            return;
        }
        if (stuffBag == null) {
        	(stuffBag = new short[1][2])[0][0] = (short)id;
        	stuffBag[0][1] = (short)count;
            return;
        }
        boolean found = false;
        for (int i = 0; stuffBag != null && i < stuffBag.length; ++i) {
            if (stuffBag[i][0] == id) {
                // The sum is narrowed back to short, so a total past 32767 wraps around.
                stuffBag[i][1] += count;
                found = true;
                break;
            }
        }
        if (!found) {
            // A new id becomes a row at the end: adding (7,3) to [[5,2]] gives [[5,2],[7,3]].
            final short[][] grown = new short[stuffBag.length + 1][2];
            System.arraycopy(stuffBag, 0, grown, 0, stuffBag.length);
            grown[grown.length - 1][0] = (short)id;
            grown[grown.length - 1][1] = (short)count;

            stuffBag = grown;
        }
    }
    
    /**
     *  消耗材料
     *  @param id 材料id
     *  @param count 消耗数量
     */
    public static void consumeStock(final int id, int count) {
        if (stuffBag == null) {
            return;
        }
        // Counts are taken from each row with the id until the request is met, and any shortfall
        // is dropped: consuming 5 with 2 held empties the row and nothing is owed.
        for (int i = 0; count > 0 && i < stuffBag.length; ++i) {
            if (stuffBag[i][0] == id) {
                if (stuffBag[i][1] >= count) {
                    stuffBag[i][1] -= count;
                    count = 0;
                }
                else {
                    count -= stuffBag[i][1];
                    stuffBag[i][1] = 0;
                }
            }
        }
        // Walking from the end lets rows be removed without skipping the one after; this also
        // prunes empty rows of other ids.
        for (int j = stuffBag.length - 1; j >= 0; --j) {
            if (stuffBag[j][1] <= 0) {
                stuffBag = TextUtil.removeIdAt(stuffBag, j);
            }
        }
    }
    
    /**
     * 返回指定材料的持有数量
     */
    public static short countOf(final int id) {
        short total = 0;
        // Sums every row with the id, skipping null rows, and gives 0 when the bag is null or
        // lacks the id.
        for (short i = 0; stuffBag != null && i < stuffBag.length; ++i) {
            if (stuffBag[i] != null && stuffBag[i][0] == id) {
                total += stuffBag[i][1];
            }
        }
        return total;
    }
    
    /**
     * 获取背包中的材料种类数
     */
    public static short kindCount() {
        short count = 0;
        if (stuffBag != null) {
            count = (short)stuffBag.length;
        }
        return count;
    }
}
