/*
 * Animates a sprite by stepping through frameTable as it draws, and can add an overlay effect
 * frame. start picks the table row and resets the timing; each draw call both renders the sprite
 * and advances the animation, so the speed follows the draw rate.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
    // Per animation type: pairs of (frame id, frame duration in ticks)
    public static final byte[][] frameTable = {new byte[]{22, 10, 23, 10, 24, 10, 23, 10}, new byte[]{27, 10, 28, 10, 29, 10, 30, 10}, new byte[]{25, 2, 26, 2}};
    public int posX;
    public int posY;
    public int step;
    public int effectCount;
    public int frameId;
    public int frameTimer;
    public int frameIndex;
    public int colorIndex;
    public int animType;

    public final void draw(Graphics g) {
        Sprites.drawFrame(g, Sprites.animFrames, (this.step * 9) + this.frameId, this.posX, this.posY, 0, 0);
        this.frameTimer--;
        // The frame changes only once the timer drops below zero, so a frame with duration 10 is
        // drawn 11 times.
        if (this.frameTimer < 0) {
            this.frameIndex++;
            if (this.frameIndex >= frameTable[this.animType].length >> 1) {
                this.frameIndex = 0;
            }
            this.frameId = frameTable[this.animType][this.frameIndex << 1];
            this.frameTimer = frameTable[this.animType][(this.frameIndex << 1) + 1];
        }
        if (this.effectCount > 0) {
            Sprites.drawFrame(g, Sprites.overlayFrames, 2, this.posX, this.posY, Sprites.overlayColors[this.colorIndex], this.effectCount == 1 ? this.step : this.effectCount - 2);
        }
    }

    /**
     * type also becomes effectCount: 0 draws no overlay, 1 passes step to the overlay, and higher
     * values pass type - 2. Types above 2 use row 2 of the table.
     */
    public final void start(int type) {
        this.effectCount = type;
        this.animType = this.effectCount;
        this.frameIndex = 0;
        if (this.animType > 2) {
            this.animType = 2;
        }
        this.frameId = frameTable[this.animType][0];
        this.frameTimer = frameTable[this.animType][1];
    }
}
