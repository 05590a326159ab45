/*
 * Robolectric tests of the services screen, which lists one package's services from the static
 * MainActivity.packageEntries, filters them by a search query, opens a per-service dialog and
 * flips them all with a switch. openNotesServices takes the user's path: start the main screen,
 * tap Notes, tap the services button in its details dialog, then idle. Enable and disable actions
 * go to the shell, and device.pmLog() returns the accumulated pm command lines, each ending in a
 * newline, in the order they ran. Some tests write the static packageEntries and isRooted fields
 * directly to reach states the user path does not.
 */
package com.torvedor.rootuninstaller;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.torvedor.rootuninstaller.activity.MainActivity;
import com.torvedor.rootuninstaller.activity.ServicesListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.uninstaller.core.model.AppInfo;
import app.uninstaller.core.model.PackageEntry;
import testing.TestDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesScreenTest {
    /**
     * Flattened component names in package/class form, the same form the pm commands carry in the
     * log.
     */
    private static final String SYNC = "com.example.notes/com.example.notes.SyncService";
    private static final String REMINDER = "com.example.notes/com.example.notes.ReminderService";
    private TestDevice device;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
    }

    // The user taps Notes in the Installed tab, then Services in its details dialog
    private ServicesListActivity openNotesServices() {
        MainActivity main = device.startMain();
        shadowOf(main).getNextStartedActivity();
        ListView apps = main.findViewById(R.id.listview);
        // The loop does not stop at a match, so every row named Notes is clicked, and the latest
        // dialog belongs to the last one.
        for (int i = 0; i < apps.getAdapter().getCount(); i++)
            if (((AppInfo) apps.getAdapter().getItem(i)).getName().equals("Notes"))
                apps.performItemClick(null, i, i);
        // If no row matched, no details dialog was shown here, and this line reads whatever dialog
        // came before.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.services_button).performClick();
        ServicesListActivity services = TestDevice.next(main, ServicesListActivity.class);
        // Lets the new screen lay out its rows before the caller reads child views.
        TestDevice.idle();
        return services;
    }

    private static String[] rows(ServicesListActivity activity) {
        ListView list = activity.findViewById(R.id.services_listview);
        // Uses the laid-out child count, not the adapter count, so it counts only rows that were
        // drawn; the 40-entry test reads the adapter for that reason.
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = ((TextView) list.getChildAt(i).findViewById(R.id.row_class)).getText().toString();
        return rows;
    }

    /**
     * setQuery with submit false fires only the query-text listener, and the idle that follows
     * lets the filtered list publish.
     */
    private static void search(ServicesListActivity activity, String text) {
        ((SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search)
                .getActionView()).setQuery(text, false);
        TestDevice.idle();
    }

    private static AlertDialog tapService(ServicesListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.services_listview);
        // Passes the real row view, unlike openNotesServices, which clicks with a null view.
        list.performItemClick(list.getChildAt(position), position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsDialogOpensTheAppsServices() {
        ServicesListActivity activity = openNotesServices();
        assertEquals("Notes Services", activity.getTitle().toString());
        // Notes yields two entries. For the first, serviceName holds the class name with the
        // package part dropped, here SyncService from com.example.notes.SyncService; it is enabled
        // and not running.
        assertEquals(2, MainActivity.packageEntries.size());
        PackageEntry sync = MainActivity.packageEntries.get(0);
        assertEquals("com.example.notes SyncService com.example.notes.SyncService true false",
                sync.packageName + " " + sync.serviceName + " " + sync.className + " " + sync.enabled + " " + sync.running);
        ListView list = activity.findViewById(R.id.services_listview);
        assertEquals("Enabled", ((TextView) list.getChildAt(1).findViewById(R.id.row_status)).getText().toString());
        assertEquals("ReminderService", ((TextView) list.getChildAt(1).findViewById(R.id.row_name)).getText().toString());
    }

    @Test
    public void searchFiltersByPackageOrClassAndClearingRestores() {
        ServicesListActivity activity = openNotesServices();
        // "SYNC" still finds SyncService, so matching ignores case. A package prefix keeps both
        // entries, an unmatched word leaves none, and an empty query restores both.
        search(activity, "SYNC");
        assertEquals("com.example.notes.SyncService", String.join(",", rows(activity)));
        search(activity, "com.example.notes");
        assertEquals(2, rows(activity).length);
        search(activity, "nothing");
        assertEquals(0, rows(activity).length);
        search(activity, "");
        assertEquals(2, rows(activity).length);
    }

    @Test
    public void searchKeepsAtMost31MatchesAndSkipsEntriesWithoutNames() {
        // Replaces the static list directly and builds the screen without the main screen; entry 0
        // has a null className.
        MainActivity.packageEntries = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            PackageEntry entry = new PackageEntry();
            entry.packageName = "com.example.big";
            entry.className = i == 0 ? null : "com.example.big.Service" + i;
            MainActivity.packageEntries.add(entry);
        }
        ServicesListActivity activity = Robolectric.buildActivity(ServicesListActivity.class).setup().get();
        search(activity, "big");
        ListView list = activity.findViewById(R.id.services_listview);
        // All 39 named entries contain "big", yet the adapter keeps 31. The null-class entry is
        // skipped, so the first item is Service1 and not entry 0.
        assertEquals(31, list.getAdapter().getCount());
        assertEquals("com.example.big.Service1", ((PackageEntry) list.getAdapter().getItem(0)).className);
    }

    @Test
    public void serviceDialogShowsLiveStateCopiesAndActsThroughTheShell() throws Exception {
        ServicesListActivity activity = openNotesServices();
        AlertDialog dialog = tapService(activity, 0);
        // The dialog shows the short name, the enabled state in lower case, "No" for a service
        // that is not running, the full class name and the package.
        assertEquals("SyncService enabled No com.example.notes.SyncService com.example.notes",
                text(dialog, R.id.dt_service_name) + " " + text(dialog, R.id.dt_service_state) + " "
                        + text(dialog, R.id.dt_service_running) + " " + text(dialog, R.id.dt_class_name) + " "
                        + text(dialog, R.id.dt_package_name));
        // Tapping the class name copies it to the clipboard and confirms with a toast that carries
        // the copied text.
        dialog.findViewById(R.id.dt_class_name).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("com.example.notes.SyncService", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard: com.example.notes.SyncService", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.disable_button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        // The positive button reads Disable for an enabled service and sends disable-user with the
        // flattened component.
        assertEquals("disable-user " + SYNC + "\n", device.pmLog());

        // Reminder is disabled behind the screen's back, and the dialog shows disabled with an
        // Enable button, so its state is read live when the dialog opens and not from the stored
        // entry.
        activity.getPackageManager().setComponentEnabledSetting(new ComponentName("com.example.notes",
                "com.example.notes.ReminderService"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        dialog = tapService(activity, 1);
        assertEquals("disabled", text(dialog, R.id.dt_service_state));
        assertEquals(activity.getString(R.string.enable_button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        // endsWith is used because the log keeps earlier commands.
        assertTrue(device.pmLog().endsWith("enable " + REMINDER + "\n"));

        // The negative button starts a web search whose query is built from the short service
        // name.
        tapService(activity, 1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestDevice.idle();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("What is ReminderService service Android", search.getStringExtra("query"));

        // With isRooted cleared, the action shows "Root required" instead of running a command.
        MainActivity.isRooted = false;
        tapService(activity, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertNotNull(TestDevice.dialog("Root required"));
    }

    @Test
    public void rowsShowTheStateThatTheCommandsLeft() {
        // Reminder starts disabled, so tapping each row's positive button flips Sync to Disabled
        // and Reminder to Enabled.
        device.app.getPackageManager().setComponentEnabledSetting(ComponentName.unflattenFromString(REMINDER),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ServicesListActivity activity = openNotesServices();
        // Both dialogs are answered before one idle, and both commands still take effect in the
        // rows.
        tapService(activity, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tapService(activity, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        ListView list = activity.findViewById(R.id.services_listview);
        assertEquals("Disabled", ((TextView) list.getChildAt(0).findViewById(R.id.row_status)).getText().toString());
        assertEquals("Enabled", ((TextView) list.getChildAt(1).findViewById(R.id.row_status)).getText().toString());
        ((Switch) activity.findViewById(R.id.service_all_sw)).setChecked(false);
        TestDevice.idle();
        assertEquals("Disabled", ((TextView) list.getChildAt(1).findViewById(R.id.row_status)).getText().toString());
    }

    @Test
    public void switchEnablesOrDisablesEveryListedService() throws Exception {
        ServicesListActivity activity = openNotesServices();
        Switch all = activity.findViewById(R.id.service_all_sw);
        // The switch starts checked while the listed services are enabled.
        assertTrue(all.isChecked());
        all.setChecked(false);
        TestDevice.idle();
        // Switching off sends disable-user for each listed service in list order.
        assertEquals("disable-user " + SYNC + "\ndisable-user " + REMINDER + "\n", device.pmLog());
        search(activity, "reminder");
        // With the list filtered to Reminder, switching on enables only Reminder, so the log ends
        // with its disable and then its enable, and Sync is left alone.
        all.setChecked(true);
        TestDevice.idle();
        assertTrue(device.pmLog().endsWith(REMINDER + "\nenable " + REMINDER + "\n"));

        MainActivity.isRooted = false;
        all.setChecked(false);
        TestDevice.idle();
        assertNotNull(TestDevice.dialog("Root required"));
        // Without root, no new disable-user line is appended, so the log still ends with the
        // earlier enable.
        assertFalse(device.pmLog().endsWith("disable-user " + REMINDER + "\n"));
    }
}
