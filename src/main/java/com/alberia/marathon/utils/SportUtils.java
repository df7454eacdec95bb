/*
 * Formatting and small calculation helpers for sport records: a date string with a weekday suffix,
 * a duration as hours:minutes:seconds, a weather type name mapped to a drawable id, and an
 * estimated distance from a step count and calories from distance and weight. The latest weather
 * and air quality are saved to and read back from shared preferences, and the distance estimate
 * reads the logged-in user's height through UserUtil. Every method is static and independent, so
 * no call order is needed. The only shared state is what sits in shared preferences.
 */
package com.alberia.marathon.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.entity.WeatherEntity;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.util.Calendar;

public class SportUtils {

    /**
     * Builds the date as "yyyy.MM.dd", then a short weekday string resource, then "HH:mm". For
     * example, a Monday timestamp gives the date, then week_simple_1, then the time.
     */
    public static String getSportDate(Context context, long date) {
        String dateStr = DateUtil.getTimeFormat(date, "yyyy.MM.dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) in the calendar's default time zone.
        // Each of the seven values is matched below, so exactly one suffix is appended.
        // week_simple_1 goes with Monday and week_simple_7 with Sunday.
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK);
        if (weekIndex == Calendar.MONDAY) {//星期一
            dateStr = dateStr + context.getString(R.string.week_simple_1);
        } else if (weekIndex == Calendar.TUESDAY) {//星期二
            dateStr = dateStr + context.getString(R.string.week_simple_2);
        } else if (weekIndex == Calendar.WEDNESDAY) {
            dateStr = dateStr + context.getString(R.string.week_simple_3);
        } else if (weekIndex == Calendar.THURSDAY) {
            dateStr = dateStr + context.getString(R.string.week_simple_4);
        } else if (weekIndex == Calendar.FRIDAY) {
            dateStr = dateStr + context.getString(R.string.week_simple_5);
        } else if (weekIndex == Calendar.SATURDAY) {
            dateStr = dateStr + context.getString(R.string.week_simple_6);
        } else if (weekIndex == Calendar.SUNDAY) {
            dateStr = dateStr + context.getString(R.string.week_simple_7);
        }
        // No separator is added between the weekday text and the time here, so any spacing comes
        // from the string resources.
        dateStr = dateStr + DateUtil.getTimeFormat(date, "HH:mm");
        return dateStr;
    }

    /**
     * Converts a duration in seconds into three fields joined by colons, each formatted by
     * DateUtil.unitFormat. Zero or negative input leaves all three fields at 0.
     */
    public static String sportTime(int duration) {
        int hour = 0;
        int minute = 0;
        int second = 0;// 秒
        if (duration > 0) {
            minute = duration / 60;
            // Under one hour the hour stays 0. For example, 125 gives minute 2 and second 5.
            if (minute < 60) {
                second = duration % 60;
            } else {
                hour = minute / 60;
                // Durations of 100 hours or more return a fixed cap instead. For example, 360000
                // seconds gives hour 100 and returns the cap, while 99 hours still formats
                // normally.
                if (hour > 99) {
                    return "99:59:59";
                }
                minute = minute % 60;
                // Subtraction gives the same result as duration % 60. For example, 3725 gives
                // minute 62, hour 1, minute 2, and second 3725 - 3600 - 120 = 5.
                second = duration - hour * 3600 - minute * 60;
            }
        }
        return DateUtil.unitFormat(hour) + ":" + DateUtil.unitFormat(minute)
                + ":" + DateUtil.unitFormat(second);
    }

    /**
     * Matches the type name exactly and case-sensitively; TextUtils.equals also accepts null. Two
     * names share the zhongyu icon. A null or unknown name returns -1, so callers must check for
     * -1 before using the result as a resource id.
     */
    public static int getWeatherIcon(String type) {

        if (TextUtils.equals(type, "晴")) {
            return R.drawable.tqiicon;
        } else if (TextUtils.equals(type, "阴")) {
            return R.drawable.yin;
        } else if (TextUtils.equals(type, "多云")) {
            return R.drawable.duoyun;
        } else if (TextUtils.equals(type, "霾")) {
            return R.drawable.mao;
        } else if (TextUtils.equals(type, "雷阵雨")) {
            return R.drawable.leizhenyu;
        } else if (TextUtils.equals(type, "阵雨")) {
            return R.drawable.zhenyu;
        } else if (TextUtils.equals(type, "小雨")) {
            return R.drawable.xiaoyu;
        } else if (TextUtils.equals(type, "中雨") || TextUtils.equals(type, "雨")) {
            return R.drawable.zhongyu;
        } else if (TextUtils.equals(type, "中雨-大雨")) {
            return R.drawable.zhongyuzhuandayu;
        } else if (TextUtils.equals(type, "小雨-中雨")) {
            return R.drawable.xiaoyuzhuanzhongyu;
        } else if (TextUtils.equals(type, "大雨")) {
            return R.drawable.dayu;
        } else if (TextUtils.equals(type, "大雨-暴雨")) {
            return R.drawable.dayuzhuanbaoyu;
        } else if (TextUtils.equals(type, "阵雪")) {
            return R.drawable.zhenxue;
        } else if (TextUtils.equals(type, "中雪")) {
            return R.drawable.zhongxue;
        } else if (TextUtils.equals(type, "暴雨")) {
            return R.drawable.baoyu;
        } else if (TextUtils.equals(type, "大暴雨")) {
            return R.drawable.dabaoyu;
        } else if (TextUtils.equals(type, "特大暴雨")) {
            return R.drawable.tedabaoyu;
        } else if (TextUtils.equals(type, "暴雨-大暴雨")) {
            return R.drawable.baoyuzhuantedabaoyu;
        } else if (TextUtils.equals(type, "大暴雨-特大暴雨")) {
            return R.drawable.dabaoyuzhuantedabaoyu;
        } else if (TextUtils.equals(type, "小雪")) {
            return R.drawable.xiaoxue;
        } else if (TextUtils.equals(type, "大雪")) {
            return R.drawable.daxue;
        } else if (TextUtils.equals(type, "暴雪")) {
            return R.drawable.baoxue;
        } else {
            return -1;
        }
    }

    public static void saveWeahter(WeatherEntity weatherEntity) {
        // A null entity is ignored, so the previously saved weather stays in place.
        if (weatherEntity != null) {
            SharedPreferencesUtil.putObjectToSP(Constants.CUR_WEATHER_KEY, weatherEntity);
        }
    }

    public static WeatherEntity getWeahter() {
        // Returns whatever object was last stored under CUR_WEATHER_KEY, cast to WeatherEntity.
        return (WeatherEntity) SharedPreferencesUtil.getObjectFromSP(Constants.CUR_WEATHER_KEY, WeatherEntity.class);
    }

    public static void saveQuality(String quality) {
        // A null or empty quality is skipped, so the last non-empty value remains.
        if (!TextUtils.isEmpty(quality)) {
            SharedPreferencesUtil.putStringValueFromSP(Constants.CUR_QUALITY_KEY, quality);
        }
    }

    public static String getQuality() {
        return SharedPreferencesUtil.getStringValueFromSP(Constants.CUR_QUALITY_KEY);
    }

    public static float calculateDistance(final int currentStep) {
        // The step length is 0.55 × height / 100, with height taken from the stored user.
        UserInfoEntity entity = UserUtil.getUser();
        int height = 0;
        if (entity != null) {
            // The cast truncates a fractional height, so 170.8 becomes 170.
            height = (int) entity.height;
        }
        // With no user or a zero height, the default of 165 is used. That gives a step length of
        // 165 × 0.55 / 100 = 0.9075, so 1000 steps return 907.5.
        if (height == 0) {
            height = 165;
        }
        return currentStep * (height * 0.55f / 100);
    }

    public static String calCalorie(float runningDistance, float weight) {
        // Calories are weight × 1.05 × distance / 1000, computed in double and cast to float, then
        // rounded to 2 places. For example, weight 60 and distance 5000 give 315.0, which is
        // formatted as "315.00".
        float calories = CommonDataUtil.getFloatValue((float) (weight * 1.05 * runningDistance / 1000), 2);

        return CommonDataUtil.getFormatFloatValue(calories, "0.00");
    }

    /**
     * 第几季度1-4
     */
    public static int getQuater(int month) {
        // Expects a 1-based month from 1 to 12. Anything outside that range returns 0.
        // Calendar.MONTH is 0-based, so a value taken from it needs 1 added first.
        if (month >= 1 && month <= 3) {
            return 1;
        }
        if (month >= 4 && month <= 6) {
            return 2;
        }
        if (month >= 7 && month <= 9) {
            return 3;
        }
        if (month >= 10 && month <= 12) {
            return 4;
        }
        return 0;
    }
}
