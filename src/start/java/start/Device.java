/*
 * Reads stubs/device.txt line by line, skips lines starting with '#', and splits the rest on '|'
 * into trimmed fields. An "apk" line copies target/resources.ap_ to the named path under external
 * storage. Any other line is a package whose fields are package name, label, "system" or not,
 * "disabled" or not, size in KiB and space-separated service names. Each such package gets an APK
 * file of that size, a PackageInfo installed into Robolectric's shadow package manager, an icon
 * and a launcher activity.
 */
package start;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;

import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: gives Robolectric's package manager the stand-in device of stubs/device.txt
 * (apps with APK files of their size, launchers, services, APK files on the external storage) and
 * runs the app's background tasks in order, as the start and the tests need.
 */
public class Device {

    public static void install(Context context) throws IOException {
        // AsyncTask background work runs inline on the submitting thread instead of a pool, so
        // tasks finish one after another in the order they were started.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        PackageManager pm = context.getPackageManager();
        ShadowPackageManager shadow = shadowOf(pm);
        // Package APK files go under the cache directory's device folder, apart from the external
        // storage used by apk lines.
        File root = new File(context.getCacheDir(), "device");
        for (String line : Files.readAllLines(Paths.get("stubs/device.txt"))) {
            if (line.startsWith("#"))
                continue;
            // Limit -1 keeps trailing empty fields, so "a|b|user|on|10|" still gives six fields
            // with f[5] empty, meaning no services.
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++)
                f[i] = f[i].trim();
            if (f[0].equals("apk")) {
                File apk = new File(Environment.getExternalStorageDirectory(), f[1]);
                apk.getParentFile().mkdirs();
                // Every apk entry gets the same bytes; REPLACE_EXISTING lets a second run
                // overwrite the file it left.
                Files.copy(Paths.get("target/resources.ap_"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            boolean system = f[2].equals("system");
            // For example, a system app labelled Cam lives at system/app/Cam/Cam.apk, a user app
            // p.q at data/app/p.q/base.apk.
            File apk = new File(root, system ? "system/app/" + f[1] + "/" + f[1] + ".apk" : "data/app/" + f[0] + "/base.apk");
            apk.getParentFile().mkdirs();
            try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
                // Sets the length without writing content; f[4] of 250 gives 250 * 1024 = 256000
                // bytes.
                file.setLength(Long.parseLong(f[4]) * 1024);
            }
            PackageInfo info = new PackageInfo();
            info.packageName = f[0];
            info.versionName = "1.0";
            info.versionCode = 1;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = f[0];
            info.applicationInfo.processName = f[0];
            info.applicationInfo.nonLocalizedLabel = f[1];
            info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
            // Both source paths point at the file just sized, so either one reports the same size.
            info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
            // Splitting an empty string would give one empty name, hence the explicit check.
            String[] services = f[5].isEmpty() ? new String[0] : f[5].split(" ");
            info.services = new ServiceInfo[services.length];
            for (int i = 0; i < services.length; i++) {
                info.services[i] = new ServiceInfo();
                info.services[i].name = services[i];
                info.services[i].packageName = f[0];
                info.services[i].applicationInfo = info.applicationInfo;
            }
            shadow.installPackage(info);
            // Gray icons go to system apps, green ones to the rest.
            shadow.setApplicationIcon(f[0], new ColorDrawable(system ? Color.GRAY : Color.rgb(0x43, 0xA0, 0x47)));
            // A MAIN/LAUNCHER filter on PACKAGE.MainActivity makes each package answer
            // launcher-intent queries.
            ComponentName launcher = new ComponentName(f[0], f[0] + ".MainActivity");
            shadow.addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadow.addIntentFilterForActivity(launcher, filter);
            // Only the exact word disabled in the fourth field disables the package; any other
            // value leaves it enabled.
            if (f[3].equals("disabled"))
                pm.setApplicationEnabledSetting(f[0], PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
    }
}
