package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The application chosen in final selection and the kernel that processes it.
 */
public class FinalSelectData extends CStruct {

    private byte cKernelID; // One of EMVKernel.EMV_KERNELID_*
    private byte cLenAID; // AID length
    private byte[] tAID = new byte[16]; // AID (tag 4F)

    public byte getKernelID() {
        return cKernelID;
    }

    public void setKernelID(byte kernelID) {
        cKernelID = kernelID;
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
        return new String[]{"cKernelID", "cLenAID", "tAID"};
    }
}
