/*
 * Shows a settings screen that reads and writes user preferences through one AppPrefs instance:
 * auto backup before uninstall, backup folder, backup filename format, list sort order and visible
 * columns, date format and first tab. onCreate sets up the layout, ads, prefs and toolbar, then
 * calls initViews, which wires every widget; prefs must be assigned first because every handler
 * reads it. The sort and filename dialogs edit working copies held in fields and persist them only
 * on OK, sharing one dialog field that is cleared on close and in onDestroy. Changes are pushed to
 * MainActivity through its static resortAllLists and refreshTabs calls.
 */
package com.torvedor.rootuninstaller.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torvedor.rootuninstaller.R;
import com.torvedor.rootuninstaller.config.MyApplication;
import com.torvedor.rootuninstaller.fileexplorer.FileExplorerActivity;

import app.uninstaller.core.model.AppPrefs;
import app.utility.AppUtils;
import app.utility.BannerAdListener;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends ThemedActivity {

    private CheckBox backupCheckBox;

    /**
     * backupFormatText and backupExampleText live inside the filename format dialog and are
     * reassigned each time it opens, while formatText is the label on the settings screen itself.
     */
    private TextView backupFormatText, formatText;
    private TextView backupExampleText;
    /**
     * Working copy of the four filename parts; filled from prefs by loadFilenameFormat, edited by
     * the dialog checkboxes and written back only by saveFilenameFormat.
     */
    private boolean appNameFormat, packageNameFormat, versionNameFormat, versionCodeFormat;

    private Spinner datetimeFormatSpinner;
    private Spinner firstPageSpinner;

    private EditText backupPathEdit;


    /**
     * Working sort choice while the sort dialog is open, using the codes listed in showSortDialog;
     * 0 is only the value before the dialog first loads prefs.
     */
    private int sortElement = 0;
    private int sortType = 0;

    private RadioButton sortAscendingCb, sortDescendingCb;

    private RadioButton sortAppNameRadio, sortPackageNameRadio,
            sortSizeRadio, sortInstallTimeRadio;

    /**
     * Working copy of which columns to show; reloaded from prefs each time the sort dialog opens
     * and persisted only from its OK button.
     */
    private boolean showPackageName = true;
    private boolean showSize = true;
    private boolean showStatus = true;
    private boolean showInstallTime = true;

    private CheckBox showPackageNameCb, showSizeCb,
            showStatusCb, showInstallTimeCb;

    MyApplication application;

    /**
     * Assigned in onCreate before initViews, so any handler that reads settings depends on
     * onCreate having run.
     */
    private AppPrefs prefs;

    /**
     * Builds the format pattern and a sample name in step: each chosen part adds a token ending in
     * an underscore, then the last underscore is cut and ".apk" appended. For app name plus
     * version name this gives "AppName_VersionName.apk" and "RootUninstaller_1.0.4.apk". With no
     * part chosen both stay empty. It writes to the dialog's text views, so it may only run after
     * showFilenameFormatDialog has assigned them.
     */
    private void refreshFilenameExample() {
        String format = "",
                example = "";
        if (appNameFormat) {
            format += "AppName_";
            example += "RootUninstaller_";
        }
        if (packageNameFormat) {
            format += "PackgeName_";
            example += "com.example.rootuninstaller_";
        }
        if (versionNameFormat) {
            format += "VersionName_";
            example += "1.0.4_";
        }
        if (versionCodeFormat) {
            format += "VersionCode_";
            example += "5_";
        }
        if (format.length() > 0) {
            format = format.substring(0, format.length() - 1);
            format += ".apk";
            example = example.substring(0, example.length() - 1);
            example += ".apk";
        }
        backupFormatText.setText(format);
        backupExampleText.setText(example);
    }

    /**
     * Reloads the flags from prefs before building, so the label always shows the saved format and
     * overwrites any unsaved edits in the fields. With the defaults it returns
     * "AppName_VersionName.apk".
     */
    private String buildFormatLabel() {
        loadFilenameFormat();
        String label = "";
        if (appNameFormat) label += "AppName_";
        if (packageNameFormat) label += "PackgeName_";
        if (versionNameFormat) label += "VersionName_";
        if (versionCodeFormat) label += "VersionCode_";
        if (label.length() > 0) {
            label = label.substring(0, label.length() - 1);
            label += ".apk";
        }
        return label;
    }

    /**
     * Holds whichever dialog was shown last; both dialogs store into it, so only the most recent
     * one is tracked.
     */
    private AlertDialog dialog;

    /**
     * Dismisses only a dialog that is still showing, then drops the reference in either case; any
     * exception is printed rather than thrown.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each show flag onto its checkbox. Setting a checkbox to the state it already has does
     * not notify its listener, so calling this from those listeners does not loop.
     */
    private void syncShowCheckBoxes() {
        if (showPackageName) showPackageNameCb.setChecked(true);
        else showPackageNameCb.setChecked(false);
        if (showSize) showSizeCb.setChecked(true);
        else showSizeCb.setChecked(false);
        if (showStatus) showStatusCb.setChecked(true);
        else showStatusCb.setChecked(false);
        if (showInstallTime) showInstallTimeCb.setChecked(true);
        else showInstallTimeCb.setChecked(false);
    }


    /**
     * Defaults are app name and version name on, package name and version code off.
     */
    private void loadFilenameFormat() {
        appNameFormat = prefs.getBoolean("setting_backup_filename_has_appname", true);
        packageNameFormat = prefs.getBoolean("setting_backup_filename_has_packagename", false);
        versionNameFormat = prefs.getBoolean("setting_backup_filename_has_versionname", true);
        versionCodeFormat = prefs.getBoolean("setting_backup_filename_has_versioncode", false);
    }

    private void saveFilenameFormat() {
        prefs.putBoolean("setting_backup_filename_has_appname", appNameFormat);
        prefs.putBoolean("setting_backup_filename_has_packagename", packageNameFormat);
        prefs.putBoolean("setting_backup_filename_has_versionname", versionNameFormat);
        prefs.putBoolean("setting_backup_filename_has_versioncode", versionCodeFormat);
    }

    /**
     * Each opening rereads sort and column settings from prefs, so closing the dialog without OK
     * drops every change made in it. The radio and checkbox fields are rebound to the new dialog
     * view each time.
     */
    @SuppressLint("InflateParams")
    private void showSortDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_sort_selection, null);
            builder.setTitle("Settings");
            builder.setView(dialogView);
            builder.setCancelable(true);

            sortAppNameRadio = dialogView.findViewById(R.id.dialog_sort_app_name_cb);
            sortPackageNameRadio = dialogView.findViewById(R.id.dialog_sort_package_name_cb);
            sortSizeRadio = dialogView.findViewById(R.id.dialog_sort_size_cb);
            sortInstallTimeRadio = dialogView.findViewById(R.id.dialog_sort_install_time_cb);
            sortAscendingCb = dialogView.findViewById(R.id.dialog_sort_ascending_cb);
            sortDescendingCb = dialogView.findViewById(R.id.dialog_sort_descending_cb);

            // Default 1 and 1 means sort by app name, ascending.
            sortElement = prefs.getInt("pref_sort_by_element", 1);
            sortType = prefs.getInt("pref_sort_by_type", 1);
            syncSortRadios();

            // sort element: 1 = app name, 2 = package name, 3 = install time, 4 = size
            sortAppNameRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    sortElement = 1;
                    syncSortRadios();
                }
            });
            sortPackageNameRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    sortElement = 2;
                    syncSortRadios();
                }
            });
            sortSizeRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    sortElement = 4;
                    syncSortRadios();
                }
            });
            sortInstallTimeRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    sortElement = 3;
                    syncSortRadios();
                }
            });

            // sort type: 1 = ascending, 2 = descending
            sortAscendingCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    sortType = 1;
                    syncSortRadios();
                }
            });
            sortDescendingCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    sortType = 2;
                    syncSortRadios();
                }
            });


            showPackageNameCb = dialogView.findViewById(R.id.dialog_show_package_name_cb);
            showSizeCb = dialogView.findViewById(R.id.dialog_show_size_cb);
            showStatusCb = dialogView.findViewById(R.id.dialog_show_status_cb);
            showInstallTimeCb = dialogView.findViewById(R.id.dialog_show_install_time_cb);

            showPackageName = prefs.getBoolean("pref_show_package_name", true);

            showSize = prefs.getBoolean("pref_show_size", true);
            showStatus = prefs.getBoolean("pref_show_status", true);
            showInstallTime = prefs.getBoolean("pref_show_install_time", true);

            syncShowCheckBoxes();

            // Each column checkbox writes its flag directly; syncShowCheckBoxes then only
            // reasserts states that already match.
            showPackageNameCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                showPackageName = isChecked;
                syncShowCheckBoxes();
            });
            showSizeCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                showSize = isChecked;
                syncShowCheckBoxes();
            });
            showStatusCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                showStatus = isChecked;
                syncShowCheckBoxes();
            });
            showInstallTimeCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                showInstallTime = isChecked;
                syncShowCheckBoxes();
            });

            // Persists the four column flags and both sort codes, then asks MainActivity to resort
            // all lists with the new settings. Nothing is written until this button is pressed.
            builder.setPositiveButton(getString(R.string.ok_button), (dialogInterface, i) -> {
                try {
                    dismissDialog();
                    prefs.putBoolean("pref_show_package_name", showPackageName);
                    prefs.putBoolean("pref_show_size", showSize);
                    prefs.putBoolean("pref_show_status", showStatus);
                    prefs.putBoolean("pref_show_install_time", showInstallTime);

                    prefs.putInt("pref_sort_by_element", sortElement);
                    prefs.putInt("pref_sort_by_type", sortType);

                    MainActivity.resortAllLists(SettingActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks exactly the radio that matches sortElement and sortType and unchecks the rest; a code
     * outside the handled values leaves that whole group unchecked. Element codes 3 and 4 map to
     * install time and size, in that order.
     */
    private void syncSortRadios() {
        if (sortElement == 1)
            sortAppNameRadio.setChecked(true);
        else
            sortAppNameRadio.setChecked(false);
        if (sortElement == 2)
            sortPackageNameRadio.setChecked(true);
        else
            sortPackageNameRadio.setChecked(false);
        if (sortElement == 4)
            sortSizeRadio.setChecked(true);
        else
            sortSizeRadio.setChecked(false);
        if (sortElement == 3)
            sortInstallTimeRadio.setChecked(true);
        else
            sortInstallTimeRadio.setChecked(false);

        if (sortType == 1)
            sortAscendingCb.setChecked(true);
        else
            sortAscendingCb.setChecked(false);
        if (sortType == 2)
            sortDescendingCb.setChecked(true);
        else
            sortDescendingCb.setChecked(false);
    }

    /**
     * Offers three date patterns whose spinner positions 0, 1 and 2 map to the stored pattern
     * strings; any stored value other than the second or third pattern selects position 0.
     */
    public void setupDatetimeSpinner() {
        datetimeFormatSpinner = findViewById(R.id.datetime_format_spinner);
        List<String> strSpinner = new ArrayList<>();
        strSpinner.add("[MMM d, yyyy] (Ex: Mar 17, 2017)");
        strSpinner.add("[dd-MM-yyyy] (Ex: 17-03-2017)");
        strSpinner.add("[MM/dd/yyyy] (Ex: 03/17/2017)");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, strSpinner);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        datetimeFormatSpinner.setAdapter(dataAdapter);
        String datetimeFormat = prefs.getString("setting_datetime_format", "MMM d, yyyy");
        // Selection is set before the listener is attached.
        if (datetimeFormat.equals("dd-MM-yyyy")) {
            datetimeFormatSpinner.setSelection(1); //select 2nd
        } else if (datetimeFormat.equals("MM/dd/yyyy")) {
            datetimeFormatSpinner.setSelection(2); //select 3rd
        } else {
            datetimeFormatSpinner.setSelection(0); //select 1st
        }
        datetimeFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                try {
                    // Position 1 stores "dd-MM-yyyy", position 2 stores "MM/dd/yyyy", and anything
                    // else stores "MMM d, yyyy", matching the labels added above.
                    if (position == 1) {
                        prefs.putString("setting_datetime_format", "dd-MM-yyyy");
                    } else if (position == 2) {
                        prefs.putString("setting_datetime_format", "MM/dd/yyyy");
                    } else {
                        prefs.putString("setting_datetime_format", "MMM d, yyyy");
                    }
                    // MainActivity is told to refresh its tabs after every selection.
                    MainActivity.refreshTabs(9);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    /**
     * Stores the spinner position itself as the first page, default 0 for the installed tab, so
     * reordering the three entries would change what stored values mean.
     */
    public void setupFirstPageSpinner() {
        firstPageSpinner = findViewById(R.id.select_first_page_spinner);
        List<String> strSpinner = new ArrayList<>();
        strSpinner.add("Installed Tab");
        strSpinner.add("System Tab");
        strSpinner.add("APK Tab");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, strSpinner);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        firstPageSpinner.setAdapter(dataAdapter);
        int selectFirstPage = prefs.getInt("setting_select_first_page", 0);
        firstPageSpinner.setSelection(selectFirstPage);
        firstPageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                try {
                    prefs.putInt("setting_select_first_page", position);
                    MainActivity.refreshTabs(9);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    /**
     * init views
     */

    void initViews() {

        // The listener is attached before setChecked, so loading a value that differs from the
        // layout's initial state writes it straight back to prefs. The default is backup enabled.
        backupCheckBox = findViewById(R.id.setting_backup_cb);
        backupCheckBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            try {
                prefs.putBoolean("auto_backup_apk_before_uninstall", checked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        backupCheckBox.setChecked(prefs.getBoolean("auto_backup_apk_before_uninstall", true));

        // select backup folder
        Button editBackupPathBT = findViewById(R.id.setting_edit_backup_path_bt);
        // Opens the folder picker with request code 2000, which onActivityResult matches to
        // receive the chosen path.
        editBackupPathBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(SettingActivity.this, FileExplorerActivity.class);
                    startActivityForResult(intent, 2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button openBackupPathBT = findViewById(R.id.setting_open_backup_path_bt);
        openBackupPathBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String path = prefs.getString("setting_backup_folder_path",
                            Environment.getExternalStorageDirectory().getAbsolutePath() + "/Root_Uninstaller_Backup");
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    Uri myUri = Uri.parse(path);
                    intent.setDataAndType(myUri, "*/apk");
                    startActivity(Intent.createChooser(intent, "Open folder"));
                } catch (Exception e) {
                    // Failures to launch are reported to Crashlytics as well as printed.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        // Shows the saved backup folder, with its own fallback text when none is saved.
        backupPathEdit = findViewById(R.id.setting_edit_backup_path_et);
        backupPathEdit.setText(prefs.getString(
                "setting_backup_folder_path",
                "Root_Uninstaller_Backup"));

        // The sort and display buttons open the same combined dialog, which holds both the sort
        // options and the column options.
        Button sortBT = findViewById(R.id.setting_sort_bt);
        sortBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showSortDialog();
            }
        });
        Button displayBT = findViewById(R.id.setting_dislay_bt);
        displayBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showSortDialog();
            }
        });
        formatText = findViewById(R.id.setting_app_name_backup_format_tv);
        // The label is built from saved prefs, so it reflects the stored format rather than any
        // dialog state.
        formatText.setText(buildFormatLabel());
        formatButton = findViewById(R.id.setting_app_name_backup_format_bt);
        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilenameFormatDialog();
            }
        });
        setupDatetimeSpinner();
        setupFirstPageSpinner();

    }

    /**
     * Loads the saved flags, binds four checkboxes to them and keeps two rules: at least one of
     * app name or package name, and at least one of version name or version code, must stay
     * selected. OK saves the flags and refreshes the screen label; Cancel or dismissing leaves
     * prefs untouched, and the next opening reloads them.
     */
    @SuppressLint("InflateParams")
    public void showFilenameFormatDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_apk_more_func_batch_rename, null);
            builder.setView(dialogView);
            builder.setCancelable(true);
            builder.setTitle("Filename format");
            loadFilenameFormat();

            backupFormatText = dialogView.findViewById(R.id.batch_rename_format_tv);
            backupExampleText = dialogView.findViewById(R.id.batch_rename_example_tv);

            CheckBox appNameCB = dialogView.findViewById(R.id.batch_rename_app_name_cb);
            appNameCB.setChecked(appNameFormat);
            appNameCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Example: app name on, package name off, user unchecks app name. isChecked is
                // false and packageNameFormat is false, so the flag is restored to true and the
                // box re-checked; that re-check runs this listener again with true, which takes
                // the else branch and refreshes the preview. The toast explains the rule.
                if (!isChecked && !packageNameFormat) {
                    appNameFormat = !isChecked;
                    appNameCB.setChecked(!isChecked);
                    Toast.makeText(SettingActivity.this, "At least one of [App Name] or " +
                            "[Package Name] selected!", Toast.LENGTH_LONG).show();
                } else {
                    appNameFormat = isChecked;
                    refreshFilenameExample();
                }
            });

            CheckBox packageNameCB = dialogView.findViewById(R.id.batch_rename_package_name_cb);
            packageNameCB.setChecked(packageNameFormat);
            packageNameCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Same guard as the app name box, checked against the app name flag.
                if (!isChecked && !appNameFormat) {
                    packageNameFormat = !isChecked;
                    packageNameCB.setChecked(!isChecked);
                    Toast.makeText(SettingActivity.this, "At least one of [App Name] or " +
                            "[Package Name] selected!", Toast.LENGTH_LONG).show();
                } else {
                    packageNameFormat = isChecked;
                    refreshFilenameExample();
                }
            });

            CheckBox versionNameCB = dialogView.findViewById(R.id.batch_rename_version_name_cb);
            versionNameCB.setChecked(versionNameFormat);
            versionNameCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The version pair uses the same revert pattern, so at least one version part
                // always stays in the name.
                if (!isChecked && !versionCodeFormat) {
                    versionNameFormat = !isChecked;
                    versionNameCB.setChecked(!isChecked);
                    Toast.makeText(SettingActivity.this, "At least one of [Version Name] or " +
                            "[Version Code] selected!", Toast.LENGTH_LONG).show();
                } else {
                    versionNameFormat = isChecked;
                    refreshFilenameExample();
                }
            });

            CheckBox versionCodeCB = dialogView.findViewById(R.id.batch_rename_version_code_cb);
            versionCodeCB.setChecked(versionCodeFormat);
            versionCodeCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!isChecked && !versionNameFormat) {
                    versionCodeFormat = !isChecked;
                    versionCodeCB.setChecked(!isChecked);
                    Toast.makeText(SettingActivity.this, "At least one of [Version Name] or " +
                            "[Version Code] selected!", Toast.LENGTH_LONG).show();
                } else {
                    versionCodeFormat = isChecked;
                    refreshFilenameExample();
                }
            });

            // The dialog is dismissed before saving; the label is then rebuilt from the prefs just
            // written.
            builder.setPositiveButton(getString(R.string.ok_button), (dialogInterface, i) -> {
                dismissDialog();
                saveFilenameFormat();
                formatText.setText(buildFormatLabel());
            });
            builder.setNegativeButton(getString(R.string.cancel_button), (dialogInterface, i) -> dismissDialog());
            // Draws the preview once for the loaded flags, since the listeners only fire on later
            // changes.
            refreshFilenameExample();
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the folder picker request is handled; the path comes from
        // the "GetPath" extra, is saved, and the text field is reread from prefs so it shows the
        // stored value.
        if ((requestCode == 2000) && (
                resultCode == Activity.RESULT_OK)) {
            String path = data.getStringExtra("GetPath");
            prefs.putString("setting_backup_folder_path", path);
            backupPathEdit.setText(prefs.getString(
                    "setting_backup_folder_path",
                    "Root_Uninstaller_Backup"));
        }
    }

    /**
     * AD
     */

    public InterstitialAd interstitialAd;
    /**
     * Format button on the settings screen; it opens showFilenameFormatDialog.
     */
    private Button formatButton;

    @Override
    public void onBackPressed() {
        // Back shows the interstitial instead of leaving only when the application reports it is
        // not initialized and an ad has already loaded; otherwise back works as usual.
        if (!application.isInitialized() && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The application object is kept for the check in onBackPressed.
        application = (MyApplication) getApplication();
        // banner ad
        View adView = findViewById(R.id.adView);
        // The banner listener is attached only when the layout contains an ad view.
        if (adView != null) {
            AdView wrappedAdView = (AdView) adView;
            wrappedAdView.setAdListener(new BannerAdListener(this, wrappedAdView));
        }
        interstitialAd = AppUtils.loadInterstitialAd(this, 0);
        // prefs must be set before initViews below, which reads it while binding every widget.
        prefs = AppPrefs.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the toolbar's home button as an up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("SETTINGS");
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Closes any open dialog before the activity is torn down so it does not outlive its
        // window.
        dismissDialog();
        super.onDestroy();
    }
}
