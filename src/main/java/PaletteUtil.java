/** 改写 PNG 数据的调色板（PLTE）与透明度（tRNS），返回新的 PNG 数据 */
public final class PaletteUtil {

	/** 把调色板中等于 colorsFrom[i] 的颜色换成 colorsTo[i]（0xRRGGBB） */
	public static byte[] applyPalette(byte[] png, int[] colorsFrom, int[] colorsTo) {
		byte[] out = copy(png);
		int p = findChunk(out, "PLTE");
		if (p < 0) return out;
		int len = readInt(out, p);
		// Entries begin 8 bytes past the chunk start (length, type) and take 3 bytes RGB each; a
		// partial trailing entry is skipped.
		for (int e = p + 8; e + 2 < p + 8 + len; e += 3) {
			int rgb = (out[e] & 0xFF) << 16 | (out[e + 1] & 0xFF) << 8 | out[e + 2] & 0xFF;
			for (int i = 0; i < colorsFrom.length; i++) {
				if (rgb == (colorsFrom[i] & 0xFFFFFF)) {
					out[e] = (byte) (colorsTo[i] >> 16);
					out[e + 1] = (byte) (colorsTo[i] >> 8);
					out[e + 2] = (byte) colorsTo[i];
					// Only the first matching pair is applied to an entry.
					break;
				}
			}
		}
		// The data changed, so the chunk CRC must be recomputed or decoders reject the PNG.
		writeCrc(out, p);
		return out;
	}

	/** 调色板变成灰色，亮度为原来的 percent% */
	public static byte[] recolor(byte[] png, int percent) {
		byte[] out = copy(png);
		int p = findChunk(out, "PLTE");
		if (p < 0) return out;
		int len = readInt(out, p);
		for (int e = p + 8; e + 2 < p + 8 + len; e += 3) {
			// Weights R 30%, G 59%, B 11%; e.g. pure red at percent 100 gives 76. Clamped for
			// percent above 100.
			int grey = ((out[e] & 0xFF) * 30 + (out[e + 1] & 0xFF) * 59 + (out[e + 2] & 0xFF) * 11) / 100 * percent / 100;
			if (grey > 255) grey = 255;
			out[e] = out[e + 1] = out[e + 2] = (byte) grey;
		}
		writeCrc(out, p);
		return out;
	}

	/** 调色板各色的不透明度乘以 alpha%（写入或替换 tRNS 块） */
	public static byte[] applyAlpha(byte[] png, int alpha) {
		int p = findChunk(png, "PLTE");
		if (p < 0) return copy(png);
		int count = readInt(png, p) / 3;
		// A chunk is 4 length + 4 type + data + 4 CRC, so PLTE ends 12 bytes past its data length.
		int plteEnd = p + 12 + readInt(png, p);
		int t = findChunk(png, "tRNS");
		int oldLen = t < 0 ? 0 : readInt(png, t);
		int tEnd = t < 0 ? plteEnd : t + 12 + oldLen;
		// Without tRNS the new chunk goes right after PLTE and nothing is removed, as t equals
		// tEnd.
		if (t < 0) t = plteEnd;
		// Size drops the whole old tRNS chunk and adds 12 framing bytes plus one alpha per entry.
		byte[] out = new byte[png.length - (tEnd - t) + 12 + count];
		System.arraycopy(png, 0, out, 0, plteEnd);
		writeInt(out, plteEnd, count);
		out[plteEnd + 4] = 't';
		out[plteEnd + 5] = 'R';
		out[plteEnd + 6] = 'N';
		out[plteEnd + 7] = 'S';
		for (int i = 0; i < count; i++) {
			// Entries past the old tRNS data are opaque.
			int a = i < oldLen ? png[t + 8 + i] & 0xFF : 255;
			// e.g. old alpha 200 at alpha 50 becomes 100.
			out[plteEnd + 8 + i] = (byte) (a * alpha / 100);
		}
		writeCrc(out, plteEnd);
		int rest = plteEnd + 12 + count;
		// Chunks between PLTE and the old tRNS come first, then everything after the old tRNS.
		System.arraycopy(png, plteEnd, out, rest, t - plteEnd);
		System.arraycopy(png, tEnd, out, rest + t - plteEnd, png.length - tEnd);
		return out;
	}

	private static byte[] copy(byte[] png) {
		byte[] out = new byte[png.length];
		System.arraycopy(png, 0, out, 0, png.length);
		return out;
	}

	/** 类型为 type 的块的起点（长度字段处），没有时 -1 */
	private static int findChunk(byte[] png, String type) {
		// Starts after the 8-byte signature and hops by each chunk's length plus 12.
		for (int p = 8; p + 8 <= png.length; p += 12 + readInt(png, p)) {
			if (png[p + 4] == type.charAt(0) && png[p + 5] == type.charAt(1) && png[p + 6] == type.charAt(2) && png[p + 7] == type.charAt(3)) {
				return p;
			}
		}
		return -1;
	}

	private static int readInt(byte[] b, int p) {
		return (b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | b[p + 3] & 0xFF;
	}

	private static void writeInt(byte[] b, int p, int v) {
		b[p] = (byte) (v >> 24);
		b[p + 1] = (byte) (v >> 16);
		b[p + 2] = (byte) (v >> 8);
		b[p + 3] = (byte) v;
	}

	/** 重算起点为 p 的块的 CRC32（类型与数据），写在数据之后 */
	private static void writeCrc(byte[] b, int p) {
		int end = p + 8 + readInt(b, p);
		int crc = 0xFFFFFFFF;
		// The CRC covers type and data, not the length field.
		for (int i = p + 4; i < end; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				// Reflected CRC-32, bit by bit; -(crc & 1) is all ones when the low bit is set.
				crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
			}
		}
		writeInt(b, end, ~crc);
	}
}
