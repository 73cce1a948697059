package yo.host;

import android.app.Application;

import rs.lib.LibContext;

import yo.host.settings.storage.AppOptions;

/**
 * The app process: sets up the engine's shared context before any screen runs.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LibContext.init(this);
        // Reads the stored options, such as the units, before anything shows them.
        AppOptions.getMainThreadInstance();
        Host.init(this);
    }
}
