package com.landicorp.android.eptapi.card;

/**
 * A driver of a CPU card reader. The EMV kernel tells the terminal service which reader holds the
 * card by the driver's device name.
 *
 * @param <T> the concrete driver type
 */
public abstract class CpuCardDriver<T extends CpuCardDriver<T>> {

    private final String deviceName;

    protected CpuCardDriver(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
