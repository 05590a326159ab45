/*
 * Exercises MainActivity's lists on a TestDevice: the user, system and APK tabs, their sort
 * orders, how rows are drawn, selection counts, search, filters, reloads and APK installs.
 * MainActivity keeps its lists and fragments in static fields (installedApps, systemApps, apkApps,
 * filteredApps, allApps and the tab fragments), and the tests read and change these directly after
 * device.startMain() has built an activity. AppPrefs values control sorting and what a row shows,
 * so tests change a preference and then reload the lists or draw a row again. Helpers idle the
 * main looper after each tap or menu action so that queued work has finished before an assertion
 * runs.
 */
package com.torvedor.rootuninstaller;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.torvedor.rootuninstaller.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.uninstaller.core.model.AppInfo;
import app.uninstaller.core.model.AppPrefs;
import testing.TestDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private TestDevice device;
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        prefs = AppPrefs.getInstance(device.app);
    }

    /**
     * Registers a minimal package with Robolectric's package manager. The label is the last dotted
     * part of the name, so "com.example.zoo" becomes "zoo", and the APK path lies under /data/app.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        shadowOf(device.app.getPackageManager()).installPackage(info);
    }

    /**
     * Joins the app names with single spaces and trims the end; an empty list gives "".
     */
    private static String names(ArrayList<AppInfo> list) {
        StringBuilder s = new StringBuilder();
        for (AppInfo app : list)
            s.append(app.getName()).append(' ');
        return s.toString().trim();
    }

    private static View row(Fragment fragment, int i) {
        ListView list = fragment.getView().findViewById(R.id.listview);
        // Passes a null convertView, so the adapter builds a new row each time and the row
        // reflects the current preferences; the tests rely on this when they change settings and
        // then call row again.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View view, int id) {
        TextView t = view.findViewById(id);
        // Returns null for a hidden view, so one assertion checks both the visibility and the
        // text.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private static void menu(MainActivity main, int id) {
        // A RoboMenuItem that carries only the id goes straight into onOptionsItemSelected,
        // without a real menu.
        main.onOptionsItemSelected(new RoboMenuItem(id));
        TestDevice.idle();
    }

    private static void click(View view) {
        view.performClick();
        TestDevice.idle();
    }

    @Test
    public void tabsListUserSystemAndApkFilesAndReadSavedListsBack() {
        device.startMain();
        // Each list is expected in ascending name order after the first start.
        assertEquals("Chess Notes Weather", names(MainActivity.installedApps));
        assertEquals("Chrome Email Settings", names(MainActivity.systemApps));
        String apks = MainActivity.apkApps.get(0).getFile() + " " + MainActivity.apkApps.get(1).getFile();
        assertEquals(2, MainActivity.apkApps.size());
        assertTrue(apks.contains("Download/app-backup.apk") && apks.contains("Download/Old/app-old.apk"));
        // The first full load clears the reload flag.
        assertFalse(prefs.getBoolean("reload_all_app_info_flag", true));

        // zoo is installed after the first load, and sort type 2 reverses the order.
        install("com.example.zoo");
        prefs.putInt("pref_sort_by_type", 2);
        MainActivity main = device.startMain();
        // The second start shows the reversed order but no zoo, so the lists come back from what
        // was saved; only action_reload reads the package manager again and finds zoo.
        assertEquals("Weather Notes Chess", names(MainActivity.installedApps));
        menu(main, R.id.action_reload);
        assertEquals("zoo Weather Notes Chess", names(MainActivity.installedApps));
    }

    @Test
    public void rowsFollowDisplaySettingsAndCountSelection() {
        MainActivity main = device.startMain();
        View chess = row(MainActivity.installedFragment, 0);
        assertEquals("Chess", text(chess, R.id.row_name));
        assertEquals("com.example.chess", text(chess, R.id.row_package));
        // Chess's size is 800 divided by 1024 with two decimals, so the expected text is "0.78
        // MB".
        assertEquals(String.format("%.2f MB", 800 / 1024.0), text(chess, R.id.row_size));
        assertEquals("Disabled", text(chess, R.id.row_status));
        // Notes is not disabled, so its status view is hidden and text() returns null.
        assertNull(text(row(MainActivity.installedFragment, 1), R.id.row_status));
        assertNotNull(((ImageView) chess.findViewById(R.id.row_icon)).getDrawable());

        // These settings change after the first rows were drawn; the next row() call draws a new
        // view that follows them, so the size is hidden and the install time is printed as a
        // four-digit year.
        prefs.putBoolean("pref_show_size", false);
        prefs.putString("setting_datetime_format", "yyyy");
        View notes = row(MainActivity.installedFragment, 1);
        assertNull(text(notes, R.id.row_size));
        assertTrue(text(notes, R.id.row_install_time).matches("\\d{4}"));

        // Each checkbox tap updates the count on the Uninstall button: two ticks give (2), and
        // unticking one gives (1).
        click(chess.findViewById(R.id.row_select_cb));
        click(notes.findViewById(R.id.row_select_cb));
        TextView button = MainActivity.installedFragment.getView().findViewById(R.id.remove_btn);
        assertEquals("Uninstall (2)", button.getText().toString());
        click(notes.findViewById(R.id.row_select_cb));
        assertEquals("Uninstall (1)", button.getText().toString());

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        TestDevice.idle();
        View apk = row(MainActivity.apkFragment, 0);
        // The first APK file is expected to show the test app's own package name, and an icon.
        assertEquals(main.getPackageName(), text(apk, R.id.row_package));
        assertNotNull(((ImageView) apk.findViewById(R.id.row_icon)).getDrawable());
    }

    @Test
    public void searchFillsTheSearchTabUpToTheLimitAndClearingGoesBack() {
        MainActivity main = device.startMain();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Starts on tab 1 so the test can check later that clearing the query returns to that tab.
        tabs.getTabAt(1).select();
        TestDevice.idle();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // The upper-case query still matches the lower-case package names, and typing switches to
        // the search tab at index 3.
        search.setQuery("EXAMPLE", false);
        TestDevice.idle();
        assertEquals(3, tabs.getSelectedTabPosition());
        assertEquals("Chess Notes Weather", names(MainActivity.filteredApps));
        assertEquals("Chess", text(row(MainActivity.searchFragment, 0), R.id.row_name));

        // Forty matching apps go straight into allApps, and the search stops at 31 results.
        for (int i = 0; i < 40; i++) {
            AppInfo app = new AppInfo();
            app.setName("Zed " + i);
            app.setPackageName("z.p" + i);
            app.setSourceDir("/z");
            MainActivity.allApps.add(app);
        }
        search.setQuery("zed", false);
        // No idle is needed here because filteredApps is already filled when setQuery returns.
        assertEquals(31, MainActivity.filteredApps.size());

        // An empty query empties filteredApps and selects the tab that was active before the
        // search.
        search.setQuery("", false);
        TestDevice.idle();
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(MainActivity.filteredApps.isEmpty());
    }

    @Test
    public void filtersFillTheSearchTabWithWarningsUntilDontShow() {
        MainActivity main = device.startMain();
        int[] ids = {R.id.filter_disabled_package, R.id.filter_running_package, R.id.filter_running_service};
        // Running packages are set through the static field, and running services through the
        // ActivityManager shadow.
        MainActivity.runningPackageNames = new ArrayList<>(Arrays.asList("com.example.notes", "com.android.email"));
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName("com.android.chrome", "com.android.chrome.Sync");
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
        // The expected results and warning titles line up with ids: the disabled filter finds
        // Chess and Email across both lists and shows no warning.
        String[] found = {"Chess Email", "Notes", "Chrome"};
        String[] warnings = {null, "Running packages", "Running services"};
        for (int i = 0; i < 3; i++) {
            menu(main, R.id.action_filter);
            click(TestDevice.dialog("Filter").findViewById(ids[i]));
            assertEquals(found[i], names(MainActivity.filteredApps));
            assertEquals(3, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
            if (warnings[i] == null)
                continue;
            // The neutral button turns the warning off, so applying the same filter again must
            // show no such dialog.
            click(TestDevice.dialog(warnings[i]).getButton(AlertDialog.BUTTON_NEUTRAL));
            menu(main, R.id.action_filter);
            click(TestDevice.dialog("Filter").findViewById(ids[i]));
            assertNull(TestDevice.dialog(warnings[i]));
        }
    }

    @Test
    public void sortDialogSavesAndEveryTabResorts() {
        MainActivity main = device.startMain();
        menu(main, R.id.action_sort);
        AlertDialog dialog = TestDevice.dialog("Settings");
        // Choosing package name, descending order and hiding the size is saved as element 2 and
        // show-size false.
        click(dialog.findViewById(R.id.dialog_sort_package_name_cb));
        click(dialog.findViewById(R.id.dialog_sort_descending_cb));
        click(dialog.findViewById(R.id.dialog_show_size_cb));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(2, prefs.getInt("pref_sort_by_element", 1));
        assertFalse(prefs.getBoolean("pref_show_size", true));
        // Both tabs are re-sorted by package name in descending order, so weather, notes, chess
        // and settings, email, chrome.
        assertEquals("Weather Notes Chess", names(MainActivity.installedApps));
        assertEquals("Settings Email Chrome", names(MainActivity.systemApps));
        View first = row(MainActivity.installedFragment, 0);
        assertEquals("Weather", text(first, R.id.row_name));
        assertNull(text(first, R.id.row_size));
    }

    @Test
    public void sortOrdersMeasureMissingSizesAndDatesFromTheFile() throws Exception {
        ArrayList<AppInfo> list = new ArrayList<>();
        // Each entry holds a name, a package, a file size in MiB and a modified time in millions
        // of milliseconds.
        String[][] apps = {{"b", "Org.B", "3", "100"}, {"A", "org.c", "1", "300"}, {"c", "org.a", "2", "200"}};
        for (String[] a : apps) {
            File file = File.createTempFile("app", ".apk");
            try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                // Shifting left by 20 gives whole MiB, so "3" becomes a 3,145,728-byte file.
                f.setLength(Long.parseLong(a[2]) << 20);
            }
            file.setLastModified(Long.parseLong(a[3]) * 1000000);
            AppInfo app = new AppInfo();
            app.setName(a[0]);
            app.setPackageName(a[1]);
            app.setSourceDir(file.getPath());
            list.add(app);
        }
        // Each pair is (sort element, sort type), with element 1 = name, 2 = package, 3 = date, 4
        // = size, and type 1 = ascending, 2 = descending. For example, element 2 ascending orders
        // org.a, Org.B, org.c regardless of case, which gives "c b A".
        int[][] orders = {{1, 1}, {1, 2}, {2, 1}, {2, 2}, {4, 1}, {4, 2}, {3, 1}, {3, 2}};
        String[] expected = {"A b c", "c b A", "c b A", "A b c", "A c b", "b c A", "b c A", "A c b"};
        for (int i = 0; i < orders.length; i++) {
            prefs.putInt("pref_sort_by_element", orders[i][0]);
            prefs.putInt("pref_sort_by_type", orders[i][1]);
            assertEquals(expected[i], names(MainActivity.sortAppList(device.app, list, 1)));
        }
        // sortAppList sorts the list it is given: after the last order "A c b", index 2 holds b.
        // Its size, which was never set, was measured from the 3 MiB file, and its install date
        // was read from the file's modified time, 100 × 1,000,000 ms.
        assertEquals(3.0, list.get(2).getSize(), 0.001);
        assertEquals(100000000L, list.get(2).getInstallDate().getTime());
    }

    @Test
    public void swipeAndPackageBroadcastReload() {
        prefs.putBoolean("help_activity_flag", false);
        // The pause and resume cycle comes before the receiver count, which must still be exactly
        // one afterwards.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        TestDevice.idle();
        install("com.example.abc");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.abc"));
        assertEquals(1, shadowOf(device.app).getReceiversForIntent(added).size());
        main.sendBroadcast(added);
        TestDevice.idle();
        // While rooted, the broadcast leaves the list unchanged, and abc only appears after the
        // swipe refresh.
        assertEquals("Chess Notes Weather", names(MainActivity.installedApps));
        MainActivity.installedFragment.onRefresh();
        assertEquals("abc Chess Notes Weather", names(MainActivity.installedApps));

        // Without root, the same broadcast reloads the list and bcd appears.
        MainActivity.isRooted = false;
        install("com.example.bcd");
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bcd")));
        TestDevice.idle();
        assertEquals("abc bcd Chess Notes Weather", names(MainActivity.installedApps));
    }

    @Test
    public void swipeSortsAndSavesBothListsAndClearsTheCount() {
        device.startMain();
        // Selects a row first, so the test can check that the refresh clears the count.
        click(row(MainActivity.installedFragment, 0).findViewById(R.id.row_select_cb));
        shadowOf(device.app.getPackageManager()).removePackage("com.android.email");
        MainActivity.installedFragment.onRefresh();
        TestDevice.idle();
        assertEquals("Chrome Settings", names(MainActivity.systemApps));
        assertEquals("Uninstall", ((TextView) MainActivity.installedFragment.getView().findViewById(R.id.remove_btn)).getText().toString());
        // A new start shows the refreshed system list, so the refresh also saved it.
        device.startMain();
        assertEquals("Chrome Settings", names(MainActivity.systemApps));
    }

    @Test
    public void reloadAfterAFilterSearchesNothing() {
        MainActivity main = device.startMain();
        menu(main, R.id.action_filter);
        click(TestDevice.dialog("Filter").findViewById(R.id.filter_disabled_package));
        // System.err is captured while the reload runs after a filter; the assertion needs nothing
        // printed about a NullPointerException. The stream is restored before the assertion.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        menu(main, R.id.action_reload);
        System.setErr(err);
        assertFalse(printed.toString().contains("NullPointerException"));
    }

    @Test
    public void apkTabInstallsTheSelectedFilesWithRoot() throws Exception {
        MainActivity main = device.startMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        TestDevice.idle();
        click(row(MainActivity.apkFragment, 0).findViewById(R.id.row_select_cb));
        TextView button = MainActivity.apkFragment.getView().findViewById(R.id.remove_btn);
        assertEquals("Install (1)", button.getText().toString());
        click(button);
        // pmLog records the pm commands the app ran, so installing the selected file shows up as
        // "install -r" followed by its path.
        assertTrue(device.pmLog().contains("install -r " + MainActivity.apkApps.get(0).getFile().getPath()));
        assertEquals("Installed 1/1 APK file(s)", ShadowToast.getTextOfLatestToast());

        // Without root, the same button shows the "Root required" dialog instead.
        MainActivity.isRooted = false;
        click(MainActivity.apkFragment.getView().findViewById(R.id.remove_btn));
        assertNotNull(TestDevice.dialog("Root required"));
    }
}
