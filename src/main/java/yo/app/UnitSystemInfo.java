package yo.app;

import rs.lib.locale.Localizer;
import rs.lib.unit.UnitManager;

/**
 * The unit systems a user can choose, with the Localizer keys of their names.
 */
public class UnitSystemInfo {
    public static final String[] ids = {"metric", "imperial", "custom"};
    public static final String[] names = {"Metric", "Imperial", "Custom"};

    /** The localized name of the current unit system, e.g. "Imperial". */
    public static String getDescription() {
        String id = UnitManager.getInstance().getCurrentUnitSystem().getId();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(id)) return Localizer.get(names[i]);
        }
        return id;
    }
}
