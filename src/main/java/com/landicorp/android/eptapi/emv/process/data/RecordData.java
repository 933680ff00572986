package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * Card data read from the application's records.
 */
public class RecordData extends CStruct {

    private byte cLenPAN; // PAN length in bytes
    private byte[] tPAN = new byte[10]; // PAN (tag 5A), BCD padded with F
    private byte cLenTrack2; // Track 2 equivalent data length in bytes
    private byte[] tTrack2 = new byte[19]; // Track 2 equivalent data (tag 57)

    public byte[] getPAN() {
        return BytesUtil.subBytes(tPAN, 0, cLenPAN);
    }

    public void setPAN(byte[] pan) {
        setBytes(tPAN, pan);
        cLenPAN = (byte) Math.min(pan.length, tPAN.length);
    }

    public byte[] getTrack2() {
        return BytesUtil.subBytes(tTrack2, 0, cLenTrack2);
    }

    public void setTrack2(byte[] track2) {
        setBytes(tTrack2, track2);
        cLenTrack2 = (byte) Math.min(track2.length, tTrack2.length);
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"cLenPAN", "tPAN", "cLenTrack2", "tTrack2"};
    }
}
