/*
 * Service state helpers: one reads whether a single service component is enabled, taking any
 * override into account, the other lists packages that currently have running services.
 */
package app.utility;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class RunningServiceUtils {

    public static boolean isServiceEnabled(Context context, String packageName, String className) {
        PackageManager pm = context.getPackageManager();
        ComponentName component = new ComponentName(packageName, className);
        try {
            int state = pm.getComponentEnabledSetting(component);
            // DEFAULT means no override, so the manifest value decides, and
            // MATCH_DISABLED_COMPONENTS lets a service disabled there still be found; ENABLED
            // gives true, every other state false, as does a missing component through the catch.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                return pm.getServiceInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Packages with at least one running service, each once
    public static ArrayList<String> getRunningServicePackages(Context context) {
        ArrayList<String> packages = new ArrayList<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On newer Android releases the platform limits this list to the caller's own services.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            String packageName = info.service.getPackageName();
            // Keeps the first-seen order; each contains call scans the list.
            if (!packages.contains(packageName))
                packages.add(packageName);
        }
        return packages;
    }
}
