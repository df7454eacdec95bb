/*
 * Pairs a name with a value, both Strings, and makes the pair Parcelable so a selection can travel
 * in an Intent or Bundle.
 */
package com.alberia.marathon.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * name : 15
 * value : 1
 */

public class SelectEntity implements Parcelable {
    public String name;
    public String value;

    public SelectEntity(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reads name and then value, the order writeToParcel writes them; changing the order on one
     * side only would swap the two fields on the receiving end.
     */
    protected SelectEntity(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances; newArray only
     * allocates, leaving every slot null.
     */
    public static final Creator<SelectEntity> CREATOR = new Creator<SelectEntity>() {
        @Override
        public SelectEntity createFromParcel(Parcel in) {
            return new SelectEntity(in);
        }

        @Override
        public SelectEntity[] newArray(int size) {
            return new SelectEntity[size];
        }
    };
}
