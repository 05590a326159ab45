package app.utility;

import android.content.Context;

import java.io.File;

public class AppInitializer {

    // Creates the backup folder of the settings when it is missing
    public static void initialize(Context context) {
        try {
            File folder = FileUtils.getBackupFolder(context);
            if (!folder.exists())
                folder.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
