// Stands in for the terminal service's local serial port requests (4353-4359, used by
// eptapi.device.SerialPort): each named port is a loopback, what is written comes back as input.
package terminal;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SerialPortModule implements TerminalService.Module {
    private static final int ERROR_PARAM = 139;
    private static final int ERROR_HANDLE = 140;

    private static class Port {
        boolean open;
        final ByteArrayOutputStream input = new ByteArrayOutputStream();
    }

    private final Map<String, Port> ports = new HashMap<String, Port>();

    private synchronized Port port(String deviceName) {
        Port port = ports.get(deviceName);
        if (port == null) {
            port = new Port();
            ports.put(deviceName, port);
        }
        return port;
    }

    @Override
    public boolean handle(String pkg, int code, Parcel data, Parcel reply) {
        if (code < 4353 || code > 4359) {
            return false;
        }
        Port port = port(StringUtil.fromGBK(data.createByteArray()));
        synchronized (port) {
            if (code == 4353) {
                port.open = true;
                reply.writeInt(0);
                return true;
            }
            if (!port.open) {
                // read and write answer with a byte count, negative on failure
                reply.writeInt(code == 4356 || code == 4357 ? -ERROR_HANDLE : ERROR_HANDLE);
                return true;
            }
            switch (code) {
                case 4354:
                    init(data.readInt(), data.readInt(), data.readInt(), reply);
                    break;
                case 4355:
                    port.open = false;
                    port.input.reset();
                    reply.writeInt(0);
                    break;
                case 4356:
                    read(port, data.readInt(), data.readInt(), reply);
                    break;
                case 4357:
                    byte[] bytes = data.createByteArray();
                    int n = bytes == null ? 0 : bytes.length;
                    port.input.write(bytes == null ? new byte[0] : bytes, 0, n);
                    port.notifyAll();
                    reply.writeInt(n);
                    break;
                case 4358:
                    // the output side of a loopback is drained the moment it is written
                    boolean input = data.readInt() != 0;
                    reply.writeInt(0);
                    reply.writeInt(!input || port.input.size() == 0 ? 1 : 0);
                    break;
                default: // 4359
                    port.input.reset();
                    reply.writeInt(0);
                    break;
            }
        }
        return true;
    }

    /**
     * Line settings: the rate code (1-10), parity as 'E', 'O' or 'N', 7 or 8 data bits. A loopback
     * talks to itself in whatever settings it has, so they are only checked.
     */
    private static void init(int bps, int parity, int dataBits, Parcel reply) {
        if (bps < 1 || bps > 10 || "EON".indexOf(parity) < 0 || (dataBits != 7 && dataBits != 8)) {
            reply.writeInt(ERROR_PARAM);
            return;
        }
        reply.writeInt(0);
    }

    /** Waits up to timeout ms for input, then gives at most len bytes of it (none after the timeout). */
    private static void read(Port port, int len, int timeout, Parcel reply) {
        if (len < 0) {
            reply.writeInt(-ERROR_PARAM);
            return;
        }
        // real time: Robolectric's SystemClock stands still unless the test moves it
        long end = System.currentTimeMillis() + timeout;
        try {
            long left = timeout;
            while (port.input.size() == 0 && left > 0) {
                port.wait(left);
                left = end - System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] all = port.input.toByteArray();
        int n = Math.min(len, all.length);
        port.input.reset();
        port.input.write(all, n, all.length - n);
        byte[] out = new byte[n];
        System.arraycopy(all, 0, out, 0, n);
        reply.writeInt(n);
        reply.writeByteArray(out);
    }
}
