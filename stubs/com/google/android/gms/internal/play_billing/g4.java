package com.google.android.gms.internal.play_billing;

/** Stand-in for the billing library's builder of the status log message {@link h4}. */
public final class g4 {
    private final h4 message = new h4();

    /** Sets the event type. */
    public void l(int eventType) {
        message.eventType = eventType;
    }

    public h4 h() {
        return message;
    }
}
