package com.jalroto.amsu_lib_ble2.entity;

import com.jalroto.amsu_lib_ble2.constants.StatusConstants;

/**
 * The logged-in user as the band needs it: the id and login way go into the bind frame, sex, age,
 * height and weight into the user-info frame (DeviceCmdUtil). Height and weight are sent as whole
 * numbers; until the app sets them they stay at an average adult's.
 */
public class BleConfiguration {
    public int userAge;
    /** Whether the module writes its log (LogUtil). */
    public boolean isLog;
    /** 1 = male, 2 = female. */
    public int sex;
    public String userid;
    public StatusConstants.LoginWay userLoginWay;
    public float height = 170;
    public float weight = 60;

    public BleConfiguration(int userAge, boolean isLog, int sex, String userid, StatusConstants.LoginWay userLoginWay) {
        this.userAge = userAge;
        this.isLog = isLog;
        this.sex = sex;
        this.userid = userid;
        this.userLoginWay = userLoginWay;
    }
}
