package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A certification authority's SM2 public key, found by RID and index. The curve it lies on is
 * given by a {@link GroupParameter}.
 */
public class SMCAPKey extends CStruct {

    private byte[] tRID = new byte[5]; // Registered application provider identifier
    private byte cIndex; // CA public key index (tag 8F)
    private byte cHashAlgorithm; // Hash algorithm indicator, 07 = SM3
    private byte cArithAlgorithm; // Public key algorithm indicator, 04 = SM2
    private byte[] tPublicKey = new byte[64]; // Public key point, x then y
    private byte[] tExpiryDate = new byte[3]; // Expiry date, YYMMDD in BCD
    private byte[] tCheckSum = new byte[32]; // SM3 over RID, index and public key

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

    public void setPublicKey(byte[] publicKey) {
        setBytes(tPublicKey, publicKey);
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
        return new String[]{"tRID", "cIndex", "cHashAlgorithm", "cArithAlgorithm", "tPublicKey",
                "tExpiryDate", "tCheckSum"};
    }
}
