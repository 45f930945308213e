package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** Purchase response listener. */
public interface PurchasesListener {
  /**
   * Called with the result of a purchases query.
   *
   * @param billingResult result of the query owned purchases process encapsulated in a class.
   * @param purchases list of purchases.
   */
  void onQueryPurchasesResponse(BillingResult billingResult,
      List<Purchase> purchases);
}
