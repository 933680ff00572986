/*
 * Refers to a key either by handle or by system key id, and the constructor chosen sets a type
 * tag. getBytes writes the tag followed by whichever reference that tag selects.
 */
package com.landicorp.pinpad;

import java.util.ArrayList;
import java.util.List;

public class HsmKeyBlob {
    private char mType;
    private KeyHandle mKeyHandle;
    private int mSysKeyId;

    public final static int HSM_KEY_BLOB_TYPE_SE_SYSTEM_KEY = 0;
    public final static int HSM_KEY_BLOB_TYPE_SE_USER_KEY = 1;

    public HsmKeyBlob(KeyHandle keyHandle) {
        // Type 1 equals HSM_KEY_BLOB_TYPE_SE_USER_KEY; mSysKeyId stays 0.
        this.mType = 1;
        this.mKeyHandle = keyHandle;
    }

    public HsmKeyBlob(int sysKeyId) {
        // Type 0 equals HSM_KEY_BLOB_TYPE_SE_SYSTEM_KEY; mKeyHandle stays null, so getBytes must
        // branch on the type before using it.
        this.mType = 0;
        this.mSysKeyId = sysKeyId;
    }

    public byte[] getBytes() {
        List<byte[]> lst = new ArrayList<>();

        byte[] type = Utils.getBytes(this.mType);
        lst.add(type);
        if(1 == this.mType) {
            byte[] key_handle = this.mKeyHandle.getBytes();
            lst.add(key_handle);
        } else {
            /* 4 */byte[] sys_id = Utils.getBytes(this.mSysKeyId);
            lst.add(sys_id);
        }

        return Utils.sysCopy(lst);
    }
}
