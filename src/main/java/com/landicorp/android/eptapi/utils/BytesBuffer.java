package com.landicorp.android.eptapi.utils;

/**
 * Holds a byte array that a call fills in.
 */
public class BytesBuffer {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
