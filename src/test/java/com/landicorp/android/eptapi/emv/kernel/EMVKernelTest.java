/*
 * Tests EMVKernel end to end against the TerminalService set up by StandIns.install, whose
 * EmvKernelModule holds the inserted cards. Most tests start a transaction with a Flow, which
 * answers each kernel callback and records a step number for it, so the recorded list shows which
 * steps ran and in what order. setUp initialises the kernel, adds a PBOC AID and sets the terminal
 * CVM limit before every test. Other tests cover TLV, DOL and CA key set-up, card data read after
 * a transaction, events sent straight to the handler, and handing a running transaction to another
 * app.
 */
package com.landicorp.android.eptapi.emv.kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;

import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import terminal.EmvKernelModule;
import terminal.StandIns;
import terminal.TerminalService;

@RunWith(RobolectricTestRunner.class)
public class EMVKernelTest {
    private static final String READER = "USERCARD";
    private static final String RID = "A000000333";
    private static final String AID = "A000000333010101";
    private static final String PAN = "6225880123456789";
    private static final String TRACK2 = "6225880123456789D2512101";
    private static final String AMOUNT_200 = "9F0206000000020000";
    private TerminalService service;
    private EmvKernelModule module;
    private EMVKernel kernel;

    /** Runs a transaction as an app does: takes the defaults, answers the host's code; records events. */
    private static class Flow implements EMVEventHandler {
        final EMVKernel kernel;
        /**
         * Counted down in onEndProcess so the test thread can wait for the kernel's end event.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        final List<Integer> events = new ArrayList<Integer>();
        String hostAnswer = "8A023030";
        /**
         * Left at 0, it never matches a step, because the steps are numbered from 1.
         */
        int stopAt;
        int pinResult;
        String refusedAid;
        int refusedAnswer;
        List<CandidateAIDInfo> candidates;
        FinalSelectData select;
        RecordData record;
        CVMData cvm;
        TransactionData online;
        TransactionData end;
        /**
         * Stays -1 until onEndProcess stores the kernel's result.
         */
        int result = -1;
        byte[] challenge;
        CAPKey pinKey;

        Flow(EMVKernel kernel) {
            this.kernel = kernel;
        }

        /**
         * Step numbers: 1 wait card, 2 app selection, 3 final select, 4 read record, 5 cardholder
         * verify, 6 online, 8 end, 9 send out, 10 obtain, 11 offline PIN. At stopAt it calls
         * stopEMV instead of letting the caller continue.
         */
        private boolean stopped(int event) {
            events.add(event);
            if (event == stopAt) {
                kernel.stopEMV();
            }
            return event == stopAt;
        }

        private void next(int event) {
            if (!stopped(event)) {
                kernel.signalInNext(null);
            }
        }

        public void onWaitCard(int flag) {
            if (!stopped(1)) {
                // Answers with a driver for the same reader the card was inserted into by run().
                kernel.signalInDriver(new InsertDriver(READER));
            }
        }

        public void onAppSelection(boolean needSelect, List<CandidateAIDInfo> list, byte[] selectedAid) {
            candidates = list;
            if (refusedAid != null) {
                // Sends tag 4F with a 7-byte AID that is no candidate and keeps the return code.
                // The test expects it to be non-zero, after which next() continues with the
                // default choice.
                refusedAnswer = kernel.signalInTLV(EMVKernel.EMV_SIGNAL_NEXT, "4F07" + refusedAid);
            }
            next(2);
        }

        public void onFinalSelect(FinalSelectData data) {
            select = data;
            next(3);
        }

        public void onReadRecord(RecordData data) {
            record = data;
            next(4);
        }

        public void onCardHolderVerify(CVMData data) {
            cvm = data;
            next(5);
        }

        public void onOnlineProcess(TransactionData data) {
            online = data;
            if (!stopped(6)) {
                // Sends the host answer as TLV instead of the plain continue signal used by the
                // other steps.
                kernel.signalInTLV(EMVKernel.EMV_SIGNAL_NEXT, hostAnswer);
            }
        }

        public void onEndProcess(int result, TransactionData data) {
            // There is no stop check here, since the end event finishes the transaction anyway.
            events.add(8);
            this.result = result;
            end = data;
            ended.countDown();
        }

        public void onSendOut(int ins, byte[] data) {
            events.add(9);
        }

        public void onObtain(int ins, byte[] data) {
            events.add(10);
        }

        public VerifyOfflinePinResult onVerifyOfflinePin(int type, byte[] random, CAPKey capKey) {
            events.add(11);
            challenge = random;
            pinKey = capKey;
            return new VerifyOfflinePinResult(pinResult, 0x9000);
        }

        Flow await() throws InterruptedException {
            // Fails after 10 seconds instead of hanging when the kernel never reports an end.
            assertTrue("transaction did not end", ended.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() {
        service = StandIns.install();
        module = service.module(EmvKernelModule.class);
        kernel = EMVKernel.getInstance();
        assertEquals(0, kernel.initEMV());
        // A partial-select AID of the PBOC kernel; the CVM limit is 100.00.
        assertEquals(0, kernel.manageAID(EMVKernel.EMV_FLAG_ADD, EMVKernel.EMV_KERNELID_PBOC, "A0000003330101", 1));
        // DF8126 is set to 000000010000, 100.00 in minor units, which is the terminal CVM limit
        // named above.
        assertEquals(0, kernel.setTLV(EMVKernel.EMV_KERNELID_EMV, "DF8126", "000000010000"));
    }

    private static EmvKernelModule.Card card(String aid) {
        // Each test card has this PAN and track 2 and a single application with the given AID.
        return new EmvKernelModule.Card(PAN, TRACK2).app(aid, "CREDIT", 1);
    }

    private Flow run(EmvKernelModule.Card card, String option, Flow flow) throws InterruptedException {
        // The card is inserted before startEMV so that the driver sent in onWaitCard finds it;
        // run() then blocks until the end event.
        module.insertCard(READER, card);
        assertEquals(0, kernel.startEMV(option, new InsertDriver(READER), flow));
        return flow.await();
    }

    private static CAPKey caKey(String rid, int index) {
        CAPKey key = new CAPKey();
        key.setRID(BytesUtil.hexString2Bytes(rid));
        key.setIndex((byte) index);
        key.setHashAlgorithm((byte) 1);
        key.setArithAlgorithm((byte) 1);
        byte[] modulus = new byte[176];
        // Each index gets a different modulus fill, for example 0xA2 for index 2, so keys can be
        // told apart.
        java.util.Arrays.fill(modulus, (byte) (0xA0 + index));
        key.setModulus(modulus);
        key.setExponent(new byte[] {3});
        return key;
    }

    private static String hex(byte[] data) {
        return BytesUtil.bytes2HexString(data);
    }

    @Test
    public void approvedTransactionRunsEveryStep() throws Exception {
        Flow flow = new Flow(kernel);
        // A choice that is no candidate is refused and the default is taken on the retry.
        flow.refusedAid = "A0000000041010";
        run(card(AID), AMOUNT_200, flow);

        assertNotEquals(0, flow.refusedAnswer);
        // Steps 1 to 6 and then the end; the refused choice at step 2 adds no step.
        assertEquals("[1, 2, 3, 4, 5, 6, 8]", flow.events.toString());
        assertEquals(AID, hex(flow.candidates.get(0).getAID()));
        assertEquals(EMVKernel.EMV_KERNELID_PBOC, flow.select.getKernelID());
        assertEquals(AID, hex(flow.select.getAID()));
        assertEquals(PAN, hex(flow.record.getPAN()));
        assertEquals(TRACK2, hex(flow.record.getTrack2()));
        // 200.00 is above the terminal's 100.00 CVM limit, so online PIN is chosen.
        assertEquals(EMVKernel.EMV_CVMFLAG_ONLINEPIN, flow.cvm.getCVM());
        assertEquals(EMVKernel.EMV_ACTION_ARQC, flow.online.getACType());
        assertEquals(EMVKernel.EMV_RESULT_NORMAL, flow.result);
        // The online step asks for an ARQC; after the 0x30 0x30 host answer the transaction ends
        // with a TC.
        assertEquals(EMVKernel.EMV_ACTION_TC, flow.end.getACType());
        BytesBuffer value = new BytesBuffer();
        assertEquals(0, kernel.getTLV("9F26", value));
        // The 9F26 read after the end matches the AC delivered with the end event.
        assertArrayEquals(flow.end.getAC(), value.getData());
    }

    @Test
    public void declinedWithoutCvmUnderTheAidsOwnLimit() throws Exception {
        // The AID's own CVM limit (500.00) outranks the terminal's 100.00.
        assertEquals(0, kernel.manageAIDEx(EMVKernel.EMV_FLAG_ADD, "A0000000031010", "03", "DF8126060000000500009F0902008C"));
        Flow flow = new Flow(kernel);
        flow.hostAnswer = "8A023035";
        run(card("A0000000031010"), AMOUNT_200, flow);

        assertEquals(EMVKernel.EMV_KERNELID_VISA, flow.select.getKernelID());
        assertEquals(EMVKernel.EMV_CVMFLAG_NOCVM, flow.cvm.getCVM());
        assertEquals(EMVKernel.EMV_RESULT_NORMAL, flow.result);
        // The decline still ends with EMV_RESULT_NORMAL, and the answer code 0x30 0x35 is carried
        // back in the end data.
        assertEquals(EMVKernel.EMV_ACTION_AAC, flow.end.getACType());
        assertArrayEquals(new byte[] {0x30, 0x35}, flow.end.getAuthRespCode());
    }

    @Test
    public void noCommonAidEndsWithNoApp() throws Exception {
        String deleted = "A0000000041010";
        assertEquals(0, kernel.manageAID(EMVKernel.EMV_FLAG_ADD, EMVKernel.EMV_KERNELID_MASTER, deleted, 0));
        assertEquals(0, kernel.manageAID(EMVKernel.EMV_FLAG_DELETE, 0, deleted, 0));
        // The second delete fails because the AID is already gone.
        assertNotEquals(0, kernel.manageAID(EMVKernel.EMV_FLAG_DELETE, 0, deleted, 0));
        Flow flow = run(card(deleted), AMOUNT_200, new Flow(kernel));

        // With no AID in common, only the card wait and the end run, and the end data has an empty
        // AID.
        assertEquals("[1, 8]", flow.events.toString());
        assertEquals(EMVKernel.EMV_RESULT_NOAPP, flow.result);
        assertEquals(0, flow.end.getAID().length);
    }

    @Test
    public void stopEndsTheTransaction() throws Exception {
        Flow flow = new Flow(kernel);
        // Flow calls stopEMV from onReadRecord instead of continuing.
        flow.stopAt = 4;
        run(card(AID), AMOUNT_200, flow);

        assertEquals("[1, 2, 3, 4, 8]", flow.events.toString());
        assertEquals(EMVKernel.EMV_RESULT_STOP, flow.result);
        assertEquals(EMVKernel.EMV_ACTION_AAC, flow.end.getACType());
        // The end still carries the AID chosen at final select.
        assertEquals(AID, hex(flow.end.getAID()));
    }

    @Test
    public void eventsWithoutDataReachTheHandlerAsNull() {
        Flow flow = new Flow(kernel);
        // The handler is attached without startEMV. Each parcel holds the event type, extra fields
        // for types 8 and 11, then an empty data array, and it is sent straight through the
        // service.
        kernel.updateCallback(flow);
        for (int type : new int[] {3, 5, 6, 8, 11}) {
            Parcel event = Parcel.obtain();
            event.writeInt(type);
            if (type == 8) {
                event.writeInt(EMVKernel.EMV_RESULT_STOP);
            } else if (type == 11) {
                event.writeInt(1);
                event.writeByteArray(null); // no random bytes
            }
            event.writeByteArray(new byte[0]);
            service.sendEvent(RuntimeEnvironment.getApplication().getPackageName(), 1538, event);
            event.recycle();
        }

        // Every event reaches the handler once, and an empty data array arrives as null: both the
        // end data and the random bytes are null.
        assertEquals("[3, 5, 6, 8, 11]", flow.events.toString());
        assertEquals(EMVKernel.EMV_RESULT_STOP, flow.result);
        assertNull(flow.end);
        assertNull(flow.challenge);
    }

    @Test
    public void offlinePinResultE6GoesBackAsZero() throws Exception {
        assertEquals(0, kernel.setCAPubKey(caKey(RID, 1)));
        assertEquals(0, kernel.setCAPubKey(caKey(RID, 2)));
        Flow flow = new Flow(kernel);
        flow.pinResult = 0xE6;
        // The card names CA key index 2 and asks for offline PIN, so the handler must receive key
        // 2 of the two keys set for this RID.
        run(card(AID).caIndex(2).offlinePin(true), AMOUNT_200, flow);

        // Offline PIN verification (11) runs inside the cardholder step, after 5 and before the
        // online step.
        assertEquals("[1, 2, 3, 4, 5, 11, 6, 8]", flow.events.toString());
        assertEquals(EMVKernel.EMV_CVMFLAG_OFFLINEPIN, flow.cvm.getCVM());
        assertEquals(8, flow.challenge.length);
        assertEquals(2, flow.pinKey.getIndex());
        assertArrayEquals(caKey(RID, 2).getModulus(), flow.pinKey.getModulus());
        assertArrayEquals(new byte[] {3}, flow.pinKey.getExponent());
        // A result the kernel did not see as 0 would mark the cardholder verification as failed.
        assertEquals(0, flow.online.getTVR()[2] & 0x80);
        assertEquals(EMVKernel.EMV_ACTION_TC, flow.end.getACType());
    }

    @Test
    public void setUpIsReadBack() throws Exception {
        BytesBuffer value = new BytesBuffer();
        // One string holds two TLVs, 9F1A with 2 bytes and 9C with 1 byte, and each reads back on
        // its own.
        assertEquals(0, kernel.setTLVList(0, "9F1A0201569C0100"));
        assertEquals(0, kernel.getTLV("9F1A", value));
        assertEquals("0156", hex(value.getData()));
        assertEquals(0, kernel.getTLV("9C", value));
        assertEquals("00", hex(value.getData()));
        // The length 05 claims 5 bytes but only one follows, so the list is refused; 9F1B was
        // never set, so reading it fails.
        assertNotEquals(0, kernel.setTLVList(0, "9F1A0501"));
        assertNotEquals(0, kernel.getTLV("9F1B", value));

        assertEquals(0, kernel.setDOL(EMVKernel.DOL_TYPE_TDOL, "9F02065F2A02"));
        assertEquals(0, kernel.setDOL(EMVKernel.DOL_TYPE_DDOL, "9F3704"));
        assertEquals(0, kernel.getDOL(EMVKernel.DOL_TYPE_TDOL, value));
        assertEquals("9F02065F2A02", hex(value.getData()));
        assertEquals(0, kernel.getDOL(EMVKernel.DOL_TYPE_DDOL, value));
        assertEquals("9F3704", hex(value.getData()));
        // No UDOL was set, so reading one fails.
        assertNotEquals(0, kernel.getDOL(EMVKernel.DOL_TYPE_UDOL, value));

        // The index list keeps only key 2 of the RID; another RID's key stays.
        kernel.setCAPubKey(caKey(RID, 1));
        kernel.setCAPubKey(caKey(RID, 2));
        kernel.manageCAPubKey(EMVKernel.EMV_FLAG_ADD, caKey("A000000004", 1));
        // Index 9 is not among the keys. The checksum of what remains is compared with a list
        // rebuilt by clearing and adding only RID key 2 and the other RID's key, which shows that
        // key 1 was dropped and the other RID's key was kept.
        assertEquals(0, kernel.updateCAIndexList(RID, new int[] {2, 9}));
        StringBuilder kept = new StringBuilder();
        assertEquals(0, kernel.getCheckSum(2, kept));
        assertEquals(0, kernel.manageCAPubKey(EMVKernel.EMV_FLAG_CLEAR, null));
        kernel.setCAPubKey(caKey(RID, 2));
        kernel.manageCAPubKey(EMVKernel.EMV_FLAG_ADD, caKey("A000000004", 1));
        StringBuilder expected = new StringBuilder();
        assertEquals(0, kernel.getCheckSum(2, expected));
        assertEquals(expected.toString(), kept.toString());

        StringBuilder version = new StringBuilder("old");
        // The "old" text is replaced by the kernel version rather than kept in front of it.
        assertEquals(0, kernel.getKernelVersion(version));
        assertTrue(version.length() > 0 && !version.toString().startsWith("old"));
        // 200.00 reaches the CVM limit (0x40) and no other limit is set.
        assertEquals(0, kernel.preProcess(AMOUNT_200, value));
        assertEquals("40", hex(value.getData()));
    }

    @Test
    public void cardDataComesFromTheInsertedCard() throws Exception {
        ICCLog iccLog = new ICCLog();
        iccLog.setAmount(BytesUtil.hexString2Bytes("000000001234"));
        ECCLog eccLog = new ECCLog();
        eccLog.setAfterValue(BytesUtil.hexString2Bytes("000000005000"));
        Flow flow = new Flow(kernel);
        flow.stopAt = 1;
        // The flow stops at step 1 with no amount option, yet the reads below still reach the data
        // and logs of the inserted card.
        run(card(AID).data("9F79", "000000005000").log(iccLog).log(eccLog), null, flow);

        BytesBuffer value = new BytesBuffer();
        assertEquals(0, kernel.getBalance(value));
        assertEquals("000000005000", hex(value.getData()));
        assertEquals(0, kernel.getDataAPDU(0x9F, 0x79, value));
        // getDataAPDU gives the whole TLV, tag 9F79 and length 06 included; a tag the card does
        // not hold fails.
        assertEquals("9F7906000000005000", hex(value.getData()));
        assertNotEquals(0, kernel.getDataAPDU(0x9F, 0x4F, value));
        List<ICCLog> iccLogs = new ArrayList<ICCLog>();
        assertEquals(0, kernel.getICCLog(AID, iccLogs));
        assertEquals("000000001234", hex(iccLogs.get(0).getAmount()));
        List<ECCLog> eccLogs = new ArrayList<ECCLog>();
        assertEquals(0, kernel.getECCLog(AID, eccLogs));
        assertEquals("000000005000", hex(eccLogs.get(0).getAfterValue()));
        // The card holds logs only for its own AID, so asking for another AID fails.
        assertNotEquals(0, kernel.getICCLog("A0000000041010", new ArrayList<ICCLog>()));
    }

    @Test
    public void signalInTlvBeforeStartThrows() {
        try {
            // A kernel of a package that never started a transaction throws IllegalStateException
            // instead of returning a code.
            EMVKernel.getInstance("com.example.idle").signalInTLV(EMVKernel.EMV_SIGNAL_NEXT, "8A023030");
            fail();
        } catch (IllegalStateException expected) {
            // no start, no transfer
        }
    }

    @Test
    public void transferHandsTheTransactionToTheOtherApp() throws Exception {
        try {
            // A package that is not installed throws NameNotFoundException, which is why the
            // target app is installed through the shadow package manager first.
            kernel.transferEMV("com.example.missing");
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
            // not installed
        }
        String other = "com.example.cashier";
        PackageInfo info = new PackageInfo();
        info.packageName = other;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = other;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        EMVKernel otherKernel = EMVKernel.getInstance(other);
        Flow otherFlow = new Flow(otherKernel);
        // The other app's handler is set before the transfer so that it receives the steps that
        // follow.
        otherKernel.updateCallback(otherFlow);

        Flow flow = new Flow(kernel);
        assertEquals(0, kernel.startEMV(AMOUNT_200, new InsertDriver(READER), flow));
        // The transfer happens while the first app waits for a card; the card is inserted only
        // afterwards, and the other kernel's signalInDriver continues the transaction.
        assertEquals(0, kernel.transferEMV(other));
        module.insertCard(READER, card(AID));
        assertEquals(0, otherKernel.signalInDriver(new InsertDriver(READER)));
        otherFlow.await();
        otherKernel.release();

        // The first app saw only the card wait; every step from app selection on went to the other
        // app's flow.
        assertEquals("[1]", flow.events.toString());
        assertEquals("[2, 3, 4, 5, 6, 8]", otherFlow.events.toString());
        assertEquals(EMVKernel.EMV_ACTION_TC, otherFlow.end.getACType());
    }
}
