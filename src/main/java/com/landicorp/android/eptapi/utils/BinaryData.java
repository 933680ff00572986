package com.landicorp.android.eptapi.utils;

/**
 * Data that travels to and from the terminal in a binary form.
 */
public interface BinaryData {
    byte[] toBinary();

    void fromBinary(byte[] data);
}
