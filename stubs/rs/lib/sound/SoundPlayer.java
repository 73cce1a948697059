// Stand-in for the engine's sound player: keeps the assets folder of its sounds, plays nothing.
package rs.lib.sound;

import android.content.Context;
import android.media.AudioManager;

public class SoundPlayer {
    private final Context myContext;
    private final String myDir;
    /** The stream its sounds go to; an AudioStreamLock holds it on another stream. */
    public int stream = AudioManager.STREAM_MUSIC;
    private float myVolume = 1;

    public SoundPlayer(Context context, String dir) {
        myContext = context;
        myDir = dir;
    }

    /** The volume of its sounds, 0 to 1. */
    public void setVolume(float volume) {
        myVolume = volume;
    }

    /** Nothing is played, so nothing is held. */
    public void dispose() {
    }

    public AudioManager getAudioManager() {
        return (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
    }
}
