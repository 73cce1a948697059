// Stand-in for the engine's sound player: keeps the assets folder of its sounds, plays nothing.
package rs.lib.sound;

import android.content.Context;

public class SoundPlayer {
    private final Context myContext;
    private final String myDir;

    public SoundPlayer(Context context, String dir) {
        myContext = context;
        myDir = dir;
    }
}
