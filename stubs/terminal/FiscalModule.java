// Stands in for the terminal service's fiscal module requests (4609-4617).
package terminal;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FiscalModule implements TerminalService.Module {
    private static final int ERROR_ERRPARAM = 139;
    private static final int ERROR_ERRHANDLE = 140;

    /** One open fiscal module: its power state and the bytes written and not yet read. */
    private static class Device {
        int power;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] take(int size) {
            byte[] all = buffer.toByteArray();
            int n = Math.min(size, all.length);
            buffer.reset();
            buffer.write(all, n, all.length - n);
            byte[] out = new byte[n];
            System.arraycopy(all, 0, out, 0, n);
            return out;
        }
    }

    private final Map<String, Device> open = new HashMap<String, Device>();

    @Override
    public synchronized boolean handle(String pkg, int code, Parcel data, Parcel reply) {
        if (code < 4609 || code > 4617 || code == 4614 || code == 4615) {
            return false;
        }
        String name = StringUtil.fromGBK(data.createByteArray());
        if (code == 4609) {
            data.readInt(); // the open mode: every mode gives the same module here
            open.put(name, new Device());
            reply.writeInt(0);
            return true;
        }
        Device device = open.get(name);
        if (device == null) {
            reply.writeInt(ERROR_ERRHANDLE);
            return true;
        }
        switch (code) {
            case 4610:
                open.remove(name);
                reply.writeInt(0);
                break;
            case 4611:
                read(device, data.readInt(), reply);
                break;
            case 4612:
                write(device, data.createByteArray());
                reply.writeInt(0);
                break;
            case 4613:
                write(device, data.createByteArray());
                read(device, data.readInt(), reply);
                break;
            case 4616:
                device.power = data.readInt();
                reply.writeInt(0);
                break;
            default: // 4617
                reply.writeInt(0);
                reply.writeInt(device.power);
                break;
        }
        return true;
    }

    private static void write(Device device, byte[] bytes) {
        if (bytes != null) {
            device.buffer.write(bytes, 0, bytes.length);
        }
    }

    private static void read(Device device, int size, Parcel reply) {
        if (size < 0) {
            reply.writeInt(ERROR_ERRPARAM);
            return;
        }
        reply.writeInt(0);
        reply.writeByteArray(device.take(size));
    }
}
