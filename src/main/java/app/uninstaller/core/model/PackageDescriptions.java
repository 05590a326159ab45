/*
 * Fixed lookup table from exact package name to a one-line description, filled once when the class
 * loads and only read afterwards.
 */
package app.uninstaller.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Short descriptions of a few well-known packages for the details dialog; null for the rest.
 */
public class PackageDescriptions {
    private static final Map<String, String> DESCRIPTIONS = new HashMap<>();

    static {
        DESCRIPTIONS.put("com.android.chrome", "Google Chrome web browser.");
        DESCRIPTIONS.put("com.android.vending", "Google Play Store: installs and updates apps. Removing it stops app updates.");
        DESCRIPTIONS.put("com.google.android.gms", "Google Play services: used by many apps for sign-in, maps and notifications. Do not remove.");
        DESCRIPTIONS.put("com.android.systemui", "System UI: status bar, notifications and navigation. Do not remove.");
        DESCRIPTIONS.put("com.android.settings", "The system Settings app. Do not remove.");
        DESCRIPTIONS.put("com.android.phone", "Phone and mobile network services. Do not remove.");
        DESCRIPTIONS.put("com.google.android.youtube", "YouTube video app. Safe to remove.");
        DESCRIPTIONS.put("com.android.email", "The stock email app. Safe to remove if another mail app is used.");
    }

    /**
     * Matches the full package name exactly and case-sensitively; an unlisted name, or null, gives
     * null, since HashMap accepts a null key and finds no entry for it.
     */
    public static String getDescription(String packageName) {
        return DESCRIPTIONS.get(packageName);
    }
}
