/*
 * Sets enable_disable_introduction to false so later taps skip the intro; this button does not
 * toggle the package itself.
 */
package com.torvedor.rootuninstaller.activity;

import android.content.DialogInterface;

class IntroDismissListener implements DialogInterface.OnClickListener {
    final ActionClickListener listener;

    IntroDismissListener(ActionClickListener actionClickListener) {
        this.listener = actionClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.activity.prefs.putBoolean("enable_disable_introduction", false);
    }
}
