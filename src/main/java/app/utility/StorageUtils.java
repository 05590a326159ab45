/*
 * Finds secondary storage roots by trimming each app-specific external files dir at /Android/ and
 * dropping any root under primary storage.
 */
package app.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    // Roots of the storages other than the primary external storage
    public static List<File> getStorageDirectories(Context context) {
        List<File> dirs = new ArrayList<>();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        for (File dir : context.getExternalFilesDirs(null)) {
            // Entries are null for storage that is not currently available.
            if (dir == null)
                continue;
            String path = dir.getAbsolutePath();
            int cut = path.indexOf("/Android/");
            if (cut > 0)
                path = path.substring(0, cut);
            // The trailing slash keeps a sibling such as /storage/emulated/01 from matching the
            // primary /storage/emulated/0/.
            if (!(path + "/").startsWith(primary))
                dirs.add(new File(path));
        }
        return dirs;
    }
}
