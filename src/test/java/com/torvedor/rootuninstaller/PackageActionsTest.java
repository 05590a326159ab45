package com.torvedor.rootuninstaller;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedor.rootuninstaller.activity.MainActivity;
import com.torvedor.rootuninstaller.config.ShellUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.uninstaller.core.model.AppInfo;
import app.uninstaller.core.model.AppPrefs;
import app.utility.FileUtils;
import testing.TestDevice;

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
        device.tool("mount", "echo \"mount $@\" >> " + new File(device.bin, "pm.log"));
        device.tool("rm", "exec /bin/rm \"$@\"");
    }

    private static AlertDialog details(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((AppInfo) list.getAdapter().getItem(i)).getName()))
                list.performItemClick(null, i, i);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ListView list(int tab) {
        return (tab == 0 ? MainActivity.installedFragment : MainActivity.systemFragment).getView().findViewById(R.id.listview);
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        TestDevice.idle();
    }

    @Test
    public void detailsDialogShowsThePackageAndCopiesTexts() throws Exception {
        PackageManager pm = device.app.getPackageManager();
        PackageStats stats = new PackageStats("com.android.chrome");
        stats.dataSize = 5 * 1024 * 1024;
        shadowOf(pm).addPackage(pm.getPackageInfo("com.android.chrome", 0), stats);
        MainActivity main = device.startMain();
        AlertDialog d = details(list(0), "Notes");
        assertEquals("com.example.notes | 1 | 2.34 MB | No | Installed package | " + main.getString(R.string.google_it_for_information),
                text(d, R.id.dt_package_name) + " | " + text(d, R.id.dt_package_version_code) + " | " + text(d, R.id.dt_package_size)
                        + " | " + text(d, R.id.dt_package_version_is_running) + " | " + text(d, R.id.dt_package_type)
                        + " | " + text(d, R.id.dt_package_description));
        assertTrue(text(d, R.id.dt_package_path).endsWith("/data/app/com.example.notes/base.apk"));
        assertTrue(((CheckBox) d.findViewById(R.id.auto_backup_cb)).isChecked());
        TestDevice.idle();
        assertEquals(View.GONE, d.findViewById(R.id.dt_package_data_size_ll_wrapper).getVisibility());
        d.findViewById(R.id.dt_package_name).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("com.example.notes", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        d = details(list(1), "Chrome");
        TestDevice.idle();
        assertEquals("System package | Google Chrome web browser. | 5.00 MB", text(d, R.id.dt_package_type) + " | "
                + text(d, R.id.dt_package_description) + " | " + text(d, R.id.dt_package_data_size));
        assertEquals(View.VISIBLE, d.findViewById(R.id.dt_package_data_size_ll_wrapper).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.dt_package_cache_size_ll_wrapper).getVisibility());
    }

    @Test
    public void enableDisableShowsTheIntroductionUntilDontShowAgain() throws Exception {
        MainActivity main = device.startMain();
        details(list(0), "Notes").findViewById(R.id.enable_disable_button).performClick();
        click(TestDevice.dialog(main.getString(R.string.enable_disable_title)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("disable-user com.example.notes\n", device.pmLog());
        assertEquals(main.getString(R.string.disable_package_success), ShadowToast.getTextOfLatestToast());

        details(list(0), "Chess").findViewById(R.id.enable_disable_button).performClick();
        click(TestDevice.dialog(main.getString(R.string.enable_disable_title)), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("enable_disable_introduction", true));
        details(list(0), "Chess").findViewById(R.id.enable_disable_button).performClick();
        assertTrue(device.pmLog().endsWith("\nenable com.example.chess\n"));

        device.tool("su", "exit 1");
        main = device.startMain();
        details(list(0), "Chess").findViewById(R.id.enable_disable_button).performClick();
        assertNotNull(TestDevice.dialog("Root required"));
    }

    @Test
    public void launchSettingsPageAndGoogleIt() {
        MainActivity main = device.startMain();
        shadowOf(main).clearNextStartedActivities();
        AlertDialog d = details(list(0), "Weather");
        d.findViewById(R.id.launch_package_button).performClick();
        assertEquals("com.example.weather.MainActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        d.findViewById(R.id.detail_package_button).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.example.weather", settings.getAction() + " " + settings.getData());
        d.findViewById(R.id.google_it_button).performClick();
        assertEquals("What is Weather com.example.weather Android", shadowOf(main).getNextStartedActivity().getStringExtra("query"));
    }

    @Test
    public void backupCopiesTheApkNamedByTheSettings() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "backups");
        prefs.putString("setting_backup_folder_path", folder.getPath());
        MainActivity main = device.startMain();
        assertTrue(folder.isDirectory());
        details(list(0), "Notes").findViewById(R.id.backup_button).performClick();
        TestDevice.idle();
        File backup = new File(folder, "Notes_1.0.apk");
        assertEquals(2400 * 1024, backup.length());
        assertEquals("Backup saved to " + backup.getPath(), ShadowToast.getTextOfLatestToast());

        AppInfo app = MainActivity.installedApps.get(0);
        prefs.putBoolean("setting_backup_filename_has_packagename", true);
        prefs.putBoolean("setting_backup_filename_has_versioncode", true);
        assertEquals(app.getName() + "_" + app.getPackageName() + "_1.0_1.apk", FileUtils.getBackupFileName(main, app));
        prefs.putBoolean("setting_backup_filename_has_appname", false);
        prefs.putBoolean("setting_backup_filename_has_versionname", false);
        assertEquals(app.getPackageName() + "_1.apk", FileUtils.getBackupFileName(main, app));
    }

    @Test
    public void convertGoesThroughWarningBusyboxAndTheMove() throws Exception {
        MainActivity main = device.startMain();
        shadowOf(main).clearNextStartedActivities();
        details(list(0), "Notes").findViewById(R.id.move_to_system_package_button).performClick();
        AlertDialog warning = TestDevice.dialog(main.getString(R.string.warning_convert_app_title));
        ((CheckBox) warning.findViewById(R.id.dont_show_cb)).setChecked(true);
        click(warning, AlertDialog.BUTTON_POSITIVE);
        click(TestDevice.dialog(main.getString(R.string.missing_busybox_title)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=stericson.busybox", shadowOf(main).getNextStartedActivity().getDataString());

        File log = new File(device.bin, "busybox.log");
        device.tool("busybox", "[ $# = 0 ] && echo 'BusyBox v1.36 multi-call binary' || echo \"$@\" >> " + log);
        details(list(0), "Notes").findViewById(R.id.move_to_system_package_button).performClick();
        click(TestDevice.dialog("Convert"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Notes could not be moved", shadowOf(TestDevice.dialog("Error")).getMessage());
        String source = MainActivity.installedApps.get(1).getSourceDir();
        details(list(1), "Chrome").findViewById(R.id.move_to_system_package_button).performClick();
        click(TestDevice.dialog("Convert"), AlertDialog.BUTTON_POSITIVE);
        String chrome = MainActivity.systemApps.get(0).getSourceDir();
        assertEquals("killall com.example.notes\ncp " + source + " /system/priv-app/Notes.apk\n"
                + "killall com.android.chrome\ncp " + chrome + " /data/app/Chrome.apk\n",
                new String(java.nio.file.Files.readAllBytes(log.toPath())));

        device.tool("mount", "exit 1");
        details(list(0), "Notes").findViewById(R.id.move_to_system_package_button).performClick();
        click(TestDevice.dialog("Convert"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Could not remount /system", shadowOf(TestDevice.dialog("Error")).getMessage());
    }

    @Test
    public void clearDataOfOneAppAndOfTheSelectedApps() throws Exception {
        MainActivity main = device.startMain();
        click(details(list(0), "Notes"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("clear com.example.notes\n", device.pmLog());
        assertEquals(main.getString(R.string.clear_data_successful), ShadowToast.getTextOfLatestToast());

        MainActivity.installedApps.get(0).setSelected(true);
        MainActivity.systemApps.get(0).setSelected(true);
        shadowOf(main).clickMenuItem(R.id.menu_clear_app_data);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Clear Data Successful of 2/2 package(s)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallBranches() throws Exception {
        MainActivity main = device.startMain();
        click(details(list(0), "Notes"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog warning = TestDevice.dialog(main.getString(R.string.uninstall_app));
        ((CheckBox) warning.findViewById(R.id.dont_show_cb)).setChecked(true);
        click(warning, AlertDialog.BUTTON_POSITIVE);
        assertEquals("uninstall com.example.notes\n", device.pmLog());
        assertTrue(new File(FileUtils.getBackupFolder(main), "Notes_1.0.apk").exists());
        assertNull(ShadowToast.getTextOfLatestToast());

        device.tool("pm", "echo Failure");
        shadowOf(main).clearNextStartedActivities();
        click(details(list(0), "Weather"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(main).getNextStartedActivity().getAction());

        String apk = MainActivity.systemApps.get(0).getSourceDir();
        click(details(list(1), "Chrome"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(apk).exists());
        assertNotNull(TestDevice.dialog("Reboot"));

        device.tool("su", "exit 1");
        main = device.startMain();
        click(details(list(1), "Settings"), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(TestDevice.dialog("Root required"));
    }

    @Test
    public void batchUninstallOfInstalledAndSystemTabs() throws Exception {
        MainActivity main = device.startMain();
        MainActivity.installedApps.get(0).setSelected(true);
        MainActivity.installedApps.get(2).setSelected(true);
        MainActivity.installedFragment.getView().findViewById(R.id.remove_btn).performClick();
        click(TestDevice.dialog(main.getString(R.string.uninstall_app)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("uninstall com.example.chess\nuninstall com.example.weather\n", device.pmLog());

        String apk = MainActivity.systemApps.get(2).getSourceDir();
        MainActivity.systemApps.get(2).setSelected(true);
        MainActivity.systemFragment.getView().findViewById(R.id.remove_btn).performClick();
        click(TestDevice.dialog(main.getString(R.string.uninstall_app)), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(apk).exists());
        assertTrue(device.pmLog().endsWith("mount -o remount,ro /system\n"));
    }

    @Test
    public void shellUtilsReadsTheFirstLineAndQuotesArguments() throws Exception {
        assertTrue(ShellUtils.disableApp(device.app, "a'b c"));
        assertEquals("disable-user a'b c\n", device.pmLog());
        device.tool("pm", "echo \"$@\" >> " + new File(device.bin, "pm.log") + "; [ \"$1\" = disable ] && echo 'new state: disabled' || echo 'Unknown command'");
        assertTrue(ShellUtils.disableApp(device.app, "x"));
        assertTrue(device.pmLog().endsWith("disable-user x\ndisable x\n"));
        assertFalse(ShellUtils.enableApp(device.app, "x"));
        device.tool("pm", "true");
        assertFalse(ShellUtils.clearAppData("x"));
        assertTrue(ShellUtils.runRootCommand("echo one; echo two").contains("two"));
        new File(device.bin, "su").delete();
        assertNull(ShellUtils.runRootCommand("echo one"));
    }
}
