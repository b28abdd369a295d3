import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound resource behind an MMAPI Player. A missing file, an unknown format or a machine
 * without an audio device leaves it silent: every failure is caught, and the game plays on.
 */
final class AudioPlayer {
    /**
     * Stays null when the resource is missing or any creation step throws, and every method below
     * copes with that.
     */
    private Player player;

    AudioPlayer(String name) {
        try {
            InputStream stream = getClass().getResourceAsStream(name);
            if (null != stream) {
                // Realized and prefetched here so that start() has nothing left to load; the
                // resource is always treated as MIDI, whatever its name.
                player = Manager.createPlayer(stream, "audio/midi");
                player.realize();
                player.prefetch();
            }
        } catch (Throwable e) {
            // A player half built when the failure came is dropped, so isPlaying reports false for
            // it.
            player = null;
        }
    }

    void setVolume(int percent) {
        try {
            // With no player this throws, and the catch turns the call into a no-op.
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (null != volume) {
                volume.setLevel(percent);
            }
        } catch (Throwable e) {
            // no player or no volume control: nothing to set
        }
    }

    boolean isPlaying() {
        // The null test comes first because a failed construction leaves no player.
        return null != player && Player.STARTED == player.getState();
    }

    void start(boolean loop) {
        try {
            // A loop count of -1 repeats without end; 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Throwable e) {
            // silent when the sound cannot be played
        }
    }

    void stop() {
        try {
            if (isPlaying()) {
                player.stop();
            }
        } catch (Throwable e) {
            // already stopped or closed
        }
    }
}
