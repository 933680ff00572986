package com.landicorp.android.eptapi.card;

/**
 * Driver of a contactless (RF) CPU card reader.
 */
public class RFDriver extends CpuCardDriver<RFDriver> {

    public RFDriver(String deviceName) {
        super(deviceName);
    }
}
