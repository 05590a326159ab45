// Stand-in for the outside root-shell library (not available here): a command for RootSession; its
// lines are handed to onOutputLine on the session's reader thread, and waiters on it are notified
// when it finishes.
package lib.root.shell.execution;

public class ShellCommand {

    private final int id;
    private final String[] commands;
    private boolean executing;
    private boolean finished;
    private int exitCode = -1;

    // handlerEnabled (posting lines through a Handler) is not used: lines come on the reader thread
    public ShellCommand(int id, boolean handlerEnabled, String... commands) {
        this(id, commands);
    }

    public ShellCommand(int id, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    public void onOutputLine(int id, String line) {
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized boolean isExecuting() {
        return executing;
    }

    // Waits until the command has finished; the shell's exit code, -1 when it was not known
    public synchronized int waitForExit() throws InterruptedException {
        while (!finished)
            wait();
        return exitCode;
    }

    String script() {
        return String.join("\n", commands);
    }

    synchronized void deliver(String line) {
        if (!finished)
            onOutputLine(id, line);
    }

    synchronized void started() {
        executing = true;
    }

    synchronized void finish(int exitCode) {
        this.exitCode = exitCode;
        executing = false;
        finished = true;
        notifyAll();
    }
}
