/*
 * Binder IPC contract for an installer service to which clients register and unregister
 * IInstallerServiceCallback objects. asInterface returns the object itself when the binder lives
 * in the same process, and otherwise wraps the binder in Proxy. Proxy writes the interface token
 * and the callback binder into a Parcel and makes a blocking transact call. On the service side,
 * Stub.onTransact checks the token, turns the binder back into a callback, calls the abstract
 * method and writes an empty exception header for the proxy to read. Default is a do-nothing
 * implementation whose binder is null.
 */
package com.pelnoro.systemlib.installer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInstallerService extends IInterface {

    /**
     * This interface.
     */
    String DESCRIPTOR = "com.pelnoro.systemlib.installer.IInstallerService";

    /**
     * Local-side IPC implementation stub.
     */
    public static abstract class Stub extends Binder implements IInstallerService {

        /**
         * Transaction code of registerCallback
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Transaction code of unregisterCallback
         */
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * default constructor
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface on this same binder return
            // this object, so local callers skip IPC.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Creates instance for interface
         *
         * @param obj Binded peer or proxy for remote peer
         * @return interface stub or regular interface proxy
         */
        public static IInstallerService asInterface(IBinder obj) {
            IInterface res;

            // A null binder gives a null result rather than a proxy.
            if ((obj == null)) {
                return null;
            }

            res = obj.queryLocalInterface(DESCRIPTOR);

            // A local match is cast and returned directly; any other binder, including one from
            // another process, is wrapped in Proxy.
            if (res != null && res instanceof IInstallerService) {
                return (IInstallerService) res;
            } else {
                return new IInstallerService.Stub.Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-defined codes carry the token; system codes such as INTERFACE_TRANSACTION
            // are handled without this check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Throws if the parcel's token is not DESCRIPTOR, so parcels written for another
                // interface are rejected.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_registerCallback: {
                    IInstallerServiceCallback _arg0;
                    // The callback arrives as a binder and becomes a local object or proxy; a null
                    // binder gives a null callback.
                    _arg0 = IInstallerServiceCallback.Stub.asInterface(data.readStrongBinder());

                    this.registerCallback(_arg0);
                    // Writes the no-exception header that the proxy's readException expects to
                    // find.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterCallback: {
                    IInstallerServiceCallback _arg0;
                    _arg0 = IInstallerServiceCallback.Stub.asInterface(data.readStrongBinder());

                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }

                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Internal proxy
         */
        private static class Proxy implements IInstallerService {

            /**
             * Binder of the remote service, which every proxied call goes through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallback(IInstallerServiceCallback callback)
                    throws RemoteException {

                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The token must be written first because Stub.onTransact checks it before
                    // reading any arguments.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    // Flag 0 makes the call synchronous, so it blocks until the service replies.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    // Rethrows on this side any exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IInstallerServiceCallback callback)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same parcel layout as registerCallback; only the transaction code differs.
                    data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Default implementation that does nothing.
     */
    class Default implements IInstallerService {

        @Override
        public IBinder asBinder() {
            // Returns null because Default is not backed by any binder.
            return null;
        }

        @Override
        public void registerCallback(IInstallerServiceCallback callback) throws RemoteException {
        }

        @Override
        public void unregisterCallback(IInstallerServiceCallback callback) throws RemoteException {
        }
    }

    /**
     * Registers callback
     * @param callback
     * @throws RemoteException
     */
    public void registerCallback(IInstallerServiceCallback callback) throws RemoteException;

    /**
     * Unregisters callback
     * @param callback
     * @throws RemoteException
     */
    public void unregisterCallback(IInstallerServiceCallback callback) throws RemoteException;


}
