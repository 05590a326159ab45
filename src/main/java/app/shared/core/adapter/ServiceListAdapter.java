/*
 * Binds PackageEntry objects to inflated rows, filling name, class and a status line from each
 * entry's flags. The list given to the constructor is copied into the adapter, so later changes to
 * the caller's list are not shown until setItems runs.
 */
package app.shared.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvedor.rootuninstaller.R;

import java.util.ArrayList;
import java.util.List;

import app.uninstaller.core.model.PackageEntry;

/**
 * Rows of a package's services: name, class and state.
 */
public class ServiceListAdapter extends ArrayAdapter<PackageEntry> {
    private final int layoutResId;

    public ServiceListAdapter(Context context, int layoutResId, List<PackageEntry> items) {
        super(context, layoutResId, new ArrayList<>(items));
        this.layoutResId = layoutResId;
    }

    /**
     * clear and addAll each notify the list while notify-on-change is left on, so the view
     * refreshes without the caller asking.
     */
    public void setItems(List<PackageEntry> items) {
        clear();
        addAll(items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        // Status example: enabled false and running true gives "Disabled, running"; enabled true
        // and running false gives just "Enabled".
        PackageEntry entry = getItem(position);
        ((TextView) view.findViewById(R.id.row_name)).setText(entry.serviceName);
        ((TextView) view.findViewById(R.id.row_class)).setText(entry.className);
        ((TextView) view.findViewById(R.id.row_status)).setText((entry.enabled ? "Enabled" : "Disabled")
                + (entry.running ? ", running" : ""));
        return view;
    }
}
