package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A revoked issuer public key certificate: the CA key it was signed with (RID and index) and the
 * certificate serial number.
 */
public class RecCert extends CStruct {

    private byte[] tRID = new byte[5];
    private byte cIndex; // CA public key index
    private byte[] tCertSN = new byte[3]; // Certificate serial number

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

    public void setCertSN(byte[] certSN) {
        setBytes(tCertSN, certSN);
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"tRID", "cIndex", "tCertSN"};
    }
}
