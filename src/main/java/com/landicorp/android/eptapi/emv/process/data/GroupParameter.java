package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The SM2 curve y^2 = x^3 + ax + b over the prime p, with base point G of order n. Each value is
 * 32 bytes, big-endian.
 */
public class GroupParameter extends CStruct {

    private byte[] tP = new byte[32];
    private byte[] tA = new byte[32];
    private byte[] tB = new byte[32];
    private byte[] tGx = new byte[32];
    private byte[] tGy = new byte[32];
    private byte[] tN = new byte[32];

    public void setP(byte[] p) {
        setBytes(tP, p);
    }

    public void setA(byte[] a) {
        setBytes(tA, a);
    }

    public void setB(byte[] b) {
        setBytes(tB, b);
    }

    public void setGx(byte[] gx) {
        setBytes(tGx, gx);
    }

    public void setGy(byte[] gy) {
        setBytes(tGy, gy);
    }

    public void setN(byte[] n) {
        setBytes(tN, n);
    }

    /**
     * Writes the binary form as one byte array.
     */
    public void writeToParcel(Parcel data) {
        data.writeByteArray(toBinary());
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"tP", "tA", "tB", "tGx", "tGy", "tN"};
    }
}
