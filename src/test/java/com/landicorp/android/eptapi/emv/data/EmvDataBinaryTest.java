/*
 * Tests the binary form of two EMV data classes. EMVConfig stores a 4-byte little-endian id
 * followed by a fixed 600-byte data block. AmexRespData reads a 134-byte record whose variable
 * fields are cut to lengths given by bytes inside the record. Both classes must give back the
 * bytes they were filled from.
 */
package com.landicorp.android.eptapi.emv.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class EmvDataBinaryTest {

    @Test
    public void emvConfigKeepsItsFixedDataAndGoesToBinaryAndBack() {
        EMVConfig config = new EMVConfig();
        config.setConfigId(0x01020304);
        byte[] tooLong = new byte[700];
        Arrays.fill(tooLong, (byte) 0x5A);
        config.setConfigData(tooLong);
        // 700 input bytes are cut to the first 600.
        assertEquals(600, config.getConfigData().length);
        assertEquals(0x5A, config.getConfigData()[599]);
        // Shorter data zero-fills the rest of the 600 bytes; the earlier 0x5A tail is not kept.
        config.setConfigData(new byte[] {1, 2, 3});
        byte[] expected = new byte[600];
        expected[0] = 1;
        expected[1] = 2;
        expected[2] = 3;
        assertArrayEquals(expected, config.getConfigData());

        byte[] binary = config.toBinary();
        assertEquals(604, binary.length);
        // The id 0x01020304 comes out as 4,3,2,1, followed directly by the data.
        assertArrayEquals(new byte[] {4, 3, 2, 1, 1, 2, 3, 0}, Arrays.copyOf(binary, 8));
        EMVConfig back = new EMVConfig();
        back.fromBinary(binary);
        assertEquals(0x01020304, back.getConfigId());
        assertArrayEquals(expected, back.getConfigData());
    }

    @Test
    public void amexRespDataReadsTheKernelsRecordAndCutsLengthedFields() {
        byte[] record = new byte[134];
        for (int i = 0; i < record.length; i++) {
            record[i] = (byte) i;
        }
        record[3] = 7; // cLenDFName
        record[51] = 4; // cLenIssAppData
        AmexRespData resp = new AmexRespData();
        resp.fromBinary(record);

        // Each byte holds its own offset, so the getters show where the fields lie. transMode is
        // byte 2. DFName takes byte 3's length 7 from offset 4. IssAppData takes byte 51's length
        // 4 from offset 52.
        assertEquals(2, resp.getTransMode());
        assertArrayEquals(Arrays.copyOfRange(record, 4, 11), resp.getDFName());
        assertArrayEquals(Arrays.copyOfRange(record, 21, 40), resp.getTrack2());
        assertArrayEquals(Arrays.copyOfRange(record, 52, 56), resp.getIssAppData());
        assertArrayEquals(Arrays.copyOfRange(record, 103, 109), resp.getAuthAmount());
        assertArrayEquals(Arrays.copyOfRange(record, 130, 134), resp.getTransSN());
        // toBinary gives back all 134 bytes unchanged, length bytes included.
        assertArrayEquals(record, resp.toBinary());

        // A filled clone leaves the original as it was.
        resp.clone().fromBinary(new byte[134]);
        assertArrayEquals(record, resp.toBinary());
    }
}
