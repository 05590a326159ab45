/*
 * Drives the app-lock feature of MainActivity in Robolectric: the passcode dialog opened from the
 * menu, the AppLockActivity lock screen it starts with a "type" extra, and the result passed back
 * to MainActivity. The helpers form a chain: passcodeDialog opens the dialog and checks its
 * buttons, lockScreen takes the next started activity and builds the lock screen from it, enter
 * types a code, and close returns the result. Tests that need a passcode already in place set it
 * directly on LockManager's app lock.
 */
package com.torvedor.rootuninstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torvedor.rootuninstaller.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.uninstaller.core.model.AppPrefs;
import me.dawson.applock.core.AppLockActivity;
import me.dawson.applock.core.LockManager;
import testing.TestDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private TestDevice device;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        AppPrefs.getInstance(device.app).putBoolean("help_activity_flag", false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        TestDevice.idle();
    }

    // The passcode dialog from the menu; returns it with its two buttons' texts checked
    private AlertDialog passcodeDialog(String onOff, boolean changeEnabled) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setup_app_lock));
        AlertDialog dialog = TestDevice.dialog("Passcode");
        assertEquals(onOff, ((Button) dialog.findViewById(R.id.password_on_off_bt)).getText().toString());
        assertEquals(changeEnabled, dialog.findViewById(R.id.password_change_bt).isEnabled());
        return dialog;
    }

    // The next activity started from this one, past the storage permission request
    private static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents without a component, such as the storage permission request, are skipped by
        // recursing; the result is null once nothing more was started.
        return intent != null && intent.getComponent() == null ? next(from) : intent;
    }

    private ActivityController<AppLockActivity> lockScreen(Activity from, int type) {
        Intent intent = next(from);
        // getIntExtra falls back to 0 when the extra is missing, so an intent without a type fails
        // this check.
        assertEquals(type, intent.getIntExtra("type", 0));
        return Robolectric.buildActivity(AppLockActivity.class, intent).setup();
    }

    // Types the code and taps OK
    private static void enter(Activity lock, String code) {
        // The content root's first child is the form; enter depends on its order, with the code
        // field at child 1 and the OK button at child 2.
        ViewGroup form = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(code);
        form.getChildAt(2).performClick();
    }

    // Hands the finished lock screen's result to MainActivity, as Android does
    private void close(ActivityController<AppLockActivity> lock) {
        assertTrue(lock.get().isFinishing());
        // Robolectric does not deliver results between activities on its own, so the request
        // intent, result code and result data are passed to MainActivity through receiveResult
        // before the lock screen is torn down.
        shadowOf(main).receiveResult(lock.getIntent(), shadowOf(lock.get()).getResultCode(), shadowOf(lock.get()).getResultIntent());
        lock.pause().stop().destroy();
    }

    @Test
    public void enablePasscodeAfterTheWarning() {
        passcodeDialog("Enable passcode", false).findViewById(R.id.password_on_off_bt).performClick();
        TestDevice.dialog("Warning").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestDevice.idle();
        assertFalse(AppPrefs.getInstance(device.app).getBoolean("password_forgot_warning_flag2", true));
        // The lock screen must still open in type 1000 once the warning has been dismissed with
        // its negative button.
        ActivityController<AppLockActivity> lock = lockScreen(main, 1000);
        // The first entry sets the code and the second confirms it.
        enter(lock.get(), "1234");
        enter(lock.get(), "1234");
        close(lock);
        assertEquals("Passcode set", ShadowToast.getTextOfLatestToast());
        // With a passcode stored, the dialog offers Disable and enables Change.
        passcodeDialog("Disable passcode", true);
    }

    @Test
    public void changePasscodeAsksTheOldOneFirst() {
        LockManager.getInstance().getAppLock().set("1234");
        passcodeDialog("Disable passcode", true).findViewById(R.id.password_change_bt).performClick();
        ActivityController<AppLockActivity> lock = lockScreen(main, 1002);
        // Change takes the old code first, then the new code twice.
        enter(lock.get(), "1234");
        enter(lock.get(), "5678");
        enter(lock.get(), "5678");
        close(lock);
        assertEquals("Passcode set", ShadowToast.getTextOfLatestToast());
        assertTrue(LockManager.getInstance().getAppLock().check("5678"));
    }

    @Test
    public void disablePasscodeNeedsThePasscode() {
        LockManager.getInstance().getAppLock().set("1234");
        passcodeDialog("Disable passcode", true).findViewById(R.id.password_on_off_bt).performClick();
        ActivityController<AppLockActivity> lock = lockScreen(main, 1001);
        enter(lock.get(), "1234");
        close(lock);
        passcodeDialog("Enable passcode", false);
    }

    @Test
    public void leavingAndStartingLockTheApp() {
        // With no passcode set, a stop and restart must start nothing.
        controller.pause().stop();
        controller.restart().resume();
        assertNull(next(main));

        LockManager.getInstance().getAppLock().set("1234");
        controller.pause().stop();
        controller.restart().resume();
        // Once a passcode is set, coming back from the background opens the lock screen in type
        // 1003.
        ActivityController<AppLockActivity> lock = lockScreen(main, 1003);
        enter(lock.get(), "1234");
        assertTrue(lock.get().isFinishing());
        lock.pause().stop().destroy();
        // A pause and resume without a stop, right after unlocking, must not lock the app again.
        controller.pause().resume();
        assertNull(next(main));

        // After enableAppLock, a freshly started MainActivity opens the lock screen at once.
        LockManager.getInstance().enableAppLock(device.app);
        lockScreen(device.startMain(), 1003);
    }
}
