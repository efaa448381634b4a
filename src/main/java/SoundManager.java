/*
 * Holds one media Player for each sound resource and plays at most one at a time. loadPlayers
 * builds the array once, with MIDI players first, then AMR, using resources named by their index.
 * play starts a sound only while sound is enabled, stopping all others first. isPlaying tracks the
 * last started player by polling its state. Turning sound off through setEnabled stops everything.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    private static Player[] players = null;
    private static int playingIndex = -1;
    private static boolean enabled = false;

    public static void setEnabled(boolean on) {
        // Acts only on a real change, so disabling sound twice does not call stopAll twice.
        if (enabled == on) return;
        enabled = on;
        if (!on) {
            stopAll();
        }
    }

    public static int loadPlayers(int midiCount, int amrCount) {
        // With no sounds requested, the array is left as it was.
        if (midiCount + amrCount == 0) return 0;
        players = new Player[midiCount + amrCount];
        int idx = 0;
        Class cls = MainMidlet.instance.getClass();
        if (midiCount > 0) {
            for (int i = 0; i < midiCount; i++) {
                // Resource names continue across both loops: 2 MIDI and 1 AMR sounds load "/0" and
                // "/1" as MIDI and "/2" as AMR.
                InputStream is = cls.getResourceAsStream("/" + idx);
                Player p = null;
                try {
                    p = Manager.createPlayer(is, "audio/midi");
                    p.realize();
                    p.prefetch();
                } catch (Exception e) { }
                try {
                    is.close();
                } catch (Exception e) { }
                players[idx++] = p;
            }
        }
        if (amrCount > 0) {
            for (int i = 0; i < amrCount; i++) {
                InputStream is = cls.getResourceAsStream("/" + idx);
                Player p = null;
                try {
                    p = Manager.createPlayer(is, "audio/AMR");
                    p.realize();
                    p.prefetch();
                } catch (Exception e) { }
                try {
                    is.close();
                } catch (Exception e) { }
                players[idx++] = p;
            }
        }
        // Always returns 0.
        return 0;
    }

    public static void stopAll() {
        playingIndex = -1;
        if (players == null) return;
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) { }
        }
    }

    public static void play(int index, boolean loop) {
        // index must be within the array; otherwise the lookup throws.
        if (!enabled || players == null || players[index] == null) return;
        stopAll();
        try {
            players[index].setMediaTime(0L);
            VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");
            // Each playback is set to volume level 70 out of 100.
            vc.setLevel(70);
        } catch (Exception e) { }
        try {
            // A loop count of -1 repeats forever; 1 plays once.
            players[index].setLoopCount(loop ? -1 : 1);
        } catch (Exception e) { }
        try {
            players[index].start();
            // Only a successful start records the index.
            playingIndex = index;
        } catch (Exception e) { }
    }

    public static void playOnce(int index) {
        play(index, false);
    }

    public static boolean isPlaying() {
        if (playingIndex >= 0) {
            // A player that has finished playing goes back to PREFETCHED, so that state means the
            // sound is over and the tracked index is cleared.
            if (players[playingIndex].getState() != Player.PREFETCHED) {
                return true;
            }
            playingIndex = -1;
            return false;
        }
        return false;
    }

    public static int getPlayingIndex() {
        return isPlaying() ? playingIndex : -1;
    }
}
