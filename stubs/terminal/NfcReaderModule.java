// Stands in for the terminal service's contactless card reader requests (3841-3848) and its
// card poll event (2049); presentCard does the customer's part.
package terminal;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class NfcReaderModule implements TerminalService.Module {
    private static final int OPEN_MODE = 8;
    private static final int EVENT_POLL = 2049;
    private static final int ERROR_PARAM = 139;
    private static final int ERROR_HANDLE = 140;
    private static final int ERROR_NOCARD = 165;
    private static final int LED_COUNT = 4;

    private static class Reader {
        boolean open;
        /** The package whose poll is pending, or null. */
        String pollPackage;
        byte[] cardUid;
        final boolean[] leds = new boolean[LED_COUNT];
    }

    private final TerminalService service;
    private final Map<String, Reader> readers = new HashMap<String, Reader>();

    public NfcReaderModule(TerminalService service) {
        this.service = service;
    }

    private synchronized Reader reader(String deviceName) {
        Reader reader = readers.get(deviceName);
        if (reader == null) {
            reader = new Reader();
            readers.put(deviceName, reader);
        }
        return reader;
    }

    /** A card with this UID enters the field of the named reader; a pending poll is answered. */
    public void presentCard(String deviceName, byte[] uid) {
        Reader reader = reader(deviceName);
        synchronized (this) {
            reader.cardUid = uid.clone();
        }
        answerPoll(deviceName, reader);
    }

    public synchronized boolean isLedOn(String deviceName, int led) {
        return reader(deviceName).leds[led];
    }

    /** Sends the poll event outside the lock, since a listener may poll again from it. */
    private void answerPoll(String deviceName, Reader reader) {
        String pkg;
        synchronized (this) {
            if (reader.cardUid == null || reader.pollPackage == null) {
                return;
            }
            pkg = reader.pollPackage;
            reader.pollPackage = null;
        }
        Parcel event = Parcel.obtain();
        event.writeInt(0);
        event.writeString(deviceName);
        service.sendEvent(pkg, EVENT_POLL, event);
        event.recycle();
    }

    @Override
    public boolean handle(String pkg, int code, Parcel data, Parcel reply) {
        if (code < 3841 || code > 3848 || code == 3843) {
            return false;
        }
        String name = StringUtil.fromGBK(data.createByteArray());
        Reader reader = reader(name);
        if (code == 3844) {
            poll(pkg, name, reader);
            return true;
        }
        synchronized (this) {
            if (code == 3841) {
                reader.open = data.readInt() == OPEN_MODE;
                reply.writeInt(reader.open ? 0 : ERROR_PARAM);
                return true;
            }
            if (!reader.open) {
                reply.writeInt(ERROR_HANDLE);
                return true;
            }
            switch (code) {
                case 3842:
                    reader.open = false;
                    reader.pollPackage = null;
                    reply.writeInt(0);
                    break;
                case 3845:
                    reader.pollPackage = null;
                    reply.writeInt(0);
                    break;
                case 3846:
                    if (reader.cardUid == null) {
                        reply.writeInt(ERROR_NOCARD);
                    } else {
                        reply.writeInt(0);
                        // A real contactless reader sends this command to the card in its field
                        // and returns the card's own reply, whereas this stub builds the reply
                        // itself with answer(), so the response never depends on any card.
                        reply.writeByteArray(answer(data.createByteArray()));
                    }
                    break;
                case 3847:
                    if (reader.cardUid == null) {
                        reply.writeInt(ERROR_NOCARD);
                    } else {
                        reply.writeInt(0);
                        reply.writeByteArray(reader.cardUid);
                    }
                    break;
                default: // 3848
                    int led = data.readInt();
                    int on = data.readInt();
                    if (led < 0 || led >= LED_COUNT) {
                        reply.writeInt(ERROR_PARAM);
                    } else {
                        reader.leds[led] = on != 0;
                        reply.writeInt(0);
                    }
                    break;
            }
        }
        return true;
    }

    /** A poll is answered at once when a card is there, else when one is presented. */
    private void poll(String pkg, String name, Reader reader) {
        int status = 0;
        synchronized (this) {
            if (!reader.open) {
                status = ERROR_HANDLE;
            } else {
                reader.pollPackage = pkg;
            }
        }
        if (status != 0) {
            Parcel event = Parcel.obtain();
            event.writeInt(status);
            service.sendEvent(pkg, EVENT_POLL, event);
            event.recycle();
        } else {
            answerPoll(name, reader);
        }
    }

    /**
     * The card's answer to a command APDU (CLA INS P1 P2 [Lc data] [Le]): the command's data field
     * echoed, then status 90 00; a command too short to parse gets 67 00 (wrong length).
     */
    private static byte[] answer(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return new byte[] {0x67, 0x00};
        }
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length > 5 && 5 + lc > apdu.length) {
            return new byte[] {0x67, 0x00};
        }
        byte[] out = new byte[lc + 2];
        System.arraycopy(apdu, 5, out, 0, lc);
        out[lc] = (byte) 0x90;
        out[lc + 1] = 0x00;
        return out;
    }
}
