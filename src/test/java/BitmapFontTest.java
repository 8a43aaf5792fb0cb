/*
 * Runs the font Game loaded through encoding, segment cutting, measuring and anchored drawing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
    static BitmapFont font;

    @BeforeClass
    public static void startProgram() {
        Emulator.start();
        font = ((Game) GameEngine.instance).font;
    }

    @Test
    public void textAndNumbersSurviveEncodingAndAMissingGlyphBecomesASpace() {
        // '#' has no glyph, so it comes back as a space; encodeInt keeps the minus sign.
        assertEquals("Hi, you 1", font.decode(font.encode("Hi, you#1")));
        assertEquals("-205", font.decode(font.encodeInt(-205)));
    }

    @Test
    public void segmentsAreCutAndJoinedAtTheirOffsets() {
        byte[] buffer = font.encode("onetwothree");
        // Segment n runs from offsets[n] up to offsets[n + 1], so 1 is "two" (3..6) and 2 is
        // "three" (6..11).
        short[] offsets = {0, 3, 6, 11};
        assertEquals("two", font.decodeSegment(buffer, offsets, 1));
        assertArrayEquals(font.encode("three"), BitmapFont.extractSegment(buffer, offsets, 2));
        assertEquals("two!", font.decode(BitmapFont.concatSegment(buffer, offsets, 1, font.encode("!"))));
        assertEquals("onetwo", font.decode(font.appendBytes(font.encode("one"), font.encode("two"))));
    }

    @Test
    public void stringsAndTheirBytesMeasureTheSame() {
        // A 5 and b 4 with a gap pixel each, a space 4, c 4.
        assertEquals(19, font.measureString("Ab c"));
        // Measuring the same four glyphs as bytes must match the string measure.
        assertEquals(19, font.measureBytes(font.encode("Ab c"), 0, 4));
    }

    @Test
    public void aRightBottomAnchorDrawsLeftOfAndAboveThePoint() {
        Image image = Image.createImage(40, 30);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 30);
        // "A" is 5 wide, the line 12 high, and its 5x9 glyph sits 1 below the line's top.
        font.drawString(g, "A", 30, 20, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(0xFFFFFFFF, GameEngineTest.pixel(image, 25, 9));
        assertEquals(0xFFFFFFFF, GameEngineTest.pixel(image, 29, 17));
        assertEquals(0xFF000000, GameEngineTest.pixel(image, 24, 9));
        assertEquals(0xFF000000, GameEngineTest.pixel(image, 30, 17));
        assertEquals(0xFF000000, GameEngineTest.pixel(image, 25, 8));
        assertEquals(0xFF000000, GameEngineTest.pixel(image, 25, 18));
    }
}
