// Stand-in for the engine's localizer: no translation files exist, so each key is its own text.
package rs.lib.locale;

public class Localizer {
    /** Dispatched when the language changes. */
    public static final rs.lib.event.Signal onChange = new rs.lib.event.Signal();
    /** Whether the language is written right to left. */
    public static boolean isRtl;

    /** The device's language and country, e.g. "en_us". */
    public static String getLanguage() {
        return java.util.Locale.getDefault().toString().toLowerCase(java.util.Locale.US);
    }

    /** The language part alone, e.g. "en" for "en_us". */
    public static String normalizeLanguage(String language) {
        return language.split("[_-]")[0].toLowerCase(java.util.Locale.US);
    }

    public static String get(String key) {
        return key;
    }

    /** Translates the pattern and puts args[i] in place of each {i}. */
    public static String format(String pattern, String... args) {
        String s = get(pattern);
        for (int i = 0; i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
