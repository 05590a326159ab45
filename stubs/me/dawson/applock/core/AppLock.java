// Stand-in for the outside app-lock library (not available here): the passcode store, a SHA-256 hash in private prefs.
package me.dawson.applock.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AppLock {
    private final SharedPreferences prefs;

    AppLock(Context context) {
        prefs = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
    }

    /** Whether a passcode is set. */
    public boolean isPasscodeSet() {
        return prefs.contains("passcode");
    }

    public boolean check(String code) {
        return hash(code).equals(prefs.getString("passcode", null));
    }

    public void set(String code) {
        prefs.edit().putString("passcode", hash(code)).apply();
    }

    public void clear() {
        prefs.edit().remove("passcode").apply();
    }

    private static String hash(String code) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
