import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers that every table, image and animation of the game goes through. */
public class DataReadingTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHost.start();
    }

    /** Writes a pack "/testpack/00" whose entries lie in 8-byte chunk files "tp0", "tp1" ... */
    private static void writePack(String[] names, String[] contents) throws Exception {
        // Under the classpath root, so the game's resource reads find "/testpack/00".
        File dir = new File(new File(DataReadingTest.class.getResource("/").toURI()), "testpack");
        dir.mkdirs();
        StringBuffer all = new StringBuffer();
        DataOutputStream index = new DataOutputStream(new FileOutputStream(new File(dir, "00")));
        // Index header: "jzy", a byte 1, the chunk-file prefix, then the entry count.
        index.write("jzy".getBytes());
        index.writeByte(1);
        index.writeUTF("tp");
        index.writeInt(names.length);
        for (int i = 0; i < names.length; i++) {
            int size = contents[i].getBytes("UTF-8").length;
            index.writeUTF(names[i]);
            index.writeInt(size);
            // Start of the entry as chunk number and offset within it: "packed copy" is 11 long,
            // so the second entry starts in chunk 1 at offset 3.
            index.writeByte(all.length() / 8);
            // The offsets count characters, which match bytes only while the text before the entry
            // is ASCII.
            index.writeInt(all.length() % 8);
            all.append(contents[i]);
        }
        index.close();
        byte[] bytes = all.toString().getBytes("UTF-8");
        // Cuts the joined bytes into 8-byte files; the last may be shorter.
        for (int c = 0; c * 8 < bytes.length; c++) {
            FileOutputStream chunk = new FileOutputStream(new File(dir, "tp" + c));
            chunk.write(bytes, c * 8, Math.min(8, bytes.length - c * 8));
            chunk.close();
        }
    }

    @Test
    public void packEntriesComeBeforeTheJarAndSpanChunks() throws Exception {
        // The second entry runs over several chunk files.
        writePack(new String[] {"bin/readers.txt", "bin/packed.txt"}, new String[] {"packed copy", "row:\nab\tcd\nend\n"});
        assertTrue(Assets.load("/testpack/00"));
        String[][] rows = TextUtil.parseTable(TextUtil.loadResourceText("/bin/packed.txt", true), "row:", "end", "\t");
        assertArrayEquals(new String[] {"ab", "cd"}, rows[0]);
        assertEquals("packed copy", new String(TextUtil.readResource("/bin/readers.txt", true), "UTF-8"));
        // The jar-only read, which the pack itself uses for its chunks, never looks in the pack.
        assertTrue(new String(TextUtil.readResource("/bin/readers.txt", false), "UTF-8").startsWith("name="));
        assertNull(TextUtil.readResource("/bin/none.txt", true));
    }

    @Test
    public void sectionKeyAndColumnReaders() throws Exception {
        String text = new String(TextUtil.readResource("/bin/readers.txt", false), "UTF-8");
        assertEquals("小镇", TextUtil.readString(text, "name"));
        assertNull(TextUtil.readString(text, "title"));
        // A missing key reads as 0 here but as null for the string and array readers.
        assertEquals(0, TextUtil.getInt(text, "title"));
        assertNull(TextUtil.readShortArray(text, "title"));
        assertArrayEquals(new short[] {1, 2, 3}, TextUtil.readShortArray(text, "ids"));

        String[][] shop = TextUtil.parseTable(text, "shop:", "end", "\t");
        assertEquals(2, shop.length);
        assertArrayEquals(new String[] {"2", "铁剑", "5"}, shop[1]);
        // Rows split on "|" and columns on ",".
        short[][] cell = TextUtil.splitShortTable(shop[0][2], "|", ",");
        assertArrayEquals(new short[] {10, 20}, cell[0]);
        assertArrayEquals(new short[] {30}, cell[1]);

        // A section absent from the text gives null, and so does a table built from it.
        assertNull(TextUtil.extractSection(text, "equip:", "end"));
        assertNull(TextUtil.parseTable(text, "equip:", "end", "\t"));
    }

    @Test
    public void placeholderAnimationLoadsThroughPetSprite() throws Exception {
        PetSprite cover = new PetSprite();
        assertTrue(cover.loadAnimFileIndexed("/movie/fengmian.av", "/movie/pics", -1));
        assertTrue(cover.getAnimCount() > 0);
        assertTrue(cover.getCurrentFrameCount() > 0);
        // Painting onto an off-screen 240x320 image must not throw.
        cover.paintAt(Image.createImage(240, 320).getGraphics(), 120, 160);
    }
}
