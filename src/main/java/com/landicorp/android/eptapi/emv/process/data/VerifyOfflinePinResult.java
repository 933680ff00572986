package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The outcome of an offline PIN verification that the application ran with the card: a result
 * code (0 when the card accepted the PIN) and the card's status word.
 */
public class VerifyOfflinePinResult extends CStruct {

    private byte cResult;
    private byte[] tSW12 = new byte[2]; // SW1 SW2 of the VERIFY command

    public VerifyOfflinePinResult() {
    }

    public VerifyOfflinePinResult(int result, int sw1sw2) {
        setResult(result);
        setSw1Sw2(sw1sw2);
    }

    /**
     * The result code, 0..255.
     */
    public int getResult() {
        return cResult & 0xFF;
    }

    public void setResult(int result) {
        cResult = (byte) result;
    }

    /**
     * SW1 in the high byte, SW2 in the low byte, e.g. 0x9000 or 0x63C2.
     */
    public int getSw1Sw2() {
        return ((tSW12[0] & 0xFF) << 8) | (tSW12[1] & 0xFF);
    }

    public void setSw1Sw2(int sw1sw2) {
        tSW12[0] = (byte) (sw1sw2 >> 8);
        tSW12[1] = (byte) sw1sw2;
    }

    /**
     * Writes the binary form as one byte array.
     */
    public void writeToParcel(Parcel data) {
        data.writeByteArray(toBinary());
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"cResult", "tSW12"};
    }
}
