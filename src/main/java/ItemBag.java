/**
 * Holds the party's inventory, money and progress as static fields shared across the game, seeds
 * the bags and money from /bin/teamItem.txt, and answers whether items fit. Bag types are numbered
 * 0 to 3. Type 0 is counted through ItemManager, type 1 through Equipment, type 2 through Buff,
 * and type 3 through the rows of mallBag. Ownership of type 3 is checked through ItemBag2. Every
 * capacity check compares these counts with bagCapacity, and reset returns the shared state to its
 * defaults.
 */
public class ItemBag {
    public static short[][] itemBag;
    public static Equipment[][] equipBag;
    public static short[][] stuffBag;
    public static short[][] mallBag;
    /**
     * This is the limit on distinct kinds in each bag, and fitsCapacity compares every bag against
     * it.
     */
    public static byte bagCapacity = 20;
    public static short bagExpanderId;
    public static int money;
    public static short miningExp;
    public static short huntingExp;
    public static short gatheringExp;
    public static short prestige;
    public static short craftExp;
    public static short[] ownedTitleIds;
    public static String equippedTitle = "";
    public static int equippedTitleColor;
    public static byte[] itemFlags;
    public static Hero[] sceneObjects;
    public static SpriteData[] savedRoles;
    public static byte bagTypeMask;
    public static byte animFrameInterval = 3;
    public static byte followerSpacing = 20;
    public static byte followerStep = 0;
    public static short[] partyRoleIds;
    public static short[] openedChests;
    public static int[] completedEvents;
    public static Quest[] acceptedTasks;
    /**
     * The colours are indexed by tier, so the valid indices are 0 to 3.
     */
    public static final int[] tierColors = new int[]{0, 45860, 2861737, 9371827};

    /**
     * Nothing changes if the file cannot be loaded. Otherwise itemBag is replaced, stuffBag rows
     * are handed to Buff as stock rather than stored, and money is read.
     */
    public static void loadTeamItems() {
        String data;
        if ((data = TextUtil.loadResourceText("/bin/teamItem.txt", true)) != null) {
            itemBag = TextUtil.parseSectionShorts(data, "itemBag:", "end", "=");
            short[][] stuffRows;
            if ((stuffRows = TextUtil.parseSectionShorts(data, "stuffBag:", "end", "=")) != null) {
                for (int i = 0; i < stuffRows.length; ++i) {
                    // Each stuffBag row must hold at least two values, passed in order to
                    // Buff.addStock.
                    Buff.addStock(stuffRows[i][0], stuffRows[i][1]);
                }
            }

            short[][] equipRows;
            if ((equipRows = TextUtil.parseSectionShorts(data, "equipBag:", "end", "=")) != null) {
                equipBag = Equipment.createGrid(equipRows);
            } else {
                // Without an equipBag section, equipBag becomes 8 null rows rather than null
                // itself.
                equipBag = new Equipment[8][];
            }

            money = TextUtil.getInt(data, "money");
        }
    }

    public static boolean canAdd(byte bagType, int id) {
        // If the item is already held, the answer is true with no capacity check. Otherwise there
        // must be room for one more kind.
        return hasItem(bagType, id) ? true : fitsCapacity(bagType, 1);
    }

    public static boolean hasRoomFor(byte bagType) {
        return fitsCapacity(bagType, 1);
    }

    /**
     * sizes needs at least four entries, one for each bag type 0 to 3. The first type that does
     * not fit ends the check with false.
     */
    public static boolean fitsAll(byte[] sizes) {
        for (byte type = 0; type <= 3; ++type) {
            System.out.println("数量：" + sizes[type]);
            if (!fitsCapacity(type, sizes[type])) {
                return false;
            }
        }

        return true;
    }

    /**
     * This returns true only while each of the first three bags holds fewer kinds than capacity.
     */
    public static boolean hasEnough(short capacity) {
        boolean allFit = true;

        // Only types 0 to 2 are checked here. Type 3 does not affect the result.
        for (byte type = 0; type < 3; ++type) {
            int fits = 1;
            if (type == 0) {
                fits = ItemManager.countUsableKinds() < capacity ? 1 : 0;
            } else if (type == 1) {
                fits = Equipment.countEquips() < capacity ? 1 : 0;
            } else if (type == 2) {
                fits = Buff.kindCount() < capacity ? 1 : 0;
            }

            if (fits == 0) {
                allFit = false;
                // A single full bag is enough to answer false, so the rest are skipped.
                break;
            }
        }

        return allFit;
    }

    public static boolean hasItem(byte type, int id) {
        // has starts as true, so type 1 and any unknown type count as held. canAdd then skips the
        // capacity check for them.
        boolean has = true;
        if (type == 0) {
            has = ItemManager.countItem(id) > 0;
        } else if (type == 2) {
            has = Buff.countOf(id) > 0;
        } else if (type == 3) {
            has = ItemBag2.getCount(id) > 0;
        }

        return has;
    }

    /**
     * Each bag type is limited to bagCapacity kinds. For example, with 19 kinds and bagCapacity 20,
     * adding 1 fits and adding 2 does not. Unknown types always fit.
     */
    private static boolean fitsCapacity(byte bagType, int count) {
        boolean fits = true;
        if (bagType == 0) {
            if (ItemManager.countUsableKinds() + count > bagCapacity) {
                fits = false;
            }
        } else if (bagType == 1) {
            if (Equipment.countEquips() + count > bagCapacity) {
                fits = false;
            }
        } else if (bagType == 2) {
            if (Buff.kindCount() + count > bagCapacity) {
                fits = false;
            }
        } else if (bagType == 3) {
            short used = 0;
            if (mallBag != null) {
                // A null mallBag counts as an empty bag.
                used = (short) mallBag.length;
            }

            if (used + count > bagCapacity) {
                fits = false;
            }
        }

        return fits;
    }

    /**
     * This restores the field defaults, including bagCapacity back to 20. bagTypeMask, animFrameInterval,
     * followerSpacing and followerStep are left as they are.
     */
    public static void reset() {
        itemBag = null;
        equipBag = null;
        stuffBag = null;
        mallBag = null;
        bagCapacity = 20;
        bagExpanderId = 0;
        money = 0;
        miningExp = 0;
        huntingExp = 0;
        gatheringExp = 0;
        prestige = 0;
        craftExp = 0;
        ownedTitleIds = null;
        // equippedTitle goes back to an empty string, not to null.
        equippedTitle = "";
        equippedTitleColor = 0;
        itemFlags = null;
        sceneObjects = null;
        savedRoles = null;
        partyRoleIds = null;
        openedChests = null;
        completedEvents = null;
        acceptedTasks = null;
    }
}
