/*
 * Handles a tap on an app's enable/disable action. It first closes any open dialog, then branches
 * on MainActivity.isRooted; without root it only shows the root-required dialog. With root, while
 * the enable_disable_introduction preference is true (its default), it shows an intro dialog and
 * returns. From that dialog, IntroConfirmListener does the toggle and IntroDismissListener turns
 * the intro off. Otherwise it toggles the package at once and refreshes the details at position.
 */
package com.torvedor.rootuninstaller.activity;

import android.app.AlertDialog;
import android.view.View;

import com.torvedor.rootuninstaller.R;

import app.uninstaller.core.model.AppInfo;
import app.utility.RootHelper;

class ActionClickListener implements View.OnClickListener {
    /**
     * Package-visible so the two intro listeners can reuse the same activity, app and position.
     */
    final MainActivity activity;
    final AppInfo appInfo;
    final int position;

    ActionClickListener(MainActivity mainActivity, AppInfo appInfo, int position) {
        this.activity = mainActivity;
        this.appInfo = appInfo;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        try {
            // Clears the previous dialog before activity.dialog is replaced with the intro below.
            this.activity.dismissDialog();
            if (MainActivity.isRooted) {
                if (this.activity.prefs.getBoolean("enable_disable_introduction", true)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.enable_disable_title));
                    builder.setMessage(activity.getString(R.string.enable_disable_introduction));
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok_button, new IntroConfirmListener(this));
                    builder.setNeutralButton(R.string.dont_show_again_button, new IntroDismissListener(this));
                    activity.dialog = builder.create();
                    activity.dialog.show();
                    // Returning here defers the toggle until the user presses OK, which runs it
                    // through IntroConfirmListener.
                    return;
                }
                activity.togglePackageEnabled(appInfo.getPackageName());
                activity.showPackageDetails(appInfo, position);
                return;
            }
            RootHelper.showRootRequiredDialog(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
