package terminal.example;

import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.device.LedManager;
import com.landicorp.android.eptapi.utils.BooleanBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.StandIns;

/**
 * Uses the library as an app would, against the terminal's stand-ins, and prints each answer.
 * Run by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExample {

    @Test
    public void run() throws Exception {
        // the host's part: the terminal service is there
        StandIns.install();

        FlashLight light = FlashLight.getInstance();
        print("flash light on", light.open());
        print("brightness 128", light.setBrightness(128));
        print("flash light off", light.close());
        print("brightness 300 (out of range)", light.setBrightness(300));

        LedManager leds = LedManager.getInstance();
        BooleanBuffer supported = new BooleanBuffer();
        print("physical LED support", leds.isSupportPhysicalLed(supported));
        System.out.println("  physical LEDs supported: " + supported.getData());
        print("physical LED on", leds.setPhyicalLedEnabled(true));
        print("simulated LED on", leds.setSimulateLedEnabled(true));
        print("simulated LED colourful", leds.setSimulateLedColor(true));
    }

    private static void print(String call, int status) {
        System.out.println(call + ": status " + status);
    }
}
