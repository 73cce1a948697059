package yo.host;

import android.app.Application;

import rs.lib.LibContext;

/**
 * The app process: sets up the engine's shared context before any screen runs.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LibContext.init(this);
    }
}
