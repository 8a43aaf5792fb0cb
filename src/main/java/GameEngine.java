/*
 * Provides the shared base of a full-screen game canvas: a game thread that calls update until
 * exitRequested, a queue and bitmask of mapped key presses, a degree-based sine lookup scaled by
 * 128, readers for a length-prefixed resource stream, PNG assembly and pixel transforms with
 * CRC-32 and Adler-32 sums, and a walker over scriptData command pairs. The static readers share
 * dataStream, so a caller sets it with openResource and reads fields in stored order. readHeader
 * must run before readImageBytes or createImage(boolean, int). The script state is global:
 * initState allocates it, resetScan rebuilds the link list for the entry at scriptPos, and
 * navigate, tryBackward and triggerLink move between entries and report to the subclass through
 * onAction.
 */
import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply update, which the game thread calls repeatedly, renderFrame, which paint
 * calls, and onAction, which runs when the script reaches a labelled entry or an action link. The
 * constructor stores the new object in instance, which flushRepaint and the script methods use.
 */
public abstract class GameEngine extends FullCn implements Runnable {
    public static Skeletor midlet;
    public static GameEngine instance;
    /**
     * Shared input for every read method; each one consumes from the current position, so fields
     * must be read in the order they were stored.
     */
    public static DataInputStream dataStream;
    public static boolean exitRequested;
    public static Thread gameThread;
    public static boolean unusedS;
    public static long unusedT;
    public static int[] sineTable;
    public static int screenWidth;
    public static int screenHeight;
    public static final byte[] pngSignature;
    public static final byte[] endChunk;
    public static final byte[] headerChunk;
    public static final byte[] dataChunkType;
    public static byte[] paletteChunk;
    public static Random random;
    /**
     * Device key codes in the order loaded from resource /k; a key's position in this array is the
     * index used by keyQueue and keyState.
     */
    public static int[] keyMap;
    /**
     * Bit i is set while the key at keyMap index i is held.
     */
    public static int keyState;
    public static int keyReadIndex;
    public static int keyWriteIndex;
    /**
     * Ring buffer of pressed key indexes, written by pushKey and drained by popKey; it is empty
     * when the read and write indexes are equal.
     */
    public static int[] keyQueue;
    private static int[] crcTable;
    private static boolean crcReady;
    public static final int[] dirOffsets;
    /**
     * Byte offset into scriptData, which holds two-byte pairs of a command and an argument; an
     * entry index times two gives its offset.
     */
    public static int scriptPos;
    /**
     * Number of saved scanPos values in returnStack, which initState sizes for three, so at most
     * three saves may be pending.
     */
    public static int stackDepth;
    public static int linkCount;
    public static int linkIndex;
    public static int stepCount;
    /**
     * Entry index set by scanLinks from the current entry's command, or -1 for command 0.
     */
    public static int textEntry;
    /**
     * Offset of the entry whose links are currently listed; resetScan copies scriptPos here before
     * scanLinks moves scriptPos past that entry's subtree.
     */
    public static int scanPos;
    /**
     * Entry indexes of the current entry's selectable children, filled by scanLinks; linkCount of
     * them are valid and linkIndex is the selected one.
     */
    public static byte[] linkList;
    public static byte[] scriptData;
    public static short[] shortData;
    public static byte[] byteData;
    public static int[] returnStack;
    public static boolean[] linkEnabled;
    public static int pendingFlag;
    public long lastTickA;
    public long lastTickB;
    public long lightTimer;
    /**
     * One shared deadline in milliseconds; setting a new timer replaces the old one.
     */
    private static long timerEnd;

    static {
        GameEngine.screenWidth = 320;
        GameEngine.screenHeight = 240;
        // A quarter wave for sinLookup: sin(a degrees) x 128, rounded, for a = 0 to 89.
        GameEngine.sineTable = new int[90];
        for (int a = 0; a < 90; ++a) {
            GameEngine.sineTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 128 + 0.5);
        }
        pngSignature = new byte[8];
        endChunk = new byte[12];
        headerChunk = new byte[15];
        dataChunkType = new byte[4];
        DeviceControl.setLights(0, 100);
        // MusicPlayer is created only when the media Manager class can be loaded; otherwise the
        // exception is ignored and nothing is created.
        try {
            Class.forName("javax.microedition.media.Manager");
            new MusicPlayer();
        } catch (Exception e) {
        }

        int[] keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -10, -11, -13, -12, -6, -7,
                42, 35, -5};
        GameEngine.keyReadIndex = 0;
        GameEngine.keyWriteIndex = 0;
        // Ten slots hold at most nine pending keys, because a write that fills the buffer advances
        // the read index.
        GameEngine.keyQueue = new int[10];
        GameEngine.crcTable = new int[256];
        GameEngine.crcReady = false;
        dirOffsets = new int[]{0, -1, 0, 1, -1, 0, 1, 0};
        GameEngine.scanPos = 0;
        GameEngine.pendingFlag = 0;
    }

    /**
     * Reads the key map from resource /k through the shared dataStream; a read failure is printed
     * and keyMap stays unset.
     */
    public GameEngine(Skeletor midlet) {
        super();
        GameEngine.instance = this;
        GameEngine.midlet = midlet;
        this.setFullScreenMode(true);
        GameEngine.random = new Random();

        try {
            GameEngine.dataStream = openResource("/k");
            GameEngine.keyMap = readIntArray();
            GameEngine.dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void start() {
        // The thread is created only once; gameThread is never cleared here, so later calls do
        // nothing.
        if (GameEngine.gameThread == null) {
            GameEngine.gameThread = new Thread(this);
            GameEngine.gameThread.start();
        }

    }

    public void run() {
        // The loop runs until exitRequested becomes true; exceptions from update are printed and the
        // loop continues.
        GameEngine.exitRequested = false;
        // Lights are first refreshed 5 seconds after start and then every 8 seconds, each time
        // with the same setLights call as the static block.
        this.lightTimer = System.currentTimeMillis() + 5000;
        while (!GameEngine.exitRequested) {
            try {
                if (System.currentTimeMillis() > this.lightTimer) {
                    DeviceControl.setLights(0, 100);
                    this.lightTimer = System.currentTimeMillis() + 8000;
                }
                this.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When free memory drops under 200000 bytes, a collection is requested and the thread
            // yields before the next update.
            if (Runtime.getRuntime().freeMemory() < 200000L) {
                System.gc();
                Thread.yield();
            }
        }
    }

    public abstract void update() throws Exception;

    public static final DataInputStream openResource(String name) {
        // Loads through the midlet's class, so a name beginning with a slash is taken from the
        // root of the application's resources.
        return new DataInputStream(midlet.getClass().getResourceAsStream(name));
    }

    public static final byte[] readByteArray() throws IOException {
        // The array is preceded by its length as a four-byte int.
        byte[] bytes = new byte[GameEngine.dataStream.readInt()];
        GameEngine.dataStream.readFully(bytes);
        return bytes;
    }

    public static final int[] readIntArray() throws IOException {
        // The prefix counts bytes, so it is shifted right by 2 to get the number of ints: a prefix
        // of 40 reads 10 ints.
        int[] values = new int[GameEngine.dataStream.readInt() >> 2];
        int index = 0;
        while (index < values.length) {
            values[index] = GameEngine.dataStream.readInt();
            ++index;
        }
        return values;
    }

    public static final short[] readShortArray() throws IOException {
        // Unlike readIntArray, this prefix counts shorts, not bytes.
        short[] values = new short[GameEngine.dataStream.readInt()];
        int index = 0;
        while (index < values.length) {
            values[index] = GameEngine.dataStream.readShort();
            ++index;
        }
        return values;
    }

    public static final byte[][] readByteArrays() throws IOException {
        int index = 0;
        // A one-byte count precedes the entries; each entry has a one-byte length, where -1 gives
        // a null entry rather than an empty array.
        byte[][] arrays = new byte[GameEngine.dataStream.readByte()][];
        while (index < arrays.length) {
            byte length = GameEngine.dataStream.readByte();
            if (length == -1) {
                arrays[index] = null;
            } else {
                arrays[index] = new byte[length];
                GameEngine.dataStream.readFully(arrays[index], 0, length);
            }
            ++index;
        }
        return arrays;
    }

    /**
     * Reads the parts shared by every image that follows in the stream: the signature, most of the
     * header chunk, the data chunk's type, a palette chunk of 13 bytes plus an unsigned 16-bit
     * stored count, and the end chunk. readImageBytes reads paletteChunk, so this must come first.
     */
    public static final void readHeader() throws IOException {
        GameEngine.dataStream.readFully(GameEngine.pngSignature);
        GameEngine.dataStream.readFully(GameEngine.headerChunk);
        GameEngine.dataStream.readFully(GameEngine.dataChunkType);
        GameEngine.paletteChunk = new byte[13 + (GameEngine.dataStream.readShort() & '\uffff')];
        GameEngine.dataStream.readFully(GameEngine.paletteChunk);
        GameEngine.dataStream.readFully(GameEngine.endChunk);
    }

    // Assembles a PNG from the shared header parts and the next stored image data.
    public static final byte[] readImageBytes() throws IOException {
        int dataLength = GameEngine.dataStream.readShort() & '\uffff';
        byte[] imageData = new byte[dataLength];
        GameEngine.dataStream.readFully(imageData);
        int paletteLength = GameEngine.paletteChunk.length;
        // The size is 33 leading bytes, the palette chunk, an 8-byte chunk head, the data, its CRC
        // and 12 trailing bytes. A palette chunk of 100 and data of 500 make 657.
        byte[] png = new byte[33 + GameEngine.paletteChunk.length + dataLength + 12 + 12];
        System.arraycopy(GameEngine.pngSignature, 0, png, 0, 8);
        System.arraycopy(GameEngine.headerChunk, 0, png, 11, 15);
        // The header chunk was copied from offset 11, so only the last length byte precedes its
        // type; each image supplies the low two bytes of width at 18 and 19 and of height at 22
        // and 23, and the header CRC over its type and 13 data bytes, 17 bytes from offset 12,
        // lands at 29 to 32.
        png[18] = GameEngine.dataStream.readByte();
        png[19] = GameEngine.dataStream.readByte();
        png[22] = GameEngine.dataStream.readByte();
        png[23] = GameEngine.dataStream.readByte();
        GameEngine.appendCrc(png, 12, 17);
        System.arraycopy(GameEngine.paletteChunk, 0, png, 33, paletteLength);
        int pos = 33 + paletteLength;
        // The two high bytes of the data chunk's length stay zero from the new array, which holds
        // because the length was read as an unsigned 16-bit value.
        pos += 2;
        png[pos++] = (byte) (dataLength >> 8);
        png[pos++] = (byte) dataLength;
        System.arraycopy(GameEngine.dataChunkType, 0, png, pos, 4);
        pos += 4;
        System.arraycopy(imageData, 0, png, pos, dataLength);
        // The CRC covers the chunk type and data, starting 4 bytes back, and is written just after
        // the data, where the end chunk then follows.
        GameEngine.appendCrc(png, pos - 4, dataLength + 4);
        System.arraycopy(GameEngine.endChunk, 0, png, pos + (dataLength + 4), 12);
        return png;
    }

    /**
     * Reads the next image from the stream; a color of -1 keeps the palette, any other value
     * recolors it, and flip applies transform 1, a top-to-bottom flip, before decoding.
     */
    public static final Image createImage(boolean flip, int color) throws IOException {
        byte[] bytes = GameEngine.readImageBytes();
        if (color != -1) {
            GameEngine.recolorPalette(bytes, color);
        }

        if (flip) {
            bytes = GameEngine.rebuildPng(bytes, 1);
        }

        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Adds or subtracts one whole turn per pass, so -90 gives 270 and 725 gives 5.
     */
    public static final int normalizeAngle(int angle) {
        while (angle < 0) {
            angle += 360;
        }

        while (angle > 359) {
            angle -= 360;
        }

        return angle;
    }

    /**
     * Looks a quarter turn ahead: cos(0) looks up 90 and returns 128.
     */
    public static final int cos(int angle) {
        return GameEngine.sinLookup(GameEngine.normalizeAngle(angle + 90));
    }

    /**
     * Returns sin times 128 for angles 0 to 359 by mirroring the quarter table: 150 reads
     * sineTable[30], which is 64, and 200 reads -sineTable[20]. Callers pass normalized angles, as
     * cos does.
     */
    public static final int sinLookup(int angle) {
        if (angle < 90) {
            return GameEngine.sineTable[angle];
        }

        if (angle == 90) {
            return 128;
        }

        if (angle < 180) {
            return GameEngine.sineTable[180 - angle];
        }

        if (angle == 180) {
            return 0;
        }

        if (angle < 270) {
            return -GameEngine.sineTable[angle - 180];
        }

        if (angle == 270) {
            return -128;
        }

        return angle < 360 ? -GameEngine.sineTable[360 - angle] : 1;
    }

    /**
     * The result is 0 to |bound| - 1; bound 0 throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        int value = GameEngine.random.nextInt() % bound;
        // The remainder takes the sign of nextInt, so it is made non-negative: -17 % 5 gives -2,
        // returned as 2.
        if (value < 0) {
            value = -value;
        }

        return value;
    }

    public static final void pushKey(int keyCode) {
        GameEngine.keyQueue[GameEngine.keyWriteIndex++] = keyCode;
        if (GameEngine.keyWriteIndex >= GameEngine.keyQueue.length) {
            GameEngine.keyWriteIndex = 0;
        }

        // Once the write index catches up with the read index the buffer would look empty, so the
        // oldest key is dropped by moving the read index forward.
        if (GameEngine.keyWriteIndex == GameEngine.keyReadIndex) {
            ++GameEngine.keyReadIndex;
            if (GameEngine.keyReadIndex >= GameEngine.keyQueue.length) {
                GameEngine.keyReadIndex = 0;
            }
        }
    }

    /**
     * Returns -66 when no key is pending, the same marker keyIndex uses for an unmapped code.
     */
    public static final int popKey() {
        if (GameEngine.keyReadIndex == GameEngine.keyWriteIndex) {
            return -66;
        }

        int keyCode = GameEngine.keyQueue[GameEngine.keyReadIndex++];
        if (GameEngine.keyReadIndex >= GameEngine.keyQueue.length) {
            GameEngine.keyReadIndex = 0;
        }

        return keyCode;
    }

    /**
     * Linear search of keyMap; if a code appears twice, the first position wins.
     */
    public static final int keyIndex(int keyCode) {
        for (int i = 0; i < GameEngine.keyMap.length; ++i) {
            if (keyCode == GameEngine.keyMap[i]) {
                return i;
            }
        }

        return -66;
    }

    public static void flushRepaint() {
        // serviceRepaints blocks until the pending paint has run, so the screen shows the script
        // state before the caller continues.
        GameEngine.instance.repaint();
        GameEngine.instance.serviceRepaints();
        Thread.yield();
    }

    public void paint(Graphics g) {
        this.renderFrame(g);
    }

    public abstract void renderFrame(Graphics g);

    /**
     * Device codes missing from keyMap are dropped; a mapped key both joins the queue and sets its
     * held bit.
     */
    public final void KEYPRESSED(int keyCode) {
        keyCode = GameEngine.keyIndex(keyCode);
        if (keyCode == -66) {
            return;
        }

        GameEngine.pushKey(keyCode);
        GameEngine.keyState |= 1 << keyCode;
    }

    public final void KEYRELEASED(int keyCode) {
        keyCode = GameEngine.keyIndex(keyCode);
        if (keyCode == -66) {
            return;
        }

        // -1 - (1 << k) is the complement of that bit, so k = 3 clears bit 3 and leaves all
        // others.
        GameEngine.keyState &= -1 - (1 << keyCode);
    }

    /**
     * Applies rebuildPng to a complete PNG byte array and decodes the result; rebuildPng returns
     * null for transforms other than 1, 2, 3, 5 and 6.
     */
    public static final Image createImage(byte[] bytes, int transform) {
        byte[] png = GameEngine.rebuildPng(bytes, transform);
        return Image.createImage(png, 0, png.length);
    }

    // Copies the pixels mirrored or rotated according to the transform and
    // stores them as a single uncompressed deflate block.
    public static final byte[] rebuildPng(byte[] rawBytes, int transform) {
        int headerPos;
        // Chunk offsets point at each chunk's length field, so the header's width and height start
        // 8 bytes later.
        int headerStart = headerPos = GameEngine.findChunk(rawBytes, 0x49484452, 8);
        int headerLength = GameEngine.findChunkLength(rawBytes, 0x49484452, 8);
        headerPos += 8;
        int width = ((rawBytes[headerPos] & 255) << 24) + ((rawBytes[headerPos + 1] & 255) << 16)
                + ((rawBytes[headerPos + 2] & 255) << 8) + (rawBytes[headerPos + 3] & 255);
        int height = ((rawBytes[headerPos + 4] & 255) << 24) + ((rawBytes[headerPos + 5] & 255) << 16)
                + ((rawBytes[headerPos + 6] & 255) << 8) + (rawBytes[headerPos + 7] & 255);
        byte colorType = rawBytes[headerPos + 9];
        // Palette images take one byte per pixel; otherwise the color bit adds two and the alpha
        // bit one, giving 1 for gray, 2 for gray with alpha, 3 for RGB and 4 for RGBA, with one
        // byte per sample.
        int bytesPerPixel = 1;
        if ((colorType & 1) == 0) {
            if ((colorType & 2) != 0) {
                bytesPerPixel += 2;
            }

            if ((colorType & 4) != 0) {
                ++bytesPerPixel;
            }
        }

        int sizeChange = 0;
        // A quarter turn makes height rows of width pixels into width rows of height pixels; the
        // pixel count stays the same but the count of per-row filter bytes changes, so a 20 by 10
        // image grows by 10 bytes.
        if (transform == 5 || transform == 6) {
            sizeChange = width - height;
        }

        byte[] result = new byte[rawBytes.length + sizeChange];
        int dataChunk = GameEngine.findChunk(rawBytes, 0x49444154, 8);
        // Everything before the data chunk is copied unchanged, so offsets below dataChunk match
        // in both arrays and source positions computed from pos can index rawBytes directly.
        System.arraycopy(rawBytes, 0, result, 0, dataChunk);
        if (sizeChange != 0) {
            int sizePos = headerStart;
            sizePos += 8;
            result[sizePos] = ((byte) (height >> 24));
            result[sizePos + 1] = ((byte) (height >> 16));
            result[sizePos + 2] = ((byte) (height >> 8));
            result[sizePos + 3] = ((byte) height);
            result[sizePos + 4] = ((byte) (width >> 24));
            result[sizePos + 5] = ((byte) (width >> 16));
            result[sizePos + 6] = ((byte) (width >> 8));
            result[sizePos + 7] = ((byte) width);
            // The header CRC is recomputed from the type field, 4 bytes before the swapped width
            // and height.
            sizePos -= 4;
            GameEngine.appendCrc(result, sizePos, headerLength + 4);
        }

        int pos = dataChunk;
        int originalDataLength = GameEngine.findChunkLength(rawBytes, 0x49444154, 8);
        int dataLength = originalDataLength + sizeChange;
        result[pos] = ((byte) (dataLength >> 24));
        result[pos + 1] = ((byte) (dataLength >> 16));
        result[pos + 2] = ((byte) (dataLength >> 8));
        result[pos + 3] = ((byte) dataLength);
        pos += 4;
        result[pos] = 73;
        result[pos + 1] = 68;
        result[pos + 2] = 65;
        result[pos + 3] = 84;
        pos += 4;
        // The chunk holds 2 zlib header bytes, a 5-byte stored-block header, the raw rows and a
        // 4-byte Adler-32, so the raw length is the chunk length minus 11.
        dataLength -= 7;
        dataLength -= 4;
        result[pos] = 120;
        result[pos + 1] = -38;
        result[pos + 2] = 1;
        // The stored-block header is the final-block byte, then the length and its ones'
        // complement, each low byte first.
        result[pos + 3] = ((byte) dataLength);
        result[pos + 4] = ((byte) (dataLength >> 8));
        result[pos + 5] = ((byte) (65535 - dataLength));
        result[pos + 6] = ((byte) (65535 - dataLength >> 8));
        pos += 7;
        // The first row's filter byte keeps its zero from the new array, and each later one is
        // written as zero after its row. Source filter bytes are never read, so source rows are
        // expected unfiltered, in a single stored block with the same layout.
        pos++;
        int stride = bytesPerPixel * width + 1;
        int source;
        int pixelStep;
        int rowStep;
        // Each case picks a starting pixel, the step between pixels of an output row, and the jump
        // from the end of one output row to the start of the next: 1 reads rows bottom to top, 2
        // reverses each row, 3 does both, 5 reads each column from the bottom, a quarter turn
        // clockwise, and 6 reads columns top down from the right, a quarter turn the other way.
        switch (transform) {
            case 1:
                source = pos + stride * (height - 1);
                pixelStep = bytesPerPixel;
                // After a row the source sits on the next row's filter byte; -2 strides + 1 moves
                // it to the first pixel of the row above.
                rowStep = -stride * 2 + 1;
                break;
            case 2:
                source = pos + stride - 1 - bytesPerPixel;
                pixelStep = -bytesPerPixel;
                rowStep = stride * 2 - 1;
                break;
            case 3:
                source = pos + stride * height - 1 - bytesPerPixel;
                pixelStep = -bytesPerPixel;
                rowStep = -1;
                break;
            case 5: {
                source = pos + stride * (height - 1);
                pixelStep = -stride;
                // After climbing a column the source is one stride above the first row; height
                // strides plus one pixel bring it to the next column in the bottom row.
                rowStep = height * stride + bytesPerPixel;
                int swap = width;
                width = height;
                height = swap;
                break;
            }
            case 6: {
                source = pos + stride - 1 - bytesPerPixel;
                pixelStep = stride;
                rowStep = -height * stride - bytesPerPixel;
                int swap = width;
                width = height;
                height = swap;
                break;
            }
            default:
                return null;
        }

        int row = height;
        while (--row >= 0) {
            int column = width;
            while (--column >= 0) {
                System.arraycopy(rawBytes, source, result, pos, bytesPerPixel);
                pos += bytesPerPixel;
                source += pixelStep;
            }

            result[pos] = 0;
            source += rowStep;
            ++pos;
        }

        int checkPos = dataChunk;
        checkPos += 4;
        checkPos += 4;
        checkPos += 7;
        // The Adler-32 covers only the raw rows after the 7 header bytes; the CRC then starts at
        // the type field and spans the type, the zlib and block headers, the rows and the Adler
        // sum.
        GameEngine.appendAdler(result, checkPos, dataLength);
        checkPos -= 7;
        checkPos -= 4;
        GameEngine.appendCrc(result, checkPos, 11 + dataLength + 4);
        // tailPos lands just after the new chunk's CRC.
        int tailPos = checkPos + (15 + dataLength + 4);
        if (sizeChange != 0) {
            // after a rotation width holds the original height
            height = width;
        }

        // Chunks after the data, such as the end chunk, are copied from the original data chunk's
        // end, located with the original stride and height.
        System.arraycopy(rawBytes, dataChunk + 4 + 4 + 7 + stride * height + 4 + 4, result, tailPos, rawBytes.length
                - (dataChunk + 4 + 4 + 7 + stride * height + 4 + 4));
        return result;
    }

    /**
     * Recolors every palette entry to one hue chosen by color, keeping its lightness and
     * saturation, then recomputes the palette chunk CRC. Hue runs from 0 to 1535, in six sectors
     * of 256.
     */
    public static final void recolorPalette(byte[] data, int color) {
        int pos = GameEngine.findChunk(data, 0x504C5445, 8);
        int paletteLength = GameEngine.findChunkLength(data, 0x504C5445, 8);
        pos += 8;
        // Steps three bytes per entry, so a palette length of 6 runs twice, with remaining at 5
        // and then 2.
        for (int remaining = paletteLength - 1; remaining >= 0; remaining -= 3) {
            int red = data[pos++] & 255;
            int green = data[pos++] & 255;
            int blue = data[pos] & 255;
            int max = Math.max(Math.max(red, green), blue);
            int min = Math.min(Math.min(red, green), blue);
            // Lightness, saturation and the upper and lower bounds follow the usual HSL to RGB
            // scheme on a 0 to 255 scale, with saturation scaled to 256: red 200, green 100, blue
            // 50 gives lightness 125, saturation 153, upper 199 and lower 51.
            int lightness = min + max >> 1;
            int saturation = lightness <= 0 ? 0 : (max - min << 8)
                    / (lightness <= 127 ? max + min : 512 - max - min);
            int upper = lightness <= 128 ? lightness * (256 + saturation) >> 8 :
                    lightness + saturation - (lightness * saturation >> 8);
            if (upper <= 0) {
                blue = 0;
                green = 0;
                red = 0;
            } else {
                int lower = lightness + lightness - upper;
                int range = upper - lower;
                // color 0 gives hue 5 in sector 0, and color 42 gives hue 257 in sector 1. Values
                // of 255 and up, or below -1, match no case, and the entry keeps its color.
                int hue = (color + 1) * 6 - 1;
                int sector = hue + 1 >> 8;
                // Continuing that example with color 0, hue 5: (200 × 149 × 6) >> 16 gives an
                // offset of 2, so sector 0 yields red 199, green 53, blue 51.
                int offset = (1 + upper) * (1 + range) * (1 + (hue - (sector << 8))) >> 16;
                int rising = lower + offset;
                int falling = upper - offset;
                switch (sector) {
                    case 0:
                        red = upper;
                        green = rising;
                        blue = lower;
                        break;
                    case 1:
                        red = falling;
                        green = upper;
                        blue = lower;
                        break;
                    case 2:
                        red = lower;
                        green = upper;
                        blue = rising;
                        break;
                    case 3:
                        red = lower;
                        green = falling;
                        blue = upper;
                        break;
                    case 4:
                        red = rising;
                        green = lower;
                        blue = upper;
                        break;
                    case 5:
                        red = upper;
                        green = lower;
                        blue = falling;
                        break;
                    default:
                        break;
                }
            }

            // After the reads pos sits on blue, so blue, green and red are written back at pos,
            // pos - 1 and pos - 2, and pos then moves to the next entry's red.
            int greenPos = pos - 1;
            data[pos] = ((byte) blue);
            pos = greenPos - 1;
            data[greenPos] = ((byte) green);
            data[pos] = ((byte) red);
            pos += 3;
        }

        // After the loop pos is the end of the palette data, so the CRC spans the type field and
        // data and overwrites the chunk's stored CRC.
        GameEngine.appendCrc(data, pos - (paletteLength + 4), paletteLength + 4);
    }

    /**
     * Walks the chunks from start, 8 being just past the signature, skipping each by its length
     * plus 12 bytes of length, type and CRC, and returns the offset of the matching chunk's length
     * field, or -1 once the walk passes the end.
     */
    public static final int findChunk(byte[] data, int chunkId, int start) {
        boolean found = false;
        int pos = start;
        do {
            int length = ((data[pos] & 255) << 24) + ((data[pos + 1] & 255) << 16)
                    + ((data[pos + 2] & 255) << 8) + (data[pos + 3] & 255);
            int type = ((data[pos + 4] & 255) << 24) + ((data[pos + 5] & 255) << 16)
                    + ((data[pos + 6] & 255) << 8) + (data[pos + 7] & 255);
            if (type == chunkId) {
                found = true;
            } else {
                pos += 8;
                pos += length;
                pos += 4;
            }
        } while (!found && pos < data.length);

        if (pos < data.length) {
            return pos;
        }

        return -1;
    }

    /**
     * Same walk as findChunk, but returns the matching chunk's data length instead of its offset.
     */
    public static final int findChunkLength(byte[] data, int chunkId, int start) {
        boolean found = false;
        int pos = start;
        int length;
        do {
            length = ((data[pos] & 255) << 24) + ((data[pos + 1] & 255) << 16)
                    + ((data[pos + 2] & 255) << 8) + (data[pos + 3] & 255);
            int type = ((data[pos + 4] & 255) << 24) + ((data[pos + 5] & 255) << 16)
                    + ((data[pos + 6] & 255) << 8) + (data[pos + 7] & 255);
            if (type == chunkId) {
                found = true;
            } else {
                pos += 8;
                pos += length;
                pos += 4;
            }
        } while (!found && pos < data.length);

        if (pos < data.length) {
            return length;
        }

        return -1;
    }

    /**
     * Fills the table for the reflected CRC-32 that PNG uses, counting the index down from 255;
     * appendCrc builds it on first use through crcReady.
     */
    public static final void buildCrcTable() {
        for (int index = 256; true; ) {
            --index;
            if (index >= 0) {
                long value = index;
                int bit = 0;
                while (true) {
                    if (bit >= 8) {
                        break;
                    }

                    if ((value & 1L) == 0) {
                        value = (value >> 1);
                    } else {
                        value = 3988292384L ^ value >> 1;
                    }

                    ++bit;
                }

                GameEngine.crcTable[index] = ((int) value);
                continue;
            }

            break;
        }

        GameEngine.crcReady = true;
    }

    /**
     * Computes CRC-32 over length bytes from offset and writes it big-endian into the four bytes
     * right after them, so the array needs that room.
     */
    public static final void appendCrc(byte[] data, int offset, int length) {
        long crc = 4294967295L;
        if (!GameEngine.crcReady) {
            GameEngine.buildCrcTable();
        }

        for (int i = 0; i < length; ++i) {
            crc = GameEngine.crcTable[(int) ((crc ^ data[offset + i] & 255) & 255L)] & 4294967295L ^ crc >> 8;
        }

        crc = (crc ^ 4294967295L);
        offset += length;
        data[offset] = ((byte) (crc >> 24));
        data[offset + 1] = ((byte) (crc >> 16));
        data[offset + 2] = ((byte) (crc >> 8));
        data[offset + 3] = ((byte) crc);
    }

    /**
     * Computes Adler-32, keeping both sums modulo 65521, and writes it big-endian right after the
     * range. A single byte of 1 gives low 2 and high 2, stored as 0x00020002.
     */
    public static final void appendAdler(byte[] data, int offset, int length) {
        int sum;
        int low = 1;
        int high = 0;
        for (int i = 0; i < length; ++i) {
            sum = (low + (data[i + offset] & 255)) % 65521;
            high = (sum + high) % 65521;
            low = sum;
        }

        sum = (high << 16) + low;
        offset += length;
        data[offset] = ((byte) (sum >> 24));
        data[offset + 1] = ((byte) (sum >> 16));
        data[offset + 2] = ((byte) (sum >> 8));
        data[offset + 3] = ((byte) sum);
    }

    /**
     * Takes an entry index, not a byte offset, and rebuilds the link list for that entry.
     */
    public static final void setScriptPos(int index) {
        GameEngine.scriptPos = index << 1;
        GameEngine.resetScan();
    }

    /**
     * Directions 0 and 1 move the selection back or forward through linkList with wraparound,
     * recursing past links whose linkEnabled flag is false; 2 activates the selected link; 3 goes
     * back through tryBackward. pendingFlag is cleared first on every call.
     */
    public static final void navigate(int direction) {
        GameEngine.pendingFlag = 0;
        switch (direction) {
            case 0: {
                --GameEngine.linkIndex;
                if (GameEngine.linkIndex < 0) {
                    GameEngine.linkIndex = GameEngine.linkCount - 1;
                }

                if (!GameEngine.linkEnabled[GameEngine.linkIndex]) {
                    GameEngine.navigate(0);
                }
                break;
            }
            case 1: {
                ++GameEngine.linkIndex;
                if (GameEngine.linkIndex == GameEngine.linkCount) {
                    GameEngine.linkIndex = 0;
                }
                if (!GameEngine.linkEnabled[GameEngine.linkIndex]) {
                    GameEngine.navigate(1);
                }
                break;
            }
            case 2: {
                direction = GameEngine.linkList[GameEngine.linkIndex] << 1;
                // A command 3 link only reports its argument to onAction with isTransition false
                // and leaves the position unchanged.
                int command = GameEngine.scriptData[direction];
                switch (command) {
                    case 3:
                        GameEngine.instance.onAction(GameEngine.scriptData[direction + 1], false);
                        break;
                    default:
                        ++GameEngine.stepCount;
                        GameEngine.scriptPos = direction;
                        direction = -1;
                        // If the pair before the chosen entry is a label, command 6, its argument
                        // goes to onAction after the new links are built; otherwise the screen is
                        // repainted directly. Either path ends in exactly one flushRepaint.
                        if (GameEngine.scriptPos > 0) {
                            if (GameEngine.scriptData[GameEngine.scriptPos - 2] == 6) {
                                direction = GameEngine.scriptData[GameEngine.scriptPos - 1];
                            }
                        }

                        GameEngine.resetScan();
                        if (direction != -1) {
                            GameEngine.instance.onAction(direction, true);
                            break;
                        }

                        GameEngine.flushRepaint();
                        return;
                }
                break;
            }
            case 3:
                GameEngine.tryBackward(false);
                break;
        }

        GameEngine.flushRepaint();
    }

    /**
     * With check true it only reports whether going back is possible; with check false it moves
     * there. It walks pairs backward from the one before scanPos, counting in skip the sibling
     * subtrees passed, until an entry of command 0, 1, 2 or 5 has a child count above skip: that
     * entry is the parent. With a 2-child parent, then an action, then the current entry, the
     * action raises skip to 1 and the parent is chosen.
     */
    public static final boolean tryBackward(boolean check) {
        if (check && GameEngine.stackDepth > 0) {
            return true;
        }

        int skip = 0;
        int pos = GameEngine.scanPos - 2;
        while (true) {
            if (pos < 0) {
                // With no parent left in the script, the last position saved by triggerLink is
                // popped; the walk back from it starts at the saved entry itself, and a label just
                // before that entry is reported to onAction. Returns false when there is neither a
                // parent nor a saved position.
                if (!check && GameEngine.stackDepth > 0) {
                    GameEngine.scanPos = GameEngine.returnStack[GameEngine.stackDepth - 1] + 2;
                    --GameEngine.stackDepth;
                    int label = -1;
                    if (GameEngine.scanPos > 3) {
                        if (GameEngine.scriptData[GameEngine.scanPos - 4] == 6) {
                            label = GameEngine.scriptData[GameEngine.scanPos - 3];
                        }
                    }

                    GameEngine.tryBackward(false);
                    if (label != -1) {
                        GameEngine.instance.onAction(label, true);
                    }

                    return true;
                }
                return false;
            }

            byte command = GameEngine.scriptData[pos];
            if (command != 1 && command != 2 && command != 0 && command != 5) {
                pos -= 2;
                // Label pairs are passed over without counting; any other non-entry pair counts as
                // one sibling.
                if (command == 6) {
                    continue;
                }
            } else {
                if (skip < GameEngine.scriptData[pos + 1]) {
                    break;
                }

                // An entry that is not the parent absorbs the skip counted for its children and
                // then counts as one sibling itself.
                skip -= GameEngine.scriptData[pos + 1];
                pos -= 2;
            }

            ++skip;
        }

        if (!check) {
            GameEngine.setScriptPos(pos >> 1);
        }

        return true;
    }

    /**
     * Jumps to the entry just after the label pair (6, action) and reports action to onAction.
     * Mode 0 first saves scanPos so tryBackward can return, mode 2 empties the saved stack, and
     * other modes keep it. If no label matches nothing moves, though mode 0 has already saved a
     * position.
     */
    public static final void triggerLink(int action, int mode) {
        if (mode == 0) {
            GameEngine.returnStack[GameEngine.stackDepth++] = GameEngine.scanPos;
        } else if (mode == 2) {
            GameEngine.stackDepth = 0;
        }

        for (int i = 0; i < GameEngine.scriptData.length; i += 2) {
            if (GameEngine.scriptData[i] == 6 && GameEngine.scriptData[i + 1] == action) {
                GameEngine.setScriptPos(i + 2 >> 1);
                GameEngine.instance.onAction(action, true);
                return;
            }
        }

    }

    /**
     * Every call first marks all seven links enabled and steps over a leading label pair; the
     * entry's argument then gives its number of children. With dryRun false it sets textEntry and
     * records selectable children in linkList. With dryRun true it only moves scriptPos past the
     * subtree of the entry at scriptPos, which the recursive calls use to skip each child's
     * descendants.
     */
    private static final void scanLinks(boolean dryRun) {
        for (int i = 7; true; ) {
            --i;
            if (i >= 0) {
                GameEngine.linkEnabled[i] = true;
                continue;
            }
            break;
        }

        if (GameEngine.scriptData[GameEngine.scriptPos] == 6) {
            GameEngine.scriptPos += 2;
        }

        int remaining = GameEngine.scriptData[GameEngine.scriptPos + 1];
        if (!dryRun) {
            switch (GameEngine.scriptData[GameEngine.scriptPos]) {
                case 0:
                    GameEngine.textEntry = -1;
                    break;
                case 1:
                    GameEngine.textEntry = GameEngine.scriptPos >> 1;
                    break;
                case 2:
                    // For command 2 the pair after the entry becomes textEntry and child scanning
                    // starts after it; the child count still comes from the entry itself.
                    GameEngine.scriptPos += 2;
                    GameEngine.textEntry = GameEngine.scriptPos >> 1;
                    break;
            }
        }

        int entryPos = GameEngine.scriptPos;
        outer:
        while (true) {
            GameEngine.scriptPos = entryPos + 2;
            while ((GameEngine.scriptPos < GameEngine.scriptData.length) && (remaining > 0)) {
                byte command = GameEngine.scriptData[GameEngine.scriptPos];
                // Commands 0, 1 and 2 are recorded and their subtrees skipped recursively; 3 is
                // recorded and takes one pair; 5 counts as a child and is skipped with its subtree
                // but not recorded; any other pair, such as a label, is passed over without
                // counting.
                switch (command) {
                    case 0:
                    case 1:
                    case 2:
                        if (!dryRun) {
                            GameEngine.linkList[GameEngine.linkCount] = ((byte) (GameEngine.scriptPos >> 1));
                            ++GameEngine.linkCount;
                        }

                        --remaining;
                        GameEngine.scanLinks(true);
                        continue;
                    case 3:
                        if (!dryRun) {
                            GameEngine.linkList[GameEngine.linkCount] = ((byte) (GameEngine.scriptPos >> 1));
                            ++GameEngine.linkCount;
                        }

                        --remaining;
                        break;
                    case 5:
                        --remaining;
                        GameEngine.scanLinks(true);
                        continue;
                    default:
                        break;
                }
                // Moving entryPos here makes the next outer pass resume two bytes after this pair.
                entryPos = GameEngine.scriptPos;
                continue outer;
            }
            break;
        }

    }

    /**
     * Sets scanPos to the current entry before scanLinks moves scriptPos on, so tryBackward and
     * triggerLink take scanPos as the current entry.
     */
    public static final void resetScan() {
        GameEngine.scanPos = GameEngine.scriptPos;
        GameEngine.linkIndex = 0;
        GameEngine.linkCount = 0;
        GameEngine.scanLinks(false);
    }

    /**
     * Allocates seven link slots and three return slots and builds the links of the entry at
     * offset 0; the other script methods rely on these arrays, so this runs first.
     */
    public static final void initState() {
        GameEngine.linkList = new byte[7];
        GameEngine.linkEnabled = new boolean[7];
        GameEngine.returnStack = new int[3];
        GameEngine.stackDepth = 0;
        GameEngine.scriptPos = 0;
        GameEngine.linkCount = 0;
        GameEngine.linkIndex = 0;
        GameEngine.textEntry = -1;
        GameEngine.stepCount = 0;
        GameEngine.scanLinks(false);
    }

    /**
     * The deadline is only polled through isTimerExpired; nothing is called back when it passes.
     */
    public static void setTimer(int millis) {
        timerEnd = System.currentTimeMillis() + millis;
    }

    public static boolean isTimerExpired() {
        return GameEngine.timerEnd <= System.currentTimeMillis();
    }

    public abstract void onAction(int action, boolean isTransition);
}
