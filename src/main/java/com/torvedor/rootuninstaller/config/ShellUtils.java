/*
 * Runs package and file operations through a root shell and judges success by the command's
 * output. runRootCommand and runRootCommandAs queue one command on a shell from ShellManager,
 * collect each output line into a list and block in waitForCompletion until it ends. The package
 * helpers then look for a keyword such as Success, disabled or enabled in the first line.
 * Arguments are wrapped by quoteShellArg before being joined into the command text.
 */
package com.torvedor.rootuninstaller.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import lib.root.shell.ShellManager;
import lib.root.shell.execution.RootSession;
import lib.root.shell.execution.ShellCommand;
import lib.root.tools.MountHelper;

public class ShellUtils {

	public static boolean clearAppData(String packageName) {
		try {
			ArrayList<String> output = runRootCommand("pm clear " + quoteShellArg(packageName));
			// If the command printed nothing, get(0) throws, the exception is caught below, and
			// empty output counts as failure.
			if (output != null && output.get(0).contains("Success"))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean disableApp(Context context, String packageName) {
		try {
			ArrayList<String> output;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				output = runRootCommand("pm disable-user " + quoteShellArg(packageName));
			} else {
				output = runRootCommand("pm disable " + quoteShellArg(packageName));
			}
			// If the first attempt's first line lacks disabled, plain pm disable is run once more,
			// and its output decides the result.
			if (output != null && !output.get(0).contains("disabled")) {
				output = runRootCommand("pm disable " + quoteShellArg(packageName));
			}
			if (output != null && output.get(0).contains("disabled"))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean enableApp(Context context, String packageName) {
		try {
			ArrayList<String> output = runRootCommand("pm enable " + quoteShellArg(packageName));
			if (output != null && output.get(0).contains("enabled"))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String getApkPath(Context context, String packageName) {
		try {
			// Returns null when the package can't be found or the lookup fails in any other way.
			return context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.publicSourceDir;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean installApp(String apkPath) {
		try {
			// The -r flag lets pm replace an app already installed under the same package name.
			ArrayList<String> output = runRootCommand("pm install -r " + quoteShellArg(apkPath));
			if (output != null && output.get(0).contains("Success"))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isAppEnabled(Context context, String packageName) {
		int appState = context.getPackageManager().getApplicationEnabledSetting(packageName);
		// Only the two disabled states give false; the default state and every other state give
		// true. An unknown package makes getApplicationEnabledSetting throw, and nothing here
		// catches it.
		if (appState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				|| appState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean uninstallApp(String packageName) {
		try {
			ArrayList<String> output = runRootCommand("pm uninstall " + quoteShellArg(packageName));
			if (output != null && output.get(0).contains("Success"))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Blocks the calling thread until cmd reports finished, waiting on its monitor and rechecking
	 * at least every two seconds. When the command is neither executing nor finished, the current
	 * stack trace is printed each round, whatever the shell's executing and reading flags say. The
	 * loop keeps waiting either way.
	 */
	private static void waitForCompletion(RootSession stShell, ShellCommand cmd) {
		while (!cmd.isFinished()) {
			synchronized (cmd) {
				try {
					// The check is repeated under the lock so a command that finished after the
					// loop test is not waited on.
					if (!cmd.isFinished())
						cmd.wait(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (!cmd.isExecuting() && !cmd.isFinished()) {
				if (stShell.executing || stShell.reading) {
					if (stShell.executing && stShell.reading) {
						Exception e = new Exception();
						e.setStackTrace(Thread.currentThread().getStackTrace());
						e.printStackTrace();
					} else {
						Exception e = new Exception();
						e.setStackTrace(Thread.currentThread().getStackTrace());
						e.printStackTrace();
					}
				} else {
					Exception e = new Exception();
					e.setStackTrace(Thread.currentThread().getStackTrace());
					e.printStackTrace();
				}
			}
		}
	}

	public static ArrayList<String> runRootCommand(String command) {
		final ArrayList<String> output = new ArrayList<>();
		// Each output line is added to output before the base handler runs. The list is final so
		// the anonymous subclass can capture it.
		ShellCommand cmd = new ShellCommand(3, false, new String[]{command}) {

			@Override
			public void onOutputLine(int id, String line) {
				output.add(line);
				super.onOutputLine(id, line);
			}
		};

		try {
			ShellManager.getShell(true).addCommand(cmd);
			waitForCompletion(ShellManager.getShell(true), cmd);
		} catch (Exception e) {
			e.printStackTrace();
			// null, not an empty list, means the shell could not be obtained or the command could
			// not be queued. The callers check for this.
			return null;
		}

		return output;
	}

	/**
	 * Works like runRootCommand, except the shell comes from getShellAs for the given user ID.
	 */
	public static ArrayList<String> runRootCommandAs(String command, int userID) {
		final ArrayList<String> output = new ArrayList<>();
		try {
			ShellCommand cmd = new ShellCommand(3, false, new String[]{command}) {
				@Override
				public void onOutputLine(int id, String line) {
					output.add(line);
					super.onOutputLine(id, line);
				}
			};

			ShellManager.getShellAs(true, userID).addCommand(cmd);
			waitForCompletion(ShellManager.getShellAs(true, userID), cmd);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return output;
	}

	// Wraps an argument in single quotes so the shell passes it on literally
	public static String quoteShellArg(String arg) {
		// Each embedded quote becomes '\'', which closes the quote, emits an escaped quote and
		// reopens it. For example, it's becomes 'it'\''s'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	// Escapes shell metacharacters with a backslash
	private static String escapeShellArg(String arg) {
		// Matches parentheses, brackets, braces, whitespace, both quote kinds, backquote,
		// ampersand, backslash and question mark. Each match gets one backslash in front, so a b
		// becomes a\ b.
		String escapablesRegex = "(\\(|\\)|\\[|\\]|\\s|'|\"|`|\\{|\\}|&|\\\\|\\?)";
		String escapedString = arg.replaceAll(escapablesRegex, "\\\\$1");
		return escapedString;
	}

	// Checks in /proc/mounts whether the first /system block device entry is mounted read-write
	private static boolean isSystemWritable() {
		boolean isRegionWritable = false;
		String line;
		StringBuilder procData = new StringBuilder();
		File mountFile = new File("/proc/mounts");

		if (mountFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(mountFile.toString());
				DataInputStream dis = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis));
				while ((line = br.readLine()) != null) {
					procData.append(line).append("\n");
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();

				return false; // Stop the execution if something went wrong
			}

			// Parse the data
			String lines[] = procData.toString().split("\n");
			for (String row : lines) {
				// Only the first line that names both /dev/block and /system decides the answer.
				// If no line matches, or /proc/mounts is missing, the result is false.
				if (row.contains("/dev/block") && row.contains("/system")) {
					if (row.contains("rw")) {
						isRegionWritable = true;
					} else if (row.contains("ro")) {
						isRegionWritable = false;
					}
					return isRegionWritable;
				}
			}
		}

		return isRegionWritable;
	}

	public static void moveFile(String toLocation, String InputFile, String OutputFile) {
		File fileInput = new File(toLocation + "/" + InputFile);
		File fileOutput = new File(toLocation + "/" + OutputFile);

		// Nothing is moved when OutputFile is empty, because the target would then be the
		// directory itself.
		if (OutputFile.length() < 1) {
			return;
		}

		try {
			// Check if the system location is writable
			if (!isSystemWritable()) {
				// If read only, remount it read-write
				MountHelper.remount(escapeShellArg(toLocation), "rw");
			}
			// Both full paths are quoted so names with spaces or shell characters reach mv
			// unchanged.
			runCommand("mv " + quoteShellArg(fileInput.getAbsolutePath()) + " " + quoteShellArg(fileOutput.getAbsolutePath()));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void runCommand(String command) {
		// Unlike runRootCommand, no output is collected, and a failure is only printed. The shell
		// comes from getShell(false).
		ShellCommand cmd = new ShellCommand(0, new String[]{command});
		try {
			ShellManager.getShell(false).addCommand(cmd);
			waitForCompletion(ShellManager.getShell(false), cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
