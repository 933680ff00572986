// Stand-in for the terminal service's flash light requests (5377-5378).
package terminal;

import android.os.Parcel;

/**
 * Stand-in for the terminal's flash light: request 5377 switches it (state 1 on, 2 off), 5378
 * sets its brightness, which the light takes from 0 to 255.
 */
public class FlashLightModule implements TerminalService.Module {
    static final int ERROR_PARAM = 139;
    private boolean on;
    private int brightness = 255;

    @Override
    public boolean handle(String packageName, int code, Parcel data, Parcel reply) {
        int value;
        switch (code) {
            case 5377:
                value = data.readInt();
                if (value != 1 && value != 2) {
                    reply.writeInt(ERROR_PARAM);
                    return true;
                }
                on = value == 1;
                break;
            case 5378:
                value = data.readInt();
                if (value < 0 || value > 255) {
                    reply.writeInt(ERROR_PARAM);
                    return true;
                }
                brightness = value;
                break;
            default:
                return false;
        }
        reply.writeInt(0);
        return true;
    }

    public boolean isOn() {
        return on;
    }

    public int getBrightness() {
        return brightness;
    }
}
