/*
 * Declares a Binder interface with a single call, startPos, plus the Stub and Proxy that carry it
 * between processes. A service side extends Stub, whose onTransact unpacks incoming calls; a
 * client passes the binder it receives to asInterface, which returns the stub itself when both
 * sides share a process and a Proxy otherwise. The Proxy writes the interface token, sends
 * transaction code 1 and rethrows any exception the remote side wrote back. A static default
 * implementation, settable only once, serves calls the remote side does not handle.
 */
package com.jalridor.guard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AidLAction extends IInterface {
    void startPos() throws RemoteException;

    abstract class Stub extends Binder implements AidLAction {
        /**
         * Both sides must use this exact string: the proxy writes it as the interface token and
         * onTransact enforces it, so a mismatch makes enforceInterface throw before startPos runs.
         */
        private static final String DESCRIPTOR = "com.jalridor.guard.AidLAction";
        /**
         * The proxy and onTransact must agree on this code; any other code falls through to
         * Binder's default handling.
         */
        static final int TRANSACTION_startPos = 1;

        public Stub() {
            // Registering the descriptor here is what lets queryLocalInterface in asInterface find
            // this object for same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AidLAction asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A same-process caller gets the stub itself and calls it directly with no
                // parceling; any other binder is wrapped in a new Proxy.
                return iin != null && iin instanceof AidLAction ? (AidLAction) iin : new Proxy(obj);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_startPos:
                    // The token is checked before startPos runs, and writeNoException afterwards
                    // tells the proxy's readException that the call succeeded.
                    data.enforceInterface(DESCRIPTOR);
                    this.startPos();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static boolean setDefaultImpl(AidLAction impl) {
            // Only the first non-null implementation is kept; later calls return false and leave
            // it unchanged.
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static AidLAction getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements AidLAction {
            /**
             * Static, so one default implementation serves every proxy.
             */
            public static AidLAction sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void startPos() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The default implementation is used only when transact returns false, meaning
                    // the remote side did not handle the code; otherwise readException rethrows
                    // whatever the remote side wrote.
                    if (!this.mRemote.transact(Stub.TRANSACTION_startPos, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().startPos();
                    } else {
                        _reply.readException();
                    }

                } finally {
                    // Both pooled parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * A no-op implementation whose asBinder returns null, so it has no binder behind it.
     */
    class Default implements AidLAction {
        @Override
        public void startPos() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
