/*
 * Holds one transaction response record: outcome, CVM and mode bytes, card data such as track 2,
 * cryptogram, CID, issuer application data, ATC and TVR, and terminal and transaction values. Six
 * byte arrays have a companion flag byte and two have a length byte; only the two length-prefixed
 * ones are trimmed by their getters. Every other array getter returns the field itself, so writes
 * through the result change this record. The class extends CStruct and names its members, in
 * declaration order, through getDeclaredMemberNames.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

public class AmexRespData extends CStruct {

    private byte cTranOutcome; // Transaction result
    private byte cCVMOutcome; // CVM result
    private byte cTranMode; // Processing mode
    /**
     * Signed Java byte giving how many of tDFName's 16 bytes getDFName hands on; a stored value
     * above 127 reads here as negative.
     */
    private byte cLenDFName; // DF name length
    private byte[] tDFName = new byte[16]; // DF name
    /**
     * Flag bytes like this one have their own getters; the matching data getters return their
     * arrays whatever the flag holds, so callers read the flag before trusting the data.
     */
    private byte cFlgTrack2; // Track2 data flag
    private byte[] tTrack2 = new byte[19]; // Track2 data
    private byte cFlgAC; // AC flag
    private byte[] tAC = new byte[8]; // Application cryptogram
    private byte cFlgCID; // CID flag
    private byte cCID; // CID
    /**
     * Signed length byte for the 32-byte tIssAppData, used only by getIssAppData.
     */
    private byte cLenIssAppData; // Issuer application data length
    private byte[] tIssAppData = new byte[32]; // Issuer application data
    private byte cFlgATC; // ATC flag
    private byte[] tATC = new byte[2]; // ATC value
    private byte cFlgTVR; // TVR flag
    private byte[] tTVR = new byte[5]; // TVR value
    private byte[] tUnpreNumber = new byte[4]; // Unpredictable Number (tag:9F37)
    private byte[] tTransCur = new byte[2]; // Transaction Currency Code (tag:5F2A)
    private byte cTransType; // Transaction type
    private byte[] tDate = new byte[3]; // Transaction date
    private byte[] tAmount_AuthN = new byte[6]; // Authorised amount (tag:9F02)
    private byte[] tAmount_AuthOthN = new byte[6]; // Other amount (tag:9F03)
    private byte[] tTmCntrCode = new byte[2]; // Terminal Country Code (tag:9F1A)
    //amex 个人化参数
    private byte cFlgCVMR;    //Flag for Cardholder Verification Method (CVM) Outcome
    private byte[] tCVMR = new byte[3]; //CVM Result
    private byte cFlgAIP;    //Flag of Application interchange profile
    private byte[] tAIP = new byte[2];//Application interchange profile
    private byte[] tTmCap = new byte[3]; // Terminal Capabilities(tag:9F33))
    private byte cTmType;  // Terminal Type(tag:9F35))
    private byte[] sTmVer = new byte[2];    // Application version number(tag:9F09))
    private byte[] sTransSN = new byte[4]; // transaction serial number


    public byte getTransOutcome() {
        return cTranOutcome;
    }

    public byte getCVMOutcome() {
        return cCVMOutcome  ;
    }

    public byte getTransMode() {
        return cTranMode;
    }


    /**
     * Passes start 0 and the length byte to BytesUtil.subBytes instead of returning the whole
     * 16-byte field; e.g. a length of 7 asks for the first 7 bytes.
     */
    public byte[] getDFName() {
        return BytesUtil.subBytes(tDFName, 0, cLenDFName);
    }


    /**
     * Returns all 19 bytes of the field itself, even when cFlgTrack2 marks no track 2 data.
     */
    public byte[] getTrack2() {
        return tTrack2;
    }

    public byte getFlgTrack2() {
        return cFlgTrack2;
    }

    public byte getFlgAC() {
        return cFlgAC;
    }

    public byte[] getAC() {
        return tAC;
    }

    public byte getFlgCID() {
        return cFlgCID;
    }


    public byte getCID() {
        return cCID;
    }


    /**
     * Trims like getDFName, with cLenIssAppData over the 32-byte tIssAppData.
     */
    public byte[] getIssAppData() {
        return BytesUtil.subBytes(tIssAppData, 0, cLenIssAppData);
    }


    public byte getFlgATC() {
        return cFlgATC;
    }


    public byte[] getATC() {
        return tATC;
    }


    public byte getFlgTVR() {
        return cFlgTVR;
    }


    public byte[] getTVR() {
        return tTVR;
    }


    public byte[] getTmCap() {
        return tTmCap;
    }


    public byte getTmType() {
        return cTmType;
    }


    public byte[] getTmVersion() {
        return sTmVer;
    }


    public byte[] getTransSN() {
        return sTransSN;
    }

    public byte[] getUnpreNumber() {
        return tUnpreNumber;
    }

    public byte[] getTransCurrency() {
        return tTransCur;
    }


    public byte getTransType() {
        return cTransType;
    }

    public byte[] getDate() {
        return tDate;
    }


    public byte[] getAuthAmount() {
        return tAmount_AuthN;
    }


    public byte[] getOtherAuthAmount() {
        return tAmount_AuthOthN;
    }


    public byte[] getTermCountryCode() {
        return tTmCntrCode;
    }


    public byte getFlgCVMR() {
        return cFlgCVMR;
    }


    public byte[] getCVMR() {
        return tCVMR;
    }

    public byte getFlgAIP() {
        return cFlgAIP;
    }

    public byte[] getAIP() {
        return tAIP;
    }


    /**
     * Casts super.clone() to this type; if CloneNotSupportedException is thrown, the stack trace
     * is printed and null is returned, so callers must handle null.
     */
    @Override
    public AmexRespData clone() {
        AmexRespData ret = null;
        try {
            ret = (AmexRespData) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return ret;
    }


    @Override
    protected String[] getDeclaredMemberNames() {
        // Each string matches a field declared above, in the same order, so adding, removing,
        // renaming or reordering a field needs the matching change here.
        return new String[]{"cTranOutcome","cCVMOutcome", "cTranMode", "cLenDFName", "tDFName",
                "cFlgTrack2", "tTrack2", "cFlgAC",
                "tAC", "cFlgCID", "cCID", "cLenIssAppData", "tIssAppData", "cFlgATC",
                "tATC", "cFlgTVR", "tTVR", "tUnpreNumber",
                "tTransCur", "cTransType", "tDate", "tAmount_AuthN", "tAmount_AuthOthN", "tTmCntrCode",
                "cFlgCVMR", "tCVMR", "cFlgAIP", "tAIP", "tTmCap", "cTmType", "sTmVer","sTransSN"};
    }

}
