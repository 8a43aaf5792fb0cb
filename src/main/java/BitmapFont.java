/*
 * Loads a proportional bitmap font from a resource and uses it to draw, measure, encode and
 * line-wrap text. Characters map to glyph indexes through sixteen buckets keyed on the low four
 * bits of the character code: glyphIndex searches them forward by character, and the byte decoders
 * search them in reverse by index. Text comes either as Java strings or as byte arrays whose
 * values are glyph indexes, with 255 for a space and 254 opening a two-byte control code. wrapText
 * returns a short offset table, and the segment methods read segment index of such a table as
 * offsets[index] up to offsets[index + 1]. The constructor must finish loading before the drawing,
 * measuring and lookup methods run, since they read the tables it fills.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Pixel advance for a space: the second header byte shifted right by one, so a stored 9 gives
     * 4.
     */
    public int spaceWidth;
    /**
     * Widest row width found by the latest wrapText call, which resets it to zero first.
     */
    public int maxLineWidth;
    public Image[] glyphImages;
    /**
     * Per-glyph horizontal advance in pixels, indexed by glyph; measuring and drawing add one more
     * pixel of spacing after each glyph.
     */
    public byte[] glyphAdvances;
    /**
     * Per-glyph vertical offset added to y when the glyph is drawn.
     */
    public byte[] glyphOffsets;

    /**
     * Line height in pixels from the third header byte, used for vertical anchoring and by
     * PagedText for line spacing.
     */
    public int lineHeight;
    /**
     * Sixteen buckets indexed by character code & 15, each holding flat (character, glyph index)
     * pairs; 'A' (65) goes to bucket 1.
     */
    public int[][] charBuckets = new int[16][];
    /**
     * Anchor bits that need the text measured before drawing; a plain TOP | LEFT anchor shares
     * none of them, so such text is drawn at (x, y) unchanged.
     */
    public int alignFlags = Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM;

    /**
     * Reads in order: one ignored byte, the space byte, the line height, a UTF string listing the
     * characters in glyph order, one advance byte and one offset byte per glyph, then per glyph an
     * int length and that many bytes of image data. Any exception stops loading and leaves the
     * later fields unset.
     */
    public BitmapFont(String fn) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fn));
            dis.read();
            int spaceByte = dis.readByte();
            this.lineHeight = dis.readByte();
            this.spaceWidth = spaceByte >> 1;
            char[] chars = dis.readUTF().toCharArray();
            int numGlyphs = chars.length;
            int[] bucketCounts = new int[16];
            // The first pass counts characters per bucket, so each bucket array can be sized
            // exactly at two ints per character.
            for (int i = 0; i < numGlyphs; i++) {
                int charCode = chars[i];
                int bucket = charCode & 15;
                bucketCounts[bucket] = bucketCounts[bucket] + 1;
            }
            int bucketIndex = 15;
            while (true) {
                if (bucketIndex < 0) {
                    break;
                }
                this.charBuckets[bucketIndex] = new int[bucketCounts[bucketIndex] * 2];
                bucketIndex--;
            }
            // Each bucket holds (character, glyph index) pairs
            int[] bucketFill = new int[16];
            for (int j = 0; j < numGlyphs; j++) {
                char charCode = chars[j];
                int bucket = charCode & 15;
                // A character's position in the UTF string becomes its glyph index, so the nth
                // listed character uses the nth advance, offset and image.
                this.charBuckets[bucket][bucketFill[bucket]] = charCode;
                this.charBuckets[bucket][bucketFill[bucket] + 1] = j;
                bucketFill[bucket] = bucketFill[bucket] + 2;
            }
            this.glyphAdvances = new byte[numGlyphs];
            dis.readFully(this.glyphAdvances);
            this.glyphOffsets = new byte[numGlyphs];
            dis.readFully(this.glyphOffsets);
            this.glyphImages = new Image[numGlyphs];
            for (int glyph = 0; glyph < numGlyphs; glyph++) {
                byte[] data = new byte[dis.readInt()];
                dis.readFully(data);
                this.glyphImages[glyph] = Image.createImage(data, 0, data.length);
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Copies from offsets[index] up to but not including offsets[index + 1]; offsets 4 and 9 give
     * a 5-byte array.
     */
    public static byte[] extractSegment(byte[] src, short[] offsets, int index) {
        int len = offsets[index + 1] - offsets[index];
        byte[] out = new byte[len];
        System.arraycopy(src, offsets[index], out, 0, len);
        return out;
    }

    /**
     * With offsets null, all of head is copied from position 0; otherwise only the head segment
     * between offsets[index] and offsets[index + 1] is copied. The whole tail follows it in both
     * cases.
     */
    public static byte[] concatSegment(byte[] head, short[] offsets, int index, byte[] tail) {
        int headLen = offsets == null ? head.length : offsets[index + 1] - offsets[index];
        int srcOffset = offsets == null ? 0 : offsets[index];
        byte[] out = new byte[headLen + tail.length];
        System.arraycopy(head, srcOffset, out, 0, headLen);
        System.arraycopy(tail, 0, out, headLen, tail.length);
        return out;
    }

    /**
     * Maps glyph-index bytes back to characters by scanning every bucket for a pair with a
     * matching index. 255 becomes a space, while the 254 byte and any index with no pair add
     * nothing.
     */
    private String decodeRange(byte[] text, int start, int end) {
        StringBuffer sb = new StringBuffer("");
        for (int k = start; k < end; k++) {
            int code = text[k] & 255;
            if (code == 255) {
                sb.append(" ");
            } else if (code != 254) {
                // The inner break leaves only the current bucket and the outer loop scans the
                // rest, but just one character is appended because each glyph index is stored in a
                // single pair.
                for (int i = 15; i >= 0; i--) {
                    for (int j = this.charBuckets[i].length - 2; j >= 0; j -= 2) {
                        if (code == this.charBuckets[i][j + 1]) {
                            sb.append((char) this.charBuckets[i][j]);
                            break;
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Sums charWidth over len characters from start and adds a one-pixel gap after each non-space
     * character except the last. Advances 5 and 4 for "ab" give 5 + 1 + 4 = 10; a character with
     * no glyph counts 0 but still gets its gap.
     */
    private int measureChars(char[] chars, int start, int len) {
        int w = 0;
        int remaining = len;
        while (true) {
            int i = remaining - 1;
            if (i >= 0) {
                char c = chars[start];
                w += charWidth(c);
                if (c != ' ' && i != 0) {
                    w++;
                }
                start++;
                remaining = i;
            } else {
                return w;
            }
        }
    }

    private void drawChars(Graphics g, char[] chars, int x, int y, int align) {
        // Text is shifted so the anchor lands on (x,y), then drawn with TOP|LEFT.
        if ((align & this.alignFlags) > 0) {
            int w = measureChars(chars, 0, chars.length);
            // With a measured width of 10 and x = 50, RIGHT starts drawing at 40 and HCENTER at
            // 45; BOTTOM lifts y by a full lineHeight and VCENTER by half of it.
            x = (align & Graphics.RIGHT) > 0 ? x - w : (align & Graphics.HCENTER) > 0 ? x - (w >> 1) : x;
            y = (align & Graphics.BOTTOM) > 0 ? y - this.lineHeight
                    : (align & Graphics.VCENTER) > 0 ? y - (this.lineHeight >> 1) : y;
        }
        // Characters with no glyph are skipped without moving x, and each drawn glyph moves x by
        // its advance plus one.
        for (char c : chars) {
            if (c == ' ') {
                x += this.spaceWidth;
            } else {
                int glyph = glyphIndex(c);
                if (glyph != -1) {
                    g.drawImage(this.glyphImages[glyph], x, y + this.glyphOffsets[glyph], Graphics.TOP | Graphics.LEFT);
                    x += this.glyphAdvances[glyph] + 1;
                }
            }
        }
    }

    public final void drawGlyph(Graphics g, int glyph, int x, int y) {
        // 255 is the space code and has no image.
        if (glyph != 255) {
            g.drawImage(this.glyphImages[glyph], x, y + this.glyphOffsets[glyph], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawString(Graphics g, String str, int x, int y, int align) {
        drawChars(g, str.toCharArray(), x, y, align);
    }

    /**
     * Anchors the same way as drawChars, but over glyph-index bytes from start to end exclusive,
     * taking the width from measureBytes.
     */
    public final void drawBytesAligned(Graphics g, byte[] text, int start, int end, int x, int y, int align) {
        if ((align & this.alignFlags) > 0) {
            int w = measureBytes(text, start, end);
            x = (align & Graphics.RIGHT) > 0 ? x - w : (align & Graphics.HCENTER) > 0 ? x - (w >> 1) : x;
            y = (align & Graphics.BOTTOM) > 0 ? y - this.lineHeight
                    : (align & Graphics.VCENTER) > 0 ? y - (this.lineHeight >> 1) : y;
        }
        for (int k = start; k < end; k++) {
            int code = text[k] & 255;
            if (code == 255) {
                x += this.spaceWidth;
            } else if (code == 254) {
                // control code: skip its argument byte
                k++;
            } else {
                // Any other byte is used directly as the glyph index, so it must be below the
                // glyph count.
                g.drawImage(this.glyphImages[code], x, y + this.glyphOffsets[code], Graphics.TOP | Graphics.LEFT);
                x += this.glyphAdvances[code] + 1;
            }
        }
    }

    public final void drawBytes(Graphics g, byte[] text, int x, int y, int align) {
        drawBytesAligned(g, text, 0, text.length, x, y, align);
    }

    /**
     * Draws one segment of an offset table such as the one wrapText returns.
     */
    public final void drawSegment(Graphics g, byte[] buf, short[] offsets, int index, int x, int y, int align) {
        drawBytesAligned(g, buf, offsets[index], offsets[index + 1], x, y, align);
    }

    public final int measureString(String str) {
        return measureChars(str.toCharArray(), 0, str.length());
    }

    /**
     * Adds advance + 1 per glyph and spaceWidth per space, skips each 254 together with its
     * argument, and subtracts one at the end to drop the last gap. Advances 5 and 4 give 6 + 5 - 1
     * = 10, and an empty range gives -1.
     */
    public final int measureBytes(byte[] text, int start, int end) {
        int w = 0;
        for (int j = start; j < end; j++) {
            int ch = text[j] & 255;
            if (ch == 254) {
                j++;
                continue;
            }
            w += ch == 255 ? this.spaceWidth : this.glyphAdvances[ch] + 1;
        }
        return w - 1;
    }

    /**
     * Returns the bare advance, without the one-pixel gap that measuring and drawing add;
     * characters with no glyph are 0 wide.
     */
    public final int charWidth(char c) {
        if (c == ' ') {
            return this.spaceWidth;
        }
        int g = glyphIndex(c);
        if (g == -1) {
            return 0;
        }
        return this.glyphAdvances[g];
    }

    /**
     * Searches only bucket ch & 15, from its last pair back to its first, and returns the paired
     * glyph index, or -1 when the font lacks the character.
     */
    public final int glyphIndex(int ch) {
        int idx = -1;
        int i = this.charBuckets[ch & 15].length - 2;
        while (true) {
            if (i < 0) {
                break;
            }
            if (ch == this.charBuckets[ch & 15][i]) {
                idx = this.charBuckets[ch & 15][i + 1];
                break;
            }
            i -= 2;
        }
        return idx;
    }

    /**
     * Returns a new array holding all of head followed by all of tail.
     */
    public final byte[] appendBytes(byte[] head, byte[] tail) {
        return concatSegment(head, null, 0, tail);
    }

    public final String decode(byte[] text) {
        return decodeRange(text, 0, text.length);
    }

    /**
     * Decodes the same range that drawSegment draws for this index.
     */
    public final String decodeSegment(byte[] buf, short[] offsets, int index) {
        return decodeRange(buf, offsets[index], offsets[index + 1]);
    }

    // Returns the start offset followed by the end offset of each wrapped line
    public final short[] wrapText(byte[] text, int lineStart, int maxLen, int maxWidth) {
        // Holds the start offset and then one end per row; it grows by five entries when full and
        // is trimmed to its used length on return.
        short[] lines = new short[10];
        int lineIdx = 0;
        int capacity = 10;
        // indexNew scans each byte up to maxLen, indexDraw marks the latest break point, and
        // rowStart marks where the current row began.
        int indexNew = lineStart;
        int indexDraw = lineStart;
        int rowStart = lineStart;
        // x is the running row width, and cx is the width of the word since the last break point,
        // which moves to the next row when that word overflows.
        int x = 0;
        int cx = 0;
        this.maxLineWidth = 0;
        boolean endOfText = false;
        boolean ret = false;
        boolean startAtCommand = false;
        // A hyphen is a break point like a space and is measured with spaceWidth.
        int hyphen = glyphIndex('-');
        while (!endOfText) {
            step:
            {
                // Reaching maxLen closes the last row there. An empty range still yields one line:
                // the entries become start and start + 1, and the final trim turns them into
                // start, start.
                if (indexNew == maxLen) {
                    endOfText = true;
                    ret = true;
                    indexDraw = indexNew;
                    if (rowStart > indexNew) {
                        break step;
                    }
                } else {
                    int cur = text[indexNew] & 255;
                    int advance = -1;
                    char c = ' ';
                    // A control code consumes its argument byte. 'n' ends the row after the
                    // argument; any other command ends the row just before its 254 byte, so the
                    // command opens the next line, where PagedText reads it.
                    if (cur == 254) {
                        indexNew++;
                        char cmd = (char) text[indexNew];
                        if (cmd == 'n') {
                            ret = true;
                            indexDraw = indexNew;
                            cx = 0;
                        } else {
                            startAtCommand = true;
                            ret = true;
                            indexDraw = indexNew - 2;
                            cx = 0;
                        }
                    } else if (cur == 255 || cur == hyphen) {
                        x += this.spaceWidth;
                        indexDraw = indexNew;
                        cx = 0;
                    } else {
                        int j = 15;
                        search:
                        while (true) {
                            if (j < 0) {
                                break;
                            }
                            int[] bucket = this.charBuckets[j];
                            for (int k = bucket.length - 2; k >= 0; k -= 2) {
                                if (cur == bucket[k + 1]) {
                                    c = (char) bucket[k];
                                    break search;
                                }
                            }
                            j--;
                        }
                        // A glyph byte is turned back into its character only so it can be
                        // measured, at its advance plus the one-pixel gap.
                        advance = charWidth(c) + 1;
                        cx += advance;
                        x += advance;
                        // On overflow, x drops the current word, the space before it and one gap
                        // pixel, leaving the finished row's width. With spaceWidth 3 and 5-pixel
                        // letters, "aaa bbb" at maxWidth 20 reaches 23 on the first b and records
                        // 23 - (5 + 3 + 1) = 14.
                        if (x > maxWidth) {
                            ret = true;
                            x -= cx + this.spaceWidth + 1;
                        }
                    }
                }
                if (ret) {
                    if (lineIdx >= capacity) {
                        capacity += 5;
                        short[] grown = new short[capacity];
                        System.arraycopy(lines, 0, grown, 0, lines.length);
                        lines = grown;
                    }
                    // no break point inside the current line: cut at the current position
                    boolean noBreak = indexDraw <= rowStart;
                    if (noBreak) {
                        indexDraw = indexNew;
                    }
                    if (lineIdx == 0) {
                        lines[0] = (short) rowStart;
                        lineIdx++;
                    }
                    // The end is one past the break byte, so a breaking space stays at the end of
                    // its row; PagedText strips it before drawing.
                    lines[lineIdx] = (short) (indexDraw + 1);
                    if (x > this.maxLineWidth) {
                        this.maxLineWidth = x;
                    }
                    // After a forced cut or a command the next row starts at width 0; after a
                    // normal break the overflowing word's width cx carries over, so in the example
                    // the row starting at b begins with x = 5.
                    if (noBreak || startAtCommand) {
                        rowStart = indexDraw;
                        x = 0;
                    } else {
                        rowStart = indexDraw + 1;
                        x = cx;
                    }
                    ret = false;
                    startAtCommand = false;
                    lineIdx++;
                }
            }
            indexNew++;
        }
        short[] trimmed = new short[lineIdx];
        System.arraycopy(lines, 0, trimmed, 0, trimmed.length);
        // The last end was also recorded one past its position, so it is pulled back to equal
        // maxLen, giving 0, 4, 7 for "aaa bbb".
        trimmed[lineIdx - 1] = (short) (trimmed[lineIdx - 1] - 1);
        return trimmed;
    }

    /**
     * glyphIndex gives -1 for characters missing from the font, which casts to byte 255, the space
     * code, so such characters encode as spaces.
     */
    public final byte[] encode(String str) {
        byte[] encoded = new byte[str.length()];
        for (int i = encoded.length - 1; i >= 0; i--) {
            encoded[i] = (byte) glyphIndex(str.charAt(i));
        }
        return encoded;
    }

    /**
     * Encodes the decimal digits of value, with a leading minus sign when it is negative, in the
     * same way as encode.
     */
    public final byte[] encodeInt(int value) {
        String str = Integer.toString(value);
        byte[] result = new byte[str.length()];
        int i = result.length - 1;
        while (true) {
            if (i >= 0) {
                result[i] = (byte) glyphIndex(str.charAt(i));
                i--;
            } else {
                return result;
            }
        }
    }
}
