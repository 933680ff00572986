package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UartDeviceTest {
    @Before
    public void setUp() {
        StandIns.install();
    }

    @Test
    public void wiredLoopback() {
        UartDevice uart = UartDevice.getInstance("COM1");
        uart.init(UartDevice.Channel.WIRED);
        byte[] buf = new byte[8];
        // Writing before open returns a negative count rather than throwing.
        assertTrue(uart.write(new byte[] {1}, 100) < 0); // not open
        assertEquals(UartDevice.ERROR_NONE,
                uart.open(UartDevice.BaudRate.BPS_115200, UartDevice.Parity.NONE, UartDevice.DataBit.DBS_8));
        assertTrue(uart.isRxEmpty());

        assertEquals(5, uart.write(new byte[] {1, 2, 3, 4, 5}, 100));
        assertFalse(uart.isRxEmpty());
        // Reads two bytes into buf starting at index 2 and leaves the rest of buf untouched; the
        // other three bytes stay queued.
        assertEquals(2, uart.read(buf, 2, 2, 100));
        assertArrayEquals(new byte[] {0, 0, 1, 2, 0, 0, 0, 0}, buf);
        // Takes the remaining three bytes, 3, 4 and 5, into the start of buf.
        assertEquals(3, uart.read(buf, 100));
        assertEquals(3, buf[0]);
        assertEquals(5, buf[2]);
        assertTrue(uart.isRxEmpty());

        long start = System.currentTimeMillis();
        // With nothing queued, read waits out the full 150 ms timeout and returns 0.
        assertEquals(0, uart.read(buf, 150));
        assertTrue(System.currentTimeMillis() - start >= 150);

        uart.write(new byte[] {6, 7}, 100);
        // Bytes still queued from the last write are discarded, so the receive buffer reports
        // empty again.
        assertTrue(uart.clearRxBuffer());
        assertTrue(uart.isRxEmpty());
        assertEquals(UartDevice.ERROR_NONE, uart.close());
        // After close, even a zero-timeout read returns a negative value.
        assertTrue(uart.read(buf, 0) < 0);
    }

    @Test
    public void negativeTimeoutThrows() {
        UartDevice uart = UartDevice.getInstance("COM1");
        try {
            // A negative timeout throws IllegalArgumentException, unlike a closed-port error,
            // which comes back as a return value.
            uart.read(new byte[1], -1);
            fail("read accepted -1");
        } catch (IllegalArgumentException expected) {
        }
        try {
            uart.write(new byte[1], -1);
            fail("write accepted -1");
        } catch (IllegalArgumentException expected) {
        }
    }
}
