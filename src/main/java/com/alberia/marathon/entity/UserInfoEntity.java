/*
 * Holds a user's profile and running totals, and is Parcelable. The no-argument constructor fills
 * defaults: an empty name, sex 1, height 160, weight 55 and a fixed birthday timestamp. The Parcel
 * constructor and writeToParcel must agree on field order. setAge derives age from a birth
 * timestamp through getAgeByBirth, which compares calendar years only.
 */
package com.alberia.marathon.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class UserInfoEntity implements Parcelable {

    public String username;
    public int id;
    public String userid;

    public int sex;
    public long birthday;
    public int age;
    public int type;

    public String weixin;
    public String icon;
    public String address;
    public String email;
    public String phone;

    public float weight = 55;//公斤
    public float height = 160;//厘米
    public int oneWeekTimeLong;
    public double OneWeekDistance;
    public double OneWeekCalorie;
    public int totalTimeLong;
    public int totalTimes;
    public double totalDistance;

    public String recommendHeartRate;

    public UserInfoEntity() {
        username = "";
        birthday = 315504000000L;
        sex = 1;
        height = 160f;
        weight = 55f;
    }

    /**
     * Reads fields in writeToParcel's order, which differs from the declaration order: id, userid
     * and weixin come before username. When adding a member, follow writeToParcel, not the field
     * list.
     */
    protected UserInfoEntity(Parcel in) {
        id = in.readInt();
        userid = in.readString();
        weixin = in.readString();
        username = in.readString();
        sex = in.readInt();
        birthday = in.readLong();
        weight = in.readFloat();
        height = in.readFloat();
        icon = in.readString();
        address = in.readString();
        email = in.readString();
        phone = in.readString();

        type = in.readInt();
        age = in.readInt();
        oneWeekTimeLong = in.readInt();
        OneWeekDistance = in.readDouble();
        OneWeekCalorie = in.readDouble();
        totalTimeLong = in.readInt();
        totalTimes = in.readInt();
        totalDistance = in.readDouble();
        recommendHeartRate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(userid);
        dest.writeString(weixin);
        dest.writeString(username);
        dest.writeInt(sex);
        dest.writeLong(birthday);
        dest.writeFloat(weight);
        dest.writeFloat(height);
        dest.writeString(icon);
        dest.writeString(address);
        dest.writeString(email);
        dest.writeString(phone);

        dest.writeInt(type);
        dest.writeInt(age);
        dest.writeInt(oneWeekTimeLong);
        dest.writeDouble(OneWeekDistance);
        dest.writeDouble(OneWeekCalorie);
        dest.writeInt(totalTimeLong);
        dest.writeInt(totalTimes);
        dest.writeDouble(totalDistance);
        dest.writeString(recommendHeartRate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserInfoEntity> CREATOR = new Creator<UserInfoEntity>() {
        @Override
        public UserInfoEntity createFromParcel(Parcel in) {
            return new UserInfoEntity(in);
        }

        @Override
        public UserInfoEntity[] newArray(int size) {
            return new UserInfoEntity[size];
        }
    };

    /**
     * Takes a birth timestamp in milliseconds rather than a year or an age, and overwrites age;
     * the birthday field itself is not changed.
     */
    public void setAge(long time) {
        age = getAgeByBirth(time);
    }

    /**
     * Returns the difference between the current calendar year and the birth year, without
     * checking month or day. A birth time in December of year N checked in January of year N+1
     * gives 1. A birth time after now returns 0, and any exception from the calendar code returns
     * 25.
     */
    private static int getAgeByBirth(long time) {
        try {
            Date birthTime = new Date(time);
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());

            Calendar cal = Calendar.getInstance();
            cal.setTime(birthTime);

            if (cal.after(now)) {
                return 0;//出生日期晚于当前时间，无法计算
            }
            return now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
        } catch (Exception e) {
            return 25;
        }
    }
}
