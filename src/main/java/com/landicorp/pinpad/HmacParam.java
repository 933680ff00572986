/*
 * Carries the key handle, hash algorithm and MAC key type for an HMAC request and serializes them
 * with getBytes. The two byte constants give generate and verify codes.
 */
package com.landicorp.pinpad;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     描述 : HMAC信息
 * </pre>
 */
public class HmacParam {
    public KeyHandle mKeyHandle;

    public char mHashAlg;

    public char mMacKeyType;
    /**
     * 生成hmac
     */
    public final static byte HM_GENERATE_HMAC = (byte)1;
    /**
     * 验证hmac
     */
    public final static byte HM_VERIFY_HMAC = (byte)2;

    public HmacParam(KeyHandle keyHandle, char hashAlg, char macKeyType) {
        this.mKeyHandle = keyHandle;
        this.mHashAlg = hashAlg;
        this.mMacKeyType = macKeyType;
    }

    /**
     * Writes the key handle record, the hash algorithm, the MAC key type, then two zero RFU bytes;
     * mKeyHandle must be non-null.
     */
    public byte[] getBytes() {

        List<byte[]> lst = new ArrayList<>();
        byte[] v_key_handle = mKeyHandle.getBytes();
        lst.add(v_key_handle);
        byte[] v_hash_alg = Utils.getBytes(mHashAlg);
        lst.add(v_hash_alg);
        byte[] v_mac_key_type = Utils.getBytes(mMacKeyType);
        lst.add(v_mac_key_type);
        /* 2 */byte[] v_rfu = new byte[2];
        lst.add(v_rfu);
        return Utils.sysCopy(lst);
    }
}
