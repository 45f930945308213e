package app.billing;

import com.android.billingclient.api.BillingResult;

/** Listener for the billing service connection state. */
public interface StateListener {
  /**
   * Called to signal the completion of a setup process.
   *
   * @param billingResult result of the setup process encapsulated in a class.
   */
  void onBillingSetupFinished(BillingResult billingResult);

  /**
   * Called on BillingClient service disconnected.
   */
  void onBillingServiceDisconnected();
}
