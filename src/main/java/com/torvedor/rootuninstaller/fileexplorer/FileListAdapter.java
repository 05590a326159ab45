/*
 * Fills the file browser's rows from a list of FileItem. Each row shows the item's name, detail
 * and date, plus an icon looked up by name among the app's drawables. The list is kept by
 * reference, so getItem and getView read the same list the base adapter was given.
 */
package com.torvedor.rootuninstaller.fileexplorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvedor.rootuninstaller.R;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileItem> {
	private Context context;
	private List<FileItem> items;
	private int layoutResId;

	public FileListAdapter(Context context, int layoutResourceId, List<FileItem> listItems) {
		super(context, layoutResourceId, listItems);
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.items = listItems;
	}

	@Override
	public FileItem getItem(int index) {
		return items.get(index);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// A recycled row is reused and only its content is rewritten; otherwise a new row is
		// inflated from the given layout.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(layoutResId, null);
		}

		FileItem fileItem = items.get(position);
		if (fileItem != null) {
			TextView file_name_instance = view.findViewById(R.id.TextView01);
			TextView file_info_instance = view.findViewById(R.id.TextView02);
			TextView file_date_instance = view.findViewById(R.id.TextViewDate);
			ImageView ImageView_instance = view.findViewById(R.id.fd_Icon1);

			String uri = "drawable/" + fileItem.getIcon();

			// The icon name is resolved at runtime, so directory_icon becomes the id of
			// drawable/directory_icon in this package. An unknown name gives 0.
			int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());

			@SuppressLint("UseCompatLoadingForDrawables") Drawable image = context.getResources().getDrawable(imageResource);

			ImageView_instance.setImageDrawable(image);

			// The text views are null-checked, so a layout that lacks one of them is still filled;
			// the icon view is not checked.
			if (file_name_instance != null) {
				file_name_instance.setText(fileItem.getName());
			}

			if (file_info_instance != null) {
				file_info_instance.setText(fileItem.getDetail());
			}

			if (file_date_instance != null) {
				file_date_instance.setText(fileItem.getDate());
			}
		}

		return view;
	}
}
