package com.google.android.gms.internal.play_billing;

/** Stand-in for the billing library's builder of the result log message {@link l4}. */
public final class j4 {
    final l4 message = new l4();

    /** Sets the debug message. */
    public void l(String debugMessage) {
        message.debugMessage = debugMessage;
    }

    /** Sets the response code. */
    public void m(int responseCode) {
        message.responseCode = responseCode;
    }

    /** Sets the event type. */
    public void n(int eventType) {
        message.eventType = eventType;
    }
}
