/*
 * Serializes an ECC key-generation request by joining the key handle record, the key configuration
 * record and the group id. The constants give group ids 0x00 through 0x0D.
 */
package com.landicorp.pinpad;

import java.util.ArrayList;
import java.util.List;

/**
 * ecc 参数
 */

public class EccGenParam {
    public KeyHandle mKeyHandle;
    public KeyCfg mKeyCfg;
    public int mGroupId;

    public static final int	PINPAD_ECP_DP_NONE	=  0x00;
    public static final int	PINPAD_ECP_DP_SECP192R1	=  0x01;
    public static final int	PINPAD_ECP_DP_SECP224R1	=  0x02;
    public static final int	PINPAD_ECP_DP_SECP256R1	=  0x03;
    public static final int	PINPAD_ECP_DP_SECP384R1	=  0x04;
    public static final int	PINPAD_ECP_DP_SECP521R1	=  0x05;
    public static final int	PINPAD_ECP_DP_BP256R1	=  0x06;
    public static final int	PINPAD_ECP_DP_BP384R1	=  0x07;
    public static final int	PINPAD_ECP_DP_BP512R1	=  0x08;
    public static final int	PINPAD_ECP_DP_CURVE25519 =	   0x09;
    public static final int	PINPAD_ECP_DP_SECP192K1	  =0x0A;
    public static final int	PINPAD_ECP_DP_SECP224K1	  =0x0B;
    public static final int	PINPAD_ECP_DP_SECP256K1	  =0x0C;
    public static final int    PINPAD_ECP_DP_CURVE448  =       0x0D;


    /**
     * mKeyHandle and mKeyCfg must both be set first, because each is dereferenced here. Output is
     * handle bytes, then config bytes, then the group id through Utils.getBytes(int).
     */
    public byte[] getBytes(){
        List<byte[]> lst = new ArrayList<>();
        byte[] KeyHandle = mKeyHandle.getBytes();
        lst.add(KeyHandle);

        byte[] KeyCfg = mKeyCfg.getBytes();
        lst.add(KeyCfg);

        /* 4 */byte[] GroupId = Utils.getBytes(mGroupId);
        lst.add(GroupId);


        return Utils.sysCopy(lst);
    }
}
