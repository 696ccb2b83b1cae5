import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shared resources and the decoders all three games read them with: the sheet loaders of
 * game 1 (Sprite) and game 2 (FrameSet), the CRC, the text reader and the line wrapper.
 */
public class ResourcesTest {
    private static final String[] notSheets = {"k42", "k44", "k45", "k46", "k60", "s30", "s44", "s46", "s60", "t44", "t46", "t60"};

    /** Pixels of the test sheets /x01.hex and /x02.hex, as palette indexes. */
    private static final int[][] pixels = {{1, 2, 3}, {3, 3, 1}};
    private static final int[][] palette = {{10, 20, 30}, {200, 0, 0}, {0, 200, 0}, {0, 0, 200}};

    private static Emulator emulator;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Emulator.startGame(1);
        emulator.waitForScreen(2);
    }

    @AfterClass
    public static void stop() throws Exception {
        emulator.stop();
    }

    /** Sprite.get or FrameSet.load of a sheet, with the given flags. */
    private static Object load(String loader, String path, int flags) throws Exception {
        return emulator.call(loader, loader.equals("Sprite") ? "getCached" : "load", path, flags);
    }

    private static Image[] frames(Object sheet) throws Exception {
        return (Image[]) Emulator.get(sheet, "frames");
    }

    /** Frame sizes as the sheet's own frame table declares them. */
    private static List<int[]> declaredSizes(String path) throws Exception {
        InputStream in = ResourcesTest.class.getResourceAsStream(path);
        int length = in.read() | in.read() << 8;
        byte[] data = new byte[length];
        assertEquals(length, in.read(data));
        assertEquals(-1, in.read());
        int colours = (data[3] & 0xff) == 0 ? 256 : data[3] & 0xff;
        int at = (data[0] & 4) == 0 ? 4 + 3 * colours + 4 : 4;
        int variants = 8 * (1 + ((data[0] & 0x20) != 0 ? 1 : 0)) * (1 + ((data[0] & 0x40) != 0 ? 1 : 0));
        List<int[]> sizes = new ArrayList<int[]>();
        for (int count = data[at++]; count > 0; count--) {
            int w = data[at + 1] & 0xff, h = data[at + 3] & 0xff;
            at += 4;
            if (w != 0 && h != 0)
                at += (w + 1) * h + variants;
            sizes.add(new int[] {w, h});
        }
        assertEquals("frame table ends with the data", length, at);
        return sizes;
    }

    @Test
    public void everyShippedSheetDecodesIntoFramesOfTheDeclaredSizes() throws Exception {
        int sheets = 0;
        for (File file : new File("src/main/resources").listFiles()) {
            String name = file.getName().replace(".hex", "");
            if (Arrays.asList(notSheets).contains(name))
                continue;
            sheets++;
            List<int[]> sizes = declaredSizes("/" + file.getName());
            for (String loader : new String[] {"Sprite", "FrameSet"}) {
                Image[] frames = frames(load(loader, "/" + file.getName(), 0));
                assertEquals(loader + " " + name, sizes.size(), frames.length);
                for (int i = 0; i < frames.length; i++) {
                    assertNotNull(loader + " " + name + " frame " + i, frames[i]);
                    assertEquals(sizes.get(i)[0], frames[i].getWidth());
                    assertEquals(sizes.get(i)[1], frames[i].getHeight());
                }
            }
        }
        assertEquals(21, sheets);
    }

    private static int[] rgb(Image image) {
        int[] out = new int[image.getWidth() * image.getHeight()];
        image.getRGB(out, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < out.length; i++)
            out[i] &= 0xffffff;
        return out;
    }

    /** The test sheet's pixels, each channel of each palette colour mapped by (channel, value). */
    private static int[] expected(int[][] rows, IntBinaryOperator map) {
        int[] out = new int[6];
        for (int i = 0; i < 6; i++) {
            int[] c = palette[rows[i / 3][i % 3]];
            out[i] = map.applyAsInt(0, c[0]) << 16 | map.applyAsInt(1, c[1]) << 8 | map.applyAsInt(2, c[2]);
        }
        return out;
    }

    @Test
    public void paletteModesGiveTheComputedColours() throws Exception {
        int[] gain = new int[3], target = new int[3];
        for (int i = 0; i < 3; i++) {
            gain[i] = (Integer) emulator.call("GameCanvas", "readDataByte", 22 + i) & 0xff;
            target[i] = (Integer) emulator.call("GameCanvas", "readDataByte", 25 + i) & 0xff;
        }
        String[][] loaders = {{"Sprite", "tintAmount", "fadeAmount"}, {"FrameSet", "tintAmount", "fadeAmount"}};
        for (String[] loader : loaders) {
            assertArrayEquals(expected(pixels, (ch, v) -> v), rgb(frames(load(loader[0], "/x02.hex", 0))[0]));
            // 16: each channel scaled by its gain and lifted towards its target
            assertArrayEquals(expected(pixels, (ch, v) -> (v * gain[ch] + (256 - gain[ch]) * target[ch]) >> 8),
                    rgb(frames(load(loader[0], "/x02.hex", 16))[0]));
            // 256: grey from the weighted channels, about half as bright
            int[] grey = expected(pixels, (ch, v) -> v * (ch == 0 ? 38 : ch == 1 ? 75 : 14) >> 8);
            for (int i = 0; i < 6; i++)
                grey[i] = ((grey[i] >> 16) + (grey[i] >> 8 & 0xff) + (grey[i] & 0xff)) * 0x010101;
            assertArrayEquals(grey, rgb(frames(load(loader[0], "/x02.hex", 256))[0]));
            // 4096: blended towards white by the tint and fade amounts
            emulator.set(loader[0], loader[1], 160);
            emulator.set(loader[0], loader[2], 32);
            assertArrayEquals(expected(pixels, (ch, v) -> (v * 160 + (256 - 160 - 32) * 255) >> 8),
                    rgb(frames(load(loader[0], "/x02.hex", 4096))[0]));
            // 512: the palette of /k42.hex, the disabled-item font colours
            assertEquals(0x808080, rgb(frames(load(loader[0], "/k13.hex", 512))[0])[0]);
        }
    }

    @Test
    public void mirroredAndFlippedVariantsGiveThePixelOrderTheCodeComputes() throws Exception {
        int[][] mirrored = {{3, 2, 1}, {1, 3, 3}};
        int[][] flipped = {{3, 3, 1}, {1, 2, 3}};
        int[][] both = {{1, 3, 3}, {3, 2, 1}};
        for (String loader : new String[] {"Sprite", "FrameSet"}) {
            assertArrayEquals(expected(pixels, (ch, v) -> v), rgb(frames(load(loader, "/x01.hex", 0))[0]));
            assertArrayEquals(expected(mirrored, (ch, v) -> v), rgb(frames(load(loader, "/x01.hex", 32))[0]));
            assertArrayEquals(expected(flipped, (ch, v) -> v), rgb(frames(load(loader, "/x01.hex", 1024))[0]));
            assertArrayEquals(expected(both, (ch, v) -> v), rgb(frames(load(loader, "/x01.hex", 32 | 1024))[0]));
        }
    }

    @Test
    public void crc32AgreesWithJavaUtilZip() throws Exception {
        byte[] data = "IHDR\u0000\u0000\u0000\u0080\u00ff PLTE and more bytes".getBytes("ISO-8859-1");
        for (String engine : new String[] {"BitmapTextMidlet", "BitmapTextMidletAlt"}) {
            for (int[] range : new int[][] {{0, data.length}, {4, 12}, {7, 7}}) {
                CRC32 crc = new CRC32();
                crc.update(data, range[0], range[1] - range[0]);
                assertEquals((int) crc.getValue(), emulator.call(engine, "crc32", range[0], range[1], data));
            }
        }
    }

    @Test
    public void wrapTextKeepsEachLineWithinTheWidthAndBreaksAtNewlines() throws Exception {
        String text = "BREAK ALL BLOCKS TO WIN\nGO ON";
        String[] lines = (String[]) emulator.call("BitmapTextMidlet", "wrapText", text, 48);
        assertTrue(lines.length > 2);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, (Integer) emulator.call("BitmapTextMidlet", "drawText", null, line, 0, 0) <= 48);
            joined.append(line).append(line.equals("WIN") ? '\n' : ' ');
        }
        assertEquals(text + " ", joined.toString());
    }

    @Test
    public void readLineReturnsEntryIAndNothingPastTheLastEntry() throws Exception {
        assertEquals("CONTINUE", emulator.call("BitmapTextMidlet", "readLine", 0, "/s44.hex"));
        assertEquals("NEUES SPIEL", emulator.call("BitmapTextMidletAlt", "readLine", 1, "/t46.hex"));
        assertTrue(((String) emulator.call("BitmapTextMidlet", "readLine", 21, "/s44.hex")).contains("\n"));
        assertEquals("", emulator.call("BitmapTextMidlet", "readLine", 22, "/s44.hex"));
    }
}
