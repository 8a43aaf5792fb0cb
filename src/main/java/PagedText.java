/*
 * Lays out glyph-index text into wrapped lines and pages, then draws one page at a time. layout
 * stores the font, text and box size, gets line offsets from BitmapFont.wrapText and then runs
 * paginate to find where each page starts, so it must run before drawPage or fitHeight. A line
 * beginning with a 254 byte carries a command: 'n' adds a blank line, 'p' forces a new page, and
 * 'l', 'c' and 'r' set the alignment for the lines that follow. pageIndex selects the page that
 * drawPage shows.
 */
import javax.microedition.lcdui.Graphics;

public final class PagedText {
    public int pageIndex;
    // The number of pages that paginate made.
    public int pageCount;
    private int width;
    private int height;
    /**
     * Tallest page height found by paginate, which fitHeight adopts.
     */
    private int contentHeight;
    /**
     * First line index of each following page, closed by the total line count; the 25 slots limit
     * a layout to 25 pages.
     */
    private final int[] pageBreaks = new int[25];
    private BitmapFont font;
    private byte[] text;
    private short[] lineOffsets;

    public final void layout(BitmapFont f, byte[] txt, int start, int end, int width, int height) {
        this.font = f;
        this.text = txt;
        this.pageIndex = 0;
        this.width = width;
        this.height = height;
        this.lineOffsets = this.font.wrapText(this.text, start, end, this.width);
        paginate(this.text);
    }

    /**
     * The new height affects pagination only at the next layout call.
     */
    public final int fitHeight() {
        this.height = this.contentHeight;
        return this.height;
    }

    /**
     * Walks lines from the first one, moving to the next page at each pageBreaks entry and
     * returning once past pageIndex. Alignment commands on earlier pages therefore still apply,
     * although only the selected page is drawn.
     */
    public final void drawPage(Graphics g, int x, int y) {
        // 0 = left, 1 = center, 2 = right
        int align = 1;
        int line = 0;
        int page = 0;
        while (true) {
            if (line == this.pageBreaks[page]) {
                page++;
                if (page > this.pageIndex) {
                    return;
                }
            }
            int start = this.lineOffsets[line];
            int end = this.lineOffsets[line + 1];
            // wrapText ends a line one past its breaking space, so a trailing space byte is
            // dropped before measuring.
            if ((this.text[end - 1] & 255) == 255) {
                end--;
            }
            char ctrl = 0;
            // A line starting with 'n', 'l', 'c' or 'r' is not drawn. 'p' clears ctrl, so the
            // bytes after its two command bytes are drawn.
            if (this.lineOffsets[line + 1] > start && (this.text[start] & 255) == 254) {
                char ch = (char) this.text[start + 1];
                ctrl = ch;
                if (ch == 'n' && page == this.pageIndex) {
                    y += this.font.lineHeight;
                } else if (ch == 'l') {
                    align = 0;
                } else if (ch == 'c') {
                    align = 1;
                } else if (ch == 'r') {
                    align = 2;
                } else if (ch == 'p') {
                    ctrl = 0;
                }
                start += 2;
            }
            if (ctrl == 0 && page == this.pageIndex) {
                int w = this.font.measureBytes(this.text, start, end);
                int drawX;
                switch (align) {
                    case 1:
                        // With width 100, a 40-pixel line and x = 10, centering draws at 10 + 50 -
                        // 20 = 40.
                        drawX = x + (this.width >> 1) - (w >> 1);
                        break;
                    case 2:
                        drawX = (x + this.width) - this.font.measureBytes(this.text, start, end);
                        break;
                    default:
                        drawX = x;
                        break;
                }
                this.font.drawBytesAligned(g, this.text, start, end, drawX, y, Graphics.TOP | Graphics.LEFT);
                y += this.font.lineHeight;
            }
            line++;
        }
    }

    private final void paginate(byte[] txt) {
        int lines = this.lineOffsets.length - 1;
        int pageIdx = 0;
        boolean pageBreak = false;
        this.contentHeight = 0;
        int yAdvance = 0;
        int i = 0;
        while (i < lines) {
            int h = 0;
            short startOffset = this.lineOffsets[i];
            short endOffset = this.lineOffsets[i + 1];
            char ch = 0;
            if (endOffset - startOffset > 0 && (txt[startOffset] & 255) == 254) {
                ch = (char) txt[startOffset + 1];
            }
            if (ch == 0) {
                h = this.font.lineHeight;
                if (h + yAdvance > this.height) {
                    pageBreak = true;
                }
                yAdvance += h;
            } else if (ch == 'n') {
                yAdvance += this.font.lineHeight;
            } else if (ch == 'p') {
                h = this.font.lineHeight;
                yAdvance += h;
                pageBreak = true;
            }
            // The line that caused a break starts the next page, so the page ending here leaves it
            // out.
            if (pageBreak && yAdvance - h > this.contentHeight) {
                this.contentHeight = yAdvance - h;
            }
            if (pageBreak) {
                this.pageBreaks[pageIdx] = i;
                pageIdx++;
                pageBreak = false;
                // The new page starts with the height of the line that caused the break.
                yAdvance = h;
            }
            if (i == lines - 1 && yAdvance > this.contentHeight) {
                this.contentHeight = yAdvance;
            }
            i++;
        }
        this.pageBreaks[pageIdx] = lines;
        this.pageCount = pageIdx + 1;
    }
}
