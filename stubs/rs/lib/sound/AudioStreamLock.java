// Stand-in for the engine's audio stream lock: keeps a sound player on one stream until released.
package rs.lib.sound;

public class AudioStreamLock {
    private final SoundPlayer myPlayer;
    private final int myOldStream;

    public AudioStreamLock(SoundPlayer player, int stream) {
        myPlayer = player;
        myOldStream = player.stream;
        player.stream = stream;
    }

    public void release() {
        myPlayer.stream = myOldStream;
    }
}
