package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * The terminal's local serial port, reached through the master controller. A request is the GBK
 * device name, then the call's own fields; a reply is a status int (a byte count for read and
 * write), then an optional payload.
 */
public class SerialPort {
    private static final int REQ_OPEN = 4353;
    private static final int REQ_INIT = 4354;
    private static final int REQ_CLOSE = 4355;
    private static final int REQ_READ = 4356;
    private static final int REQ_WRITE = 4357;
    private static final int REQ_IS_BUFFER_EMPTY = 4358;
    private static final int REQ_CLEAR_INPUT = 4359;

    /** Returned when the request could not be made or got no reply. */
    private static final int ERROR_REQUEST = -1;

    static final Logger logger = Logger.getLogger(SerialPort.class);

    private final String deviceName;

    public SerialPort(String deviceName) {
        this.deviceName = deviceName;
    }

    public int open() {
        return new RemoteInvoker().invoke(REQ_OPEN);
    }

    public int init(final int bps, final int par, final int dbs) {
        return new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeInt(bps);
                data.writeInt(par);
                data.writeInt(dbs);
            }
        }.invoke(REQ_INIT);
    }

    public int close() {
        return new RemoteInvoker().invoke(REQ_CLOSE);
    }

    public int read(byte[] buffer, int timeout) {
        return read(buffer, 0, buffer.length, timeout);
    }

    /**
     * Reads at most len bytes into buf from off, waiting up to timeout milliseconds for data.
     * Returns the count read, 0 when none came in time, negative on failure.
     */
    public int read(final byte[] buf, final int off, final int len, final int timeout) {
        return new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeInt(len);
                data.writeInt(timeout);
            }

            protected int onResponse(int status, Parcel reply) {
                if (status <= 0) {
                    return status;
                }
                byte[] got = reply.createByteArray();
                int count = Math.min(Math.min(status, len), got == null ? 0 : got.length);
                System.arraycopy(got, 0, buf, off, count);
                return count;
            }
        }.invoke(REQ_READ);
    }

    /** Returns the count written, negative on failure. */
    public int write(final byte[] buffer, final int timeout) {
        return new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeByteArray(buffer);
                data.writeInt(timeout);
            }
        }.invoke(REQ_WRITE);
    }

    /**
     * input selects the receive buffer (true) or the transmit buffer (false). A failed query
     * reports the buffer as empty, since nothing can be read from it.
     */
    public boolean isBufferEmpty(final boolean input) {
        final boolean[] empty = {true};
        new RemoteInvoker() {
            protected void onRequest(Parcel data) {
                data.writeInt(input ? 1 : 0);
            }

            protected int onResponse(int status, Parcel reply) {
                if (status == 0) {
                    empty[0] = reply.readInt() != 0;
                }
                return status;
            }
        }.invoke(REQ_IS_BUFFER_EMPTY);
        return empty[0];
    }

    public int clearInputBuffer() {
        return new RemoteInvoker().invoke(REQ_CLEAR_INPUT);
    }

    private class RemoteInvoker {
        final int invoke(int requestCode) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeByteArray(StringUtil.getGBK(deviceName));
                onRequest(data);
                MasterController ctl = MasterController.getInstance();
                ctl.request(ctl.getDefaultAppName(), requestCode, data, reply);
                if (reply.dataAvail() == 0) {
                    logger.error("serial port request " + requestCode + " got no reply");
                    return ERROR_REQUEST;
                }
                return onResponse(reply.readInt(), reply);
            } catch (RequestException e) {
                logger.error("serial port request " + requestCode + " failed: " + e);
                return ERROR_REQUEST;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        protected void onRequest(Parcel data) {
        }

        protected int onResponse(int status, Parcel reply) {
            return status;
        }
    }
}
