package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.landicorp.android.eptapi.service.IMasterController;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import terminal.StandIns;
import terminal.TerminalService;

@RunWith(RobolectricTestRunner.class)
public class FiscalTest {
    @Before
    public void setUp() {
        StandIns.install();
    }

    @Test
    public void openPowerWriteReadClose() {
        Fiscal fiscal = Fiscal.getInstance();
        IntegerBuffer power = new IntegerBuffer();
        BytesBuffer read = new BytesBuffer();
        assertEquals(Fiscal.ERROR_NONE, fiscal.openDevice(1));
        // another device name is another module, and it is not open
        String app = MasterController.getInstance().getDefaultAppName();
        assertEquals(Fiscal.ERROR_ERRHANDLE, Fiscal.getInstance(app, "fiscal2").powerOn());
        assertEquals(Fiscal.ERROR_NONE, fiscal.powerOn());
        assertEquals(Fiscal.ERROR_NONE, fiscal.getPowerState(power));
        assertEquals(1, power.getData());

        // The written bytes come back in order. readData takes 1 and 2; writeRead then adds 4 and
        // asks for up to 5, but only the leftover 3 and the new 4 return.
        assertEquals(Fiscal.ERROR_NONE, fiscal.writeData(new byte[] {1, 2, 3}));
        assertEquals(Fiscal.ERROR_NONE, fiscal.readData(2, read));
        assertArrayEquals(new byte[] {1, 2}, read.getData());
        assertEquals(Fiscal.ERROR_NONE, fiscal.writeRead(new byte[] {4}, 5, read));
        assertArrayEquals(new byte[] {3, 4}, read.getData());

        assertEquals(Fiscal.ERROR_NONE, fiscal.powerOff());
        // The return value is ignored here; only the power state left in the buffer, 0 after
        // power-off, is checked.
        fiscal.getPowerState(power);
        assertEquals(0, power.getData());
        assertEquals(Fiscal.ERROR_NONE, fiscal.closeDevice());
        // Once closed, the handle is invalid, so writing reports ERROR_ERRHANDLE just as the
        // unopened second module did.
        assertEquals(Fiscal.ERROR_ERRHANDLE, fiscal.writeData(new byte[] {5}));
    }

    /** A service that answers with no bytes at all: each class must take that for a failure. */
    @Test
    public void emptyReplyIsFailure() {
        TerminalService silent = new TerminalService();
        // The module claims every call as handled but leaves the reply parcel empty.
        silent.add(new TerminalService.Module() {
            @Override
            public boolean handle(String pkg, int code, Parcel data, Parcel reply) {
                return true;
            }
        });
        // Binds the silent service under the master controller's name, so the device calls below
        // reach it.
        ShadowServiceManager.addBinderService(MasterController.SERVICE_NAME, IMasterController.class, silent);

        // Passes a null buffer, which the failure path must leave untouched for the call to return
        // ERROR_FAIL.
        assertEquals(Fiscal.ERROR_FAIL, Fiscal.getInstance().getPowerState(null));
        assertEquals(NFCRFCardReader.ERROR_FAIL,
                NFCRFCardReader.getInstance("USERCARD").getCardUid(new BytesBuffer()));
        assertFalse(SignPanel.getInstance("SIGNPAD").openDevice());
        assertTrue(UartDevice.getInstance("COM2").write(new byte[1], 0) < 0);
    }
}
