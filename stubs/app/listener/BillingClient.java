// Stand-in for the billing service client (not available here): answers unpaid. connect() reports the
// owned purchases (none), purchase() ends in onBillingError. Only a test's own reportPurchase() adds one.
package app.listener;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import app.listener.model.BillingErrorInfo;
import app.listener.model.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private final Handler handler;
    private final List<Purchase> owned = new ArrayList<>();
    private List<String> consumableIds = new ArrayList<>();
    private List<String> nonConsumableIds = new ArrayList<>();
    private List<String> subscriptionIds = new ArrayList<>();
    private boolean autoAcknowledge, autoConsume, logging;
    private PackageListener listener;

    public BillingClient(Activity activity, String key) {
        handler = new Handler(activity.getMainLooper());
    }

    public void setConsumableIds(List<String> ids) {
        consumableIds = ids;
    }

    public void setNonConsumableIds(List<String> ids) {
        nonConsumableIds = ids;
    }

    public void setSubscriptionIds(List<String> ids) {
        subscriptionIds = ids;
    }

    public void enableAutoAcknowledge() {
        autoAcknowledge = true;
    }

    public void enableAutoConsume() {
        autoConsume = true;
    }

    public void enableLogging() {
        logging = true;
    }

    public void setBillingListener(PackageListener listener) {
        this.listener = listener;
    }

    /** Fetches the owned purchases; the listener hears of them on the main thread. */
    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPurchasesFetched(new ArrayList<>(owned));
            }
        });
    }

    /** No store here: every purchase fails. */
    public void purchase(Activity activity, String productId) {
        boolean known = consumableIds.contains(productId) || nonConsumableIds.contains(productId)
                || subscriptionIds.contains(productId);
        BillingErrorInfo info = new BillingErrorInfo(known ? "Billing service unavailable"
                : "Unknown product " + productId);
        if (logging) Log.w("BillingClient", info.getMessage());
        if (listener != null) listener.onBillingError(this, info);
    }

    /** For tests only: reports a completed purchase of productId to the listener. */
    public void reportPurchase(String productId) {
        Purchase purchase = new Purchase(productId);
        boolean consumed = autoConsume && consumableIds.contains(productId);
        if (!consumed) owned.add(purchase);
        listener.onProductsPurchased(Collections.singletonList(purchase));
        if (autoAcknowledge && !consumed) listener.onPurchaseAcknowledged(purchase);
        if (consumed) listener.onPurchaseConsumed(purchase);
    }
}
