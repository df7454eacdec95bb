/*
 * Stores the user profile in shared preferences, keyed by the phone number of the logged-in user.
 * USER_LOGIN_NAME holds that phone number. The profile object is stored under the phone itself,
 * and an edit draft is stored under the phone plus EDIT_KEY. Every lookup first reads the current
 * phone, so logging out, which blanks that value, makes getUser return null while the saved
 * profile stays in place.
 */
package com.alberia.marathon.utils;

import android.text.TextUtils;

import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.UserInfoEntity;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserUtil {

    /**
     * Appended to the phone number to build the key for the edit draft, so each account has its
     * own draft.
     */
    public static final String EDIT_KEY = "_edit_save";

    public static void saveEdit(UserInfoEntity entity) {
        if (entity != null) {
            String phone = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME);
            // The key is built from whatever phone value is stored, even when nobody is logged in.
            String key = phone + EDIT_KEY;
            String json = new Gson().toJson(entity);
            SharedPreferencesUtil.putStringValueFromSP(key, json);
        }
    }

    public static UserInfoEntity getEdit() {
        String phone = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME);
        String key = phone + EDIT_KEY;
        String json = SharedPreferencesUtil.getStringValueFromSP(key);
        if (!TextUtils.isEmpty(json)) {
            // Gson parses the stored JSON back into a UserInfoEntity; an empty or missing string
            // returns null.
            return new Gson().fromJson(json, new TypeToken<UserInfoEntity>() {
            }.getType());
        }
        return null;
    }


    public static void saveUser(UserInfoEntity entity, String phone) {
        if (entity != null) {
            // Age is recomputed from birthday on every save, so the stored age always matches the
            // stored birthday.
            entity.setAge(entity.birthday);
        }
        // Records this phone as the current login first, then stores the entity under it. A null
        // entity is still written.
        SharedPreferencesUtil.putStringValueFromSP(Constants.USER_LOGIN_NAME, phone);
        SharedPreferencesUtil.putObjectToSP(phone, entity);
    }

    public static String getUserPhone() {
        return SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME);
    }

    public static void saveUser(UserInfoEntity entity) {
        if (entity != null) {
            entity.setAge(entity.birthday);
        }
        // Unlike the two-argument version, this saves under whatever phone is already logged in.
        String phone = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME);
        SharedPreferencesUtil.putObjectToSP(phone, entity);

    }

    public static UserInfoEntity getUser() {
        String phone = SharedPreferencesUtil.getStringValueFromSP(Constants.USER_LOGIN_NAME);
        // An empty phone, such as after loginOut, means no current user.
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        return (UserInfoEntity) SharedPreferencesUtil.getObjectFromSP(phone, UserInfoEntity.class);
    }

    public static boolean isNewUser() {
        UserInfoEntity entity = getUser();
        if (entity == null) {
            return true;
        }
        // The user counts as new only when weight and height are both 0. A missing birthday or an
        // empty username also makes the user new.
        if (entity.weight == 0f && entity.height == 0f) {
            return true;
        }
        if (entity.birthday == 0) {
            return true;
        }
        if (TextUtils.isEmpty(entity.username)) {
            return true;
        }
        return false;
    }

    public static void loginOut() {
        // Blanks the login phone instead of deleting the profile, so logging in again with the
        // same phone finds the old data.
        SharedPreferencesUtil.putStringValueFromSP(Constants.USER_LOGIN_NAME, "");
    }

    public static String formatBirthday(long birthday) {
        String birthdayStr = "";
        SimpleDateFormat st = new SimpleDateFormat("yyyy-MM-dd",
                Locale.CHINA);
        try {
            // format(Object) accepts the boxed long as milliseconds. Any failure leaves the result
            // as an empty string.
            birthdayStr = st.format(birthday);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return birthdayStr;
    }

    public static boolean isMe(String userId) {
        UserInfoEntity entity = getUser();
        if (entity != null) {
            // The numeric id is compared as a string. A null userId or no logged-in user returns
            // false.
            if (String.valueOf(entity.id).equals(userId)) {
                return true;
            }
        }
        return false;
    }

}
