/*
 * Keeps one shared MIDI Player, plus the song path and loop count needed to restart it after
 * muting. play stops any current player, records the song and, if the volume is above zero,
 * creates, realizes, prefetches and starts a new player at that volume. stop releases and closes
 * the player and forgets the path, but setVolume(0) restores the path afterwards so a later
 * non-zero volume can replay the song. Exceptions from the media API are caught and ignored, so a
 * failed load simply leaves no music playing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * MusicPlayer.java
 *
 * Singleton audio helper that manages one MIDI Player and its volume control.
 */
public final class MusicPlayer {
    /**
     * Created on first use by getInstance.
     */
    private static MusicPlayer instance;
    private Player player;
    private VolumeControl volumeControl;
    /**
     * 0 means muted; any other value is passed to VolumeControl.setLevel.
     */
    int volume = 100;
    private String songPath;
    private int loopCount;

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    /**
     * For example, setVolume(0) followed by setVolume(60) stops the song but keeps its path, then
     * finds no volume control while muted and replays it from the start with the saved loop count.
     * While a player exists, only its level changes.
     */
    public final void setVolume(int level) {
        if (level != 0) {
            boolean wasMuted = this.volume == 0;
            this.volume = level;
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(level);
                return;
            }

            if (wasMuted && this.songPath != null) {
                this.play(this.songPath, this.loopCount);
                return;
            }
        } else {
            // keep the song so it can resume when the volume is raised again
            String path = this.songPath;
            this.volume = 0;
            this.stop();
            this.songPath = path;
        }
    }

    public final void play(String path, int loops) {
        if (this.player != null) {
            this.stop();
        }

        this.songPath = path;
        this.loopCount = loops;
        if (this.volume > 0) {
            try {
                // Nothing is created while muted, but the path and loop count are still kept for a
                // later resume.
                this.player = Manager.createPlayer(GameCanvas.openResource(getClass(), this.songPath), "audio/midi");
                // A newly created player is normally unrealized, and these checks take it through
                // realize and then prefetch before it starts.
                if (this.player.getState() == Player.UNREALIZED) {
                    this.player.realize();
                }

                if (this.player.getState() == Player.REALIZED) {
                    this.player.prefetch();
                }

                this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
                this.volumeControl.setLevel(this.volume);
                this.player.setLoopCount(this.loopCount);
                this.player.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A started player is stopped first, a prefetched one releases its resources, and then it is
     * closed; the path is cleared even if one of these steps throws.
     */
    public final void stop() {
        try {
            if (this.player != null) {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }

                if (this.player.getState() == Player.PREFETCHED) {
                    this.player.deallocate();
                }

                this.player.close();
                this.player = null;
                this.volumeControl = null;
            }
        } catch (Exception e) {
        }

        this.songPath = null;
    }
}
