package com.google.android.gms.internal.play_billing;

/** Stand-in for the billing library's event log message: a nested result and a response code. */
public final class d4 {
    l4 result;
    int responseCode;

    public static c4 x() {
        return new c4();
    }

    @Override
    public String toString() {
        return "d4{result=" + result + " responseCode=" + responseCode + "}";
    }
}
