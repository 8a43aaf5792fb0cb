/*
 * Plays MIDI tracks packed in the resource "/m" through a single MMAPI Player slot. play records
 * the requested track and loop count, loads that track synchronously, and then starts playback on
 * a new thread, which sets currentId only after start returns. Loading a track first stops and
 * releases whatever player holds the slot, so only one track plays at a time. init must run first,
 * because the other methods index the arrays it creates.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    public static Player[] players;
    private static VolumeControl[] volumes;
    private static int trackCount;
    public static int[] trackStates;
    /**
     * Track now playing, or -1 when none; stop acts only when this is zero or more.
     */
    public static int currentId = -1;
    public static int requestedId;
    public static int loopCount;

    public static void init() {
        try {
            trackCount = 1;
            trackStates = new int[trackCount];
            clearTrackStates();
            players = new Player[trackCount];
            volumes = new VolumeControl[trackCount];
        } catch (Exception e) {
        }
    }

    /**
     * The resource holds an int count followed by length-prefixed track blobs. Blobs before
     * trackId are read and discarded, and the matching one replaces the player in slot 0; nothing
     * is replaced when trackId is not below the count.
     */
    private static void loadTrack(int trackId) {

        DataInputStream dis = GameEngine.openResource("/m");
        try {
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                int len = dis.readInt();
                byte[] buf = new byte[len];
                dis.readFully(buf);
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                if (i == trackId) {
                    stop();
                    clearTrackStates();

                    if (players[0] != null) {
                        players[0].deallocate();
                        players[0].close();
                        players[0] = null;
                    }

                    players[0] = Manager.createPlayer(bais, "audio/midi");
                    // The player must be realized before getControl can return its VolumeControl;
                    // prefetching here leaves the playback thread only the start step.
                    players[0].realize();
                    volumes[0] = (VolumeControl) players[0].getControl("VolumeControl");
                    volumes[0].setLevel(100);
                    players[0].prefetch();
                    bais.close();
                    return;
                }
                bais.close();
            }
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * loop goes to setLoopCount, where MMAPI treats -1 as looping without end.
     */
    public static void play(int trackId, int loop) {
        requestedId = trackId;
        loopCount = loop;
        loadTrack(requestedId);
        Thread t = new Thread() {
            public final void run() {
                try {
                    // A started player rejects setLoopCount.
                    if (players[0].getState() != Player.STARTED) {
                        players[0].setLoopCount(loopCount);
                    }
                    players[0].start();
                    currentId = requestedId;
                } catch (Exception e) {
                }
            }
        };

        t.start();
    }

    /**
     * A running player is stopped, its loop count is reset to 1 and currentId is cleared. The
     * player is then stopped once more in any case, and failures are ignored.
     */
    public static void stop() {
        if (currentId >= 0) {
            if (players[0].getState() == Player.STARTED) {
                try {
                    if (players[0] != null) {
                        players[0].stop();
                    }
                    if (players[0].getState() != Player.STARTED) {
                        players[0].setLoopCount(1);
                    }
                    currentId = -1;
                } catch (Exception e) {
                }
            }
            try {
                if (players[0] != null) {
                    players[0].stop();
                }
            } catch (Exception e2) {
            }
        }
    }

    private static void clearTrackStates() {
        int i = trackCount;
        while (true) {
            i--;
            if (i >= 0) {
                trackStates[i] = -1;
            } else {
                return;
            }
        }
    }

}
