/*
 * Keeps a table of companion pets read from /bin/pet.txt and builds one Pet per table row with
 * randomly rolled stats. loadTable fills six parallel static arrays once, indexOfId maps a pet id
 * to its row, and the private constructor reads that row to set the name, level, experience and
 * four stats. initPets loads the table and stores the new pets in pets in row order. The logging
 * and debug-box helpers act only when Config.debugLog is set.
 */
import javax.microedition.lcdui.Graphics;

public class Pet {

    /** 随从宠物配置表 */
    public static byte[] ids;
    private static String[] names;
    public static byte[] hpRange;
    public static byte[] attackRange;
    public static byte[] defenseRange;
    public static byte[] speedRange;

    /** 宠物名称 */
    private String petName;

    /** 宠物当前等级 */
    public short level;

    /** 宠物当前经验值 */
    public short exp;

    /** 宠物升级所需经验 */
    public short expToNext;

    /** 宠物属性值 */
    public int[] stats;

    /** 全局宠物实例 */
    public static Pet[] pets;

    private Pet(int petId) {
        loadTable();

        byte index = indexOfId(petId);
        this.petName = names[index];
        this.level = 1;
        this.exp = 0;
        // Computed after level is set to 1, so a new pet needs 30 experience for its first
        // level-up.
        this.expToNext = this.expRequired();
        this.stats = new int[4];
        // Each stat is range * 10 plus a random remainder below range, so an hpRange of 5 gives a
        // starting HP from 50 to 54.
        this.stats[0] = hpRange[index] * 10 + Math.abs(GameScreen.random
                .nextInt()) % hpRange[index];
        this.stats[1] = attackRange[index] * 10 + Math.abs(GameScreen.random
                .nextInt()) % attackRange[index];
        this.stats[2] = defenseRange[index] * 10 + Math.abs(GameScreen.random
                .nextInt()) % defenseRange[index];
        this.stats[3] = speedRange[index] * 10 + Math.abs(GameScreen.random
                .nextInt()) % speedRange[index];
        logLine("---------------宠物 " + this.petName + " 属性---------------");

        for(byte statIndex = 0; statIndex < this.stats.length; ++statIndex) {
            logLine(Hero.attributeNames[statIndex] + " : " + this.stats[statIndex]);
        }

    }

    /**
     * Level 1 needs 20 + 5 * 2 = 30 experience and level 2 needs 20 + 6 * 3 = 38; the result is
     * cast to short.
     */
    public final short expRequired() {
        logLine("宠物" + this.petName + "升级所需经验 : " + (20 + (this.level + 4) * (this.level + 1)));
        return (short)(20 + (this.level + 4) * (this.level + 1));
    }

    public static void initPets() {
        loadTable();
        pets = new Pet[ids.length];

        for(byte index = 0; index < ids.length; ++index) {
            pets[index] = new Pet(ids[index]);
        }
    }

    public static byte indexOfId(int petId) {
        byte found = -1;

        // Scans every entry without stopping, so with duplicate ids the last match wins; returns
        // -1 for an id of zero or below, an unloaded table or an unknown id.
        for(byte index = 0; petId > 0 && ids != null && index < ids.length;
            ++index) {
            if (ids[index] == petId) {
                found = index;
            }
        }

        return found;
    }

    private static void loadTable() {
        // Runs only while ids is still null, so the file is parsed once; an exception is printed
        // and swallowed, keeping whatever rows were already appended.
        if (ids == null) {
            try {
                String text = TextUtil.loadResourceText("/bin/pet.txt", true);
                // Rows lie between the "pet:" and "end" markers and are split on tabs; columns 0
                // to 5 are id, name, then the HP, attack, defense and speed ranges.
                String[][] rows = TextUtil.parseTable(text, "pet:", "end", "\t");

                for(int row = 0; rows != null && row < rows.length; ++row) {
                    ids = TextUtil.append(ids, TextUtil.parseByte(rows[row][0]));
                    names = TextUtil.append(names, rows[row][1]);
                    hpRange = TextUtil.append(hpRange, TextUtil.parseByte(rows[row][2]));
                    attackRange = TextUtil.append(attackRange, TextUtil.parseByte(rows[row][3]));
                    defenseRange = TextUtil.append(defenseRange, TextUtil.parseByte(rows[row][4]));
                    speedRange = TextUtil.append(speedRange, TextUtil.parseByte(rows[row][5]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public Pet() {

    }

    public static void logLine(String text) {
        if (Config.debugLog) {
            System.out.println(text);
        }

    }

    public static void logText(String text) {
        if (Config.debugLog) {
            System.out.print(text);
        }

    }

    public static void drawDebugBox(Graphics g, int x, int y, int width, int height) {
        if (Config.debugLog) {
            g.setColor(0xff0000);
            Draw.drawBox(g, x, y, width, height);
        }

    }

}
