/*
 * Root-related dialogs and commands for activities. requestRootAccess checks access on a worker
 * thread and writes the result to the static MainActivity.isRooted on the UI thread, the flag
 * ApkFragment checks before installing; until that check returns, the flag keeps its earlier
 * value. Root commands that can block, such as reboot, run off the main thread.
 */
package app.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torvedor.rootuninstaller.R;
import com.torvedor.rootuninstaller.activity.MainActivity;
import com.torvedor.rootuninstaller.config.ShellUtils;

import app.root.shell.RootShell;

public class RootHelper {

    /**
     * Only informs; OK closes the dialog and nothing is retried.
     */
    public static void showRootRequiredDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Root required")
                .setMessage("This action needs root access. Please grant root access to this app.")
                .setPositiveButton(R.string.ok_button, null)
                .show();
    }

    public static void showRebootPrompt(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Reboot")
                .setMessage("A reboot is needed to finish. Reboot now?")
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The root reboot command can block, so it runs on its own thread instead
                        // of inside the click callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ShellUtils.runRootCommand("reboot");
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    // Asks the root shell for access off the main thread; the dialog shows when it is refused
    public static void requestRootAccess(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean given = RootShell.isAccessGiven();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.isRooted = given;
                        // Checked because the answer can arrive after the activity began closing,
                        // when a new dialog could not be attached to it.
                        if (!given && !activity.isFinishing())
                            showRootRequiredDialog(activity);
                    }
                });
            }
        }).start();
    }

    public static void dismountAllSystemFiles(Activity activity) {
        try {
            // Puts /system back to read-only; a failure is only logged.
            RootShell.remount("/system", "ro");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
