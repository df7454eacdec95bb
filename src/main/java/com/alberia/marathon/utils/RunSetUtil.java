/*
 * Reads and writes run settings in shared preferences through SharedPreferencesUtil, with each
 * setter and getter pair using the same key from Constants. The class holds no fields, so any
 * instance reads and writes the same stored keys, and a value set through one instance is what a
 * getter on any other returns.
 */
package com.alberia.marathon.utils;

import com.alberia.marathon.constants.Constants;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

public class RunSetUtil {


    public void setRunOpen(boolean isopen) {
        SharedPreferencesUtil.putBooleanValueToSP(Constants.RUNSET_IS_OPEN, isopen);
    }

    public boolean getRunOepn() {
        return SharedPreferencesUtil.getBooleanValueFromSP(Constants.RUNSET_IS_OPEN);
    }

    public void setRunAutoStop(boolean isopen) {
        SharedPreferencesUtil.putBooleanValueToSP(Constants.RUNSET_AUTO_STOP, isopen);
    }

    public boolean getRunAutoStop() {
        return SharedPreferencesUtil.getBooleanValueFromSP(Constants.RUNSET_AUTO_STOP);
    }

    public void setRunAI(boolean isopen) {
        SharedPreferencesUtil.putBooleanValueToSP(Constants.RUNSET_AI_OPEN, isopen);
    }

    public boolean getRunAI() {
        return SharedPreferencesUtil.getBooleanValueFromSP(Constants.RUNSET_AI_OPEN);
    }


    public void setDataWarm(String warm) {
        // Written with putStringValueFromSP under RUNSET_DATA_TIPS, the key getDataWarm reads back
        // with getStringValueFromSP.
        SharedPreferencesUtil.putStringValueFromSP(Constants.RUNSET_DATA_TIPS,warm);
    }

    public String getDataWarm() {
        return SharedPreferencesUtil.getStringValueFromSP(Constants.RUNSET_DATA_TIPS);
    }

    public void setMapType(String type) {
        SharedPreferencesUtil.putStringValueFromSP(Constants.RUNSET_MAP_TYPE, type);
    }

    public String getMapType() {
        return SharedPreferencesUtil.getStringValueFromSP(Constants.RUNSET_MAP_TYPE);
    }


    /**
     * The two heart-time flags are stored under separate keys and nothing here keeps them
     * exclusive, so a caller that wants only one on must clear the other itself.
     */
    public void setHeartTime10(boolean isopen) {
        SharedPreferencesUtil.putBooleanValueToSP(Constants.RUNSET_HEART_TIME_10, isopen);
    }

    public boolean getHeartTime10() {
        return SharedPreferencesUtil.getBooleanValueFromSP(Constants.RUNSET_HEART_TIME_10);
    }

    public void setHeartTime5(boolean isopen) {
        SharedPreferencesUtil.putBooleanValueToSP(Constants.RUNSET_HEART_TIME_5, isopen);
    }

    public boolean getHeartTime5() {
        return SharedPreferencesUtil.getBooleanValueFromSP(Constants.RUNSET_HEART_TIME_5);
    }


}
