package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/** SKU details response listener. */
@Deprecated
public interface SkuDetailsListener {
  /**
   * Returns detailed information for products available for purchases within Android application.
   *
   * @param billingResult result of the query details process encapsulated in a class.
   * @param skuDetails SKU details.
   */
  void onSkuDetailsResponse(BillingResult billingResult,
      List<SkuDetails> skuDetails);
}
