/*
 * Receives controller events from another process. A caller sends numbered transactions, and
 * ListenerStub.onTransact first checks the interface token. It then reads the arguments in wire
 * order and calls one of the five abstract callbacks on the subclass. Codes 1 to 5 map to device
 * added, device changed, device removed, group done and firmware updated. INTERFACE_TRANSACTION
 * answers with the descriptor, and any other code goes to Binder.onTransact.
 */
package app.accessory.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ControllerListener extends IInterface {
    void onDeviceRemoved(String token);
    void onFirmwareUpdated(List<String> tokens);
    void onDeviceAdded(String token);
    void onGroupDone();
    void onDeviceChanged(String token, int type);

    abstract class ListenerStub extends Binder implements ControllerListener {
        public ListenerStub() {
            // Registers this object under the descriptor, so queryLocalInterface with the same
            // descriptor in this process returns the object itself rather than a proxy.
            attachInterface(this, "com.nvidia.blakepairing.IExposedControllerManagerListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (transactionCode) {
                case 1:
                    data.enforceInterface("com.nvidia.blakepairing.IExposedControllerManagerListener");
                    onDeviceAdded(data.readString());
                    return true;
                case 2:
                    data.enforceInterface("com.nvidia.blakepairing.IExposedControllerManagerListener");
                    // Arguments are read in wire order: token first, then the property type.
                    onDeviceChanged(data.readString(), data.readInt());
                    return true;
                case 3:
                    data.enforceInterface("com.nvidia.blakepairing.IExposedControllerManagerListener");
                    onDeviceRemoved(data.readString());
                    return true;
                case 4:
                    data.enforceInterface("com.nvidia.blakepairing.IExposedControllerManagerListener");
                    onGroupDone();
                    return true;
                case 5:
                    data.enforceInterface("com.nvidia.blakepairing.IExposedControllerManagerListener");
                    // createStringArrayList reads a length-prefixed list and returns null when the
                    // sender wrote a null list, so onFirmwareUpdated can receive null.
                    onFirmwareUpdated(data.createStringArrayList());
                    return true;
                case INTERFACE_TRANSACTION:
                    // This is the only case that writes to reply. Cases 1 to 5 call void callbacks
                    // and send nothing back.
                    reply.writeString("com.nvidia.blakepairing.IExposedControllerManagerListener");
                    return true;
               
                default:
                   return super.onTransact(transactionCode, data, reply, flags);
            }
        }
    }
}
