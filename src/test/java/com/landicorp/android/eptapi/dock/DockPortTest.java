/*
 * Tests the serial dock port: opening it with baud, parity and data bits, writing into a buffer
 * that reads drain, reconfiguring, clearing and closing, plus the errors on a bad parameter or a
 * closed port. The port under test is the BT dock's BASECOM0, which tearDown closes after each
 * test. The last test drives UartDevice and shows that the channel given to init decides whether
 * its bytes land in the BT or the WiFi dock's port of the same name.
 */
package com.landicorp.android.eptapi.dock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.device.UartDevice;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DockPortTest {
    static final String APP = "com.example.dockapp";

    /**
     * tearDown closes this port, but it does not close the DOCKCOM1 ports used in the last test.
     */
    private final DockPort port = BTDocker.getInstance(APP).getDockPort(Docker.BASECOM0);

    @After
    public void tearDown() {
        port.close();
    }

    @Test
    public void openWriteReadClearClose() {
        BytesBuffer read = new BytesBuffer();
        assertEquals(DockPort.ERROR_NONE, port.open(DockPort.BPS_9600, DockPort.PAR_NONE, DockPort.DBS_8));
        assertTrue(port.isBufferEmpty());
        // With 3 bytes buffered, a read of 2 gives the first 2, and a read of 5 gives only the 1
        // byte left with ERROR_NONE rather than an error.
        assertEquals(DockPort.ERROR_NONE, port.write(new byte[] {1, 2, (byte) 0xC3}, 100));
        assertFalse(port.isBufferEmpty());
        assertEquals(DockPort.ERROR_NONE, port.read(2, read, 100));
        assertArrayEquals(new byte[] {1, 2}, read.getData());
        assertEquals(DockPort.ERROR_NONE, port.read(5, read, 100));
        // Each read replaces the BytesBuffer's data instead of appending to it.
        assertArrayEquals(new byte[] {(byte) 0xC3}, read.getData());
        assertTrue(port.isBufferEmpty());

        // 7 data bits lose the top bit on the line
        assertEquals(DockPort.ERROR_NONE, port.updateConfig(DockPort.BPS_115200, DockPort.PAR_EVEN, DockPort.DBS_7));
        port.write(new byte[] {(byte) 0xC3}, 0);
        port.read(1, read, 0);
        // 0xC3 is 1100 0011; with 7 data bits the top bit is dropped, leaving 0100 0011, which is
        // 0x43.
        assertArrayEquals(new byte[] {0x43}, read.getData());

        port.write(new byte[] {9}, 0);
        // The unread byte 9 is discarded.
        assertEquals(DockPort.ERROR_NONE, port.clearBuffer());
        assertTrue(port.isBufferEmpty());
        assertEquals(DockPort.ERROR_NONE, port.close());
    }

    @Test
    public void closedPortFails() {
        BytesBuffer read = new BytesBuffer();
        // 'X' is no parity constant, so open returns ERROR_PARAM and leaves the port closed; that
        // is why the next four calls fail.
        assertEquals(DockPort.ERROR_PARAM, port.open(DockPort.BPS_9600, 'X', DockPort.DBS_8));
        assertEquals(DockPort.ERROR_FAIL, port.write(new byte[] {1}, 0));
        assertEquals(DockPort.ERROR_FAIL, port.read(1, read, 0));
        assertEquals(DockPort.ERROR_FAIL, port.updateConfig(DockPort.BPS_9600, DockPort.PAR_NONE, DockPort.DBS_8));
        assertEquals(DockPort.ERROR_FAIL, port.clearBuffer());
        // A closed port reports an empty buffer rather than an error.
        assertTrue(port.isBufferEmpty());
        assertEquals(DockPort.ERROR_NONE, port.close());

        // reopening an open port closes it first, so the port is not taken by itself
        port.open(DockPort.BPS_9600, DockPort.PAR_NONE, DockPort.DBS_8);
        port.write(new byte[] {1}, 0);
        // The second open needs no close in between, and it empties the buffer, so the byte
        // written under the first settings is gone.
        assertEquals(DockPort.ERROR_NONE, port.open(DockPort.BPS_4800, DockPort.PAR_ODD, DockPort.DBS_8));
        assertTrue(port.isBufferEmpty());
        port.close();
        assertEquals(DockPort.ERROR_FAIL, port.write(new byte[] {1}, 0));
    }

    @Test
    public void uartDeviceOverBtAndWifiDocks() {
        UartDevice bt = UartDevice.getInstance(APP, "DOCKCOM1");
        bt.init(UartDevice.Channel.BT);
        assertEquals(0, bt.open(UartDevice.BaudRate.BPS_9600, UartDevice.Parity.NONE, UartDevice.DataBit.DBS_8));
        assertEquals(3, bt.write(new byte[] {7, 8, 9}, 100));
        // Both docks give a port for "DOCKCOM1"; only the BT one holds the written bytes.
        DockPort btPort = BTDocker.getInstance(APP).getDockPort("DOCKCOM1");
        DockPort wifiPort = WifiDocker.getInstance(APP).getDockPort("DOCKCOM1");
        assertFalse(btPort.isBufferEmpty());
        byte[] buffer = new byte[8];
        assertEquals(3, bt.read(buffer, 100));
        // Only the first 3 bytes of the 8-byte array are filled, and the rest keep their zeros.
        assertArrayEquals(new byte[] {7, 8, 9, 0, 0, 0, 0, 0}, buffer);

        bt.init(UartDevice.Channel.WIFI);
        assertEquals(0, bt.open(UartDevice.BaudRate.BPS_9600, UartDevice.Parity.NONE, UartDevice.DataBit.DBS_8));
        assertEquals(1, bt.write(new byte[] {5}, 100));
        assertFalse(wifiPort.isBufferEmpty());
        assertTrue(btPort.isBufferEmpty());
        // These ports are closed here since tearDown closes only BASECOM0.
        assertEquals(0, wifiPort.close());
        assertEquals(0, btPort.close());
    }
}
