// Stand-in for Firebase's heartbeat storage (outside library, not available here): the day (UTC) each
// heartbeat was last due, kept in SharedPreferences.
package com.google.firebase.m;

import android.content.Context;
import android.content.SharedPreferences;

public class g_2 {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final SharedPreferences prefs;

    private g_2(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static g_2 a(Context context) {
        return new g_2(context.getSharedPreferences("firebase-heartbeat", Context.MODE_PRIVATE));
    }

    public boolean d(String tag, long time) {
        return due("sdk:" + tag, time);
    }

    public boolean c(long time) {
        return due("global", time);
    }

    // Due when the stored day differs from time's day; a due beat stores time's day.
    private synchronized boolean due(String key, long time) {
        long day = time / DAY;
        if (prefs.getLong(key, -1) == day) {
            return false;
        }
        prefs.edit().putLong(key, day).apply();
        return true;
    }
}
