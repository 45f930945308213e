package com.android.billingclient.api;

/** Stand-in for the billing library's Purchase: the type that PurchasesListener names. */
public final class Purchase {
}
