package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * One transaction log record of the card, in the entries of its log format (tag 9F4F).
 */
public class ICCLog extends CStruct {

    private byte[] tDate = new byte[3]; // Transaction date (tag 9A), YYMMDD in BCD
    private byte[] tTime = new byte[3]; // Transaction time (tag 9F21), HHMMSS in BCD
    private byte[] tAmount = new byte[6]; // Authorised amount (tag 9F02), BCD
    private byte[] tOtherAmount = new byte[6]; // Other amount (tag 9F03), BCD
    private byte[] tCountryCode = new byte[2]; // Terminal country code (tag 9F1A)
    private byte[] tCurrencyCode = new byte[2]; // Transaction currency code (tag 5F2A)
    private byte cTransType; // Transaction type (tag 9C)
    private byte[] tATC = new byte[2]; // Application transaction counter (tag 9F36)
    private byte cLenMerchantName; // Merchant name length
    private byte[] tMerchantName = new byte[20]; // Merchant name (tag 9F4E)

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

    public byte[] getAmount() {
        return tAmount;
    }

    public void setAmount(byte[] amount) {
        setBytes(tAmount, amount);
    }

    public byte[] getOtherAmount() {
        return tOtherAmount;
    }

    public void setOtherAmount(byte[] otherAmount) {
        setBytes(tOtherAmount, otherAmount);
    }

    public byte[] getCountryCode() {
        return tCountryCode;
    }

    public void setCountryCode(byte[] countryCode) {
        setBytes(tCountryCode, countryCode);
    }

    public byte[] getCurrencyCode() {
        return tCurrencyCode;
    }

    public void setCurrencyCode(byte[] currencyCode) {
        setBytes(tCurrencyCode, currencyCode);
    }

    public byte getTransType() {
        return cTransType;
    }

    public void setTransType(byte transType) {
        cTransType = transType;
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
        return new String[]{"tDate", "tTime", "tAmount", "tOtherAmount", "tCountryCode",
                "tCurrencyCode", "cTransType", "tATC", "cLenMerchantName", "tMerchantName"};
    }
}
