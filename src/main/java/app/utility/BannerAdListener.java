/*
 * Drives a banner AdView's visibility from a premium flag and the ad library's load callbacks. The
 * constructor takes the flag from the application's isInitialized(); onPremiumChanged can change
 * it later and always hides the banner first, so it appears only after an onAdLoaded that finds
 * the flag false.
 */
package app.utility;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.torvedor.rootuninstaller.config.MyApplication;

/**
 * Keeps a banner hidden for premium users and while no ad has loaded; asks for an ad otherwise.
 */
public class BannerAdListener extends AdListener {
    private final AdView adView;
    private boolean premium;

    public BannerAdListener(Activity activity, AdView adView) {
        this.adView = adView;
        onPremiumChanged(((MyApplication) activity.getApplication()).isInitialized());
    }

    public void onPremiumChanged(boolean premium) {
        this.premium = premium;
        adView.setVisibility(View.GONE);
        if (!premium) {
            try {
                adView.loadAd(new AdRequest.Builder().build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAdLoaded() {
        // Checks the flag again because it may turn on while a request is pending.
        adView.setVisibility(premium ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        adView.setVisibility(View.GONE);
    }
}
