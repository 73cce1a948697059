// Stand-in for the engine's bitmap manager singleton (only its set-up is called).
package rs.lib.bitmap;

import android.content.Context;

public class BitmapManager {
    private static BitmapManager ourInstance;
    private final Context myContext;

    private BitmapManager(Context context) {
        myContext = context;
    }

    /** Null until init() has run. */
    public static BitmapManager getInstance() {
        return ourInstance;
    }

    public static void init(Context context) {
        ourInstance = new BitmapManager(context);
    }
}
