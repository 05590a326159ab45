/*
 * Hosts the main screen of a root-oriented app manager. It has four tabs: installed apps, system
 * apps, APK files found on storage, and search or filter results, all backed by static lists.
 * reloadAppData starts LoadAppListTask, which either rebuilds allApps, installedApps, systemApps
 * and apkApps from PackageManager and a storage scan or reads them back from saved files. It also
 * starts LoadPackageNamesTask, which marks running packages, and both tasks end by calling
 * refreshTabs. Search and the three filter tasks replace filteredApps and select the Search tab at
 * index 3, while the details dialog routes uninstall, clear data, enable/disable and system/normal
 * conversion to root shell helpers.
 */
package com.torvedor.rootuninstaller.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torvedor.rootuninstaller.R;
import com.torvedor.rootuninstaller.config.MyApplication;
import com.torvedor.rootuninstaller.config.ShellUtils;

import app.uninstall.list.ApkFragment;
import app.uninstall.list.InstalledAppsFragment;
import app.uninstall.list.SearchAppsFragment;
import app.uninstall.list.SystemAppsFragment;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import app.root.shell.RootShell;
import app.uninstaller.core.model.AppInfo;
import app.uninstaller.core.model.AppPrefs;
import app.uninstaller.core.model.PackageDescriptions;
import app.uninstaller.core.model.PackageEntry;

import app.utility.AppInitializer;
import app.utility.AppUtils;
import app.utility.BannerAdListener;
import app.utility.BaseAsyncTask;
import app.utility.BusyboxUtils;
import app.utility.FileUtils;
import app.utility.ProgressDialogFragment;
import app.utility.RateAppUtils;
import app.utility.RootHelper;
import app.utility.RunningServiceUtils;
import app.utility.StorageUtils;

import app.listener.BillingClient;
import app.listener.PackageListener;
import app.listener.model.BillingErrorInfo;
import app.listener.model.Purchase;
import app.listener.model.SkuDetails;

import android.content.pm.IPackageStatsObserver;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.dawson.applock.core.AppLockActivity;
import me.dawson.applock.core.LockManager;

/**
 * Much of the state is static, so code holding no reference to the activity can reach the lists,
 * flags and refreshTabs. Each new instance overwrites these fields in onCreate and setupPager,
 * while currentTab and the lists also outlive a finished instance.
 */
public class MainActivity extends ThemedActivity
{
    /**
     * Set from RootShell.isAccessGiven in every onResume. It gates the root-only actions: clear
     * data, conversion and the root uninstall path. PackageChangeReceiver reloads only while it is
     * false.
     */
    public static boolean isRooted;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * These four fragment fields are assigned in setupPager. refreshTabs skips any of them that is
     * still null, so it is harmless to call before the pager exists.
     */
    public static InstalledAppsFragment installedFragment;
    public static SystemAppsFragment systemFragment;
    public static SearchAppsFragment searchFragment;
    public static ApkFragment apkFragment;
    /**
     * Starts at 0, so the first back press is always more than 2500 ms after it and only shows the
     * toast; onKeyDown then stores the time of that press here.
     */
    private long lastBackPressTime;
    public PackageManager packageManager;
    /**
     * Created once in registerPackageReceiver. The null check there keeps the repeated onResume
     * calls from registering a second receiver, and onDestroy unregisters the single instance.
     */
    private PackageChangeReceiver packageReceiver;

    /**
     * True from showProgressDialog until hideProgress of LoadAppListTask, covering the whole
     * background load. Being static, it can be read without a reference to the activity.
     */
    public static boolean isLoading;

    private SearchView searchView = null;
    /**
     * Rebuilt by showServices right before ServicesListActivity starts. The intent carries no
     * extras, so this static field is the only thing in this class that holds the service rows for
     * that screen.
     */
    public static ArrayList<PackageEntry> packageEntries;
    /**
     * Overwritten each time showPackageDetails builds a dialog, so it always names the app whose
     * details were opened last.
     */
    public static String selectedAppName;
    /**
     * Refreshed from prefs at the start of every uninstallWithBackup. It defaults to true when the
     * key was never written.
     */
    public static boolean autoBackupBeforeUninstall;
    /**
     * Attached to the SearchView in onCreateOptionsMenu. It is attached again in
     * onOptionsItemSelected for items that no branch handles.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
    {
        // Typing routes results into the Search tab (index 3). Clearing the text empties the
        // results and returns to the tab shown before the search.
        @Override
        public boolean onQueryTextChange(String query)
        {
            try
            {
                // A null query is ignored. In that case the tab selection and filteredApps stay as
                // they were.
                if (query != null)
                {
                    // Lowercasing here pairs with searchApps, which lowercases names and package
                    // names, so matching ignores case. lastSearchQuery keeps this lowercased text
                    // so LoadAppListTask can repeat the search after a reload.
                    query = query.toLowerCase();
                    lastSearchQuery = query;
                    // Only tabs other than Search are remembered, so typing more characters while
                    // already on tab 3 keeps the original tab. Example: on tab 1, typing "ma" and
                    // then clearing leaves tabBeforeSearch at 1, and clearing selects tab 1.
                    if (currentTab != 3)
                        tabBeforeSearch = currentTab;
                    if (query.length() > 0)
                    {
                        filteredApps.clear();
                        filteredApps = searchApps(query);
                        if (currentTab != 3)
                            tabLayout.getTabAt(3).select();
                        refreshTabs(3);
                    }
                    else
                    {
                        filteredApps.clear();
                        refreshTabs(3);
                        tabLayout.getTabAt(tabBeforeSearch).select();
                    }
                }
                
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // Returning true tells the SearchView the change was handled here.
            return true;
        }
        
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            // Submitting does nothing extra, because onQueryTextChange has already rebuilt the
            // results on every keystroke.
            return true;
        }
    };
    
    /**
     * These hold the buttons of the most recently built app lock dialog. updatePasscodeButtons
     * writes to them, so it needs that dialog to have been inflated at least once.
     */
    private Button passwordOnOffButton;
    private Button passwordChangeButton;
    /**
     * Static, so the index survives a recreated activity. onCreate resets it from the
     * setting_select_first_page preference, and the TabLayout listener updates it on every
     * selection. Index 3 is the Search tab in the order setupPager adds the pages.
     */
    private static int currentTab;
    /**
     * Tab to go back to when the search text is cleared. It is only written while the current tab
     * is not the Search tab.
     */
    private int tabBeforeSearch;
    
    /**
     * Working copies for the sort dialog. Element 1 is name, 2 package name, 3 install date and 4
     * size; type 1 is ascending and 2 descending. Both stay 0 until showSortDialog loads the
     * stored values.
     */
    private int sortElement = 0;
    private int sortType = 0;
    /**
     * Working copies of the four display preferences. They are written back to prefs only when the
     * sort dialog's OK button is pressed.
     */
    private boolean showPackageName = true;
    private boolean showSize = true;
    private boolean showStatus = true;
    private boolean showInstallTime = true;
    /**
     * Rebound each time showSortDialog inflates its layout. updateSortRadios and the checkbox
     * updater dereference them, so they must not run before the first dialog is built.
     */
    private RadioButton sortByNameButton;
    private RadioButton sortByPackageButton;
    private RadioButton sortBySizeButton;
    private RadioButton sortByDateButton;
    private RadioButton ascendingButton;
    private RadioButton descendingButton;
    private CheckBox showPackageNameBox;
    /**
     * These point into the details dialog built last. loadPackageSizes writes into them from its
     * asynchronous callback.
     */
    private TextView dataSizeText;
    private TextView cacheSizeText;
    private CheckBox showSizeBox;
    private CheckBox showStatusBox;
    private CheckBox showInstallTimeBox;
    private LinearLayout dataSizeWrapper;
    private LinearLayout cacheSizeWrapper;
    /**
     * Created and connected in setupBilling during onCreate. startPurchase relies on it being
     * non-null.
     */
    private BillingClient billingClient;
    private final List<Purchase> purchases = new ArrayList<>();
    private final List<SkuDetails> skuDetails = new ArrayList<>();
    /**
     * The single dialog this activity tracks. Every show method overwrites it, and dismissDialog
     * closes it and sets it to null, so opening a second dialog drops the reference to the first.
     */
    AlertDialog dialog;
    /**
     * allApps holds every package from PackageManager. After a rebuild, installedApps and
     * systemApps hold the same AppInfo objects split by type. apkApps holds archives found on
     * storage, and filteredApps holds whatever the Search tab shows.
     */
    public static ArrayList<AppInfo> allApps = new ArrayList<>();
    public static ArrayList<AppInfo> installedApps = new ArrayList<>();
    public static ArrayList<AppInfo> systemApps = new ArrayList<>();
    public static ArrayList<AppInfo> apkApps = new ArrayList<>();
    public static ArrayList<AppInfo> filteredApps = new ArrayList<>();
    private String lastSearchQuery;
    /**
     * Replaced by LoadPackageNamesTask with a sorted list of distinct package names that excludes
     * this app's own package.
     */
    public static ArrayList<String> runningPackageNames = new ArrayList<>();
    /**
     * Target folder when a normal app is converted to a system app: priv-app on KitKat and later,
     * app on older releases.
     */
    public static final String systemAppPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "/system/priv-app/" : "/system/app/";
    /**
     * Exists only when the layout contains an ad view. updatePremiumState notifies it when premium
     * turns on.
     */
    public BannerAdListener premiumListener;
    /**
     * Assigned in onCreate, before any dialog, listener or task of this class reads it.
     */
    public AppPrefs prefs;
    MyApplication application;
    /**
     * Many catch blocks record exceptions here. It is assigned in onCreate, so those blocks depend
     * on onCreate having run.
     */
    FirebaseCrashlytics crashLogger;

    static
    {
        String markerFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.RootUninstaller/1.txt";
    }

    /**
     * Called from onCreate when root is available but access was not granted. Ticking the layout's
     * checkbox and pressing OK stores dont_show_device_missing_grant, after which every later call
     * returns without showing anything.
     */
    private void showMissingGrantDialog()
    {
        try
        {
            if (!prefs.getBoolean("dont_show_device_missing_grant", false))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.missing_grant_root_title));

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_missing_grant, null);
                final CheckBox dontShowBox = (CheckBox) dialogView.findViewById(R.id.dont_show_cb);
                builder.setView(dialogView);
                builder.setCancelable(true);

                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissDialog();
                        if (dontShowBox.isChecked())
                        {
                            prefs.putBoolean("dont_show_device_missing_grant", true);
                        }
                    }
                });

                dialog = builder.create();
                dialog.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the grant dialog, keyed on dont_show_device_missing_root. onCreate shows it
     * when RootShell reports no root at all.
     */
    private void showMissingRootDialog()
    {
        try
        {
            if (!prefs.getBoolean("dont_show_device_missing_root", false))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.missing_root_title));

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_missing_root, null);
                final CheckBox dontShowBox = (CheckBox) dialogView.findViewById(R.id.dont_show_cb);
                builder.setView(dialogView);
                builder.setCancelable(true);

                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissDialog();
                        if (dontShowBox.isChecked())
                        {
                            prefs.putBoolean("dont_show_device_missing_root", true);
                        }
                    }
                });

                dialog = builder.create();
                dialog.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Conversion depends on busybox, because moveToSystemPartition runs busybox cp, chmod, chown,
     * chgrp and rm. Without busybox the user is only offered an install, and the conversion is not
     * resumed afterwards; with it the flow continues in showConvertDialog.
     */
    private void checkBusyboxAndConvert(final ApplicationInfo appInfo)
    {
        try
        {
            if (!BusyboxUtils.isBusyboxInstalled())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.missing_busybox_title));

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_install_busybox, null);
                builder.setView(dialogView);
                builder.setCancelable(true);

                builder.setPositiveButton(R.string.install_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            dismissDialog();
                            RootShell.offerBusybox(MainActivity.this);
                        }
                        catch (Exception e)
                        {
                            crashLogger.recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
                dialog = builder.create();
                dialog.show();
            }
            else
            {
                showConvertDialog(appInfo);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the stored sort and display settings into the working fields and keeps the radio
     * buttons exclusive by hand. On OK it writes everything back and resorts every list. Closing
     * the dialog any other way leaves prefs untouched, though the working fields keep the changes
     * until the next open reloads them.
     */
    private void showSortDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_sort_selection, null);
            builder.setTitle("Settings");
            builder.setView(dialogView);
            builder.setCancelable(true);

            sortByNameButton = (RadioButton) dialogView.findViewById(R.id.dialog_sort_app_name_cb);
            sortByPackageButton = (RadioButton) dialogView.findViewById(R.id.dialog_sort_package_name_cb);
            sortBySizeButton = (RadioButton) dialogView.findViewById(R.id.dialog_sort_size_cb);
            sortByDateButton = (RadioButton) dialogView.findViewById(R.id.dialog_sort_install_time_cb);
            ascendingButton = (RadioButton) dialogView.findViewById(R.id.dialog_sort_ascending_cb);
            descendingButton = (RadioButton) dialogView.findViewById(R.id.dialog_sort_descending_cb);

            // The defaults of 1 and 1 mean sort by name ascending when nothing is stored.
            // sortAppList uses the same defaults, so both agree on first use.
            sortElement = prefs.getInt("pref_sort_by_element", 1);
            sortType = prefs.getInt("pref_sort_by_type", 1);

            // This runs before the listeners are attached, so the initial checks fire no listener.
            updateSortRadios();

            // Each radio listener reacts only to becoming checked and then calls updateSortRadios,
            // which unchecks the other element buttons. That manual step is what makes the four
            // buttons act as one group. The setChecked(false) calls it makes fire these listeners
            // with isChecked false, which return at once.
            sortByNameButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sortElement = 1;
                        updateSortRadios();
                    }
                    ;
                }
            });
            sortByPackageButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sortElement = 2;
                        updateSortRadios();
                    }
                    ;
                }
            });
            sortBySizeButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        // Size is code 4 and date is code 3, matching the branches in sortAppList
                        // and updateSortRadios.
                        sortElement = 4;
                        updateSortRadios();
                    }
                    ;
                }
            });
            sortByDateButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sortElement = 3;
                        updateSortRadios();
                    }
                    ;
                }
            });
            ascendingButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sortType = 1;
                        updateSortRadios();
                    }
                    ;
                }
            });
            descendingButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sortType = 2;
                        updateSortRadios();
                    }
                    ;
                }
            });

            showPackageNameBox = (CheckBox) dialogView.findViewById(R.id.dialog_show_package_name_cb);
            showSizeBox = (CheckBox) dialogView.findViewById(R.id.dialog_show_size_cb);
            showStatusBox = (CheckBox) dialogView.findViewById(R.id.dialog_show_status_cb);
            showInstallTimeBox = (CheckBox) dialogView.findViewById(R.id.dialog_show_install_time_cb);

            showPackageName = prefs.getBoolean("pref_show_package_name", true);
            showSize = prefs.getBoolean("pref_show_size", true);
            showStatus = prefs.getBoolean("pref_show_status", true);
            showInstallTime = prefs.getBoolean("pref_show_install_time", true);

            updateFilterCheckboxes();

            // Each checkbox listener copies the state into its field and then calls
            // updateFilterCheckboxes. That sets the same value again, which fires no second change
            // because CompoundButton only notifies on an actual change.
            showPackageNameBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    showPackageName = isChecked;
                    updateFilterCheckboxes();
                }
            });
            showSizeBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    showSize = isChecked;
                    updateFilterCheckboxes();
                }
            });
            showStatusBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    showStatus = isChecked;
                    updateFilterCheckboxes();
                }
            });

            showInstallTimeBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    showInstallTime = isChecked;
                    updateFilterCheckboxes();
                }
            });

            builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {

                        dismissDialog();

                        // The values are persisted only here, so the order used by sortAppList
                        // changes only after OK is pressed.
                        prefs.putBoolean("pref_show_package_name", showPackageName);
                        prefs.putBoolean("pref_show_size", showSize);
                        prefs.putBoolean("pref_show_status", showStatus);
                        prefs.putBoolean("pref_show_install_time", showInstallTime);

                        prefs.putInt("pref_sort_by_element", sortElement);
                        prefs.putInt("pref_sort_by_type", sortType);
                        // resortAllLists reads the sort keys back from prefs, not from these
                        // fields, so the puts above must come first.
                        resortAllLists(MainActivity.this);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            dialog = builder.create();
            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the given list in place by the stored preference and returns that same list.
     * packageType decides where missing sizes and dates come from: 1 measures the installed source
     * path, 2 the archive file, and any other value leaves them unset. An unknown element code
     * leaves the order unchanged. An exception is printed and the list is returned as it then
     * stands.
     */
    public static ArrayList<AppInfo> sortAppList(final Context context, ArrayList<AppInfo> apps, int packageType)
    {
        try
        {
            AppPrefs appPrefs = AppPrefs.getInstance(context);
            int sortElement = appPrefs.getInt("pref_sort_by_element", 1);

            int sortType = appPrefs.getInt("pref_sort_by_type", 1);

            if (sortElement == 1)
            {
                if (sortType == 1)
                    Collections.sort(apps, new Comparator<AppInfo>(){

                        @Override
                        public int compare(AppInfo appInfo1, AppInfo appInfo2) {
                            // Names are lowercased before compareTo, so "apple" and "Apple"
                            // compare equal and "b" sorts after "A".
                            return appInfo1.getName().toLowerCase().compareTo(appInfo2.getName().toLowerCase());
                        }
                    });
                else
                    Collections.sort(apps, new Comparator<AppInfo>(){

                        @Override
                        public int compare(AppInfo appInfo1, AppInfo appInfo2) {
                            // Descending is the same comparison with the two arguments swapped.
                            return appInfo2.getName().toLowerCase().compareTo(appInfo1.getName().toLowerCase());
                        }
                    });
            }
            else if (sortElement == 2)
            {
                if (sortType == 1)
                    Collections.sort(apps, new Comparator<AppInfo>(){

                        @Override
                        public int compare(AppInfo appInfo1, AppInfo appInfo2) {
                            return appInfo1.getPackageName().toLowerCase().compareTo(appInfo2.getPackageName().toLowerCase());
                        }
                    });
                else
                    Collections.sort(apps, new Comparator<AppInfo>(){

                        @Override
                        public int compare(AppInfo appInfo1, AppInfo appInfo2) {
                            return appInfo2.getPackageName().toLowerCase().compareTo(appInfo1.getPackageName().toLowerCase());
                        }
                    });

            }
            else if (sortElement == 4)
            {
                // A size of 0 counts as not yet measured. It is computed here and kept on the
                // AppInfo, so later sorts reuse it; a package whose measured size really is 0 is
                // measured again on every size sort.
                for (AppInfo app : apps)
                {
                    if (app.getSize() == 0)
                    {
                        if (packageType == 1)
                        {
                            app.setSize(FileUtils.getPathSize(app.getSourceDir()));
                        }
                        else if (packageType == 2)
                        {
                            app.setSize(FileUtils.getFileSize(app.getFile()));
                        }
                    }
                }
                if (sortType == 1)
                {
                    Collections.sort(apps, new Comparator<AppInfo>(){

                        @Override
                        public int compare(AppInfo appInfo1, AppInfo appInfo2) {
                            // Boxing into Double gives a numeric order on the sizes, for example
                            // 1.5 before 12.0 when ascending.
                            return new Double(appInfo1.getSize()).compareTo(new Double(appInfo2.getSize()));
                        }
                    });
                }
                else
                {
                    Collections.sort(apps, new Comparator<AppInfo>(){

                        @Override
                        public int compare(AppInfo appInfo1, AppInfo appInfo2) {
                            return new Double(appInfo2.getSize()).compareTo(new Double(appInfo1.getSize()));
                        }
                    });
                }
            }
            else if (sortElement == 3)
            {
                for (AppInfo app : apps)
                {
                    // A missing install date is taken from the file's last-modified time.
                    // File.lastModified returns 0 for a file that does not exist, which gives the
                    // epoch date and puts such entries first when ascending.
                    if (app.getInstallDate() == null)
                    {
                        File f = null;
                        try
                        {
                            if (packageType == 1)
                            {
                                f = new File(app.getSourceDir());
                            }
                            else if (packageType == 2)
                            {
                                f = new File(app.getFile().getPath());
                            }
                            if (f != null)
                            {
                                app.setInstallDate(new Date(f.lastModified()));
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                if (sortType == 1)
                {
                    Collections.sort(apps, new Comparator<AppInfo>()
                    {
                        @Override
                        public int compare(AppInfo appInfo1, AppInfo appInfo2)
                        {
                            return appInfo1.getInstallDate().compareTo(appInfo2.getInstallDate());
                        }
                    });
                }
                else
                {
                    Collections.sort(apps, new Comparator<AppInfo>()
                    {
                        @Override
                        public int compare(AppInfo appInfo1, AppInfo appInfo2)
                        {
                            return appInfo2.getInstallDate().compareTo(appInfo1.getInstallDate());
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Returns the argument itself, so callers that assign the result keep the same list
        // object.
        return apps;
    }
    /**
     * Sorts each list with the packageType that fits its source: archives use 2, package lists and
     * search results use 1. It then reloads all four tabs with mode 9.
     */
    public static void resortAllLists(Context context)
    {
        try
        {
            systemApps = sortAppList(context, systemApps, 1);
            installedApps = sortAppList(context, installedApps, 1);
            apkApps = sortAppList(context, apkApps, 2);
            filteredApps = sortAppList(context, filteredApps, 1);
            refreshTabs(9);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Derives all six buttons from the two fields, so one element and one direction are checked.
     * An element code outside 1 to 4, such as the initial 0, leaves all four element buttons
     * unchecked.
     */
    private void updateSortRadios()
    {
        if (sortElement == 1)
            sortByNameButton.setChecked(true);
        else
            sortByNameButton.setChecked(false);

        if (sortElement == 2)
            sortByPackageButton.setChecked(true);
        else
            sortByPackageButton.setChecked(false);

        if (sortElement == 4)
            sortBySizeButton.setChecked(true);
        else
            sortBySizeButton.setChecked(false);

        if (sortElement == 3)
            sortByDateButton.setChecked(true);
        else
            sortByDateButton.setChecked(false);

        if (sortType == 1)
            ascendingButton.setChecked(true);
        else
            ascendingButton.setChecked(false);

        if (sortType == 2)
            descendingButton.setChecked(true);
        else
            descendingButton.setChecked(false);

    }

    /**
     * Reads the lock state from LockManager each time, so the buttons reflect a passcode set or
     * removed on the lock screen. Button text reads disable or enable, and change is allowed only
     * while a passcode exists.
     */
    private void updatePasscodeButtons()
    {
        if (LockManager.getInstance().getAppLock().isPasscodeSet())
        {
            passwordOnOffButton.setText(R.string.disable_passcode);
            passwordChangeButton.setEnabled(true);
        }
        else
        {
            passwordOnOffButton.setText(R.string.enable_passcode);
            passwordChangeButton.setEnabled(false);
        }
    }

    /**
     * Stores the flag on the application object. When the flag is on, it switches the title to the
     * pro text and tells the ad listener. Passing false changes only the stored flag and the menu;
     * the title is not switched back. invalidateOptionsMenu makes onCreateOptionsMenu run again,
     * so the buy and feedback items swap.
     */
    private void updatePremiumState(boolean flag)
    {
        try
        {
            application.setInitialized(flag);
            if (application.isInitialized())
            {
                setTitle(getResources().getString(R.string.app_title_pro));
                if (premiumListener != null)
                {
                    premiumListener.onPremiumChanged(true);
                }
            }
            invalidateOptionsMenu();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the system uninstaller through an intent, so the user confirms the removal. If
     * ACTION_UNINSTALL_PACKAGE cannot be started, ACTION_DELETE with the same package URI is
     * tried, and a second failure is only printed.
     */
    private void uninstallApp(AppInfo selectedApp)
    {
        try
        {
            Intent appintent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + selectedApp.getPackageName()));
            startActivity(appintent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                Intent appIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + selectedApp.getPackageName()));
                startActivity(appIntent);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Appends and does not clear; loadAllApps clears allApps before calling it. An exception ends
     * the loop and keeps the packages added so far. Sizes, dates and icons are filled in lazily
     * elsewhere.
     */
    private void buildAppList(List<ApplicationInfo> appList)
    {
        try
        {
            for (ApplicationInfo appInfo : appList)
            {
                AppInfo info = new AppInfo();

                info.setName(appInfo.loadLabel(packageManager).toString());
                info.setPackageName(appInfo.packageName);
                info.setSourceDir(appInfo.sourceDir);
                info.setPublicSourceDir(appInfo.publicSourceDir);
                info.setFlags(appInfo.flags);
                allApps.add(info);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True when the package declares a launcher entry. The details dialog uses this to enable or
     * disable its launch button.
     */
    private boolean hasLaunchIntent(String packageName)
    {
        try
        {
            Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (mainIntent != null)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accepts a null or already closed dialog and always nulls the field. That lets every show
     * method call it before building a new dialog.
     */
    final void dismissDialog()
    {
        try
        {
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
            dialog = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateFilterCheckboxes()
    {
        if (showPackageName)
            showPackageNameBox.setChecked(true);
        else
            showPackageNameBox.setChecked(false);

        if (showSize)
            showSizeBox.setChecked(true);
        else
            showSizeBox.setChecked(false);

        if (showStatus)
            showStatusBox.setChecked(true);
        else
            showStatusBox.setChecked(false);

        if (showInstallTime)
            showInstallTimeBox.setChecked(true);
        else
            showInstallTimeBox.setChecked(false);
    }

    /**
     * A system package is removed by FileUtils using its public source path. The ShellUtils
     * uninstall used for user packages is not tried here.
     */
    private void uninstallSystemApp(AppInfo app)
    {
        try
        {
            FileUtils.uninstallSystemApk(this, app.getPublicSourceDir());
        }
        catch (Exception e)
        {
            crashLogger.recordException(e);
            e.printStackTrace();
        }

    }

    /** Show different conversion dialogs depending on the app state and location */
    private void showConvertDialog(ApplicationInfo appInfo)
    {
        try
        {
            // inconsistency between app and actual location?
            final boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
            // The flags and the install path disagree when the passed info may be out of date, so
            // a fresh ApplicationInfo is fetched and the checks below use current data. If the
            // package no longer exists, the flow ends with an error dialog.
            if (isSystemApp && appInfo.sourceDir.contains("/data/app/")
                    || (!isSystemApp && appInfo.sourceDir.contains("/system/")))
            {
                try
                {
                    appInfo = packageManager.getApplicationInfo(appInfo.packageName, 0);
                }
                catch (NameNotFoundException e)
                {
                    showError("Application not found!");
                    return;
                }
            }

            // get app name and prefetch data
            String appName = (String) appInfo.loadLabel(packageManager);
            // The flags are read again because appInfo may have been replaced just above.
            final boolean convertingFromSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
            // A final copy for the dialog callbacks, since the parameter itself is reassigned and
            // cannot be captured.
            final ApplicationInfo targetInfo = appInfo;
            // check if we are dealing with received updates for a system app...
            if ((convertingFromSystemApp) && (appInfo.sourceDir.contains("/data/app/")))
            {
                // updated system app -> remove updates
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Error");
                builder.setMessage("Can not convert this application (" + appName + "), please Remove installed updates first!");
                builder.setPositiveButton("Remove updates", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // Opens the system uninstall screen for the package. The dialog text
                            // asks the user to remove the installed updates there before trying
                            // again.
                            Intent appintent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + targetInfo.packageName));
                            startActivity(appintent);
                            dismissDialog();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            dismissDialog();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });
                dialog = builder.create();
                dialog.show();
            }
            // check if we are dealing with a non-updated system app...
            else if (!convertingFromSystemApp && appInfo.sourceDir.contains("/system/"))
            {
                showError("Can not convert this application (" + appName + "). You might need to reboot once!");
            }
            else
            // move to the target location
            {
                // Warnings accumulate in this string. A non-empty result is prefixed with
                // "Warning: " before the question.
                String warning = "";
                // pkg.apk marks a copied app. Inside an asec path it only adds a warning; anywhere
                // else the app is on the SD card, and the flow stops with an error.
                if (!convertingFromSystemApp && appInfo.sourceDir.endsWith("pkg.apk"))
                {
                    // encypted app copy
                    if (appInfo.sourceDir.contains("asec"))
                    {
                        // app still inside encrypted container -> warn
                        warning += "This application (" + appName + ") seems to be an encrypted app and therefore might not be convertible to a system app! Continue at your own risk!\n\n";
                    }
                    else
                    {
                        // app still on sd card inside usual path, but actually on
                        // secondary partition -> block
                        showError("This application (" + appName
                                + ") is currently installed on SD card. Please move this app to Internal memory before convert to System app!");
                        return;
                    }
                }
                if (convertingFromSystemApp)
                    warning += "Converting [System app] to [Normal app] is NOT recommended and will most definitely damage something on your system when doing so.\n\n";
                // On Lollipop and later one more warning is appended, whatever the direction of
                // the conversion.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    warning += "On Android 5.0+, this feature is highly experimental and most system apps won't ever work again once moved!\n\n";
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Convert");
                // Example: a normal app named Foo on KitKat with no warnings gives "Are you sure
                // you want to convert this app (Foo) to [System app]?".
                builder.setMessage((warning.length() > 0 ? "Warning: " + warning : "") + "Are you sure you want to convert this app (" + appName + ") to "
                        + (convertingFromSystemApp ? "[Normal" : "[System") + " app]?\n");
                // OK starts ConvertAppTask, whose background step is moveToSystemPartition. The
                // AlertDialog button closes the dialog by itself, so no dismiss call is needed
                // here.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        (new ConvertAppTask()).execute(targetInfo);
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            dismissDialog();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });
                dialog = builder.create();
                dialog.show();

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Flips the enabled state through ShellUtils. On success it sets reload_all_app_info_flag, so
     * the following reloadAppData(9) rebuilds from PackageManager instead of reading the saved
     * lists. A failure shows a toast and leaves the lists as they are.
     */
    final void togglePackageEnabled(String packageName)
    {
        try
        {
            if (ShellUtils.isAppEnabled(this, packageName))
            {
                if (ShellUtils.disableApp(this, packageName))
                {
                    Toast.makeText(this, getString(R.string.disable_package_success), Toast.LENGTH_LONG).show();
                    if (prefs != null)
                    {
                        prefs.putBoolean("reload_all_app_info_flag", true);
                    }
                    reloadAppData(9);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.enable_disable_package_fail), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                if (ShellUtils.enableApp(this, packageName))
                {
                    Toast.makeText(this, getString(R.string.enable_package_success), Toast.LENGTH_LONG).show();
                    if (prefs != null)
                    {
                        prefs.putBoolean("reload_all_app_info_flag", true);
                    }
                    reloadAppData(9);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.enable_disable_package_fail), Toast.LENGTH_LONG).show();
                }

            }
        }
        catch (Exception e)
        {
            crashLogger.recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Puts the same AppInfo objects into both lists, so installed and system entries are shared
     * with allApps. Type 1 marks system and 0 installed. This app's own package is kept out of
     * installedApps but stays in allApps, so search can still find it; null entries are skipped.
     */
    private void splitAppsByType(List<AppInfo> all_apps)
    {
        try
        {
            String localPackageName = this.getPackageName();

            for (AppInfo app : all_apps)
            {
                if (app != null)
                {
                    // FLAG_SYSTEM is the lowest bit, so the masked value is either 1 or 0. This is
                    // why the == 1 tests on flags throughout this class work.
                    if ((app.getFlags() & ApplicationInfo.FLAG_SYSTEM) == 1)
                    {
                        app.setType(1);
                        systemApps.add(app);
                    }
                    else
                    {
                        if (!localPackageName.equals((app.getPackageName())))
                        {
                            app.setType(0);
                            installedApps.add(app);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            crashLogger.recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Scans primary external storage and then each directory from StorageUtils for archive files.
     * Each file is parsed with getPackageArchiveInfo, and files that do not parse (null info) are
     * skipped. The result is sorted with packageType 2, so any size or date the sort needs is read
     * from the archive file.
     */
    private ArrayList<AppInfo> findApkFiles()
    {
        ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
        try
        {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (file.exists())
            {
                for (File apkFile : FileUtils.listApkFiles(file, 0))
                {
                    String arApk = apkFile.getAbsolutePath();
                    PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(arApk, 0);
                    if (packageInfo != null)
                    {
                        AppInfo myAppInfo = new AppInfo();
                        // Both paths are pointed at the archive before loadLabel, so the label can
                        // be read from the archive's own resources.
                        packageInfo.applicationInfo.sourceDir = arApk;
                        packageInfo.applicationInfo.publicSourceDir = arApk;
                        myAppInfo.setName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                        myAppInfo.setPackageName(packageInfo.packageName);
                        myAppInfo.setFile(apkFile);
                        myAppInfo.setSourceDir(packageInfo.applicationInfo.sourceDir);
                        myAppInfo.setPublicSourceDir(packageInfo.applicationInfo.publicSourceDir);
                        myAppInfo.setVersionName(packageInfo.versionName);
                        myAppInfo.setArchiveVersionCode(packageInfo.versionCode);
                        appList.add(myAppInfo);
                    }
                }
            }
            // Also search external storages
            List<File> storageList = StorageUtils.getStorageDirectories(this);
            if (storageList != null)
            {
                for (File aFile : storageList)
                {
                    if (aFile != null)
                    {
                        if (aFile.exists())
                        {
                            for (File apkFile : FileUtils.listApkFiles(aFile, 0))
                            {
                                String arApk = apkFile.getAbsolutePath();
                                PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(arApk, 0);
                                if (packageInfo != null)
                                {
                                    AppInfo myAppInfo = new AppInfo();
                                    packageInfo.applicationInfo.sourceDir = arApk;
                                    packageInfo.applicationInfo.publicSourceDir = arApk;
                                    myAppInfo.setName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                                    myAppInfo.setSourceDir(packageInfo.applicationInfo.sourceDir);
                                    myAppInfo.setPublicSourceDir(packageInfo.applicationInfo.publicSourceDir);
                                    myAppInfo.setPackageName(packageInfo.packageName);
                                    myAppInfo.setFile(apkFile);
                                    myAppInfo.setVersionName(packageInfo.versionName);
                                    myAppInfo.setArchiveVersionCode(packageInfo.versionCode);
                                    appList.add(myAppInfo);
                                }
                            }
                        }
                    }
                }
            }
            appList = sortAppList(this, appList, 2);
        }
        catch (Exception e)
        {
            crashLogger.recordException(e);
            e.printStackTrace();
        }
        return appList;
    }

    /**
     * Fills the data and cache rows of the current details dialog asynchronously. The rows are
     * hidden when a size is zero, when the query fails, or when the reflective call throws. Sizes
     * are shown in MB with two decimals and also stored on the AppInfo.
     */
    private void loadPackageSizes(final AppInfo app)
    {
        try
        {
            // sizes are read through the hidden getPackageSizeInfo API
            PackageManager pm = this.getPackageManager();
            // getPackageSizeInfo is looked up by reflection with IPackageStatsObserver as its
            // parameter type. If the lookup or the call throws, both the cache row and the data
            // row are hidden.
            Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            getPackageSizeInfo.invoke(pm, app.getPackageName(), new IPackageStatsObserver.Stub()
            {
                @Override
                public void onGetStatsCompleted(final PackageStats pStats, final boolean succeeded)
                {
                    try
                    {
                        // Views may only be changed on the UI thread, so the result is posted
                        // there. The Runnable is wrapped in a Thread object, but runOnUiThread
                        // just calls its run method and no new thread is started.
                        runOnUiThread(new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (succeeded)
                                {
                                    // Internal and external cache bytes are added together, and a
                                    // sum of zero hides the row. Example: 3,145,728 + 1,048,576 =
                                    // 4,194,304 bytes, divided by 1024 twice, shows "4.00 MB".
                                    if (pStats.cacheSize + pStats.externalCacheSize == 0)
                                    {
                                        cacheSizeWrapper.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        app.setCacheSize((double) (pStats.cacheSize + pStats.externalCacheSize) / 1024.0 / 1024.0);
                                        cacheSizeText.setText(String.format("%.2f", app.getCacheSize()) + " MB");
                                    }
                                    if (pStats.dataSize + pStats.externalDataSize == 0)
                                    {
                                        dataSizeWrapper.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        app.setDataSize((double) (pStats.dataSize + pStats.externalDataSize) / 1024.0 / 1024.0);
                                        dataSizeText.setText(String.format("%.2f", app.getDataSize()) + " MB");
                                    }
                                }
                                else
                                {
                                    cacheSizeWrapper.setVisibility(View.GONE);
                                    dataSizeWrapper.setVisibility(View.GONE);
                                }
                            }
                        }));
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e2)
        {
            cacheSizeWrapper.setVisibility(View.GONE);
            dataSizeWrapper.setVisibility(View.GONE);
            e2.printStackTrace();
        }
    }

    /**
     * Registers the premium product as the only non-consumable, turns on auto acknowledge, auto
     * consume and logging, connects, and installs the listener. Any callback reporting the premium
     * id stores root_uninstaller_premium in prefs. onCreate reads that flag on the next launch,
     * and updatePremiumState applies it at once in this session.
     */
    private void setupBilling()
    {
        final String publicKey = "YOUR_PLAY_LICENSE_KEY";
        List<String> consumables = new ArrayList<>();
        List<String> inapps = Collections.singletonList("root_uninstaller_premium");
        List<String> subscriptions = new ArrayList<>();
        billingClient = new BillingClient(this, publicKey);
        billingClient.setConsumableIds(consumables);
        billingClient.setNonConsumableIds(inapps);
        billingClient.setSubscriptionIds(subscriptions);
        billingClient.enableAutoAcknowledge();
        billingClient.enableAutoConsume();
        billingClient.enableLogging();
        billingClient.connect();
        billingClient.setBillingListener(new PackageListener() {
            @Override
            public void onPurchasesFetched(List<Purchase> list) {
                // Stops at the first premium purchase. Purchases listed before it are added to the
                // purchases list, and those after it are not examined.
                for (Purchase purchase : list) {
                    if (purchase.getProductId().equalsIgnoreCase("root_uninstaller_premium")) {
                        prefs.putBoolean("root_uninstaller_premium", true);
                        updatePremiumState(true);
                        break;
                    }
                    purchases.add(purchase);
                }
            }

            @Override
            public void onProductsPurchased(List<Purchase> list) {
                for (Purchase purchase : list)
                    if (purchase.getProductId().equalsIgnoreCase("root_uninstaller_premium")) {
                        prefs.putBoolean("root_uninstaller_premium", true);
                        updatePremiumState(true);
                        break;
                    }
            }

            @Override
            public void onPurchaseAcknowledged(Purchase purchase) {
                if (purchase.getProductId().equalsIgnoreCase("root_uninstaller_premium")) {
                    prefs.putBoolean("root_uninstaller_premium", true);
                    updatePremiumState(true);
                }
            }

            @Override
            public void onPurchaseConsumed(Purchase purchase) {

            }

            @Override
            public void onSkuDetailsFetched(List<SkuDetails> list) {
                skuDetails.addAll(list);
            }

            @Override
            public void onBillingError(BillingClient client, BillingErrorInfo info) {

            }
        });
    }

    /**
     * Called from every onResume. The package data scheme in the filter is needed because package
     * added and removed broadcasts carry a package: URI.
     */
    private void registerPackageReceiver()
    {
        try
        {
            if (packageReceiver != null)
                return;
            packageReceiver = new PackageChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            registerReceiver(packageReceiver, filter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Before Marshmallow, storage permission is granted at install time, so true is returned
     * without a check.
     */
    private boolean hasStoragePermission()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermission == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Does nothing when the package has no launch intent. NEW_TASK starts the target app in its
     * own task.
     */
    @SuppressLint("WrongConstant")
    private void launchApp(String packageName)
    {
        try
        {
            Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (mainIntent != null)
            {
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The positive button is labelled cancel and the negative button starts the purchase, so the
     * buy action sits on the negative slot.
     */
    private void showBuyProDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.buy_pro_title));
        builder.setMessage(getString(R.string.buy_pro_content));
        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.cancel_button), new  DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dismissDialog();
            }
        });
        builder.setNegativeButton(getString(R.string.buy_pro_button), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    startPurchase();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        dialog = builder.create();
        dialog.show();

    }

    /**
     * Both buttons go on to the lock screen. Don't Show also stores password_forgot_warning_flag2
     * as false, which the app lock menu checks before showing this warning.
     */
    private void showPasswordWarning(final int requestCode)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.password_forget_warning_title);
        builder.setMessage(getString(R.string.password_forget_warning_content));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dismissDialog();
                startAppLock(requestCode);
            }
        });


        builder.setNegativeButton("Don't Show", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dismissDialog();
                prefs.putBoolean("password_forgot_warning_flag2", false);
                startAppLock(requestCode);
            }
        });

        dialog = builder.create();
        dialog.show();

    }

    /**
     * Launches the purchase flow for the premium id. The outcome arrives through the listener
     * installed in setupBilling.
     */
    private void startPurchase()
    {
        try
        {
            billingClient.purchase(this, "root_uninstaller_premium");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mode codes match the tab positions: 0 installed, 1 system, 2 APK, 3 search, and 9 reloads
     * all four. These codes differ from LoadAppListTask's modes, where 1 and 3 both rebuild the
     * installed and system lists.
     */
    public static void refreshTabs(int type)
    {
        try
        {
            if (type == 0 || type == 9)
            {
                if (installedFragment != null)
                {
                    installedFragment.reloadApps();
                }
            }
            if (type == 1 || type == 9)
            {
                if (systemFragment != null)
                {
                    systemFragment.reloadApps();
                }
            }
            if (type == 3 || type == 9)
            {
                if (searchFragment != null)
                {
                    searchFragment.reloadApps();
                }
            }
            if (type == 2 || type == 9)
            {
                if (apkFragment != null)
                {
                    apkFragment.reloadApps();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Request code 2000 is the one onRequestPermissionsResult checks. Below Marshmallow nothing is
     * requested.
     */
    private void requestStoragePermission()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2000);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The request code is also sent as the "type" extra and comes back in onActivityResult. It is
     * 1000 when no passcode is set, 1001 when one exists, and 1002 from the change button.
     */
    private void startAppLock(int requestCode)
    {
        try
        {
            Intent lockIntent = new Intent(this, AppLockActivity.class);
            lockIntent.putExtra("type", requestCode);
            startActivityForResult(lockIntent, requestCode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * FilterServicesTask shows this when it finds anything. The neutral button stores
     * running_services_warning_flag as false, which stops later displays; OK only closes the
     * dialog.
     */
    private void showRunningServiceWarning()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.running_service_warning_dialog_title);
            builder.setMessage(getString(R.string.running_service_warning_dialog_content));
            builder.setPositiveButton("OK", new  DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            builder.setNeutralButton(getString(R.string.dont_show_again), new  DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    prefs.putBoolean("running_services_warning_flag", false);
                }
            });
            dialog = builder.create();
            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * FilterRunningTask shows this when it finds running apps. The neutral button stores
     * running_warning_flag as false, which stops later displays.
     */
    private void showRunningWarning()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.running_warning_title);
        builder.setMessage(getString(R.string.running_warning_content));
        builder.setPositiveButton("OK", new  DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.setNeutralButton(getString(R.string.dont_show_again), new  DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                prefs.putBoolean("running_warning_flag", false);
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Keeps allApps entries whose lowercased name or package name contains the query, in list
     * order, then sorts them. The counter is checked before each entry and breaks once it exceeds
     * 30, so at most 31 results come back. An entry with a null name throws inside the inner try
     * and is skipped.
     */
    private ArrayList<AppInfo> searchApps(String query)
    {
        ArrayList<AppInfo> result = new ArrayList<>();

        try
        {
            if (allApps != null)
            {
                int limit = 0;
                for (AppInfo app : allApps)
                {
                    if (limit > 30)
                        break;
                    if (app != null)
                    {
                        try
                        {
                            String fixedName = app.getName().toLowerCase();
                            String fixedPackageName = app.getPackageName().toLowerCase();
                            if (fixedName.contains(query) || fixedPackageName.contains(query))
                            {
                                result.add(app);
                                limit++;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            result = sortAppList(this, result, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            crashLogger.recordException(e);
        }
        return result;
    }

    /**
     * The order here fixes the tab indices used everywhere else: 0 Installed, 1 System, 2 APK
     * Manager, 3 Search. The static fragment fields are replaced on each call, so refreshTabs
     * targets the fragments of the latest pager.
     */
    private void setupPager(ViewPager pager)
    {

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        installedFragment = new InstalledAppsFragment();
        adapter.addFragment(installedFragment, "Installed");
        systemFragment = new SystemAppsFragment();
        adapter.addFragment(systemFragment, "System");
        apkFragment = new ApkFragment();
        adapter.addFragment(apkFragment, "APK Manager");
        searchFragment = new SearchAppsFragment();
        adapter.addFragment(searchFragment, "Search");
        pager.setAdapter(adapter);

    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by page position. addFragment
     * appends one to each, so index n of both lists always belongs to the same page.
     */
    class TabPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        //Add the fragments to the list & the titles to the list
        public void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * First step of the conversion chain: optional warning, then busybox check, then
     * showConvertDialog, then ConvertAppTask. Unless dont_show_convert_app_warning is stored, the
     * chain continues only through OK. Closing the dialog with back ends the chain.
     */
    private void checkConvertWarning(final ApplicationInfo info)
    {
        try
        {
            if (!prefs.getBoolean("dont_show_convert_app_warning", false))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.warning_convert_app_title));

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_warning_convert_app, null);
                final CheckBox dontShowBox = (CheckBox) dialogView.findViewById(R.id.dont_show_cb);
                builder.setView(dialogView);
                builder.setCancelable(true);

                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissDialog();
                        if (dontShowBox.isChecked())
                        {
                            prefs.putBoolean("dont_show_convert_app_warning", true);
                        }
                        checkBusyboxAndConvert(info);
                    }
                });

                dialog = builder.create();
                dialog.show();
            }
            else
            {
                checkBusyboxAndConvert(info);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the tracked dialog with a plain error dialog. Background code reaches it only
     * through runOnUiThread, as in moveToSystemPartition.
     */
    void showError(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error").setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    dismissDialog();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Public with a single View parameter, which is the signature a layout onClick attribute
     * requires. The view must be a TextView, or the cast throws and is only printed. Before
     * Honeycomb the older text clipboard is used.
     */
    public void CopyPressed(View view)
    {
        try
        {
            String text = ((TextView) view).getText().toString();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
            else
            {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("WPR", text);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(this, "Copied to clipboard: " + text, Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system app info screen for the package. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
     * that screen out of the back stack and the recents list.
     */
    public void openPackageSettings(String packageName)
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * First backs up the apk when the preference is on, which is the default. System packages are
     * then removed only with root, and nothing happens without it. User packages try the root
     * uninstall and fall back to the system uninstaller when it returns false or when there is no
     * root.
     */
    public void uninstallWithBackup(final AppInfo app)
    {
        try
        {
            autoBackupBeforeUninstall = prefs.getBoolean("auto_backup_apk_before_uninstall", true);
            if (autoBackupBeforeUninstall)
            {
                FileUtils.backupApk(this, app, false);
            }
            if (app.getType() == 1)
            {
                if (isRooted)
                {
                    uninstallSystemApp(app);
                }
            }
            else
            {
                // user app
                if (isRooted)
                {
                    if (!ShellUtils.uninstallApp(app.getPackageName()))
                    {
                        // on error, try without root
                        uninstallApp(app);
                    }
                }
                else
                {
                    // device not rooted
                    uninstallApp(app);
                }
            }
        }
        catch (Exception e)
        {
            crashLogger.recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Runs on ConvertAppTask's background thread and reports back through runOnUiThread. It
     * remounts /system read-write, kills the app, copies the apk with busybox, waits for the copy,
     * sets permissions, deletes the source and offers a reboot. FLAG_SYSTEM sets the direction: a
     * system package goes to /data/app, any other to systemAppPath.
     */
    void moveToSystemPartition(final ApplicationInfo appInfo)
    {
        try
        {
            String sourcePath;
            String destinationPath;
            // remount the folders we need to move the file
            if (RootShell.remount("/system", "rw"))
            {
                try
                {
                    final String label = (String) appInfo.loadLabel(packageManager);
                    final boolean convertToNormalApp = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1);
                    // try to kill the app
                    BusyboxUtils.killProcess(this, appInfo.processName);
                    // try to move the file
                    if (new File(appInfo.sourceDir).exists())
                    {
                        // The label with every run of non-alphanumeric characters removed names
                        // the target when the source file has a generic name. Example: "My App 2!"
                        // becomes "MyApp2", so base.apk turns into MyApp2.apk.
                        String filename = label.replaceAll("[^a-zA-Z0-9]+", "");
                        if (convertToNormalApp)
                        {
                            // An app copied inside a container ends in /pkg.apk and goes to
                            // /data/app/<package name>.apk.
                            if (appInfo.sourceDir.endsWith("/pkg.apk"))
                            {
                                // encrypted ASEC container -> app
                                destinationPath = "/data/app/" + appInfo.packageName + ".apk";
                            }
                            else
                            {
                                // Otherwise only the folder prefix is swapped. Example:
                                // /system/priv-app/Foo/Foo.apk becomes /data/app/Foo/Foo.apk.
                                if (appInfo.sourceDir.contains("/system/priv-app/"))
                                    destinationPath = appInfo.sourceDir.replace("/system/priv-app/", "/data/app/");
                                else
                                    destinationPath = appInfo.sourceDir.replace("/system/app/", "/data/app/");
                                // From Lollipop on, only the file name is kept and placed directly
                                // in /data/app. Example: /system/priv-app/Foo/base.apk gives
                                // /data/app/<label>.apk, and /system/app/Foo/Foo.apk gives
                                // /data/app/Foo.apk.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    // generic pkg.apk/base.apk names are replaced by the app label
                                    String apkName = destinationPath.substring(destinationPath.lastIndexOf("/") + 1);
                                    if (apkName.equals("pkg.apk") || apkName.equals("base.apk"))
                                        apkName = filename + ".apk";
                                    destinationPath = "/data/app/" + apkName;
                                }
                            }
                        }
                        else
                        {
                            // Toward the system partition, generic names are replaced by the
                            // label. Example: /data/app/com.x-1/base.apk becomes
                            // /system/priv-app/MyApp2.apk on KitKat and later. Other paths swap
                            // /data/app/ for systemAppPath and keep any subfolder.
                            if (appInfo.sourceDir.endsWith("/pkg.apk") || appInfo.sourceDir.endsWith("/base.apk"))
                            {
                                destinationPath = systemAppPath + filename + ".apk";
                            }
                            else
                            {
                                destinationPath = appInfo.sourceDir.replace("/data/app/", systemAppPath);
                            }

                        }
                        sourcePath = appInfo.sourceDir;
                        ArrayList<String> output = ShellUtils.runRootCommandAs("busybox cp " + sourcePath + " " + destinationPath, 10000);
                        // More than one output line counts as a failed copy. Only lines longer
                        // than one character go into the message, so output of "" and "no space"
                        // shows "Error: " followed by "no space" on a new line.
                        if (output.size() > 1)
                        {
                            String errorMessage = "Error: ";
                            for (String line : output)
                            {
                                if (line.length() > 1)
                                    errorMessage += "\n" + line;
                            }
                            final String finalError = errorMessage;
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showError(finalError);
                                }
                            });
                        }
                        else
                        {
                            // failsafe wait for file move. probably unneccessary...
                            File newFile = new File(destinationPath);
                            int fails = 0;
                            // Polls at most 20 times at 100 ms, about two seconds, until the new
                            // file is non-empty. File.length reads 0 while the file does not exist
                            // yet.
                            while (newFile.length() < 1L && fails < 20)
                            {
                                Thread.sleep(100);
                                fails++;
                            }
                            // set permissions and owner on success
                            if (newFile.length() > 1L)
                            {
                                // Mode 644 gives the owner read and write and everyone else read.
                                // On Lollipop and later, owner and group are also set to system
                                // before the source is removed.
                                ShellUtils.runRootCommandAs("busybox chmod 644 " + destinationPath, 5000);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    ShellUtils.runRootCommandAs("busybox chown system " + destinationPath, 500);
                                    ShellUtils.runRootCommandAs("busybox chgrp system " + destinationPath, 5000);
                                }
                                // delete the old file
                                ShellUtils.runRootCommandAs("busybox rm " + sourcePath, 10000);
                                // The reboot prompt must be built on the UI thread because this
                                // method runs in the background.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setMessage(label + " successfully moved, you need to reboot your device.\nReboot now?");
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                try
                                                {
                                                    dismissDialog();
                                                    // try to force a soft reboot for clean
                                                    // state:
                                                    // zygote needs to reload package
                                                    // information
                                                    ShellUtils.runRootCommandAs("am broadcast -a android.intent.action.ACTION_SHUTDOWN", 2000);
                                                    try
                                                    {
                                                        Thread.sleep(1000);
                                                    }
                                                    catch (InterruptedException e)
                                                    {
                                                    }
                                                    ShellUtils.runRootCommandAs("reboot", 2000);
                                                }
                                                catch (Exception e)
                                                {
                                                    crashLogger.recordException(e);
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                try
                                                {
                                                    dismissDialog();
                                                }
                                                catch (Exception e)
                                                {
                                                }
                                            }
                                        });
                                        dialog = builder.create();
                                        dialog.show();

                                    }
                                });
                            }
                            else // file could not be moved
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showError(label + " could not be moved");
                                    }
                                });
                            }
                        }
                        // The read-only remount runs here and again in finally, so /system and
                        // /mnt end read-only on every exit from the inner try.
                        RootShell.remount("/system", "ro");
                        RootShell.remount("/mnt", "ro");
                    }
                    else
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showError("Can not access source file: " + appInfo.sourceDir);
                            }
                        });
                    }
                }
                catch (final Exception e)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showError(e.getClass().getName() + " " + e.getMessage());
                        }
                    });
                    e.printStackTrace();
                }
                // remount /system folder we had to write access
                finally
                {
                    RootShell.remount("/system", "ro");
                    RootShell.remount("/mnt", "ro");
                }
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showError("Could not remount /system");
                    }
                });
            }
        }
        catch (Exception e)
        {
            crashLogger.recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a sorted list of distinct package names from the running process list and leaves out
     * this app. A failure while reading processes returns whatever was collected up to that point.
     */
    public ArrayList<String> getRunningPackages(Context context)
    {
        ArrayList<String> names = new ArrayList<String>();
        try
        {
            for (AndroidAppProcess pack : AndroidProcesses.getRunningAppProcesses())
            {
                if (!pack.getPackageName().equalsIgnoreCase(getPackageName()) && !names.contains(pack.getPackageName()))
                    names.add(pack.getPackageName());
            }
            Collections.sort(names);
        }
        catch (Exception e)
        {
            crashLogger.recordException(e);
            e.printStackTrace();
        }
        return names;
    }

    /**
     * searchMode 1 searches by package name only. Any other value also adds the app name, e.g. "What is
     * Maps com.foo.maps Android".
     */
    public void googleIt(AppInfo selectedApp, int searchMode)
    {
        String query;
        if (searchMode == 1)
        {
            query = "What is " + selectedApp.getPackageName() + " Android";
        }
        else
        {
            query = "What is " + selectedApp.getName() + " " + selectedApp.getPackageName() + " Android";
        }

        try
        {
            // A web search intent is tried first. If nothing handles it, startActivity throws and
            // the query is URL-encoded into a Google search page opened with ACTION_VIEW; for
            // example "What is Maps" encodes as What+is+Maps. If that also fails, a toast is
            // shown.
            Intent sendIntent = new Intent("android.intent.action.WEB_SEARCH");
            sendIntent.putExtra("query", query);
            startActivity(sendIntent);
        }
        catch (Exception e)
        {
            try
            {
                String encodeurl = URLEncoder.encode(query, "utf-8");
                String url = "https://www.google.com/?gws_rd=ssl#q=" + encodeurl;
                Intent web = new Intent(Intent.ACTION_VIEW);
                web.setData(Uri.parse(url));
                startActivity(web);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
                Toast.makeText(this, "Not support!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Restarts this activity with its own intent and no animations; the theme picker calls it
     * after storing a choice. overridePendingTransition(0, 0) after both finish and startActivity
     * suppresses the closing and opening transitions.
     */
    public void recreateActivity()
    {
        try
        {
            Intent intent = this.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Only results that are not cancelled and carry data are handled. 1001 refreshes the lock
     * buttons. 1000 and 1002 also show the passcode toast on RESULT_OK, then refresh the buttons.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null && resultCode != RESULT_CANCELED)
        {
            if (requestCode == 1001)
            {
                updatePasscodeButtons();
            }
            else if (requestCode == 1000 || requestCode == 1002)
            {
                if (resultCode == RESULT_OK)
                {
                    Toast.makeText(this, getString(R.string.setup_passcode), Toast.LENGTH_SHORT).show();
                }

                updatePasscodeButtons();
            }
        }
    }

    /**
     * The order matters. prefs, application and crashLogger are set before any dialog or task uses
     * them, and the premium flag is copied to the application before the title and menu read it.
     * On the first launch help_activity_flag is cleared and control passes to HelpActivity with an
     * early return, so this instance never sets up views or tasks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The permission request completes asynchronously. When granted,
        // onRequestPermissionsResult restarts the app so the archive scan runs with access.
        if (!hasStoragePermission())
        {
            requestStoragePermission();
        }
        setContentView(R.layout.activity_main);
        prefs = AppPrefs.getInstance(this);
        application = (MyApplication) getApplication();
        crashLogger = FirebaseCrashlytics.getInstance();
        crashLogger.log("onCreate");
        setupBilling();
        application.setInitialized(prefs.getBoolean("root_uninstaller_premium", false));
        currentTab = prefs.getInt("setting_select_first_page", 0);
        // Layouts without an ad view leave premiumListener null, which updatePremiumState checks
        // before using it.
        if (findViewById(R.id.adView) != null)
        {
            AdView adView = (AdView) findViewById(R.id.adView);
            premiumListener = new BannerAdListener(this, adView);
            adView.setAdListener(premiumListener);
        }
        if (prefs.getBoolean("help_activity_flag", true))
        {
            prefs.putBoolean("help_activity_flag", false);
            Intent nintent = new Intent(this, HelpActivity.class);
            nintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(nintent);
            finish();
            return;
        }
        else
        {
            try
            {
                // These root checks only show informational dialogs. isRooted itself is set later,
                // in onResume.
                if (!RootShell.isRootAvailable())
                {
                    showMissingRootDialog();
                }
                else
                {
                    if (!RootShell.isAccessGiven())
                    {
                        showMissingGrantDialog();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        AppInitializer.initialize(this);
        packageManager = this.getPackageManager();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        packageManager = getPackageManager();
        // The pager is filled before setupWithViewPager, so the tabs take their titles from the
        // adapter.
        setupPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Keeps currentTab in step with the selection, so search and reload know which tab
                // to return to.
                currentTab = tab.getPosition();
            }
        });
        setTitle(getResources().getString(application.isInitialized() ? R.string.app_title_pro : R.string.app_title));
        // The first load uses mode 9. reload_all_app_info_flag decides whether lists are rebuilt
        // or read from files, and it defaults to true.
        reloadAppData(9);
    }

    /**
     * Runs again after invalidateOptionsMenu. Premium users see feedback instead of buy.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main, menu);
            MenuItem buyItem = menu.findItem(R.id.menu_buy_pro_xml);
            MenuItem feedbackItem = menu.findItem(R.id.menu_feedback);
            if (application.isInitialized())
            {
                buyItem.setVisible(false);
                feedbackItem.setVisible(true);
            }
            else
            {
                buyItem.setVisible(true);
                feedbackItem.setVisible(false);
            }
            MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            if (searchItem != null)
            {
                // The SearchView comes from the search item's action view. If the item is missing,
                // the view from an earlier menu build keeps the listener.
                searchView = (SearchView) searchItem.getActionView();
            }
            if (searchView != null)
            {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setOnQueryTextListener(queryListener);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A dialog still showing when the activity is destroyed would leak its window, so it is
     * dismissed here. The receiver is unregistered only if it was registered.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        dismissDialog();
        try
        {
            if (packageReceiver != null)
                unregisterReceiver(packageReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Back needs two presses within 2500 ms to finish, and every other key gets default handling.
     * Example: presses at t=0 and t=1000 finish; presses at t=0 and t=3000 only show the toast
     * twice.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            long currentTime = System.currentTimeMillis();
            // give user a second chance within 2.5 sec
            if (currentTime - lastBackPressTime > 2500)
            {
                // show toast to provide feedback for the user
                Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_LONG).show();
                lastBackPressTime = System.currentTimeMillis();
            }
            else
                // exit if the user pressed back again
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Filter, reload and sort are matched by if-chains before the switch. Every handled item
     * returns true, and unmatched items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            int id = item.getItemId();
            if (id == R.id.action_filter)
            {
                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    LayoutInflater inflater = getLayoutInflater();
                    View v = inflater.inflate(R.layout.dialog_filter_selection, null);
                    builder.setView(v);
                    builder.setTitle(getString(R.string.action_filter_title));
                    builder.setCancelable(true);

                    // Each filter button closes the picker and starts a background task. That task
                    // replaces filteredApps and then shows the Search tab.
                    Button filterDisabledButton = (Button) v.findViewById(R.id.filter_disabled_package);
                    filterDisabledButton.setOnClickListener(new  View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            try
                            {
                                dismissDialog();
                                new FilterDisabledTask().execute();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    Button filterRunningButton = (Button) v.findViewById(R.id.filter_running_package);
                    filterRunningButton.setOnClickListener(new  View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            try
                            {
                                dismissDialog();
                                new FilterRunningTask().execute();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    Button filterServiceButton = (Button) v.findViewById(R.id.filter_running_service);
                    filterServiceButton.setOnClickListener(new  View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            try
                            {
                                dismissDialog();
                                new FilterServicesTask().execute();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });

                    builder.setPositiveButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dismissDialog();
                        }
                    });

                    dialog = builder.create();
                    dialog.show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return true;
            }
            else if (id == R.id.action_reload)
            {
                // Sets the reload flag so the reload rebuilds from PackageManager instead of
                // reading the saved lists.
                if (prefs != null)
                {
                    prefs.putBoolean("reload_all_app_info_flag", true);
                }
                reloadAppData(9);
                return true;
            }
            else if (id == R.id.action_sort)
            {
                showSortDialog();
                return true;
            }
            else
            {
                switch (item.getItemId())
                {
                    case R.id.menu_rate_app:
                    {
                        RateAppUtils.rateApp(this);
                        return true;
                    }
                    case R.id.menu_feedback:
                    {
                        AppUtils.sendFeedbackEmail(this);
                        return true;
                    }
                    case R.id.menu_more_app:
                    {
                        AppUtils.openDeveloperPage(this);
                        return true;
                    }
                    case R.id.menu_clear_app_data:
                    {
                        try
                        {
                            // Counts selected entries in both package lists for the confirmation
                            // text. With none selected, only an information message is shown.
                            // Archive entries are neither counted nor cleared.
                            int clearedNumber = 0;
                            for (AppInfo pInfo : installedApps)
                            {
                                if (pInfo.isSelected())
                                    clearedNumber++;
                            }
                            for (AppInfo pInfo : systemApps)
                            {
                                if (pInfo.isSelected())
                                    clearedNumber++;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.password_forget_warning_title);
                            if (clearedNumber > 0) {
                                builder.setMessage(getString(R.string.clear_data_of_packages) + clearedNumber + " package(s)?\n");
                                builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissDialog();
                                        // Clearing requires root. ClearDataTask walks the same
                                        // selection again in the background.
                                        if (isRooted) {
                                            new ClearDataTask().execute();
                                        } else {
                                            RootHelper.showRootRequiredDialog(MainActivity.this);
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissDialog();
                                    }
                                });
                            } else {
                                builder.setMessage(getString(R.string.clear_data_of_no_packages));
                                builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissDialog();
                                    }
                                });
                            }
                            dialog = builder.create();
                            dialog.show();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    case R.id.menu_help:
                    {
                        Intent i = new Intent(this, HelpActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears this activity's task before the
                        // help screen opens.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        return true;
                    }
                    case R.id.menu_settings_xml:
                    {
                        Intent intent = new Intent(this, SettingActivity.class);
                        startActivity(intent);
                        return true;
                    }
                    case R.id.menu_setup_app_lock:
                    {
                        try
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            LayoutInflater inflater = getLayoutInflater();
                            View v = inflater.inflate(R.layout.dialog_password_home, null);
                            builder.setView(v);
                            builder.setTitle(getString(R.string.setup_password_title));
                            builder.setCancelable(true);
                            passwordOnOffButton = (Button) v.findViewById(R.id.password_on_off_bt);
                            passwordOnOffButton.setOnClickListener(new  View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    try
                                    {
                                        dismissDialog();
                                        // 1000 sets a new passcode and 1001 is used when one
                                        // exists. The forgotten-password warning only comes before
                                        // setting a new one, until the user picks Don't Show.
                                        int requestCode = LockManager.getInstance().getAppLock().isPasscodeSet() ? 1001 : 1000;
                                        if (requestCode == 1000)
                                        {
                                            if (prefs.getBoolean("password_forgot_warning_flag2", true))
                                            {
                                                showPasswordWarning(requestCode);
                                            }
                                            else
                                            {
                                                startAppLock(requestCode);
                                            }
                                        }
                                        else
                                        {
                                            startAppLock(requestCode);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            passwordChangeButton = (Button) v.findViewById(R.id.password_change_bt);
                            // The change button sends 1002 with a prompt for the old passcode, and
                            // the lock dialog stays open.
                            passwordChangeButton.setText(R.string.change_passcode);
                            passwordChangeButton.setOnClickListener(new  View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    try
                                    {
                                        Intent lockIntent = new Intent(MainActivity.this, AppLockActivity.class);
                                        lockIntent.putExtra("type", 1002);
                                        lockIntent.putExtra("message", getString(R.string.enter_old_passcode));
                                        startActivityForResult(lockIntent, 1002);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Runs after both buttons are bound, because it sets text and enabled
                            // state on both.
                            updatePasscodeButtons();
                            builder.setPositiveButton(getString(R.string.cancel_button), new  DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        dismissDialog();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            dialog = builder.create();
                            dialog.show();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    case R.id.menu_buy_pro_xml:
                    {
                        try
                        {
                            showBuyProDialog();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    case R.id.menu_setup_theme:
                    {
                        try
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            LayoutInflater inflater = getLayoutInflater();
                            View v = inflater.inflate(R.layout.dialog_theme_selection, null);
                            builder.setView(v);
                            builder.setTitle(getString(R.string.action_theme_title));
                            builder.setCancelable(true);
                            final RadioGroup radioThemeSelection = (RadioGroup) v.findViewById(R.id.radioThemeSelection);
                            // 1 means light, 2 means dark, and any other value selects the default
                            // theme.
                            int themeSelection = AppUtils.getThemeSelection(this);
                            if (themeSelection == 1)
                                radioThemeSelection.check(R.id.light_theme_radio);
                            else if (themeSelection == 2)
                                radioThemeSelection.check(R.id.dark_theme_radio);
                            else
                                radioThemeSelection.check(R.id.default_theme_radio);

                            // check() above runs before this listener is attached, so preselecting
                            // the stored theme does not recreate the activity.
                            radioThemeSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId)
                                {
                                    switch (checkedId)
                                    {
                                        case R.id.default_theme_radio:
                                            AppUtils.setThemeSelection(getApplicationContext(), 0);
                                            recreateActivity();
                                            break;
                                        case R.id.light_theme_radio:
                                            AppUtils.setThemeSelection(getApplicationContext(), 1);
                                            recreateActivity();
                                            break;
                                        case R.id.dark_theme_radio:
                                            AppUtils.setThemeSelection(getApplicationContext(), 2);
                                            recreateActivity();
                                            break;
                                        default:

                                    }

                                }
                            });
                            // Tapping a preview image applies that theme directly, without going
                            // through the radio group.
                            ImageView defaultThemeImg = (ImageView) v.findViewById(R.id.default_theme_iv);
                            defaultThemeImg.setOnClickListener(new  View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    {
                                        AppUtils.setThemeSelection(getApplicationContext(), 0);
                                        recreateActivity();
                                    }
                                }
                            });

                            ImageView lightThemeImg = (ImageView) v.findViewById(R.id.light_theme_iv);
                            lightThemeImg.setOnClickListener(new  View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    {
                                        AppUtils.setThemeSelection(getApplicationContext(), 1);
                                        recreateActivity();
                                    }
                                }
                            });

                            ImageView darkThemeImg = (ImageView) v.findViewById(R.id.dark_theme_iv);
                            darkThemeImg.setOnClickListener(new  View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    {
                                        AppUtils.setThemeSelection(getApplicationContext(), 2);
                                        recreateActivity();
                                    }
                                }
                            });

                            builder.setPositiveButton(getString(R.string.cancel_button), new  DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    {
                                        dismissDialog();
                                    }
                                }
                            });


                            dialog = builder.create();
                            dialog.show();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    default:
                        break;
                }
                if (searchView != null)
                    searchView.setOnQueryTextListener(queryListener);
                return super.onOptionsItemSelected(item);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On grant the app restarts with a full rebuild, so the archive scan can read storage. On
     * denial the request repeats only while the system still allows a rationale, and stops after
     * "don't ask again". An interrupted request can deliver an empty grantResults, and the index
     * then throws and is printed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2000)
        {
            try
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    restartApp();
                }
                else
                {
                    boolean showRationale = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (showRationale)
                    {
                        requestStoragePermission();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * isRooted is refreshed on every resume, so root granted while the app was in the background
     * takes effect on return.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        isRooted = RootShell.isAccessGiven();
        registerPackageReceiver();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Since Honeycomb, AsyncTask.execute runs tasks one after another. LoadPackageNamesTask
     * therefore starts after this LoadAppListTask has filled the lists it marks.
     */
    public void reloadAppData(int flag)
    {
        try
        {
            LoadAppListTask task = new LoadAppListTask();
            task.execute(flag);
            LoadPackageNamesTask nameTask = new LoadPackageNamesTask();
            nameTask.execute(flag);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs with a refresh mode. 9 means everything. 1 and 3 rebuild the installed and system
     * lists. 2 rescans APK files. While it runs, a non-cancelable progress dialog is shown and
     * isLoading is true.
     */
    public class LoadAppListTask extends AsyncTask<Integer, Void, Void>
    {
        private ProgressDialogFragment progressDialog = null;
        private int refreshMode = 9;

        @Override
        protected Void doInBackground(Integer... params)
        {
            try
            {
                // refreshMode is also the mode handed to loadAllApps, and it decides which lists
                // are rebuilt.
                refreshMode = params[0];
                // REFRESH (CLEAR)
                if (prefs.getBoolean("reload_all_app_info_flag", true))
                {
                    // Full rebuild when the reload flag is set. The flag defaults to true, so the
                    // very first run always rebuilds.
                    loadAllApps(refreshMode);
                }
                else
                {
                    try
                    {
                        // Reads the saved lists back and ignores refreshMode. A missing or
                        // unreadable file throws, and the catch falls back to a rebuild.
                        allApps = (ArrayList<AppInfo>) AppUtils.loadObject(MainActivity.this, "allAppList");
                        installedApps = (ArrayList<AppInfo>) AppUtils.loadObject(MainActivity.this, "allInstalledList");
                        systemApps = (ArrayList<AppInfo>) AppUtils.loadObject(MainActivity.this, "allSystemList");
                        apkApps = (ArrayList<AppInfo>) AppUtils.loadObject(MainActivity.this, "allApkList");
                        // The sort settings may have changed since the lists were saved
                        installedApps = sortAppList(MainActivity.this, installedApps, 1);
                        systemApps = sortAppList(MainActivity.this, systemApps, 1);
                        apkApps = sortAppList(MainActivity.this, apkApps, 2);
                    }
                    catch (Exception e)
                    {
                        loadAllApps(refreshMode);
                    }
                }
            }
            catch (Exception e)
            {
                crashLogger.recordException(e);
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("WrongConstant")
        private void loadAllApps(int type)
        {
            try
            {
                // Modes 9, 1 and 3 rebuild the package lists, and modes 9 and 2 rescan archives.
                // Any other mode only clears filteredApps and saves allApps.
                if (type == 9 || type == 1 || type == 3)
                {
                    if (allApps != null)
                        allApps.clear();
                    else
                        allApps = new ArrayList<AppInfo>();
                    if (installedApps != null)
                        installedApps.clear();
                    else
                        installedApps = new ArrayList<AppInfo>();
                    if (systemApps != null)
                        systemApps.clear();
                    else
                        systemApps = new ArrayList<AppInfo>();
                    List<ApplicationInfo> appList;
                    try
                    {
                        // GET_UNINSTALLED_PACKAGES also returns packages removed with their data
                        // kept. If that call throws, the GET_META_DATA call is used instead.
                        appList = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
                    }
                    catch (Exception e)
                    {
                        appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    }
                    buildAppList(appList);
                    splitAppsByType(allApps);

                    // Both lists were rebuilt, so both are sorted.
                    try
                    {
                        installedApps = sortAppList(MainActivity.this, installedApps, 1);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        systemApps = sortAppList(MainActivity.this, systemApps, 1);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (type == 9 || type == 2)
                {
                    if (apkApps != null)
                        apkApps.clear();
                    else
                        apkApps = new ArrayList<AppInfo>();
                    // findApkFiles returns a new sorted list, so the list object cleared above is
                    // replaced.
                    apkApps = findApkFiles();
                }
                // filteredApps is always emptied, so after any reload the Search tab stays empty
                // unless onPostExecute repeats the search.
                if (filteredApps != null)
                    filteredApps.clear();
                else
                    filteredApps = new ArrayList<AppInfo>();
                try
                {
                    // allApps is saved in every mode, the other lists only when they were rebuilt.
                    // The reload flag is cleared only after every save succeeds, so a failed save
                    // forces a rebuild next time.
                    AppUtils.saveObjectList(MainActivity.this, "allAppList", allApps);
                    if (type == 9 || type == 1 || type == 3)
                    {
                        AppUtils.saveObjectList(MainActivity.this, "allInstalledList", installedApps);
                        AppUtils.saveObjectList(MainActivity.this, "allSystemList", systemApps);
                    }
                    if (type == 9 || type == 2)
                    {
                        AppUtils.saveObjectList(MainActivity.this, "allApkList", apkApps);
                    }
                    prefs.putBoolean("reload_all_app_info_flag", false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void hideProgress()
        {
            try
            {
                isLoading = false;
                if (progressDialog != null)
                    progressDialog.hide();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void showProgressDialog()
        {
            try
            {
                // isLoading is set together with showing the dialog and cleared in hideProgress.
                // The fragment is created once per task and cannot be cancelled by the user.
                isLoading = true;
                if (progressDialog == null)
                {
                    progressDialog = new ProgressDialogFragment();
                    progressDialog.setCancelable(false);
                }
                progressDialog.show(getSupportFragmentManager(), "tag");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                super.onPostExecute(result);
                hideProgress();
                // Selects the remembered tab, which may have changed during the load or come from
                // the start-page preference.
                tabLayout.getTabAt(currentTab).select();
                // Repeats a typed search so the Search tab shows results from the fresh lists
                // instead of an empty list.
                if (currentTab == 3 && lastSearchQuery != null && lastSearchQuery.length() > 0)
                {
                    filteredApps = searchApps(lastSearchQuery);
                }
                refreshTabs(9);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears data of every selected package in the installed and system lists through root.
     * totalCount counts attempts and clearedCount successes, shown for example as "Clear Data
     * Successful of 2/3 package(s)".
     */
    public class ClearDataTask extends BaseAsyncTask
    {
        private int totalCount;
        private int clearedCount;

        public ClearDataTask()
        {
            super(MainActivity.this);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                super.onPostExecute(result);
                Toast.makeText(MainActivity.this, "Clear Data Successful of " + clearedCount + "/" + totalCount + " package(s)", Toast.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
                crashLogger.recordException(e);
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                clearedCount = 0;
                totalCount = 0;
                for (AppInfo pInfo : installedApps)
                {
                    if (pInfo.isSelected())
                    {
                        if (ShellUtils.clearAppData(pInfo.getPackageName()))
                        {
                            clearedCount++;
                        }
                        totalCount++;
                    }
                }
                for (AppInfo pInfo : systemApps)
                {
                    if (pInfo.isSelected())
                    {
                        if (ShellUtils.clearAppData(pInfo.getPackageName()))
                        {
                            clearedCount++;
                        }
                        totalCount++;
                    }
                }
            }
            catch (Exception e)
            {
                crashLogger.recordException(e);
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Collects the allApps entries that ShellUtils reports as disabled. A failure for one package
     * skips only that package.
     */
    private class FilterDisabledTask extends BaseAsyncTask
    {
        private FilterDisabledTask()
        {
            super(MainActivity.this);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                super.onPostExecute(result);
                if (currentTab != 3)
                    tabLayout.getTabAt(3).select();
                refreshTabs(3);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                ArrayList<AppInfo> temp = new ArrayList<AppInfo>();
                for (AppInfo pInfo : allApps)
                {
                    if (pInfo != null)
                    {
                        try
                        {
                            if (!ShellUtils.isAppEnabled(MainActivity.this, pInfo.getPackageName()))
                            {
                                temp.add(pInfo);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // filteredApps is swapped for the new list before onPostExecute selects and
                // refreshes the Search tab.
                filteredApps.clear();
                filteredApps = temp;
            }
            catch (Exception e)
            {
                crashLogger.recordException(e);
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Walks runningPackageNames in its sorted order and takes the first allApps entry with the
     * same package name, ignoring case. The entry is kept only if still enabled. Results are
     * therefore ordered by package name, not by the sort setting.
     */
    private class FilterRunningTask extends BaseAsyncTask
    {
        private FilterRunningTask()
        {
            super(MainActivity.this);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                super.onPostExecute(result);
                if (currentTab != 3)
                    tabLayout.getTabAt(3).select();
                refreshTabs(3);
                // The warning appears only when there are results and running_warning_flag is
                // unset or true.
                if (MainActivity.this.prefs.getBoolean("running_warning_flag", true) && MainActivity.filteredApps.size() > 0)
                    showRunningWarning();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                ArrayList<AppInfo> temp = new ArrayList<AppInfo>();
                if (runningPackageNames != null)
                {
                    for (String ru_pn : runningPackageNames)
                    {
                        for (AppInfo pInfo : allApps)
                        {
                            if (pInfo.getPackageName().equalsIgnoreCase(ru_pn))
                            {
                                if (ShellUtils.isAppEnabled(MainActivity.this, ru_pn))
                                    temp.add(pInfo);
                                break;
                            }
                        }
                    }
                }
                filteredApps.clear();
                filteredApps = temp;
            }
            catch (Exception e)
            {
                crashLogger.recordException(e);
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Keeps entries from allApps whose package name appears in the running service list, ignoring
     * case. Results follow allApps order.
     */
    private class FilterServicesTask extends BaseAsyncTask
    {
        public FilterServicesTask()
        {
            super(MainActivity.this);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try
            {
                if (currentTab != 3)
                    tabLayout.getTabAt(3).select();
                refreshTabs(3);
                if (MainActivity.this.prefs.getBoolean("running_services_warning_flag", true) && MainActivity.filteredApps.size() > 0)
                    showRunningServiceWarning();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                ArrayList<String> running = RunningServiceUtils.getRunningServicePackages(MainActivity.this);
                ArrayList<AppInfo> list = new ArrayList<AppInfo>();
                // An app is added once for each matching entry in the running list, so repeated
                // names there give repeated rows.
                for (AppInfo app : allApps)
                {
                    for (String packageName : running)
                    {
                        if (app.getPackageName().equalsIgnoreCase(packageName))
                        {
                            list.add(app);
                        }
                    }
                }
                filteredApps.clear();
                filteredApps = list;
            }
            catch (Exception e)
            {
                crashLogger.recordException(e);
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Started right after LoadAppListTask in reloadAppData. Modes 9, 1 and 3 fetch running
     * packages. Other modes leave the list empty, which then marks every app as not running.
     */
    private class LoadPackageNamesTask extends AsyncTask<Integer, Integer, Void>
    {
        @Override
        protected Void doInBackground(Integer... refreshTypes)
        {
            try
            {
                if (runningPackageNames != null)
                    runningPackageNames.clear();
                else
                    runningPackageNames = new ArrayList<String>();
                int refreshMode = refreshTypes[0];
                // The list is cleared first, so a mode that skips the fetch ends with no running
                // packages.
                if (refreshMode == 9 || refreshMode == 1 || refreshMode == 3)
                    runningPackageNames = getRunningPackages(MainActivity.this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Lists read back from the saved files hold their own copies of each app
            for (List<AppInfo> list : Arrays.asList(allApps, installedApps, systemApps))
                for (AppInfo app : list)
                    app.setRunningState(runningPackageNames.contains(app.getPackageName()) ? 1 : 0);
            // A second full refresh after LoadAppListTask's own, so the running state shows in
            // every tab.
            refreshTabs(9);
        }
    }

    /**
     * Fills packageEntries with the package's declared services and opens the services screen.
     */
    private void showServices(AppInfo app)
    {
        try
        {
            packageEntries = new ArrayList<>();
            ArrayList<String> running = new ArrayList<>();
            // Running services are matched by class name only. Integer.MAX_VALUE asks for every
            // entry, though newer platforms return only the caller's own services.
            for (ActivityManager.RunningServiceInfo info : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
                running.add(info.service.getClassName());
            ServiceInfo[] services = packageManager.getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS).services;
            // services is null when the package declares none. The loop condition handles that and
            // leaves the list empty.
            for (int i = 0; services != null && i < services.length; i++)
            {
                PackageEntry entry = new PackageEntry();
                entry.packageName = services[i].packageName;
                entry.className = services[i].name;
                // The short name is the part after the last dot: com.x.sync.SyncService gives
                // SyncService. A name without a dot is kept whole, because lastIndexOf returns -1.
                entry.serviceName = services[i].name.substring(services[i].name.lastIndexOf('.') + 1);
                entry.enabled = RunningServiceUtils.isServiceEnabled(this, entry.packageName, entry.className);
                entry.running = running.contains(entry.className);
                packageEntries.add(entry);
            }
            startActivity(new Intent(this, ServicesListActivity.class));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the reload flag so the new instance rebuilds its lists. It relaunches through the
     * launcher intent with CLEAR_TOP and finishes this instance; any failure still finishes.
     */
    public void restartApp()
    {
        try
        {
            if (prefs != null)
            {
                prefs.putBoolean("reload_all_app_info_flag", true);
            }
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
        catch (Exception e)
        {
            finish();
        }
    }

    /**
     * Fills every row of the details dialog, resolving the icon lazily and caching it on the
     * AppInfo. It wires each action button and starts the asynchronous size query for the data and
     * cache rows. Any exception before show, such as getPackageInfo failing for a removed package,
     * ends in a "No Information!" toast.
     */
    public void showPackageDetails(final AppInfo selectedApp, final int position)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_detail_package, null);
        try
        {
            Drawable icon = selectedApp.getIcon();
            if (icon == null)
            {
                icon = AppUtils.getAppIcon(packageManager, selectedApp.getPackageName());
                selectedApp.setIcon(icon);
            }
            if (icon != null)
            {
                ((ImageView) v.findViewById(R.id.dt_app_icon)).setImageDrawable(icon);
            }
            ((TextView) v.findViewById(R.id.dt_app_name)).setText("" + selectedApp.getName());
            ((TextView) v.findViewById(R.id.dt_package_name)).setText("" + selectedApp.getPackageName());
            selectedAppName = selectedApp.getName();
            PackageInfo pi = packageManager.getPackageInfo(selectedApp.getPackageName(), 0);
            selectedApp.setVersionName("" + pi.versionName);
            selectedApp.setVersionCode(pi.versionCode);
            ((TextView) v.findViewById(R.id.dt_package_version_code)).setText("" + selectedApp.getVersionCode());
            // A size of 0 counts as not yet measured, the same rule sortAppList uses.
            if (selectedApp.getSize() == 0)
            {
                selectedApp.setSize(FileUtils.getPathSize(selectedApp.getSourceDir()));
            }
            ((TextView) v.findViewById(R.id.dt_package_size)).setText(selectedApp.getSizeText() + " MB");
            // Shown as running only when the process list marked the app and it is still enabled.
            if (selectedApp.getRunningState() == 1 && ShellUtils.isAppEnabled(this, selectedApp.getPackageName()))
                ((TextView) v.findViewById(R.id.dt_package_version_is_running)).setText("Yes");
            else
                ((TextView) v.findViewById(R.id.dt_package_version_is_running)).setText("No");
            String apkSourcePath = ShellUtils.getApkPath(this, selectedApp.getPackageName());
            TextView pathText = (TextView) v.findViewById(R.id.dt_package_path);
            if (apkSourcePath != null && apkSourcePath.length() > 0)
                pathText.setText("" + apkSourcePath);
            else
                pathText.setText("");
            String descString = PackageDescriptions.getDescription(selectedApp.getPackageName());
            TextView custom_descText = (TextView) v.findViewById(R.id.dt_package_description);
            if (descString != null && descString.length() > 0)
                custom_descText.setText("" + descString);
            else
                custom_descText.setText(getString(R.string.google_it_for_information));
            String typeString;
            if (selectedApp.getType() == 1)
            {
                typeString = "System package";
            }
            else
            {
                typeString = "Installed package";
            }
            TextView typeText = (TextView) v.findViewById(R.id.dt_package_type);
            typeText.setText("" + typeString);
            CheckBox autoBackupBox = (CheckBox) v.findViewById(R.id.auto_backup_cb);
            // The listener is attached before setChecked, so loading a stored true writes the same
            // value back to prefs.
            autoBackupBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    prefs.putBoolean("auto_backup_apk_before_uninstall", isChecked);
                }
            });
            autoBackupBox.setChecked(prefs.getBoolean("auto_backup_apk_before_uninstall", true));
            Button enableDisableButton = (Button) v.findViewById(R.id.enable_disable_button);
            enableDisableButton.setOnClickListener(new ActionClickListener(this, selectedApp, position));
            v.findViewById(R.id.services_button).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showServices(selectedApp);
                }
            });
            TextView statusText = (TextView) v.findViewById(R.id.dt_package_status);
            LinearLayout statusWrapper = (LinearLayout) v.findViewById(R.id.dt_package_status_wrapper);
            if (ShellUtils.isAppEnabled(this, selectedApp.getPackageName()))
            {
                enableDisableButton.setText("DISABLE");
                statusWrapper.setVisibility(View.GONE);
            }
            else
            {
                enableDisableButton.setText("ENABLE");
                statusText.setText("Disabled");
                statusWrapper.setVisibility(View.VISIBLE);
            }
            Button launchButton = (Button) v.findViewById(R.id.launch_package_button);
            launchButton.setOnClickListener(new  View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        launchApp(selectedApp.getPackageName());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            if (hasLaunchIntent(selectedApp.getPackageName()))
                launchButton.setEnabled(true);
            else
                launchButton.setEnabled(false);
            Button detailPackageButton = (Button) v.findViewById(R.id.detail_package_button);
            detailPackageButton.setOnClickListener(new  View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        openPackageSettings(selectedApp.getPackageName());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            Button googleItButton = (Button) v.findViewById(R.id.google_it_button);
            googleItButton.setOnClickListener(new  View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        googleIt(selectedApp, 0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            Button backupButton = (Button) v.findViewById(R.id.backup_button);
            backupButton.setOnClickListener(new  View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        FileUtils.backupApk(MainActivity.this, selectedApp, true);
                    }
                    catch (Exception e)
                    {
                        crashLogger.recordException(e);
                        e.printStackTrace();
                    }
                }
            });
            Button moveButton = (Button) v.findViewById(R.id.move_to_system_package_button);
            moveButton.setOnClickListener(new  View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (isRooted)
                        {
                            // Conversion starts from a fresh ApplicationInfo looked up by package
                            // name, not from the cached AppInfo.
                            checkConvertWarning(AppUtils.findInstalledApp(packageManager, selectedApp.getPackageName()));
                        }
                        else
                        {
                            RootHelper.showRootRequiredDialog(MainActivity.this);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            if (selectedApp.getType() == 1)
            {
                moveButton.setText("CONVERT TO NORMAL APP");
            }
            else
            {
                moveButton.setText("CONVERT TO SYSTEM APP");
            }
            // These fields are rebound before loadPackageSizes, whose callback writes into them
            // later. Opening another details dialog before it returns sends that output to the new
            // dialog's views.
            dataSizeText = (TextView) v.findViewById(R.id.dt_package_data_size);
            cacheSizeText = (TextView) v.findViewById(R.id.dt_package_cache_size);
            dataSizeWrapper = (LinearLayout) v.findViewById(R.id.dt_package_data_size_ll_wrapper);
            cacheSizeWrapper = (LinearLayout) v.findViewById(R.id.dt_package_cache_size_ll_wrapper);
            loadPackageSizes(selectedApp);
            builder.setView(v);
            builder.setCancelable(true);
            builder.setNegativeButton(getString(R.string.clear_data_button), new  DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dismissDialog();
                    try
                    {
                        if (isRooted)
                        {
                            if (ShellUtils.clearAppData(selectedApp.getPackageName()))
                                Toast.makeText(MainActivity.this,
                                        MainActivity.this.getString(R.string.clear_data_successful), Toast.LENGTH_LONG)
                                        .show();
                            else
                                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.clear_data_fail),
                                        Toast.LENGTH_LONG).show();
                            // Reopening the details rebuilds the dialog after the clear attempt.
                            showPackageDetails(selectedApp, position);
                        }
                        else
                        {
                            RootHelper.showRootRequiredDialog(MainActivity.this);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            builder.setPositiveButton(getString(R.string.uninstall_button), new UninstallClickListener(this, selectedApp));
            // Any previous dialog is closed before the new one becomes the tracked dialog.
            dismissDialog();
            dialog = builder.create();
            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, "No Information!", Toast.LENGTH_LONG).show();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // HELPER CLASSES
    // -----------------------------------------------------------------------------------------------------------------
    private class PackageChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!isRooted)
            {
                if (prefs != null)
                {
                    prefs.putBoolean("reload_all_app_info_flag", true);
                }
                reloadAppData(1);
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, runs moveToSystemPartition in the
     * background, then sets the reload flag and reloads everything with mode 9.
     */
    private class ConvertAppTask extends AsyncTask<ApplicationInfo, Void, Void>
    {
        private ProgressDialogFragment progressDialog = null;

        @Override
        protected Void doInBackground(ApplicationInfo... params)
        {
            moveToSystemPartition(params[0]);
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                dismissProgress();
                super.onPostExecute(result);
                if (prefs != null)
                {
                    prefs.putBoolean("reload_all_app_info_flag", true);
                }
                reloadAppData(9);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void dismissProgress()
        {
            try
            {
                if (progressDialog != null)
                    progressDialog.hide();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void showProgress()
        {
            try
            {
                if (progressDialog == null)
                {
                    progressDialog = new ProgressDialogFragment();
                    progressDialog.setCancelable(false);
                }
                progressDialog.show(getSupportFragmentManager(), "tag");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
