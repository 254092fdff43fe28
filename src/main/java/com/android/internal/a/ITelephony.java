/*
 * Declares a binder interface with two calls, gY returning a boolean and gZ returning nothing,
 * along with its Stub and Proxy pair. A caller turns an IBinder into an ITelephony through
 * Stub.asInterface and gets a Proxy that sends each call through transact. The Proxy writes the
 * interface token into a Parcel, sends it as transaction 1 or 2, and unpacks the reply. On the
 * receiving side, Stub.onTransact checks the token, runs the local gY or gZ, and writes the reply
 * in the layout the Proxy reads. The descriptor string must be identical in the proxy, the stub
 * and asInterface.
 */
package com.android.internal.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Transaction codes 1 and 2 carry gY and gZ. Both sides must agree on these numbers and on the
 * descriptor string.
 */
public interface ITelephony extends IInterface {
    boolean gY() throws RemoteException;
    void gZ() throws RemoteException;

    // Binder stub for the "com.android.internal.telephony.ITelephony" interface
    abstract class Stub extends Binder implements ITelephony {
        // Client-side proxy that forwards calls to the remote binder
        static class Proxy implements ITelephony {
            /**
             * The binder the calls are sent through; it is also what asBinder hands back.
             */
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean gY() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token is written first because enforceInterface on the receiving side
                    // checks it before anything else is read.
                    data.writeInterfaceToken("com.android.internal.telephony.ITelephony");
                    // Flags 0 makes this a blocking two-way call, so reply is filled in before
                    // transact returns.
                    mRemote.transact(1, data, reply,0);
                    // Read the exception first so a remote failure is rethrown here rather than
                    // parsed as the result.
                    reply.readException();
                    // The boolean is sent as an int, and any non-zero value means true.
                    return reply.readInt() != 0;
                } finally {
                    // Recycled in finally so both parcels go back to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void gZ() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.ITelephony");
                    // gZ sends no arguments and gets no result, but the reply is still read so
                    // that a remote exception reaches the caller.
                    mRemote.transact(2, data, reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * A null binder gives null. A same-process binder returns its local object directly;
         * otherwise a proxy wraps it.
         */
        public static ITelephony asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.android.internal.telephony.ITelephony");
            if (iInterface != null && iInterface instanceof ITelephony) {
                return (ITelephony) iInterface;
            }
            // Any binder that yields no matching local interface gets a Proxy, so every call on it
            // goes through transact and onTransact.
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string the proxy writes
                // as its token.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.android.internal.telephony.ITelephony");
                    return true;
                case 1:
                    // enforceInterface throws a SecurityException when the token in data is not
                    // this descriptor, so gY is never run for a caller that wrote a different
                    // token.
                    data.enforceInterface("com.android.internal.telephony.ITelephony");
                    boolean result = gY();
                    // The reply is written in the order the proxy reads it: the no-exception
                    // marker, then the int.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface("com.android.internal.telephony.ITelephony");
                    gZ();
                    reply.writeNoException();
                    return true;
                default:
                    // Codes other than 1, 2 and INTERFACE_TRANSACTION go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
