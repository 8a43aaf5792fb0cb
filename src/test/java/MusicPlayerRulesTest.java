/*
 * Checks that stop with nothing started leaves currentId at -1, and that asking for track 2 leaves
 * the playing track 0's player in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicPlayerRulesTest {
    @Test
    public void stopWithNothingStartedAndAnUnknownTrackLeaveThePlayerAlone() {
        MusicPlayer.init();
        MusicPlayer.stop();
        assertEquals(-1, MusicPlayer.currentId);

        Emulator.start();
        Emulator.await(() -> MusicPlayer.currentId == 0);
        Player playing = MusicPlayer.players[0];
        MusicPlayer.play(2, -1);
        assertSame(playing, MusicPlayer.players[0]);
    }
}
