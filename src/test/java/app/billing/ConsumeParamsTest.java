/*
 * Checks that ConsumeParams' builder carries the purchase token through build and that build with
 * no token throws IllegalArgumentException.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConsumeParamsTest {
    @Test
    public void buildKeepsTheToken() {
        assertEquals("token-1", ConsumeParams.newBuilder().setPurchaseToken("token-1").build().getPurchaseToken());
    }

    @Test
    public void buildWithoutATokenThrows() {
        assertThrows(IllegalArgumentException.class, () -> ConsumeParams.newBuilder().build());
    }
}
