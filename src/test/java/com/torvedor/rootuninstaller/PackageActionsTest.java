/*
 * Drives the package details dialog and the batch actions of MainActivity on a TestDevice, whose
 * shell tools (pm, su, mount, busybox, rm) are scripts in device.bin that each test can replace
 * through device.tool. pm and mount write their arguments to pm.log, and device.pmLog() reads it
 * back, so assertions compare the exact commands the app ran, in order. details() opens a tab's
 * row by its name and returns the latest dialog; tap, text and click act on that dialog's views
 * and buttons. One test moves AsyncTask work onto a worker thread so that a refresh can run while
 * a batch is in progress.
 */
package com.torvedor.rootuninstaller;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.torvedor.rootuninstaller.activity.MainActivity;
import com.torvedor.rootuninstaller.config.ShellUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.uninstaller.core.model.AppInfo;
import app.uninstaller.core.model.AppPrefs;
import app.utility.FileUtils;
import testing.TestDevice;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackageActionsTest {
    private TestDevice device;
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        prefs = AppPrefs.getInstance(device.app);
        // mount writes to the same pm.log, so remounts appear in order among the pm commands; rm
        // runs /bin/rm, so deleted APK files are really gone.
        device.tool("mount", "echo \"mount $@\" >> " + new File(device.bin, "pm.log"));
        device.tool("rm", "exec /bin/rm \"$@\"");
    }

    /**
     * Tab 0 is the user list, tab 1 the system list and any other value the search list.
     */
    private static AlertDialog details(int tab, String name) {
        ListView list = (tab == 0 ? MainActivity.installedFragment : tab == 1 ? MainActivity.systemFragment
                : MainActivity.searchFragment).getView().findViewById(R.id.listview);
        // Clicks every row whose name matches; the latest dialog is returned even when no row
        // matched, so it may be an older one.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((AppInfo) list.getAdapter().getItem(i)).getName()))
                list.performItemClick(null, i, i);
        TestDevice.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tap(AlertDialog d, int id) {
        d.findViewById(id).performClick();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the press so the work it queued has finished before the test goes on.
     */
    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        TestDevice.idle();
    }

    @Test
    public void detailsDialogShowsThePackageAndCopiesTexts() throws Exception {
        PackageManager pm = device.app.getPackageManager();
        PackageStats stats = new PackageStats("com.android.chrome");
        // Registers 5 MiB of data for Chrome, which the system details show as "5.00 MB".
        stats.dataSize = 5 * 1024 * 1024;
        shadowOf(pm).addPackage(pm.getPackageInfo("com.android.chrome", 0), stats);
        MainActivity main = device.startMain();
        AlertDialog d = details(0, "Notes");
        // The fields are joined with " | " so one assertion covers them all; Notes' 2.34 MB is
        // 2400 KB divided by 1024, which matches the backup size checked in the backup test.
        assertEquals("com.example.notes | 1 | 2.34 MB | No | Installed package | " + main.getString(R.string.google_it_for_information),
                text(d, R.id.dt_package_name) + " | " + text(d, R.id.dt_package_version_code) + " | " + text(d, R.id.dt_package_size)
                        + " | " + text(d, R.id.dt_package_version_is_running) + " | " + text(d, R.id.dt_package_type)
                        + " | " + text(d, R.id.dt_package_description));
        assertTrue(text(d, R.id.dt_package_path).endsWith("/data/app/com.example.notes/base.apk"));
        assertTrue(((CheckBox) d.findViewById(R.id.auto_backup_cb)).isChecked());
        // No stats are registered for Notes, so its data size row is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.dt_package_data_size_ll_wrapper).getVisibility());
        // Tapping the package name copies it to the clipboard.
        tap(d, R.id.dt_package_name);
        assertEquals("com.example.notes", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        d = details(1, "Chrome");
        assertEquals("System package | Google Chrome web browser. | 5.00 MB", text(d, R.id.dt_package_type) + " | "
                + text(d, R.id.dt_package_description) + " | " + text(d, R.id.dt_package_data_size));
        // Chrome's cache size is left at 0 in the stats, and its row is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.dt_package_cache_size_ll_wrapper).getVisibility());
    }

    @Test
    public void enableDisableShowsTheIntroductionUntilDontShowAgain() throws Exception {
        MainActivity main = device.startMain();
        tap(details(0, "Notes"), R.id.enable_disable_button);
        // The first use shows the introduction, and its positive button runs pm disable-user.
        click(TestDevice.dialog("Enable / Disable"), BUTTON_POSITIVE);
        assertEquals("disable-user com.example.notes\n", device.pmLog());
        assertEquals("Package disabled", ShadowToast.getTextOfLatestToast());

        tap(details(0, "Chess"), R.id.enable_disable_button);
        // The neutral button stores the introduction flag as false. The next tap on the already
        // disabled Chess goes straight to pm enable.
        click(TestDevice.dialog("Enable / Disable"), BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("enable_disable_introduction", true));
        tap(details(0, "Chess"), R.id.enable_disable_button);
        assertTrue(device.pmLog().endsWith("\nenable com.example.chess\n"));

        // su now fails, and a fresh MainActivity must show "Root required" instead of running pm.
        device.tool("su", "exit 1");
        main = device.startMain();
        tap(details(0, "Chess"), R.id.enable_disable_button);
        assertNotNull(TestDevice.dialog("Root required"));
    }

    @Test
    public void launchSettingsPageAndGoogleIt() {
        MainActivity main = device.startMain();
        // Clears the activities started earlier so each getNextStartedActivity call returns the
        // one started by the tap before it.
        shadowOf(main).clearNextStartedActivities();
        AlertDialog d = details(0, "Weather");
        tap(d, R.id.launch_package_button);
        assertEquals("com.example.weather.MainActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(d, R.id.detail_package_button);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.example.weather", settings.getAction() + " " + settings.getData());
        tap(d, R.id.google_it_button);
        // The search query is "What is", then the label, the package and "Android".
        assertEquals("What is Weather com.example.weather Android", shadowOf(main).getNextStartedActivity().getStringExtra("query"));
    }

    @Test
    public void backupCopiesTheApkNamedByTheSettings() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "backups");
        // The backup folder comes from the settings and is created when MainActivity starts.
        prefs.putString("setting_backup_folder_path", folder.getPath());
        MainActivity main = device.startMain();
        assertTrue(folder.isDirectory());
        tap(details(0, "Notes"), R.id.backup_button);
        TestDevice.idle();
        // The default backup name is the label and version name, and the copy has the APK's full
        // 2400 KB.
        File backup = new File(folder, "Notes_1.0.apk");
        assertEquals(2400 * 1024, backup.length());
        assertEquals("Backup saved to " + backup.getPath(), ShadowToast.getTextOfLatestToast());

        AppInfo app = MainActivity.installedApps.get(0);
        // Adding the package and version code gives label_package_versionName_versionCode;
        // dropping the label and version name then leaves package_versionCode.
        prefs.putBoolean("setting_backup_filename_has_packagename", true);
        prefs.putBoolean("setting_backup_filename_has_versioncode", true);
        assertEquals("Chess_com.example.chess_1.0_1.apk", FileUtils.getBackupFileName(main, app));
        prefs.putBoolean("setting_backup_filename_has_appname", false);
        prefs.putBoolean("setting_backup_filename_has_versionname", false);
        assertEquals("com.example.chess_1.apk", FileUtils.getBackupFileName(main, app));
    }

    @Test
    public void convertGoesThroughWarningBusyboxAndTheMove() throws Exception {
        MainActivity main = device.startMain();
        shadowOf(main).clearNextStartedActivities();
        tap(details(0, "Notes"), R.id.move_to_system_package_button);
        AlertDialog warning = TestDevice.dialog("Convert app");
        ((CheckBox) warning.findViewById(R.id.dont_show_cb)).setChecked(true);
        click(warning, BUTTON_POSITIVE);
        // Without a busybox tool, the positive button opens the store page for BusyBox.
        click(TestDevice.dialog("Busybox is missing"), BUTTON_POSITIVE);
        assertEquals("market://details?id=stericson.busybox", shadowOf(main).getNextStartedActivity().getDataString());

        File log = new File(device.bin, "busybox.log");
        // Called with no arguments, the script prints a banner so busybox is found; with arguments
        // it appends them to busybox.log, so copies are logged but never made.
        device.tool("busybox", "[ $# = 0 ] && echo 'BusyBox v1.36 multi-call binary' || echo \"$@\" >> " + log);
        tap(details(0, "Notes"), R.id.move_to_system_package_button);
        click(TestDevice.dialog("Convert"), BUTTON_POSITIVE);
        // The cp is only logged, so the app reports the move of Notes as failed.
        assertEquals("Notes could not be moved", shadowOf(TestDevice.dialog("Error")).getMessage());
        tap(details(1, "Chrome"), R.id.move_to_system_package_button);
        click(TestDevice.dialog("Convert"), BUTTON_POSITIVE);
        // Each conversion kills the package and then copies it: a user app goes to
        // /system/priv-app and a system app to /data/app, both named after the label.
        assertEquals("killall com.example.notes\ncp " + MainActivity.installedApps.get(1).getSourceDir() + " /system/priv-app/Notes.apk\n"
                + "killall com.android.chrome\ncp " + MainActivity.systemApps.get(0).getSourceDir() + " /data/app/Chrome.apk\n",
                new String(java.nio.file.Files.readAllBytes(log.toPath())));
        // A system app's generic base.apk takes the label's name
        ApplicationInfo chrome = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo("com.android.chrome").applicationInfo;
        chrome.sourceDir = new File(new File(chrome.sourceDir).getParent(), "base.apk").getPath();
        new File(chrome.sourceDir).createNewFile();
        tap(details(1, "Chrome"), R.id.move_to_system_package_button);
        click(TestDevice.dialog("Convert"), BUTTON_POSITIVE);
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).endsWith("cp " + chrome.sourceDir + " /data/app/Chrome.apk\n"));

        // When mount fails, the conversion stops with a remount error.
        device.tool("mount", "exit 1");
        tap(details(0, "Notes"), R.id.move_to_system_package_button);
        click(TestDevice.dialog("Convert"), BUTTON_POSITIVE);
        assertEquals("Could not remount /system", shadowOf(TestDevice.dialog("Error")).getMessage());
    }

    @Test
    public void clearDataOfOneAppAndOfTheSelectedApps() throws Exception {
        MainActivity main = device.startMain();
        // The details dialog's negative button clears the app's data through pm clear.
        click(details(0, "Notes"), BUTTON_NEGATIVE);
        assertEquals("clear com.example.notes\n", device.pmLog());
        assertEquals("Data cleared", ShadowToast.getTextOfLatestToast());

        // One app is selected in each list, and the menu's clear covers both: 2/2.
        MainActivity.installedApps.get(0).setSelected(true);
        MainActivity.systemApps.get(0).setSelected(true);
        shadowOf(main).clickMenuItem(R.id.menu_clear_app_data);
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertEquals("Clear Data Successful of 2/2 package(s)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallBranches() throws Exception {
        MainActivity main = device.startMain();
        click(details(0, "Notes"), BUTTON_POSITIVE);
        // Auto-backup is ticked by default, so the uninstall first saves Notes_1.0.apk; no toast
        // is expected afterwards.
        AlertDialog warning = TestDevice.dialog("Uninstall app");
        ((CheckBox) warning.findViewById(R.id.dont_show_cb)).setChecked(true);
        click(warning, BUTTON_POSITIVE);
        assertEquals("uninstall com.example.notes\n", device.pmLog());
        assertTrue(new File(FileUtils.getBackupFolder(main), "Notes_1.0.apk").exists());
        assertNull(ShadowToast.getTextOfLatestToast());

        // When pm prints Failure, the app falls back to the system uninstall intent.
        device.tool("pm", "echo Failure");
        shadowOf(main).clearNextStartedActivities();
        click(details(0, "Weather"), BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(main).getNextStartedActivity().getAction());

        // A system app is removed by deleting its APK file, followed by the reboot prompt.
        String apk = MainActivity.systemApps.get(0).getSourceDir();
        click(details(1, "Chrome"), BUTTON_POSITIVE);
        assertFalse(new File(apk).exists());
        assertNotNull(TestDevice.dialog("Reboot"));

        device.tool("su", "exit 1");
        main = device.startMain();
        click(details(1, "Settings"), BUTTON_POSITIVE);
        assertNotNull(TestDevice.dialog("Root required"));
    }

    @Test
    public void batchUninstallOfInstalledSystemAndSearchTabs() throws Exception {
        MainActivity main = device.startMain();
        MainActivity.installedApps.get(0).setSelected(true);
        MainActivity.installedApps.get(2).setSelected(true);
        // The selected Chess and Weather are uninstalled one after the other, in list order.
        MainActivity.installedFragment.getView().findViewById(R.id.remove_btn).performClick();
        click(TestDevice.dialog("Uninstall app"), BUTTON_POSITIVE);
        assertEquals("uninstall com.example.chess\nuninstall com.example.weather\n", device.pmLog());

        String apk = MainActivity.systemApps.get(2).getSourceDir();
        MainActivity.systemApps.get(2).setSelected(true);
        MainActivity.systemFragment.getView().findViewById(R.id.remove_btn).performClick();
        click(TestDevice.dialog("Uninstall app"), BUTTON_POSITIVE);
        assertFalse(new File(apk).exists());
        // After deleting a system APK, the last logged command remounts /system read-only.
        assertTrue(device.pmLog().endsWith("mount -o remount,ro /system\n"));

        // The system app is added to filteredApps by hand, so the search tab's batch deletes its
        // APK too.
        MainActivity.filteredApps.add(MainActivity.systemApps.get(1));
        MainActivity.systemApps.get(1).setSelected(true);
        apk = MainActivity.systemApps.get(1).getSourceDir();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        TestDevice.idle();
        MainActivity.searchFragment.getView().findViewById(R.id.remove_btn).performClick();
        click(TestDevice.dialog("Uninstall app"), BUTTON_POSITIVE);
        assertFalse(new File(apk).exists());
    }

    @Test
    public void aRefreshDuringABatchUninstallLeavesTheBatchWhole() throws Exception {
        MainActivity main = device.startMain();
        File go = new File(device.bin, "go");
        // This pm logs its arguments and then waits until the go file exists before printing
        // Success, so the first uninstall blocks while the test pulls a refresh.
        device.tool("pm", "echo \"$@\" >> " + new File(device.bin, "pm.log") + "\nuntil [ -e " + go + " ]; do sleep 0.05; done\necho Success");
        // Both uninstall warnings are turned off so the remove button starts the batch without a
        // dialog.
        prefs.putBoolean("dont_show_warning_uninstall_installed_package", true);
        prefs.putBoolean("dont_show_warning_uninstall_search_package", true);
        MainActivity.installedApps.get(0).setSelected(true);
        MainActivity.installedApps.get(2).setSelected(true);
        uninstallWhileRefreshing(MainActivity.installedFragment, go);
        assertEquals("uninstall com.example.chess\nuninstall com.example.weather\n", device.pmLog());

        MainActivity.filteredApps.add(MainActivity.installedApps.get(0));
        MainActivity.filteredApps.add(MainActivity.installedApps.get(1));
        MainActivity.installedApps.get(0).setSelected(true);
        MainActivity.installedApps.get(1).setSelected(true);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        TestDevice.idle();
        uninstallWhileRefreshing(MainActivity.searchFragment, go);
        // After the refresh, the search tab's batch still uninstalls both selected apps, Chess and
        // then Notes.
        assertTrue(device.pmLog().endsWith("weather\nuninstall com.example.chess\nuninstall com.example.notes\n"));
    }

    /** Starts the tab's batch on a worker thread and pulls the refresh while the first uninstall waits for go. */
    private void uninstallWhileRefreshing(Fragment tab, File go) throws Exception {
        // AsyncTasks run on this single worker thread instead of inline, so the batch can block in
        // pm while the test thread carries on.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        String log = device.pmLog();
        tab.getView().findViewById(R.id.remove_btn).performClick();
        // Polls every 20 ms, for at most 1000 rounds or about 20 s, until pm.log changes, which
        // means the first uninstall has started.
        for (int wait = 0; wait < 1000 && device.pmLog().equals(log); wait++)
            Thread.sleep(20);
        ((SwipeRefreshLayout.OnRefreshListener) tab).onRefresh();
        go.createNewFile();
        // An empty task submitted to the single worker only runs after the batch ahead of it, so
        // waiting on it waits for the whole batch, for up to 20 s.
        worker.submit(() -> null).get(20, TimeUnit.SECONDS);
        go.delete();
        // Restores inline execution and idles so the results the batch posted to the main thread
        // are handled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        worker.shutdown();
        TestDevice.idle();
    }

    @Test
    public void uninstalledUserAppsLeaveTheLists() throws Exception {
        MainActivity main = device.startMain();
        // Each app is gone from the package manager, as after the device's pm uninstall
        AlertDialog details = details(0, "Notes");
        shadowOf(main.getPackageManager()).removePackage("com.example.notes");
        click(details, BUTTON_POSITIVE);
        click(TestDevice.dialog("Uninstall app"), BUTTON_POSITIVE);
        // The app is removed from the package manager before the uninstall, so the reload that
        // follows drops it from the list.
        assertEquals(2, MainActivity.installedApps.size());

        // With the warning turned off, the uninstall runs without the dialog.
        prefs.putBoolean("dont_show_warning_uninstall_installed_package", true);
        details = details(0, "Weather");
        shadowOf(main.getPackageManager()).removePackage("com.example.weather");
        click(details, BUTTON_POSITIVE);
        assertEquals(1, MainActivity.installedApps.size());

        MainActivity.installedApps.get(0).setSelected(true);
        shadowOf(main.getPackageManager()).removePackage("com.example.chess");
        // The batch path removes its last app from the list as well.
        MainActivity.installedFragment.getView().findViewById(R.id.remove_btn).performClick();
        TestDevice.idle();
        assertTrue(device.pmLog().endsWith("uninstall com.example.chess\n"));
        assertEquals(0, MainActivity.installedApps.size());
    }

    @Test
    public void shellUtilsReadsTheFirstLineAndQuotesArguments() throws Exception {
        // The name with a quote and a space reaches pm as one whole argument.
        assertTrue(ShellUtils.disableApp(device.app, "a'b c"));
        assertEquals("disable-user a'b c\n", device.pmLog());
        // The script answers "new state: disabled" only for disable; the log shows disable-user
        // and then disable, and disableApp still returns true.
        device.tool("pm", "echo \"$@\" >> " + new File(device.bin, "pm.log") + "; [ \"$1\" = disable ] && echo 'new state: disabled' || echo 'Unknown command'");
        assertTrue(ShellUtils.disableApp(device.app, "x"));
        assertTrue(device.pmLog().endsWith("disable-user x\ndisable x\n"));
        // pm prints nothing, so clearAppData returns false.
        device.tool("pm", "true");
        assertFalse(ShellUtils.clearAppData("x"));
        // With su deleted, runRootCommand returns null.
        new File(device.bin, "su").delete();
        assertNull(ShellUtils.runRootCommand("echo one"));
    }
}
