/*
 * Parses a versioned request into a random value and one or two terminal certificates, exposed
 * through getters after fromBytes runs.
 */
package com.landicorp.pinpad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KMS_ReqInfo {
    private byte mVersion;
    private byte[] mMsg;

    private byte[] mR1;
    private byte[] mTerminalCrt;
    private byte[] mTerminalCrt_E;

    public byte[] getR1() {
        return mR1;
    }

    public byte[] getTerminalCrt() {
        return mTerminalCrt;
    }

    public byte[] getTerminalCrt_E() {
        return mTerminalCrt_E;
    }

    /**
     * Outer frame: byte 0 is the version, bytes 1-4 hold a length, and bytes 5 to 5+len become
     * mMsg. Inner fields are then read from offset 0 of mMsg.
     */
    public int fromBytes(byte[] bytes) {
        int index = 0;
        byte[] array_tmp;
        array_tmp = Arrays.copyOfRange(bytes, index, 1);
        mVersion = array_tmp[0];
        ++index;

        int len = 0;
        array_tmp = Arrays.copyOfRange(bytes, index, 5);
        len = Utils.getInt(array_tmp);
        index += 4;

        mMsg = Arrays.copyOfRange(bytes, index, 5 + len);
        // Version 0 layout: r1 length (4 bytes), r1, certificate length (4 bytes), certificate.
        // With a 16-byte r1, r1 occupies 4-19, the certificate length 20-23, and the certificate
        // starts at 24.
        if(mVersion == 0) {
            List<byte[]> list = new ArrayList<>();
            index = 0;
            int v_r1_len = Utils.getInt(Arrays.copyOfRange(mMsg, index, index + 4));
            index += 4;

            mR1 = Arrays.copyOfRange(mMsg, index, index + v_r1_len);
            index += v_r1_len;

            int v_term_cert_len = Utils.getInt(Arrays.copyOfRange(mMsg, index, index + 4));
            index += 4;

            mTerminalCrt = Arrays.copyOfRange(mMsg, index, index + v_term_cert_len);
            index += v_term_cert_len;

            mTerminalCrt_E = null;
        } else if(mVersion == 1) {
            List<byte[]> list = new ArrayList<>();
            index = 0;
            int v_r1_len = Utils.getInt(Arrays.copyOfRange(mMsg, index, index + 4));
            index += 4;

            mR1 = Arrays.copyOfRange(mMsg, index, index + v_r1_len);
            index += v_r1_len;

            int v_term_cert_len = Utils.getInt(Arrays.copyOfRange(mMsg, index, index + 4));
            index += 4;

            mTerminalCrt = Arrays.copyOfRange(mMsg, index, index + v_term_cert_len);
            index += v_term_cert_len;

            int v_term_cert_len_E = Utils.getInt(Arrays.copyOfRange(mMsg, index, index + 4));
            index += 4;

            mTerminalCrt_E = Arrays.copyOfRange(mMsg, index, index + v_term_cert_len_E);
            index += v_term_cert_len_E;
        } else {
            mR1 = null;
            mTerminalCrt = null;
            mTerminalCrt_E = null;
            return 1;
        }

        return 0;
    }
}
