/*
 * File helpers for the lists and backups: sizes in MB, a depth-limited APK scan, backup file names
 * built from settings, APK copies into the backup folder and removal of system APKs through a root
 * shell. The backup folder path and name parts are read from AppPrefs at each call, so settings
 * changes apply at once. Outcomes the user should see are reported by toasts posted to the main
 * thread, since backups and removals may run on a background task.
 */
package app.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torvedor.rootuninstaller.config.ShellUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.root.shell.RootShell;
import app.uninstaller.core.model.AppInfo;
import app.uninstaller.core.model.AppPrefs;

public class FileUtils {
    // Folders deeper than this under a storage root are not scanned for APK files
    private static final int MAX_SCAN_DEPTH = 6;

    // The backup folder of the settings, with the default SettingActivity's open button uses
    public static File getBackupFolder(Context context) {
        // The stored setting wins; only when it is absent is the default folder under primary
        // external storage used.
        return new File(AppPrefs.getInstance(context).getString("setting_backup_folder_path",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Root_Uninstaller_Backup"));
    }

    // Size in MB; 0 for a missing file
    public static double getFileSize(File file) {
        // Example: 5,242,880 bytes divided by 1,048,576 gives 5.0.
        return file == null ? 0 : file.length() / (1024.0 * 1024.0);
    }

    public static double getPathSize(String path) {
        return path == null ? 0 : getFileSize(new File(path));
    }

    /**
     * With depth 0 at a storage root, folders six levels down are still listed and the seventh
     * level returns an empty list.
     */
    public static ArrayList<File> listApkFiles(File dir, int depth) {
        ArrayList<File> apks = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null || depth > MAX_SCAN_DEPTH)
            return apks;
        for (File file : files) {
            if (file.isDirectory()) {
                // Hidden and unreadable folders are not entered; hidden APK files still count.
                if (!file.isHidden() && file.canRead())
                    apks.addAll(listApkFiles(file, depth + 1));
            } else if (file.getName().toLowerCase().endsWith(".apk")) {
                apks.add(file);
            }
        }
        return apks;
    }

    // Name parts chosen in the settings joined with "_", e.g. "MyApp_1.0.4.apk"
    public static String getBackupFileName(Context context, AppInfo app) {
        AppPrefs prefs = AppPrefs.getInstance(context);
        // Version data is looked up only for installed packages whose version name is missing, and
        // the lookup fills the AppInfo itself.
        if (app.getFile() == null && app.getVersionName() == null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                app.setVersionName(info.versionName);
                app.setVersionCode(info.versionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String name = "";
        if (prefs.getBoolean("setting_backup_filename_has_appname", true))
            name += app.getName() + "_";
        if (prefs.getBoolean("setting_backup_filename_has_packagename", false))
            name += app.getPackageName() + "_";
        if (prefs.getBoolean("setting_backup_filename_has_versionname", true))
            name += app.getVersionName() + "_";
        // APK files use the code read from the archive, installed apps the installed one.
        if (prefs.getBoolean("setting_backup_filename_has_versioncode", false))
            name += (app.getFile() != null ? app.getArchiveVersionCode() : app.getVersionCode()) + "_";
        // Drops the trailing underscore; with every part switched off the name is just ".apk".
        if (name.length() > 0)
            name = name.substring(0, name.length() - 1);
        // A separator in an app name would create a folder, so "A/B" becomes "A_B"; with all parts
        // on a name looks like "Notes_org.example.notes_2.1_21.apk".
        return name.replace(File.separatorChar, '_') + ".apk";
    }

    public static void backupApk(Context context, AppInfo app, boolean showToast) {
        File target = null;
        try {
            // An APK entry is copied from its file; an installed app from its public source dir,
            // falling back to the source dir.
            File source = app.getFile() != null ? app.getFile()
                    : new File(app.getPublicSourceDir() != null ? app.getPublicSourceDir() : app.getSourceDir());
            File folder = getBackupFolder(context);
            folder.mkdirs();
            target = new File(folder, getBackupFileName(context, app));
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream, which ends the loop; try-with-resources closes
                // both streams even when a write fails.
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing target turns the toast into the failure message.
            target = null;
        }
        if (showToast)
            toast(context, target != null ? "Backup saved to " + target.getAbsolutePath() : "Backup failed");
    }

    // Removes a system app's APK through root, with /system remounted read-write meanwhile
    public static void uninstallSystemApk(Context context, String apkPath) {
        boolean removed = false;
        try {
            // Nothing is removed when the rw remount fails, and that also ends in the failure
            // toast.
            if (RootShell.remount("/system", "rw")) {
                ShellUtils.runRootCommand("rm -f " + ShellUtils.quoteShellArg(apkPath));
                // Success is judged by looking for the file afterwards, since the command's output
                // is not checked.
                removed = !new File(apkPath).exists();
                RootShell.remount("/system", "ro");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!removed)
            toast(context, "Could not remove " + apkPath);
    }

    // Callers may be on a background task, so the toast goes through the main thread
    private static void toast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
