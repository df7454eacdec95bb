/*
 * Shared string keys plus integer and boolean codes used across the app. Most fields are public
 * static but not final, so any code can reassign them at run time. Only APP_ID, AppSecret,
 * KEY_WAISTLINE and KEY_BFR are final.
 */
package com.alberia.marathon.constants;

public class Constants {

    public static String SPORT_CACHE_KEY = "sport_cache_key";
    public static String CUR_QUALITY_KEY = "cur_quality_key";
    public static String CUR_WEATHER_KEY = "cur_weather_key";
    public static String INTERVAL_PACKET_KEY = "interval_packet_key";
    public static String NTERVAL_DISCLAIMER_KEY = "interval_disclaimer_key";
    public static String LOGIN_TIPS_DIALOG = "login_tips_dialog";
    public static String USER_LOGIN_NAME = "user_login_name";
    public static String HAS_SAVE_BASE = "has_save_base";
    public static String IS_FIRST_SHARE_KEY = "is_first_share_key";
    /**
     * IdeaImage_Add and IdeaImage_Item are distinct bit values, 0x01 and 0x02, so they can be told
     * apart or combined with a bitwise OR without clashing.
     */
    public static int IdeaImage_Add = 0x01;
    public static int IdeaImage_Item = 0x02;
    /**
     * The two booleans hold opposite values. SPORT_TYPE_INDOOR and SPORT_TYPE_OUTDOOR below encode
     * the same choice as the ints 1 and 2, which are the codes SportData.state documents.
     */
    public static boolean SPORT_IS_OURDOOR = true;
    public static boolean SPORT_IS_INTERNEL = false;
    public static int SPORT_TYPE_INDOOR = 1;
    public static int SPORT_TYPE_OUTDOOR = 2;

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String AppSecret = "YOUR_WECHAT_APP_SECRET";

    public static String RUNSET_IS_OPEN = "runset_is_open";
    public static String RUNSET_MAP_TYPE = "runset_map_type";
    
    public static String RUNSET_AUTO_STOP = "runset_auto_stop";
    public static String RUNSET_AI_OPEN = "runset_ai_open";
    public static String RUNSET_DATA_TIPS = "runset_data_tips";
    //心率提示时间5秒，10秒
    public static String RUNSET_HEART_TIME_5 = "runset_heart_5";
    public static String RUNSET_HEART_TIME_10 = "runset_heart_10";

    public static String SPORT_HEART = "sport_heart";
    public static String SPORT_BASE_HEART = "sport_base_heart";

    public static String SPORT_GUIDE = "sport_guide";


    /**
     * Map type codes are Strings, not ints, so compare them with equals rather than ==.
     */
    public static String MAP_TYPE_PING = "1";
    public static String MAP_TYPE_WEI = "2";

    //腰围+体脂
    public static final String KEY_WAISTLINE = "key_waistline";
    public static final String KEY_BFR = "key_bfr";

}
