/*
 * Checks page turning with the keys on the running program, then, with the program's font, where
 * wrapText breaks encoded text and how PagedText measures pages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPagesTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    @Test
    public void leftAndRightTurnTheHelpPagesWithinBounds() {
        final PagedText box = ((Game) GameEngine.instance).textBox;
        // Entry 2 lays out as two pages; LEFT on the first and RIGHT on the last change nothing.
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> GameEngine.textEntry == 2 && box.pageCount == 2);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.RIGHT);
        Emulator.await(() -> box.pageIndex == 1);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT);
        Emulator.await(() -> box.pageIndex == 0);
    }

    @Test
    public void wrapTextStartsALineAtAControlCode() {
        BitmapFont font = ((Game) GameEngine.instance).font;
        // Glyphs take one byte and codes two; the result is the line starts then the end, so the
        // 'p' at 8 starts the second line and 18 is the length.
        assertArrayEquals(new short[]{0, 8, 18}, font.wrapText(text(font, "Page one", 'p', "Page two"), 0, 18, 300));
        // Codes at 3 and 8: the line after 'n' starts at 5, just past it, while the 'p' line
        // starts at 8, on the code.
        assertArrayEquals(new short[]{0, 5, 8, 15},
                font.wrapText(text(font, "One", 'n', "Two", 'p', "Three"), 0, 15, 300));
        assertArrayEquals(new short[]{0, 5, 7, 10}, font.wrapText(text(font, "One", 'n', "", 'p', "Two"), 0, 10, 300));
        // At width 30 the text breaks at the space, the second line starting at 4.
        assertArrayEquals(new short[]{0, 4, 7}, font.wrapText(font.encode("Aaa Bbb"), 0, 7, 30));
    }

    @Test
    public void fitHeightIsTheTallestPageWithoutTheNextPagesFirstLine() {
        BitmapFont font = ((Game) GameEngine.instance).font;
        PagedText box = new PagedText();
        byte[] overflow = font.encode("Aaa Bbb Ccc");
        // The text wraps into more lines than a height of two lines plus one pixel holds, so the
        // tallest page is two lines.
        box.layout(font, overflow, 0, overflow.length, 30, 2 * font.lineHeight + 1);
        assertEquals(2 * font.lineHeight, box.fitHeight());
        byte[] pageBreak = text(font, "One", 'p', "Two");
        // One line on each side of the 'p', each on its own page, so the height is one line.
        box.layout(font, pageBreak, 0, pageBreak.length, 300, 150);
        assertEquals(font.lineHeight, box.fitHeight());
    }

    /** Glyph indices of the strings, and 254 then the letter for each character. */
    private static byte[] text(BitmapFont font, Object... parts) {
        byte[] bytes = new byte[0];
        for (Object part : parts) {
            bytes = font.appendBytes(bytes, part instanceof String ? font.encode((String) part)
                    : new byte[]{(byte) 254, (byte) ((Character) part).charValue()});
        }
        return bytes;
    }
}
