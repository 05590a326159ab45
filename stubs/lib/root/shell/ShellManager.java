// Stand-in for the outside root-shell library (not available here): hands out the sessions that run
// shell commands, `su` for root and `sh` otherwise, each with a time limit per command.
package lib.root.shell;

import java.util.HashMap;
import java.util.Map;

import lib.root.shell.execution.RootSession;

public class ShellManager {

    private static final int DEFAULT_TIMEOUT_MS = 60000;
    private static final Map<String, RootSession> sessions = new HashMap<>();

    // The folders the device's commands are found in: the setting root.shell.path, else this machine's PATH
    public static String path() {
        return System.getProperty("root.shell.path", System.getenv("PATH"));
    }

    public static RootSession getShell(boolean root) {
        return getShellAs(root, DEFAULT_TIMEOUT_MS);
    }

    // timeoutMs: how long a command may run before it is killed
    public static synchronized RootSession getShellAs(boolean root, int timeoutMs) {
        String key = root + ":" + timeoutMs;
        RootSession session = sessions.get(key);
        if (session == null) {
            session = new RootSession(root, timeoutMs);
            sessions.put(key, session);
        }
        return session;
    }
}
