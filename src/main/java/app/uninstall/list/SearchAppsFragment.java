/*
 * Shows the apps in MainActivity.filteredApps and uninstalls the checked ones, system apps
 * included. It follows the same pattern as the other list fragments. A copy of the static list
 * feeds an AppListAdapter, and the adapter's handler updates the remove button label. The remove
 * button leads through a confirm dialog to UninstallTask. A refresh here only re-copies
 * filteredApps and does not ask the activity to reload. If any checked app has type 1, several
 * things change: the system confirm layout is used, root is requested if missing, and the task
 * dismounts system files when it ends.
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
import app.utility.RootHelper;

import java.util.ArrayList;

public class SearchAppsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
   /**
    * The single dialog slot shared by the select prompt and the confirm dialog. dismissDialog and
    * onDestroy close whatever it holds.
    */
   private AlertDialog dialog;

   private SwipeRefreshLayout swipeRefresh;
   private AppListAdapter adapter;
   private ListView listView;
   private ArrayList<AppInfo> apps;
   private Button removeButton;
   private MainActivity activity;

   /**
    * Written by the remove button's click handler and read later when OK is pressed, so it
    * reflects the selection at the time of the click. It picks the confirm layout and decides
    * whether the task dismounts system files.
    */
   private boolean hasSystemApp = false;
   
   // message 0 carries the number of selected apps
   private Handler handler = new Handler()
   {
      // msg.obj is unboxed by the cast and must hold an Integer; messages with any other what
      // value are dropped.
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
         // Set to null whether or not the dialog was showing, so a second call does nothing.
         dialog = null;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Shown when no app is checked. OK only closes it.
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
      // Unlike the other list fragments, the activity is not asked to reload. The list is just
      // re-copied from filteredApps, and the spinner is cleared before this returns.
      swipeRefresh.setRefreshing(true);
      
      reloadApps();
      swipeRefresh.setRefreshing(false);   
   }
   
   /**
    * No-op until onCreateView has made the adapter. The old list is cleared, the field is swapped
    * for a fresh copy of filteredApps, and the label is reset from the adapter's selected count.
    */
   public void reloadApps()
	{
		try{
			if (adapter != null){
				if (apps != null)
					apps.clear();
				apps = new ArrayList<AppInfo>(MainActivity.filteredApps);
				adapter.setItems(apps);
				updateButtonCount(adapter.getSelectedCount());
				try{
					adapter.notifyDataSetChanged();
					// Redraws the visible rows along with the data-change notice.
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
    * For example, 12 selected gives the uninstall_button text followed by " (12)"; 0 gives the
    * bare text. The null check covers calls made before onCreateView.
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
      // The host must be MainActivity or the cast throws.
      activity = (MainActivity) getActivity();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.fragment_listapp, viewGroup, false);
   	  removeButton = v.findViewById(R.id.remove_btn);
      listView = v.findViewById(R.id.listview);
      if (apps != null)
         apps.clear();
      // A separate copy of filteredApps; the adapter and apps share this one list.
      apps = new ArrayList<AppInfo>(MainActivity.filteredApps);
      adapter = new AppListAdapter(getActivity(), R.layout.row_detail_package, apps, handler);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,final int index, long id)
			{
				try
				{
					if (apps != null){
						
						// The position indexes apps directly, the same list the adapter shows.
						AppInfo selectedApp = apps.get(index);               
						if (selectedApp != null) {
							activity.showPackageDetails(selectedApp, 3);
                  }
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      });

      removeButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            try
            {
            	// Reset on every press so a system app from an earlier selection doesn't carry
            	// over.
            	hasSystemApp = false;
               boolean hasSelectedItem = false;
               // The loop runs over all apps unless a checked system app turns up; it stops there,
               // since hasSelectedItem is already true. Checked apps of other types never stop it.
               for (AppInfo appInfo : apps){
            	   if (appInfo.isSelected()){
            		   hasSelectedItem = true;
                  	   // type 1 marks a system app, which needs root
                  	   if (appInfo.getType() == 1 ){
                		   hasSystemApp = true;
                		   // The result isn't checked here; the dialog or the task still follows
                		   // either way.
                		   if (!MainActivity.isRooted)
                			   RootHelper.requestRootAccess(activity);
                		   break;
                	   }
                       
            	   }
               }            	
               if (!hasSelectedItem) {
               	showSelectPackageDialog();
               	return;
               }
               // This warning flag has its own key, separate from the other list fragments, so
               // dismissing it here doesn't hide their warnings.
               if (!activity.prefs.getBoolean("dont_show_warning_uninstall_search_package", false))
               {
                  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                  builder.setTitle(activity.getString(R.string.uninstall_app));

                  LayoutInflater inflater = activity.getLayoutInflater();
                  // Any checked system app switches to the system confirm layout; both layouts
                  // must contain the dont_show_cb checkbox.
                  final View layout = hasSystemApp ? inflater.inflate(R.layout.dialog_uninstall_system_comfim, null) 
                		  : inflater.inflate(R.layout.dialog_uninstall_installed_comfim, null);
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
                           // hasSystemApp still holds the value set by this press and becomes the
                           // task's remountSystem.
                           new UninstallTask(hasSystemApp).execute();
                           if (checkBox.isChecked())
                              activity.prefs.putBoolean("dont_show_warning_uninstall_search_package", true);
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
                  new UninstallTask(hasSystemApp).execute();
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
   
   private class UninstallTask extends BaseAsyncTask
   {
	   /**
	    * True when the batch had a checked system app. onPostExecute then dismounts system files
	    * before the reload.
	    */
	   private boolean remountSystem;
      // Copied on the main thread, so a refresh that empties apps meanwhile leaves the batch whole
      private final ArrayList<AppInfo> batch = new ArrayList<>(apps);
      private UninstallTask(boolean isSystem)
      {
         super(activity);
         remountSystem = isSystem;
      }

      @Override
      protected void onPostExecute(Void param)
      {
         super.onPostExecute(param);
         try
         {
            if (remountSystem)
               RootHelper.dismountAllSystemFiles(activity);

            if (activity.prefs != null)
               activity.prefs.putBoolean("reload_all_app_info_flag", true);

            // Always 9 here, whatever the backup setting, unlike the other two list fragments.
            activity.reloadAppData(9);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }

      @Override
      protected Void doInBackground(Void... params)
      {
         try
         {
            // The try wraps the whole loop, so the first exception ends the batch and
            // onPostExecute still runs.
            for (AppInfo appInfo : batch)
            {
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
