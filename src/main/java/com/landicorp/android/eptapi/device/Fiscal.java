/*
 * Sends commands to a named fiscal device through MasterController and keeps one cached object per
 * pair of package name and device name. Each public operation builds an anonymous RemoteInvoker.
 * Its invoke writes the device name as GBK bytes, lets onRequest append the operation's arguments
 * and sends the request under the object's package name. It then reads a status int and lets
 * onResponse read any payload. Callers get that status to compare with the ERROR_ constants, or
 * ERROR_FAIL when the request fails.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Fiscal {
    private static final String DEFAULT_DEVICE_NAME = "fiscal";

    public static final int ERROR_NONE = 0;
    public static final int ERROR_FAIL = 1;
    public static final int ERROR_MEMORY_OUT = 12;
    public static final int ERROR_CONNECT_FAILED = 107;
    public static final int ERROR_CONNECT_TIMEOUT = 110;
    public static final int ERROR_NOTPERMIT = 134;
    public static final int ERROR_ERRPARAM = 139;
    public static final int ERROR_ERRHANDLE = 140;
    public static final int ERROR_DEVICE_DISABLE = 141;
    public static final int ERROR_POWER_FAILED = 144;
    public static final int ERROR_NO_POWER = 145;

    static final Logger logger = Logger.getLogger(Fiscal.class);

    /**
     * Keys come from DeviceKeys.createKey(packageName, deviceName). Check-then-put and
     * scan-and-remove both hold this map's monitor, so each runs as one step.
     */
    private static Map<String, Fiscal> sInstances = new ConcurrentHashMap();
    private String deviceName;
    private String packageName;
    private MasterController mMCtl;

    /**
     * packageName is filled in by getInstance after construction.
     */
    private Fiscal(String deviceName) {
        this.mMCtl = MasterController.getInstance();
        this.deviceName = deviceName;
    }

    private Fiscal() {
        this(DEFAULT_DEVICE_NAME);
    }

    public static Fiscal getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static Fiscal getInstance(String packageName) {
        return getInstance(packageName, DEFAULT_DEVICE_NAME);
    }

    /**
     * Both names must be non-empty. Lookup and creation both happen under the map's lock, so
     * concurrent calls for one pair share one object. For example, two calls with the same package
     * and device name return one instance, while changing only the device name gives a second one.
     */
    public static Fiscal getInstance(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        synchronized (sInstances) {
            String key = DeviceKeys.createKey(packageName, deviceName);
            Fiscal device;
            if (sInstances.containsKey(key)) {
                device = sInstances.get(key);
            } else {
                device = new Fiscal(deviceName);
                device.packageName = packageName;
                sInstances.put(key, device);
            }

            return device;
        }
    }

    /**
     * Drops every cached device whose key DeviceKeys matches to packageName, whatever its device
     * name. Removing through the map while walking its key set is allowed, because
     * ConcurrentHashMap iterators do not fail on concurrent change.
     */
    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            Iterator<String> iterator = sInstances.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    sInstances.remove(key);
                }
            }

        }
    }

    public int openDevice(final int mode) {
        return (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeInt(mode);
            }
        }).invoke(4609);
    }

    public int closeDevice() {
        return (new RemoteInvoker() {
        }).invoke(4610);
    }

    /**
     * readBuffer gets the byte array that follows the status. invoke runs onResponse after any
     * status, so the buffer is set even when the status is not ERROR_NONE.
     */
    public int readData(final int readSize, final BytesBuffer readBuffer) {
        Precondition.checkNotNull(readBuffer);
        return (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeInt(readSize);
            }

            protected void onResponse(Parcel reply) {
                readBuffer.setData(reply.createByteArray());
            }
        }).invoke(4611);
    }

    public int writeData(final byte[] writeBuffer) {
        Precondition.checkNotNull(writeBuffer);
        return (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeByteArray(writeBuffer);
            }
        }).invoke(4612);
    }

    /**
     * Sends the bytes and then the read size after the device name, all in one request, and fills
     * readBuffer the same way readData does.
     */
    public int writeRead(final byte[] writeBuffer, final int readSize, final BytesBuffer readBuffer) {
        Precondition.checkNotNull(writeBuffer);
        Precondition.checkNotNull(readBuffer);
        return (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeByteArray(writeBuffer);
                data.writeInt(readSize);
            }

            protected void onResponse(Parcel reply) {
                readBuffer.setData(reply.createByteArray());
            }
        }).invoke(4613);
    }


    /**
     * powerOn and powerOff share one request code and differ only in the int argument: 1 for on, 0
     * for off.
     */
    public int powerOn() {
        return (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeInt(1);
            }
        }).invoke(4616);
    }

    public int powerOff() {
        return (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeInt(0);
            }
        }).invoke(4616);
    }

    /**
     * powerState may be null; then the state int after the status is left unread and only the
     * status is returned.
     */
    public int getPowerState(final IntegerBuffer powerState) {
        return (new RemoteInvoker() {
            protected void onResponse(Parcel reply) {
                if (powerState != null) {
                    powerState.setData(reply.readInt());
                }

            }
        }).invoke(4617);
    }

    /**
     * An inner, non-static class, so invoke can read the enclosing device's name, package and
     * controller. Subclasses override only the hooks they need.
     */
    private abstract class RemoteInvoker {
        private RemoteInvoker() {
        }

        /**
         * The data order is fixed: device name first, then onRequest's arguments. Both Parcels are
         * recycled in finally, on early returns too. onResponse runs after any status that was
         * read, so it may read a payload that follows a failure status.
         */
        public final int invoke(int requestCode) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int ret;
            try {
                data.writeByteArray(StringUtil.getGBK(Fiscal.this.deviceName));
                this.onRequest(data);
                Fiscal.this.mMCtl.request(Fiscal.this.packageName, requestCode, data, reply);
                // An empty reply is reported as ERROR_FAIL instead of being read, since
                // Parcel.readInt past the end returns 0 and would look like success.
                if (reply.dataAvail() == 0) {
                    return ERROR_FAIL;
                }

                ret = reply.readInt();
                this.onResponse(reply);
            } catch (RequestException e) {
                e.printStackTrace();
                return ERROR_FAIL;
            } finally {
                data.recycle();
                reply.recycle();
            }

            return ret;
        }

        protected void onRequest(Parcel data) {
        }

        protected void onResponse(Parcel reply) {
        }
    }
}
