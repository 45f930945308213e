package app.billing;

import com.android.billingclient.api.BillingResult;

/** Listener for the result of a billing request. */
public interface ResultListener {
  /**
   * Called when the request is complete.
   *
   * @param billingResult result of the request.
   */
  void onConsumeResponse(BillingResult billingResult);
}
