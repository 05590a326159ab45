// Stand-in for the outside app-lock library (not available here): the lock manager. Once turned on, it locks
// the app at start and whenever all its activities have stopped, if a passcode is set (a finishing activity
// stopping last while another remains below it is no leave).
package me.dawson.applock.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class LockManager implements Application.ActivityLifecycleCallbacks {
    private static final LockManager INSTANCE = new LockManager();
    private AppLock lock;
    private final Set<Activity> started = new HashSet<>();
    private int created;
    boolean locked;

    public static LockManager getInstance() {
        return INSTANCE;
    }

    /** Turns the lock on. */
    public void enableAppLock(Application app) {
        lock = new AppLock(app);
        started.clear();
        created = 0;
        locked = lock.isPasscodeSet();
        app.registerActivityLifecycleCallbacks(this);
    }

    public AppLock getAppLock() {
        return lock;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        if (started.isEmpty() && !activity.isChangingConfigurations() && (!activity.isFinishing() || created == 1)) {
            locked = lock.isPasscodeSet();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) { created++; }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public void onActivityDestroyed(Activity activity) { created--; }
}
