/*
 * Asks whether a physical LED exists, enables or disables the physical and simulated LEDs and sets
 * the simulated one's color mode, all through MasterController requests. One object is cached per
 * package name. Each method sends at most one int, with booleans encoded as 1 and 0, and returns
 * the status int at the front of the reply. A RequestException reaches the caller only after both
 * Parcels are recycled.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LedManager {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNSUPPORT = 141;
    static final Logger logger = Logger.getLogger(LedManager.class);
    /**
     * Keyed by package name. Compound updates hold this map's monitor.
     */
    private static Map<String, LedManager> sInstances = new ConcurrentHashMap();
    private String packageName;
    private MasterController mMCtl = MasterController.getInstance();

    private LedManager() {
    }

    public static LedManager getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * Lookup and creation are one step under the lock, so a package gets the same object until
     * removeInstance drops it.
     */
    public static LedManager getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        synchronized (sInstances) {
            LedManager ledManager;
            if (sInstances.containsKey(packageName)) {
                ledManager = sInstances.get(packageName);
            } else {
                ledManager = new LedManager();
                ledManager.packageName = packageName;
                sInstances.put(packageName, ledManager);
            }

            return ledManager;
        }
    }

    /**
     * Removes the package's object; the next getInstance builds a fresh one.
     */
    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                sInstances.remove(packageName);
            }

        }
    }

    /**
     * Unlike the other device classes, RequestException reaches the caller here. The reply is a
     * status and, only when that status is ERROR_NONE, a support flag. isSupport may be null, and
     * it is left unchanged on a nonzero status.
     */
    public int isSupportPhysicalLed(BooleanBuffer isSupport) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int ret;
        try {
            // No arguments are written, so the request Parcel stays empty.
            this.mMCtl.request(this.packageName, 5889, data, reply);
            ret = reply.readInt();
            if (ret == ERROR_NONE && isSupport != null) {
                // Any nonzero int counts as supported.
                isSupport.setData(reply.readInt() != 0);
            }
        } finally {
            data.recycle();
            reply.recycle();
        }

        return ret;
    }

    /**
     * Sends 1 to enable the physical LED or 0 to disable it, and returns the reply's status.
     */
    public int setPhyicalLedEnabled(boolean isEnable) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int ret;
        try {
            data.writeInt(isEnable ? 1 : 0);
            this.mMCtl.request(this.packageName, 5890, data, reply);
            ret = reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }

        return ret;
    }

    public int setSimulateLedEnabled(boolean isEnable) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int ret;
        try {
            data.writeInt(isEnable ? 1 : 0);
            this.mMCtl.request(this.packageName, 5891, data, reply);
            ret = reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }

        return ret;
    }

    /**
     * true sends 1 and false sends 0, on a request code of its own.
     */
    public int setSimulateLedColor(boolean isColorful) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int ret;
        try {
            data.writeInt(isColorful ? 1 : 0);
            this.mMCtl.request(this.packageName, 5892, data, reply);
            ret = reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }

        return ret;
    }
}
