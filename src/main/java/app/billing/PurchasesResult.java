/*
 * Holds a billing result and the purchase list returned with it, both fixed at construction. The
 * list is stored and returned as given, with no copy and no null check.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/** Purchase list query result. */
public final class PurchasesResult {
    private final BillingResult billingResult;
    private final List purchases;

    public final List getPurchases() {
        return purchases;
    }

    public final BillingResult getBillingResult() {
        return billingResult;
    }

    public PurchasesResult(BillingResult billingResult,
                           List purchases) {
        this.purchases = purchases;
        this.billingResult = billingResult;
    }
}
