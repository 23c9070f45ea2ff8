import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Mall and paid features: the mall list of /bin/mall.txt and each purchase, which runs the SMS purchase screen
 * (GameUpdateScreen) and gives what was bought when it reports success.
 */
public final class Cache implements FlowListener {
    /**
     * Mall item table from /bin/mall.txt, one index per row: id, name, icon bytes, kind, value, description. The kind
     * says what the row gives: 0 the paid feature value, offered only where the game gates it; 1 the paid feature
     * value, also sold in the mall; 2 the exp and money multiplier value; 3 value more mall balance; 4 value of this
     * mall item into the mall bag.
     */
    public static short[] ids;
    public static String[] names;
    public static byte[][] icons;
    public static String[] descriptions;
    public static byte[] kinds;
    public static int[] values;
    /** Exp and money multiplier of battles; 1 while no doubling is bought. */
    public static int multiplier = 1;
    /** Mall currency held, drawn in the page strip beside the silver; only a purchase adds to it. */
    public static int mallBalance;
    /** Ids of the paid features bought. */
    private static short[] unlocked;

    /** The table is there before anything reads names, as Equipment's level-limit question does. */
    static {
        load();
    }

    /** The paid feature this panel offers, or -1 for the mall list. */
    private final int feature;
    private byte selected;
    /** Rows of the mall list: those sold in the mall. */
    private short[] mallRows;
    /** The row being bought (-1 for a gated feature that has no row) and its purchase screen while it is open. */
    private short buying = -1;
    private GameUpdateScreen screen;

    /** Opens the mall list. */
    public Cache() {
        this(-1);
    }

    /** Opens the purchase of one paid feature. */
    public Cache(int feature) {
        this.feature = feature;
        load();
        // Rows of kind 1 and above make the mall list. Kind 0 rows stay out of it and are reached
        // only through a gated feature.
        for (short i = 0; ids != null && i < ids.length; ++i) {
            if (kinds[i] >= 1) {
                mallRows = TextUtil.append(mallRows, i);
            }
            // A gated feature takes the first kind 0 or 1 row whose value is its number. If there
            // is none, buying stays -1 and the purchase runs without a row.
            if (feature >= 0 && buying < 0 && kinds[i] <= 1 && values[i] == feature) {
                buying = i;
            }
        }
        // A gate opens its purchase screen at once, while the mall waits on its list for a key.
        if (feature >= 0) {
            buy(buying);
        }
    }

    public static void load() {
        // Parsed once, so later calls return at once. When the table yields no rows, names stays
        // null and every call reads the file again.
        if (names == null) {
            String[][] rows = TextUtil.parseTable(TextUtil.loadResourceText("/bin/mall.txt", true), "mall:", "end", "\t");
            // Columns are taken by position: 0 id, 1 name, 2 comma-separated icon bytes, 3 kind, 4
            // value, 5 description. The six arrays grow together, so one index is one row.
            for (int i = 0; rows != null && i < rows.length; ++i) {
                ids = TextUtil.append(ids, TextUtil.parseShort(rows[i][0]));
                names = TextUtil.append(names, rows[i][1]);
                icons = TextUtil.append(icons, TextUtil.splitBytes(rows[i][2], ","));
                kinds = TextUtil.append(kinds, TextUtil.parseByte(rows[i][3]));
                values = TextUtil.append(values, TextUtil.parseInt(rows[i][4]));
                descriptions = TextUtil.append(descriptions, rows[i][5]);
            }
        }
    }

    /**
     * The row index holding a mall id, or -1 when no row has it. The table is loaded first.
     */
    public static short indexOf(int id) {
        load();
        for (short i = 0; ids != null && i < ids.length; ++i) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the purchased ids are searched, so the table need not be loaded.
     */
    public static boolean isUnlocked(int feature) {
        for (int i = 0; unlocked != null && i < unlocked.length; ++i) {
            if (unlocked[i] == feature) {
                return true;
            }
        }
        return false;
    }

    /** A new game, or the title screen: nothing is bought. */
    public static void clear() {
        unlocked = null;
        multiplier = 1;
        mallBalance = 0;
    }

    /**
     * Layout is a short count, that many short ids, an int multiplier and an int mall balance.
     * load(DataInputStream) reads the same fields in the same order.
     */
    public static void save(DataOutputStream dos) throws IOException {
        int n = (unlocked != null) ? unlocked.length : 0;
        dos.writeShort(n);
        for (int i = 0; i < n; ++i) {
            dos.writeShort(unlocked[i]);
        }
        dos.writeInt(multiplier);
        dos.writeInt(mallBalance);
    }

    /** Reads what save wrote; the slot's purchases replace the current ones. */
    public static void load(DataInputStream dis) throws IOException {
        // Starts from nothing bought, so a slot with a count of 0 leaves no earlier purchase
        // behind.
        clear();
        int n = dis.readShort();
        for (int i = 0; i < n; ++i) {
            unlocked = TextUtil.append(unlocked, dis.readShort());
        }
        multiplier = dis.readInt();
        mallBalance = dis.readInt();
    }

    /**
     * Runs the purchase screen for the row, with the purchase texts that sms.txt gives: mode 1 builds the command
     * and sends it in sendTimes messages, after asking for the channel's newer purchase info; mode 2 sends the
     * command as it stands.
     */
    private void buy(short row) {
        buying = row;
        // Without a row, the title and the resume key come from the feature number. The key is
        // prefixed with f so it cannot match a row id.
        String title = row >= 0 ? names[row] : "付费功能" + feature;
        // The key under which an interrupted purchase resumes.
        String key = row >= 0 ? String.valueOf(ids[row]) : "f" + feature;
        screen = new GameUpdateScreen();
        screen.setScreenSize(GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
        if (Config2.mode == 1) {
            StringBuffer prefixes = new StringBuffer();
            StringBuffer numbers = new StringBuffer();
            StringBuffer infos = new StringBuffer();
            // There is one entry per message, comma-separated, and a list shorter than sendTimes
            // repeats its last entry. With sendTimes 3 and prefixes {A, B} the string is A,B,B.
            for (int i = 0; i < Config2.sendTimes; ++i) {
                String sep = i > 0 ? "," : "";
                prefixes.append(sep).append(Config2.smsPrefixes[Math.min(i, Config2.smsPrefixes.length - 1)]);
                numbers.append(sep).append(Config2.smsPhoneNums[Math.min(i, Config2.smsPhoneNums.length - 1)]);
                infos.append(sep).append(Config2.smsMsg);
            }
            screen.initGate(TextUtil.parseInt(Config2.channelId), prefixes.toString(), numbers.toString(), infos.toString(),
                    Config2.gameId, Config2.channelId, Config2.subChannels.trim(), key, String.valueOf(Config2.price), null,
                    title, this);
        } else {
            // Any mode but 1 sends the first command to the first number as it stands.
            screen.initSend(Config2.smsCommands[0], Config2.smsPhoneNums[0], Config2.smsMsg, title, key, this);
        }
    }

    /**
     * The purchase screen's end: 0 bought gives the row (or unlocks the gated feature), 1 left gives nothing. The mall
     * goes back to its list; a gate closes and whoever waited on it goes on.
     */
    public final void onSendResult(int result) {
        // The purchase screen is done whichever way it ended, so paint and handleKey go back to
        // the list.
        screen = null;
        if (result == 0) {
            // A purchase without a row counts as kind 0, with the feature number as its value.
            int kind = buying >= 0 ? kinds[buying] : 0;
            int value = buying >= 0 ? values[buying] : feature;
            if (kind <= 1) {
                // A feature is stored once, however often it is bought.
                if (!isUnlocked(value)) {
                    unlocked = TextUtil.append(unlocked, (short) value);
                }
            } else if (kind == 2) {
                // Replaces the multiplier rather than multiplying it.
                multiplier = value;
            } else if (kind == 3) {
                mallBalance += value;
            } else {
                // Kind 4 and any larger kind put value of this row's id into the mall bag.
                ItemBag2.addItem(ids[buying], value);
            }
        }
        // Only a gate closes here. The mall stays open on its list after either result.
        if (feature >= 0) {
            close(result == 0);
        }
    }

    public final void paint(Graphics g) {
        if (screen != null) {
            g.setFont(TextUtil.font);
            screen.paint(g);
            return;
        }
        int w = GameScreen.instance.screenWidth;
        int h = GameScreen.instance.screenHeight;
        Font font = Font.getDefaultFont();
        int line = font.getHeight() + 2;
        g.setFont(font);
        g.setColor(0x202020);
        g.fillRect(10, 20, w - 20, h - 40);
        g.setColor(0xFFE25C);
        g.drawRect(10, 20, w - 21, h - 41);
        int y = 26;
        g.drawString("商城", w / 2, y, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; mallRows != null && i < mallRows.length; ++i) {
            y += line;
            g.setColor(i == selected ? 0xFFE25C : 0xF8F4EE);
            g.drawString((i == selected ? "> " : "  ") + names[mallRows[i]], 20, y, Graphics.TOP | Graphics.LEFT);
        }
        if (mallRows != null) {
            // The chosen row's description, broken into lines that fit the box.
            String text = descriptions[mallRows[selected]];
            y += line;
            g.setColor(0xF8F4EE);
            // A line ends before the character that would make it wider than w - 40. The rest is
            // drawn when end reaches the text's length. An empty description draws nothing.
            int start = 0;
            for (int end = 1; end <= text.length(); ++end) {
                if (end == text.length() || font.substringWidth(text, start, end + 1 - start) > w - 40) {
                    y += line;
                    g.drawString(text.substring(start, end), 20, y, Graphics.TOP | Graphics.LEFT);
                    start = end;
                }
            }
        }
        g.setColor(0xF8F4EE);
        g.drawString("购买", 14, h - 22, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", w - 14, h - 22, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * The purchase screen, while open, takes every key. In the mall list up and down (1, 6) choose a row, OK or the
     * left soft key buys it, the right soft key leaves.
     */
    public final void handleKey(int key) {
        if (screen != null) {
            screen.handleKey(key);
        } else if ((key == 1 || key == 6) && mallRows != null) {
            // Up adds length - 1, which steps back one and wraps: with 4 rows, 0 goes to 3.
            selected = (byte)((selected + (key == 1 ? mallRows.length - 1 : 1)) % mallRows.length);
        } else if ((key == 8 || key == KeyMapper.extraKeyA) && mallRows != null) {
            // Opens the purchase screen, which takes every key until it reports.
            buy(mallRows[selected]);
        } else if (key == KeyMapper.extraKeyB) {
            close(false);
        }
    }

    /**
     * Closes the panel: the mall returns to the map; after the revive offer a wiped party fights on or loses; a
     * script step (发送) moves on; a locked chest that waited opens once paid.
     */
    private void close(boolean paid) {
        GameScene scene = GameScreen.instance.infoScreen;
        scene.cachePanel = null;
        // Order matters here. A running script is moved on before the chest check, so feature 8
        // bought during a script advances the script and does not open the chest.
        if (feature < 0) {
            scene.panelState = 0;
        } else if (feature == 4 && scene.battleInfo != null) {
            scene.battleInfo.setAuto(paid);
        } else if (scene.scriptRunner != null && scene.scriptRunner.running) {
            scene.scriptRunner.advanceStep(0);
        } else if (feature == 8 && paid && scene.boxSelected) {
            Quest.handleKey(8);
        }
    }
}
