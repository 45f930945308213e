/*
 * Caches the properties of one accessory, identified by an opaque token, by pulling each value
 * from AccessoryManager into fields that the getters return without any further remote call. The
 * constructor fills the cache through refresh(). After that, onPropertyChanged re-reads only the
 * values tied to the changed property and then notifies a snapshot of the registered listeners.
 * reset() sends onReset to the listeners, empties the list, and drops the token and manager, after
 * which vibrate returns false. The nested enums turn integer ids into constants by ordinal
 * position, so the declaration order decides which id maps to which constant.
 */
package app.accessory;

import android.util.Log;

import java.util.ArrayList;

public class Accessory {
    /**
     * Log tag used by BatteryLevel.fromId when an id has no matching constant.
     */
    private static String TAG = "Accessory";

    /**
     * Both callbacks run on the thread that calls onPropertyChanged or reset, after the listener
     * list has been copied and its lock released.
     */
    public static interface Listener {
        /**
         * Called after a property of the accessory has changed and its cached value was refreshed.
         */
        public void onPropertyChanged(Property prop);

        /**
         * Called on listeners when accessory has disconnected and been removed from AccessoryManager
         */
        public void onReset();
    }

    /**
     * Ids arrive as the type argument of the manager's onDeviceChanged and map by ordinal, e.g. 0
     * is UNKNOWN, 1 is FIRMWARE and 2 is BATTERY_LEVEL.
     */
    public static enum Property {
        UNKNOWN,
        FIRMWARE,
        BATTERY_LEVEL,
        CHARGE_STATE,
        CONNECTION_STATE,
        CONNECTION_TYPE,
        FIRMWARE_UPDATE_STATE,
        INPUT_DEVICE_ID,
        NICKNAME,
        INDEX,
        FEATURE,
        HEADSET,
        ;

        /**
         * values() builds a new array on every call, so it is cached once; the other enums do the
         * same.
         */
        private static Property[] VALUES = values();

        public static Property fromId(int id) {
            // Unlike BatteryLevel.fromId there is no fallback here: an id below 0 or above 11
            // raises ArrayIndexOutOfBoundsException to the caller.
            return VALUES[id];
        }
    }

    public static enum ConnectionType {

        UNKNOWN,
        WIRED,
        WIRELESS,
        BOTH,
        ;

        private static ConnectionType[] VALUES = values();

        public static ConnectionType fromId(int id) {
            return VALUES[id];
        }
    }

    public static enum UpgradeState {
        UNKNOWN,
        UP_TO_DATE,
        AVAILABLE,
        BATTERY_LOW,
        DISCONNECTED,
        UNSUPPORTED,
        ;

        private static UpgradeState[] VALUES = values();

        public static UpgradeState fromId(int id) {
            return VALUES[id];
        }
    }

    public static enum ConnectionState {
        UNKNOWN,
        DISCONNECTED,
        CONNECTED,
        ;

        private static ConnectionState[] VALUES = values();

        public static ConnectionState fromId(int id) {
            return VALUES[id];
        }
    }

    public static enum ChargingState {
        UNKNOWN,
        NOT_CHARGING,
        CHARGING,
        ;

        private static ChargingState[] VALUES = values();

        public static ChargingState fromId(int id) {
            return VALUES[id];
        }
    }

    /**
     * A percent of -1 means no value was parsed; toString then prints "-1%".
     */
    public static class BatteryState {
        private int percent = -1;

        public BatteryState() {
        }

        /**
         * Only the text before the first ';' is used, e.g. "85;x" gives 85. A null argument or
         * text that is not an integer leaves percent at -1 instead of throwing.
         */
        public BatteryState(String iniString) {
            if (iniString != null) {
                try {
                    String[] keyPairs = iniString.split(";");
                    if (keyPairs != null && keyPairs.length >= 1) {
                        percent = Integer.parseInt(keyPairs[0]);
                    }
                } catch (NumberFormatException nfe) {
                }
            }
        }

        @Override
        public String toString() {
            return Integer.toString(percent) + "%";
        }
    }

    public static enum BatteryLevel {
        UNKNOWN,
        EMPTY,
        LOW,
        GOOD_40,
        GOOD_60,
        GOOD_80,
        FULL,
        ;

        private static BatteryLevel[] VALUES = values();

        /**
         * Any id outside 0..6, negative ones included, is logged and mapped to UNKNOWN instead of
         * throwing.
         */
        public static BatteryLevel fromId(int id) {
            try {
                return VALUES[id];
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "Mismatch between enums, value " + id + " not found");
                return UNKNOWN;
            }
        }
    }

    public static enum Category {
        UNKNOWN,
        CONTROLLER,
        REMOTE,
        ;

        private static Category[] VALUES = values();

        public static Category fromId(int id) {
            return VALUES[id];
        }
    }

    public static enum AccessoryType {
        UNKNOWN,
        BLAKE,
        JARVIS,
        THUNDERSTRIKE,
        PEPPER,
        FRIDAY,
        ;

        private static AccessoryType[] VALUES = values();

        public static AccessoryType fromId(int id) {
            return VALUES[id];
        }
    }

    /**
     * Every field below starts at a placeholder and is overwritten by refresh() during
     * construction.
     */
    private String token;
    private String firmware;
    private AccessoryType type = AccessoryType.UNKNOWN;
    private BatteryLevel batteryLevel = BatteryLevel.UNKNOWN;
    private BatteryState batteryState = new BatteryState();
    private ChargingState chargingState = ChargingState.UNKNOWN;
    /**
     * Guarded by its own monitor; the add, remove, copy and clear all lock on this list.
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    private AccessoryManager manager;
    private Category category = Category.UNKNOWN;
    private ConnectionState connectionState = ConnectionState.UNKNOWN;
    private ConnectionType connectionType = ConnectionType.UNKNOWN;
    private UpgradeState upgradeState = UpgradeState.UNKNOWN;
    private String nickname;
    /**
     * -1 matches the value AccessoryManager.getIndex returns when no service is bound.
     */
    private int index = -1;
    private int inputDeviceId;
    private String firmwareVersion;


    /**
     * Makes one remote call per property before returning. If the manager has no service bound,
     * each value is the manager's fallback, such as UNKNOWN, null or -1.
     */
    public Accessory(AccessoryManager manager, String token) {
        this.token = token;
        this.manager = manager;
        refresh();
    }

    /**
     * Re-reads all thirteen cached values from the manager. It runs at construction and again
     * whenever the connection state changes.
     */
    private void refresh() {
        type = manager.getAccessoryType(token);
        category = manager.getCategory(token);
        nickname = manager.getNickname(token);
        index = manager.getIndex(token);
        firmware = manager.getFirmware(token);
        firmwareVersion = manager.getFirmwareVersion(token);
        batteryLevel = manager.getBatteryLevel(token);
        batteryState = manager.getBatteryState(token);
        chargingState = manager.getChargingState(token);
        connectionState = manager.getConnectionState(token);
        connectionType = manager.getConnectionType(token);
        upgradeState = manager.getUpgradeState(token);
        inputDeviceId = manager.getInputDeviceId(token);
    }

    public BatteryLevel getBatteryLevel() {
        return batteryLevel;
    }

    public BatteryState getBatteryState() {
        return batteryState;
    }

    public Category getCategory() {
        return category;
    }

    public ChargingState getChargingState() {
        return chargingState;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public UpgradeState getUpgradeState() {
        return upgradeState;
    }

    public String getFirmware() {
        return firmware;
    }

    public int getIndex() {
        return index;
    }

    public int getInputDeviceId() {
        return inputDeviceId;
    }

    public String getToken() {
        return token;
    }

    public AccessoryType getType() {
        return type;
    }

    public String getNickname() {
        return nickname;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Refreshes only the fields tied to prop, then tells every listener. The single exception is
     * an INDEX event that leaves the index unchanged.
     */
    public void onPropertyChanged(Property prop) {
        switch (prop) {
            case BATTERY_LEVEL:
                batteryLevel = manager.getBatteryLevel(token);
                batteryState = manager.getBatteryState(token);
                break;
            case CHARGE_STATE:
                chargingState = manager.getChargingState(token);
                break;
            case CONNECTION_STATE:
                // A connection-state change re-reads every cached value, not only connectionState.
                refresh();
                break;
            case CONNECTION_TYPE:
                connectionType = manager.getConnectionType(token);
                break;
            case FIRMWARE:
                firmware = manager.getFirmware(token);
                break;
            case FIRMWARE_UPDATE_STATE:
                upgradeState = manager.getUpgradeState(token);
                firmwareVersion = manager.getFirmwareVersion(token);
                break;
            case INPUT_DEVICE_ID:
                inputDeviceId = manager.getInputDeviceId(token);
                break;
            case NICKNAME:
                nickname = manager.getNickname(token);
                break;
            case INDEX:
                // After a removal, the manager sends INDEX to every remaining accessory. Returning
                // early here means only accessories whose index actually moved notify their
                // listeners.
                int index = manager.getIndex(token);
                if (index == this.index)
                    return;
                else
                    this.index = index;
                break;
            // UNKNOWN, FEATURE and HEADSET re-read nothing, but listeners are still notified.
            default:
                break;
        }

        // Listeners are copied under the lock and called outside it. A listener can therefore add
        // or remove listeners during its callback without a ConcurrentModificationException.
        ArrayList<Listener> listeners = null;
        synchronized (this.listeners) {
            listeners = new ArrayList<Listener>(this.listeners);
        }
        for (Listener listener : listeners) {
            listener.onPropertyChanged(prop);
        }
    }

    /**
     * Listeners are copied and cleared in one locked step, so each receives onReset once and no
     * later property event. Only the token, type, firmware, battery and charging values and the
     * manager are cleared; the other cached fields keep their last values.
     */
    public void reset() {
        ArrayList<Listener> listeners = null;
        synchronized (this.listeners) {
            listeners = new ArrayList<Listener>(this.listeners);
            this.listeners.clear();
        }
        for (Listener listener : listeners) {
            listener.onReset();
        }
        // From here on getToken returns null and vibrate short-circuits to false.
        token = null;
        type = AccessoryType.UNKNOWN;
        firmware = null;
        batteryLevel = BatteryLevel.UNKNOWN;
        batteryState = new BatteryState();
        chargingState = ChargingState.UNKNOWN;
        manager = null;
    }

    /**
     * Returns false after reset; otherwise returns the manager's result, which is also false when
     * no service is bound or the remote call fails.
     */
    public boolean vibrate(int rumbleId, int rumbleTimeoutMs) {
        if (token == null)
            return false;
        return manager.vibrate(token, rumbleId, rumbleTimeoutMs);
    }

    @Override
    public String toString() {
        // Built only from cached values, so printing makes no remote call.
        StringBuilder sb = new StringBuilder();
        sb.append("Accessory");
        sb.append("{");
        sb.append(" token=");
        sb.append(getToken());
        sb.append(" hasAccessoryManager=");
        sb.append(manager != null);
        sb.append(" type=");
        sb.append(getType().name());
        sb.append(" category=");
        sb.append(getCategory().name());
        sb.append(" index=");
        sb.append(getIndex());
        sb.append(" firmware=");
        sb.append(getFirmware());
        sb.append(" battery=");
        sb.append(getBatteryLevel().name());
        sb.append(" batteryState=");
        sb.append(getBatteryState());
        sb.append(" charging=");
        sb.append(getChargingState().name());
        sb.append(" connection=");
        sb.append(getConnectionState().name());
        sb.append(" upgrade=");
        sb.append(getUpgradeState().name());
        sb.append(" listenerCount=");
        sb.append(listeners.size());
        sb.append(" }");
        return sb.toString();
    }
}
