package android.os;

/**
 * Stand-in for the phone vendor's system property additions, which are not part of Android's own
 * classes. It reads Android's system properties, so a run or a test sets them as on a phone.
 */
public class SemSystemProperties {
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }

    public static String getCountryIso() {
        return SystemProperties.get("ro.csc.countryiso_code", "");
    }
}
