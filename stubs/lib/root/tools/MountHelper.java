// Stand-in for the outside root-shell library (not available here): remounts a path through the
// root shell.
package lib.root.tools;

import lib.root.shell.ShellManager;
import lib.root.shell.execution.ShellCommand;

public class MountHelper {

    // True when `mount -o remount,<mode> <path>` ran as root and exited with 0
    public static boolean remount(String path, String mode) {
        ShellCommand cmd = new ShellCommand(0, "mount -o remount," + mode + " " + path);
        try {
            ShellManager.getShell(true).addCommand(cmd);
            return cmd.waitForExit() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
