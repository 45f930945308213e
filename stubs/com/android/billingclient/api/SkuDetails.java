package com.android.billingclient.api;

/** Stand-in for the billing library's SkuDetails: the type that SkuDetailsListener names. */
public final class SkuDetails {
}
