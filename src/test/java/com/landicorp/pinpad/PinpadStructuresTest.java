/*
 * Checks the byte layout that each pinpad structure gives from getBytes(). Ints and shorts are
 * written little-endian, for example region 2 as "02000000". The tests also check how KMS replies
 * are parsed from bytes, including a failing parse, and the tab-indented lines that the config
 * classes' dump writes to the log.
 */
package com.landicorp.pinpad;

import static com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinpadStructuresTest {
    /**
     * KeyHandle bytes: region 2 and KAP number 3 as 4-byte little-endian ints, the two byte
     * fields, then the short 0x0506 little-endian, giving "0605".
     */
    private static final String HANDLE = "02000000" + "03000000" + "01" + "04" + "0605";

    /**
     * n zero bytes as hex, that is 2n '0' characters; zeros(138) fills the rest of a 140-byte
     * field.
     */
    private static String zeros(int n) {
        return bytes2HexString(new byte[n]);
    }

    /**
     * Collects the messages logged under the tag, so dump output can be compared line by line.
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void structuresGiveTheirCBytes() {
        KeyHandle handle = new KeyHandle(new KapId(2, 3), (byte) 1, (byte) 4, (short) 0x0506);
        assertEquals(HANDLE, bytes2HexString(handle.getBytes()));
        assertEquals("01010000", bytes2HexString(new DesMode(DesMode.DM_DEC, DesMode.DM_OM_TCBC).getBytes()));
        // The two chars are written as one byte each, then two zero bytes follow.
        assertEquals(HANDLE + "0201" + "0000", bytes2HexString(new HmacParam(handle, (char) 2, (char) 1).getBytes()));
        // The first byte tells the two forms apart: 01 followed by a key handle, or 00 followed by
        // a little-endian int.
        assertEquals("01" + HANDLE, bytes2HexString(new HsmKeyBlob(handle).getBytes()));
        assertEquals("00" + "44332211", bytes2HexString(new HsmKeyBlob(0x11223344).getBytes()));

        EccGenParam ecc = new EccGenParam();
        ecc.mKeyHandle = handle;
        ecc.mKeyCfg = new KeyCfg();
        ecc.mKeyCfg.mKeyUsage = 0x11;
        ecc.mKeyCfg.mAlgorithm = 0x22;
        ecc.mKeyCfg.mModeOfUse = 0x33;
        ecc.mKeyCfg.mExportability = 0x44;
        ecc.mKeyCfg.mVersion = 0x0102;
        ecc.mGroupId = EccGenParam.PINPAD_ECP_DP_SECP256R1;
        // The handle, the four KeyCfg byte fields, the version 0x0102 as "0201", two zero bytes,
        // then the group id as a 4-byte int.
        assertEquals(HANDLE + "11223344" + "0201" + "0000" + "03000000", bytes2HexString(ecc.getBytes()));

        KMS_AuthInfo auth = new KMS_AuthInfo();
        auth.makeAuthInfoV1(hexString2Bytes("AABB"), (short) 2, (short) 1, hexString2Bytes("CC"));
        // Version byte 01, then the total length 15 = 6 (4-byte length + AABB) + 2 + 2 + 5 (4-byte
        // length + CC).
        assertEquals("01" + "0F000000" + "02000000AABB" + "0200" + "0100" + "01000000CC",
                bytes2HexString(auth.getBytes()));

        BpsInfo bps = new BpsInfo();
        bps.mTweak = hexString2Bytes("0102030405060708");
        bps.mDataType = BpsInfo.BPS_DATATYPE_DIGITS;
        bps.mKeyType = BpsInfo.BPS_DUKPT_DATA_REQ_KEY;
        bps.mIv = hexString2Bytes("A1A2");
        // Tweak 8 bytes, data type and key type one byte each, a zero byte, the IV length 02, then
        // the IV zero-filled to a 140-byte field: 152 bytes in all.
        assertEquals("0102030405060708" + "01" + "03" + "00" + "02" + "A1A2" + zeros(138),
                bytes2HexString(bps.getBytes()));
    }

    @Test
    public void bpsInfoCutsTweakAndIvToTheirFieldsAndZeroFillsMissingOnes() {
        BpsInfo bps = new BpsInfo();
        byte[] iv = new byte[150];
        Arrays.fill(iv, (byte) 0x5A);
        bps.mTweak = hexString2Bytes("010203040506070809");
        bps.mIv = iv;
        String ivField = bytes2HexString(Arrays.copyOf(iv, 140));
        // The 9-byte tweak is cut to 8 and the 150-byte IV to 140, so the length byte is 0x8C
        // (140); the unset type fields stay zero.
        assertEquals("0102030405060708" + "000000" + "8C" + ivField, bytes2HexString(bps.getBytes()));

        // With no tweak or IV set, all 152 bytes are zero.
        assertEquals(zeros(152), bytes2HexString(new BpsInfo().getBytes()));
    }

    @Test
    public void kmsRepliesAreParsed() {
        KMS_AuthOut out = new KMS_AuthOut();
        // The auth state comes from the second byte (A0); R follows as a 4-byte little-endian
        // length (3) and its bytes.
        assertEquals(0, out.fromBytes(hexString2Bytes("01A00000" + "03000000" + "112233")));
        assertEquals((byte) 0xA0, out.getAuthState());
        assertEquals("112233", bytes2HexString(out.getR()));

        KMS_ReqInfo req = new KMS_ReqInfo();
        // Version 00, total length 0x0B = 11 = 6 (R1) + 5 (terminal certificate); this version has
        // no enciphered certificate.
        assertEquals(0, req.fromBytes(hexString2Bytes("00" + "0B000000" + "02000000AABB" + "01000000CC")));
        assertEquals("AABB", bytes2HexString(req.getR1()));
        assertEquals("CC", bytes2HexString(req.getTerminalCrt()));
        assertNull(req.getTerminalCrt_E());
    }

    @Test
    public void kmsRepliesFollowStateAndVersion() {
        KMS_AuthOut out = new KMS_AuthOut();
        // With auth state 1, R is not taken even though the bytes hold one.
        out.fromBytes(hexString2Bytes("01010000" + "03000000" + "112233"));
        assertEquals(1, out.getAuthState());
        assertNull(out.getR());

        KMS_ReqInfo req = new KMS_ReqInfo();
        // Version 01 adds the third field: 0x11 = 17 = 5 + 6 + 6.
        assertEquals(0, req.fromBytes(hexString2Bytes("01" + "11000000" + "01000000AA" + "02000000CCCD" + "02000000EEEF")));
        assertEquals("AA", bytes2HexString(req.getR1()));
        assertEquals("CCCD", bytes2HexString(req.getTerminalCrt()));
        assertEquals("EEEF", bytes2HexString(req.getTerminalCrt_E()));

        // Version 02 is rejected with 1, and the fields filled by the parse above are cleared, not
        // kept.
        assertEquals(1, req.fromBytes(hexString2Bytes("02" + "05000000" + "01000000AA")));
        assertNull(req.getR1());
        assertNull(req.getTerminalCrt());
        assertNull(req.getTerminalCrt_E());
    }

    @Test
    public void configsDumpToTheLog() {
        DukptCfg dukpt = new DukptCfg();
        dukpt.mBase.mKeySystem = 2;
        dukpt.mBase.mKeyAlg = 1;
        dukpt.mBase.mMaxKeyNum = 10;
        // Each line gets one tab per indent level; a nested structure prints its name and then its
        // fields one level deeper.
        dukpt.dump("dukpt", 1);
        assertEquals(Arrays.asList("\tmBase : ", "\t\tmKeySystem : 2", "\t\tmKeyAlg : 1", "\t\tmMaxKeyNum : 10"),
                logs("dukpt"));

        FixedKeyCfg fixed = new FixedKeyCfg();
        fixed.mBase = null;
        // A null nested structure prints "null" one level below its name.
        fixed.dump("fixed", 0);
        assertEquals(Arrays.asList("mBase : ", "\tnull"), logs("fixed"));

        new CmbcAsyncKeyInfo("01", "20240101", "RSA2048").dump("cmbc", 2);
        assertEquals(Arrays.asList("\t\tmKeyIndex : 01", "\t\tmCreateTime : 20240101", "\t\tmKeyAttribute : RSA2048"),
                logs("cmbc"));
    }
}
