package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * One electronic cash load log record of the card: the data object a PUT DATA changed (P1 P2,
 * e.g. 9F79 for the balance) with its value before and after.
 */
public class ECCLog extends CStruct {

    private byte cP1; // PUT DATA P1
    private byte cP2; // PUT DATA P2
    private byte[] tBeforeValue = new byte[6]; // Value before the load, BCD
    private byte[] tAfterValue = new byte[6]; // Value after the load, BCD
    private byte[] tDate = new byte[3]; // Transaction date (tag 9A), YYMMDD in BCD
    private byte[] tTime = new byte[3]; // Transaction time (tag 9F21), HHMMSS in BCD
    private byte[] tCountryCode = new byte[2]; // Terminal country code (tag 9F1A)
    private byte[] tATC = new byte[2]; // Application transaction counter (tag 9F36)
    private byte cLenMerchantName; // Merchant name length
    private byte[] tMerchantName = new byte[20]; // Merchant name (tag 9F4E)

    public byte getP1() {
        return cP1;
    }

    public void setP1(byte p1) {
        cP1 = p1;
    }

    public byte getP2() {
        return cP2;
    }

    public void setP2(byte p2) {
        cP2 = p2;
    }

    public byte[] getBeforeValue() {
        return tBeforeValue;
    }

    public void setBeforeValue(byte[] beforeValue) {
        setBytes(tBeforeValue, beforeValue);
    }

    public byte[] getAfterValue() {
        return tAfterValue;
    }

    public void setAfterValue(byte[] afterValue) {
        setBytes(tAfterValue, afterValue);
    }

    public byte[] getDate() {
        return tDate;
    }

    public void setDate(byte[] date) {
        setBytes(tDate, date);
    }

    public byte[] getTime() {
        return tTime;
    }

    public void setTime(byte[] time) {
        setBytes(tTime, time);
    }

    public byte[] getCountryCode() {
        return tCountryCode;
    }

    public void setCountryCode(byte[] countryCode) {
        setBytes(tCountryCode, countryCode);
    }

    public byte[] getATC() {
        return tATC;
    }

    public void setATC(byte[] atc) {
        setBytes(tATC, atc);
    }

    public String getMerchantName() {
        return StringUtil.fromGBK(BytesUtil.subBytes(tMerchantName, 0, cLenMerchantName));
    }

    public void setMerchantName(String merchantName) {
        byte[] bytes = StringUtil.getGBK(merchantName);
        setBytes(tMerchantName, bytes);
        cLenMerchantName = (byte) Math.min(bytes.length, tMerchantName.length);
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"cP1", "cP2", "tBeforeValue", "tAfterValue", "tDate", "tTime",
                "tCountryCode", "tATC", "cLenMerchantName", "tMerchantName"};
    }
}
