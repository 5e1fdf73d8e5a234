/*
 * Defines a Binder interface with two one-way callbacks, onResult and onReturnString. Stub is the
 * receiving side: onTransact reads the arguments in the order Proxy wrote them and calls the
 * implementation. Proxy is the sending side: it writes the arguments into a Parcel and transacts
 * with FLAG_ONEWAY, so the caller does not wait and no reply is read. asInterface returns the
 * local object when the binder is in the same process and a Proxy otherwise. Default is a no-op
 * implementation.
 */
package com.galvedex.printer;

import android.os.IBinder;
import android.os.RemoteException;

public interface IWirelessPrintResult extends android.os.IInterface {
    public abstract class Stub extends android.os.Binder implements IWirelessPrintResult {
        private static final java.lang.String DESCRIPTOR = "com.galvedex.printer.IWirelessPrintResult";
        /**
         * Stub and Proxy must use the same transaction codes; a new method needs the next unused
         * number.
         */
        static final int TRANSACTION_onResult = 1;
        static final int TRANSACTION_onReturnString = 2;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.galvedex.printer.IWirelessPrintResult interface,
         * generating a proxy if needed.
         */
        public static IWirelessPrintResult asInterface(android.os.IBinder obj) {
            // A null binder gives a null interface.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the object itself when the binder lives in this process,
            // so calls skip marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IWirelessPrintResult))) {
                return ((IWirelessPrintResult) iin);
            }
            return new IWirelessPrintResult.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // This answers the standard descriptor query with the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onResult: {
                    // This checks the token written by writeInterfaceToken; a mismatch throws
                    // SecurityException.
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // The int is read first and then the string, matching the order Proxy.onResult
                    // writes them.
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.onResult(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onReturnString: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onReturnString(_arg0);
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.galvedex.printer.IWirelessPrintResult {
            /**
             * This is the fallback used when a transact call fails; setDefaultImpl assigns it.
             */
            public static com.galvedex.printer.IWirelessPrintResult sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResult(int resultCode, java.lang.String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(resultCode);
                    _data.writeString(message);
                    // The reply Parcel is null because the call is one-way. If transact reports
                    // failure and a default implementation is registered, the call goes to it
                    // instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onResult, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onResult(resultCode, message);
                        return;
                    }
                }
                finally {
                    // Recycling in finally returns the Parcel to the pool even if transact throws.
                    _data.recycle();
                }
            }

            @Override
            public void onReturnString(java.lang.String result) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(result);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onReturnString, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onReturnString(result);
                        return;
                    }
                }
                finally {
                    _data.recycle();
                }
            }
        }

        /**
         * A second call throws once an implementation is set, even with null. With none set, a
         * null argument returns false and a non-null one is stored, returning true.
         */
        public static boolean setDefaultImpl(com.galvedex.printer.IWirelessPrintResult impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.galvedex.printer.IWirelessPrintResult getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public void onResult(int resultCode, java.lang.String message) throws android.os.RemoteException;

    public void onReturnString(java.lang.String result) throws android.os.RemoteException;

    /**
     * Every callback does nothing, and asBinder returns null.
     */
    class Default implements IWirelessPrintResult {
        @Override
        public void onResult(int resultCode, String message) throws RemoteException {

        }

        @Override
        public void onReturnString(String result) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
