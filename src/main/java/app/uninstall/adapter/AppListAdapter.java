/*
 * Binds AppInfo objects, either installed apps or APK files on storage, to rows with icon, name,
 * optional package, size, status and install date, plus a selection checkbox. A missing icon, size
 * or date is worked out while a row is bound and stored back on the AppInfo, so later binds reuse
 * it. The adapter keeps its own copy of the list but shares the AppInfo objects with the caller's
 * list, which getSelectedCount walks, so a tick is seen by both. Selection changes reach the owner
 * only through the handler given at construction.
 */
package app.uninstall.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvedor.rootuninstaller.R;
import com.torvedor.rootuninstaller.config.ShellUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.uninstaller.core.model.AppInfo;
import app.uninstaller.core.model.AppPrefs;
import app.utility.AppUtils;
import app.utility.FileUtils;

/**
 * Rows of apps or APK files. What a row shows follows the display settings; ticking a row selects
 * the app and sends message 0 with the selected count to the handler.
 */
public class AppListAdapter extends ArrayAdapter<AppInfo> {
    private final int layoutResId;
    private final Handler handler;
    /**
     * The caller's list, not the adapter's copy; getSelectedCount counts over it.
     */
    private List<AppInfo> items;

    public AppListAdapter(Context context, int layoutResId, List<AppInfo> items, Handler handler) {
        super(context, layoutResId, new ArrayList<>(items));
        this.layoutResId = layoutResId;
        this.items = items;
        this.handler = handler;
    }

    public void setItems(List<AppInfo> items) {
        this.items = items;
        // Turning notify-on-change off keeps clear and addAll from redrawing on their own; the
        // caller must call notifyDataSetChanged afterwards, which in ArrayAdapter also turns the
        // flag back on.
        setNotifyOnChange(false);
        clear();
        addAll(items);
    }

    public int getSelectedCount() {
        int count = 0;
        for (AppInfo item : items)
            if (item.isSelected())
                count++;
        return count;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        final AppInfo app = getItem(position);
        AppPrefs prefs = AppPrefs.getInstance(getContext());
        // An entry with a file is an APK on storage; one without is an installed package, read
        // through its package name and source dir.
        boolean apkFile = app.getFile() != null;
        if (app.getIcon() == null)
            app.setIcon(apkFile ? AppUtils.getApkIcon(getContext().getPackageManager(), app.getFile().getAbsolutePath())
                    : AppUtils.getAppIcon(getContext().getPackageManager(), app.getPackageName()));
        ((ImageView) view.findViewById(R.id.row_icon)).setImageDrawable(app.getIcon());
        ((TextView) view.findViewById(R.id.row_name)).setText(app.getName());
        show(view, R.id.row_package, prefs.getBoolean("pref_show_package_name", true), app.getPackageName());
        // A size of 0 counts as not measured, so it is measured again at each bind while it stays
        // 0; 3,145,728 bytes shows as "3.00 MB".
        if (app.getSize() == 0)
            app.setSize(apkFile ? FileUtils.getFileSize(app.getFile()) : FileUtils.getPathSize(app.getSourceDir()));
        show(view, R.id.row_size, prefs.getBoolean("pref_show_size", true), app.getSizeText() + " MB");
        String status = "";
        // Any failure of the enabled check leaves status empty, and an empty status hides that
        // field even when the setting shows it.
        try {
            if (!apkFile && !ShellUtils.isAppEnabled(getContext(), app.getPackageName()))
                status = "Disabled";
            else if (app.getRunningState() == 1)
                status = "Running";
        } catch (Exception e) {
            e.printStackTrace();
        }
        show(view, R.id.row_status, prefs.getBoolean("pref_show_status", true) && status.length() > 0, status);
        // lastModified gives 0 for a missing file, so such an entry shows the epoch date.
        if (app.getInstallDate() == null)
            app.setInstallDate(new Date(new File(apkFile ? app.getFile().getPath() : app.getSourceDir()).lastModified()));
        // The pattern comes from settings and is parsed again at each bind; the default gives a
        // short month name, day and year.
        String date = new SimpleDateFormat(prefs.getString("setting_datetime_format", "MMM d, yyyy"), Locale.getDefault())
                .format(app.getInstallDate());
        show(view, R.id.row_install_time, prefs.getBoolean("pref_show_install_time", true), date);
        CheckBox box = view.findViewById(R.id.row_select_cb);
        // Clearing the listener before setChecked keeps a recycled row from reporting the previous
        // app's state as a change.
        box.setOnCheckedChangeListener(null);
        box.setChecked(app.isSelected());
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.setSelected(((CheckBox) v).isChecked());
                // Message what 0 with the new count as obj; the receiver casts obj to int.
                handler.sendMessage(Message.obtain(handler, 0, getSelectedCount()));
            }
        });
        return view;
    }

    /**
     * Text is set even when the field is hidden; GONE also frees its space in the row.
     */
    private static void show(View row, int id, boolean visible, String text) {
        TextView view = row.findViewById(id);
        view.setText(text);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
