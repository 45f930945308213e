/*
 * Tests AccessoryManager and Accessory under Robolectric, with a PairingService handed back by
 * bindService so that manager calls and device-side events cross Binder transactions. setUp clears
 * the manager's static instance, pairs two controllers, creates the manager and adds a listener
 * that logs each callback as a string in events. Tests call connect() first, then drive the
 * service's pair, change, unpair or firmwareUpdated and compare events in order.
 */
package app.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.pairing.PairingService;

@RunWith(RobolectricTestRunner.class)
public class AccessoryManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName component = new ComponentName(app, PairingService.class);
    /**
     * JUnit builds a new test object for each test, so each test starts with its own controller
     * table and no registered listeners.
     */
    private final PairingService service = new PairingService();
    /**
     * Index 0, input device id 7; gettersReturnWhatTheServiceHolds expects the number before the
     * semicolon in "85;charging" to read back as "85%".
     */
    private final PairingService.Controller pad = controller("Pad", 0, 7, "85;charging");
    /**
     * "unknown" has no leading number, and the test expects it to read back as "-1%".
     */
    private final PairingService.Controller remote = controller("Remote", 1, 9, "unknown");
    private final List<String> events = new ArrayList<>();
    private AccessoryManager manager;

    /**
     * Fills every field with fixed raw ids; the getters test expects type 5 as FRIDAY, battery
     * level 6 as FULL, charging 0 as UNKNOWN, connection type 3 as BOTH and upgrade 4 as
     * DISCONNECTED. Firmware strings take the nickname so the two controllers differ.
     */
    private static PairingService.Controller controller(String nickname, int index, int inputDeviceId, String battery) {
        PairingService.Controller controller = new PairingService.Controller();
        controller.type = 5;
        controller.category = 1;
        controller.nickname = nickname;
        controller.index = index;
        controller.firmware = nickname + "-fw";
        controller.firmwareVersion = nickname + "-1.2";
        controller.batteryLevel = 6;
        controller.batteryDescription = battery;
        controller.chargingState = 0;
        controller.connectionState = 2;
        controller.connectionType = 3;
        controller.upgradeState = 4;
        controller.inputDeviceId = inputDeviceId;
        return controller;
    }

    @Before
    public void setUp() throws Exception {
        // The manager keeps its instance in a static field, which outlives one test.
        Field instance = AccessoryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target is null; with it cleared, getInstance below builds a
        // manager for this test's application.
        instance.set(null, null);

        // No listener is registered yet, so these pairings announce to no one; the manager learns
        // of both when it registers, which replays the table in insertion order, pad before
        // remote.
        service.pair("pad", pad);
        service.pair("remote", remote);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service);
        manager = AccessoryManager.getInstance(app);
        manager.addListener(new AccessoryManager.FirmwareUpdateListener() {
            @Override
            public void onAccessoryAdded(Accessory accessory) {
                events.add("added " + accessory.getToken());
            }

            @Override
            public void onGroupDone() {
                events.add("group done");
            }

            @Override
            public void onFirmwareUpdated(List<String> tokens) {
                events.add("firmware updated " + tokens);
            }
        });
    }

    private void connect() {
        // Idling the main looper lets the binding callbacks and the listener registration run
        // before the test reads events.
        manager.connect(connected -> events.add("connected " + connected));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the accessory's changes and reset in events, then clears what came before. */
    private Accessory follow(String token) {
        Accessory accessory = manager.findAccessory(token);
        accessory.addListener(new Accessory.Listener() {
            @Override
            public void onPropertyChanged(Accessory.Property prop) {
                events.add(token + " " + prop);
            }

            @Override
            public void onReset() {
                events.add(token + " reset");
            }
        });
        events.clear();
        return accessory;
    }

    @Test
    public void connectListsEachController() {
        connect();

        // Order follows register(): each paired controller in insertion order, then code 4 for the
        // group end, and only then the connect callback.
        assertEquals(List.of("added pad", "added remote", "group done", "connected true"), events);
        assertEquals(2, manager.getAccessories().length);
        Accessory remoteAccessory = manager.findAccessory("remote");
        assertEquals("Remote", remoteAccessory.getNickname());
        assertSame(remoteAccessory, manager.findAccessoryByIndex(9));

        // Already connected, so the test expects the answer without idling the looper, as the
        // fifth event.
        manager.connect(connected -> events.add("again " + connected));
        assertEquals("again true", events.get(4));
        // Two connects and one disconnect: nothing is unbound yet and both accessories stay.
        manager.disconnect();
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertEquals(2, manager.getAccessories().length);
    }

    @Test
    public void gettersReturnWhatTheServiceHolds() {
        connect();
        Accessory accessory = manager.findAccessory("pad");

        assertEquals("pad", accessory.getToken());
        assertEquals(Accessory.AccessoryType.FRIDAY, accessory.getType());
        assertEquals(Accessory.Category.CONTROLLER, accessory.getCategory());
        assertEquals("Pad", accessory.getNickname());
        assertEquals(0, accessory.getIndex());
        assertEquals("Pad-fw", accessory.getFirmware());
        assertEquals("Pad-1.2", accessory.getFirmwareVersion());
        assertEquals(Accessory.BatteryLevel.FULL, accessory.getBatteryLevel());
        assertEquals("85%", accessory.getBatteryState().toString());
        assertEquals(Accessory.ChargingState.UNKNOWN, accessory.getChargingState());
        assertEquals(Accessory.ConnectionState.CONNECTED, accessory.getConnectionState());
        assertEquals(Accessory.ConnectionType.BOTH, accessory.getConnectionType());
        assertEquals(Accessory.UpgradeState.DISCONNECTED, accessory.getUpgradeState());
        assertEquals(7, accessory.getInputDeviceId());
        assertEquals("-1%", manager.findAccessory("remote").getBatteryState().toString());
    }

    @Test
    public void aChangeReachesTheAccessorysListeners() throws Exception {
        connect();
        Accessory accessory = follow("pad");

        // Edits the shared Controller, then sends code 2 with the property's ordinal to each
        // registered listener.
        service.change("pad", Accessory.Property.BATTERY_LEVEL, controller -> {
            controller.batteryLevel = 2;
            controller.batteryDescription = "20;low";
        });
        // The index is left as it was; events must show no INDEX entry, so a notice whose value
        // did not change reaches no listener.
        service.change("pad", Accessory.Property.INDEX, controller -> { });

        assertEquals(List.of("pad BATTERY_LEVEL"), events);
        assertEquals(Accessory.BatteryLevel.LOW, accessory.getBatteryLevel());
        assertEquals("20%", accessory.getBatteryState().toString());
    }

    @Test
    public void unpairRemovesTheAccessoryAndMovesTheOthersIndex() throws Exception {
        connect();
        Accessory padAccessory = follow("pad");
        Accessory remoteAccessory = follow("remote");

        // Changes the remote's index on the object that the service's table shares, with no notice
        // of its own; the test expects the unpair of pad to bring it to the remote's listener.
        remote.index = 0;
        service.unpair("pad");

        // The removed accessory is reset before the other's index change is reported.
        assertEquals(List.of("pad reset", "remote INDEX"), events);
        assertArrayEquals(new Accessory[] {remoteAccessory}, manager.getAccessories());
        assertFalse(padAccessory.vibrate(1, 100));
        assertEquals(0, remoteAccessory.getIndex());
    }

    @Test
    public void firmwareUpdateReachesItsListener() throws Exception {
        connect();
        events.clear();

        // Sends code 5 with the token list; the listener gets the tokens in the same order.
        service.firmwareUpdated(List.of("pad", "remote"));

        assertEquals(List.of("firmware updated [pad, remote]"), events);
    }

    @Test
    public void vibrateReachesAConnectedController() {
        connect();

        // The service answers true for any token in its table.
        assertTrue(manager.findAccessory("pad").vibrate(1, 100));
    }

    @Test
    public void lastDisconnectDropsTheListenerAndResetsEachAccessory() throws Exception {
        connect();
        follow("pad");

        manager.disconnect();
        // A second disconnect must add no second unbind; the check below counts one.
        manager.disconnect();
        // A pairing after the disconnect must reach no listener: events keep only the reset and
        // the list stays empty.
        service.pair("stick", controller("Stick", 2, 11, "50"));

        assertEquals(List.of("pad reset"), events);
        assertEquals(0, manager.getAccessories().length);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // A new connect tells only its own listener, not the one from before the disconnect.
        events.clear();
        connect();
        // Both connects log the same text, so a listener kept from the first would make this count
        // 2.
        assertEquals(1, Collections.frequency(events, "connected true"));
    }

    @Test
    public void aLostServiceTellsTheConnectionListeners() {
        connect();
        events.clear();

        // Calls the bound ServiceConnection directly, as when the service goes away.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(component);

        assertEquals(List.of("connected false"), events);
    }

    @Test
    public void dumpShowsTheAccessoriesAndTheBindCount() throws Exception {
        connect();
        File file = File.createTempFile("dump", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The service's dump forwards the descriptor to each registered listener's dump, so
            // the text comes from the manager's listener.
            service.dump(out.getFD(), new String[0]);
        }

        String dump = Files.readString(file.toPath());
        assertTrue(dump, dump.contains("accessories[2]={ Accessory{ token=pad"));
        assertTrue(dump, dump.contains("token=remote"));
        // One connect in this test, so one binding is counted.
        assertTrue(dump, dump.contains("bindCount=1"));
        file.delete();
    }
}
