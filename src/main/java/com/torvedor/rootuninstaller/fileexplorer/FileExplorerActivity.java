/*
 * Lets the user browse folders on external storage and returns a chosen location to the calling
 * activity. onCreate starts at the external storage root and calls showDirectory. That method
 * lists the visible subfolders sorted by name, puts a parent entry on top and rebuilds the
 * adapter. Tapping a folder entry sets currentDir and shows that folder. onSelectFolder and
 * returnSelection both finish with RESULT_OK, putting the path under GetPath and a file name under
 * GetFileName.
 */
package com.torvedor.rootuninstaller.fileexplorer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torvedor.rootuninstaller.R;
import com.torvedor.rootuninstaller.activity.ThemedActivity;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileExplorerActivity extends ThemedActivity {

	/**
	 * The folder being shown; both result methods return its path.
	 */
	private File currentDir;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
	private FileListAdapter adapter;
	private ListView listView;

	private void showDirectory(final File file) {
		File[] files = file.listFiles();
		// listFiles returns null for an unreadable path or a non-directory; the list on screen is
		// then left as it was.
		if (files == null) {
			return;
		}

		setTitle("Current Dir: " + file.getName());

		List<FileItem> directorylist = new ArrayList<>();
		List<FileItem> filelist = new ArrayList<>();

		try {
			for (File f1 : files) {
				String date = dateFormat.format(new Date(f1.lastModified()));
				if (!f1.isHidden()) {
					if (f1.isDirectory()) {
						File[] children = f1.listFiles();
						// A folder whose contents can't be listed is left out. The rest show their
						// child count, with item singular only for exactly one, as in 1 item or 3
						// items.
						if (children != null) {
							int childCount = children.length;
							String num_item = String.valueOf(childCount);
							num_item = childCount == 1 ? num_item + " item" : num_item + " items";

							FileItem fileItem = new FileItem(f1.getName(),
									num_item,
									date,
									f1.getAbsolutePath(),
									"directory_icon"
							);
							directorylist.add(fileItem);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Collections.sort(directorylist);
		Collections.sort(filelist);
		// Folders come first, and each group is sorted by name regardless of case.
		directorylist.addAll(filelist);

		// A parent entry goes on top unless the folder is named sdcard. Its path comes from
		// getParent.
		if (!file.getName().equalsIgnoreCase("sdcard")){
			directorylist.add(0, new FileItem("..", "Parent Directory", "", file.getParent(), "directory_up"));
		}
		adapter = new FileListAdapter(FileExplorerActivity.this, R.layout.row_filexplorer, directorylist);
		listView.setAdapter(adapter);

		// Entries with a folder or parent icon navigate into that folder; any other entry is
		// returned as the selection.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int which, long id) {
				try {
					FileItem fileItem = adapter.getItem(which);
					if (fileItem.getIcon().equalsIgnoreCase("directory_icon")
							|| fileItem.getIcon().equalsIgnoreCase("directory_up")) {
						currentDir = new File(fileItem.getPath());
						showDirectory(currentDir);
					} else {
						returnSelection(fileItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void returnSelection(FileItem fileItem) {
		Intent retIntent = new Intent();
		// GetPath holds the folder and GetFileName the entry's name, the same keys onSelectFolder
		// uses.
		retIntent.putExtra("GetPath", currentDir.toString());
		retIntent.putExtra("GetFileName", fileItem.getName());
		setResult(RESULT_OK, retIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fileexplorer);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		listView = findViewById(R.id.file_folder_lv);
		TextView set_folder_as_app_folder_tv = findViewById(R.id.select_folder_tv);

		currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()); // start from root of external storage
		showDirectory(currentDir);
	}

	public void onSelectFolder(View view) {
		Intent retIntent = new Intent();
		retIntent.putExtra("GetPath", currentDir.toString());
		// The file name returned is the default export name from the string resources, not a
		// listed entry.
		retIntent.putExtra("GetFileName", getResources().getString(R.string.default_export_file));
		setResult(RESULT_OK, retIntent);
		finish();
	}
}
