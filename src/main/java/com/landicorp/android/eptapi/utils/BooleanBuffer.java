package com.landicorp.android.eptapi.utils;

/**
 * Holds a boolean that a call fills in.
 */
public class BooleanBuffer {
    private boolean data;

    public boolean getData() {
        return data;
    }

    public void setData(boolean data) {
        this.data = data;
    }
}
