package com.google.android.gms.internal.play_billing;

/** Stand-in for the billing library's builder of the event log message {@link d4}. */
public final class c4 {
    private final d4 message = new d4();

    /** Sets the nested result from its builder. */
    public void l(j4 result) {
        message.result = result.message;
    }

    /** Sets the response code. */
    public void m(int responseCode) {
        message.responseCode = responseCode;
    }

    public d4 h() {
        return message;
    }
}
