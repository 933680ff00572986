/*
 * Parses an authentication reply into version, state and message fields, keeping the message only
 * when the state byte is 0xA0.
 */
package com.landicorp.pinpad;

import java.util.Arrays;

public class KMS_AuthOut {
    private byte mVersion;
    private byte mAuthState;
    private byte[] mAuthMsg;

    public byte getAuthState() {
        return this.mAuthState;
    }

    public byte[] getR() {
        return mAuthMsg;
    }

    /**
     * Reads fixed offsets: byte 0 is the version, byte 1 is the state, bytes 2-3 are skipped,
     * bytes 4-7 hold the length, and the message follows from byte 8. It always returns 0.
     */
    public int fromBytes(byte[] bytes) {
        int index = 0;
        byte[] array_tmp;
        array_tmp = Arrays.copyOfRange(bytes, index, 4);
        this.mVersion = array_tmp[0];
        this.mAuthState = array_tmp[1];
        index += 4;

        int len = 0;
        array_tmp = Arrays.copyOfRange(bytes, index, 8);
        len = Utils.getInt(array_tmp);
        index += 4;

        // For other states the message is dropped, so getR returns null.
        if(this.mAuthState == (byte)0xA0) {
            this.mAuthMsg = Arrays.copyOfRange(bytes, index, 8 + len);
        } else {
            this.mAuthMsg = null;
        }
        return 0;
    }
}
