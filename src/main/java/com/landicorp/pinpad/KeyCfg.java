/*
 * Packs key-attribute settings into an 8-byte little-endian record. It holds four one-byte fields,
 * each char cut to its low byte, then a two-byte version and two zero reserved bytes.
 */
package com.landicorp.pinpad;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     描述 : 密钥属性配置
 * </pre>
 */
public class KeyCfg {
    public char mKeyUsage;
    public char mAlgorithm;
    public char mModeOfUse;
    public char mExportability;
    /**
     * Serialized as two bytes with the low byte first, so version 0x0102 becomes 02 01.
     */
    public short mVersion;

    public byte[] getBytes() {
        List<byte[]> lst = new ArrayList<>();
        /* 1 */lst.add(Utils.getBytes(mKeyUsage));
        /* 1 */lst.add(Utils.getBytes(mAlgorithm));
        /* 1 */lst.add(Utils.getBytes(mModeOfUse));
        /* 1 */lst.add(Utils.getBytes(mExportability));
        /* 2 */lst.add(Utils.getBytes(mVersion));
        /* 2 */byte[] v_rfu = new byte[2];
        lst.add(v_rfu);
        return Utils.sysCopy(lst);
    }
}
