/*
 * Tests Algorithm's triple-DES and MAC against the vectors named in the class comment, converting
 * hex with BytesUtil. tDESCalc must encrypt and decrypt with 8-, 16- and 24-byte keys.
 * calculateMac in mode 2 must follow the key length and zero-pad the data. Both must return null
 * for arguments they refuse.
 */
package com.landicorp.pinpad;

import static com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Expected values: FIPS 46 / SP 800-67 and ISO 9797-1 Annex B vectors, cross-checked with openssl. */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmTest {
    private static final String K1 = "0123456789ABCDEF";
    private static final String K2 = "FEDCBA9876543210";
    private static final byte[] NOW = "Now is the time for all ".getBytes();

    /**
     * Checks each vector in both directions: plain to cipher, then cipher back to plain.
     */
    private static void assertTdes(String key, String plain, String cipher) {
        byte[] k = hexString2Bytes(key);
        assertEquals(cipher, bytes2HexString(Algorithm.tDESCalc(DesMode.DM_ENC, k, hexString2Bytes(plain))));
        assertEquals(plain, bytes2HexString(Algorithm.tDESCalc(DesMode.DM_DEC, k, hexString2Bytes(cipher))));
    }

    @Test
    public void tdesEncryptsAndDecryptsWithEachKeyLength() {
        assertTdes("133457799BBCDFF1", "0123456789ABCDEF", "85E813540F0AB405");
        assertTdes(K1 + K2, "4E6F77206973207468652074696D6520", "D82850E7E795AF06810A2F9C0362497E");
        assertTdes(K1 + "23456789ABCDEF01456789ABCDEF0123",
                "54686520717566636B2062726F776E20666F78206A756D70",
                "A80887F3C7E3CD5697A5459A0E67F4793F154B1F17DD5858");
    }

    @Test
    public void macIsRetailMacWithDoubleKey() {
        // NOW is 24 bytes, exactly three DES blocks, so this vector needs no padding.
        assertEquals("A1C72E74EA3FA9B6", bytes2HexString(Algorithm.calculateMac(2, hexString2Bytes(K1 + K2), NOW)));
    }

    @Test
    public void macFollowsKeyLengthAndZeroPadsData() {
        // 8 bytes: plain CBC-MAC (MAC algorithm 1)
        assertEquals("70A30640CC76DD8B", bytes2HexString(Algorithm.calculateMac(2, hexString2Bytes(K1), NOW)));
        // 24 bytes: last block decrypted with the second key, encrypted with the third
        assertEquals("5AB5B1465E02A612",
                bytes2HexString(Algorithm.calculateMac(2, hexString2Bytes(K1 + K2 + "89ABCDEF01234567"), NOW)));
        // 22 bytes of data padded with zeros to 24
        assertEquals("2E2B1428CC78254F", bytes2HexString(Algorithm.calculateMac(2, hexString2Bytes(K1 + K2),
                "Now is the time for it".getBytes())));
    }

    @Test
    public void badArgumentsGiveNull() {
        byte[] key = hexString2Bytes(K1);
        byte[] data = new byte[8];
        assertNull(Algorithm.tDESCalc(DesMode.DM_ENC, null, data));
        assertNull(Algorithm.tDESCalc(DesMode.DM_ENC, key, null));
        // Mode values other than DM_ENC and DM_DEC, such as 0x100 and 2, give null.
        assertNull(Algorithm.tDESCalc(0x100, key, data));
        assertNull(Algorithm.tDESCalc(2, key, data));
        // tDESCalc refuses data that is not a whole number of 8-byte blocks, while calculateMac
        // pads such data with zeros.
        assertNull(Algorithm.tDESCalc(DesMode.DM_ENC, key, new byte[7]));
        // A 12-byte key is none of the accepted lengths of 8, 16 or 24.
        assertNull(Algorithm.tDESCalc(DesMode.DM_ENC, new byte[12], data));
        assertNull(Algorithm.calculateMac(2, null, data));
        assertNull(Algorithm.calculateMac(2, key, null));
        // Of the MAC modes tried, only 2 is accepted; 1 and 0x102 give null.
        assertNull(Algorithm.calculateMac(1, key, data));
        assertNull(Algorithm.calculateMac(0x102, key, data));
        assertNull(Algorithm.calculateMac(2, new byte[12], data));
    }
}
