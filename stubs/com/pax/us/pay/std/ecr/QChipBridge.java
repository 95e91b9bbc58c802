// Stand-in for com.pax.us.pay.std.ecr.QChipBridge, the binder interface of the terminal maker's payment app that
// starts and stops detect-anytime (QChip) sessions. The maker's AIDL file is not served by any
// registry; this is the shape an AIDL compiler gives it, with only the members the library calls.
package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface QChipBridge extends IInterface {
    String doQChip(QChipListener listener, String request) throws RemoteException;

    void stopQChip(String request) throws RemoteException;

    abstract class Stub extends Binder implements QChipBridge {
        private static final String DESCRIPTOR = "com.pax.us.pay.std.ecr.QChipBridge";
        static final int TRANSACTION_doQChip = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopQChip = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static QChipBridge asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof QChipBridge) {
                return (QChipBridge) local;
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
            if (code == TRANSACTION_doQChip) {
                data.enforceInterface(DESCRIPTOR);
                QChipListener listener = QChipListener.Stub.asInterface(data.readStrongBinder());
                String result = doQChip(listener, data.readString());
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            if (code == TRANSACTION_stopQChip) {
                data.enforceInterface(DESCRIPTOR);
                stopQChip(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements QChipBridge {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String doQChip(QChipListener listener, String request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener == null ? null : listener.asBinder());
                    data.writeString(request);
                    remote.transact(TRANSACTION_doQChip, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopQChip(String request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(request);
                    remote.transact(TRANSACTION_stopQChip, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
