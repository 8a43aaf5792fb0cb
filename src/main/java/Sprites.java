/*
 * Reads both frame sets from "/i" as raw PNG bytes and decodes a frame only when drawFrame is
 * called, after recolouring a copy of its palette.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite frames, kept as PNG bytes so that each draw can recolour a copy.
 */
public final class Sprites {
    public static byte[][] animFrames;
    public static byte[][] overlayFrames;
    public static final int[] overlayColors = {42, 127, 212};

    public static void load() throws IOException {
        GameEngine.dataStream = GameEngine.openResource("/i");
        GameEngine.readHeader();
        // Each set is a count byte followed by that many images, animation frames first;
        // readHeader must run before the first count.
        Sprites.animFrames = new byte[GameEngine.dataStream.readByte()][];
        for (int i = 0; i < Sprites.animFrames.length; i++) {
            Sprites.animFrames[i] = GameEngine.readImageBytes();
        }
        Sprites.overlayFrames = new byte[GameEngine.dataStream.readByte()][];
        for (int i = 0; i < Sprites.overlayFrames.length; i++) {
            Sprites.overlayFrames[i] = GameEngine.readImageBytes();
        }
        GameEngine.dataStream.close();
    }

    /**
     * Draws frames[frame + variant] recoloured to color, its bottom centre at (x, y).
     */
    public static void drawFrame(Graphics g, byte[][] frames, int frame, int x, int y, int color, int variant) {
        byte[] source = frames[frame + variant];
        byte[] copy = new byte[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        // Recolouring the copy leaves the stored bytes as loaded, so every draw starts from the
        // original colours.
        GameEngine.recolorPalette(copy, color);
        Image image = Image.createImage(copy, 0, copy.length);
        g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
