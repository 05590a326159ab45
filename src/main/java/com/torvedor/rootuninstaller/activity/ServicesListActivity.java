/*
 * Lists one app's services, copied from the shared MainActivity.packageEntries, and filters them
 * by package or class name as the user types. Each row opens a detail dialog, and with root a
 * service can be enabled or disabled one by one or all at once through ShellUtils. onCreate builds
 * services and hands it to the adapter, and the search listener replaces that list. The dialog
 * buttons and ToggleAllServicesTask change each entry's enabled flag in place and then call
 * notifyDataSetChanged. At most one detail dialog is held in dialog, and it is closed on destroy.
 */
package com.torvedor.rootuninstaller.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torvedor.rootuninstaller.R;
import com.torvedor.rootuninstaller.config.MyApplication;
import com.torvedor.rootuninstaller.config.ShellUtils;

import app.shared.core.adapter.ServiceListAdapter;
import app.uninstaller.core.model.AppPrefs;
import app.uninstaller.core.model.PackageEntry;
import app.utility.AppUtils;
import app.utility.BaseAsyncTask;
import app.utility.BannerAdListener;
import app.utility.RootHelper;
import app.utility.RunningServiceUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ServicesListActivity extends ThemedActivity {
    private InterstitialAd interstitialAd;
    private ListView listView;
    /**
     * Rows the adapter shows: first a copy of MainActivity.packageEntries, then replaced on each
     * search. Item clicks and ToggleAllServicesTask therefore act on the rows currently listed.
     */
    private ArrayList<PackageEntry> services;
    private ServiceListAdapter adapter;
    private Switch allServicesSwitch;
    private MyApplication app;
    private SearchView.OnQueryTextListener queryTextListener;
    private SearchView searchView = null;
    /**
     * Detail dialog currently shown, if any; dismissDialog closes it and resets the field.
     */
    private AlertDialog dialog;

    /**
     * Closes the stored dialog if it is still showing and clears the field either way; any
     * exception from dismiss is printed and ignored.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the tapped TextView's text to the clipboard and confirms with a long toast naming it.
     * Below Honeycomb it uses the older setText call, and from Honeycomb on a plain-text ClipData.
     */
    public void CopyPressed(View v) {
        try {
            String s = ((TextView) v).getText().toString();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(s);
            } else {
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("WPR", s));
            }
            Toast.makeText(this, "Copied to clipboard: " + s, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First asks any web-search app to run the query. If starting that activity throws, it opens
     * the same query as a Google URL in a viewer instead. If that also fails, a toast asks to
     * enable the Google search package. Example: serviceName Sync gives What is Sync service
     * Android, URL-encoded as What+is+Sync+service+Android.
     */
    public void searchGoogle(String serviceName, String className) {
        String query = "What is " + serviceName + " service Android";
        try {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, query);
            startActivity(intent);
            return;
        } catch (Exception e) {
            try {
                String uri = "https://www.google.com/?gws_rd=ssl#q=" + URLEncoder.encode(query, "utf-8");
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(uri));
                startActivity(intent2);

            } catch (Exception e2) {
                e2.printStackTrace();
                Toast.makeText(this, "Enable package [com.google.android.googlequicksearchbox] before using Google Search function!", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Builds the detail dialog for one service from dialog_detail_service. Name, class and package
     * are filled only when non-null, so otherwise the layout's own text stays. The state comes
     * from RunningServiceUtils, while the running flag is the entry's stored value, not a fresh
     * query. The positive button offers the opposite of the current state, and the negative button
     * runs searchGoogle.
     */
    public void showServiceDetails(final PackageEntry entry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_detail_service, null);
        try {
            if (entry.serviceName != null) {
                ((TextView) layout.findViewById(R.id.dt_service_name)).setText("" + entry.serviceName);
            }
            if (!RunningServiceUtils.isServiceEnabled(this, entry.packageName, entry.className)) {
                ((TextView) layout.findViewById(R.id.dt_service_state)).setText("disabled");
            } else {
                ((TextView) layout.findViewById(R.id.dt_service_state)).setText("enabled");

            }
            if (entry.running) {
                ((TextView) layout.findViewById(R.id.dt_service_running)).setText("Yes");
            } else {
                ((TextView) layout.findViewById(R.id.dt_service_running)).setText("No");
            }
            if (entry.className != null) {
                ((TextView) layout.findViewById(R.id.dt_class_name)).setText("" + entry.className);
            }
            if (entry.packageName != null) {
                ((TextView) layout.findViewById(R.id.dt_package_name)).setText("" + entry.packageName);
            }
        } catch (Exception e) {
            // A failure while filling the views is reported to Crashlytics, and the dialog is
            // still built with whatever was set.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        builder.setView(layout);
        builder.setCancelable(true);
        // The enabled state is queried again here to choose which action the positive button
        // offers.
        if (RunningServiceUtils.isServiceEnabled(this, entry.packageName, entry.className)) {
            builder.setPositiveButton(R.string.disable_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,

                                            int which) {
                            if (MainActivity.isRooted) {
                                // Component string of the form package/class; for example, package
                                // a.b and class a.b.Svc give a.b/a.b.Svc.
                                String component = entry.packageName + "/" + entry.className;
                                // The row shows the state that the command left
                                entry.enabled = !ShellUtils.disableApp(ServicesListActivity.this, component);
                                adapter.notifyDataSetChanged();
                            } else {
                                RootHelper.showRootRequiredDialog(ServicesListActivity.this);
                            }
                        }
                    });
        } else {
            builder.setPositiveButton(R.string.enable_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (MainActivity.isRooted) {
                                String component = entry.packageName + "/" + entry.className;
                                // The entry keeps the boolean enableApp returns, so a failed call
                                // leaves the row marked disabled.
                                entry.enabled = ShellUtils.enableApp(ServicesListActivity.this, component);
                                adapter.notifyDataSetChanged();
                            } else {
                                RootHelper.showRootRequiredDialog(ServicesListActivity.this);
                            }
                        }
                    });
        }

        builder.setNegativeButton("Google It",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        searchGoogle(entry.serviceName, entry.className);
                    }
                });

        // Kept in the field so dismissDialog, including the call in onDestroy, can close it.
        dialog = builder.create();
        dialog.show();
    }


    @Override
    public void onBackPressed() {
        // Until app.isInitialized() is true, a loaded interstitial is shown instead of going back,
        // and this press does not close the activity.
        if (!app.isInitialized()) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();

                return;
            }

        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        app = (MyApplication) getApplication();
        // With no entries the activity is finished, but finish only schedules closing, so the rest
        // of onCreate still runs. The branch below then makes services an empty list.
        if (MainActivity.packageEntries == null || MainActivity.packageEntries.size() == 0) {
            finish();
        }

        if (MainActivity.packageEntries != null) {
            // A separate list, so clearing or replacing services in the search listener leaves
            // MainActivity.packageEntries intact.
            services = new ArrayList<>(MainActivity.packageEntries);

        } else {
            services = new ArrayList<PackageEntry>();

        }
        // The banner view may be absent from the layout; a listener is attached only when it is
        // found.
        final View adView = this.findViewById(R.id.adView);
        if (adView != null) {
            AdView ad = (AdView) adView;
            ad.setAdListener(new BannerAdListener(this, ad));
        }

        interstitialAd = AppUtils.loadInterstitialAd(this, 0);
        setTitle(MainActivity.selectedAppName + " Services");
        AppPrefs.initialize(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        allServicesSwitch = findViewById(R.id.service_all_sw);
        // Stops at the first non-null enabled entry, since one is enough to show the switch as on.
        boolean hasEnabledService = false;
        try {
            for (PackageEntry entry : services) {
                if (entry != null && entry.enabled) {
                    hasEnabledService = true;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        // Checked when a listed service is enabled. It is set before the listener is attached, so
        // this initial state starts no toggle-all task.
        allServicesSwitch.setChecked(hasEnabledService);
        allServicesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.isRooted) {
                    // The new switch position sets the direction: on enables every listed service,
                    // off disables them.
                    new ToggleAllServicesTask(isChecked).execute();
                } else {
                    RootHelper.showRootRequiredDialog(ServicesListActivity.this);
                }
            }
        });
        listView = findViewById(R.id.services_listview);
        adapter = new ServiceListAdapter(this, R.layout.row_detail_service, services);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View view, final int position, long id) {
                        try {

                            // position indexes services, the same list last given to the adapter
                            // in the constructor or setItems.
                            if (services != null) {
                                PackageEntry entry = services.get(position);
                                if (entry != null) {
                                    showServiceDetails(entry);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Inflates the menu and, when it has a search item with a SearchView, wires that view to
     * filter the list on each text change.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_widget, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Matching is case-insensitive because the query and both names are
                    // lowercased.
                    newText = newText.toLowerCase();
                    if (newText.length() > 0) {
                        int count = 0;
                        ArrayList<PackageEntry> newList = new ArrayList<PackageEntry>();
                        if (services != null) {
                            // Each non-empty query filters the full MainActivity.packageEntries,
                            // not the current services, so narrowing or widening a query starts
                            // from every entry.
                            for (PackageEntry p : MainActivity.packageEntries) {
                                if (p == null) {
                                    continue;
                                }
                                // count is checked before each entry, so the loop stops once 31
                                // matches are collected (31 > 30).
                                if (count > 30) {
                                    break;
                                }
                                if (p != null) {
                                    try {
                                        String name = p.packageName.toLowerCase();
                                        String className = p.className.toLowerCase();
                                        if (name.contains(newText) || className.contains(newText)) {
                                            newList.add(p);
                                            count++;
                                        }
                                    } catch (Exception e) {
                                        // An entry whose packageName or className is null throws
                                        // inside this try and is left out.
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                        if (services != null) {
                            // services is always the activity's own list here, so clearing it does
                            // not touch MainActivity.packageEntries.
                            services.clear();
                        }
                        services = newList;
                        adapter.setItems(services);
                    } else {

                        if (services != null) {
                            services.clear();
                        }
                        // An empty query restores a fresh copy of all entries.
                        services = new ArrayList<PackageEntry>(MainActivity.packageEntries);
                        adapter.setItems(services);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting changes nothing, since filtering already ran on each text change.
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes a detail dialog that is still open so it does not outlive the activity.
        dismissDialog();
    }

    /**
     * Enables or disables every entry in services through ShellUtils, then refreshes the list. An
     * entry's flag changes only when the shell call returns true, so entries that fail keep their
     * old state. A thrown exception ends the loop early and is reported to Crashlytics.
     */
    private class ToggleAllServicesTask extends BaseAsyncTask {

        private boolean enable;

        private ToggleAllServicesTask(boolean enable) {
            super(ServicesListActivity.this);
            this.enable = enable;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                // Entries were changed in place, so notifying the adapter is enough to redraw the
                // rows.
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... executions) {
            try {
                // Reads the services field when it runs, so while a search is active only the
                // filtered rows are changed.
                for (PackageEntry entry : services) {

                    if (entry != null) {
                        if (enable) {
                            if (ShellUtils.enableApp(ServicesListActivity.this, entry.packageName + "/" + entry.className))
                                entry.enabled = true;
                        } else {
                            if (ShellUtils.disableApp(ServicesListActivity.this, entry.packageName + "/" + entry.className))
                                entry.enabled = false;


                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return null;
        }
    }
}
