package com.landicorp.android.eptapi.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The terminal service's interface. A request carries the calling package, a request code and the
 * bytes the caller wrote; the answer is the reply's bytes. Events come back through the one
 * callback the controller registers.
 */
public interface IMasterController extends IInterface {
    byte[] request(String packageName, int code, byte[] data) throws RemoteException;

    void registerCallback(EventCallback callback) throws RemoteException;

    interface EventCallback {
        void onEvent(String packageName, int eventId, byte[] data);
    }

    abstract class Stub extends Binder implements IMasterController {
        private static final String DESCRIPTOR = IMasterController.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMasterController asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMasterController ? (IMasterController) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
