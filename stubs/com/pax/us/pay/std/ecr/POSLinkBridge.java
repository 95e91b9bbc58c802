// Stand-in for com.pax.us.pay.std.ecr.POSLinkBridge, the binder interface of the terminal maker's payment app
// (BroadPOS) that the library calls for the "AIDL" comm type. The maker's AIDL file is not served by
// any registry; this is the shape an AIDL compiler gives it (Stub, asInterface, Proxy), with only the
// members the library calls.
package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface POSLinkBridge extends IInterface {
    String doTrans(String request) throws RemoteException;

    String sendMsg(String message) throws RemoteException;

    abstract class Stub extends Binder implements POSLinkBridge {
        private static final String DESCRIPTOR = "com.pax.us.pay.std.ecr.POSLinkBridge";
        static final int TRANSACTION_doTrans = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendMsg = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static POSLinkBridge asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof POSLinkBridge) {
                return (POSLinkBridge) local;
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
            if (code == TRANSACTION_doTrans || code == TRANSACTION_sendMsg) {
                data.enforceInterface(DESCRIPTOR);
                String arg = data.readString();
                String result = code == TRANSACTION_doTrans ? doTrans(arg) : sendMsg(arg);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements POSLinkBridge {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String doTrans(String request) throws RemoteException {
                return call(TRANSACTION_doTrans, request);
            }

            @Override
            public String sendMsg(String message) throws RemoteException {
                return call(TRANSACTION_sendMsg, message);
            }

            private String call(int code, String arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
