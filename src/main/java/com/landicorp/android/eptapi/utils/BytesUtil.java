package com.landicorp.android.eptapi.utils;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Conversions between bytes, text, hex strings and BCD.
 */
public final class BytesUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private BytesUtil() {
    }

    /**
     * Decodes UTF-8 text; padding such as NUL bytes is kept. A null array gives "".
     */
    public static String fromBytes(byte[] data) {
        return data == null ? "" : new String(data, UTF8);
    }

    public static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(UTF8);
    }

    public static byte[] toGBK(String text) {
        return StringUtil.getGBK(text);
    }

    /**
     * Each nibble is one decimal digit, most significant first: 00 00 01 23 gives 123.
     */
    public static int bcd2Int(byte[] bcd) {
        int value = 0;
        for (byte b : bcd) {
            value = value * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
        }
        return value;
    }

    public static byte[] subBytes(byte[] data, int start, int length) {
        return Arrays.copyOfRange(data, start, start + length);
    }

    /**
     * Plain hex, two digits a byte, either case.
     */
    public static byte[] hexString2Bytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length hex string: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Upper-case hex, two digits a byte; a null array gives "".
     */
    public static String bytes2HexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
