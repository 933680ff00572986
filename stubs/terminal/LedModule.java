// Stand-in for the terminal service's LED requests (5889-5892).
package terminal;

import android.os.Parcel;

/**
 * Stand-in for the terminal's LEDs: 5889 answers status 0 then the physical-LED support flag;
 * 5890 to 5892 store the physical, simulated and simulated-colour flags.
 */
public class LedModule implements TerminalService.Module {
    private final boolean[] flags = new boolean[3];

    @Override
    public boolean handle(String packageName, int code, Parcel data, Parcel reply) {
        if (code == 5889) {
            reply.writeInt(0);
            // this terminal has physical LEDs
            reply.writeInt(1);
        } else if (code >= 5890 && code <= 5892) {
            flags[code - 5890] = data.readInt() != 0;
            reply.writeInt(0);
        } else {
            return false;
        }
        return true;
    }

    public boolean isPhysicalLedEnabled() {
        return flags[0];
    }

    public boolean isSimulatedLedEnabled() {
        return flags[1];
    }

    public boolean isSimulatedLedColorful() {
        return flags[2];
    }
}
