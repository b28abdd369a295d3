/**
 * The game's eight sound tracks, of which one plays at a time. Track 0 is the menu music and
 * loops; the others are sounds that play once.
 */
final class MusicManager {
    String[] trackNames = {"/s0.mid", "/s1.mid", "/s2.mid", "/s3.mid", "/s4.mid", "/s5.mid", "/s6.mid", "/s7.mid"};
    /**
     * Entries may be null; playTrack and stopAll skip them.
     */
    AudioPlayer[] tracks = new AudioPlayer[trackNames.length];

    /**
     * Stops whatever plays and starts the track. A missing track (no MMAPI) is ignored, and so is
     * a track that is already playing, since the menu asks for its music on every tick.
     */
    void playTrack(AudioPlayer track) {
        if (null == track || track.isPlaying()) {
            return;
        }
        stopAll();
        // Only the menu track, compared by identity with tracks[0], loops.
        track.start(track == tracks[0]);
    }

    void stopAll() {
        for (int i = 0; i < tracks.length; i++) {
            if (null != tracks[i]) {
                tracks[i].stop();
            }
        }
    }
}
