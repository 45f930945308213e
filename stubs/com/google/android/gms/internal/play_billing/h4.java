package com.google.android.gms.internal.play_billing;

/** Stand-in for the billing library's status log message: an event type. */
public final class h4 {
    int eventType;

    public static g4 x() {
        return new g4();
    }

    @Override
    public String toString() {
        return "h4{eventType=" + eventType + "}";
    }
}
