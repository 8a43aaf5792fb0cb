/*
 * Follows the music through the menus: track 0 at start, track 1 after DOWN, FIRE and FIRE, and
 * none (-1) once UP wraps to the last main menu link and FIRE exits.
 */
import org.junit.BeforeClass;
import org.junit.Test;

public class MusicTest {
    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    @Test
    public void musicStartsSwitchesAndStopsOnExit() {
        Emulator.await(() -> MusicPlayer.currentId == 0);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> GameEngine.linkList[0] == 6);
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> MusicPlayer.currentId == 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> GameEngine.exitRequested && MusicPlayer.currentId == -1);
    }
}
