package com.android.billingclient.api;

/**
 * Stand-in for the billing library's BillingResult, which no registry here serves: a response code
 * and a debug message, with only the members that app.billing calls.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** The debug message. */
    public String a() {
        return debugMessage;
    }

    /** The response code. */
    public int b() {
        return responseCode;
    }
}
