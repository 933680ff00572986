// Stands in for the terminal service's signature pad requests (4097-4108) and its sign event
// (2305); sign and cancel do the customer's part on the pad.
package terminal;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class SignPadModule implements TerminalService.Module {
    private static final int EVENT_SIGN = 2305;
    private static final int CMD_WRITE_DONE = 1;
    private static final int EM_ERROR = 1;
    private static final int EM_CANCEL = 50;
    private static final int EM_DEVICE_USED = 137;
    private static final int EM_TIMEOUT = 138;
    private static final int EM_ERRPARAM = 139;
    private static final int EM_ERRHANDLE = 140;
    private static final int TYPE_BMP = 0;
    private static final int TYPE_PBM = 1;

    private static class Pad {
        boolean open;
        /** The package of the pending session, or null; its timeout task, if it has one. */
        String sessionPackage;
        TimerTask timeout;
        /** Sessions started so far, and the session number and bytes of the last signature. */
        int sessions;
        int signedSession;
        byte[] signed;
        final int[] params = new int[8];
    }

    private final TerminalService service;
    private static final Timer TIMER = new Timer("sign pad timeout", true);

    private final Map<String, Pad> pads = new HashMap<String, Pad>();

    public SignPadModule(TerminalService service) {
        this.service = service;
    }

    private synchronized Pad pad(String deviceName) {
        Pad pad = pads.get(deviceName);
        if (pad == null) {
            pad = new Pad();
            pads.put(deviceName, pad);
        }
        return pad;
    }

    /** The customer signs the pending session with these bytes. */
    public void sign(String deviceName, byte[] strokes) {
        Pad pad = pad(deviceName);
        String pkg;
        synchronized (this) {
            pkg = endSession(pad);
            if (pkg != null) {
                pad.signedSession = pad.sessions;
                pad.signed = strokes.clone();
            }
        }
        notifyEnd(pkg, deviceName, 0);
    }

    /** The customer cancels the pending session. */
    public void cancel(String deviceName) {
        String pkg;
        synchronized (this) {
            pkg = endSession(pad(deviceName));
        }
        notifyEnd(pkg, deviceName, EM_CANCEL);
    }

    /** Ends the pending session, if any, and gives its package. */
    private String endSession(Pad pad) {
        String pkg = pad.sessionPackage;
        pad.sessionPackage = null;
        if (pad.timeout != null) {
            pad.timeout.cancel();
            pad.timeout = null;
        }
        return pkg;
    }

    /** Sends the write-done event with the state; nothing when no session was pending. */
    private void notifyEnd(String pkg, String deviceName, int state) {
        if (pkg != null) {
            Parcel event = Parcel.obtain();
            event.writeInt(0);
            event.writeString(deviceName);
            event.writeInt(CMD_WRITE_DONE);
            event.writeInt(state);
            service.sendEvent(pkg, EVENT_SIGN, event);
            event.recycle();
        }
    }

    @Override
    public boolean handle(String pkg, int code, Parcel data, Parcel reply) {
        switch (code) {
            case 4104:
                compress(data.createByteArray(), reply);
                return true;
            case 4105:
                decompress(data.createByteArray(), data.readInt(), reply);
                return true;
            case 4106:
                toPrinter(data.createByteArray(), reply);
                return true;
            case 4099:
                start(pkg, data);
                return true;
            default:
                if (code < 4097 || code > 4108 || code == 4107) {
                    return false;
                }
        }
        String name = StringUtil.fromGBK(data.createByteArray());
        Pad pad = pad(name);
        synchronized (this) {
            if (code == 4097) {
                pad.open = true;
                reply.writeInt(0);
                return true;
            }
            if (!pad.open) {
                reply.writeInt(EM_ERRHANDLE);
                return true;
            }
            switch (code) {
                case 4098:
                    endSession(pad);
                    pad.open = false;
                    reply.writeInt(0);
                    break;
                case 4100:
                case 4108:
                    endSession(pad);
                    reply.writeInt(0);
                    break;
                case 4101:
                case 4102:
                    int cmd = data.readInt();
                    if (cmd < 1 || cmd > 7) {
                        reply.writeInt(EM_ERRPARAM);
                    } else if (code == 4101) {
                        pad.params[cmd] = data.readInt();
                        reply.writeInt(0);
                    } else {
                        reply.writeInt(0);
                        reply.writeInt(pad.params[cmd]);
                    }
                    break;
                default: // 4103
                    if (pad.signed == null) {
                        reply.writeInt(EM_ERROR);
                    } else {
                        reply.writeInt(0);
                        reply.writeInt(pad.signedSession);
                        reply.writeByteArray(pad.signed);
                    }
                    break;
            }
        }
        return true;
    }

    /** Starts a session that ends when the customer signs or cancels, or after timeout seconds (0: none). */
    private void start(String pkg, Parcel data) {
        final String name = StringUtil.fromGBK(data.createByteArray());
        data.createByteArray(); // the special code, shown on the pad
        int seconds = data.readInt();
        final Pad pad = pad(name);
        int status = 0;
        synchronized (this) {
            if (!pad.open) {
                status = EM_ERRHANDLE;
            } else if (pad.sessionPackage != null) {
                status = EM_DEVICE_USED;
            } else {
                pad.sessionPackage = pkg;
                pad.sessions++;
                if (seconds > 0) {
                    pad.timeout = new TimerTask() {
                        @Override
                        public void run() {
                            String owner;
                            synchronized (SignPadModule.this) {
                                owner = pad.timeout == this ? endSession(pad) : null;
                            }
                            notifyEnd(owner, name, EM_TIMEOUT);
                        }
                    };
                    TIMER.schedule(pad.timeout, seconds * 1000L);
                }
            }
        }
        if (status != 0) {
            Parcel event = Parcel.obtain();
            event.writeInt(status);
            event.writeString(name);
            service.sendEvent(pkg, EVENT_SIGN, event);
            event.recycle();
        }
    }

    /** The image type by its signature: "BM" for BMP, "P" and a digit for PBM; else -1. */
    private static int imageType(byte[] image) {
        if (image.length >= 2 && image[0] == 'B' && image[1] == 'M') {
            return TYPE_BMP;
        }
        if (image.length >= 2 && image[0] == 'P' && (image[1] == '1' || image[1] == '4')) {
            return TYPE_PBM;
        }
        return -1;
    }

    /** Compresses (lossless, deflate) a BMP or PBM image; the reply gives its type and the data. */
    private static void compress(byte[] raw, Parcel reply) {
        int type = raw == null ? -1 : imageType(raw);
        if (type < 0) {
            reply.writeInt(EM_ERRPARAM);
            return;
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        reply.writeInt(0);
        reply.writeInt(type);
        reply.writeByteArray(out.toByteArray());
    }

    /** Restores the image; it must be of the asked type. */
    private static void decompress(byte[] comp, int type, Parcel reply) {
        Inflater inflater = new Inflater();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            inflater.setInput(comp == null ? new byte[0] : comp);
            byte[] chunk = new byte[1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated");
                }
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            reply.writeInt(EM_ERRPARAM);
            return;
        } finally {
            inflater.end();
        }
        byte[] image = out.toByteArray();
        if (imageType(image) != type) {
            reply.writeInt(EM_ERRPARAM);
            return;
        }
        reply.writeInt(0);
        reply.writeByteArray(image);
    }

    /**
     * Turns a 1-bit BMP into printer raster data: GS v 0, width in bytes and height (each 2 bytes,
     * little-endian), then the rows top down, 8 pixels a byte, most significant bit first, 1 for a
     * dark pixel (by the palette entry's brightness).
     */
    private static void toPrinter(byte[] bmp, Parcel reply) {
        if (bmp == null || bmp.length < 62 || imageType(bmp) != TYPE_BMP || le(bmp, 28, 2) != 1) {
            reply.writeInt(EM_ERRPARAM);
            return;
        }
        int offset = le(bmp, 10, 4);
        int width = le(bmp, 18, 4);
        int height = le(bmp, 22, 4);
        boolean bottomUp = height > 0;
        height = Math.abs(height);
        int stride = (width + 31) / 32 * 4;
        int rowBytes = (width + 7) / 8;
        int paletteAt = 14 + le(bmp, 14, 4);
        boolean[] dark = new boolean[2];
        for (int i = 0; i < 2; i++) {
            int p = paletteAt + 4 * i; // blue, green, red, reserved
            int luma = (bmp[p] & 0xFF) * 114 + (bmp[p + 1] & 0xFF) * 587 + (bmp[p + 2] & 0xFF) * 299;
            dark[i] = luma < 128 * 1000;
        }
        if (width <= 0 || offset + stride * height > bmp.length) {
            reply.writeInt(EM_ERRPARAM);
            return;
        }
        byte[] out = new byte[8 + rowBytes * height];
        out[0] = 0x1D;
        out[1] = 'v';
        out[2] = '0';
        out[4] = (byte) rowBytes;
        out[5] = (byte) (rowBytes >> 8);
        out[6] = (byte) height;
        out[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            int src = offset + stride * (bottomUp ? height - 1 - y : y);
            for (int x = 0; x < width; x++) {
                int index = (bmp[src + x / 8] >> (7 - x % 8)) & 1;
                if (dark[index]) {
                    out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        reply.writeInt(0);
        reply.writeByteArray(out);
    }

    private static int le(byte[] b, int at, int size) {
        int v = 0;
        for (int i = size - 1; i >= 0; i--) {
            v = (v << 8) | (b[at + i] & 0xFF);
        }
        return v;
    }
}
