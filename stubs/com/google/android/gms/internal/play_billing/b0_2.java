package com.google.android.gms.internal.play_billing;

import android.util.Log;

/** Stand-in for the billing library's logger. */
public final class b0_2 {
    /** Logs a warning. */
    public static void i(String tag, String message) {
        Log.w(tag, message);
    }
}
