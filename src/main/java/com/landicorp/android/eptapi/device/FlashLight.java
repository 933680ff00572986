/*
 * Switches a flash light on and off and sets its brightness through MasterController requests,
 * with one cached object per package name. open and close send a status int on a shared request
 * code, and setBrightness sends its value on a second code. Each returns the first int of the
 * reply, or ERROR_ERROR when the request throws.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlashLight {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_ERROR = 1;
    public static final int ERROR_PARAM = 139;
    public static final int ERROR_DEVICE_DISABLE = 141;
    private static final int STATUS_OPEN_LIGHT = 1;
    private static final int STATUS_CLOSE_LIGHT = 2;
    /**
     * Keyed by package name only, so each package has a single light object.
     */
    private static Map<String, FlashLight> INSTANCES = new ConcurrentHashMap();
    private String packageName;
    private MasterController mMctl = MasterController.getInstance();

    private FlashLight() {
    }

    public static FlashLight getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * Lookup and insertion run under the map's lock, so concurrent first calls for one package
     * create only one object.
     */
    public static FlashLight getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        synchronized (INSTANCES) {
            FlashLight device;
            if (INSTANCES.containsKey(packageName)) {
                device = INSTANCES.get(packageName);
            } else {
                device = new FlashLight();
                device.packageName = packageName;
                INSTANCES.put(packageName, device);
            }

            return device;
        }
    }

    /**
     * Drops the package's cached object; a later getInstance then creates a new one.
     */
    private static void removeInstance(String packageName) {
        synchronized (INSTANCES) {
            INSTANCES.remove(packageName);
        }
    }

    /**
     * Sends STATUS_OPEN_LIGHT on the request code that close uses with STATUS_CLOSE_LIGHT.
     */
    public int open() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInt(STATUS_OPEN_LIGHT);
            this.mMctl.request(this.packageName, 5377, data, reply);
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
            return ERROR_ERROR;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Works like open but sends STATUS_CLOSE_LIGHT. Both Parcels are recycled in finally on every
     * path.
     */
    public int close() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInt(STATUS_CLOSE_LIGHT);
            this.mMctl.request(this.packageName, 5377, data, reply);
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
            return ERROR_ERROR;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * lightness is sent as given, with no range check here, on its own request code.
     */
    public int setBrightness(int lightness) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInt(lightness);
            this.mMctl.request(this.packageName, 5378, data, reply);
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
            return ERROR_ERROR;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
