/*
 * Holds tweak, data type, key type and IV settings and serializes them into a fixed-layout byte
 * record through getBytes. Arrays that are null or short are zero-filled, and long ones are
 * truncated to their slot size.
 */
package com.landicorp.pinpad;

import java.util.ArrayList;
import java.util.List;

public class BpsInfo {
    public final static byte BPS_DUKPT_PIN_KEY = (byte)1;
    public final static byte BPS_DUKPT_DATA_BOTH_REQ_KEY = (byte)2;
    public final static byte BPS_DUKPT_DATA_REQ_KEY = (byte)3;
    public byte[] mTweak;
    public byte mDataType;
    public byte mKeyType;
    public byte[] mIv;

    public final static byte BPS_DATATYPE_DIGITS = (byte)1;
    public final static byte BPS_DATATYPE_ISOCHARS = (byte)2;

    /**
     * Writes in order: an 8-byte tweak, data type, key type, one zero RFU byte, an IV length byte,
     * then a 140-byte IV area.
     */
    public byte[] getBytes(){
        List<byte[]> lst = new ArrayList<>();


        /* 8 */byte[] tweak = new byte[8];
        /* 1 */byte[] rfu = new byte[1];
        /* 140 */byte[] IV = new byte[140];

        int tmpLen = 0;
        if(mTweak != null) {
            tmpLen = mTweak.length;
            // A longer tweak is cut to 8 bytes, and a shorter one is zero-filled on the right.
            System.arraycopy(mTweak, 0, tweak, 0, tmpLen>8?8:tmpLen);
        }
        lst.add(tweak);

        /* 1 */byte[] datatype = Utils.getBytes(this.mDataType);
        lst.add(datatype);

        /* 1 */byte[] keytype = Utils.getBytes(this.mKeyType);
        lst.add(keytype);

        lst.add(rfu);

        tmpLen = 0;
        if(mIv != null) {
            // Caps the IV at 140 bytes, and the length byte records what was copied. A 200-byte IV
            // gives 140 (0x8C); a 16-byte IV gives 16, with the other 124 bytes zero; null gives
            // 0.
            tmpLen = (mIv.length < 140) ? mIv.length : 140;
            System.arraycopy(mIv, 0, IV, 0, tmpLen);
        }
        /* 1 */byte[] IVSize = Utils.getBytes((byte)tmpLen);
        lst.add(IVSize);
        lst.add(IV);

        return Utils.sysCopy(lst);
    }

}
