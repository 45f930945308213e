package standin.pairing;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.accessory.Accessory;
import app.accessory.ipc.ControllerListener;
import app.accessory.ipc.ExposedController;

/**
 * Stand-in for the accessory pairing service (another app's service) and the controllers behind
 * it. It answers the client's Binder calls from a table of controllers that its host side fills,
 * and the device's side (pair, change, unpair, firmware update) calls back the listeners that
 * registered. It attaches no interface, so the client talks to it through its proxy and the
 * proxy's transaction codes are what run.
 */
public class PairingService extends ExposedController.ControllerStub {

    /** One controller's values; the ids are the ones that the client maps with fromId. */
    public static class Controller {
        public int type;
        public int category;
        public String nickname;
        public int index;
        public String firmware;
        public String firmwareVersion;
        public int batteryLevel;
        /** "percent;…" */
        public String batteryDescription;
        public int chargingState;
        public int connectionState;
        public int connectionType;
        public int upgradeState;
        public int inputDeviceId;
    }

    private final Map<String, Controller> controllers = new LinkedHashMap<>();
    private final Map<Integer, IBinder> listeners = new LinkedHashMap<>();
    private int nextListenerToken = 0;
    private String descriptor;

    /**
     * The client names the interface that it expects when it connects; its calls carry that name.
     * No local interface is given back, so the client goes through its proxy.
     */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        this.descriptor = descriptor;
        return null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(descriptor);
        }
        switch (code) {
            case 1: return reply(reply, getAccessoryType(data.readString()));
            case 2: return reply(reply, getCategory(data.readString()));
            case 3: return reply(reply, getNickname(data.readString()));
            case 5: return reply(reply, getIndex(data.readString()));
            case 6: return reply(reply, getFirmware(data.readString()));
            case 7: return reply(reply, getFirmwareVersion(data.readString()));
            case 8: return reply(reply, getBatteryLevel(data.readString()));
            case 9: return reply(reply, getChargingState(data.readString()));
            case 10: return reply(reply, getConnectionState(data.readString()));
            case 11: return reply(reply, getConnectionType(data.readString()));
            case 12: return reply(reply, getUpgradeState(data.readString()));
            case 13: return reply(reply, getInputDeviceId(data.readString()));
            // Arguments in wire order: token, rumble id, timeout.
            case 18: return reply(reply, vibrate(data.readString(), data.readInt(), data.readInt()));
            case 20: return reply(reply, register(data.readStrongBinder()));
            case 21: return reply(reply, unregisterListener(data.readInt()));
            case 28: return reply(reply, getBatteryState(data.readString()));
            default: return super.onTransact(code, data, reply, flags);
        }
    }

    private static boolean reply(Parcel reply, int result) {
        reply.writeNoException();
        reply.writeInt(result);
        return true;
    }

    private static boolean reply(Parcel reply, boolean result) {
        return reply(reply, result ? 1 : 0);
    }

    private static boolean reply(Parcel reply, String result) {
        reply.writeNoException();
        reply.writeString(result);
        return true;
    }

    @Override
    public int getAccessoryType(String token) {
        return controllers.get(token).type;
    }

    @Override
    public int getCategory(String token) {
        return controllers.get(token).category;
    }

    @Override
    public String getNickname(String token) {
        return controllers.get(token).nickname;
    }

    @Override
    public int getIndex(String token) {
        return controllers.get(token).index;
    }

    @Override
    public String getFirmware(String token) {
        return controllers.get(token).firmware;
    }

    @Override
    public String getFirmwareVersion(String token) {
        return controllers.get(token).firmwareVersion;
    }

    @Override
    public int getBatteryLevel(String token) {
        return controllers.get(token).batteryLevel;
    }

    @Override
    public int getChargingState(String token) {
        return controllers.get(token).chargingState;
    }

    @Override
    public int getConnectionState(String token) {
        return controllers.get(token).connectionState;
    }

    @Override
    public int getConnectionType(String token) {
        return controllers.get(token).connectionType;
    }

    @Override
    public int getUpgradeState(String token) {
        return controllers.get(token).upgradeState;
    }

    @Override
    public int getInputDeviceId(String token) {
        return controllers.get(token).inputDeviceId;
    }

    @Override
    public String getBatteryState(String token) {
        return controllers.get(token).batteryDescription;
    }

    /** Rumble: only a controller that is paired can take it. */
    @Override
    public boolean vibrate(String token, int rumbleId, int rumbleTimeoutMs) {
        return controllers.containsKey(token);
    }

    @Override
    public int registerListener(ControllerListener listener) throws RemoteException {
        return register(listener.asBinder());
    }

    /** Keeps the listener, announces each controller and the end of the group to it. */
    private int register(IBinder listener) throws RemoteException {
        int token = nextListenerToken++;
        listeners.put(token, listener);
        for (String controller : controllers.keySet()) {
            send(listener, 1, data -> data.writeString(controller));
        }
        send(listener, 4, data -> { });
        return token;
    }

    /** Forgets the listener with this token; true if it was registered. */
    @Override
    public boolean unregisterListener(int listenerToken) {
        return listeners.remove(listenerToken) != null;
    }

    /** The device's side: a controller is paired. */
    public void pair(String token, Controller controller) throws RemoteException {
        controllers.put(token, controller);
        announce(1, data -> data.writeString(token));
    }

    /** The device's side: one of a controller's values changes. */
    public void change(String token, Accessory.Property property, Consumer<Controller> edit) throws RemoteException {
        edit.accept(controllers.get(token));
        announce(2, data -> {
            data.writeString(token);
            data.writeInt(property.ordinal());
        });
    }

    /** The device's side: a controller is unpaired. */
    public void unpair(String token) throws RemoteException {
        controllers.remove(token);
        announce(3, data -> data.writeString(token));
    }

    /** The device's side: a firmware update finished for these controllers. */
    public void firmwareUpdated(List<String> tokens) throws RemoteException {
        announce(5, data -> data.writeStringList(tokens));
    }

    private void announce(int code, Consumer<Parcel> arguments) throws RemoteException {
        for (IBinder listener : listeners.values().toArray(new IBinder[0])) {
            send(listener, code, arguments);
        }
    }

    /** Calls the listener under its own interface descriptor, as a remote caller would. */
    private static void send(IBinder listener, int code, Consumer<Parcel> arguments) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(listener.getInterfaceDescriptor());
            arguments.accept(data);
            listener.transact(code, data, null, 0);
        } finally {
            data.recycle();
        }
    }

    /** A dump of the service goes on to the listeners that it holds. */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        for (IBinder listener : listeners.values()) {
            try {
                listener.dump(fd, args);
            } catch (RemoteException e) {
                writer.println(e);
            }
        }
    }
}
