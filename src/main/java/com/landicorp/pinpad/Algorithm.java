/*
 * Computes DES or triple-DES blocks in ECB mode with no padding, and builds an 8-byte MAC on top
 * of that block routine. tDESCalc checks its inputs, picks single DES for 8-byte keys and DESede
 * otherwise, and returns null on any rejection or cipher error. calculateMac zero-pads the data
 * and chains single-DES encryptions through tDESCalc. For 16 or 24-byte keys it then applies a
 * decrypt step and an encrypt step to the last block.
 */
package com.landicorp.pinpad;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <pre>
 *     描述 : 计算函数类
 * </pre>
 */
public class Algorithm {
    /**
     * Holds only static helpers, so the private constructor blocks instantiation.
     */
    private Algorithm(){}
    /**
     * TDES算法
     * @param desChoice (输入) 有两部分：
     * 加解密选择 [DesMode.DM_ENC / DesMode.DM_DEC] 低 8位
     * RFU 高 8位，必须为0
     * @param key (输入) 密钥值，长度为8、16或24字节
     * @param data (输入) 数据输入值，长度为8的倍数
     * @return null 失败，非null为与输入数据等长的输出
     */
    public static byte[] tDESCalc(int desChoice, byte[] key, byte[] data){
        // Every rejected input returns this null, and so does a cipher failure below.
        byte[] cyphertext = null;

        if((key == null)||(data==null)){ return cyphertext; }
        // Only bits 8-15 are tested for the RFU part; the low byte selects the direction.
        if(((desChoice&0xFF00) != 0)){ return cyphertext; }
        // NoPadding cannot process a partial block, so the length is checked here; zero-length
        // data passes this check.
        if(data.length%8 != 0){ return cyphertext; }
        if( !(key.length == 8 || key.length == 16 || key.length == 24)){ return cyphertext; }

        String transformation = null;
        String algorithm = null;
        // ECB with no padding processes each 8-byte block on its own, so the output length equals
        // the input length.
        if(key.length == 8 ) {
            transformation = "DES/ECB/NoPadding";
            algorithm = "DES";
        } else {
            transformation = "DESede/ECB/NoPadding";
            algorithm = "DESede";
        }

        int opmode;
        // Any low byte other than DM_ENC (0) or DM_DEC (1) is rejected.
        if((desChoice&0xFF) == DesMode.DM_ENC) {
            opmode = Cipher.ENCRYPT_MODE;
        } else if((desChoice&0xFF) == DesMode.DM_DEC){
            opmode = Cipher.DECRYPT_MODE;
        } else {
            return cyphertext;
        }

        try {
            Cipher c = Cipher.getInstance(transformation);
            SecretKey secretkey = new SecretKeySpec(key,algorithm);
            c.init(opmode, secretkey);
            cyphertext = c.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cyphertext;
    }

    /**
     * 计算mac算法
     * @param macAlg (输入) 有两部分：
     * alg  低 8位，仅支持2
     * RFU  高 8位，必须为0
     * @param key (输入) 密钥值，长度为8、16或24字节
     * @param data (输入) 数据输入值
     * @return 为null失败，非null为8字节输出的MAC
     */
    public static byte[] calculateMac(int macAlg, byte[] key, byte[] data){
        byte[] mac = null;
        byte[] buf = null;
        int buflen = 0;
        byte[] Key_head = null;
        byte[] Key_end = null;
        byte[] Key_mid = null;

        byte[] data_buf = null;
        byte[] mac_buf = null;

        if((key == null)||(data == null)) { return mac; }
        // Only algorithm 2 in the low byte is accepted, with bits 8-15 zero.
        if((macAlg&0xFF) != 2) { return mac; }
        if((macAlg&0xFF00)!=0){ return mac; }
        if( !(key.length == 8 || key.length == 16 || key.length == 24)){
            return mac;
        }

        // Rounds up to whole 8-byte blocks and zero-fills the tail: 13 bytes gives 12/8+1 = 2
        // blocks (16 bytes, 3 of them zero). Empty data gives -1/8+1 = 1, a single zero block,
        // because integer division truncates toward zero.
        buflen = (data.length - 1)/8 + 1;		//不够会补0
        buf = new byte[buflen*8];
        System.arraycopy(data, 0, buf, 0, data.length);

        Key_head = new byte[8];
        Key_end = new byte[8];
        Key_mid = new byte[8];
        // Splits the key into 8-byte parts: K1|K2 gives head K1, end K2, mid K1; K1|K2|K3 gives
        // head K1, end K2, mid K3; an 8-byte key fills only the head.
        System.arraycopy(key, 0, Key_head, 0, 8);
        if(key.length == 16) {
            System.arraycopy(key, 8, Key_end, 0, 8);
            System.arraycopy(key, 0, Key_mid, 0, 8);
        } else if(key.length == 24) {
            System.arraycopy(key, 8, Key_end, 0, 8);
            System.arraycopy(key, 16, Key_mid, 0, 8);
        }

        // mac_buf starts as zeros, so the first block is XORed with a zero chaining value.
        data_buf = new byte[8]; mac_buf = new byte[8];
        mac = new byte[8];
        int i = 0; int j = 0;

        // Chains the blocks: each block is XORed with the previous result and encrypted under the
        // head key; a null from tDESCalc aborts with null.
        while(true){
            try {
                if(i<buflen) {
                    for(j = 0; j < 8; j++) {
                        data_buf[j] = (byte) (buf[i * 8 + j] ^ mac_buf[j]);
                    }
                    mac_buf = Algorithm.tDESCalc(DesMode.DM_ENC, Key_head, data_buf);
                    if(mac_buf == null) {
                        return null;
                    }
                } else {
                    break;
                }
                i++;
            } catch (Exception e) {
                e.printStackTrace();
                mac = null;
                return mac;
            }
        } // End of while(true)

        try {
            // For 16 or 24-byte keys the chained result is decrypted with the end key and
            // re-encrypted with the mid key; an 8-byte key keeps the chain result as is.
            if(key.length != 8) {
                data_buf = null;
                data_buf = Algorithm.tDESCalc(DesMode.DM_DEC, Key_end, mac_buf);
                if(data_buf == null) {
                    return null;
                } else {
                    mac_buf = null;
                    mac_buf = Algorithm.tDESCalc(DesMode.DM_ENC, Key_mid, data_buf);
                    if(mac_buf == null) {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mac = null;
            return mac;
        }

        System.arraycopy(mac_buf, 0, mac, 0, 8);
        return mac;
    }
}
