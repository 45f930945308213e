/*
 * Checks EventFactory's two builders by their toString text: a status event holding its event
 * type, and an event wrapping a nested result.
 */
package app.billing;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingResult;

import org.junit.Test;

public class EventFactoryTest {
    @Test
    public void statusEventCarriesTheType() {
        assertEquals("h4{eventType=6}", EventFactory.createStatusEvent(6).toString());
    }

    @Test
    public void eventCarriesTheCodeAndTheResult() {
        BillingResult result = new BillingResult(7, "Item already owned");
        // createEvent(2, 3, result): 2 becomes the nested event type, 3 the outer response code,
        // while 7 and the message come from the result.
        assertEquals("d4{result=l4{responseCode=7 debugMessage=Item already owned eventType=2} responseCode=3}",
                EventFactory.createEvent(2, 3, result).toString());
    }
}
