/*
 * Lists the apps in MainActivity.installedApps and uninstalls the checked ones. onCreateView
 * copies the static list into apps and passes it, with the handler, to an AppListAdapter. It also
 * wires three actions: item clicks open package details, the remove button starts the confirm
 * flow, and swipe-to-refresh calls onRefresh. The handler keeps the remove button label in step
 * with the selection count. UninstallTask works in the background on a snapshot of apps, then asks
 * the activity to reload its app data. One dialog field holds whichever prompt is showing, so
 * dismissDialog and onDestroy can close it.
 */
package app.uninstall.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvedor.rootuninstaller.R;
import com.torvedor.rootuninstaller.activity.MainActivity;
import app.uninstall.adapter.AppListAdapter;
import app.uninstaller.core.model.AppInfo;
import app.utility.BaseAsyncTask;

import java.util.ArrayList;

public class InstalledAppsFragment extends Fragment
   implements SwipeRefreshLayout.OnRefreshListener
{
   /**
    * Holds the last dialog this fragment showed, either the select-an-app prompt or the uninstall
    * confirmation. dismissDialog closes it and sets it to null, and onDestroy calls dismissDialog
    * so no dialog is left open after the fragment goes.
    */
   private AlertDialog dialog;

   private SwipeRefreshLayout swipeRefresh;
   private AppListAdapter adapter;
   private ListView listView;
   /**
    * The fragment's own copy of MainActivity.installedApps, passed by reference to the adapter.
    * Selection is read from its AppInfo items when the remove button is pressed.
    */
   private ArrayList<AppInfo> apps;
   private Button removeButton;
   private MainActivity activity;
   
   // message 0 carries the number of selected apps
   private Handler handler = new Handler()
   {
      // The cast unboxes msg.obj, so a message 0 must carry an Integer; any other what value is
      // ignored. onCreateView hands this handler to the adapter.
      @Override
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
			case 0:
				int selectAppCounts = (int)msg.obj;
				updateButtonCount(selectAppCounts);
				break;
         }
      }
   };

   private void dismissDialog()
   {
      try
      {
         if (dialog != null && dialog.isShowing())
            dialog.dismiss();
         // Set to null even when the dialog was not showing, so a later call has nothing left to
         // close.
         dialog = null;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Shown when the remove button is pressed with no app checked. Its OK button only closes it
    * through dismissDialog.
    */
   private void showSelectPackageDialog(){
	   final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

	   builder.setTitle(getString(R.string.select_package_to_uninstall_title));
	   builder.setMessage(getString(R.string.select_package_to_uninstall_content));
	   builder.setCancelable(true);
	   builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dismissDialog();
								
			}
		});

	   dialog = builder.create();
	   dialog.show();   
   }
   
   @Override
   public void onRefresh()
   {
      // The spinner is turned on and off within this one call, so it stops as soon as onRefresh
      // returns.
      swipeRefresh.setRefreshing(true);
      MainActivity.isLoading = false;

      if (activity.prefs != null)
         activity.prefs.putBoolean("reload_all_app_info_flag", true);
      
      activity.reloadAppData(1);      
      // Copies MainActivity.installedApps as it stands after reloadAppData has returned.
      reloadApps();
      swipeRefresh.setRefreshing(false);  
   }
   
   /**
    * Does nothing before onCreateView has built the adapter. The old list is cleared before the
    * field is replaced. The adapter then gets the new copy, and the button label is reset from the
    * adapter's selected count.
    */
   public void reloadApps()
	{
		try{
			if (adapter != null){
				if (apps != null)
					apps.clear();
				apps = new ArrayList<>(MainActivity.installedApps);
				adapter.setItems(apps);
				updateButtonCount(adapter.getSelectedCount());
				try{
					adapter.notifyDataSetChanged();
					// invalidateViews redraws the visible rows in addition to the data-change
					// notice above.
					listView.invalidateViews();
				}
				catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
   
   /**
    * Builds the label from the uninstall_button string and adds the count in brackets only when it
    * is above zero. A count of 3 gives the label followed by " (3)"; 0 or a negative value leaves
    * the label plain. Before the view exists the button is null, so only the text is built.
    */
   public void updateButtonCount(int selectAppCounts){
		try{
			String modifiedText = getString(R.string.uninstall_button);
			if (selectAppCounts > 0)
				modifiedText += " (" + selectAppCounts + ")";
			if (removeButton != null)
				removeButton.setText(modifiedText);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The fragment must be hosted by MainActivity; any other host makes this cast throw
      // ClassCastException.
      activity = (MainActivity) getActivity();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.fragment_listapp, viewGroup, false);
      listView = v.findViewById(R.id.listview);
      if (apps != null)
         apps.clear();
      // A copy, so later changes to the static list reach the adapter only when reloadApps runs.
      apps = new ArrayList<AppInfo>(MainActivity.installedApps);
      adapter = new AppListAdapter(getActivity(), R.layout.row_detail_package, apps, handler);
      listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,final int index, long id)
			{
				try
				{
					if (apps != null){
						
						// The click position indexes straight into apps, the list the adapter was
						// built on.
						AppInfo selectedApp = apps.get(index);               
						if (selectedApp != null) {
							activity.showPackageDetails(selectedApp, 0);
                  }
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      });

      removeButton = v.findViewById(R.id.remove_btn);
      removeButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            try
            {
               // Stops at the first checked app. If none is checked, or the list is empty, the
               // select prompt is shown and nothing is uninstalled.
               boolean hasSelectedItem = false;
               for (AppInfo appInfo : apps)
                  if (appInfo.isSelected()) {
                     hasSelectedItem = true;
                     break;
                  }
               if (!hasSelectedItem) {
               	showSelectPackageDialog();
               	return;
               }
               // The warning is skipped once the flag is set. The flag is written only when OK is
               // pressed with the checkbox ticked.
               if (!activity.prefs.getBoolean("dont_show_warning_uninstall_installed_package", false))
               {
                  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                  builder.setTitle(activity.getString(R.string.uninstall_app));

                  LayoutInflater inflater = activity.getLayoutInflater();
                  final View layout = inflater.inflate(R.layout.dialog_uninstall_installed_comfim, null);
                  final CheckBox checkBox = layout.findViewById(R.id.dont_show_cb);

                  builder.setView(layout);
                  builder.setCancelable(true);
                  builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int which)
                     {
                        try
                        {
                           dismissDialog();
                           // The task copies apps into its batch when it is constructed here,
                           // before the checkbox preference is saved.
                           new UninstallTask().execute();
                           if (checkBox.isChecked())
                              activity.prefs.putBoolean("dont_show_warning_uninstall_installed_package", true);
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
               else
                  new UninstallTask().execute();
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      });
      
      swipeRefresh = v.findViewById(R.id.activity_main_swipe_refresh_layout);
      swipeRefresh.setOnRefreshListener(this);
      
      return v;
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      dismissDialog();
   }
      
   /**
    * Uninstalls every checked app in a snapshot of apps in the background, then triggers a data
    * reload in onPostExecute.
    */
   private class UninstallTask extends BaseAsyncTask
   {
      // Copied on the main thread, so a reload that empties apps meanwhile leaves the batch whole
      private final ArrayList<AppInfo> batch = new ArrayList<>(apps);

      private UninstallTask()
      {
         super(activity);         
      }

      @Override
      protected void onPostExecute(Void param)
      {
         super.onPostExecute(param);
         // Same order as onRefresh: set the reload flag, then call reloadAppData.
         if (activity.prefs != null)
            activity.prefs.putBoolean("reload_all_app_info_flag", true);
         // A backup before uninstalling adds an APK file, so the APK list is reloaded too
         activity.reloadAppData(MainActivity.autoBackupBeforeUninstall ? 9 : 1);
      }

      @Override
      protected Void doInBackground(Void... params)
      {
         try
         {
            // Runs off the main thread over the copy of the fragment's apps list. The try wraps the
            // whole loop, so an exception from one app skips every remaining selected app.
            for (AppInfo appInfo : batch)
            {
               // batch is a shallow copy that shares its AppInfo objects with apps. A checkbox
               // changed after the task starts can therefore still change what gets uninstalled.
               if (appInfo.isSelected())
                  activity.uninstallWithBackup(appInfo);
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }

         return null;
      }
   }
}
