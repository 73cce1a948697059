package yo.app;

import java.util.Locale;

import rs.lib.locale.Localizer;

/**
 * The languages the feature demos are shown in, each with its texts.
 */
public class Locales {
    /** A language and its demo texts by number: 0 the promo's place, 7 the autumn demo's place. */
    public static class Bundle {
        public final String id;
        private final String[] texts;

        Bundle(String id, String[] texts) {
            this.id = id;
            this.texts = texts;
        }

        public String get(int i) {
            return texts[i];
        }
    }

    private static final String[] EN_US = {"Oxford", null, null, null, null, null, null, "Vermont"};

    /** The demo texts of a language such as "en_us"; English for any other. */
    public static Bundle load(String id) {
        return new Bundle(id, EN_US);
    }

    /** Shows the app in the bundle's language. */
    public static void select(Bundle bundle) {
        String[] parts = bundle.id.split("_");
        Locale.setDefault(new Locale(parts[0], parts.length > 1 ? parts[1].toUpperCase(Locale.US) : ""));
        Localizer.onChange.dispatch(null);
    }
}
