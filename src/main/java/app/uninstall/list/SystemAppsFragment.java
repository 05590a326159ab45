/*
 * Lists MainActivity.systemApps and uninstalls the checked ones, which needs root. It uses the
 * same copy, adapter and handler pattern as the other list fragments. The remove button first
 * checks MainActivity.isRooted; without root it only requests access, and the user has to press
 * again. The confirm dialog adds a Cancel button. Its don't-show-again flag is kept in an AppPrefs
 * instance fetched in onCreate, not in activity.prefs. After uninstalling, the task always
 * dismounts system files, then asks the activity to reload with 9 when auto backup is on and 3
 * otherwise.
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
import app.uninstaller.core.model.AppPrefs;
import app.utility.BaseAsyncTask;
import app.utility.RootHelper;

import java.util.ArrayList;

public class SystemAppsFragment extends Fragment
   implements SwipeRefreshLayout.OnRefreshListener
{
   /**
    * Shared by the select prompt and the confirm dialog; onDestroy closes whichever is showing.
    */
   private AlertDialog dialog;

   private SwipeRefreshLayout swipeRefresh;
   private AppListAdapter adapter;
   /**
    * Holds only this fragment's warning flag. The reload flag still goes through activity.prefs.
    */
   private AppPrefs prefs;

   private ListView listView;	
   private ArrayList<AppInfo> apps;	

   private Button removeButton;
   private MainActivity activity;
   // message 0 carries the number of selected apps
   private Handler handler = new Handler()
   {
      // The cast needs msg.obj to be an Integer; other what values are ignored.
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
         // Set to null even if nothing was showing, so repeat calls are harmless.
         dialog = null;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Shown when the button is pressed with no app checked; OK just closes it.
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
      swipeRefresh.setRefreshing(true);
      // Cleared, and the reload flag set, before reloadAppData(3) runs. reloadApps then copies
      // systemApps as it stands after that call.
      MainActivity.isLoading = false;
      
      if (activity.prefs != null)
         activity.prefs.putBoolean("reload_all_app_info_flag", true);
      
      activity.reloadAppData(3);      
      reloadApps();
      // The spinner goes off within the same call that turned it on.
      swipeRefresh.setRefreshing(false);   
   }
   
   /**
    * Does nothing before the adapter exists. The old list is cleared, replaced by a fresh copy of
    * systemApps, and the button label is recomputed from the adapter's count.
    */
   public void reloadApps()
	{
		try{
			if (adapter != null){
				if (apps != null)
					apps.clear();
				apps = new ArrayList<AppInfo>(MainActivity.systemApps);
				adapter.setItems(apps);
				updateButtonCount(adapter.getSelectedCount());
				try{
					adapter.notifyDataSetChanged();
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
    * A count of 5 yields the uninstall_button text plus " (5)"; zero or less leaves the text
    * unchanged. A null button means only the text is built.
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
      activity = (MainActivity) getActivity();
      // Fetched here, after activity is set, because getInstance is given the activity.
      prefs = AppPrefs.getInstance(activity);
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
   {
   	   View v = inflater.inflate(R.layout.fragment_listapp, viewGroup, false);   	   
       listView = (ListView) v.findViewById(R.id.listview);	
       if (apps != null)
          apps.clear();
       // The fragment's own copy, shared by reference with the adapter.
       apps = new ArrayList<AppInfo>(MainActivity.systemApps);
       adapter = new AppListAdapter(activity, R.layout.row_detail_package, apps, handler);
       listView.setAdapter(adapter);
       listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,final int index, long id)
			{
				try
				{
					if (apps != null){
						
						AppInfo selectedApp = apps.get(index);                  
						if (selectedApp != null) {
							// The position indexes apps, the list the adapter was built from.
							activity.showPackageDetails(selectedApp, 1);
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
		removeButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				try
				{
				   // Without root this press only asks for access and goes no further; the
				   // selection check and uninstall run on a later press once isRooted is true.
				   if (!MainActivity.isRooted)
					   RootHelper.requestRootAccess(activity);
				   else {
			           boolean hasSelectedItem = false;
			           // Stops at the first checked app. With none checked, or an empty list, only
			           // the select prompt appears.
			           for (AppInfo appInfo : apps)
			              if (appInfo.isSelected()) {
			                 hasSelectedItem = true;
			                 break;
			              }
			           if (!hasSelectedItem) {
			           	showSelectPackageDialog();
			           	return;
			           }
					   // Read from the fragment's own AppPrefs, not activity.prefs, unlike the
					   // other list fragments.
					   if (!prefs.getBoolean("dont_show_warning_uninstall_system_package", false)){						    
						    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						    builder.setTitle(activity.getString(R.string.uninstall_app));
						    
							LayoutInflater inflater = activity.getLayoutInflater();
					        final View layout = inflater.inflate(R.layout.dialog_uninstall_system_comfim, null);
					        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.dont_show_cb);   
	
					        builder.setView(layout);
				        	builder.setCancelable(true);
				        	builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener(){
				        		public void onClick(DialogInterface dialog, int which){
                                    try{
                                      dismissDialog();
                                        // The task copies apps at construction, before the
                                        // checkbox choice is saved.
                                        new UninstallTask().execute();
                                        if (checkBox.isChecked())
                                          prefs.putBoolean("dont_show_warning_uninstall_system_package", true);
                                      }
                                    catch (Exception ex){
                                          ex.printStackTrace();
                                      } 
							    }
						    });
				        	// Only this fragment's confirm dialog offers Cancel, which closes it
				        	// without uninstalling.
				        	builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener(){
				        		public void onClick(DialogInterface dialog,int which){
				        			dismissDialog();
				        		}
				        	});
					          
						    dialog = builder.create();
						    dialog.show();
				        }
				        else
				            new UninstallTask().execute();						   
			       }
				} catch (Exception e)  {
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
         try
         {
            // Runs after every batch, even one where nothing was uninstalled.
            RootHelper.dismountAllSystemFiles(activity);

            if (activity.prefs != null)
               activity.prefs.putBoolean("reload_all_app_info_flag", true);
            // With auto backup the reload uses 9 instead of 3.
            if (MainActivity.autoBackupBeforeUninstall)
            	activity.reloadAppData(9);
            else
            	activity.reloadAppData(3);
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
            // Tests the fragment's apps field, not batch; if that field is null the whole batch is
            // skipped.
            if (apps != null)
            {
               // The try wraps the loop, so the first exception ends the batch; onPostExecute
               // still dismounts and reloads.
               for (AppInfo appInfo : batch)
               {
                  if (appInfo.isSelected())
                     activity.uninstallWithBackup(appInfo);
               }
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
