/*
 * Checks the sprite overlay through the running program, and both animation timers directly on
 * fresh objects.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    @Test
    public void openingOptionsStartsTheSpriteOverlayAndItsFramesAdvance() {
        final SpriteAnimation sprite = ((Game) GameEngine.instance).sprite;
        // DOWN then FIRE on the main menu opens a labelled screen, whose label starts one effect
        // of type 1 showing frames 28 then 29.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> sprite.effectCount == 1 && sprite.animType == 1);
        Emulator.await(() -> sprite.frameId == 28);
        Emulator.await(() -> sprite.frameId == 29);
    }

    @Test
    public void effectAndFrameTimersFollowTheirTables() {
        SpriteAnimation sprite = new SpriteAnimation();
        sprite.start(3);
        assertEquals(3, sprite.effectCount);
        assertEquals(2, sprite.animType);
        assertEquals(25, sprite.frameId);

        Animation animation = new Animation();
        // A timer of 1 counts down to 0 without moving the frame; the next advance moves to index
        // 1, id 3, and reloads 500 >> 4 = 31.
        animation.frameTimer = 1;
        animation.advance();
        assertEquals(0, animation.frameIndex);
        animation.advance();
        assertEquals(1, animation.frameIndex);
        assertEquals(3, animation.frameId);
        assertEquals(500 >> 4, animation.frameTimer);
        // FRAME_TABLE holds two values per frame, so this is the last frame; it wraps to 0 with
        // 1000 >> 4 = 62.
        animation.frameIndex = (Animation.FRAME_TABLE.length >> 1) - 1;
        animation.frameTimer = 0;
        animation.advance();
        assertEquals(0, animation.frameIndex);
        assertEquals(1000 >> 4, animation.frameTimer);
    }
}
