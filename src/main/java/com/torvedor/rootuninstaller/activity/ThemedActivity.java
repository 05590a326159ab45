/*
 * Gives each activity that extends it the theme picked in the settings before its views are built.
 * onCreate calls applyTheme, which reads the stored selection, sets the matching style and paints
 * the status bar in that style's dark primary color. A selection of 1 picks the light theme, 2
 * picks the dark theme, and any other value falls back to the default one.
 */
package com.torvedor.rootuninstaller.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.torvedor.rootuninstaller.R;

import app.utility.AppUtils;
import me.dawson.applock.core.BaseActivity;

public class ThemedActivity extends BaseActivity {
    /**
     * Applies the theme chosen in the settings and colors the status bar to match it.
     */
    public void applyTheme() {
        // Any exception while reading the setting or the resources is printed and swallowed, so
        // the activity still starts.
        try {
            if (AppUtils.getThemeSelection(getApplicationContext()) == 1) {
                setTheme(R.style.MyMaterialTheme_Light);

                // The window has to draw the system bar backgrounds for setStatusBarColor to take
                // effect, so this flag is added first.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // From API 23 the color lookup takes the current theme. On API 21 and 22 the older
                // one-argument getColor is used. Below API 21 the status bar is left unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_Light, getTheme()));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_Light));
                }
            } else if (AppUtils.getThemeSelection(getApplicationContext()) == 2) {
                setTheme(R.style.MyMaterialTheme_Dark);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_Dark, getTheme()));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_Dark));
                }
            } else {
                setTheme(R.style.MyMaterialTheme_Default);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_Default, getTheme()));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_Default));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate so the style is in place when the window and
        // views are created.
        applyTheme();
        super.onCreate(savedInstanceState);
    }
}
