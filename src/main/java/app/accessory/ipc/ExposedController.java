/*
 * Client side of a cross-process interface for reading the state of accessories, each named by a
 * string token, and for registering a ControllerListener to hear about changes.
 * ControllerStub.asInterface turns a binder into an ExposedController: it returns the in-process
 * object when one exists and a ControllerProxy otherwise. Every proxy method follows the same
 * sequence: obtain a request and a reply parcel, write the interface token and arguments, and
 * transact with that method's fixed code. It then lets readException rethrow any remote failure,
 * reads the result, and recycles both parcels in finally. registerListener returns an int that
 * unregisterListener later takes.
 */
package app.accessory.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ExposedController extends IInterface {

    /**
     * Through a proxy, each method blocks the calling thread until the serving process replies. It
     * throws RemoteException when the transaction fails, for example when that process has died.
     */
    int getAccessoryType(String token) throws RemoteException;

    int getConnectionState(String token) throws RemoteException;

    int getIndex(String token) throws RemoteException;

    String getNickname(String token) throws RemoteException;

    int getUpgradeState(String token) throws RemoteException;

    int getInputDeviceId(String token) throws RemoteException;

    String getBatteryState(String token) throws RemoteException;

    int getBatteryLevel(String token) throws RemoteException;

    int getCategory(String token) throws RemoteException;

    String getFirmwareVersion(String token) throws RemoteException;

    boolean unregisterListener(int listenerToken) throws RemoteException;

    int registerListener(ControllerListener listener) throws RemoteException;

    String getFirmware(String token) throws RemoteException;

    boolean vibrate(String token, int rumbleId, int rumbleTimeoutMs) throws RemoteException;

    int getChargingState(String token) throws RemoteException;

    int getConnectionType(String token) throws RemoteException;

    /**
     * Transaction codes used by ControllerProxy, which the serving side must dispatch identically:
     * 1 accessory type, 2 category, 3 nickname, 5 index, 6 firmware, 7 firmware version, 8 battery
     * level, 9 charging state, 10 connection state, 11 connection type, 12 upgrade state, 13 input
     * device id, 18 vibrate, 20 register listener, 21 unregister listener, 28 battery state.
     */
    abstract class ControllerStub extends Binder implements ExposedController {
        /** Returns the local implementation if there is one, otherwise a proxy to the remote binder. */
        public static ExposedController asInterface(IBinder binder) {
            // A null binder maps to null rather than to a proxy, so callers must check the result
            // before use.
            if(binder == null) {
                return null;
            }
            
            // queryLocalInterface returns an object only when the binder lives in this process and
            // was attached under this exact descriptor. This descriptor differs from the one
            // ControllerListener attaches, so a listener binder never matches here.
            IInterface localInterface = binder.queryLocalInterface("com.nvidia.blakepairing.IExposedControllerBinder");
            // The instanceof check falls through to a proxy when some other local object was
            // attached under the same descriptor. The null test is already implied by instanceof.
            if(localInterface != null && localInterface instanceof ExposedController) {
                return (ExposedController)localInterface;
            }
            // A remote binder gets a fresh proxy on every call. Proxies hold nothing but the
            // binder, so two proxies for the same binder behave alike.
            return new ControllerProxy(binder); 
        }

        /** Forwards each call as a transaction to the remote binder. */
        private static class ControllerProxy implements ExposedController {
            /**
             * The only state a proxy keeps. It is set once in the constructor and read by every
             * method.
             */
            private IBinder remoteBinder;

            ControllerProxy(IBinder iBinder) {
                remoteBinder = iBinder;
            }

           @Override
           public int getAccessoryType(String token) throws RemoteException {
               // Both parcels come from the shared Parcel pool and go back to it in the finally
               // block. Neither may be used after recycle.
               Parcel send = Parcel.obtain();
               Parcel resp = Parcel.obtain();

               try {
                   // The interface token must come first and match the serving side's descriptor, or the
                   // receiver's enforceInterface rejects the call.
                   send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                   send.writeString(token);
                   // Code 1 is the wire identity of getAccessoryType; the serving side must dispatch the
                   // same number, and reordering codes breaks existing peers.
                   this.remoteBinder.transact(1, send, resp, 0);
                   // readException consumes the reply header the serving side writes first and
                   // rethrows a remote exception here. It must run before the result is read, or
                   // readInt would return that header instead.
                   resp.readException();

                   return resp.readInt();
               } finally {
                   // The finally block recycles both parcels even when transact or readException
                   // throws, so a failed call does not leak pooled parcels.
                   resp.recycle();
                   send.recycle();
               }
           }

           @Override
           public int getIndex(String token) throws RemoteException {
               Parcel send = Parcel.obtain();
               Parcel resp = Parcel.obtain();

               try {
                   send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                   send.writeString(token);
                   // Flags 0 makes this a two-way call that waits for the reply. Code 5 follows 3
                   // with no 4 used by this proxy, so the codes do not form a dense sequence.
                   this.remoteBinder.transact(5, send, resp, 0);
                   resp.readException();

                   return resp.readInt();
               } finally {
                   resp.recycle();
                   send.recycle();
               }
           }

           @Override
           public String getFirmwareVersion(String token) throws RemoteException {
               Parcel send = Parcel.obtain();
               Parcel resp = Parcel.obtain();
               try {
                   send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                   send.writeString(token);
                   // Code 7 is getFirmwareVersion and code 6 is getFirmware. Both return strings,
                   // so swapping the two codes would not fail but would quietly return the other
                   // value.
                   this.remoteBinder.transact(7, send, resp, 0);
                   resp.readException();

                   // readString yields null when the serving side wrote a null string, so callers
                   // can get null back.
                   return resp.readString();
               } finally {
                   resp.recycle();
                   send.recycle();
               }
           }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not the proxy, so writing this object into
                // another parcel sends the original binder.
                return this.remoteBinder;
            }

            @Override
            public boolean unregisterListener(int listenerToken) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();
                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    // Takes the token that registerListener gave, not a controller's, unlike most methods here.
                    send.writeInt(listenerToken);
                    this.remoteBinder.transact(21, send, resp, 0);
                    resp.readException();
                    // The serving side encodes the boolean as an int. Any nonzero value counts as
                    // true, so both 1 and -1 give true and only 0 gives false.
                    return resp.readInt() != 0;
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }

            @Override
            public int getConnectionState(String token) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();
                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    send.writeString(token);
                    this.remoteBinder.transact(10, send, resp, 0);
                    resp.readException();
                    return resp.readInt();
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }

            @Override
            public int registerListener(ControllerListener listener) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();

                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    IBinder iBinder;
                    // A null listener is written as a null binder instead of causing a
                    // NullPointerException on asBinder.
                    if(listener != null) {
                        iBinder = listener.asBinder();
                    } else {
                        iBinder = null;
                    }

                    // writeStrongBinder sends the listener's binder. When that listener is a
                    // ListenerStub, the serving process gets a proxy to it, and its callbacks
                    // arrive here through ListenerStub.onTransact.
                    send.writeStrongBinder(iBinder);
                    this.remoteBinder.transact(20, send, resp, 0);
                    resp.readException();
                    // The returned int is the handle that unregisterListener takes later.
                    return resp.readInt();
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }

            @Override
            public String getNickname(String token) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();
                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    send.writeString(token);
                    this.remoteBinder.transact(3, send, resp, 0);
                    resp.readException();

                    return resp.readString();
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }

            @Override
            public String getBatteryState(String token) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel recv = Parcel.obtain();
                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    send.writeString(token);
                    // Code 28 is the highest code used here. Unlike getBatteryLevel, which reads
                    // an int under code 8, this method reads a string.
                    this.remoteBinder.transact(28, send, recv, 0);
                    recv.readException();
                    return recv.readString();
                } finally {
                    recv.recycle();
                    send.recycle();
                }
            }

            @Override
            public int getInputDeviceId(String token) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();
                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    send.writeString(token);
                    this.remoteBinder.transact(13, send, resp, 0);
                    resp.readException();
                    return resp.readInt();
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }

            @Override
            public int getBatteryLevel(String token) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel recv = Parcel.obtain();
                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    send.writeString(token);
                    this.remoteBinder.transact(8, send, recv, 0);
                    recv.readException();
                    return recv.readInt();
                } finally {
                    recv.recycle();
                    send.recycle();
                }
            }

            @Override
            public String getFirmware(String token) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();

                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    send.writeString(token);
                    this.remoteBinder.transact(6, send, resp, 0);
                    resp.readException();

                    return resp.readString();
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }

            @Override
            public int getCategory(String token) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();
                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    send.writeString(token);
                    // Code 2 belongs to getCategory even though the method sits after getFirmware
                    // in this class. Codes follow the wire contract, not the order of the methods.
                    this.remoteBinder.transact(2, send, resp, 0);
                    resp.readException();
                    return resp.readInt();
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }

            @Override
            public boolean vibrate(String token, int rumbleId, int rumbleTimeoutMs) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();

                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    // Argument order on the wire is token, rumble id, then timeout; the serving side must
                    // read them in the same order.
                    send.writeString(token);
                    send.writeInt(rumbleId);
                    send.writeInt(rumbleTimeoutMs);
                    this.remoteBinder.transact(18, send, resp, 0);
                    resp.readException();

                    // Same rule as unregisterListener: a nonzero reply int means true and 0 means
                    // false.
                    return resp.readInt() != 0;
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }

            @Override
            public int getUpgradeState(String token) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();

                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    send.writeString(token);
                    this.remoteBinder.transact(12, send, resp, 0);
                    resp.readException();
                    return resp.readInt();
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }

            @Override
            public int getChargingState(String token) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();

                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    send.writeString(token);
                    this.remoteBinder.transact(9, send, resp, 0);
                    resp.readException();

                    return resp.readInt();
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }

            @Override
            public int getConnectionType(String token) throws RemoteException {
                Parcel send = Parcel.obtain();
                Parcel resp = Parcel.obtain();

                try {
                    send.writeInterfaceToken("com.nvidia.blakepairing.IExposedControllerBinder");
                    send.writeString(token);
                    // Codes 9, 10 and 11 carry charging state, connection state and connection
                    // type. Each returns the int the serving side wrote, passed through unchanged.
                    this.remoteBinder.transact(11, send, resp, 0);
                    resp.readException();

                    return resp.readInt();
                } finally {
                    resp.recycle();
                    send.recycle();
                }
            }
        }
    }
}
