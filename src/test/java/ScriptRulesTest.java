/*
 * Tests the link and return rules on the running program, putting it back on the main menu with an
 * empty return stack before each test, since all tests share it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptRulesTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    @Before
    public void backToTheMainMenu() {
        GameEngine.stackDepth = 0;
        GameEngine.setScriptPos(0);
    }

    @Test
    public void upAndDownSkipALinkWhoseFlagIsCleared() {
        // With link 1 off, DOWN from 0 lands on 2 and UP from 2 back on 0.
        GameEngine.linkEnabled[1] = false;
        Emulator.press(Emulator.DOWN);
        Emulator.await(() -> GameEngine.linkIndex == 2);
        Emulator.press(Emulator.UP);
        Emulator.await(() -> GameEngine.linkIndex == 0);
    }

    @Test
    public void stepBackIsPossibleOnlyBelowTheMainMenu() {
        // On the main menu there is nothing to return to.
        assertFalse(GameEngine.tryBackward(true));
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> GameEngine.textEntry == 2);
        assertTrue(GameEngine.tryBackward(true));
    }

    @Test
    public void triggerLinkInMode2DropsTheReturnEntries() {
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> GameEngine.stackDepth == 1);
        // Mode 2 reaches position 18 but empties the return stack, so no step back is left.
        GameEngine.triggerLink(2, 2);
        assertEquals(2 * 9, GameEngine.scanPos);
        assertEquals(0, GameEngine.stackDepth);
        assertFalse(GameEngine.tryBackward(true));
    }

    @Test
    public void stepBackReturnsToALinkedEntryBeyondOffset127() {
        byte[] given = GameEngine.scriptData;
        // Label pairs up to offset 127, then label 1, entry 65 with one unlisted child, label 2, entry 68.
        byte[] script = new byte[138];
        for (int i = 0; i < 128; i += 2) {
            script[i] = 6;
            script[i + 1] = 99;
        }
        byte[] tail = {6, 1, 0, 1, 5, 0, 6, 2, 0, 0};
        System.arraycopy(tail, 0, script, 128, tail.length);
        try {
            GameEngine.scriptData = script;
            // From pair 65 (byte 130), label 2 is pair 67, so the link lands on pair 68 (byte 136)
            // and stepping back must restore 130, past 127.
            GameEngine.setScriptPos(65);
            GameEngine.triggerLink(2, 0);
            assertEquals(2 * 68, GameEngine.scanPos);
            assertTrue(GameEngine.tryBackward(false));
            assertEquals(2 * 65, GameEngine.scanPos);
        } finally {
            // Restored even when an assert fails, so later tests see the program's own script.
            GameEngine.scriptData = given;
        }
    }
}
