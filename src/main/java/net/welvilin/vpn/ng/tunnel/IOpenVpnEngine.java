package net.welvilin.vpn.ng.tunnel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The OpenVPN engine served by OpenVpnEngineService in the ":openvpn" process. Written as the
 * Binder Stub/Proxy pair that aidl would generate.
 */
public interface IOpenVpnEngine extends IInterface {
    String DESCRIPTOR = "net.welvilin.vpn.ng.tunnel.IOpenVpnEngine";

    int pid() throws RemoteException;

    String versions() throws RemoteException;

    /**
     * False when the engine refuses the start; the engine calls back through host.
     */
    boolean start(byte[] profile, IOpenVpnHost host) throws RemoteException;

    void stop() throws RemoteException;

    abstract class Stub extends Binder implements IOpenVpnEngine {
        static final int TRANSACTION_pid = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_versions = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy.
         */
        public static IOpenVpnEngine asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOpenVpnEngine) {
                return (IOpenVpnEngine) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_pid: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = pid();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_versions: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = versions();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] profile = data.createByteArray();
                    IOpenVpnHost host = IOpenVpnHost.Stub.asInterface(data.readStrongBinder());
                    boolean result = start(profile, host);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IOpenVpnEngine {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int pid() throws RemoteException {
                Parcel reply = IOpenVpnHost.Stub.call(remote, TRANSACTION_pid, IOpenVpnHost.Stub.request(DESCRIPTOR));
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String versions() throws RemoteException {
                Parcel reply = IOpenVpnHost.Stub.call(remote, TRANSACTION_versions, IOpenVpnHost.Stub.request(DESCRIPTOR));
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean start(byte[] profile, IOpenVpnHost host) throws RemoteException {
                Parcel data = IOpenVpnHost.Stub.request(DESCRIPTOR);
                data.writeByteArray(profile);
                data.writeStrongBinder(host != null ? host.asBinder() : null);
                return IOpenVpnHost.Stub.readBoolean(IOpenVpnHost.Stub.call(remote, TRANSACTION_start, data));
            }

            @Override
            public void stop() throws RemoteException {
                IOpenVpnHost.Stub.call(remote, TRANSACTION_stop, IOpenVpnHost.Stub.request(DESCRIPTOR)).recycle();
            }
        }
    }
}
