import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound/Vibration Manager. Load and play midi from array.
 *
 */
public final class SoundManager {

    /** Sound enabled */
    public static  boolean soundEnabled = true;
    /** Vibration enabled */
    public static  boolean vibrationEnabled = true;
    /** Curent track index */
    public static  int currentTrack = 0;
    /** Requested track index */
    public static  int requestedTrack = -1;
    /** Loaded players */
    public static  Player [] players = new Player[12];

    /**
     * Load and prefetch all players; the last one is an AMR sample, the rest are midi.
     */
    public static final void loadPlayers() {
        for (int i=0;i<12;i++)  {
            InputStream is = null;
            try {
                if (i==11) {
                    is = MainCanvas.instance.getClass().getResourceAsStream("/"+i+".amr");
                    players[i] = Manager.createPlayer(is, "audio/amr");
                }
                else {
                    is = MainCanvas.instance.getClass().getResourceAsStream("/"+i+".mid");
                    players[i] = Manager.createPlayer(is, "audio/midi");
                }
                // A failed load leaves that slot null; play and stopCurrentTrack then throw, and the
                // exception is swallowed.
                players[i].prefetch();
            }
            catch(Exception e) {}
            finally {
                // Closed after prefetch so the player has already read the data, and after a
                // failed load too.
                try { is.close(); } catch(Exception e) {}
            }
            // Called once per slot whether loading succeeded or failed, so the callback always
            // runs twelve times.
            MainCanvas.instance.repaintNow();
        }
    }

    /**
     * Play the requested track, stopping the current one; tracks 2 and 9 also vibrate.
     */
    public static final void play() {
        if (soundEnabled && requestedTrack >= 0) {
            try {
                // currentTrack starts at 0, so the first play stops player 0 even if it never
                // started.
                if (currentTrack >= 0) players[currentTrack].stop();
                players[requestedTrack].start();
                // Only updated after start succeeds, so a failed start keeps the old track
                // current.
                currentTrack = requestedTrack;
            }
            catch(Exception e) {}
        }
        // Vibration depends only on vibrationEnabled and works with sound disabled.
        if (vibrationEnabled && (requestedTrack == 2 || requestedTrack == 9)) {
            try {
                // 50 is the intensity and 400 the duration in milliseconds.
                DeviceControl.startVibra(50, 400);
            }
            catch(Exception e) {}
        }
    }

    /**
     * Stop the current track.
     */
    public static final void stopCurrentTrack() {
        if (soundEnabled) {
            try {
                if (currentTrack >=0) players[currentTrack].stop();
            }
            catch(Exception e) {e.printStackTrace();}
        }
    }
}
