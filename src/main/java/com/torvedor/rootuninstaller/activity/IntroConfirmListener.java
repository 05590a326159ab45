package com.torvedor.rootuninstaller.activity;

import android.content.DialogInterface;

/**
 * Positive button of the introduction. It does the same toggle and detail refresh as the direct
 * path in ActionClickListener, and leaves the introduction enabled.
 */
class IntroConfirmListener implements DialogInterface.OnClickListener {
    final ActionClickListener listener;

    IntroConfirmListener(ActionClickListener actionClickListener) {
        this.listener = actionClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionClickListener actionClickListener = this.listener;
        actionClickListener.activity.togglePackageEnabled(actionClickListener.appInfo.getPackageName());
        ActionClickListener actionClickListener2 = this.listener;
        actionClickListener2.activity.showPackageDetails(actionClickListener2.appInfo, actionClickListener2.position);
    }
}
