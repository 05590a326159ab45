// Stand-in for the outside root-shell library (not available here): root checks, remount and the
// busybox install offer.
package app.root.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import lib.root.shell.ShellManager;
import lib.root.shell.execution.RootSession;
import lib.root.shell.execution.ShellCommand;
import lib.root.tools.MountHelper;

public class RootShell {

    // True when an executable `su` is in the device's PATH
    public static boolean isRootAvailable() {
        return new File(RootSession.find("su")).isAbsolute();
    }

    // True when `id` run through su reports uid=0; false when su is missing, refused or too slow
    public static boolean isAccessGiven() {
        final StringBuilder output = new StringBuilder();
        ShellCommand cmd = new ShellCommand(0, "id") {
            @Override
            public void onOutputLine(int id, String line) {
                output.append(line).append('\n');
            }
        };
        try {
            ShellManager.getShellAs(true, 10000).addCommand(cmd);
            cmd.waitForExit();
        } catch (Exception e) {
            return false;
        }
        return output.toString().contains("uid=0(");
    }

    public static boolean remount(String path, String mode) {
        return MountHelper.remount(path, mode);
    }

    public static void offerBusybox(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=stericson.busybox")));
        } catch (ActivityNotFoundException e) {
            Log.w("RootShell", "No store app to install busybox", e);
        }
    }
}
