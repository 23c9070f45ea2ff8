/*
 * Saves and restores the whole game state through the MIDP record store API, one record store per
 * save slot. Each slot's record starts with a header of date-time text, accumulated play time and
 * scene name. After the header comes the body that serializeAll builds from writeHeader,
 * writePersons, writeTables and writeGlobals, in that order. loadSlot skips the header and calls
 * the matching read methods in the same order, so every field must be read back with the same type
 * and at the same position. initStoreNames must run first because every other method indexes
 * storeNames; loadAllSlots fills the per-slot listing without loading any slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All members are static; the state it persists lives in static fields of ItemBag, GameSettings,
 * Pet, Quest and other classes, which the methods below read and assign directly.
 */
public final class SaveManager extends ItemBag
{
    /**
     * One record store name per save slot, indexed by slot number; every slot argument below
     * indexes this array.
     */
    public static String[] storeNames;
    /**
     * Accumulated play time in milliseconds per slot, filled from each record's header by
     * readSlotInfo and updated by saveSlot.
     */
    static long[] slotTimes;
    /**
     * Play time in milliseconds carried across sessions: loadSlot replaces it with the loaded
     * slot's value, and saveSlot adds the elapsed interval before writing it.
     */
    private static long totalPlayTime;
    /**
     * Per slot, a two-element array of saved date-time text and scene name, or null where
     * readSlotInfo found no data.
     */
    static String[][] slotInfo;
    /**
     * Set by loadSlot once a record has been found for the slot.
     */
    public static boolean loaded;
    
    /**
     * Names are 1-based: a count of 3 gives mm_Chit1, mm_Chit2 and mm_Chit3. A count of zero or
     * less leaves storeNames as it was, which may be null.
     */
    public static void initStoreNames(final int count) {
        if (count > 0) {
            SaveManager.storeNames = new String[count];
            for (int i = 0; i < SaveManager.storeNames.length; ++i) {
                SaveManager.storeNames[i] = "mm_Chit" + (i + 1);
            }
        }
    }
    
    /**
     * Rebuilds both per-slot arrays from scratch, so a slot whose store is absent or empty ends up
     * with null info and a time of zero.
     */
    public static void loadAllSlots() {
        SaveManager.slotInfo = new String[SaveManager.storeNames.length][];
        SaveManager.slotTimes = new long[SaveManager.storeNames.length];
        for (int i = 0; i < SaveManager.storeNames.length; ++i) {
            SaveManager.slotInfo[i] = readSlotInfo(i);
        }
    }
    
    /**
     * Reads only the leading fields of the record that saveSlot writes: the date-time string, the
     * play-time long (stored into slotTimes as a side effect) and the scene name; the body after
     * them is left unread. Returns null when the store is absent, empty or unreadable.
     */
    private static String[] readSlotInfo(final int slot) {
        RecordStore rs = null;
        try {
            byte[] data = null;
            // Opened with createIfNecessary false, so a slot that was never saved throws
            // RecordStoreNotFoundException instead of gaining an empty store.
            rs = RecordStore.openRecordStore(SaveManager.storeNames[slot], false);
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only the first enumerated record is used; writeRecord recreates the store before
            // adding its single record, so a store it wrote holds just that one.
            if (re.hasNextElement()) {
                data = rs.getRecord(re.nextRecordId());
            }
            if (data != null) {
                final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                final DataInputStream dis = new DataInputStream(bais);
                final String timeStr = dis.readUTF();
                SaveManager.slotTimes[slot] = dis.readLong();
                final String sceneName = dis.readUTF();
                return new String[] { timeStr, sceneName };
            }
        }
        catch (RecordStoreNotFoundException e) {
            // An unused slot is an expected case, so it is logged as a line rather than printed as
            // a stack trace.
            Pet.logLine("---\u6b64\u5b58\u6863\u6682\u672a\u4f7f\u7528---");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The close sits in finally so the store is released on every path, including the
            // early return of the slot info.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Writes the current game to the slot's record store and refreshes that slot's listing entry.
     * Errors are printed, not thrown, so callers get no failure signal.
     */
    public static void saveSlot(final int slot) {
        try {
            // Like slotInfo below, slotTimes is still null if no slot listing was loaded before
            // this save.
            if (SaveManager.slotTimes == null) {
                SaveManager.slotTimes = new long[SaveManager.storeNames.length];
            }
            Main.self.endGameTime = System.currentTimeMillis();
            // The interval since startGameTime is added to the running total; for example, a start
            // of 1000 and an end of 61000 adds 60000 ms. Resetting startGameTime just after means
            // the next save counts only time played after this one.
            SaveManager.totalPlayTime += Math.abs(Main.self.endGameTime - Main.self.startGameTime);
            SaveManager.slotTimes[slot] = SaveManager.totalPlayTime;
            Main.self.startGameTime = System.currentTimeMillis();
            final Calendar calendar = Calendar.getInstance();
            // Calendar field numbers 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH,
            // HOUR_OF_DAY, MINUTE and SECOND; MONTH counts from zero, hence the +1.
            final int year = calendar.get(1);
            final int month = calendar.get(2) + 1;
            final int day = calendar.get(5);
            final int hour = calendar.get(11);
            final int minute = calendar.get(12);
            final int second = calendar.get(13);
            // No zero padding is added, so single-digit parts appear as one digit; readSlotInfo
            // later returns this text unchanged for the listing.
            final String dateTime = String.valueOf(year) + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
            // The body is built before the header so that a serialization failure leaves the
            // slot as it was.
            final byte[] body = serializeAll();
            if (body == null) {
                return;
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            // The header order of date-time, play time, then scene name is what readSlotInfo and
            // loadSlot expect before the body.
            dos.writeUTF(dateTime);
            dos.writeLong(SaveManager.totalPlayTime);
            // The scene name is looked up from the current scene id and stored in the header so a
            // listing can show it without parsing the body.
            final short sceneIndex = SceneData.findDataIndex(GameSettings.currentSceneId);
            final String sceneName = SceneData.dataNames[sceneIndex];
            dos.writeUTF(sceneName);
            dos.write(body);
            writeRecord(SaveManager.storeNames[slot], baos.toByteArray());
            // When no listing was loaded yet, a fresh array is created holding only this slot, so
            // the other slots read as null until loadAllSlots runs.
            if (SaveManager.slotInfo == null) {
                SaveManager.slotInfo = new String[SaveManager.storeNames.length][];
                SaveManager.slotInfo[slot] = new String[] { dateTime, sceneName };
            }
            else {
                SaveManager.slotInfo[slot] = new String[] { dateTime, sceneName };
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns false only when the slot's store is missing or empty, or when opening or reading it
     * fails.
     */
    public static boolean loadSlot(final int slot) {
        try {
            final byte[] data = readRecordBytes(SaveManager.storeNames[slot]);
            if (data == null) {
                return false;
            }
            try {
                final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                final DataInputStream dis = new DataInputStream(bais);
                // Date-time and scene name are read and discarded; only the play time is kept, so
                // later saves continue this slot's total.
                dis.readUTF();
                SaveManager.totalPlayTime = dis.readLong();
                dis.readUTF();
                // These four reads must stay in the same order as the writes in serializeAll,
                // since the stream carries no field markers.
                readHeader(dis);
                readPersons(dis);
                readTables(dis);
                readGlobals(dis);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            SaveManager.loaded = true;
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Replaces the store's whole contents with one record holding bytes.
     */
    public static void writeRecord(final String storeName, final byte[] bytes) {
        RecordStore rs = null;
        try {
            // Opening with create true first makes sure the store exists, so deleteRecordStore
            // does not throw for a slot that was never saved; reopening then gives an empty store.
            rs = RecordStore.openRecordStore(storeName, true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            rs = RecordStore.openRecordStore(storeName, true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            rs.addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
            // Returning here skips the close below, which only runs when adding the record or
            // closing the store failed.
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Does the same lookup as readSlotInfo but returns the whole first record unparsed, or null
     * when the store is missing, has no records or cannot be read.
     */
    public static byte[] readRecordBytes(final String storeName) {
        RecordStore rs = null;
        try {
            byte[] data = null;
            rs = RecordStore.openRecordStore(storeName, false);
            if (rs != null) {
                final RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    data = rs.getRecord(re.nextRecordId());
                }
            }
            if (data != null) {
                return data;
            }
        }
        catch (RecordStoreNotFoundException e) {
            Pet.logLine(String.valueOf(storeName) + "\u5b58\u6863\u4e3a\u7a7a");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * On an exception null is returned, not the partial bytes written so far.
     */
    private static byte[] serializeAll() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each write method catches IOException itself, so only runtime exceptions, such as a null
        // field dereference, reach this catch and turn the whole body into null.
        try {
            final DataOutputStream dos = new DataOutputStream(baos);
            writeHeader(dos);
            writePersons(dos);
            writeTables(dos);
            writeGlobals(dos);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return baos.toByteArray();
    }
    
    /**
     * Each array goes out as a short count followed by its entries, with a count of 0 for a null
     * array; readHeader relies on the same order and widths, ending with the BattleData and
     * SettingsPage sections.
     */
    private static void writeHeader(final DataOutputStream dos) {
        try {
            dos.writeByte(GameSettings.currentPhase);
            dos.writeShort(GameSettings.currentSceneId);
            int pidLen = (ItemBag.partyRoleIds != null) ? ItemBag.partyRoleIds.length : 0;
            dos.writeShort(pidLen);
            if (pidLen > 0) {
                for (int i = 0; i < ItemBag.partyRoleIds.length; ++i) {
                    dos.writeShort(ItemBag.partyRoleIds[i]);
                }
            }
            int chestCount = (ItemBag.openedChests != null) ? ItemBag.openedChests.length : 0;
            dos.writeShort(chestCount);
            if (chestCount > 0) {
                for (int i = 0; i < chestCount; ++i) {
                    dos.writeShort(ItemBag.openedChests[i]);
                }
            }
            int eventCount = (ItemBag.completedEvents != null) ? ItemBag.completedEvents.length : 0;
            dos.writeShort(eventCount);
            if (eventCount > 0) {
                for (int i = 0; i < eventCount; ++i) {
                    dos.writeInt(ItemBag.completedEvents[i]);
                }
            }
            dos.writeShort(GameSettings.liveBackScene);
            dos.writeByte(GameSettings.liveBackPos);
            int nameLen = (GameSettings.renamedRoles != null) ? GameSettings.renamedRoles.length : 0;
            dos.writeShort(nameLen);
            if (nameLen > 0) {
                for (int i = 0; i < nameLen; ++i) {
                    // Each renamed entry is a pair of strings; readHeader parses the first as a
                    // role id and applies the second as that role's name.
                    dos.writeUTF(GameSettings.renamedRoles[i][0]);
                    dos.writeUTF(GameSettings.renamedRoles[i][1]);
                }
            }
            int actionCount = (GameSettings.npcActions != null) ? GameSettings.npcActions.length : 0;
            dos.writeShort(actionCount);
            if (actionCount > 0) {
                for (int i = 0; i < actionCount; ++i) {
                    dos.writeShort(GameSettings.npcActions[i][0]);
                    dos.writeShort(GameSettings.npcActions[i][1]);
                }
            }
            // These delegated sections must be read back by BattleData.load and
            // SettingsPage.loadSettings in this same order.
            BattleData.save(dos);
            SettingsPage.saveSettings(dos);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * itemFlags length goes out as a single byte, so more than 127 flags would read back as a
     * non-positive length and be skipped. Each saved role slot starts with a presence boolean so empty
     * slots cost one byte.
     */
    private static void writePersons(final DataOutputStream dos) {
        try {
            dos.writeByte((ItemBag.itemFlags != null) ? ItemBag.itemFlags.length : 0);
            if (ItemBag.itemFlags != null) {
                dos.write(ItemBag.itemFlags);
            }
            // Called before the savedRoles are written, so role data it collects is current when
            // serialized.
            RoleManager.saveRoleData();
            // A null savedRoles array writes no role entries at all, not even presence flags.
            for (int t = 0; ItemBag.savedRoles != null && t < ItemBag.savedRoles.length; ++t) {
                if (ItemBag.savedRoles[t] != null) {
                    dos.writeBoolean(true);
                    dos.writeByte(ItemBag.savedRoles[t].roleId);
                    // The lengths of stats, animY, animZ, hearts and skills each go out as a
                    // single byte, matching the readByte calls in readPersons.
                    dos.writeByte(ItemBag.savedRoles[t].stats.length);
                    for (int i = 0; i < ItemBag.savedRoles[t].stats.length; ++i) {
                        dos.writeInt(ItemBag.savedRoles[t].stats[i]);
                    }
                    // A null animY or animZ goes out as length 0, which readPersons reads back as null.
                    int ysLen = (ItemBag.savedRoles[t].animY != null) ? ItemBag.savedRoles[t].animY.length : 0;
                    dos.writeByte(ysLen);
                    for (int i = 0; i < ysLen; ++i) {
                        dos.writeInt(ItemBag.savedRoles[t].animY[i]);
                    }
                    int zsLen = (ItemBag.savedRoles[t].animZ != null) ? ItemBag.savedRoles[t].animZ.length : 0;
                    dos.writeByte(zsLen);
                    for (int i = 0; i < zsLen; ++i) {
                        dos.writeInt(ItemBag.savedRoles[t].animZ[i]);
                    }
                    int heartCount = (ItemBag.savedRoles[t].hearts != null) ? ItemBag.savedRoles[t].hearts.length : 0;
                    dos.writeByte(heartCount);
                    if (heartCount > 0) {
                        for (int i = 0; i < ItemBag.savedRoles[t].hearts.length; ++i) {
                            final HeartLoader heart = ItemBag.savedRoles[t].hearts[i];
                            // A failure on one heart is printed and the loop continues, which
                            // leaves the stream one entry short and misaligns everything after it
                            // on load.
                            try {
                                // Each heart is written as a byte id and a short level;
                                // readPersons passes the stream to HeartLoader.readFrom, which
                                // must consume the same layout.
                                dos.writeByte(heart.heartId);
                                dos.writeShort(heart.level);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    int skillCount = (ItemBag.savedRoles[t].skills != null) ? ItemBag.savedRoles[t].skills.length : 0;
                    dos.writeByte(skillCount);
                    if (skillCount > 0) {
                        for (int i = 0; i < ItemBag.savedRoles[t].skills.length; ++i) {
                            final SkillData skill = ItemBag.savedRoles[t].skills[i];
                            try {
                                // Each skill is a byte id followed by a byte targetMode, read back
                                // through SkillData.readFrom.
                                dos.writeByte(skill.skillId);
                                dos.writeByte(skill.targetMode);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    int eqLen = (ItemBag.savedRoles[t].equipment != null) ? ItemBag.savedRoles[t].equipment.length : 0;
                    // The equipment count is a short, unlike the byte counts above, and
                    // readPersons reads it with readShort.
                    dos.writeShort(eqLen);
                    if (eqLen > 0) {
                        for (int i = 0; i < ItemBag.savedRoles[t].equipment.length; ++i) {
                            Equipment.save(dos, ItemBag.savedRoles[t].equipment[i]);
                        }
                    }
                    // the active character's live position replaces the stored one
                    if (ItemBag.savedRoles[t].roleId == ItemBag.sceneObjects[0].id) {
                        ItemBag.savedRoles[t].originX = ItemBag.sceneObjects[0].posX;
                        ItemBag.savedRoles[t].originY = ItemBag.sceneObjects[0].posY;
                        ItemBag.savedRoles[t].flags = ItemBag.sceneObjects[0].flags;
                    }
                    // Positions are written as shorts, so coordinates survive the round trip only
                    // within the short range.
                    dos.writeShort(ItemBag.savedRoles[t].originX);
                    dos.writeShort(ItemBag.savedRoles[t].originY);
                    dos.writeByte(ItemBag.savedRoles[t].flags);
                }
                else {
                    // An empty slot is a single false boolean with nothing after it.
                    dos.writeBoolean(false);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes three bag tables, each as a short count followed by two shorts per row, then the
     * Cache section, then eight equipment bag rows, each with its own short count.
     */
    private static void writeTables(final DataOutputStream dos) {
        try {
            int itemCnt = (ItemBag.itemBag != null) ? ItemBag.itemBag.length : 0;
            dos.writeShort(itemCnt);
            if (itemCnt > 0) {
                for (int i = 0; i < ItemBag.itemBag.length; ++i) {
                    // Only the first two columns of each row are saved; readTables rebuilds each
                    // row with exactly two.
                    dos.writeShort(ItemBag.itemBag[i][0]);
                    dos.writeShort(ItemBag.itemBag[i][1]);
                }
            }
            int stuffCnt = (ItemBag.stuffBag != null) ? ItemBag.stuffBag.length : 0;
            dos.writeShort(stuffCnt);
            if (stuffCnt > 0) {
                for (int i = 0; i < ItemBag.stuffBag.length; ++i) {
                    dos.writeShort(ItemBag.stuffBag[i][0]);
                    dos.writeShort(ItemBag.stuffBag[i][1]);
                }
            }
            int bagCnt = (ItemBag.mallBag != null) ? ItemBag.mallBag.length : 0;
            dos.writeShort(bagCnt);
            if (bagCnt > 0) {
                for (int i = 0; i < ItemBag.mallBag.length; ++i) {
                    dos.writeShort(ItemBag.mallBag[i][0]);
                    dos.writeShort(ItemBag.mallBag[i][1]);
                }
            }
            Cache.save(dos);
            // Exactly eight equipment rows are written, matching the fixed eight-row array that
            // readTables allocates.
            for (int j = 0; j < 8; ++j) {
                int eqCnt = (ItemBag.equipBag[j] != null) ? ItemBag.equipBag[j].length : 0;
                dos.writeShort(eqCnt);
                if (eqCnt > 0) {
                    for (int i = 0; i < eqCnt; ++i) {
                        Equipment.save(dos, ItemBag.equipBag[j][i]);
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private static void writeGlobals(final DataOutputStream dos) {
        try {
            dos.writeInt(ItemBag.money);
            // bagCapacity goes out as one byte, so it round-trips only within -128 to 127.
            dos.writeByte(ItemBag.bagCapacity);
            dos.writeShort(SaveManager.bagExpanderId);
            // One block per Pet.ids entry, each holding level, exp, a byte stats length and the
            // stats ints; readGlobals loops over the same Pet.ids length, so the pet count must
            // match between save and load.
            for (byte p = 0; p < Pet.ids.length; ++p) {
                dos.writeShort(Pet.pets[p].level);
                dos.writeShort(Pet.pets[p].exp);
                dos.writeByte(Pet.pets[p].stats.length);
                for (byte s = 0; s < Pet.pets[p].stats.length; ++s) {
                    dos.writeInt(Pet.pets[p].stats[s]);
                }
            }
            // These five values are shorts, in the order readGlobals reads them.
            dos.writeShort(ItemBag.miningExp);
            dos.writeShort(ItemBag.huntingExp);
            dos.writeShort(ItemBag.gatheringExp);
            dos.writeShort(ItemBag.prestige);
            dos.writeShort(ItemBag.craftExp);
            int len = (ItemBag.ownedTitleIds != null) ? ItemBag.ownedTitleIds.length : 0;
            dos.writeShort(len);
            if (len > 0) {
                for (int i = 0; i < len; ++i) {
                    dos.writeShort(ItemBag.ownedTitleIds[i]);
                }
            }
            // writeUTF throws on a null equippedTitle, which aborts the rest of writeGlobals
            // including Quest data and the scene flag.
            dos.writeUTF(Quest.equippedTitle);
            dos.writeInt(Quest.equippedTitleColor);
            // Quest task data follows the title fields and must be read by Quest.readTasks at the
            // same position.
            Quest.writeTasks(dos);
            dos.writeBoolean(GameScene.aerial);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads writeHeader's fields in order. A count of zero or less skips the assignment, so that
     * array keeps whatever it held before the load.
     */
    private static void readHeader(final DataInputStream dis) {
        try {
            GameSettings.currentPhase = dis.readByte();
            GameSettings.currentSceneId = dis.readShort();
            int pidLen = dis.readShort();
            if (pidLen > 0) {
                ItemBag.partyRoleIds = new short[pidLen];
                for (int i = 0; i < pidLen; ++i) {
                    ItemBag.partyRoleIds[i] = dis.readShort();
                }
            }
            int chestCount = dis.readShort();
            if (chestCount > 0) {
                ItemBag.openedChests = new short[chestCount];
                for (int i = 0; i < chestCount; ++i) {
                    ItemBag.openedChests[i] = dis.readShort();
                }
            }
            int eventCount = dis.readShort();
            if (eventCount > 0) {
                ItemBag.completedEvents = new int[eventCount];
                for (int i = 0; i < eventCount; ++i) {
                    ItemBag.completedEvents[i] = dis.readInt();
                }
            }
            GameSettings.liveBackScene = dis.readShort();
            GameSettings.liveBackPos = dis.readByte();
            int nameLen = dis.readShort();
            if (nameLen > 0) {
                GameSettings.renamedRoles = new String[nameLen][];
                for (int i = 0; i < nameLen; ++i) {
                    GameSettings.renamedRoles[i] = new String[2];
                    GameSettings.renamedRoles[i][0] = dis.readUTF();
                    GameSettings.renamedRoles[i][1] = dis.readUTF();
                    // The stored key is the role id as text; it is parsed back to a short, and
                    // when findRoleIndex finds the role (index 0 or more) its entry in
                    // GameData.roleNames is replaced so the rename applies again.
                    final short id = TextUtil.parseShort(GameSettings.renamedRoles[i][0]);
                    final short idx = GameData.findRoleIndex(id);
                    if (idx >= 0) {
                        GameData.roleNames[idx] = GameSettings.renamedRoles[i][1];
                    }
                }
            }
            int actionCount = dis.readShort();
            if (actionCount > 0) {
                GameSettings.npcActions = new short[actionCount][];
                for (int i = 0; i < actionCount; ++i) {
                    GameSettings.npcActions[i] = new short[2];
                    GameSettings.npcActions[i][0] = dis.readShort();
                    GameSettings.npcActions[i][1] = dis.readShort();
                }
            }
            BattleData.load(dis);
            SettingsPage.loadSettings(dis);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private static void readPersons(final DataInputStream dis) {
        try {
            int flagsLen = dis.readByte();
            // itemFlags is replaced only when the length is positive; otherwise the previous array
            // stays.
            if (flagsLen > 0) {
                ItemBag.itemFlags = new byte[flagsLen];
                for (byte i = 0; i < ItemBag.itemFlags.length; ++i) {
                    ItemBag.itemFlags[i] = dis.readByte();
                }
            }
            // Exactly three saved role slots are read; writePersons writes one entry per existing
            // saved role, so the saved array must also have had three slots.
            ItemBag.savedRoles = new SpriteData[3];
            for (int t = 0; ItemBag.savedRoles != null && t < ItemBag.savedRoles.length; ++t) {
                // The presence boolean decides whether a role record follows; false leaves that
                // slot null.
                final boolean exists = dis.readBoolean();
                Pet.logLine(String.valueOf(t + 1) + "\u53f7\u4eba\u7269\u662f\u5426\u5b58\u50a8\u8fc7\uff1a" + exists);
                if (exists) {
                    ItemBag.savedRoles[t] = new SpriteData();
                    ItemBag.savedRoles[t].roleId = dis.readByte();
                    Pet.logText("\u5f53\u524d\u8bfb\u53d6\u4eba\u7269\u6570\u636e\u7684ID\uff1a" + ItemBag.savedRoles[t].roleId);
                    // If stats, animY or animZ had length zero when saved, the new SpriteData keeps
                    // whatever default its constructor gives them.
                    int statCount = dis.readByte();
                    if (statCount > 0) {
                        ItemBag.savedRoles[t].stats = new int[statCount];
                        for (int i = 0; i < statCount; ++i) {
                            ItemBag.savedRoles[t].stats[i] = dis.readInt();
                        }
                    }
                    int yLen = dis.readByte();
                    if (yLen > 0) {
                        ItemBag.savedRoles[t].animY = new int[yLen];
                        for (int i = 0; i < yLen; ++i) {
                            ItemBag.savedRoles[t].animY[i] = dis.readInt();
                        }
                    }
                    int zLen = dis.readByte();
                    if (zLen > 0) {
                        ItemBag.savedRoles[t].animZ = new int[zLen];
                        for (int i = 0; i < zLen; ++i) {
                            ItemBag.savedRoles[t].animZ[i] = dis.readInt();
                        }
                    }
                    int heartCount = dis.readByte();
                    if (heartCount > 0) {
                        ItemBag.savedRoles[t].hearts = new HeartLoader[heartCount];
                        for (int i = 0; i < ItemBag.savedRoles[t].hearts.length; ++i) {
                            ItemBag.savedRoles[t].hearts[i] = new HeartLoader();
                            ItemBag.savedRoles[t].hearts[i].readFrom(dis);
                        }
                    }
                    int skillCount = dis.readByte();
                    if (skillCount > 0) {
                        ItemBag.savedRoles[t].skills = new SkillData[skillCount];
                        for (int i = 0; i < ItemBag.savedRoles[t].skills.length; ++i) {
                            (ItemBag.savedRoles[t].skills[i] = new SkillData()).readFrom(dis);
                        }
                    }
                    int eqLen = dis.readShort();
                    if (eqLen > 0) {
                        ItemBag.savedRoles[t].equipment = new Equipment[eqLen];
                        for (int i = 0; i < ItemBag.savedRoles[t].equipment.length; ++i) {
                            // Equipment.load may return null, in which case that position in the
                            // equipment array stays null.
                            final Equipment eq = Equipment.load(dis);
                            if (eq != null) {
                                ItemBag.savedRoles[t].equipment[i] = eq;
                            }
                        }
                    }
                    // Position and flags are the values writePersons took from the live scene
                    // object when this was the active character.
                    ItemBag.savedRoles[t].originX = dis.readShort();
                    ItemBag.savedRoles[t].originY = dis.readShort();
                    ItemBag.savedRoles[t].flags = dis.readByte();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads writeTables' layout in order; each bag table is replaced only when its count is
     * positive.
     */
    private static void readTables(final DataInputStream dis) {
        try {
            int len = dis.readShort();
            if (len > 0) {
                ItemBag.itemBag = new short[len][2];
                for (int i = 0; i < ItemBag.itemBag.length; ++i) {
                    ItemBag.itemBag[i][0] = dis.readShort();
                    ItemBag.itemBag[i][1] = dis.readShort();
                }
            }
            len = dis.readShort();
            if (len > 0) {
                ItemBag.stuffBag = new short[len][2];
                for (int i = 0; i < ItemBag.stuffBag.length; ++i) {
                    ItemBag.stuffBag[i][0] = dis.readShort();
                    ItemBag.stuffBag[i][1] = dis.readShort();
                }
            }
            len = dis.readShort();
            if (len > 0) {
                ItemBag.mallBag = new short[len][2];
                for (int i = 0; i < ItemBag.mallBag.length; ++i) {
                    ItemBag.mallBag[i][0] = dis.readShort();
                    ItemBag.mallBag[i][1] = dis.readShort();
                }
            }
            Cache.load(dis);
            // equipBag is always rebuilt with eight rows; a row whose count is zero stays null
            // rather than becoming an empty array.
            ItemBag.equipBag = new Equipment[8][];
            for (int j = 0; j < 8; ++j) {
                int eqCnt = dis.readShort();
                if (eqCnt > 0) {
                    ItemBag.equipBag[j] = new Equipment[eqCnt];
                    for (int i = 0; i < eqCnt; ++i) {
                        final Equipment eq = Equipment.load(dis);
                        if (eq != null) {
                            ItemBag.equipBag[j][i] = eq;
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private static void readGlobals(final DataInputStream dis) {
        try {
            ItemBag.money = dis.readInt();
            ItemBag.bagCapacity = dis.readByte();
            SaveManager.bagExpanderId = dis.readShort();
            // Pet.initPets runs before the loop, which then overwrites level, exp and stats for
            // each Pet.pets entry.
            Pet.initPets();
            for (byte p = 0; p < Pet.ids.length; ++p) {
                Pet.pets[p].level = dis.readShort();
                Pet.pets[p].exp = dis.readShort();
                final byte statsLen = dis.readByte();
                // Unlike the other arrays here, pet stats are always replaced, with a zero-length
                // array when statsLen is 0.
                Pet.pets[p].stats = new int[statsLen];
                for (byte s = 0; s < statsLen; ++s) {
                    Pet.pets[p].stats[s] = dis.readInt();
                }
                // expToNext is not stored in the stream; it is recomputed by expRequired after
                // level, exp and stats are set.
                Pet.pets[p].expToNext = Pet.pets[p].expRequired();
            }
            ItemBag.miningExp = dis.readShort();
            ItemBag.huntingExp = dis.readShort();
            ItemBag.gatheringExp = dis.readShort();
            ItemBag.prestige = dis.readShort();
            ItemBag.craftExp = dis.readShort();
            final int len = dis.readShort();
            if (len > 0) {
                ItemBag.ownedTitleIds = new short[len];
                for (short i = 0; i < len; ++i) {
                    ItemBag.ownedTitleIds[i] = dis.readShort();
                }
            }
            // Read at the same place writeGlobals wrote it, followed by the colour int, the quest
            // tasks and the aerial flag, which ends the record.
            Quest.equippedTitle = dis.readUTF();
            Quest.equippedTitleColor = dis.readInt();
            Quest.readTasks(dis);
            GameScene.aerial = dis.readBoolean();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
