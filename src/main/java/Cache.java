/** Mall and paid-feature state and its purchase panel, a billing stand-in that answers unpaid: nothing is ever bought. */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Cache {
    /** Mall item table from /bin/mall.txt, one index per row: id, name, icon bytes, description. */
    public static short[] ids;
    public static String[] names;
    public static byte[][] icons;
    public static String[] descriptions;
    /** Exp and money multiplier of battles; 1 while no doubling is bought. */
    public static int multiplier = 1;
    /** Mall currency held, drawn in the page strip beside the silver; only a purchase adds to it. */
    public static int itemColor;
    /** Ids of the paid features bought. */
    private static short[] unlocked;

    /** The paid feature this panel offers, or -1 for the mall list. */
    private final int feature;
    private byte selected;

    /** Opens the mall list. */
    public Cache() {
        this(-1);
    }

    /** Opens the purchase offer for one paid feature. */
    public Cache(int feature) {
        this.feature = feature;
        load();
    }

    public static void load() {
        if (names == null) {
            String[][] rows = TextUtil.parseTable(TextUtil.loadResourceText("/bin/mall.txt", true), "mall:", "end", "\t");
            for (int i = 0; rows != null && i < rows.length; ++i) {
                ids = TextUtil.append(ids, TextUtil.parseShort(rows[i][0]));
                names = TextUtil.append(names, rows[i][1]);
                icons = TextUtil.append(icons, TextUtil.splitBytes(rows[i][2], ","));
                descriptions = TextUtil.append(descriptions, rows[i][3]);
            }
        }
    }

    public static short indexOf(int id) {
        load();
        for (short i = 0; ids != null && i < ids.length; ++i) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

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
        itemColor = 0;
    }

    public static void save(DataOutputStream dos) throws IOException {
        int n = (unlocked != null) ? unlocked.length : 0;
        dos.writeShort(n);
        for (int i = 0; i < n; ++i) {
            dos.writeShort(unlocked[i]);
        }
        dos.writeInt(multiplier);
        dos.writeInt(itemColor);
    }

    /** Reads what save wrote; the slot's purchases replace the current ones. */
    public static void load(DataInputStream dis) throws IOException {
        clear();
        int n = dis.readShort();
        for (int i = 0; i < n; ++i) {
            unlocked = TextUtil.append(unlocked, dis.readShort());
        }
        multiplier = dis.readInt();
        itemColor = dis.readInt();
    }

    public final void paint(Graphics g) {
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
        if (feature < 0) {
            g.drawString("商城", w / 2, y, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; names != null && i < names.length; ++i) {
                y += line;
                g.setColor(i == selected ? 0xFFE25C : 0xF8F4EE);
                g.drawString((i == selected ? "> " : "  ") + names[i], 20, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            short index = indexOf(feature);
            g.drawString(index >= 0 ? names[index] : "付费功能" + feature, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xF8F4EE);
            String text = index >= 0 ? descriptions[index] : "";
            // The description is broken into lines that fit the box.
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
     * Up and down (1, 6) move through the mall list; OK or the left soft key asks to buy, which
     * this stand-in answers as unpaid; the right soft key leaves.
     */
    public final void handleKey(int key) {
        if (feature < 0 && (key == 1 || key == 6) && names != null && names.length > 0) {
            selected = (byte)((selected + (key == 1 ? names.length - 1 : 1)) % names.length);
        } else if (key == 8 || key == KeyMapper.extraKeyA) {
            GameScreen.instance.showMessage("购买失败：未能完成付费，功能未开通。");
            close();
        } else if (key == KeyMapper.extraKeyB) {
            close();
        }
    }

    /**
     * Nothing was bought, so whoever waits on the panel goes on as unpaid: the mall returns to the
     * map, a wiped party loses the battle, and a script step (发送) moves on.
     */
    private void close() {
        GameScene scene = GameScreen.instance.infoScreen;
        scene.cachePanel = null;
        if (feature < 0) {
            scene.panelState = 0;
        } else if (feature == 4 && scene.battleInfo != null) {
            scene.battleInfo.setAuto(false);
        } else if (scene.scriptRunner != null && scene.scriptRunner.running) {
            scene.scriptRunner.advanceStep(0);
        }
    }
}
