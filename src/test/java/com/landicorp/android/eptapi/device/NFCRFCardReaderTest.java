package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

import terminal.NfcReaderModule;
import terminal.StandIns;

@RunWith(RobolectricTestRunner.class)
public class NFCRFCardReaderTest {
    /**
     * A four-byte card UID that the module reports and that getCardUid must return unchanged.
     */
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33};
    private NfcReaderModule reader;

    /** Records each callback as "pass" or "fail:code". */
    private static class Recorder extends NFCRFCardReader.OnPollCardListener {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onCardPass() {
            calls.add("pass");
        }

        @Override
        public void onFail(int errorCode) {
            calls.add("fail:" + errorCode);
        }
    }

    @Before
    public void setUp() {
        reader = StandIns.install().module(NfcReaderModule.class);
    }

    private static void idle() {
        // Runs the tasks due on the main looper, which is where poll callbacks arrive.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pollUidApduLedsStopClose() throws Exception {
        NFCRFCardReader nfc = NFCRFCardReader.getInstance("USERCARD");
        BytesBuffer out = new BytesBuffer();
        assertTrue(nfc.openDevice());
        assertEquals(NFCRFCardReader.ERROR_NOCARD, nfc.getCardUid(out));
        assertEquals(NFCRFCardReader.ERROR_NOCARD, nfc.transparent(new byte[] {0, (byte) 0xA4, 4, 0}, out));

        Recorder stopped = new Recorder();
        nfc.startPollCard(stopped);
        // A stopped poll must get no callback even when a card arrives later, as the empty stopped
        // log below shows.
        nfc.stopPollCard();
        Recorder polled = new Recorder();
        nfc.startPollCard(polled);
        idle();
        assertTrue(polled.calls.isEmpty());
        // Presenting the card under the reader's name completes the pending poll, but its pass
        // callback lands only after the looper runs.
        reader.presentCard("USERCARD", UID);
        idle();
        assertEquals("[pass]", polled.calls.toString());
        assertTrue(stopped.calls.isEmpty());

        assertEquals(NFCRFCardReader.ERROR_NONE, nfc.getCardUid(out));
        assertArrayEquals(UID, out.getData());
        assertEquals(NFCRFCardReader.ERROR_NONE, nfc.transparent(new byte[] {0, (byte) 0xA4, 4, 0, 2, 0x3F, 0x00}, out));
        assertArrayEquals(new byte[] {0x3F, 0x00, (byte) 0x90, 0x00}, out.getData());

        assertTrue(nfc.setLed(NFCRFCardReader.LEDID.GREEN, true));
        assertTrue(nfc.setLed(NFCRFCardReader.LEDID.RED, false));
        // LED state is read from the module by reader name and the LEDID ordinal.
        assertTrue(reader.isLedOn("USERCARD", NFCRFCardReader.LEDID.GREEN.ordinal()));
        assertFalse(reader.isLedOn("USERCARD", NFCRFCardReader.LEDID.RED.ordinal()));

        // the card is still there: a new poll is answered at once
        Recorder again = new Recorder();
        nfc.startPollCard(again);
        idle();
        assertEquals("[pass]", again.calls.toString());
        nfc.closeDevice();
        assertTrue(nfc.getCardUid(out) != NFCRFCardReader.ERROR_NONE);
    }

    @Test
    public void pollRules() throws Exception {
        NFCRFCardReader first = NFCRFCardReader.getInstance("READER1");
        NFCRFCardReader second = NFCRFCardReader.getInstance("READER2");
        first.openDevice();
        second.openDevice();
        Recorder pending = new Recorder();
        first.startPollCard(pending);

        Recorder busy = new Recorder();
        first.startPollCard(busy);
        // A second poll on a reader that is already polling fails at once with code 1 through its
        // own listener, while the first poll stays pending.
        assertEquals("[fail:1]", busy.calls.toString());
        try {
            // Reusing a listener that is still pending on another reader throws
            // IllegalArgumentException instead of reporting through onFail.
            second.startPollCard(pending);
            fail("one listener polled two readers");
        } catch (IllegalArgumentException expected) {
        }

        // the card comes to the second reader: the first reader's listener sees a foreign name
        Recorder other = new Recorder();
        second.startPollCard(other);
        reader.presentCard("READER2", UID);
        idle();
        assertEquals("[pass]", other.calls.toString());
        // The first reader's pending listener receives fail code 1 when a card appears at another
        // reader.
        assertEquals("[fail:1]", pending.calls.toString());
        first.stopPollCard();

        // a poll the service never got leaves the reader free for the next one
        ShadowServiceManager.setServiceAvailability(MasterController.SERVICE_NAME, false);
        Recorder unsent = new Recorder();
        // With the service unavailable this poll fails with code 1. The reader must not stay busy,
        // since the retried poll gets no immediate failure.
        first.startPollCard(unsent);
        ShadowServiceManager.setServiceAvailability(MasterController.SERVICE_NAME, true);
        Recorder retried = new Recorder();
        first.startPollCard(retried);
        assertEquals("[fail:1]", unsent.calls.toString());
        assertTrue(retried.calls.isEmpty());
        first.stopPollCard();
    }
}
