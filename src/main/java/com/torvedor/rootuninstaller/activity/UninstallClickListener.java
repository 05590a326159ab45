/*
 * Handles confirmation of an uninstall for one app. When getType() is 1, it needs root: it runs
 * uninstallWithBackup, sets reload_all_app_info_flag, reloads with code 3 and prompts for a
 * reboot. Without root it shows the root-required dialog instead. For other types, if the user
 * earlier chose to skip the warning, it uninstalls and reloads at once. Otherwise it shows a
 * warning dialog whose OK button hands the work and the dont_show_cb checkbox to
 * UninstallWarningConfirmListener.
 */
package com.torvedor.rootuninstaller.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.torvedor.rootuninstaller.R;

import app.uninstaller.core.model.AppInfo;
import app.utility.RootHelper;

class UninstallClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final AppInfo appInfo;

    UninstallClickListener(MainActivity mainActivity, AppInfo appInfo) {
        this.activity = mainActivity;
        this.appInfo = appInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.dismissDialog();
        if (this.appInfo.getType() == 1) {
            if (MainActivity.isRooted) {
                this.activity.uninstallWithBackup(this.appInfo);
                if (this.activity.prefs != null) {
                    this.activity.prefs.putBoolean("reload_all_app_info_flag", true);
                }
                this.activity.reloadAppData(3);
                RootHelper.showRebootPrompt(this.activity);
                return;
            }
            RootHelper.showRootRequiredDialog(this.activity);
        } else if (this.activity.prefs.getBoolean("dont_show_warning_uninstall_installed_package", false)) {
            this.activity.uninstallWithBackup(this.appInfo);
            this.activity.prefs.putBoolean("reload_all_app_info_flag", true);
            // The reload code follows MainActivity.autoBackupBeforeUninstall: 9 when it is set,
            // else 1, the same choice UninstallWarningConfirmListener makes.
            this.activity.reloadAppData(MainActivity.autoBackupBeforeUninstall ? 9 : 1);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.uninstall_app));
            View layout = activity.getLayoutInflater().inflate(R.layout.dialog_uninstall_installed_comfim, null);
            builder.setView(layout);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok_button, new UninstallWarningConfirmListener(this, layout.findViewById(R.id.dont_show_cb)));
            activity.dialog = builder.create();
            activity.dialog.show();
        }
    }
}
