/*
 * Holds a cipher direction and an operate mode and serializes them as a small record through
 * getBytes, with shared constants for both fields.
 */
package com.landicorp.pinpad;

import java.util.ArrayList;
import java.util.List;

public class DesMode {

    public byte mEncOrDec;
    public byte mOperateMode;
 /**
 * 兼容标准的操作模式
      **/
    public final static byte DM_OM_TECB = (byte)0;

    public final static byte DM_OM_TCBC = (byte)1;

    /**
     * Algorithm.tDESCalc also compares the low byte of its desChoice against these two values.
     */
    public final static byte DM_ENC = (byte)0;// 加密

    public final static byte DM_DEC = (byte)1;// 解密


    public DesMode(byte encordec, byte operate_mode) {
        this.mEncOrDec = encordec;
        this.mOperateMode = operate_mode;
    }

    /**
     * Writes the direction, then the operate mode, then two zero RFU bytes.
     */
    public byte[] getBytes() {

        List<byte[]> lst = new ArrayList<>();
        /* 1 */byte[] v_enc = Utils.getBytes(mEncOrDec);
        lst.add(v_enc);
        /* 1 */byte[] v_omode = Utils.getBytes(mOperateMode);
        lst.add(v_omode);
        /* 2 */byte[] v_rfu = new byte[2];
        lst.add(v_rfu);
        return Utils.sysCopy(lst);
    }
}
