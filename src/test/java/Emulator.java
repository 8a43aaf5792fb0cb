/*
 * Boots the MIDlet only while no engine instance exists, so all test classes in a JVM share one
 * running program and its state, and lets tests feed keys and poll the game thread.
 */
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless emulator, in this JVM, and presses its keys.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    static void start() {
        if (GameEngine.instance == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Skeletor"});
        }
        // Ready means the canvas exists, its thread runs and entry 0 is shown.
        await(() -> GameEngine.instance != null && GameEngine.gameThread != null && GameEngine.textEntry == 0);
    }

    static void press(int keyCode) {
        GameEngine.instance.KEYPRESSED(keyCode);
        GameEngine.instance.KEYRELEASED(keyCode);
        // Waits until the game thread has taken every queued key, so presses stay in order; tests
        // still await the effect itself.
        await(() -> GameEngine.keyReadIndex == GameEngine.keyWriteIndex);
    }

    /** Waits up to five seconds for the condition and fails when it doesn't come. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the program did not reach the expected state");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
