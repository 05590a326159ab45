/*
 * Wraps root shell calls around busybox: a presence check that runs busybox and reads its banner,
 * and a process kill that asks ActivityManager first and then, when busybox is present, runs
 * killall on the quoted name.
 */
package app.utility;

import android.app.ActivityManager;
import android.content.Context;

import com.torvedor.rootuninstaller.config.ShellUtils;

import java.util.ArrayList;

public class BusyboxUtils {

    // True when the root shell finds busybox: run without arguments it names itself first
    public static boolean isBusyboxInstalled() {
        ArrayList<String> output = ShellUtils.runRootCommand("busybox");
        return output != null && output.size() > 0 && output.get(0).startsWith("BusyBox");
    }

    public static void killProcess(Context context, String processName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(processName);
            // Each call repeats the presence check, so a kill costs two root commands.
            if (isBusyboxInstalled())
                ShellUtils.runRootCommand("busybox killall " + ShellUtils.quoteShellArg(processName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
