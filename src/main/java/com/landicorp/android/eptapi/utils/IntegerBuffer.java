package com.landicorp.android.eptapi.utils;

/**
 * Holds an int that a call fills in.
 */
public class IntegerBuffer {
    private int data;

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
