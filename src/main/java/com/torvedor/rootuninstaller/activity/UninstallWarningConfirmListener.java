/*
 * Runs the uninstall once the warning dialog's OK is pressed. It reads the checkbox at click time;
 * when it is ticked, it stores a preference so UninstallClickListener skips this warning next
 * time. It then sets the reload flag and reloads with the same code choice as the direct path. Any
 * exception is sent to the activity's crashLogger.
 */
package com.torvedor.rootuninstaller.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;

class UninstallWarningConfirmListener implements DialogInterface.OnClickListener {
    final UninstallClickListener listener;

    final CheckBox checkBox;

    UninstallWarningConfirmListener(UninstallClickListener uninstallClickListener, CheckBox checkBox) {
        this.listener = uninstallClickListener;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            this.listener.activity.dismissDialog();
            this.listener.activity.uninstallWithBackup(this.listener.appInfo);
            if (this.checkBox.isChecked()) {
                this.listener.activity.prefs.putBoolean("dont_show_warning_uninstall_installed_package", true);
            }
            this.listener.activity.prefs.putBoolean("reload_all_app_info_flag", true);
            this.listener.activity.reloadAppData(MainActivity.autoBackupBeforeUninstall ? 9 : 1);
        } catch (Exception e) {
            this.listener.activity.crashLogger.recordException(e);
            e.printStackTrace();
        }
    }
}
