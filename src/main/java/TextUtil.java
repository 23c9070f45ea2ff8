/** 文本工具：资源读取、文本表解析、数组增删查、字体与文字绘制 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Text data: a section runs from a line "start" to the next line "end"; a value is a line "key=value"
 * (lists ","-separated); a table row is a line, cells split on TAB or "=", with "," and "|" inside cells.
 */
public final class TextUtil {

	/** 非 .txt 文本资源的解码密钥（ResourceCache.loadText），不含密钥 */
	public static byte[] cipherKey = null;

	/** 游戏字体 */
	public static Font font = Font.getDefaultFont();
	/** 一行文字的高度 */
	public static short fontHeight = (short) font.getHeight();
	/** 一个汉字的宽度 */
	public static short fontWidth = (short) font.charWidth('字');

	// ---- 资源读取 ----

	/**
	 * 读取资源的原始数据，fromPack 时先查资源包 /00，再读 jar 内的资源；null 表示不存在
	 */
	public static byte[] readResource(String path, boolean fromPack) {
		// Pack entries take precedence over jar resources of the same path.
		byte[] data = fromPack ? Assets.readEntry(path) : null;
		if (data != null) return data;
		InputStream in = TextUtil.class.getResourceAsStream(path);
		if (in == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读取 UTF-8 文本资源，altExtension 时 "x.txt" 先试 "x.bin"；null 表示不存在
	 */
	public static String loadResourceText(String path, boolean altExtension) {
		return ResourceCache.loadText(path, altExtension, 0);
	}

	/** 资源是否存在（资源包或 jar） */
	public static boolean exists(String path) {
		if (Assets.exists(path)) return true;
		InputStream in = TextUtil.class.getResourceAsStream(path);
		if (in == null) return false;
		try {
			in.close();
		} catch (IOException e) {
		}
		return true;
	}

	/** 资源名是否相同，开头的 "/" 不计 */
	public static boolean sameName(String a, String b) {
		// Only one leading "/" is removed.
		if (a.startsWith("/")) a = a.substring(1);
		if (b.startsWith("/")) b = b.substring(1);
		return a.equals(b);
	}

	/** ResourceCache.clear() 时调用；TextUtil 本身不缓存资源 */
	public static void reset() {
	}

	/** 由资源生成图片，失败返回 null */
	public static Image loadImageFile(String path) {
		return createImage(readResource(path, true));
	}

	/** 由图片数据生成图片，失败返回 null */
	public static Image createImage(byte[] data) {
		if (data == null) return null;
		try {
			// Undecodable data makes createImage throw IllegalArgumentException, which is returned
			// here as null.
			return Image.createImage(data, 0, data.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * 把 .map 地图文件（UTF-8 文本）绘成图片：tiles=图块图片，size=图块宽,高，段 map: … end
	 * 每行为一行图块号（","分隔，按 drawFrame 的编号，-1 为空）；文件不存在时 null
	 */
	public static Image loadMapImage(String path) {
		byte[] data = readResource(path, true);
		if (data == null) return null;
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		Image tiles = loadImageFile(readString(text, "tiles"));
		short[] size = readShortArray(text, "size");
		short[][] cells = parseSectionShorts(text, "map:", "end", ",");
		// The image width comes from the first row's cell count.
		Image img = Image.createImage(cells[0].length * size[0], cells.length * size[1]);
		Graphics g = img.getGraphics();
		for (int y = 0; y < cells.length; y++) {
			for (int x = 0; x < cells[y].length; x++) {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT. Negative cells leave their tile
				// empty.
				if (cells[y][x] >= 0) drawFrame(g, tiles, size[0], size[1], cells[y][x], x * size[0], y * size[1], 20, 0);
			}
		}
		return img;
	}

	// ---- 文本解析 ----

	/** 从 from 起第一行（去掉首尾空白）等于 line 的行首位置，没有时 -1 */
	private static int findLine(String text, String line, int from) {
		while (from < text.length()) {
			int next = text.indexOf('\n', from);
			if (next < 0) next = text.length();
			// trim lets CRLF line ends and indented marker lines still match.
			if (text.substring(from, next).trim().equals(line)) return from;
			from = next + 1;
		}
		return -1;
	}

	/** start 行与其后第一个 end 行之间的文本，缺任一标记时 null */
	public static String extractSection(String text, String start, String end) {
		if (text == null) return null;
		int s = findLine(text, start, 0);
		// s moves from the start of the start line to that line's newline, so a start line that
		// ends the text without a newline yields null.
		if (s < 0 || (s = text.indexOf('\n', s)) < 0) return null;
		// The search begins after the start line, so start and end may be the same word and still
		// mark two separate lines.
		int e = findLine(text, end, s + 1);
		// Both marker lines are left out and the last content line keeps its newline:
		// "start\nx\nend" gives "x\n".
		return e < 0 ? null : text.substring(s + 1, e);
	}

	/** 第一行 "key=value" 的 value，没有时 null */
	public static String readString(String text, String key) {
		if (text == null) return null;
		int from = 0;
		while (from < text.length()) {
			int next = text.indexOf('\n', from);
			if (next < 0) next = text.length();
			String line = text.substring(from, next);
			int eq = line.indexOf('=');
			// eq > 0 skips lines that begin with "=". Only the first "=" splits, so the value may
			// contain more. Keys are matched on any line of the text, inside a section or not, and
			// the first match wins.
			if (eq > 0 && line.substring(0, eq).trim().equals(key)) return line.substring(eq + 1).trim();
			from = next + 1;
		}
		return null;
	}

	public static byte readByte(String text, String key) {
		return parseByte(readString(text, key));
	}

	public static short readShort(String text, String key) {
		return parseShort(readString(text, key));
	}

	public static int getInt(String text, String key) {
		return parseInt(readString(text, key));
	}

	/** 值为 1 或 true 时为真 */
	public static boolean readBoolean(String text, String key) {
		String v = readString(text, key);
		// Case-sensitive: "TRUE" is false. readString has already trimmed the value.
		return "1".equals(v) || "true".equals(v);
	}

	public static byte[] readByteArray(String text, String key) {
		return splitBytes(readString(text, key), ",");
	}

	public static short[] readShortArray(String text, String key) {
		return splitShorts(readString(text, key), ",");
	}

	public static int[] readIntArray(String text, String key) {
		return parseInts(readString(text, key), ",");
	}

	public static String[] getStringArray(String text, String key) {
		return splitText(readString(text, key), ",");
	}

	/**
	 * 段内各非空行，sep 不为 null 时每行再按 sep 分开后依次排列；没有段或段内无行时 null
	 */
	public static String[] readList(String text, String start, String end, String sep) {
		String section = extractSection(text, start, end);
		String[] list = null;
		for (int from = 0; section != null && from < section.length();) {
			int next = section.indexOf('\n', from);
			if (next < 0) next = section.length();
			String line = section.substring(from, next);
			// Drops the CR of CRLF files. Lines are otherwise kept untrimmed, and blank lines are
			// skipped.
			if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
			if (line.trim().length() > 0) {
				if (sep == null) {
					list = append(list, line);
				} else {
					String[] parts = splitText(line, sep);
					for (int i = 0; i < parts.length; i++) {
						list = append(list, parts[i]);
					}
				}
			}
			from = next + 1;
		}
		return list;
	}

	/** 段内每行按 sep 分列（sep 为 null 时按空白分）；没有段或段内无行时 null */
	public static String[][] parseTable(String text, String start, String end, String sep) {
		// Rows are read whole and split afterwards, so sep only splits cells, never rows.
		String[] rows = readList(text, start, end, null);
		if (rows == null) return null;
		String[][] table = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			table[i] = sep != null ? splitText(rows[i], sep) : splitWords(rows[i]);
		}
		return table;
	}

	/** parseTable 的各格转为 short */
	public static short[][] parseSectionShorts(String text, String start, String end, String sep) {
		String[][] table = parseTable(text, start, end, sep);
		if (table == null) return null;
		short[][] rows = new short[table.length][];
		for (int i = 0; i < table.length; i++) {
			rows[i] = new short[table[i].length];
			for (int j = 0; j < table[i].length; j++) {
				// Missing or non-numeric cells become 0.
				rows[i][j] = parseShort(table[i][j]);
			}
		}
		return rows;
	}

	/** readList 的各项转为 int */
	public static int[] parseIntSection(String text, String start, String end, String sep) {
		String[] list = readList(text, start, end, sep);
		if (list == null) return null;
		int[] values = new int[list.length];
		for (int i = 0; i < list.length; i++) {
			values[i] = parseInt(list[i]);
		}
		return values;
	}

	/** readList 的各项转为 short */
	public static short[] parseShortSection(String text, String start, String end, String sep) {
		String[] list = readList(text, start, end, sep);
		if (list == null) return null;
		short[] values = new short[list.length];
		for (int i = 0; i < list.length; i++) {
			values[i] = parseShort(list[i]);
		}
		return values;
	}

	/** 按 sep 分开，null 得 null */
	public static String[] splitText(String text, String sep) {
		if (text == null) return null;
		String[] parts = null;
		int from = 0;
		int at;
		// sep must not be empty: indexOf would keep matching at from, and from would never
		// advance. Empty fields are kept, so "1,,2" gives "1", "", "2", and "" gives one empty
		// string. The result is never null for non-null text.
		while ((at = text.indexOf(sep, from)) >= 0) {
			parts = append(parts, text.substring(from, at));
			from = at + sep.length();
		}
		return append(parts, text.substring(from));
	}

	/** 按空格和制表符分开，连续的空白算一处 */
	private static String[] splitWords(String text) {
		String[] words = null;
		int start = -1;
		for (int i = 0; i <= text.length(); i++) {
			// CR counts as blank, and i == text.length() flushes the last word.
			boolean blank = i == text.length() || text.charAt(i) == ' ' || text.charAt(i) == '\t' || text.charAt(i) == '\r';
			if (blank && start >= 0) {
				words = append(words, text.substring(start, i));
				start = -1;
			} else if (!blank && start < 0) {
				start = i;
			}
		}
		// Never null: an all-blank row gives a zero-length array.
		return words != null ? words : new String[0];
	}

	/** 以空格连接 */
	public static String joinText(String[] parts) {
		StringBuffer sb = new StringBuffer();
		// null parts gives "".
		for (int i = 0; parts != null && i < parts.length; i++) {
			if (i > 0) sb.append(' ');
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static short[] splitShorts(String text, String sep) {
		String[] parts = splitText(text, sep);
		if (parts == null) return null;
		short[] values = new short[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = parseShort(parts[i]);
		}
		return values;
	}

	public static byte[] splitBytes(String text, String sep) {
		String[] parts = splitText(text, sep);
		if (parts == null) return null;
		byte[] values = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = parseByte(parts[i]);
		}
		return values;
	}

	public static int[] parseInts(String text, String sep) {
		String[] parts = splitText(text, sep);
		if (parts == null) return null;
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = parseInt(parts[i]);
		}
		return values;
	}

	/** 先按 rowSep 分组，每组再按 sep 分开，如 "1,2|3,4" */
	public static short[][] splitShortTable(String text, String rowSep, String sep) {
		String[] groups = splitText(text, rowSep);
		if (groups == null) return null;
		short[][] rows = new short[groups.length][];
		for (int i = 0; i < groups.length; i++) {
			rows[i] = splitShorts(groups[i], sep);
		}
		return rows;
	}

	public static int[][] parseIntTable(String text, String rowSep, String sep) {
		String[] groups = splitText(text, rowSep);
		if (groups == null) return null;
		int[][] rows = new int[groups.length][];
		for (int i = 0; i < groups.length; i++) {
			rows[i] = parseInts(groups[i], sep);
		}
		return rows;
	}

	// ---- 数字 ----

	/** 空串、null 或非数字得 0 */
	public static int parseInt(String s) {
		if (s == null) return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static short parseShort(String s) {
		// Truncates to 16 bits: "70000" becomes 4464.
		return (short) parseInt(s);
	}

	public static byte parseByte(String s) {
		// Truncates to 8 bits: "200" becomes -56.
		return (byte) parseInt(s);
	}

	public static long parseLong(String s) {
		// Unlike parseInt there is no fallback: null throws NullPointerException and bad digits
		// throw NumberFormatException.
		return Long.parseLong(s.trim());
	}

	/** "0x" 或 "#" 开头按十六进制，否则按十进制；null 得 0 */
	public static int parseColor(String s) {
		if (s == null) return 0;
		s = s.trim();
		// Hex digits go straight to Integer.parseInt, so bad digits throw. Any value above
		// 7FFFFFFF, such as "#FFFFFFFF", also throws. "#FF0000" gives 16711680.
		if (s.startsWith("#")) return Integer.parseInt(s.substring(1), 16);
		if (s.startsWith("0x") || s.startsWith("0X")) return Integer.parseInt(s.substring(2), 16);
		return parseInt(s);
	}

	// ---- 数组：末尾追加（null 视为空数组） ----

	public static byte[] append(byte[] a, int v) {
		// Always returns a new array one longer and leaves the argument unchanged, so callers must
		// keep the result. The same holds for every append overload.
		byte[] r = new byte[a == null ? 1 : a.length + 1];
		if (a != null) System.arraycopy(a, 0, r, 0, a.length);
		r[r.length - 1] = (byte) v;
		return r;
	}

	public static short[] append(short[] a, short v) {
		short[] r = new short[a == null ? 1 : a.length + 1];
		if (a != null) System.arraycopy(a, 0, r, 0, a.length);
		r[r.length - 1] = v;
		return r;
	}

	public static int[] append(int[] a, int v) {
		int[] r = new int[a == null ? 1 : a.length + 1];
		if (a != null) System.arraycopy(a, 0, r, 0, a.length);
		r[r.length - 1] = v;
		return r;
	}

	public static boolean[] append(boolean[] a, boolean v) {
		boolean[] r = new boolean[a == null ? 1 : a.length + 1];
		if (a != null) System.arraycopy(a, 0, r, 0, a.length);
		r[r.length - 1] = v;
		return r;
	}

	public static String[] append(String[] a, String v) {
		String[] r = new String[a == null ? 1 : a.length + 1];
		if (a != null) System.arraycopy(a, 0, r, 0, a.length);
		r[r.length - 1] = v;
		return r;
	}

	public static byte[][] append(byte[][] a, byte[] v) {
		byte[][] r = new byte[a == null ? 1 : a.length + 1][];
		if (a != null) System.arraycopy(a, 0, r, 0, a.length);
		r[r.length - 1] = v;
		return r;
	}

	public static short[][] append(short[][] a, short[] v) {
		short[][] r = new short[a == null ? 1 : a.length + 1][];
		if (a != null) System.arraycopy(a, 0, r, 0, a.length);
		r[r.length - 1] = v;
		return r;
	}

	public static String[][] append(String[][] a, String[] v) {
		String[][] r = new String[a == null ? 1 : a.length + 1][];
		if (a != null) System.arraycopy(a, 0, r, 0, a.length);
		r[r.length - 1] = v;
		return r;
	}

	// ---- 数组：查找与删除 ----

	public static boolean contains(byte[] a, int v) {
		for (int i = 0; a != null && i < a.length; i++) {
			if (a[i] == v) return true;
		}
		return false;
	}

	public static boolean contains(short[] a, int v) {
		for (int i = 0; a != null && i < a.length; i++) {
			if (a[i] == v) return true;
		}
		return false;
	}

	public static boolean contains(int[] a, int v) {
		for (int i = 0; a != null && i < a.length; i++) {
			if (a[i] == v) return true;
		}
		return false;
	}

	/** 去掉所有等于 v 的元素，空了得 null */
	public static int[] remove(int[] a, int v) {
		int[] r = null;
		// a must not be null. An empty result, including one from an empty a, is null.
		for (int i = 0; i < a.length; i++) {
			if (a[i] != v) r = append(r, a[i]);
		}
		return r;
	}

	/** 去掉第 index 个元素，空了得 null */
	public static short[] removeIdAt(short[] a, int index) {
		// a must not be empty and index must lie in 0..a.length-1. A one-element array gives null.
		if (a.length == 1) return null;
		short[] r = new short[a.length - 1];
		System.arraycopy(a, 0, r, 0, index);
		// Shifts the tail down by one: with length 5 and index 1, a[2..4] is copied into r[1..3].
		System.arraycopy(a, index + 1, r, index, r.length - index);
		return r;
	}

	/** 去掉第 index 行，空了得 null */
	public static short[][] removeIdAt(short[][] a, int index) {
		if (a.length == 1) return null;
		short[][] r = new short[a.length - 1][];
		System.arraycopy(a, 0, r, 0, index);
		System.arraycopy(a, index + 1, r, index, r.length - index);
		return r;
	}

	/** 两个矩形 (x,y,w,h) 是否相交 */
	public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Strict < means rectangles that only share an edge do not intersect: (0,0,10,10) and
		// (10,0,10,10) give false.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	// ---- 绘制 ----

	/** 描边文字：先以 outlineColor 画上下左右四份，再以 color 画本体 */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor) {
		g.setColor(outlineColor);
		// Four one-pixel offsets. Diagonal corners are not covered.
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * 画图片中的第 frame 格（按 frameW×frameH 切分，从左到右、从上到下编号）
	 */
	public static void drawFrame(Graphics g, Image img, int frameW, int frameH, int frame, int x, int y, int anchor, int transform) {
		int cols = img.getWidth() / frameW;
		// Frames are numbered row by row: with cols 3, frame 7 is at column 1, row 2. Pixels past
		// the last whole column are never used.
		g.drawRegion(img, frame % cols * frameW, frame / cols * frameH, frameW, frameH, transform, x, y, anchor);
	}

	/** 十进制位数（负数含负号） */
	public static int digitCount(int value) {
		return String.valueOf(value).length();
	}

	/**
	 * 用数字图（格 0-9 为数字，格 10 为负号）画整数，anchor 作用于整个数
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int cellW, int cellH, int anchor) {
		String s = String.valueOf(value);
		// Each digit is drawn at TOP | LEFT, so the anchor is applied here to the whole number.
		// "-12" is 3 cells wide, and HCENTER moves x left by 3 * cellW / 2.
		if ((anchor & Graphics.HCENTER) != 0) x -= s.length() * cellW / 2;
		else if ((anchor & Graphics.RIGHT) != 0) x -= s.length() * cellW;
		if ((anchor & Graphics.VCENTER) != 0) y -= cellH / 2;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= cellH;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			drawFrame(g, digits, cellW, cellH, c == '-' ? 10 : c - '0', x + i * cellW, y, 20, 0);
		}
	}

	/**
	 * 按 brk 分段（brk 为 null 时不分段），每段再按字体折成不超过 width 像素的行；text 为 null 时 null
	 */
	public static String[] wrapText(String text, String brk, int width) {
		if (text == null) return null;
		String[] parts = brk != null ? splitText(text, brk) : new String[] { text };
		String[] lines = null;
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			int start = 0;
			for (int j = 1; j <= part.length(); j++) {
				// j - start > 1 keeps at least one character per line, so a character wider than
				// width still gets a line of its own. When start..j overflows, the line ends
				// before character j-1, which then opens the next line.
				if (j - start > 1 && font.substringWidth(part, start, j - start) > width) {
					lines = append(lines, part.substring(start, j - 1));
					start = j - 1;
				}
			}
			// Every part adds at least one line, so an empty text or two brk in a row give an
			// empty line.
			lines = append(lines, part.substring(start));
		}
		return lines;
	}
}
