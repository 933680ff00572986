/*
 * Declares a Binder interface with two calls: one lists the private KAP identifiers the caller can
 * access, and one checks a region id and KAP number for a uid. The nested Stub registers itself
 * under a descriptor string. Given a binder, Stub returns only an implementation that lives in the
 * same process and is registered under that descriptor.
 */
package com.landicorp.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * <pre>
 *     描述 : KAP访问控制服务接口（kap_access）
 * </pre>
 */
public interface IKapAccessController extends IInterface {

    abstract class Stub extends Binder implements IKapAccessController {
        private static final String DESCRIPTOR = "com.landicorp.pinpad.IKapAccessController";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * 将服务的binder转为接口，找不到本地接口时为null
         */
        public static IKapAccessController asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A remote binder has no local interface, so it falls through to null here, because no
            // proxy is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IKapAccessController) {
                return (IKapAccessController) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    KapId[] getAccessiblePrivateKapIds() throws RemoteException;

    int checkKapAccess(int regionId, int kapNum, int uid) throws RemoteException;
}
