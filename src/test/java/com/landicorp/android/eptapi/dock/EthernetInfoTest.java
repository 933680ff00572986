/*
 * Tests EthernetInfo's fixed binary layout: a 4-byte little-endian mode followed by seven 40-byte
 * text fields, 284 bytes in all. toBinary and fromBinary carry every field there and back. Setters
 * cut text to 40 bytes and clear the tail of a longer earlier value, and fromBinary drops
 * invisible bytes when it reads text back.
 */
package com.landicorp.android.eptapi.dock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class EthernetInfoTest {

    @Test
    public void goesToTheNativeStructAndBack() {
        EthernetInfo info = new EthernetInfo();
        info.setMode(0x01);
        info.setIp("192.168.1.20");
        info.setNetmask("255.255.255.0");
        info.setGateway("192.168.1.1");
        info.setDns1("8.8.8.8");
        info.setDns2("8.8.4.4");
        info.setDns3("1.1.1.1");
        info.setInnerIp("10.0.0.2");
        byte[] binary = info.toBinary();
        assertEquals(4 + 7 * 40, binary.length);
        // Mode 1 comes first as 1,0,0,0, and the IP text starts at offset 4.
        assertArrayEquals(new byte[] {1, 0, 0, 0, '1', '9', '2'}, Arrays.copyOf(binary, 7));
        assertEquals(0, binary[4 + 12]);

        EthernetInfo back = new EthernetInfo();
        back.fromBinary(binary);
        assertEquals(1, back.getMode());
        assertEquals("192.168.1.20|255.255.255.0|192.168.1.1|8.8.8.8|8.8.4.4|1.1.1.1|10.0.0.2",
                back.getIp() + "|" + back.getNetmask() + "|" + back.getGateway() + "|" + back.getDns1()
                        + "|" + back.getDns2() + "|" + back.getDns3() + "|" + back.getInnerIp());
    }

    @Test
    public void fixedFieldsTruncateZeroFillAndTrimInvisibleBytes() {
        EthernetInfo info = new EthernetInfo();
        info.setIp("192.168.100.200");
        info.setIp("10.0.0.1"); // the longer address's tail is cleared
        assertEquals("10.0.0.1", info.getIp());
        char[] longName = new char[50];
        Arrays.fill(longName, 'a');
        info.setGateway(new String(longName));
        // A 50-character gateway keeps its first 40 characters, and the binary size is unchanged.
        assertEquals(new String(longName, 0, 40), info.getGateway());
        assertEquals(4 + 7 * 40, info.toBinary().length);

        byte[] binary = info.toBinary();
        byte[] padded = {0, '\t', '1', '0', '.', '1', ' ', '2', '\n', (byte) 0xFF};
        System.arraycopy(padded, 0, binary, 4, padded.length);
        // Offsets 44 to 83 are the second field, the netmask; all 0xFF there reads back as "".
        Arrays.fill(binary, 44, 84, (byte) 0xFF);
        info.fromBinary(binary);
        // The NUL, tab, newline and 0xFF bytes are dropped, while the space between visible
        // characters stays, giving "10.1 2".
        assertEquals("10.1 2", info.getIp());
        assertEquals("", info.getNetmask());
    }
}
