// Stand-in for the outside root-shell library (not available here): runs each command in its own
// shell process (`su -c` or `sh -c`, stderr merged), hands back its output lines and kills it at the
// time limit. addCommand throws IOException when the shell cannot be started (no su).
package lib.root.shell.execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import lib.root.shell.ShellManager;

public class RootSession {

    public boolean executing;
    public boolean reading;
    private final boolean root;
    private final int timeoutMs;
    private int running;
    private int readers;

    public RootSession(boolean root, int timeoutMs) {
        this.root = root;
        this.timeoutMs = timeoutMs;
    }

    public void addCommand(final ShellCommand cmd) throws IOException {
        String shell = find(root ? "su" : "sh");
        if (!new File(shell).isAbsolute())
            throw new IOException(shell + " is not in the device's PATH");
        ProcessBuilder builder = new ProcessBuilder(shell, "-c", cmd.script());
        builder.environment().put("PATH", ShellManager.path());
        final Process process = builder.redirectErrorStream(true).start();
        count(1, 1);
        cmd.started();
        final Thread reader = start(new Runnable() {
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null)
                        cmd.deliver(line);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                count(0, -1);
            }
        });
        start(new Runnable() {
            public void run() {
                int exitCode = -1;
                try {
                    if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS))
                        process.destroyForcibly();
                    exitCode = process.waitFor();
                    reader.join(1000); // the rest of the output, unless a leftover child keeps the pipe open
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count(-1, 0);
                cmd.finish(exitCode);
            }
        });
    }

    // The command's file in the device's PATH, else the bare name
    public static String find(String name) {
        for (String dir : ShellManager.path().split(File.pathSeparator))
            if (new File(dir, name).canExecute())
                return new File(dir, name).getPath();
        return name;
    }

    private synchronized void count(int runningDelta, int readersDelta) {
        running += runningDelta;
        readers += readersDelta;
        executing = running > 0;
        reading = readers > 0;
    }

    private static Thread start(Runnable job) {
        Thread thread = new Thread(job);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
