/*
 * Binder IPC contract through which an installer reports results back to a client: each call
 * carries a package name and an int return code for an install or a delete. asInterface returns
 * the local object or wraps a remote binder in Proxy. Proxy writes the token, then the string,
 * then the int, and makes a blocking transact call. Stub.onTransact checks the token and reads the
 * two values back in that same order before calling the matching method. Default is a do-nothing
 * implementation whose binder is null.
 */
package com.pelnoro.systemlib.installer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInstallerServiceCallback extends IInterface {

    /**
     * This interface.
     */
    String DESCRIPTOR = "com.pelnoro.systemlib.installer.IInstallerServiceCallback";

    /**
     * Local interface
     */
    public static abstract class Stub extends Binder implements IInstallerServiceCallback {

        /**
         * Transaction code of onInstallResult
         */
        static final int TRANSACTION_onInstallResult = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Transaction code of onDeleteResult
         */
        static final int TRANSACTION_onDeleteResult = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * default constructor
         */
        public Stub() {
            // Lets queryLocalInterface return this object for same-process callers, which then
            // skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Creates instance for interface
         * @param obj Binded peer or proxy for remote peer
         * @return interface stub or regular interface proxy
         */
        public static IInstallerServiceCallback asInterface(IBinder obj) {
            IInterface res;

            // A null binder gives a null callback.
            if ((obj == null)) {
                return null;
            }

            res = obj.queryLocalInterface(DESCRIPTOR);

            // A same-process object is cast directly; anything else gets a Proxy that forwards
            // over IPC.
            if (res != null && res instanceof IInstallerServiceCallback) {
                return (IInstallerServiceCallback) res;
            } else {
                return new IInstallerServiceCallback.Stub.Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-defined codes are checked against the token; enforceInterface throws if
            // the token does not match.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_onInstallResult: {
                    String _arg0;
                    int _arg1;
                    // Reads must mirror the proxy's write order, string then int; swapping them
                    // would misread the parcel.
                    _arg0 = data.readString();

                    _arg1 = data.readInt();

                    // For a call from another process this runs on a binder thread, not on the
                    // main thread.
                    this.onInstallResult(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onDeleteResult: {
                    String _arg0;
                    int _arg1;
                    _arg0 = data.readString();

                    _arg1 = data.readInt();

                    this.onDeleteResult(_arg0, _arg1);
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
        private static class Proxy implements IInstallerServiceCallback {

            /**
             * Binder of the remote callback that each result is sent through.
             */
            private IBinder mRemote;

            /**
             * Constructor
             */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onInstallResult(String packageName, int returnCode) throws RemoteException {
                // Pooled parcels, recycled in finally even when the transaction throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The token goes first so the receiving Stub can check it before reading
                    // arguments.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null packageName is written as null and read back as null.
                    data.writeString(packageName);
                    data.writeInt(returnCode);
                    // Flag 0 makes the call synchronous, so the reporting thread waits until the
                    // callback has run.
                    mRemote.transact(Stub.TRANSACTION_onInstallResult, data, reply, 0);
                    // Rethrows here any exception the callback side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onDeleteResult(String packageName, int returnCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // Same layout as onInstallResult; only the transaction code differs, so the
                    // Stub routes the call to onDeleteResult.
                    data.writeInt(returnCode);
                    mRemote.transact(Stub.TRANSACTION_onDeleteResult, data, reply, 0);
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
    class Default implements IInstallerServiceCallback {

        @Override
        public IBinder asBinder() {
            // Returns null because Default is not backed by any binder.
            return null;
        }

        @Override
        public void onDeleteResult(String packageName, int returnCode) throws RemoteException {
        }

        @Override
        public void onInstallResult(String packageName, int returnCode) throws RemoteException {
        }
    }

    /**
     *
     * @param packageName
     * @param returnCode
     * @throws RemoteException
     */
    public void onInstallResult(String packageName, int returnCode) throws RemoteException;

    /**
     *
     * @param packageName
     * @param returnCode
     * @throws RemoteException
     */
    public void onDeleteResult(String packageName, int returnCode) throws RemoteException;


}
