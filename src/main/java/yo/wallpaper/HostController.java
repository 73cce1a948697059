package yo.wallpaper;

import rs.lib.Log2;

import yo.host.ui.HostSessionSetup;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * The host's side of a wallpaper engine: gives the session setup its wait screen, hides that
 * screen once loaded, and holds the weather updates while the wallpaper is out of sight.
 */
public class HostController {
    /** Fills a session setup with the wallpaper's parts. */
    public static class SetupProcessor {
        public void process(HostSessionSetup setup) {
            setup.setWaitScreen(new WaitScreen());
        }
    }

    private final Wallpaper.WallpaperEngine myEngine;
    private SetupProcessor mySetupProcessor;
    private volatile boolean myIsLoaded;

    public HostController(Wallpaper.WallpaperEngine engine) {
        myEngine = engine;
    }

    public void create() {
        mySetupProcessor = new SetupProcessor();
    }

    public SetupProcessor getSetupProcessor() {
        return mySetupProcessor;
    }

    /** The engine has put its views on the stage; the host adds nothing to them. */
    public void onStageCreated() {
    }

    public void onLoaded() {
        myIsLoaded = true;
        myEngine.getStageHolder().waitScreen.setVisible(false);
        if (myEngine.isPaused()) setAutoUpdate(false);
    }

    public void onPause() {
        if (myIsLoaded) setAutoUpdate(false);
    }

    public void onResume() {
        if (myIsLoaded) setAutoUpdate(true);
    }

    private void setAutoUpdate(boolean enabled) {
        if (Log2.autoUpdateDisabled) return;
        LocationWeather weather = myEngine.getSettingsModel().getLocation().weather;
        weather.current.setAutoUpdate(enabled);
        weather.forecast.setAutoUpdate(enabled);
    }

    public void dispose() {
        myIsLoaded = false;
        mySetupProcessor = null;
    }
}
