// Stand-in for the engine's localizer: no translation files exist, so each key is its own text.
package rs.lib.locale;

public class Localizer {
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
