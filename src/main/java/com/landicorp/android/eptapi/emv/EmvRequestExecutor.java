package com.landicorp.android.eptapi.emv;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the lists the EMV service sends: an int count, then each item's binary form as a byte
 * array.
 */
public final class EmvRequestExecutor {

    private EmvRequestExecutor() {
    }

    /**
     * Appends the items read from the parcel to the given list. A negative or missing count reads
     * as an empty list.
     */
    public static <T extends BinaryData> void getList(Parcel data, Class<T> type, List<T> list) {
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            T item;
            try {
                item = type.newInstance();
            } catch (InstantiationException e) {
                throw new IllegalArgumentException(type.getName() + " has no usable no-arg constructor", e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(type.getName() + " has no usable no-arg constructor", e);
            }
            item.fromBinary(data.createByteArray());
            list.add(item);
        }
    }

    public static <T extends BinaryData> List<T> getList(Parcel data, Class<T> type) {
        List<T> list = new ArrayList<T>();
        getList(data, type, list);
        return list;
    }
}
