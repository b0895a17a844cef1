/*
 * Holds a list position as an index plus an offset, storable through Java serialization or an
 * Android Parcel.
 */
package com.pelnoro.shared.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ListViewOffsetPosition implements Serializable, Parcelable {

    private static final long serialVersionUID = 1;

    public int index;
    public int offset;

    /**
     * Parcelable requires this public static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ListViewOffsetPosition>() {
        public ListViewOffsetPosition createFromParcel(Parcel in) {
            return new ListViewOffsetPosition(in);
        }

        public ListViewOffsetPosition[] newArray(int size) {
            return new ListViewOffsetPosition[size];
        }
    };

    /**
     * Reads index then offset, the same order writeToParcel writes them; the two must stay in
     * step.
     */
    public ListViewOffsetPosition(Parcel parcel) {
        index = parcel.readInt();
        offset = parcel.readInt();
    }

    public ListViewOffsetPosition() {
    }

    public ListViewOffsetPosition(int index, int offset) {
        this.index = index;
        this.offset = offset;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(index);
        parcel.writeInt(offset);
    }

    public int describeContents() {
        return 0;
    }
}
