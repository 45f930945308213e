/*
 * Walks through AccessoryManager as an app would under Robolectric, printing to standard output
 * instead of asserting. The host side pairs two controllers with a PairingService and maps it to
 * the component; the app side gets the manager, connects, idles the main looper so the bind
 * completes, then follows pad-1 through a battery change, a vibrate, the unpair of pad-2 and a
 * disconnect. It ends by building ConsumeParams and a billing event.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.accessory.Accessory;
import app.accessory.AccessoryManager;
import app.billing.ConsumeParams;
import app.billing.EventFactory;
import standin.pairing.PairingService;

/**
 * The library as an app uses it, with Robolectric as the Android host and the pairing-service
 * stand-in behind bindService. Run: mvn -B -q test -Dtest=AccessoryExample
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoryExample {

    /**
     * Input device ids are 10 plus the index, so 10 and 11; firmwareVersion is left null.
     */
    private static PairingService.Controller controller(String nickname, int index, int batteryLevel, String battery) {
        PairingService.Controller controller = new PairingService.Controller();
        controller.type = 1;
        controller.category = 1;
        controller.nickname = nickname;
        controller.index = index;
        controller.firmware = "1.4";
        controller.batteryLevel = batteryLevel;
        controller.batteryDescription = battery;
        controller.chargingState = 1;
        controller.connectionState = 2;
        controller.connectionType = 2;
        controller.upgradeState = 1;
        controller.inputDeviceId = 10 + index;
        return controller;
    }

    @Test
    public void run() throws Exception {
        // The host's part: the pairing service with two controllers, reached through bindService.
        Application app = RuntimeEnvironment.getApplication();
        PairingService service = new PairingService();
        service.pair("pad-1", controller("Pad", 0, 5, "80;discharging"));
        service.pair("pad-2", controller("Pad 2", 1, 3, "45;discharging"));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PairingService.class), service);

        // The app's part.
        AccessoryManager manager = AccessoryManager.getInstance(app);
        manager.addListener(accessory -> System.out.println("added: " + accessory));
        manager.connect(connected -> System.out.println("connected: " + connected));
        // Lets the binding and registration run, so the lookup below finds pad-1.
        shadowOf(Looper.getMainLooper()).idle();

        Accessory pad = manager.findAccessory("pad-1");
        pad.addListener(new Accessory.Listener() {
            @Override
            public void onPropertyChanged(Accessory.Property prop) {
                // Reads the values at callback time, so the printout shows the values after the
                // change.
                System.out.println(prop + " changed: " + pad.getBatteryLevel() + " " + pad.getBatteryState());
            }

            @Override
            public void onReset() {
                System.out.println("reset: " + pad.getToken());
            }
        });
        // Sends code 2 with the BATTERY_LEVEL ordinal; the listener above prints the new level and
        // "15%".
        service.change("pad-1", Accessory.Property.BATTERY_LEVEL, controller -> {
            controller.batteryLevel = 2;
            controller.batteryDescription = "15;discharging";
        });
        // pad-1 is still in the service's table, so this prints true.
        System.out.println("vibrate pad-1: " + pad.vibrate(1, 250));

        service.unpair("pad-2");
        System.out.println("after unpair: " + manager.getAccessories().length + " accessories");
        // A single connect, so this disconnect leaves zero accessories and resets pad-1, whose
        // listener prints its reset.
        manager.disconnect();
        System.out.println("after disconnect: " + manager.getAccessories().length + " accessories");

        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken("purchase-token-1").build();
        System.out.println("consume params token: " + params.getPurchaseToken());
        BillingResult result = new BillingResult(7, "Item already owned");
        // b() gives the response code 7, so the event carries 7 as its outer code and 4 as the
        // nested event type.
        System.out.println("event: " + EventFactory.createEvent(4, result.b(), result));
    }
}
