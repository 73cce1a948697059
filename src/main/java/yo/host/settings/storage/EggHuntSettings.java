package yo.host.settings.storage;

import yo.lib.effects.eggHunt.EggHuntModel;

/**
 * The egg hunt's progress, stored with AppOptions.
 */
public class EggHuntSettings {
    public static void save(EggHuntModel model) {
        AppOptions.getMainThreadInstance().myPrefs.edit().putBoolean("eggHunt.welcomeSeen", model.welcomeSeen).apply();
    }
}
