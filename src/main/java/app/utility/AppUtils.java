/*
 * Static helpers used across screens. They save and load app lists as Java-serialised objects in
 * app-private storage, open store and feedback-mail intents, and keep a theme index in default
 * shared preferences. Other helpers look up installed packages, load icons, and set up
 * interstitial ads. The icon and ad helpers log failures and return null, while loadObject and
 * saveObjectList pass IO and class errors to the caller. The interstitial flow chains:
 * loadInterstitialAd requests the first ad, and each close requests the next through requestAd
 * before it starts the activity chosen by position.
 */
package app.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.torvedor.rootuninstaller.R;
import com.torvedor.rootuninstaller.activity.MainActivity;
import com.torvedor.rootuninstaller.activity.ServicesListActivity;
import app.uninstaller.core.model.AppInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    /**
     * Reads back one object written by saveObjectList, and the caller must cast it. A missing file
     * raises IOException and an unknown class raises ClassNotFoundException. Try-with-resources
     * closes both streams.
     */
    public static Object loadObject(Context context, String filename)
            throws IOException, ClassNotFoundException {
        try (FileInputStream fileInputStream = context.openFileInput(filename);
             ObjectInputStream input = new ObjectInputStream(fileInputStream)) {
            return input.readObject();
        }
    }

    /**
     * Overwrites the named file with the whole list as a single serialised object. Every element
     * must be Serializable, or writeObject throws NotSerializableException.
     */
    public static void saveObjectList(Context context, String filename,
                                      ArrayList<AppInfo> apps) throws IOException {
        FileOutputStream fileOutputStream = context.openFileOutput(
                filename, Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fileOutputStream);
        os.writeObject(apps);
        // Closing the object stream flushes its buffered bytes into the file stream.
        os.close();
        fileOutputStream.close();
    }

    /**
     * Tries the Play Store app's market URI first, and falls back to the web page only if that
     * activity cannot be started.
     */
    public static void openDeveloperPage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://apps/dev?id=DEVELOPER_ID"));
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                context.startActivity(intent);
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }
    }

    public static void sendFeedbackEmail(Context context) {
        String[] TO = {"feedback@mail.example"};
        String[] CC = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The bare mailto: data limits ACTION_SENDTO handlers to email apps, and the chooser lets
        // the user pick one of them.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                "Root Uninstaller (1.0.8) - Feedback");
        emailIntent
                .putExtra(
                        Intent.EXTRA_TEXT,
                        "Hi apps/dev?id=DEVELOPER_ID,\n\nI need your "
                                + "support!");
        try {
            context.startActivity(Intent.createChooser(emailIntent,
                    "Send email..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context,
                    "There is no email client installed.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static int getThemeSelection(Context context) {
        // Returns 2 when no theme has been stored yet. setThemeSelection writes the same key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "theme_selection", 2);
    }

    public static void setThemeSelection(Context context, int value) {
        // apply() writes the preference in the background without blocking the caller.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("theme_selection", value).apply();
    }

    @SuppressLint("WrongConstant")
    public static ApplicationInfo findInstalledApp(PackageManager pm, String packageName) {
        List<ApplicationInfo> applicationInfos;
        try {
            // MATCH_UNINSTALLED_PACKAGES also lists packages that were removed but kept their
            // data, and MATCH_DISABLED_COMPONENTS widens the query further.
            applicationInfos = pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (Exception e) {
            // Fall back to a plain query if the extended flags are rejected
            applicationInfos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        }
        if (applicationInfos != null) {
            for (ApplicationInfo applicationInfo : applicationInfos) {
                if (applicationInfo.packageName.equalsIgnoreCase(packageName)) {
                    return applicationInfo;
                }
            }
        }
        return null;
    }

    /**
     * Loads the icon of an APK file that need not be installed, and returns null if the archive
     * cannot be parsed.
     */
    public static Drawable getApkIcon(PackageManager pm,
                                      String filePath) {
        try {
            PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, 0);
            if (packageInfo != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // Pointing both source paths at the archive lets loadIcon read the icon from
                    // the file itself.
                    packageInfo.applicationInfo.sourceDir = filePath;
                    packageInfo.applicationInfo.publicSourceDir = filePath;
                }
                return packageInfo.applicationInfo.loadIcon(pm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the package is not installed or the lookup otherwise fails.
     */
    public static Drawable getAppIcon(PackageManager pm, String packageName) {
        try {
            return pm.getApplicationIcon(packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates an interstitial bound to the activity and starts loading it. Once the user closes
     * the ad, the app opens MainActivity for position 0 or ServicesListActivity for position 1.
     */
    public static InterstitialAd loadInterstitialAd(final Activity activity, final int position) {
        try {
            final InterstitialAd interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(activity.getResources().getString(R.string.interstitial_ad_unit_id));

            // Set an AdListener.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    requestAd(interstitialAd);
                    launchTargetActivity();
                }

                public void launchTargetActivity() {
                    Intent intent = null;

                    if (position == 0) {
                        intent = new Intent(activity, MainActivity.class);
                    } else if (position == 1) {
                        intent = new Intent(activity, ServicesListActivity.class);
                    }

                    // CLEAR_TOP finishes any activities above an existing instance of the target
                    // instead of stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            });
            requestAd(interstitialAd);
            return interstitialAd;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing while an ad is already loaded, so repeated calls don't start duplicate loads.
     * The listed devices receive test ads.
     */
    private static void requestAd(InterstitialAd interstitialAd) {
        if (!interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("3D81C12552B80067")
                    .addTestDevice("3FE8F5A93EB1E4E3").addTestDevice("3F0A3AF7841965E3").addTestDevice("3C96C6EBB2F02D2B").build();
            interstitialAd.loadAd(adRequest);
        }
    }
}
