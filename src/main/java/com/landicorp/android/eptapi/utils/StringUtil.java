/*
 * Converts between Java strings and GBK-encoded bytes, passing null through unchanged in both
 * directions so callers can forward absent text without a check.
 */
package com.landicorp.android.eptapi.utils;

import java.nio.charset.Charset;

/**
 * Text as the terminal service exchanges it: GBK bytes.
 */
public final class StringUtil {
    private static final Charset GBK = Charset.forName("GBK");

    private StringUtil() {
    }

    public static byte[] getGBK(String text) {
        return text == null ? null : text.getBytes(GBK);
    }

    public static String fromGBK(byte[] data) {
        return data == null ? null : new String(data, GBK);
    }
}
