/*
 * Callback contract for billing results: fetched and newly bought purchase lists, the
 * acknowledgement or consumption of a single purchase, fetched SKU details, and billing errors
 * with their client.
 */
package app.listener;

import app.listener.model.BillingErrorInfo;
import app.listener.model.Purchase;
import app.listener.model.SkuDetails;

import java.util.List;

public interface PackageListener {
    public void onPurchasesFetched(List<Purchase> purchases);

    public void onProductsPurchased(List<Purchase> purchases);

    void onPurchaseAcknowledged(Purchase purchase);

    void onPurchaseConsumed(Purchase itemPurchased);

    public void onSkuDetailsFetched(List<SkuDetails> purchases);

    void onBillingError(BillingClient billingClient, BillingErrorInfo billingErrorInfo);
}
