/*
 * Shows a copy of the activity's static APK list in an AppListAdapter and labels the install
 * button with the number of ticked rows, which the adapter reports through the handler. Pulling to
 * refresh or finishing an install raises the reload flag in the activity's prefs and asks the
 * activity to reload. reloadApps takes a fresh copy of the static list and does nothing before
 * onCreateView has built the adapter. Installs run in an InstallTask that walks the same AppInfo
 * objects the rows tick.
 */
package app.uninstall.list;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvedor.rootuninstaller.R;
import com.torvedor.rootuninstaller.activity.MainActivity;
import com.torvedor.rootuninstaller.config.ShellUtils;

import java.util.ArrayList;

import app.uninstall.adapter.AppListAdapter;
import app.uninstaller.core.model.AppInfo;
import app.utility.BaseAsyncTask;
import app.utility.RootHelper;

/**
 * The APK Manager tab: lists MainActivity.apkApps and installs the selected APK files with root.
 */
public class ApkFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefresh;
    private AppListAdapter adapter;
    private ListView listView;
    private ArrayList<AppInfo> apps;
    private Button installButton;
    private MainActivity activity;
    /**
     * Bound to the looper of the thread that constructs the fragment; only what 0, carrying the
     * selected count, is acted on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0)
                updateButtonCount((int) msg.obj);
        }
    };

    @Override
    public void onRefresh() {
        if (activity.prefs != null)
            activity.prefs.putBoolean("reload_all_app_info_flag", true);
        // The spinner is stopped at once, not when the reload finishes.
        activity.reloadAppData(2);
        swipeRefresh.setRefreshing(false);
    }

    public void reloadApps() {
        if (adapter != null) {
            // A copy, so the static list can change without altering the rows until the next
            // reload; the AppInfo objects themselves are shared.
            apps = new ArrayList<>(MainActivity.apkApps);
            adapter.setItems(apps);
            adapter.notifyDataSetChanged();
            // Selections kept on shared AppInfo objects survive the reload, so the label is
            // recounted rather than reset.
            updateButtonCount(adapter.getSelectedCount());
        }
    }

    /**
     * Example: a count of 3 appends " (3)" to the install_button label; 0 or less shows the bare
     * label.
     */
    public void updateButtonCount(int selectAppCounts) {
        String text = getString(R.string.install_button);
        if (selectAppCounts > 0)
            text += " (" + selectAppCounts + ")";
        installButton.setText(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_listapp, viewGroup, false);
        listView = v.findViewById(R.id.listview);
        apps = new ArrayList<>(MainActivity.apkApps);
        adapter = new AppListAdapter(activity, R.layout.row_detail_package, apps, handler);
        listView.setAdapter(adapter);
        // The layout's remove_btn serves here as the install button.
        installButton = v.findViewById(R.id.remove_btn);
        updateButtonCount(0);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isRooted is a static flag on MainActivity; without it the task is not started
                // and a dialog explains why.
                if (MainActivity.isRooted)
                    new InstallTask().execute();
                else
                    RootHelper.showRootRequiredDialog(activity);
            }
        });
        swipeRefresh = v.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        return v;
    }

    private class InstallTask extends BaseAsyncTask {
        /**
         * Written in doInBackground and read in onPostExecute, which runs after it on the main
         * thread.
         */
        private int installed;
        private int total;

        private InstallTask() {
            super(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each selected entry must have a file, since its path is passed to the installer; a
            // failed install raises total but not installed.
            for (AppInfo app : apps) {
                if (app.isSelected()) {
                    total++;
                    if (ShellUtils.installApp(app.getFile().getAbsolutePath()))
                        installed++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the progress dialog shown by BaseAsyncTask before the result toast appears.
            super.onPostExecute(result);
            // Example: three ticked files with one failure gives "Installed 2/3 APK file(s)".
            Toast.makeText(activity, "Installed " + installed + "/" + total + " APK file(s)", Toast.LENGTH_LONG).show();
            if (activity.prefs != null)
                activity.prefs.putBoolean("reload_all_app_info_flag", true);
            // Raising the flag first makes the reload read app info again; 9 is what is passed to
            // reloadAppData here.
            activity.reloadAppData(9);
        }
    }
}
