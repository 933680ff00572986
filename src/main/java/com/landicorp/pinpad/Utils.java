/*
 * Turns C-style struct fields into little-endian bytes without padding and joins them into one
 * array. It also reads a little-endian int back; the key record classes build their byte layouts
 * from these helpers.
 */
package com.landicorp.pinpad;

import java.util.List;

/**
 * <pre>
 *     描述 : C结构体字段的字节转换工具（小端，无填充）
 * </pre>
 */
public class Utils {
    private Utils(){}

    public static byte[] getBytes(byte value) {
        return new byte[]{ value };
    }

    /**
     * char 对应 C 的 char，占1字节
     */
    public static byte[] getBytes(char value) {
        // Only the low eight bits are kept, so a char above 0xFF loses its high byte.
        return new byte[]{ (byte)value };
    }

    public static byte[] getBytes(short value) {
        return new byte[]{ (byte)value, (byte)(value >> 8) };
    }

    public static byte[] getBytes(int value) {
        // Low byte first, so 0x12345678 gives 78 56 34 12.
        return new byte[]{ (byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24) };
    }

    /**
     * 依次拼接各字段的字节
     */
    public static byte[] sysCopy(List<byte[]> list) {
        int len = 0;
        for (byte[] item : list) {
            len += item.length;
        }
        byte[] out = new byte[len];
        int index = 0;
        for (byte[] item : list) {
            System.arraycopy(item, 0, out, index, item.length);
            index += item.length;
        }
        return out;
    }

    /**
     * 小端字节转int，最多取前4字节
     */
    public static int getInt(byte[] bytes) {
        int value = 0;
        // Starts from the highest kept byte and shifts earlier bytes in below it, so {0x78, 0x56}
        // gives 0x5678. Bytes past the fourth are ignored, and an empty array gives 0.
        for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static String getIndentStr(int indentNum) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indentNum; i++) {
            sb.append('\t');
        }
        return sb.toString();
    }
}
