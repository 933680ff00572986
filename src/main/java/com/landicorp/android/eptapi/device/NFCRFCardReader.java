/*
 * Drives a contactless card reader, named by its device name, through MasterController, with one
 * cached object per pair of package name and device name. Synchronous operations use
 * RemoteInvoker.invoke(int): each onRequest writes the device name as GBK bytes plus its own
 * arguments, and caller buffers are filled only on success. Card polling is asynchronous.
 * startPollCard binds an OnPollCardListener to this reader, saves it through ServiceVariable under
 * the id kept in mOnPollListenerID and asks for a callback. When the event arrives, onListened
 * first clears that registration, then calls onCardPass or onFail. stopPollCard clears the
 * registration locally, then sends a stop request.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NFCRFCardReader {

    public static final int ERROR_NONE = 0;

    public static final int ERROR_FAIL = 1;

    public static final int ERROR_NOTAGERR = 2;

    public static final int ERROR_COLLERR = 20;

    public static final int ERROR_ABOLISH = 24;

    public static final int ERROR_ERRTYPE = 25;

    public static final int ERROR_TRANSERR = 162;

    public static final int ERROR_MULTIERR = 164;

    public static final int ERROR_NOCARD = 165;

    public static final int ERROR_CARDEXIST = 166;

    public static final int ERROR_CARD_TIMEOUT = 167;

    public static final int ERROR_CARDNOACT = 179;

    public static final int ERROR_PARAM = 139;


    public static final int ERROR_DEVICE_DISABLE = 141;
    /**
     * A fixed mode int that openDevice writes after the device name.
     */
    private static final int OPEN_MODE = 8;

    /**
     * setLed sends ordinal(), so reordering these constants changes which LED each value selects:
     * YELLOW is 0, BLUE 1, GREEN 2 and RED 3.
     */
    public static enum LEDID {
        YELLOW, BLUE, GREEN, RED;
    }

    static final Logger logger = Logger.getLogger(NFCRFCardReader.class);

    /**
     * Keyed by DeviceKeys.createKey(packageName, deviceName). Check-then-put and scan-and-remove
     * both hold this map's monitor.
     */
    private static Map<String, NFCRFCardReader> sInstances = new ConcurrentHashMap();
    private String deviceName;
    /**
     * The id that ServiceVariable.saveListener returned for the latest poll. startPollCard's busy
     * check and stopPollLocal look up the listener with it, and each new poll overwrites it.
     */
    private int mOnPollListenerID;
    private String packageName;
    private MasterController mMCtl;

    /**
     * packageName is set by getInstance.
     */
    private NFCRFCardReader(String deviceName) {
        this.mMCtl = MasterController.getInstance();
        this.deviceName = deviceName;
    }

    private NFCRFCardReader() {
        this("USERCARD");
    }

    public static NFCRFCardReader getInstance(String deviceName) {
        return getInstance(MasterController.getInstance().getDefaultAppName(), deviceName);
    }

    /**
     * Both names must be non-empty. Creation happens under the map's lock, so concurrent callers
     * for one pair share one object and so one poll registration.
     */
    public static NFCRFCardReader getInstance(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        synchronized (sInstances) {
            String key = DeviceKeys.createKey(packageName, deviceName);
            NFCRFCardReader device;
            if (sInstances.containsKey(key)) {
                device = sInstances.get(key);
            } else {
                device = new NFCRFCardReader(deviceName);
                device.packageName = packageName;
                sInstances.put(key, device);
            }

            return device;
        }
    }

    /**
     * For each reader of the package, its saved poll listener is also removed from
     * ServiceVariable. When an id comes back, that listener is uninstalled from the controller, so
     * no registration stays behind for a dropped reader.
     */
    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            Iterator<String> iterator = sInstances.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    NFCRFCardReader device = sInstances.remove(key);
                    if (device != null) {
                        Integer listenerID = ServiceVariable.removeListener(device.packageName, device.mOnPollListenerID);
                        if (listenerID != null) {
                            MasterController.getInstance().uninstallListener(device.packageName, listenerID.intValue());
                        }
                    }
                }
            }

        }
    }

    /**
     * true only for ERROR_NONE. The request is the device name followed by OPEN_MODE.
     */
    public boolean openDevice() {
        return ((new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(NFCRFCardReader.this.deviceName));
                data.writeInt(OPEN_MODE);
            }
        }).invoke(3841)) == ERROR_NONE;
    }

    /**
     * The status is ignored, so callers cannot tell whether closing worked.
     */
    public void closeDevice() {
        (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(NFCRFCardReader.this.deviceName));
            }
        }).invoke(3842);
    }

    /**
     * Only one poll may be pending per reader. If a listener is still saved under this reader's
     * id, the new listener gets onFail(ERROR_FAIL) and no request is sent. A listener already
     * started on another reader is rejected. Restarting on the same reader is allowed. The fields
     * are set under the listener's lock, the same lock stopSearchLocal and onDetached use to clear
     * isStarted.
     */
    public void startPollCard(NFCRFCardReader.OnPollCardListener listener) throws RequestException {
        Precondition.checkNotNull(listener);
        // A listener saved under the current id means the earlier poll has not yet been cleared by
        // onListened, stopPollCard or a failed request.
        if (null != ServiceVariable.getListener(this.packageName, this.mOnPollListenerID)) {
            logger.error("### startPollCard has not finished! ###");
            listener.onFail(ERROR_FAIL);
        } else {
            synchronized (listener) {
                if (listener.isStarted() && listener.getReader() != this) {
                    throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
                }

                listener.setReader(this);
                listener.setStarted(true);
                listener.setPackageName(this.packageName);
            }

            (new RemoteInvoker() {
                protected void onRequest(Parcel data) {
                    data.writeByteArray(StringUtil.getGBK(NFCRFCardReader.this.deviceName));
                }
            }).invoke(3844, listener);
        }
    }

    /**
     * The local registration is cleared before the stop request, so a following startPollCard
     * passes the busy check even if that request fails. The listener keeps isStarted set: it can
     * restart on this reader, but another reader's startPollCard rejects it. The stop request's
     * status is ignored.
     */
    public void stopPollCard() {
        this.stopPollLocal();
        (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(NFCRFCardReader.this.deviceName));
            }
        }).invoke(3845);
    }

    /**
     * Sends the LED ordinal and 1 or 0 for on and off; returns true only for ERROR_NONE.
     */
    public boolean setLed(final NFCRFCardReader.LEDID ledID, final boolean on) {
        Precondition.checkNotNull(ledID);
        return (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(NFCRFCardReader.this.deviceName));
                data.writeInt(ledID.ordinal());
                data.writeInt(on ? 1 : 0);
            }
        }).invoke(3848) == ERROR_NONE;
    }

    /**
     * response is replaced only when the status is ERROR_NONE and bytes follow it; otherwise it
     * keeps its old contents.
     */
    public int getCardUid(final BytesBuffer response) {
        Precondition.checkNotNull(response);
        return (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(NFCRFCardReader.this.deviceName));
            }

            protected void onResponse(Parcel reply) {
                if (response != null) {
                    response.setData(reply.createByteArray());
                }

            }
        }).invoke(3847);
    }

    /**
     * The command follows the device name. invoke turns a RequestException from the request into
     * ERROR_FAIL instead of throwing it.
     */
    public int transparent(final byte[] cmd, final BytesBuffer response) throws RequestException {
        Precondition.checkNotNull(cmd);
        Precondition.checkNotNull(response);
        return (new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(NFCRFCardReader.this.deviceName));
                data.writeByteArray(cmd);
            }

            protected void onResponse(Parcel reply) {
                if (response != null) {
                    response.setData(reply.createByteArray());
                }

            }
        }).invoke(3846);
    }

    /**
     * Unregisters the pending poll by removing the listener saved under mOnPollListenerID. It
     * uninstalls that listener from the controller only when ServiceVariable returns an id, so
     * nothing is uninstalled when removeListener returns null.
     */
    private void stopPollLocal() {
        Integer id = ServiceVariable.removeListener(this.packageName, this.mOnPollListenerID);
        if (id != null) {
            this.mMCtl.uninstallListener(this.packageName, id.intValue());
        }

    }

    /**
     * Callback for one poll. isStarted and reader record which reader it is bound to.
     * startPollCard sets them under this object's lock, and the detach paths clear isStarted under
     * the same lock. Subclasses implement onCardPass and onFail; onListened is final, so the order
     * of unregistering and then dispatching stays fixed.
     */
    public abstract static class OnPollCardListener extends RemoteListener {
        /**
         * The event id that getEventId reports.
         */
        public static final int ID = 2049;
        private boolean isStarted;
        private NFCRFCardReader reader;

        public OnPollCardListener() {
        }

        public void setStarted(boolean b) {
            this.isStarted = b;
        }

        public boolean isStarted() {
            return this.isStarted;
        }

        public OnPollCardListener(PausableHandler handler) {
            super(handler);
        }

        /**
         * Detaches from the reader before any callback runs, so onCardPass or onFail can start a
         * new poll. The event is a status int, then on success a device name. An empty or missing
         * name is accepted, and a different name is reported as onFail(ERROR_FAIL). An event with
         * no data is reported as onFail(ERROR_FAIL).
         */
        protected final void onListened(Parcel data) {
            this.stopSearchLocal();
            if (data.dataAvail() == 0) {
                NFCRFCardReader.logger.error("# OnPollCardListener | onListened | reply data error!");
                this.onFail(ERROR_FAIL);
            } else {
                int errorCode = data.readInt();
                if (errorCode != ERROR_NONE) {
                    this.onFail(errorCode);
                } else {
                    String devName = data.readString();
                    if (!TextUtils.isEmpty(devName) && !this.reader.deviceName.equals(devName)) {
                        NFCRFCardReader.logger.error("# OnPollCardListener | onListened | device name error: " + devName);
                        this.onFail(ERROR_FAIL);
                    } else {
                        this.onCardPass();
                    }
                }
            }
        }

        /**
         * Clears isStarted under the lock, then unregisters through the reader outside it.
         * startPollCard sets reader before sending the poll request, and the paths that reach here
         * follow that request.
         */
        private void stopSearchLocal() {
            NFCRFCardReader reader = this.reader;
            synchronized (this) {
                this.setStarted(false);
            }

            reader.stopPollLocal();
        }

        public final int getEventId() {
            return ID;
        }

        public abstract void onCardPass();

        public abstract void onFail(int errorCode);

        public NFCRFCardReader getReader() {
            return this.reader;
        }

        /**
         * Package-private; startPollCard sets it.
         */
        void setReader(NFCRFCardReader reader) {
            this.reader = reader;
        }

        /**
         * Only clears isStarted. The registration saved with ServiceVariable is not touched here.
         */
        public void onDetached() {
            synchronized (this) {
                this.setStarted(false);
            }
        }
    }

    /**
     * An inner class, so the hooks and both invoke forms can read the enclosing reader's name,
     * package, controller and listener id. One invoke form serves polling and the other plain
     * requests.
     */
    private abstract class RemoteInvoker {
        private RemoteInvoker() {
        }

        /**
         * Used only for polling. The listener's id is stored on the reader before the callback
         * request is sent, so startPollCard's busy check and stopPollLocal can find it. A failed
         * request detaches the listener from the reader and is reported to it as
         * onFail(ERROR_FAIL).
         */
        final void invoke(int requestCode, NFCRFCardReader.OnPollCardListener listener) {
            Parcel request = Parcel.obtain();

            try {
                this.onRequest(request);
                NFCRFCardReader.this.mOnPollListenerID = ServiceVariable.saveListener(NFCRFCardReader.this.packageName, listener);
                NFCRFCardReader.this.mMCtl.requestCallback(NFCRFCardReader.this.packageName, requestCode, request, listener);
            } catch (RequestException e) {
                e.printStackTrace();
                listener.stopSearchLocal();
                listener.onFail(ERROR_FAIL);
            } finally {
                // Only a request Parcel is needed; the result comes later through the listener's
                // onListened.
                request.recycle();
            }

        }

        /**
         * Returns the reply's first int, or ERROR_FAIL for an empty reply or a thrown
         * RequestException, and recycles both Parcels in finally on every return. For example, a
         * reply of 0 followed by a byte array runs onResponse, while a reply starting with
         * ERROR_NOCARD returns that code and leaves any payload unread.
         */
        public final int invoke(int requestCode) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int ret;
            try {
                this.onRequest(data);
                NFCRFCardReader.this.mMCtl.request(NFCRFCardReader.this.packageName, requestCode, data, reply);
                // An empty reply is reported as ERROR_FAIL rather than read, because reading past
                // the end would yield 0, which means success.
                if (reply.dataAvail() == 0) {
                    return ERROR_FAIL;
                }

                ret = reply.readInt();
                // onResponse runs only on ERROR_NONE and only when payload bytes remain. On failure
                // the caller's buffer is left unchanged.
                if (ret == ERROR_NONE) {
                    if (reply.dataAvail() > 0) {
                        this.onResponse(reply);
                    }
                }

                return ret;
            } catch (RequestException e) {
                e.printStackTrace();
                return ERROR_FAIL;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        protected void onRequest(Parcel data) {
        }

        protected void onResponse(Parcel reply) {
        }
    }
}
