// Stand-in for the outside app-lock library (not available here): the base activity; while the app is locked
// it shows the passcode screen.
package me.dawson.applock.core;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        if (LockManager.getInstance().locked) {
            startActivity(new Intent(this, AppLockActivity.class).putExtra("type", AppLockActivity.UNLOCK));
        }
    }
}
