/*
 * Carries one shared user's id, name, icon and last sport time between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the four fields in the same
 * order, starting with id; lastSportTime is a String here.
 */
package com.alberia.marathon.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 分享的数据
 */

public class DataShareData implements Parcelable {

    public int id;
    public String userName;
    public String icon;
    public String lastSportTime;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding a field means
     * changing both methods together, or every later value shifts.
     */
    protected DataShareData(Parcel in) {
        id = in.readInt();
        userName = in.readString();
        icon = in.readString();
        lastSportTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(userName);
        dest.writeString(icon);
        dest.writeString(lastSportTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataShareData> CREATOR = new Creator<DataShareData>() {
        @Override
        public DataShareData createFromParcel(Parcel in) {
            return new DataShareData(in);
        }

        @Override
        public DataShareData[] newArray(int size) {
            return new DataShareData[size];
        }
    };
}
