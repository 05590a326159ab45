/*
 * Robolectric tests of the settings screen and its folder picker. They check that each control
 * writes its AppPrefs key and that a main screen started afterwards follows the stored choices,
 * and that the theme dialog on the main screen saves its choice and reopens that screen in the
 * chosen theme. openSettings reaches settings from the main screen's menu. The prefs field reads
 * back what the controls saved. select idles after a spinner change so its listener runs, rows
 * flattens the picker's adapter into "name detail;" text, and up fires the home item and returns
 * the parent screen's class.
 */
package com.torvedor.rootuninstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.torvedor.rootuninstaller.activity.MainActivity;
import com.torvedor.rootuninstaller.activity.SettingActivity;
import com.torvedor.rootuninstaller.fileexplorer.FileExplorerActivity;
import com.torvedor.rootuninstaller.fileexplorer.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.uninstaller.core.model.AppPrefs;
import app.utility.AppUtils;
import testing.TestDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private TestDevice device;
    /**
     * Read directly by the tests to see what each control saved, and seeded before a screen opens
     * to set its starting state.
     */
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        prefs = AppPrefs.getInstance(device.app);
    }

    private SettingActivity openSettings() {
        MainActivity main = device.startMain();
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).clickMenuItem(R.id.menu_settings_xml);
        return TestDevice.next(main, SettingActivity.class);
    }

    private static void select(Spinner spinner, int position) {
        // setSelection alone does not deliver the selection callback; the idle lets it run and
        // write the preference.
        spinner.setSelection(position);
        TestDevice.idle();
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileItem item = (FileItem) list.getAdapter().getItem(i);
            // Each item becomes "name detail;" so a whole listing can be matched as one string.
            out.append(item.getName()).append(' ').append(item.getDetail()).append(';');
        }
        return out.toString();
    }

    @Test
    public void settingsSaveEachChoiceAndTheMainScreenFollows() {
        SettingActivity settings = openSettings();
        ((CheckBox) settings.findViewById(R.id.setting_backup_cb)).performClick();
        assertFalse(prefs.getBoolean("auto_backup_apk_before_uninstall", true));

        settings.findViewById(R.id.setting_app_name_backup_format_bt).performClick();
        AlertDialog format = TestDevice.dialog("Filename format");
        // Order matters: package name is turned on before app name is turned off, and version code
        // before version name, because each pair must keep one box checked. The result is package
        // plus version code, as the example file name shows.
        format.findViewById(R.id.batch_rename_package_name_cb).performClick();
        format.findViewById(R.id.batch_rename_app_name_cb).performClick();
        format.findViewById(R.id.batch_rename_version_code_cb).performClick();
        format.findViewById(R.id.batch_rename_version_name_cb).performClick();
        assertEquals("com.example.rootuninstaller_5.apk",
                ((TextView) format.findViewById(R.id.batch_rename_example_tv)).getText().toString());
        format.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        // The summary label is compared exactly as the screen spells it.
        assertEquals("PackgeName_VersionCode.apk",
                ((TextView) settings.findViewById(R.id.setting_app_name_backup_format_tv)).getText().toString());
        assertTrue(prefs.getBoolean("setting_backup_filename_has_versioncode", false));
        assertFalse(prefs.getBoolean("setting_backup_filename_has_appname", true));

        settings.findViewById(R.id.setting_sort_bt).performClick();
        // The sort button's dialog is also titled Settings, so it is dismissed first and the next
        // lookup finds the display dialog.
        TestDevice.dialog("Settings").dismiss();
        settings.findViewById(R.id.setting_dislay_bt).performClick();
        assertNotNull(TestDevice.dialog("Settings"));

        settings.findViewById(R.id.setting_open_backup_path_bt).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, open.getAction());
        Intent offered = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, offered.getAction());
        // The open-folder action offers GET_CONTENT on the default backup folder under external
        // storage, wrapped in a chooser.
        assertEquals(Environment.getExternalStorageDirectory() + "/Root_Uninstaller_Backup", offered.getData().toString());

        // Position 1 of the date spinner stores dd-MM-yyyy, and position 1 of the first-page
        // spinner makes the next main screen open on tab 1.
        select(settings.findViewById(R.id.datetime_format_spinner), 1);
        select(settings.findViewById(R.id.select_first_page_spinner), 1);
        assertEquals("dd-MM-yyyy", prefs.getString("setting_datetime_format", ""));

        MainActivity main = device.startMain();
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        // A main screen started afterwards formats install times with the saved pattern, for
        // example two digits, two digits, four digits.
        assertTrue(((TextView) main.findViewById(R.id.row_install_time)).getText().toString().matches("\\d\\d-\\d\\d-\\d{4}"));
    }

    @Test
    public void formatKeepsOneOfEachPairAndSpinnersShowTheStoredValue() {
        // Seeded values preselect position 2 in both spinners, and position 0 of the date spinner
        // stores "MMM d, yyyy".
        prefs.putString("setting_datetime_format", "MM/dd/yyyy");
        prefs.putInt("setting_select_first_page", 2);
        SettingActivity settings = openSettings();
        assertEquals(2, ((Spinner) settings.findViewById(R.id.datetime_format_spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.select_first_page_spinner)).getSelectedItemPosition());
        select(settings.findViewById(R.id.datetime_format_spinner), 0);
        assertEquals("MMM d, yyyy", prefs.getString("setting_datetime_format", ""));
        select(settings.findViewById(R.id.select_first_page_spinner), 0);
        assertEquals(0, prefs.getInt("setting_select_first_page", 2));

        settings.findViewById(R.id.setting_app_name_backup_format_bt).performClick();
        AlertDialog format = TestDevice.dialog("Filename format");
        CheckBox appName = format.findViewById(R.id.batch_rename_app_name_cb);
        CheckBox versionName = format.findViewById(R.id.batch_rename_version_name_cb);
        // With the starting choice of app name and version name, unchecking app name would leave
        // its pair empty, so the click is refused with a toast and the box stays checked.
        appName.performClick();
        assertTrue(appName.isChecked());
        assertEquals("At least one of [App Name] or [Package Name] selected!", ShadowToast.getTextOfLatestToast());
        versionName.performClick();
        assertTrue(versionName.isChecked());
        assertEquals("At least one of [Version Name] or [Version Code] selected!", ShadowToast.getTextOfLatestToast());
        assertEquals("AppName_VersionName.apk",
                ((TextView) format.findViewById(R.id.batch_rename_format_tv)).getText().toString());
        // Cancel keeps nothing
        format.findViewById(R.id.batch_rename_package_name_cb).performClick();
        // After this cancel, the package-name flag is still false.
        format.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestDevice.idle();
        assertFalse(prefs.getBoolean("setting_backup_filename_has_packagename", false));
    }

    @Test
    public void folderPickerEntersFoldersAndReturnsTheCurrentOne() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // Builds a tree to list: b with two subfolders, A with one, a hidden folder and a plain
        // file.
        assertTrue(new File(storage, "b/one").mkdirs() && new File(storage, "b/two").mkdirs());
        assertTrue(new File(storage, "A/sdcard").mkdirs() && new File(storage, ".hidden").mkdirs());
        assertTrue(new File(storage, "file.txt").createNewFile());
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.setting_edit_backup_path_bt).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // The picker is started for a result with request code 2000.
        assertEquals(2000, request.requestCode);
        FileExplorerActivity picker = TestDevice.next(settings, FileExplorerActivity.class);
        ListView list = picker.findViewById(R.id.file_folder_lv);
        // The listing starts with a parent row, then folders A before b, each with a child count.
        // Hidden folders and files are left out.
        assertTrue(rows(list).matches("\\.\\. Parent Directory;A 1 item;b 2 items;.*"));
        assertFalse(rows(list).contains("hidden") || rows(list).contains("file.txt"));

        // Position 1 is A, since position 0 is the parent row.
        list.performItemClick(null, 1, 0);
        assertEquals("Current Dir: A", picker.getTitle().toString());
        assertEquals(".. Parent Directory;sdcard 0 items;", rows(list));
        list.performItemClick(null, 1, 0);
        assertEquals("Current Dir: sdcard", picker.getTitle().toString());
        // Entering the empty sdcard folder leaves a listing with no rows at all, not even a parent
        // row.
        assertEquals("", rows(list));

        picker.findViewById(R.id.select_folder_tv).performClick();
        assertTrue(picker.isFinishing());
        String path = new File(storage, "A/sdcard").getPath();
        // Selecting finishes the picker and returns the current folder's full path under the
        // GetPath extra.
        assertEquals(path, shadowOf(picker).getResultIntent().getStringExtra("GetPath"));
        // Robolectric does not route the result back by itself, so it is handed to settings, which
        // saves the path and shows it in the box.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(path, prefs.getString("setting_backup_folder_path", ""));
        assertEquals(path, ((TextView) settings.findViewById(R.id.setting_edit_backup_path_et)).getText().toString());
    }

    private static String up(androidx.appcompat.app.AppCompatActivity screen) {
        // The home item must be handled, so the call returns true; the parent intent then names
        // the screen to go back to.
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        return screen.getSupportParentActivityIntent().getComponent().getClassName();
    }

    @Test
    public void upArrowsGoToTheScreenBefore() {
        SettingActivity settings = openSettings();
        assertEquals(MainActivity.class.getName(), up(settings));
        settings.findViewById(R.id.setting_edit_backup_path_bt).performClick();
        // The picker's parent is the settings screen, not the main screen.
        assertEquals(SettingActivity.class.getName(), up(TestDevice.next(settings, FileExplorerActivity.class)));
    }

    @Test
    public void backupFolderBoxTakesNoTypedText() {
        SettingActivity settings = openSettings();
        TextView box = settings.findViewById(R.id.setting_edit_backup_path_et);
        String path = box.getText().toString();
        box.requestFocus();
        // A typed key leaves the backup folder box unchanged, so it only shows the chosen path.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(path, box.getText().toString());
    }

    @Test
    public void themeDialogSavesTheChoiceAndReopensTheMainScreenInIt() {
        // Each row holds the view to click, the theme number to be stored, the status-bar color
        // expected afterwards, and the radio button expected to be checked the next time the
        // dialog opens.
        int[][] choices = {{R.id.light_theme_radio, 1, R.color.colorPrimaryDark_Light, R.id.light_theme_radio},
                {R.id.default_theme_iv, 0, R.color.colorPrimaryDark_Default, R.id.default_theme_radio},
                {R.id.dark_theme_iv, 2, R.color.colorPrimaryDark_Dark, R.id.dark_theme_radio}};
        MainActivity main = device.startMain();
        int checked = R.id.dark_theme_radio; // nothing stored yet: dark
        for (int[] choice : choices) {
            while (shadowOf(main).getNextStartedActivity() != null) ;
            shadowOf(main).clickMenuItem(R.id.menu_setup_theme);
            AlertDialog dialog = TestDevice.dialog(main.getString(R.string.action_theme_title));
            assertEquals(checked, ((RadioGroup) dialog.findViewById(R.id.radioThemeSelection)).getCheckedRadioButtonId());
            dialog.findViewById(choice[0]).performClick();
            // The reopened main screen should show the choice just saved, so it becomes the
            // expected checked button for the next round.
            checked = choice[3];
            dialog.dismiss();
            assertEquals(choice[1], AppUtils.getThemeSelection(main));
            // Choosing a theme finishes the main screen. Its replacement must show the chosen
            // status-bar color, and it becomes main for the next round.
            assertTrue(main.isFinishing());
            main = TestDevice.next(main, MainActivity.class);
            assertEquals(main.getColor(choice[2]), main.getWindow().getStatusBarColor());
        }
    }
}
