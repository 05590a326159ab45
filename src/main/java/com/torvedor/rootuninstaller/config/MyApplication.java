/*
 * Sets up process-wide services at startup. MultiDex is installed as the base context is attached,
 * then onCreate enables the app lock and starts the Mobile Ads SDK. A failure in any step is
 * ignored and startup goes on. The initialized flag is only stored here, for other code to set and
 * read.
 */
package com.torvedor.rootuninstaller.config;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import me.dawson.applock.core.LockManager;
import androidx.multidex.MultiDex;

public class MyApplication extends Application {
	private boolean initialized;

	public boolean isInitialized() {
		return initialized;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			// MultiDex has to be installed here, before any class from a secondary dex file is
			// loaded.
			MultiDex.install(this);
		} catch (Exception e) {
			/* do nothing */
		}
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			LockManager.getInstance().enableAppLock(this);
		} catch (Exception e) {
			/* do nothing */
		}
		try {
			// The completion callback is empty, so nothing waits for the ads SDK to finish.
			MobileAds.initialize(this,
					new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(
								InitializationStatus initializationStatus) {
						}
					});
		} catch (Exception e) {
			/* do nothing */
		}
	}
}
