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
        GameEngine.visitedFlags[1] = false;
        Emulator.press(Emulator.DOWN);
        Emulator.await(() -> GameEngine.linkIndex == 2);
        Emulator.press(Emulator.UP);
        Emulator.await(() -> GameEngine.linkIndex == 0);
    }

    @Test
    public void stepBackIsPossibleOnlyBelowTheMainMenu() {
        assertFalse(GameEngine.tryBackward(true));
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> GameEngine.startLink == 2);
        assertTrue(GameEngine.tryBackward(true));
    }

    @Test
    public void triggerLinkInMode2DropsTheReturnEntries() {
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> GameEngine.stackDepth == 1);
        GameEngine.triggerLink(2, 2);
        assertEquals(2 * 9, GameEngine.scanPos);
        assertEquals(0, GameEngine.stackDepth);
        assertFalse(GameEngine.tryBackward(true));
    }
}
