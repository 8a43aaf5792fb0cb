/*
 * Exercises GameEngine's static helpers while the program runs: the sine table, PNG rebuilding
 * under transforms, reading packed frames from "/i" and the byte-array reader. A 3x2 palette PNG
 * is built here byte by byte, so each transformed image can be checked pixel by pixel against the
 * known colours.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameEngineTest {
    // A 3x2 palette image: row 0 holds colours 0 1 2, row 1 holds 3 4 5.
    static final int[] PALETTE = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF};

    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    @Test
    public void sineAndCosineCoverEveryQuadrant() {
        // Values are scaled so 1.0 is 128: cos 0 is 128, sin 30 is 64 and the signs follow the
        // quadrants; normalizeAngle turns -30 into 330 and 725 into 725 - 720 = 5.
        assertEquals(128, GameEngine.cos(0));
        assertEquals(0, GameEngine.cos(90));
        assertEquals(-128, GameEngine.cos(180));
        assertEquals(0, GameEngine.cos(-90));
        assertEquals(64, GameEngine.sinLookup(30));
        assertEquals(64, GameEngine.sinLookup(150));
        assertEquals(-64, GameEngine.sinLookup(210));
        assertEquals(-64, GameEngine.sinLookup(330));
        assertEquals(330, GameEngine.normalizeAngle(-30));
        assertEquals(5, GameEngine.normalizeAngle(725));
    }

    @Test
    public void transformsTurnFlipAndMirrorThePixels() throws IOException {
        byte[] png = palettePng();
        // From rows 0 1 2 / 3 4 5, transform 5 turns clockwise, 6 anticlockwise, 1 flips top to
        // bottom, 2 mirrors left to right and 3 turns half round; 4 gives null.
        assertPixels(new int[][]{{3, 0}, {4, 1}, {5, 2}}, GameEngine.createImage(png, 5));
        assertPixels(new int[][]{{2, 5}, {1, 4}, {0, 3}}, GameEngine.createImage(png, 6));
        assertPixels(new int[][]{{3, 4, 5}, {0, 1, 2}}, GameEngine.createImage(png, 1));
        assertPixels(new int[][]{{2, 1, 0}, {5, 4, 3}}, GameEngine.createImage(png, 2));
        assertPixels(new int[][]{{5, 4, 3}, {2, 1, 0}}, GameEngine.createImage(png, 3));
        assertNull(GameEngine.rebuildPng(png, 4));
    }

    @Test
    public void packedFramesAreReadRecolouredAndFlipped() throws IOException {
        GameEngine.dataStream = GameEngine.openResource("/i");
        GameEngine.readHeader();
        // Skips the frame count byte so the next reads take the first two frames, the second
        // recoloured to 127.
        GameEngine.dataStream.readByte();
        Image plain = GameEngine.createImage(false, -1);
        Image recoloured = GameEngine.createImage(true, 127);
        GameEngine.dataStream.close();
        assertEquals(8, plain.getWidth());
        assertEquals(24, plain.getHeight());
        assertEquals(0xFFFF0000, pixel(plain, 0, 0));
        assertEquals(10, recoloured.getWidth());
        assertEquals(0xFF00FEFE, pixel(recoloured, 9, 23));
    }

    @Test
    public void aByteArrayOfLengthMinusOneIsNull() throws IOException {
        // Count 2, then a length of -1 giving null and a length of 1 giving the single byte 7.
        GameEngine.dataStream = new DataInputStream(new ByteArrayInputStream(new byte[]{2, -1, 1, 7}));
        byte[][] arrays = GameEngine.readByteArrays();
        assertNull(arrays[0]);
        assertArrayEquals(new byte[]{7}, arrays[1]);
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        // A 1x1 getRGB gives ARGB, so an opaque pixel carries 0xFF in its top byte.
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    static void assertPixels(int[][] rows, Image image) {
        assertEquals(rows[0].length, image.getWidth());
        assertEquals(rows.length, image.getHeight());
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length; x++) {
                assertEquals("pixel " + x + "," + y, 0xFF000000 | PALETTE[rows[y][x]], pixel(image, x, y));
            }
        }
    }

    /** The 3x2 image as an 8-bit palette PNG whose IDAT is one stored deflate block. */
    static byte[] palettePng() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{-119, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width 3, height 2, 8 bits per index, colour type 3 (palette), no interlace.
        chunk(data, "IHDR", new byte[]{0, 0, 0, 3, 0, 0, 0, 2, 8, 3, 0, 0, 0});
        byte[] palette = new byte[PALETTE.length * 3];
        for (int i = 0; i < PALETTE.length; i++) {
            palette[i * 3] = (byte) (PALETTE[i] >> 16);
            palette[i * 3 + 1] = (byte) (PALETTE[i] >> 8);
            palette[i * 3 + 2] = (byte) PALETTE[i];
        }
        chunk(data, "PLTE", palette);
        // Each row is preceded by filter byte 0, meaning none.
        byte[] rows = {0, 0, 1, 2, 0, 3, 4, 5};
        Adler32 adler = new Adler32();
        adler.update(rows);
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        DataOutputStream z = new DataOutputStream(zlib);
        // zlib header, then one final stored block: byte 1, length 8 little-endian, then its ones'
        // complement.
        z.write(new byte[]{120, -38, 1, (byte) rows.length, 0, (byte) ~rows.length, -1});
        z.write(rows);
        // The Adler-32 of the raw rows, big-endian, closes the zlib stream.
        z.writeInt((int) adler.getValue());
        chunk(data, "IDAT", zlib.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream data, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        // A chunk is length, type, body, then a CRC-32 over type and body only.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        data.writeInt(body.length);
        data.writeBytes(type);
        data.write(body);
        data.writeInt((int) crc.getValue());
    }
}
