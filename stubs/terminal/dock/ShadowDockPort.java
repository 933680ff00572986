// Stand-in for the terminal's native library libeptand_jni: the natives of DockPort.
package terminal.dock;

import com.landicorp.android.eptapi.dock.DockPort;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the dock serial ports of the terminal's native library (libeptand_jni): the native
 * methods of DockPort, run against one loopback port per dock and port name, whose sent bytes come
 * back as received bytes. With 7 data bits the top bit of each byte is lost on the line.
 */
@Implements(DockPort.class)
public class ShadowDockPort {
    static final int ERROR_NONE = 0;
    static final int ERROR_DEVICE_USED = 0x89;
    static final int ERROR_PARAM = 0x8B;
    static final int ERROR_STATUS = 0xA7;
    static final int ERROR_COMM = 0xB1;

    static final class Port {
        boolean open;
        int dataBits;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private static final Map<String, Port> PORTS = new HashMap<String, Port>();

    @RealObject
    private DockPort real;

    @Resetter
    public static void reset() {
        PORTS.clear();
    }

    private static synchronized Port port(String dockerName, String portName) {
        String key = dockerName + "#" + portName;
        Port port = PORTS.get(key);
        if (port == null) {
            port = new Port();
            PORTS.put(key, port);
        }
        return port;
    }

    /** The port of this DockPort, or null while it is not open. */
    private Port openPort() {
        Port port = port((String) ReflectionHelpers.getField(real, "dockerName"),
                (String) ReflectionHelpers.getField(real, "portName"));
        return port.open ? port : null;
    }

    private static boolean validLine(int baudRate, int parity, int dataLength) {
        return Arrays.asList(1, 2, 3, 4, 7, 8, 9, 10).contains(baudRate)
                && (parity == 'N' || parity == 'O' || parity == 'E')
                && (dataLength == 7 || dataLength == 8);
    }

    @Implementation
    protected int nativePortOpen(String dockerName, String portName, int baudRate, int parity, int dataLength) {
        Port port = port(dockerName, portName);
        if (!ShadowDocker.dock(dockerName).docked) {
            return ERROR_COMM;
        }
        if (port.open) {
            return ERROR_DEVICE_USED;
        }
        if (!validLine(baudRate, parity, dataLength)) {
            return ERROR_PARAM;
        }
        port.open = true;
        port.dataBits = dataLength;
        port.received.reset();
        return ERROR_NONE;
    }

    @Implementation
    protected int nativePortClose() {
        Port port = openPort();
        if (port == null) {
            return ERROR_STATUS;
        }
        port.open = false;
        return ERROR_NONE;
    }

    @Implementation
    protected int nativePortUpdateConfig(int baudRate, int parity, int dataLength) {
        Port port = openPort();
        if (port == null) {
            return ERROR_STATUS;
        }
        if (!validLine(baudRate, parity, dataLength)) {
            return ERROR_PARAM;
        }
        port.dataBits = dataLength;
        return ERROR_NONE;
    }

    @Implementation
    protected int nativePortWrite(byte[] sendData, int timeout) {
        Port port = openPort();
        if (port == null) {
            return ERROR_STATUS;
        }
        for (byte b : sendData) {
            port.received.write(port.dataBits == 7 ? b & 0x7F : b);
        }
        return ERROR_NONE;
    }

    /** Hands over up to expectedLen received bytes; none received gives an empty array. */
    @Implementation
    protected int nativePortRead(int expectedLen, BytesBuffer buffer, int timeout) {
        Port port = openPort();
        if (port == null) {
            return ERROR_STATUS;
        }
        byte[] all = port.received.toByteArray();
        int len = Math.min(expectedLen, all.length);
        buffer.setData(Arrays.copyOf(all, len));
        port.received.reset();
        port.received.write(all, len, all.length - len);
        return ERROR_NONE;
    }

    /** 1 when nothing is waiting to be read, 0 when something is. */
    @Implementation
    protected int nativePortIsBufferEmpty(IntegerBuffer empty) {
        Port port = openPort();
        if (port == null) {
            return ERROR_STATUS;
        }
        empty.setData(port.received.size() == 0 ? 1 : 0);
        return ERROR_NONE;
    }

    @Implementation
    protected int nativePortClearBuffer() {
        Port port = openPort();
        if (port == null) {
            return ERROR_STATUS;
        }
        port.received.reset();
        return ERROR_NONE;
    }
}
