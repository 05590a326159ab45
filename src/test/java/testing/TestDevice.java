package testing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.os.Looper;

import com.torvedor.rootuninstaller.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.uninstaller.core.model.AppPrefs;
import start.Device;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' device: the stand-in apps of stubs/device.txt, and a folder of the device's tools that the
 * root shell finds, and only those: sh, su (granting, unless a test takes it away), id, and a pm that answers like
 * Android's and writes each call to pm.log.
 */
public class TestDevice {
    public final Application app = RuntimeEnvironment.getApplication();
    public final File bin;

    public TestDevice() throws Exception {
        java.lang.reflect.Field prefs = AppPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        Device.install(app);
        bin = Files.createTempDirectory("device-bin").toFile();
        tool("su", "[ \"$1\" = -c ] && shift; exec /bin/sh -c \"$1\"");
        tool("id", "echo 'uid=0(root) gid=0(root)'");
        tool("pm", "echo \"$@\" >> " + new File(bin, "pm.log") + "\ncase \"$1\" in\n"
                + " disable*) echo \"Package $2 new state: disabled-user\";;\n"
                + " enable) echo \"Package $2 new state: enabled\";;\n"
                + " *) echo Success;;\nesac");
        Files.createSymbolicLink(new File(bin, "sh").toPath(), new File("/bin/sh").toPath());
        System.setProperty("root.shell.path", bin.getPath());
    }

    public void tool(String name, String script) throws IOException {
        File file = new File(bin, name);
        Files.write(file.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes());
        file.setExecutable(true);
    }

    public String pmLog() throws IOException {
        File log = new File(bin, "pm.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    /** The main screen as it opens after the first launch's help. */
    public MainActivity startMain() {
        AppPrefs.getInstance(app).putBoolean("help_activity_flag", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The showing alert dialog with this title, or null. */
    public static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
