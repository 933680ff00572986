package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BooleanBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.FlashLightModule;
import terminal.LedModule;
import terminal.StandIns;
import terminal.TerminalService;

@RunWith(RobolectricTestRunner.class)
public class LightAndLedTest {
    private TerminalService service;

    @Before
    public void setUp() {
        // Keeps the installed service so tests can fetch its modules and inspect their state.
        service = StandIns.install();
    }

    @Test
    public void flashLightOnBrightnessOff() {
        FlashLight light = FlashLight.getInstance();
        FlashLightModule module = service.module(FlashLightModule.class);
        assertEquals(FlashLight.ERROR_NONE, light.open());
        assertTrue(module.isOn());
        assertEquals(FlashLight.ERROR_NONE, light.setBrightness(128));
        assertEquals(128, module.getBrightness());
        // 256 is rejected with ERROR_PARAM and the module still reports 128, while 128 itself was
        // accepted.
        assertEquals(FlashLight.ERROR_PARAM, light.setBrightness(256));
        assertEquals(128, module.getBrightness());
        assertEquals(FlashLight.ERROR_NONE, light.close());
        assertFalse(module.isOn());
    }

    @Test
    public void flashLightWithoutServiceIsError() {
        // With the master controller service unavailable, open must return ERROR_ERROR rather than
        // throw.
        org.robolectric.shadows.ShadowServiceManager.setServiceAvailability(MasterController.SERVICE_NAME, false);
        assertEquals(FlashLight.ERROR_ERROR, FlashLight.getInstance().open());
    }

    @Test
    public void ledSupportAndSettings() throws Exception {
        LedManager leds = LedManager.getInstance();
        LedModule module = service.module(LedModule.class);
        BooleanBuffer supported = new BooleanBuffer();
        assertEquals(LedManager.ERROR_NONE, leds.isSupportPhysicalLed(supported));
        assertTrue(supported.getData());
        // These three setters return a plain 0 on success, not a named error constant. The
        // module's flags confirm that each value arrived.
        assertEquals(0, leds.setPhyicalLedEnabled(true));
        assertEquals(0, leds.setSimulateLedEnabled(false));
        assertEquals(0, leds.setSimulateLedColor(true));
        assertTrue(module.isPhysicalLedEnabled());
        assertFalse(module.isSimulatedLedEnabled());
        assertTrue(module.isSimulatedLedColorful());
    }
}
