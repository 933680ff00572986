package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import terminal.SignPadModule;
import terminal.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SignPanelTest {
    private static final String PAD = "SIGNPAD";
    private SignPadModule customer;

    private static class Recorder extends SignPanel.OnSignListener {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onSigned() {
            calls.add("signed");
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }

        @Override
        public void onTimeout() {
            calls.add("timeout");
        }

        @Override
        public void onFail(int code) {
            calls.add("fail:" + code);
        }
    }

    @Before
    public void setUp() {
        customer = StandIns.install().module(SignPadModule.class);
    }

    /** Runs the main looper until the recorder has n calls (events may come from a timer thread). */
    private static void await(Recorder recorder, int n) throws InterruptedException {
        for (int i = 0; i < 250 && recorder.calls.size() < n; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sessionsParamsDataImages() throws Exception {
        SignPanel pad = SignPanel.getInstance(PAD);
        Recorder recorder = new Recorder();
        IntegerBuffer number = new IntegerBuffer();
        BytesBuffer bytes = new BytesBuffer();
        assertTrue(pad.openDevice());
        assertTrue(pad.setSignParam(SignPanel.SignCmd.SETPENTHICK, 3));
        assertTrue(pad.getSignParam(SignPanel.SignCmd.SETPENTHICK, number));
        assertEquals(3, number.getData());

        pad.startSign("0001", 0, recorder);
        customer.cancel(PAD);
        await(recorder, 1);
        pad.startSign("0002", 1, recorder); // one second
        await(recorder, 2);
        pad.startSign("0003", 0, recorder);
        assertTrue(pad.stopSign());
        customer.sign(PAD, new byte[] {9}); // no session is pending: nothing happens
        pad.startSign("0004", 0, recorder);
        customer.sign(PAD, new byte[] {1, 2, 3});
        await(recorder, 3);
        assertEquals("[cancel, timeout, signed]", recorder.calls.toString());
        assertTrue(pad.getSignData(bytes, number));
        assertEquals(4, number.getData());
        assertArrayEquals(new byte[] {1, 2, 3}, bytes.getData());

        byte[] pbm = "P4\n8 2\n\u00f0\u000f".getBytes("ISO-8859-1");
        assertTrue(pad.jbigCompression(pbm, bytes, number));
        assertEquals(SignPanel.DATA_TYPE_PBM, number.getData());
        BytesBuffer restored = new BytesBuffer();
        assertTrue(pad.jbigDecompression(bytes.getData(), SignPanel.DATA_TYPE_PBM, restored));
        assertArrayEquals(pbm, restored.getData());

        // 8x2 one-bit BMP, rows bottom up, palette 0 black and 1 white
        ByteBuffer bmp = ByteBuffer.allocate(70).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(70).putInt(0).putInt(62);
        bmp.putInt(40).putInt(8).putInt(2).putShort((short) 1).putShort((short) 1).putInt(0).putInt(8)
                .putInt(0).putInt(0).putInt(2).putInt(0);
        bmp.putInt(0).putInt(0xFFFFFF).putInt(0xAA).putInt(0x0F);
        assertTrue(pad.transBitmapToPrinter(bmp.array(), bytes));
        assertArrayEquals(new byte[] {0x1D, 'v', '0', 0, 1, 0, 2, 0, (byte) 0xF0, 0x55}, bytes.getData());

        pad.endSign();
        assertTrue(pad.closeDevice());
        assertFalse(pad.getSignParam(SignPanel.SignCmd.SETPENTHICK, number));
    }

    @Test
    public void paramRangeAndImageTypeRules() throws Exception {
        SignPanel pad = SignPanel.getInstance(PAD);
        IntegerBuffer number = new IntegerBuffer();
        pad.openDevice();
        assertTrue(pad.setSignParam(SignPanel.SignCmd.LANGUAGE, 10));
        assertFalse(pad.setSignParam(SignPanel.SignCmd.LANGUAGE, 11));
        assertFalse(pad.setSignParam(SignPanel.SignCmd.LANGUAGE, -1));
        pad.getSignParam(SignPanel.SignCmd.LANGUAGE, number);
        assertEquals(10, number.getData()); // neither reached the pad

        // a session the service never got leaves the pad free for the next one
        ShadowServiceManager.setServiceAvailability(MasterController.SERVICE_NAME, false);
        Recorder unsent = new Recorder();
        pad.startSign("0005", 0, unsent);
        ShadowServiceManager.setServiceAvailability(MasterController.SERVICE_NAME, true);
        Recorder retried = new Recorder();
        pad.startSign("0006", 0, retried);
        assertEquals("[fail:" + SignPanel.EM_ERROR + "]", unsent.calls.toString());
        assertTrue(retried.calls.isEmpty());
        pad.stopSign();
        try {
            pad.jbigDecompression(new byte[1], 2, new BytesBuffer());
            org.junit.Assert.fail("type 2 accepted");
        } catch (IllegalArgumentException expected) {
        }
        pad.closeDevice();
    }
}
