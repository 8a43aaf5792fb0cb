/*
 * Walks the real script menu with keys, starting from the main menu with its three links.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    @Test
    public void keysMoveThroughTheScriptMenu() {
        assertEquals(3, GameEngine.linkCount);
        // UP from link 0 wraps to 2, DOWN wraps back to 0.
        Emulator.press(Emulator.UP);
        Emulator.await(() -> GameEngine.linkIndex == 2);
        Emulator.press(Emulator.DOWN);
        Emulator.await(() -> GameEngine.linkIndex == 0);
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> GameEngine.textEntry == 2);
        assertEquals(3, GameEngine.linkList[0]);
        Emulator.press(Emulator.FIRE);
        // FIRE on the first link reaches script position 18, twice 9, shows entry 10 and pushes
        // one return entry; each RIGHT_SOFT pops back a level.
        Emulator.await(() -> GameEngine.scanPos == 2 * 9);
        assertEquals(10, GameEngine.textEntry);
        assertEquals(1, GameEngine.stackDepth);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await(() -> GameEngine.textEntry == 2 && GameEngine.stackDepth == 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await(() -> GameEngine.scanPos == 0 && GameEngine.textEntry == 0);
    }
}
