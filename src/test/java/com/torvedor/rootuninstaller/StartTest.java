/*
 * Runs MainActivity under Robolectric against a TestDevice that supplies fresh prefs and a private
 * folder of shell tools for the root checks. The tests cover the first-launch path through
 * HelpActivity, the storage permission request, the missing-root and refused-root dialogs, and
 * double back to exit. Some tests also check static MainActivity state, such as the app lists and
 * isRooted.
 */
package com.torvedor.rootuninstaller;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.google.android.material.tabs.TabLayout;
import com.torvedor.rootuninstaller.activity.HelpActivity;
import com.torvedor.rootuninstaller.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.uninstaller.core.model.AppPrefs;
import testing.TestDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private TestDevice device;

    @Before
    public void setUp() throws Exception {
        // A new TestDevice per test clears the AppPrefs singleton and writes a new bin folder with
        // a granting su, so a pref or su script changed by one test does not carry into the next.
        device = new TestDevice();
    }

    @Test
    public void firstLaunchShowsHelpThenTheMainScreen() {
        // Unlike startMain, nothing sets help_activity_flag to false here, so MainActivity takes
        // the first-launch path: it finishes and starts HelpActivity.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        // TestDevice.next builds the activity from the intent the previous activity started,
        // following the app's own navigation.
        HelpActivity help = TestDevice.next(first, HelpActivity.class);
        help.findViewById(R.id.help_continue_bt).performClick();
        MainActivity main = TestDevice.next(help, MainActivity.class);
        // Runs the work posted to the main looper during setup before the title, tabs and app
        // lists are checked.
        TestDevice.idle();
        assertEquals(main.getString(R.string.app_title), main.getTitle().toString());
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Installed System APK Manager Search", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
        // installedApps and systemApps are static fields, so they hold what this launch loaded
        // from the test device.
        assertEquals(3, MainActivity.installedApps.size());
        assertEquals(3, MainActivity.systemApps.size());
    }

    @Test
    public void storagePermissionIsAskedAndGrantingRestarts() {
        MainActivity main = device.startMain();
        // startMain has already let the activity ask for storage permission, which Robolectric
        // records as a started request intent.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // 2000 is the request code the activity answers to, and 0 is
        // PackageManager.PERMISSION_GRANTED, so this acts as the user allowing the write
        // permission.
        main.onRequestPermissionsResult(2000, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        assertTrue(main.isFinishing());
        // After a grant the activity finishes and starts an activity of its own package,
        // restarting the app.
        assertEquals(main.getPackageName(), shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void missingRootAndMissingGrantDialogsUntilDontShow() throws Exception {
        // With no executable su in root.shell.path, the root check fails and the not-rooted dialog
        // appears.
        new File(device.bin, "su").delete();
        device.startMain();
        AlertDialog dialog = TestDevice.dialog("Device not rooted");
        ((CheckBox) dialog.findViewById(R.id.dont_show_cb)).setChecked(true);
        // The box is checked before the positive click, so the click stores
        // dont_show_device_missing_root.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertTrue(AppPrefs.getInstance(device.app).getBoolean("dont_show_device_missing_root", false));

        // su now exists but prints a refusal and exits 1, so root is found but id never reports
        // uid=0. Only the grant dialog shows, and isRooted stays false.
        device.tool("su", "echo 'permission denied'; exit 1");
        device.startMain();
        assertNull(TestDevice.dialog("Device not rooted"));
        assertNotNull(TestDevice.dialog("Root access not granted"));
        assertFalse(MainActivity.isRooted);
    }

    @Test
    public void backTwiceWithinTheTimeLeaves() {
        MainActivity main = device.startMain();
        // The second press comes at once, so it falls inside the app's exit window. Only that
        // second press finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
