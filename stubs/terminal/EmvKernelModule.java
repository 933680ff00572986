// Stands in for the terminal service's EMV kernel (request 16711683 with EMVKernel's inner request
// codes, events 1538); insertCard does the customer's part.
package terminal;

import android.os.Parcel;

import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A contact EMV flow over the cards put in named readers: wait card, application selection (the
 * terminal's AIDs the card holds; an AID with partial selection also matches longer card AIDs),
 * final select, read record, cardholder verification, online request (ARQC) and the second
 * GENERATE AC (TC when tag 8A is "00", else AAC).
 * <p>
 * CVM: when the amount (9F02) reaches the CVM limit (DF8126), online PIN, or offline PIN when the
 * card's CVM list prefers it ({@link Card#offlinePin}); below the limit, or with no limit set, no
 * CVM. An enciphered offline PIN hands the application the CA key the card names (8F, with the
 * AID's RID) and the card's challenge; a PIN result other than 0 sets "cardholder verification
 * was not successful" in the TVR. Offline data authentication only checks that the CA key is
 * there (TVR "DDA failed" otherwise). The TC hash (98) is SHA-1 of the TDOL data, the cryptogram
 * the first 8 bytes of SHA-1 over the AC type, amount, unpredictable number, ATC, TVR, PAN and 98.
 * <p>
 * Terminal TLVs set for kernel 0 apply to every kernel; TLVs set for the selected AID's kernel id,
 * then those given with the AID (106), then the transaction's own data take precedence. Events are
 * sent from one worker thread, in order, to the package that controls the kernel.
 */
public class EmvKernelModule implements TerminalService.Module {
    private static final int CODE = 16711683;
    private static final int EVENT_ID = 1538;
    private static final int OK = 0;
    private static final int FAIL = 1;
    private static final int RESULT_BUSY = 0xEE01;
    private static final int RESULT_NOAPP = 0xEE02;
    private static final int RESULT_NOPUBKEY = 0xEE03;
    private static final int RESULT_STOP = 0xEE07;
    private static final int SIGNAL_ACT = 0x01;
    private static final int SIGNAL_NEXT = 0x02;
    private static final int SIGNAL_STOP = 0xF0;
    private static final int ADD = 1;
    private static final int DELETE = 2;
    private static final int CLEAR = 3;
    private static final int CVM_NONE = 0x00;
    private static final int CVM_OFFLINEPIN = 0x01;
    private static final int CVM_ONLINEPIN = 0x02;
    private static final int CVM_ENCIPHERED = 0x04;
    private static final int AC_AAC = 0;
    private static final int AC_TC = 1;
    private static final int AC_ARQC = 2;
    private static final int DOL_TDOL = 2;
    private static final int DEBUG_REALTIME = 2;
    private static final int INS_DBLOG = 0xDB;
    private static final String VERSION = "EMV kernel stand-in 1.0";

    private enum Stage { IDLE, WAIT_CARD, APP_SELECT, FINAL_SELECT, READ_RECORD, CVM, OFFLINE_PIN, ONLINE }

    /** A card as its holder presents it. */
    public static final class Card {
        final byte[] pan;
        final byte[] track2;
        final List<CandidateAIDInfo> apps = new ArrayList<CandidateAIDInfo>();
        final Map<String, byte[]> data = new HashMap<String, byte[]>();
        final List<ICCLog> iccLogs = new ArrayList<ICCLog>();
        final List<ECCLog> eccLogs = new ArrayList<ECCLog>();
        int caIndex = -1;
        int offlinePin = CVM_NONE;

        /** PAN and track 2 as digits, track 2 with its 'D' separator. */
        public Card(String pan, String track2) {
            this.pan = digits(pan);
            this.track2 = digits(track2);
            data.put("9F36", new byte[2]);
        }

        public Card app(String aid, String label, int priority) {
            CandidateAIDInfo app = new CandidateAIDInfo();
            app.setAID(BytesUtil.hexString2Bytes(aid));
            app.setLabel(label);
            app.setPriority((byte) priority);
            apps.add(app);
            return this;
        }

        /** A data object that GET DATA reads, e.g. 9F79 (e-cash balance) or 9F17. */
        public Card data(String tag, String value) {
            data.put(tag.toUpperCase(), BytesUtil.hexString2Bytes(value));
            return this;
        }

        public Card log(ICCLog log) {
            iccLogs.add(log);
            return this;
        }

        public Card log(ECCLog log) {
            eccLogs.add(log);
            return this;
        }

        /** The CA public key index (8F) that certifies the card's keys; enables data authentication. */
        public Card caIndex(int index) {
            caIndex = index;
            return this;
        }

        /** The card's CVM list prefers an offline PIN, enciphered with its key or plaintext. */
        public Card offlinePin(boolean enciphered) {
            offlinePin = enciphered ? CVM_ENCIPHERED : CVM_OFFLINEPIN;
            return this;
        }

        private static byte[] digits(String text) {
            return BytesUtil.hexString2Bytes(text.length() % 2 == 0 ? text : text + "F");
        }
    }

    private static final class Aid {
        final byte[] aid;
        final boolean partial;
        final int kernelId;
        final Map<String, byte[]> tlvs;

        Aid(byte[] aid, boolean partial, int kernelId, Map<String, byte[]> tlvs) {
            this.aid = aid;
            this.partial = partial;
            this.kernelId = kernelId;
            this.tlvs = tlvs;
        }
    }

    private final TerminalService service;
    private final ExecutorService worker;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Aid> aids = new LinkedHashMap<String, Aid>();
    private final Map<String, byte[]> caKeys = new TreeMap<String, byte[]>();
    private final Map<String, byte[][]> smKeys = new TreeMap<String, byte[][]>();
    private final Map<String, byte[]> recCerts = new TreeMap<String, byte[]>();
    private final Map<Integer, byte[]> dols = new HashMap<Integer, byte[]>();
    private final Map<Integer, Map<String, byte[]>> terminalTlvs = new HashMap<Integer, Map<String, byte[]>>();
    private final Map<Integer, String> options = new HashMap<Integer, String>();
    private final Map<String, Card> readers = new HashMap<String, Card>();
    private boolean optimization;
    private int debugMode = 3;

    private Stage stage = Stage.IDLE;
    /** The package the kernel's events go to: the one that started it, or the one it was transferred to. */
    private String owner;
    private String reader;
    private Card card;
    private Map<String, byte[]> tx = new HashMap<String, byte[]>();
    private final Map<String, Aid> candidates = new LinkedHashMap<String, Aid>();
    private byte[] defaultAid;
    private Aid selected;
    private int cvm;
    private final byte[] tvr = new byte[5];
    private final byte[] tsi = new byte[2];

    public EmvKernelModule(TerminalService service) {
        this.service = service;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "emv-kernel");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
        this.worker = executor;
    }

    /** The card goes into the named reader, in place of any card there. */
    public synchronized void insertCard(String readerName, Card card) {
        readers.put(readerName, card);
    }

    @Override
    public boolean handle(String pkg, int code, Parcel data, Parcel reply) {
        if (code != CODE) {
            return false;
        }
        int request = data.readInt();
        synchronized (this) {
            switch (request) {
                case 1:
                    debugMode = data.readInt();
                    reset(new HashMap<String, byte[]>());
                    stage = Stage.IDLE;
                    reply.writeInt(OK);
                    break;
                case 5: {
                    int action = data.readInt();
                    byte[] aid = data.createByteArray();
                    boolean partial = data.readInt() != 0;
                    Aid entry = new Aid(aid, partial, data.readInt(), new HashMap<String, byte[]>());
                    reply.writeInt(manage(aids, action, aidId(aid), entry));
                    break;
                }
                case 106: {
                    int action = data.readInt();
                    byte[] aid = data.createByteArray();
                    byte[] kid = data.createByteArray();
                    Map<String, byte[]> tlvs = parseTlv(data.createByteArray());
                    int kernelId = 0;
                    for (int i = 0; kid != null && i < kid.length; i++) {
                        kernelId = kernelId << 8 | (kid[i] & 0xFF);
                    }
                    Aid entry = new Aid(aid, true, kernelId, tlvs);
                    reply.writeInt(tlvs == null ? FAIL : manage(aids, action, aidId(aid), entry));
                    break;
                }
                case 7:
                case 103: {
                    int action = request == 7 ? ADD : data.readInt();
                    byte[] binary = data.createByteArray();
                    CAPKey key = new CAPKey();
                    key.fromBinary(binary == null ? new byte[0] : binary);
                    String id = binary == null ? null : keyId(key.getRID(), key.getIndex());
                    reply.writeInt(manage(caKeys, action, id, key.toBinary()));
                    break;
                }
                case 8:
                case 104: {
                    int action = request == 8 ? ADD : data.readInt();
                    byte[] binary = data.createByteArray();
                    SMCAPKey key = new SMCAPKey();
                    key.fromBinary(binary == null ? new byte[0] : binary);
                    String id = binary == null ? null : keyId(key.getRID(), key.getIndex());
                    byte[] group = data.dataAvail() > 0 ? data.createByteArray() : null;
                    reply.writeInt(manage(smKeys, action, id, new byte[][] {key.toBinary(), group}));
                    break;
                }
                case 6:
                    reply.writeInt(keepIndexes(data.createByteArray(), data.createByteArray()));
                    break;
                case 9: {
                    int action = data.readInt();
                    byte[] binary = data.createByteArray();
                    RecCert cert = new RecCert();
                    cert.fromBinary(binary == null ? new byte[0] : binary);
                    reply.writeInt(manage(recCerts, action, binary == null ? null : hex(cert.toBinary()), cert.toBinary()));
                    break;
                }
                case 10:
                    manageDol(data, reply);
                    break;
                case 18: {
                    int kernelId = data.readInt();
                    byte[] tag = data.createByteArray();
                    byte[] value = data.createByteArray();
                    if (tag == null || tag.length == 0) {
                        reply.writeInt(FAIL);
                    } else if (value == null) {
                        terminalTlvs(kernelId).remove(hex(tag));
                        reply.writeInt(OK);
                    } else {
                        terminalTlvs(kernelId).put(hex(tag), value);
                        reply.writeInt(OK);
                    }
                    break;
                }
                case 19: {
                    int kernelId = data.readInt();
                    Map<String, byte[]> tlvs = parseTlv(data.createByteArray());
                    if (tlvs != null) {
                        terminalTlvs(kernelId).putAll(tlvs);
                    }
                    reply.writeInt(tlvs == null ? FAIL : OK);
                    break;
                }
                case 20: {
                    byte[] tag = data.createByteArray();
                    byte[] value = tag == null ? null : lookup(hex(tag));
                    reply.writeInt(value == null ? FAIL : OK);
                    reply.writeByteArray(value);
                    break;
                }
                case 108: {
                    int key = data.readInt();
                    String value = StringUtil.fromGBK(data.createByteArray());
                    if (value == null) {
                        options.remove(key);
                    } else {
                        options.put(key, value);
                    }
                    reply.writeInt(OK);
                    break;
                }
                case 102:
                    optimization = data.readInt() != 0;
                    reply.writeInt(OK);
                    reply.writeInt(1);
                    break;
                case 17:
                    reply.writeInt(OK);
                    reply.writeByteArray(StringUtil.getGBK(VERSION));
                    break;
                case 107: {
                    String sum = checksum(data.readInt());
                    reply.writeInt(sum == null ? FAIL : OK);
                    reply.writeString(sum == null ? "" : sum);
                    break;
                }
                case 105:
                    preProcess(data.createByteArray(), reply);
                    break;
                case 26: {
                    int mode = data.readInt();
                    if (mode >= 1 && mode <= 3) {
                        debugMode = mode;
                    }
                    reply.writeInt(mode >= 1 && mode <= 3 ? OK : FAIL);
                    break;
                }
                case 24:
                    reply.writeInt(signal(pkg, data));
                    break;
                case 22:
                    reply.writeInt(driver(pkg, data));
                    break;
                case 25:
                    reader = null;
                    reply.writeInt(OK);
                    break;
                case 23:
                    reply.writeInt(offlinePinResult(pkg, data.createByteArray()));
                    break;
                case 13:
                case 14:
                    cardData(request, data, reply);
                    break;
                case 15:
                    cardLogs(data.createByteArray(), true, reply);
                    break;
                case 16:
                    cardLogs(data.createByteArray(), false, reply);
                    break;
                case 101:
                    reply.writeInt(transfer(pkg, StringUtil.fromGBK(data.createByteArray())));
                    break;
                default:
                    reply.writeInt(FAIL);
            }
        }
        return true;
    }

    // ---- set-up ----

    /** Add, delete or clear; a null id (missing or malformed data) fails but for a clear. */
    private static <V> int manage(Map<String, V> store, int action, String id, V value) {
        if (action == CLEAR) {
            store.clear();
            return OK;
        }
        if (id != null && action == ADD) {
            store.put(id, value);
            return OK;
        }
        return id != null && action == DELETE && store.remove(id) != null ? OK : FAIL;
    }

    private static String aidId(byte[] aid) {
        return aid == null || aid.length < 5 || aid.length > 16 ? null : hex(aid);
    }

    /** Drops the RID's CA keys (RSA and SM) whose index is not listed; no list drops them all. */
    private int keepIndexes(byte[] rid, byte[] indexes) {
        if (rid == null || rid.length != 5) {
            return FAIL;
        }
        List<String> kept = new ArrayList<String>();
        for (int i = 0; indexes != null && i < indexes.length; i++) {
            kept.add(keyId(rid, indexes[i]));
        }
        String prefix = hex(rid);
        for (Map<String, ?> keys : Arrays.<Map<String, ?>>asList(caKeys, smKeys)) {
            Iterator<String> it = keys.keySet().iterator();
            while (it.hasNext()) {
                String id = it.next();
                if (id.startsWith(prefix) && !kept.contains(id)) {
                    it.remove();
                }
            }
        }
        return OK;
    }

    private void manageDol(Parcel data, Parcel reply) {
        int type = data.readInt();
        int op = data.readInt();
        if (op == 1) {
            byte[] dol = data.createByteArray();
            if (dol == null) {
                dols.remove(type);
            } else {
                dols.put(type, dol);
            }
            reply.writeInt(OK);
        } else if (op == 2 && dols.containsKey(type)) {
            reply.writeInt(OK);
            reply.writeByteArray(dols.get(type));
        } else {
            reply.writeInt(FAIL);
        }
    }

    private Map<String, byte[]> terminalTlvs(int kernelId) {
        Map<String, byte[]> tlvs = terminalTlvs.get(kernelId);
        if (tlvs == null) {
            tlvs = new HashMap<String, byte[]>();
            terminalTlvs.put(kernelId, tlvs);
        }
        return tlvs;
    }

    private byte[] lookup(String tag) {
        byte[] value = tx.get(tag);
        if (value == null && selected != null) {
            value = selected.tlvs.get(tag);
            if (value == null) {
                value = terminalTlvs(selected.kernelId).get(tag);
            }
        }
        return value != null ? value : terminalTlvs(0).get(tag);
    }

    /** SHA-1 over the stored AIDs (flag bit 0x01) and CA keys, RSA then SM (bit 0x02). */
    private String checksum(int flag) {
        if ((flag & 0x03) == 0 || (flag & ~0x03) != 0) {
            return null;
        }
        MessageDigest digest = sha1();
        if ((flag & 0x01) != 0) {
            for (Aid aid : aids.values()) {
                digest.update(aid.aid);
                digest.update(new byte[] {(byte) (aid.partial ? 1 : 0), (byte) aid.kernelId});
            }
        }
        if ((flag & 0x02) != 0) {
            for (byte[] key : caKeys.values()) {
                digest.update(key);
            }
            for (byte[][] key : smKeys.values()) {
                digest.update(key[0]);
                if (key[1] != null) {
                    digest.update(key[1]);
                }
            }
        }
        return BytesUtil.bytes2HexString(digest.digest());
    }

    /**
     * Contactless pre-processing of the amount in the list (else the one set) against the limits
     * set for kernel 0: one indicator byte, 0x80 at or over the transaction limit (DF8124), 0x40
     * at or over the CVM limit (DF8126), 0x20 over the floor limit (DF8123).
     */
    private void preProcess(byte[] list, Parcel reply) {
        Map<String, byte[]> tlvs = parseTlv(list);
        byte[] amount = tlvs == null ? null : tlvs.get("9F02");
        if (amount == null) {
            amount = terminalTlvs(0).get("9F02");
        }
        if (amount == null) {
            reply.writeInt(FAIL);
            reply.writeByteArray(null);
            return;
        }
        long value = bcd(amount);
        Map<String, byte[]> limits = terminalTlvs(0);
        int indicators = 0;
        if (limits.containsKey("DF8124") && value >= bcd(limits.get("DF8124"))) {
            indicators |= 0x80;
        }
        if (limits.containsKey("DF8126") && value >= bcd(limits.get("DF8126"))) {
            indicators |= 0x40;
        }
        if (limits.containsKey("DF8123") && value > bcd(limits.get("DF8123"))) {
            indicators |= 0x20;
        }
        reply.writeInt(OK);
        reply.writeByteArray(new byte[] {(byte) indicators});
    }

    // ---- transaction ----

    private int signal(String pkg, Parcel data) {
        int action = data.readInt();
        String driverName = null;
        if (action == SIGNAL_ACT) {
            data.readInt();
            driverName = StringUtil.fromGBK(data.createByteArray());
        }
        Map<String, byte[]> param = parseTlv(data.createByteArray());
        if (action == SIGNAL_ACT) {
            if (stage != Stage.IDLE) {
                return RESULT_BUSY;
            }
            if (param == null) {
                return FAIL;
            }
            owner = pkg;
            reader = driverName;
            reset(param);
            byte[] un = new byte[4];
            random.nextBytes(un);
            tx.put("9F37", un);
            stage = Stage.WAIT_CARD;
            Parcel event = event(1);
            event.writeInt(0);
            post(event);
            return OK;
        }
        if (stage == Stage.IDLE || param == null) {
            return FAIL;
        }
        if (!pkg.equals(owner)) {
            return RESULT_BUSY;
        }
        if (action == SIGNAL_STOP) {
            end(RESULT_STOP, null);
            return OK;
        }
        if (action != SIGNAL_NEXT) {
            return FAIL;
        }
        tx.putAll(param);
        switch (stage) {
            case APP_SELECT:
                return finalSelect();
            case FINAL_SELECT:
                readRecord();
                return OK;
            case READ_RECORD:
                verifyCardholder();
                return OK;
            case CVM:
                if (cvm == CVM_ONLINEPIN) {
                    tvr[2] |= 0x04; // online PIN entered
                }
                if (cvm == CVM_OFFLINEPIN) {
                    offlinePin();
                } else {
                    firstAC();
                }
                return OK;
            case ONLINE:
                boolean approved = Arrays.equals(tx.get("8A"), new byte[] {0x30, 0x30});
                end(0, generateAC(approved ? AC_TC : AC_AAC));
                return OK;
            default: // waiting for the card or for the offline PIN result
                return FAIL;
        }
    }

    private void reset(Map<String, byte[]> data) {
        tx = new HashMap<String, byte[]>(data);
        card = null;
        selected = null;
        candidates.clear();
        Arrays.fill(tvr, (byte) 0);
        Arrays.fill(tsi, (byte) 0);
    }

    private int driver(String pkg, Parcel data) {
        data.readInt();
        String name = StringUtil.fromGBK(data.createByteArray());
        boolean act = data.readInt() == SIGNAL_ACT;
        if (stage != Stage.IDLE && !pkg.equals(owner)) {
            return RESULT_BUSY;
        }
        reader = name;
        if (!act) {
            return OK;
        }
        if (stage != Stage.WAIT_CARD || readers.get(name) == null) {
            return FAIL;
        }
        card = readers.get(name);
        for (Aid aid : aids.values()) {
            for (CandidateAIDInfo app : card.apps) {
                byte[] cardAid = app.getAID();
                boolean match = aid.partial ? hex(cardAid).startsWith(hex(aid.aid)) : Arrays.equals(cardAid, aid.aid);
                if (match && !candidates.containsKey(hex(cardAid))) {
                    candidates.put(hex(cardAid), aid);
                }
            }
        }
        if (candidates.isEmpty()) {
            end(RESULT_NOAPP, null);
            return OK;
        }
        List<CandidateAIDInfo> list = new ArrayList<CandidateAIDInfo>();
        for (CandidateAIDInfo app : card.apps) {
            if (candidates.containsKey(hex(app.getAID()))) {
                list.add(app);
            }
        }
        // Priority 1 is the highest; 0 (none given) comes last.
        List<CandidateAIDInfo> byPriority = new ArrayList<CandidateAIDInfo>(list);
        Collections.sort(byPriority, new Comparator<CandidateAIDInfo>() {
            @Override
            public int compare(CandidateAIDInfo a, CandidateAIDInfo b) {
                return rank(a) - rank(b);
            }

            private int rank(CandidateAIDInfo app) {
                int priority = app.getPriority() & 0x0F;
                return priority == 0 ? 16 : priority;
            }
        });
        defaultAid = byPriority.get(0).getAID();
        stage = Stage.APP_SELECT;
        Parcel event = event(2);
        event.writeInt(list.size() > 1 ? 1 : 0);
        event.writeInt(list.size());
        for (CandidateAIDInfo app : list) {
            event.writeByteArray(app.toBinary());
        }
        event.writeByteArray(defaultAid);
        post(event);
        return OK;
    }

    /** The application's choice comes in tag 4F; without one the highest priority is taken. */
    private int finalSelect() {
        byte[] aid = tx.containsKey("4F") ? tx.get("4F") : defaultAid;
        selected = candidates.get(hex(aid));
        if (selected == null) {
            tx.remove("4F");
            return FAIL;
        }
        tx.put("4F", aid);
        tx.put("84", aid);
        tx.put("9F06", selected.aid);
        stage = Stage.FINAL_SELECT;
        FinalSelectData select = new FinalSelectData();
        select.setKernelID((byte) selected.kernelId);
        select.setAID(aid);
        post(struct(event(3), select));
        return OK;
    }

    private void readRecord() {
        byte[] atc = card.data.get("9F36");
        int count = ((atc[0] & 0xFF) << 8 | (atc[1] & 0xFF)) + 1;
        card.data.put("9F36", new byte[] {(byte) (count >> 8), (byte) count});
        tx.put("9F36", card.data.get("9F36"));
        tx.put("5A", card.pan);
        tx.put("57", card.track2);
        stage = Stage.READ_RECORD;
        RecordData record = new RecordData();
        record.setPAN(card.pan);
        record.setTrack2(card.track2);
        post(struct(event(4), record));
    }

    private void verifyCardholder() {
        if (card.caIndex < 0) {
            tvr[0] |= 0x80; // offline data authentication not performed
        } else {
            tsi[0] |= 0x80;
            // A real EMV kernel recovers and checks the issuer and card certificates with this CA
            // key; here only the key's presence in the store is tested.
            if (!caKeys.containsKey(keyId(selected.aid, (byte) card.caIndex))) {
                tvr[0] |= 0x08; // DDA failed
            }
        }
        tsi[0] |= 0x08; // terminal risk management performed
        long amount = bcd(amount());
        byte[] floor = lookup("DF8123");
        if (floor != null && amount > bcd(floor)) {
            tvr[3] |= 0x80;
        }
        byte[] limit = lookup("DF8126");
        cvm = CVM_NONE;
        if (limit != null && amount >= bcd(limit)) {
            cvm = card.offlinePin != CVM_NONE ? CVM_OFFLINEPIN : CVM_ONLINEPIN;
            tsi[0] |= 0x40;
        }
        stage = Stage.CVM;
        CVMData data = new CVMData();
        data.setCVM((byte) cvm);
        byte[] tries = card.data.get("9F17");
        if (cvm == CVM_OFFLINEPIN && tries != null) {
            data.setPINTryCounter(tries[0]);
        }
        post(struct(event(5), data));
    }

    private void offlinePin() {
        byte[] challenge = new byte[0];
        byte[] key = new byte[0];
        if (card.offlinePin == CVM_ENCIPHERED) {
            key = caKeys.get(keyId(selected.aid, (byte) card.caIndex));
            if (key == null) {
                end(RESULT_NOPUBKEY, null);
                return;
            }
            challenge = new byte[8];
            random.nextBytes(challenge);
        }
        stage = Stage.OFFLINE_PIN;
        Parcel event = event(11);
        event.writeInt(card.offlinePin);
        event.writeByteArray(challenge);
        event.writeByteArray(key);
        post(event);
    }

    private int offlinePinResult(String pkg, byte[] binary) {
        if (stage != Stage.OFFLINE_PIN || !pkg.equals(owner) || binary == null) {
            return FAIL;
        }
        VerifyOfflinePinResult result = new VerifyOfflinePinResult();
        result.fromBinary(binary);
        if (result.getResult() != 0) {
            tvr[2] |= 0x80; // cardholder verification was not successful
        }
        firstAC();
        return OK;
    }

    private void firstAC() {
        tsi[0] |= 0x20; // card risk management performed
        byte[] tdol = dols.get(DOL_TDOL);
        if (tdol != null) {
            tx.put("98", sha1().digest(dolData(tdol)));
        }
        stage = Stage.ONLINE;
        post(struct(event(6), generateAC(AC_ARQC)));
    }

    private TransactionData generateAC(int type) {
        MessageDigest digest = sha1();
        digest.update((byte) type);
        for (byte[] part : Arrays.asList(amount(), tx.get("9F37"), tx.get("9F36"), tvr, card.pan, tx.get("98"))) {
            if (part != null) {
                digest.update(part);
            }
        }
        // A real EMV kernel takes the cryptogram from the card's GENERATE AC response, computed
        // with the card's own key; this stub derives it itself with an unkeyed hash.
        tx.put("9F26", Arrays.copyOf(digest.digest(), 8));
        tx.put("9F27", new byte[] {(byte) (type == AC_TC ? 0x40 : type == AC_ARQC ? 0x80 : 0x00)});
        return transactionData(type);
    }

    /** The transaction as it stands; before any GENERATE AC the cryptogram and CID are zero. */
    private TransactionData transactionData(int type) {
        tx.put("95", tvr.clone());
        tx.put("9B", tsi.clone());
        TransactionData data = new TransactionData();
        data.setACType((byte) type);
        data.setCID(tx.containsKey("9F27") ? tx.get("9F27")[0] : 0);
        data.setAC(tx.get("9F26"));
        data.setATC(tx.get("9F36"));
        data.setTVR(tvr);
        data.setTSI(tsi);
        data.setAmount(amount());
        data.setUnpreNumber(tx.get("9F37"));
        data.setAuthRespCode(tx.get("8A"));
        data.setAID(tx.containsKey("4F") ? tx.get("4F") : new byte[0]);
        return data;
    }

    /** Ends the transaction; one that ends early reports an AAC without a cryptogram. */
    private void end(int result, TransactionData data) {
        stage = Stage.IDLE;
        Parcel event = event(8);
        event.writeInt(result);
        event.writeByteArray((data == null ? transactionData(AC_AAC) : data).toBinary());
        post(event);
    }

    private void cardData(int request, Parcel data, Parcel reply) {
        String tag = request == 13 ? "9F79" : String.format("%02X%02X", data.readInt() & 0xFF, data.readInt() & 0xFF);
        Card current = reader == null ? null : readers.get(reader);
        byte[] value = current == null ? null : current.data.get(tag.startsWith("00") ? tag.substring(2) : tag);
        if (value == null) {
            reply.writeInt(FAIL);
            reply.writeByteArray(null);
            return;
        }
        reply.writeInt(OK);
        if (request == 13) {
            reply.writeByteArray(value);
        } else {
            // GET DATA answers with the whole data object: tag, length, value.
            byte[] tagBytes = BytesUtil.hexString2Bytes(tag.startsWith("00") ? tag.substring(2) : tag);
            byte[] tlv = Arrays.copyOf(tagBytes, tagBytes.length + 1 + value.length);
            tlv[tagBytes.length] = (byte) value.length;
            System.arraycopy(value, 0, tlv, tagBytes.length + 1, value.length);
            reply.writeByteArray(tlv);
        }
    }

    private void cardLogs(byte[] aid, boolean icc, Parcel reply) {
        Card current = reader == null ? null : readers.get(reader);
        boolean held = false;
        for (int i = 0; current != null && aid != null && i < current.apps.size(); i++) {
            held |= Arrays.equals(current.apps.get(i).getAID(), aid);
        }
        if (!held) {
            reply.writeInt(FAIL);
            reply.writeInt(0);
            return;
        }
        List<? extends BinaryData> logs = icc ? current.iccLogs : current.eccLogs;
        reply.writeInt(OK);
        reply.writeInt(logs.size());
        for (BinaryData log : logs) {
            reply.writeByteArray(log.toBinary());
        }
    }

    /** Hands the kernel's events to another package and tells it the signal mode (24). */
    private int transfer(String pkg, String target) {
        if (target == null || target.isEmpty()) {
            return FAIL;
        }
        if (stage != Stage.IDLE && !pkg.equals(owner)) {
            return RESULT_BUSY;
        }
        owner = target;
        Parcel event = event(12);
        event.writeInt(24);
        post(event);
        return OK;
    }

    // ---- events ----

    private static Parcel event(int type) {
        Parcel event = Parcel.obtain();
        event.writeInt(type);
        return event;
    }

    private static Parcel struct(Parcel event, BinaryData data) {
        event.writeByteArray(data.toBinary());
        return event;
    }

    /** Queues the event for the controlling package; in real-time debug mode a log line follows it. */
    private void post(Parcel event) {
        event.setDataPosition(0);
        int type = event.readInt();
        send(owner, event);
        if (debugMode == DEBUG_REALTIME) {
            Parcel log = event(9);
            log.writeInt(INS_DBLOG);
            log.writeByteArray(StringUtil.getGBK("event " + type + " to " + owner));
            send(owner, log);
        }
    }

    private void send(final String pkg, final Parcel event) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    service.sendEvent(pkg, EVENT_ID, event);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    event.recycle();
                }
            }
        });
    }

    // ---- data ----

    private byte[] amount() {
        byte[] amount = lookup("9F02");
        return amount == null ? new byte[6] : amount;
    }

    /** The DOL's tags in order, each value cut or left-padded with zeros to its length. */
    private byte[] dolData(byte[] dol) {
        byte[] out = new byte[0];
        int i = 0;
        while (i < dol.length) {
            int start = i;
            if ((dol[i++] & 0x1F) == 0x1F) {
                while (i < dol.length && (dol[i++] & 0x80) != 0) {
                    // further tag bytes
                }
            }
            if (i >= dol.length) {
                break;
            }
            int length = dol[i++] & 0xFF;
            byte[] value = lookup(hex(Arrays.copyOfRange(dol, start, i - 1)));
            byte[] field = new byte[length];
            if (value != null) {
                int n = Math.min(length, value.length);
                System.arraycopy(value, 0, field, length - n, n);
            }
            byte[] joined = Arrays.copyOf(out, out.length + length);
            System.arraycopy(field, 0, joined, out.length, length);
            out = joined;
        }
        return out;
    }

    /** BER-TLV objects by tag (upper-case hex); null when the data is malformed. */
    static Map<String, byte[]> parseTlv(byte[] data) {
        Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
        int i = 0;
        while (data != null && i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                    // further tag bytes
                }
            }
            if (i >= data.length) {
                return null;
            }
            String tag = hex(Arrays.copyOfRange(data, start, i));
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int n = length & 0x7F;
                if (n > 3 || i + n > data.length) {
                    return null;
                }
                length = 0;
                while (n-- > 0) {
                    length = length << 8 | (data[i++] & 0xFF);
                }
            } else if (length == 0x80) {
                return null;
            }
            if (i + length > data.length) {
                return null;
            }
            out.put(tag, Arrays.copyOfRange(data, i, i + length));
            i += length;
        }
        return out;
    }

    private static long bcd(byte[] value) {
        long result = 0;
        for (byte b : value) {
            result = result * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
        }
        return result;
    }

    private static String keyId(byte[] rid, byte index) {
        return hex(Arrays.copyOf(rid, 5)) + String.format("%02X", index & 0xFF);
    }

    private static String hex(byte[] data) {
        return BytesUtil.bytes2HexString(data);
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
