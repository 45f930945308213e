/*
 * Builds two kinds of event objects from an event type. createStatusEvent sets only the type.
 * createEvent copies the two values read from a BillingResult and the type into a nested builder,
 * attaches that builder, and adds a response code. Each method casts the built object to its
 * declared type.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.c4;
import com.google.android.gms.internal.play_billing.d4;
import com.google.android.gms.internal.play_billing.g4;
import com.google.android.gms.internal.play_billing.h4;
import com.google.android.gms.internal.play_billing.j4;
import com.google.android.gms.internal.play_billing.l4;

public final class EventFactory {
    public static h4 createStatusEvent(int eventType) {
        g4 builder = h4.x();
        builder.l(eventType);
        return (h4) builder.h();
    }

    public static d4 createEvent(int eventType, int responseCode, BillingResult result) {
        c4 eventBuilder = d4.x();
        j4 resultBuilder = l4.x();
        resultBuilder.m(result.b());
        resultBuilder.l(result.a());
        // The event type goes into the nested builder, while the response code goes on the outer
        // one.
        resultBuilder.n(eventType);
        eventBuilder.l(resultBuilder);
        eventBuilder.m(responseCode);
        return (d4) eventBuilder.h();
    }
}
