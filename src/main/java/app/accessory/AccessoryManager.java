/*
 * Shared singleton that binds to a remote accessory service, registers a callback for device
 * events, and keeps one Accessory object for each device token the service reports. connect and
 * disconnect are counted in bindCount: the first connect binds, and the disconnect that brings the
 * count to zero unregisters the callback, unbinds, empties the list and resets each Accessory.
 * Once bound, onServiceConnected registers the callback. The service's add, change and remove
 * events then create, refresh or remove Accessory objects and fan out to AccessoryListeners, while
 * onGroupDone tells ConnectionListeners the connection is up. Each per-token getter returns a
 * fixed fallback when no service is bound or a RemoteException occurs.
 */
package app.accessory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.accessory.ipc.ControllerListener;
import app.accessory.ipc.ExposedController;

public class AccessoryManager {

    private static String TAG = "AccessoryManager";
    /**
     * Created on the first getInstance call that passes a non-null context.
     */
    private static AccessoryManager instance;


    /**
     * Null until onServiceConnected and again after a disconnect or unbind; every getter checks it
     * before calling out.
     */
    private ExposedController service;
    /**
     * Guarded by the manager's monitor; getListeners hands out array snapshots for iteration.
     */
    private ArrayList<AccessoryListener> listeners = new ArrayList<>();
    /**
     * Guarded by the manager's monitor; readers iterate the array copy from getAccessories.
     */
    private ArrayList<Accessory> accessories = new ArrayList<Accessory>();
    /**
     * Copy-on-write, so service callbacks iterate a stable snapshot while connect adds listeners.
     */
    private CopyOnWriteArrayList<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private Context context;
    /**
     * Number of connect calls not yet balanced by disconnect; binding happens on the 0 to 1 step
     * and teardown when it falls back to 0 or below.
     */
    private int bindCount = 0;
    /**
     * Set before the bind attempt, so the next teardown runs unbindService once for that attempt.
     */
    private boolean bound = false;
    /**
     * -1 until registration; any negative value counts as not registered, and unregisterForEvents
     * then skips the remote call.
     */
    private int listenerToken = -1;

    /**
     * This interface is used to notify the caller of updates to the list of
     * accessories.
     */
    public interface AccessoryListener {

        /**
         * Called each time an accessory is added.
         *
         * @param accessory The Accessory device instance
         */
        public void onAccessoryAdded(Accessory accessory);

    }

    public interface GroupListener extends AccessoryListener {

        /**
         * Called when the group of accessories is done enumerating
         */
        public void onGroupDone();
    }

    public interface FirmwareUpdateListener extends GroupListener {

        /**
         * Called when the service reports that a firmware update has completed.
         *
         * @param tokens The tokens reported by the service
         */
        public void onFirmwareUpdated(List<String> tokens);
    }

    public static interface ConnectionListener {
        public void onConnectionChanged(boolean connected);
    }

    public synchronized void addListener(AccessoryListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(AccessoryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns a copy so callbacks can run without holding the manager's monitor.
     */
    private synchronized AccessoryListener[] getListeners() {
        return listeners.toArray(new AccessoryListener[listeners.size()]);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            AccessoryManager.this.service = ExposedController.ControllerStub.asInterface(service);
            // A failed registration is only logged; connection listeners are not told, since they
            // get true only from onGroupDone.
            if (!registerForEvents()) {
                Log.e(TAG, "Unable to register for events");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // Clearing service makes every getter fall back to its default until the next
            // connection.
            AccessoryManager.this.service = null;
            for (ConnectionListener l : connectionListeners) {
                l.onConnectionChanged(false);
            }
        }
    };

    /**
     * Stores the application context, so the singleton keeps no reference to the caller's own
     * context.
     */
    private AccessoryManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * If no instance exists yet and context is null, returns null. Once created, later context
     * arguments are ignored.
     */
    public static AccessoryManager getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new AccessoryManager(context);
            }
        }
        return instance;
    }

    /**
     * Returns true only when the service hands back a non-negative token, which is stored for
     * unregisterForEvents.
     */
    private boolean registerForEvents() {
        if (service != null) {
            try {
                listenerToken = service.registerListener(callback);
                if (listenerToken < 0) {
                    return false;
                }
                return true;
            } catch (RemoteException e) {
                Log.d(TAG, "registerForEvents: RemoteException " + e);
            }
        }
        return false;
    }

    /**
     * Passes on the service's own result; returns false when nothing was registered or the remote
     * call fails.
     */
    private boolean unregisterForEvents() {
        if (service != null && listenerToken >= 0) {
            try {
                return service.unregisterListener(listenerToken);
            } catch (RemoteException e) {
                Log.d(TAG, "unregisterForEvents: RemoteException " + e);
            }
        }
        return false;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. A refused bind is only logged, so connection
     * listeners hear nothing from this attempt.
     */
    private void bindService() {
        Log.d(TAG, "Binding");
        Intent intent = new Intent();
        intent.setClassName("com.nvidia.blakepairing", "com.nvidia.blakepairing.AccessoryService");
        bound = true;
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Unable to bind to accessory service");
        }
    }

    private void unbindService() {
        Log.d(TAG, "Unbinding");
        // Unbinding follows each bind once, whether or not the service has connected, and the
        // accessory list is cleared and every accessory reset either way.
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
            service = null;
        }
        // The list is copied and cleared under the lock, and reset runs outside it, so each
        // accessory's onReset listeners run without the manager's monitor.
        Accessory[] accessories;
        synchronized (this) {
            accessories = getAccessories();
            this.accessories.clear();
        }
        for (Accessory accessory : accessories) {
            accessory.reset();
        }
    }


    /**
     * Each enum getter follows the same shape: the service's integer is mapped through the enum's
     * fromId, e.g. 2 becomes WIRELESS. With no service or on RemoteException, the result is
     * UNKNOWN.
     */
    public Accessory.ConnectionType getConnectionType(String token) {
        if (service != null) {
            try {
                return Accessory.ConnectionType.fromId(service.getConnectionType(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getConnectionType: RemoteException " + e);
            }
        }
        return Accessory.ConnectionType.UNKNOWN;
    }

    public Accessory.UpgradeState getUpgradeState(String token) {
        if (service != null) {
            try {
                return Accessory.UpgradeState.fromId(service.getUpgradeState(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getFirmwareUpgradeStatus: RemoteException " + e);
            }
        }
        return Accessory.UpgradeState.UNKNOWN;
    }

    public String getFirmware(String token) {
        if (service != null) {
            try {
                return service.getFirmware(token);
            } catch (RemoteException e) {
                Log.d(TAG, "getFirmwareVErsion: RemoteException " + e);
            }
        }
        return null;
    }

    /**
     * -1 is the fallback when no service is bound or the call fails, and also the value Accessory
     * starts with.
     */
    public int getIndex(String token) {
        if (service != null) {
            try {
                return service.getIndex(token);
            } catch (RemoteException e) {
                Log.d(TAG, "getIndex: RemoteException " + e);
            }
        }
        return -1;
    }

    public int getInputDeviceId(String token) {
        if (service != null) {
            try {
                return service.getInputDeviceId(token);
            } catch (RemoteException e) {
                Log.d(TAG, "getInputDeviceId: RemoteException " + e);
            }
        }
        return -1;
    }

    public String getNickname(String token) {
        if (service != null) {
            try {
                return service.getNickname(token);
            } catch (RemoteException e) {
                Log.d(TAG, "getCategory: RemoteException " + e);
            }
        }
        return null;
    }


    public Accessory.AccessoryType getAccessoryType(String token) {
        if (service != null) {
            try {
                return Accessory.AccessoryType.fromId(service.getAccessoryType(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getType: RemoteException " + e);
            }
        }
        return Accessory.AccessoryType.UNKNOWN;
    }

    /**
     * Returns false without a bound service or on RemoteException.
     */
    public boolean vibrate(String token, int rumbleId, int rumbleTimeoutMs) {
        if (service != null) {
            try {
                return service.vibrate(token, rumbleId, rumbleTimeoutMs);
            } catch (RemoteException e) {
                Log.d(TAG, "vibrate: RemoteException " + e);
            }
        }
        return false;
    }

    public void connect() {
        connect(null);
    }

    /**
     * The listener is added before the count check, so later disconnect and group-done events
     * reach it. Trace: the first call moves bindCount from 0 to 1 and binds, and the listener
     * waits for onGroupDone. A second call moves it from 1 to 2 and tells the listener at once
     * whether a service is currently bound.
     */
    public void connect(ConnectionListener connectionListener) {
        Log.d(TAG, "connect");
        if (connectionListener != null) {
            connectionListeners.add(connectionListener);
        }
        if (bindCount++ > 0) {
            if (connectionListener != null) {
                connectionListener.onConnectionChanged(service != null);
            }
        } else {
            bindService();
        }
    }

    /**
     * Trace: after two connects, the first disconnect moves the count from 2 to 1 and does
     * nothing; the second moves it to 0 and tears down. An extra disconnect at 0 goes to -1, is
     * clamped back to 0, and runs the teardown again.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");
        if (--bindCount <= 0) {
            unregisterForEvents();
            bindCount = 0;
            connectionListeners.clear();
            unbindService();
        }
    }

    /**
     * Scans a snapshot and returns null when no accessory holds the token.
     */
    public Accessory findAccessory(String token) {
        for (Accessory accessory : getAccessories()) {
            if (accessory.getToken().equals(token)) {
                return accessory;
            }
        }
        return null;
    }

    /**
     * Matches on getInputDeviceId, not getIndex, and returns the first match or null.
     */
    public Accessory findAccessoryByIndex(int index) {
        for (Accessory accessory : getAccessories()) {
            if (accessory.getInputDeviceId() == index) {
                return accessory;
            }
        }
        return null;
    }

    public synchronized Accessory[] getAccessories() {
        return accessories.toArray(new Accessory[accessories.size()]);
    }


    public String getFirmwareVersion(String token) {
        if (service != null) {
            try {
                return service.getFirmwareVersion(token);
            } catch (RemoteException e) {
                Log.d(TAG, "getFirmwareVErsion: RemoteException " + e);
            }
        }
        return null;
    }

    public Accessory.BatteryLevel getBatteryLevel(String token) {
        if (service != null) {
            try {
                return Accessory.BatteryLevel.fromId(service.getBatteryLevel(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getBatteryLevel: RemoteException " + e);
            }
        }
        return Accessory.BatteryLevel.UNKNOWN;
    }

    /**
     * Returns a new BatteryState on each call; the fallback has percent -1.
     */
    public Accessory.BatteryState getBatteryState(String token) {
        if (service != null) {
            try {
                return new Accessory.BatteryState(service.getBatteryState(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getBatteryLevel: RemoteException " + e);
            }
        }

        return new Accessory.BatteryState();
    }

    public Accessory.Category getCategory(String token) {
        if (service != null) {
            try {
                return Accessory.Category.fromId(service.getCategory(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getCategory: RemoteException " + e);
            }
        }
        return Accessory.Category.UNKNOWN;
    }

    public Accessory.ChargingState getChargingState(String token) {
        if (service != null) {
            try {
                return Accessory.ChargingState.fromId(service.getChargingState(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getChargingState: RemoteException " + e);
            }
        }
        return Accessory.ChargingState.UNKNOWN;
    }

    public Accessory.ConnectionState getConnectionState(String token) {
        if (service != null) {
            try {
                return Accessory.ConnectionState.fromId(service.getConnectionState(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getConnectionState: RemoteException " + e);
            }
        }
        return Accessory.ConnectionState.UNKNOWN;
    }


    /**
     * Receives device events from the service once registerForEvents has passed it to the service.
     */
    private ControllerListener callback = new ControllerListener.ListenerStub() {

        @Override
        public void onDeviceAdded(String token) {
            Log.d(TAG, "Device Added: " + token);
            // A token that is already present is only logged, so repeated add events never create
            // a second Accessory.
            Accessory accessory = findAccessory(token);
            if (accessory == null) {
                AccessoryListener[] listeners;
                synchronized (AccessoryManager.this) {
                    // The Accessory constructor makes its remote property calls while the
                    // manager's monitor is held.
                    accessory = new Accessory(AccessoryManager.this, token);
                    accessories.add(accessory);
                    listeners = getListeners();
                }
                // Listeners run outside the lock with the snapshot taken together with the add.
                for (AccessoryListener cb : listeners) {
                    cb.onAccessoryAdded(accessory);
                }
            } else {
                Log.d(TAG, "Device " + token + " already added");
            }
        }

        @Override
        public void onFirmwareUpdated(List<String> tokens) {
            Log.d(TAG, "Firmware Update complete");
            for (AccessoryListener cb : getListeners()) {
                // Only listeners that implement FirmwareUpdateListener receive this event; plain
                // AccessoryListeners are skipped.
                if (cb instanceof FirmwareUpdateListener) {
                    ((FirmwareUpdateListener) cb).onFirmwareUpdated(tokens);
                }
            }
        }

        @Override
        public void onDeviceChanged(String token, int type) {
            Log.d(TAG, "Device Changed: " + token + " " + type);
            Accessory accessory = findAccessory(token);
            if (accessory != null) {
                // type is a Property ordinal; events for unknown tokens are logged and dropped.
                accessory.onPropertyChanged(Accessory.Property.fromId(type));
            } else {
                Log.w(TAG, "Accessory not found");
            }
        }

        @Override
        public void onDeviceRemoved(String token) {
            Log.d(TAG, "Device Removed: " + token);
            // Removal is a no-op for unknown tokens. Otherwise the accessory leaves the list,
            // reset notifies its listeners, and every remaining accessory re-reads its index.
            Accessory accessory = findAccessory(token);
            if (accessory != null) {
                Accessory[] accessories;
                synchronized (AccessoryManager.this) {
                    AccessoryManager.this.accessories.remove(accessory);
                    accessories = getAccessories();
                }
                accessory.reset();
                for (Accessory other : accessories) {
                    other.onPropertyChanged(Accessory.Property.INDEX);
                }
            }
        }

        @Override
        public void onGroupDone() {
            Log.d(TAG, "Group done");
            for (AccessoryListener cb : getListeners()) {
                if (cb instanceof GroupListener) {
                    ((GroupListener) cb).onGroupDone();
                }
            }

            for (ConnectionListener l : connectionListeners) {
                l.onConnectionChanged(true);
            }
        }

        @Override
        protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
            // Prints the manager's counters, binder presence and each accessory's toString for a
            // debug dump.
            writer.print("AccessoryManager.IExposedControllerManagerListener{ ");
            super.dump(fd, writer, args);
            writer.print(" hasInstance=");
            writer.print(instance != null);
            writer.print(" listenerCount=");
            writer.print(listeners.size());
            writer.print(" accessories[");
            writer.print(accessories.size());
            writer.print("]={");
            for (Accessory accessory : accessories) {
                writer.print(" ");
                writer.print(accessory.toString());
            }
            writer.print(" }");
            writer.print(" hasBinder=");
            writer.print(service != null);
            writer.print(" hasContext=");
            writer.print(context != null);
            writer.print(" bindCount=");
            writer.print(bindCount);
            writer.print(" listenerToken=");
            writer.print(listenerToken);
            writer.print(" }");
            writer.println();
        }

    };


}
