package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * An application that both the terminal and the card support, offered for application selection.
 */
public class CandidateAIDInfo extends CStruct {

    private byte cLenAID; // AID length
    private byte[] tAID = new byte[16]; // AID (tag 4F)
    private byte cLenLabel; // Application label length
    private byte[] tLabel = new byte[16]; // Application label (tag 50)
    private byte cPriority; // Application priority indicator (tag 87), 0 when the card gives none

    public byte[] getAID() {
        return BytesUtil.subBytes(tAID, 0, cLenAID);
    }

    public void setAID(byte[] aid) {
        setBytes(tAID, aid);
        cLenAID = (byte) Math.min(aid.length, tAID.length);
    }

    /**
     * The label as GBK text.
     */
    public String getLabel() {
        return StringUtil.fromGBK(BytesUtil.subBytes(tLabel, 0, cLenLabel));
    }

    public void setLabel(String label) {
        byte[] bytes = StringUtil.getGBK(label);
        setBytes(tLabel, bytes);
        cLenLabel = (byte) Math.min(bytes.length, tLabel.length);
    }

    public byte getPriority() {
        return cPriority;
    }

    public void setPriority(byte priority) {
        cPriority = priority;
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"cLenAID", "tAID", "cLenLabel", "tLabel", "cPriority"};
    }
}
