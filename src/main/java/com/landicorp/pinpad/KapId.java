/*
 * Holds a region id and a KAP number as a Parcelable pair, written and read back as two ints in
 * the same order.
 */
package com.landicorp.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <pre>
 *     描述 : KAP标识（region id 与 KAP number）
 * </pre>
 */
public class KapId implements Parcelable {
    public int mRegionId;
    public int mKapNum;

    public KapId(int regionId, int kapNum) {
        this.mRegionId = regionId;
        this.mKapNum = kapNum;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, region first and then KAP number.
     * Changing one order without the other swaps the two values.
     */
    protected KapId(Parcel in) {
        this.mRegionId = in.readInt();
        this.mKapNum = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRegionId);
        dest.writeInt(mKapNum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<KapId> CREATOR = new Creator<KapId>() {
        @Override
        public KapId createFromParcel(Parcel in) {
            return new KapId(in);
        }

        @Override
        public KapId[] newArray(int size) {
            return new KapId[size];
        }
    };
}
