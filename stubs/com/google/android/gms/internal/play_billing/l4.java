package com.google.android.gms.internal.play_billing;

/** Stand-in for the billing library's result log message: response code, debug message, event type. */
public final class l4 {
    int responseCode;
    String debugMessage;
    int eventType;

    public static j4 x() {
        return new j4();
    }

    @Override
    public String toString() {
        return "l4{responseCode=" + responseCode + " debugMessage=" + debugMessage + " eventType=" + eventType + "}";
    }
}
