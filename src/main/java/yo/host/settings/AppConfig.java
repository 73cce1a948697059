package yo.host.settings;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import rs.lib.LibContext;

import yo.host.settings.storage.AppOptions;
import yo.lib.AppConstants;
import yo.lib.landscapes.BuiltInLandscapes;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.ui.weather.WeatherIconPicker;

/**
 * The host's model (Host.getHostManager()): the app's locations, options, landscapes, purchases and
 * weather icon choice; and the build's edition. This build is the free edition.
 */
public class AppConfig {
    public enum Edition {FREE, UNLIMITED}

    public enum Store {GOOGLE, AMAZON, BETA}

    public static Edition edition = Edition.FREE;
    /** Automated runs: no welcome or promo screens. */
    public static boolean testMode = false;

    private final LocationManager myLocationManager;
    private final WeatherIconPicker myWeatherIconPicker = new WeatherIconPicker();
    private final PurchaseManager myPurchaseManager = new PurchaseManager();
    private final LandscapeManager myLandscapeManager = new LandscapeManager();

    public AppConfig(Context context) {
        myLocationManager = new LocationManager(context);
        myLocationManager.setGeoLocationMonitor(new HostGeoLocationMonitor());
        getOptions().setLocationManager(myLocationManager);
    }

    public static boolean isFreeEdition() {
        return edition == Edition.FREE;
    }

    /** The crash reporter's app id; the reporter is retired, so there is none. */
    public static String getLicenseKey() {
        return "";
    }

    /** The store page of this app. */
    public static String getMarketUrl() {
        return "market://details?id=" + LibContext.getInstance().getContext().getPackageName();
    }

    /** Deletes the imported photo of a "picture.FILE" landscape. */
    public static void deletePicture(String id) {
        String name = id.substring(LandscapeInfo.PICTURE_ID_PREFIX.length());
        new File(Environment.getExternalStorageDirectory(), AppConstants.storageDirName + "/" + name).delete();
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    public WeatherIconPicker getWeatherIconPicker() {
        return myWeatherIconPicker;
    }

    public AppOptions getOptions() {
        return AppOptions.getMainThreadInstance();
    }

    public PurchaseManager getPurchases() {
        return myPurchaseManager;
    }

    public LandscapeManager getLandscapeManager() {
        return myLandscapeManager;
    }

    /** The landscape chosen for a location (ID_HOME for home), else the first built-in one. */
    public String getLandscapeForLocation(String locationId) {
        LocationInfo info = LocationInfoCollection.geti().get(myLocationManager.resolveId(locationId));
        String landscape = info == null ? null : info.getLandscapeString();
        return landscape != null ? landscape : BuiltInLandscapes.names[0];
    }
}
