/*
 * Robolectric tests of how the main screen's premium state drives its title, toolbar menu, ad
 * banner and the stored "root_uninstaller_premium" flag, and of the menu items that start other
 * screens. Each test starts the main screen through a fresh TestDevice. It then calls
 * onOptionsItemSelected and the premiumListener callbacks directly and reads the result from
 * views, the activity shadow's started-intent queue and AppPrefs. The item helper idles through
 * TestDevice before reading the toolbar menu, and select pairs a menu choice with taking the next
 * started intent.
 */
package com.torvedor.rootuninstaller;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.torvedor.rootuninstaller.activity.HelpActivity;
import com.torvedor.rootuninstaller.activity.MainActivity;
import com.torvedor.rootuninstaller.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.listener.BillingClient;
import app.uninstaller.core.model.AppPrefs;
import testing.TestDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * Rebuilt in setUp, so each test begins from its own device.
     */
    private TestDevice device;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
    }

    private static MenuItem item(MainActivity main, int id) {
        // Idles before the lookup so the menu is read after queued main-thread work, such as a
        // visibility change made by a purchase, has run.
        TestDevice.idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static Intent select(MainActivity main, int id) {
        main.onOptionsItemSelected(item(main, id));
        // Pops the next queued intent, which is null if the item started nothing, so a caller
        // reading its data then fails.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void unpaidBuyProFailsAndStaysUnpaid() {
        MainActivity main = device.startMain();
        View banner = main.findViewById(R.id.adView);
        // The banner starts hidden, is shown only by onAdLoaded, and is hidden again by a load
        // failure, whatever its code.
        assertEquals(View.GONE, banner.getVisibility());
        main.premiumListener.onAdLoaded();
        assertEquals(View.VISIBLE, banner.getVisibility());
        main.premiumListener.onAdFailedToLoad(3);
        assertEquals(View.GONE, banner.getVisibility());

        // Choosing the negative button in the "Buy pro" dialog must leave every unpaid signal in
        // place: plain title, buy item shown, feedback hidden, flag false.
        main.onOptionsItemSelected(item(main, R.id.menu_buy_pro_xml));
        TestDevice.dialog("Buy pro").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestDevice.idle();
        assertEquals(main.getString(R.string.app_title), main.getTitle().toString());
        assertTrue(item(main, R.id.menu_buy_pro_xml).isVisible());
        assertFalse(item(main, R.id.menu_feedback).isVisible());
        assertFalse(AppPrefs.getInstance(main).getBoolean("root_uninstaller_premium", false));
    }

    @Test
    public void reportedPurchaseTurnsThePremiumStateOn() throws Exception {
        MainActivity main = device.startMain();
        main.premiumListener.onAdLoaded();
        // billingClient is private, so it is read by reflection. Renaming the field makes
        // getDeclaredField throw NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        ((BillingClient) field.get(main)).reportPurchase("root_uninstaller_premium");
        assertEquals(main.getString(R.string.app_title_pro), main.getTitle().toString());
        assertTrue(item(main, R.id.menu_feedback).isVisible());
        assertFalse(item(main, R.id.menu_buy_pro_xml).isVisible());
        View banner = main.findViewById(R.id.adView);
        assertEquals(View.GONE, banner.getVisibility());
        // Once premium, a later ad load no longer reveals the banner.
        main.premiumListener.onAdLoaded();
        assertEquals(View.GONE, banner.getVisibility());
        // The purchase is persisted under the same key that the next test seeds, so the premium
        // state outlives the activity.
        assertTrue(AppPrefs.getInstance(main).getBoolean("root_uninstaller_premium", false));
    }

    @Test
    public void storedFlagStartsPremiumAndFeedbackMails() {
        // Written before startMain so the activity sees the flag while it is being created.
        AppPrefs.getInstance(device.app).putBoolean("root_uninstaller_premium", true);
        MainActivity main = device.startMain();
        // Drains the intent that startup queued, so the later select reads the feedback intent and
        // not that one.
        shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.app_title_pro), main.getTitle().toString());
        assertFalse(item(main, R.id.menu_buy_pro_xml).isVisible());
        main.premiumListener.onAdLoaded();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        // The feedback item starts a wrapper whose EXTRA_INTENT is the real mail intent, a SENDTO
        // with a bare mailto: and no address.
        Intent mail = select(main, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }

    @Test
    public void rateMoreAppsAndHelpStartTheirPages() {
        MainActivity main = device.startMain();
        shadowOf(main).getNextStartedActivity();
        // With no handler registered, the rate item gives the market details URI for this package,
        // and more apps gives the market developer URI.
        assertEquals("market://details?id=" + main.getPackageName(), select(main, R.id.menu_rate_app).getDataString());
        assertEquals("market://apps/dev?id=DEVELOPER_ID", select(main, R.id.menu_more_app).getDataString());
        assertEquals(HelpActivity.class.getName(), select(main, R.id.menu_help).getComponent().getClassName());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + main.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        browser.activityInfo.name = "Browser";
        // Registers a fake browser for the exact web intent, so it must match the one the activity
        // builds, URI included.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves. The market intent has no handler, so the rate item ends with the web
        // page URL, which now resolves.
        shadowOf(device.app).checkActivities(true);
        assertEquals(web.getDataString(), select(main, R.id.menu_rate_app).getDataString());
    }

    @Test
    public void settingsMakesAnInterstitialAndBackLeavesWithoutALoadedAd() {
        MainActivity main = device.startMain();
        shadowOf(main).getNextStartedActivity();
        main.onOptionsItemSelected(item(main, R.id.menu_settings_xml));
        SettingActivity settings = TestDevice.next(main, SettingActivity.class);
        // Opening settings creates the interstitial, and back must finish the screen even though
        // no ad was ever loaded.
        assertNotNull(settings.interstitialAd);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }
}
