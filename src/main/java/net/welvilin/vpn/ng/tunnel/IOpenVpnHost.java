package net.welvilin.vpn.ng.tunnel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Calls from the OpenVPN engine process back into the app process, which owns the VPN interface.
 * Written as the Binder Stub/Proxy pair that aidl would generate.
 */
public interface IOpenVpnHost extends IInterface {
    String DESCRIPTOR = "net.welvilin.vpn.ng.tunnel.IOpenVpnHost";

    /**
     * The socket is a duplicate that the host closes.
     */
    boolean protect(ParcelFileDescriptor socket) throws RemoteException;

    boolean beginInterface() throws RemoteException;

    boolean addAddress(String address, int prefix) throws RemoteException;

    boolean addDns(String address) throws RemoteException;

    boolean addDomain(String domain) throws RemoteException;

    boolean setMtu(int mtu) throws RemoteException;

    /**
     * Null when no interface could be established.
     */
    ParcelFileDescriptor establish() throws RemoteException;

    void teardown(boolean disconnect) throws RemoteException;

    void event(String name) throws RemoteException;

    void stats(long rx, long tx) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVpnHost {
        static final int TRANSACTION_protect = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_beginInterface = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addAddress = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_addDns = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_addDomain = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setMtu = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_establish = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_teardown = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_event = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_stats = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy.
         */
        public static IOpenVpnHost asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOpenVpnHost) {
                return (IOpenVpnHost) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_protect || code > TRANSACTION_stats) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_protect: {
                    ParcelFileDescriptor socket = data.readInt() != 0
                            ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    boolean result = protect(socket);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_beginInterface: {
                    boolean result = beginInterface();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_addAddress: {
                    String address = data.readString();
                    int prefix = data.readInt();
                    boolean result = addAddress(address, prefix);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_addDns: {
                    boolean result = addDns(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_addDomain: {
                    boolean result = addDomain(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setMtu: {
                    boolean result = setMtu(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_establish: {
                    ParcelFileDescriptor result = establish();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_teardown: {
                    teardown(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_event: {
                    event(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    long rx = data.readLong();
                    long tx = data.readLong();
                    stats(rx, tx);
                    reply.writeNoException();
                    return true;
                }
            }
        }

        /**
         * A request to an interface: a parcel that starts with its descriptor's token.
         */
        static Parcel request(String descriptor) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(descriptor);
            return data;
        }

        /**
         * Sends data (recycled here) to remote under code and returns the reply after the
         * exception check; the caller recycles it. The proxies of both interfaces call through it.
         */
        static Parcel call(IBinder remote, int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }

        static boolean readBoolean(Parcel reply) {
            try {
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        private static class Proxy implements IOpenVpnHost {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean protect(ParcelFileDescriptor socket) throws RemoteException {
                Parcel data = request(DESCRIPTOR);
                if (socket != null) {
                    data.writeInt(1);
                    socket.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return readBoolean(call(remote, TRANSACTION_protect, data));
            }

            @Override
            public boolean beginInterface() throws RemoteException {
                return readBoolean(call(remote, TRANSACTION_beginInterface, request(DESCRIPTOR)));
            }

            @Override
            public boolean addAddress(String address, int prefix) throws RemoteException {
                Parcel data = request(DESCRIPTOR);
                data.writeString(address);
                data.writeInt(prefix);
                return readBoolean(call(remote, TRANSACTION_addAddress, data));
            }

            @Override
            public boolean addDns(String address) throws RemoteException {
                Parcel data = request(DESCRIPTOR);
                data.writeString(address);
                return readBoolean(call(remote, TRANSACTION_addDns, data));
            }

            @Override
            public boolean addDomain(String domain) throws RemoteException {
                Parcel data = request(DESCRIPTOR);
                data.writeString(domain);
                return readBoolean(call(remote, TRANSACTION_addDomain, data));
            }

            @Override
            public boolean setMtu(int mtu) throws RemoteException {
                Parcel data = request(DESCRIPTOR);
                data.writeInt(mtu);
                return readBoolean(call(remote, TRANSACTION_setMtu, data));
            }

            @Override
            public ParcelFileDescriptor establish() throws RemoteException {
                Parcel reply = call(remote, TRANSACTION_establish, request(DESCRIPTOR));
                try {
                    return reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void teardown(boolean disconnect) throws RemoteException {
                Parcel data = request(DESCRIPTOR);
                data.writeInt(disconnect ? 1 : 0);
                call(remote, TRANSACTION_teardown, data).recycle();
            }

            @Override
            public void event(String name) throws RemoteException {
                Parcel data = request(DESCRIPTOR);
                data.writeString(name);
                call(remote, TRANSACTION_event, data).recycle();
            }

            @Override
            public void stats(long rx, long tx) throws RemoteException {
                Parcel data = request(DESCRIPTOR);
                data.writeLong(rx);
                data.writeLong(tx);
                call(remote, TRANSACTION_stats, data).recycle();
            }
        }
    }
}
