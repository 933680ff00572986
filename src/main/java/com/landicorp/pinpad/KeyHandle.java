/*
 * Identifies a key by its owning KAP, key system, type and index. It packs these into a 12-byte
 * little-endian record in that field order.
 */
package com.landicorp.pinpad;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     描述 : 密钥句柄（所属KAP、密钥体系、密钥类型、密钥索引）
 * </pre>
 */
public class KeyHandle {
    public KapId mKapId;
    public byte mKeySystem;
    public byte mKeyType;
    public short mKeyIndex;

    public KeyHandle(KapId kapId, byte keySystem, byte keyType, short keyIndex) {
        this.mKapId = kapId;
        this.mKeySystem = keySystem;
        this.mKeyType = keyType;
        this.mKeyIndex = keyIndex;
    }

    /**
     * Reads mKapId's fields directly, so a handle built with a null KapId throws
     * NullPointerException here.
     */
    public byte[] getBytes() {
        List<byte[]> lst = new ArrayList<>();
        /* 4 */lst.add(Utils.getBytes(mKapId.mRegionId));
        /* 4 */lst.add(Utils.getBytes(mKapId.mKapNum));
        /* 1 */lst.add(Utils.getBytes(mKeySystem));
        /* 1 */lst.add(Utils.getBytes(mKeyType));
        /* 2 */lst.add(Utils.getBytes(mKeyIndex));
        return Utils.sysCopy(lst);
    }
}
