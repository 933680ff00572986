package com.landicorp.android.eptapi.card;

/**
 * Driver of a contact (inserted) CPU card reader.
 */
public class InsertDriver extends CpuCardDriver<InsertDriver> {

    public InsertDriver(String deviceName) {
        super(deviceName);
    }
}
