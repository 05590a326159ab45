// Stand-in for the outside app-lock library (not available here): the lock manager. Once turned on, it locks
// the app at start and whenever all its activities have stopped, if a passcode is set.
package me.dawson.applock.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class e_2 implements Application.ActivityLifecycleCallbacks {
    private static final e_2 INSTANCE = new e_2();
    private AppLock lock;
    private int started;
    boolean locked;

    public static e_2 c() {
        return INSTANCE;
    }

    /** Turns the lock on. */
    public void a(Application app) {
        lock = new AppLock(app);
        started = 0;
        locked = lock.e();
        app.registerActivityLifecycleCallbacks(this);
    }

    public AppLock b() {
        return lock;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--started == 0 && !activity.isChangingConfigurations()) {
            locked = lock.e();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
