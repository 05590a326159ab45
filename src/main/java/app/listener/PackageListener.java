package app.listener;

import app.listener.model.BillingErrorInfo;
import app.listener.model.Purchase;
import app.listener.model.SkuDetails;

import java.util.List;

/**
 * Purchase callbacks: list methods report batches, single methods report one purchase.
 */
public interface PackageListener {
    public void onItemsAdded(List<Purchase> purchases);

    public void onItemsRemoved(List<Purchase> purchases);

    void onItemAdded(Purchase purchase);

    void onItemRemoved(Purchase itemPurchased);

    public void onItemsChanged(List<SkuDetails> purchases);

    void onItemAction(BillingClient billingClient, BillingErrorInfo billingErrorInfo);
}
