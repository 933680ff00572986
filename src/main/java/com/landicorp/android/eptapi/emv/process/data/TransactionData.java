package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The state of a transaction when the card generated its last application cryptogram.
 */
public class TransactionData extends CStruct {

    private byte cACType; // One of EMVKernel.EMV_ACTION_* (AAC, TC, ARQC)
    private byte cCID; // Cryptogram information data (tag 9F27)
    private byte[] tAC = new byte[8]; // Application cryptogram (tag 9F26)
    private byte[] tATC = new byte[2]; // Application transaction counter (tag 9F36)
    private byte[] tTVR = new byte[5]; // Terminal verification results (tag 95)
    private byte[] tTSI = new byte[2]; // Transaction status information (tag 9B)
    private byte[] tAmount = new byte[6]; // Authorised amount (tag 9F02), BCD
    private byte[] tUnpreNumber = new byte[4]; // Unpredictable number (tag 9F37)
    private byte[] tAuthRespCode = new byte[2]; // Authorisation response code (tag 8A)
    private byte cLenAID; // AID length
    private byte[] tAID = new byte[16]; // AID (tag 4F)

    public byte getACType() {
        return cACType;
    }

    public void setACType(byte acType) {
        cACType = acType;
    }

    public byte getCID() {
        return cCID;
    }

    public void setCID(byte cid) {
        cCID = cid;
    }

    public byte[] getAC() {
        return tAC;
    }

    public void setAC(byte[] ac) {
        setBytes(tAC, ac);
    }

    public byte[] getATC() {
        return tATC;
    }

    public void setATC(byte[] atc) {
        setBytes(tATC, atc);
    }

    public byte[] getTVR() {
        return tTVR;
    }

    public void setTVR(byte[] tvr) {
        setBytes(tTVR, tvr);
    }

    public byte[] getTSI() {
        return tTSI;
    }

    public void setTSI(byte[] tsi) {
        setBytes(tTSI, tsi);
    }

    public byte[] getAmount() {
        return tAmount;
    }

    public void setAmount(byte[] amount) {
        setBytes(tAmount, amount);
    }

    public byte[] getUnpreNumber() {
        return tUnpreNumber;
    }

    public void setUnpreNumber(byte[] unpreNumber) {
        setBytes(tUnpreNumber, unpreNumber);
    }

    public byte[] getAuthRespCode() {
        return tAuthRespCode;
    }

    public void setAuthRespCode(byte[] authRespCode) {
        setBytes(tAuthRespCode, authRespCode);
    }

    public byte[] getAID() {
        return BytesUtil.subBytes(tAID, 0, cLenAID);
    }

    public void setAID(byte[] aid) {
        setBytes(tAID, aid);
        cLenAID = (byte) Math.min(aid.length, tAID.length);
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"cACType", "cCID", "tAC", "tATC", "tTVR", "tTSI", "tAmount",
                "tUnpreNumber", "tAuthRespCode", "cLenAID", "tAID"};
    }
}
