/**
 * Steps through FRAME_TABLE, a flat list of pairs each holding a frame id and a duration, and
 * exposes the current pair's id in frameId. Call reset first to zero the elapsed counters and
 * start at a random pair. Each advance then counts the timer down and moves to the next pair,
 * wrapping after the last.
 */
public final class Animation {
    public int frameStepCount;
    public int loopCount;
    public int frameSpeed;
    public int frameIndex;
    public int frameId;
    public int frameTimer;
    public int elapsedA;
    public int elapsedB;
    public int unusedI;
    public int cycleIndex;
    public static final int[] FRAME_TABLE;

    static {
        FRAME_TABLE = new int[]{0, 1000, 3, 500, 0, 500, 4, 500, 0, 1000, 5, 150, 0, 150, 5, 100, 1, 500, 0, 500, 2, 500, 0, 1000, 5, 150, 0, 150, 5, 100, 7, 150, 8, 150, 7, 150, 8, 150, 7, 150, 8, 150, 7, 150, 8, 150, 5, 150, 0, 150, 5, 100, 0, 400, 6, 600};
    }

    public Animation() {
    }

    private void loadFrame() {
        this.frameId = Animation.FRAME_TABLE[this.frameIndex << 1];
        // Durations are divided by 16, so a stored 500 gives 31; advance switches only once the
        // timer goes below zero, so that frame lasts 32 calls.
        this.frameTimer = Animation.FRAME_TABLE[(this.frameIndex << 1) + 1] >> 4;
    }

    public final void advance() {
        this.cycleIndex++;
        if (this.cycleIndex > 6) {
            this.cycleIndex = 0;
        }

        --this.frameTimer;
        if (this.frameTimer < 0) {
            ++this.frameIndex;
            if (this.frameIndex >= Animation.FRAME_TABLE.length >> 1) {
                this.frameIndex = 0;
            }

            this.loadFrame();
        }

    }

    public final void reset() {
        this.elapsedA = this.elapsedB = 0;
        this.frameIndex = GameEngine.randomInt(Animation.FRAME_TABLE.length >> 1);
        this.loadFrame();
    }
}
