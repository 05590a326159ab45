/*
 * Does the same toggle-and-refresh as ActionClickListener's direct path when the intro's OK button
 * is pressed, using that listener's activity, app and position.
 */
package com.torvedor.rootuninstaller.activity;

import android.content.DialogInterface;

class IntroConfirmListener implements DialogInterface.OnClickListener {
    final ActionClickListener listener;

    IntroConfirmListener(ActionClickListener actionClickListener) {
        this.listener = actionClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.activity.togglePackageEnabled(this.listener.appInfo.getPackageName());
        this.listener.activity.showPackageDetails(this.listener.appInfo, this.listener.position);
    }
}
