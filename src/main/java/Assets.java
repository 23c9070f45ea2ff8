/*
 * Loads a binary index of a resource pack from the classpath and serves entries whose bytes are
 * spread over numbered chunk files. load fills the static parallel tables of name, size, starting
 * chunk and offset. readEntry and exists search those tables, so they give null or false until a
 * load has filled them. readEntry concatenates bytes from consecutive chunk resources until the
 * entry's size is covered. A later load overwrites the tables.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 资源包表
 */
public final class Assets {
    /**
     * 当前操作的资源包名
     */
    private static String packName;
    /**
     * 当前操作的资源包路径
     */
    private static String packDir;
    /**
     * 包内资源总数
     */
    private static int entryCount;
    /**
     * 资源名字
     */
    private static String[] entryNames;
    /**
     * 资源长度
     */
    private static int[] entrySizes;
    /**
     * 资源所在的起始分片号
     */
    private static short[] entryChunks;
    /**
     * 资源在起始分片中的偏移
     */
    private static int[] entryOffsets;
    /**
     * 用于取得读取资源所需的Class对象
     */
    private static Object instance = new Assets();

    /**
     * 载入资源包
     * @param packPath 包路径
     */
    public static boolean load(final String packPath) {
        // Returns false only when the resource cannot be opened. A header mismatch or an
        // IOException still ends in return true, keeping earlier tables or partly filled new ones.
        InputStream packStream;
        if ((packStream = instance.getClass().getResourceAsStream(packPath)) == null) {
            return false;
        }
        final DataInputStream dis = new DataInputStream(packStream);
        final byte[] header = new byte[3];
        try {
            dis.read(header);
            // A three-byte tag and a version byte equal to 1 must come first; only then are the
            // name, the count and each entry record read, in that fixed order.
            if ("jzy".equals(new String(header)) && 1 == dis.readByte()) {
                packName = dis.readUTF();
                entryCount = dis.readInt();
                entryNames = new String[entryCount];
                entrySizes = new int[entryCount];
                entryChunks = new short[entryCount];
                entryOffsets = new int[entryCount];
                for (int i = 0; i < entryCount; ++i) {
                    entryNames[i] = dis.readUTF();
                    entrySizes[i] = dis.readInt();
                    // The chunk number is one unsigned byte, so masking with 0xFF keeps it in 0 to
                    // 255 instead of going negative.
                    entryChunks[i] = (short)(dis.readByte() & 0xFF);
                    entryOffsets[i] = dis.readInt();
                }
                // 47 is the '/' character, so packDir is the pack path up to its last slash, where
                // the chunk files are looked up.
                packDir = packPath.substring(0, packPath.lastIndexOf(47));
            }
            dis.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * 获取指定的资源
     * @param name 资源名
     */
    public synchronized static byte[] readEntry(String name) {
        if (name.startsWith("/"))
            name = name.substring(1);
        if (entryNames == null) {
            return null;
        }
        for (int i = 0; i < entryNames.length; ++i) {
            if (name.equals(entryNames[i])) {
                final short firstChunk = entryChunks[i];
                int remaining = entrySizes[i];
                int idx = 0;
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Chunk files are named packDir/packName plus a number counting up from the
                // entry's first chunk, and only the first chunk is read from the stored offset.
                // Example: size 250 at offset 900 in 1000-byte chunks takes 100 bytes, then 150
                // from the next chunk.
                while (remaining > 0) {
                    final String chunkPath = new StringBuffer(String.valueOf(packDir)).append("/").append(packName).append(firstChunk + idx).toString();
                    byte[] chunk = null;
                    // 读取分片文件
                    if ((chunk = TextUtil.readResource(chunkPath, false)) == null) {
                        System.out.println(new StringBuffer("读取包文件").append(chunkPath).append("失败").toString());
                        // If any chunk cannot be read, the bytes gathered so far are dropped.
                        return null;
                    }
                    if (idx == 0) {
                        final int length = (remaining > chunk.length - entryOffsets[i]) ? (chunk.length - entryOffsets[i]) : remaining;
                        byteArrayOutputStream.write(chunk, entryOffsets[i], length);
                        remaining -= length;
                    }
                    else {
                        final int length = (remaining > chunk.length) ? chunk.length : remaining;
                        byteArrayOutputStream.write(chunk, 0, length);
                        remaining -= length;
                    }
                    ++idx;
                }
                return byteArrayOutputStream.toByteArray();
            }
        }
        return null;
    }
    
    /**
     * 判断指定的资源是否存在
     * @param name 资源名
     */
    public static boolean exists(String name) {
        if (name == null)
            return false;
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (entryNames == null)
            return false;
        for (int i = 0; i < entryNames.length; ++i) {
            if (name.equals(entryNames[i])) {
                return true;
            }
        }
        return false;
    }
}
