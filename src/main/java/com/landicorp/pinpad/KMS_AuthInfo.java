/*
 * Builds a versioned authentication message. makeAuthInfoV1 sets the version and packs the fields
 * into mAuthMsg, and getBytes frames that message with the version and its length.
 */
package com.landicorp.pinpad;

import java.util.ArrayList;
import java.util.List;

public class KMS_AuthInfo {
    private byte mVersion;
    private byte[] mAuthMsg;

    /**
     * Packs the random length, random bytes, total and current certificate levels, certificate
     * length and certificate bytes; random and crt must be non-null.
     */
    public void makeAuthInfoV1(byte[] random, short total_cert_level, short current_cert_level, byte[] crt) {
        this.mVersion = 0x01;
        List<byte[]> lst = new ArrayList<>();
        byte[] v_r2_len = Utils.getBytes(random.length);
        lst.add(v_r2_len);
        byte[] v_r2 = random;
        lst.add(v_r2);
        byte[] v_total_cert_level = Utils.getBytes(total_cert_level);
        lst.add(v_total_cert_level);
        byte[] v_current_cert_level = Utils.getBytes(current_cert_level);
        lst.add(v_current_cert_level);


        byte[] v_crt_len = Utils.getBytes(crt.length);
        lst.add(v_crt_len);

        byte[] v_crt = crt;
        lst.add(v_crt);

        this.mAuthMsg = Utils.sysCopy(lst);
    }

    /**
     * makeAuthInfoV1 must run first; otherwise mAuthMsg is null and reading its length throws.
     */
    public byte[] getBytes() {
        List<byte[]> lst = new ArrayList<>();
        /* 1 */byte[] v_version = Utils.getBytes(mVersion);
        lst.add(v_version);

        /* 4 */byte[] v_len_array = Utils.getBytes(mAuthMsg.length);
        lst.add(v_len_array);

        byte[] v_AuthMsg = mAuthMsg;
        lst.add(v_AuthMsg);

        return Utils.sysCopy(lst);
    }
}
