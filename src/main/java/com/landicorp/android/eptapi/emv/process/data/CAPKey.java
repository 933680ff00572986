package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A certification authority's RSA public key, found by RID and index.
 */
public class CAPKey extends CStruct {

    private byte[] tRID = new byte[5]; // Registered application provider identifier
    private byte cIndex; // CA public key index (tag 8F)
    private byte cHashAlgorithm; // Hash algorithm indicator, 01 = SHA-1
    private byte cArithAlgorithm; // Public key algorithm indicator, 01 = RSA
    private byte cLenModulus; // Modulus length, read unsigned
    private byte[] tModulus = new byte[248]; // Modulus
    private byte cLenExponent; // Exponent length
    private byte[] tExponent = new byte[3]; // Exponent, 03 or 010001
    private byte[] tExpiryDate = new byte[3]; // Expiry date, YYMMDD in BCD
    private byte[] tCheckSum = new byte[20]; // SHA-1 over RID, index, modulus and exponent

    public byte[] getRID() {
        return tRID;
    }

    public void setRID(byte[] rid) {
        setBytes(tRID, rid);
    }

    public byte getIndex() {
        return cIndex;
    }

    public void setIndex(byte index) {
        cIndex = index;
    }

    public byte getHashAlgorithm() {
        return cHashAlgorithm;
    }

    public void setHashAlgorithm(byte hashAlgorithm) {
        cHashAlgorithm = hashAlgorithm;
    }

    public byte getArithAlgorithm() {
        return cArithAlgorithm;
    }

    public void setArithAlgorithm(byte arithAlgorithm) {
        cArithAlgorithm = arithAlgorithm;
    }

    /**
     * Trimmed to the modulus length.
     */
    public byte[] getModulus() {
        return BytesUtil.subBytes(tModulus, 0, cLenModulus & 0xFF);
    }

    /**
     * Sets the modulus and its length; at most 248 bytes are kept.
     */
    public void setModulus(byte[] modulus) {
        setBytes(tModulus, modulus);
        cLenModulus = (byte) Math.min(modulus.length, tModulus.length);
    }

    /**
     * Trimmed to the exponent length.
     */
    public byte[] getExponent() {
        return BytesUtil.subBytes(tExponent, 0, cLenExponent & 0xFF);
    }

    public void setExponent(byte[] exponent) {
        setBytes(tExponent, exponent);
        cLenExponent = (byte) Math.min(exponent.length, tExponent.length);
    }

    public byte[] getExpiryDate() {
        return tExpiryDate;
    }

    public void setExpiryDate(byte[] expiryDate) {
        setBytes(tExpiryDate, expiryDate);
    }

    public byte[] getCheckSum() {
        return tCheckSum;
    }

    public void setCheckSum(byte[] checkSum) {
        setBytes(tCheckSum, checkSum);
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"tRID", "cIndex", "cHashAlgorithm", "cArithAlgorithm", "cLenModulus",
                "tModulus", "cLenExponent", "tExponent", "tExpiryDate", "tCheckSum"};
    }
}
