/*
 * Collects the backend endpoints as string constants that request code passes to OkHttpManager,
 * plus the ret value that marks a successful answer. Each URL is BASE_URL with a path appended.
 * All of them are computed once, when the class is first initialized, so the system property must
 * be set before anything touches this class; setting it later changes nothing.
 */
package com.alberia.marathon.request;

/**
 * The backend's addresses. Every URL is built from one base address, the setting
 * {@code marathon.server} (a system property), which points at this machine.
 */
public class HttpConstants {
    /** The answers' {@code ret} when the request succeeded. */
    public static final int serverRequestOK = 200;

    /**
     * The property is read once, and when it is unset the built-in local default applies. Paths
     * are appended with no separator, so a base given through the property must end with a slash:
     * a base ending in "/api" would give "/apiuser/login".
     */
    public static final String BASE_URL = System.getProperty("marathon.server", "http://127.0.0.1:8080/");

    //用户
    public static final String PHONE_REGIST_URL = BASE_URL + "user/register";
    public static final String PHONE_LOGIN_URL = BASE_URL + "user/login";
    public static final String PWD_RESET_URL = BASE_URL + "user/resetPwd";
    public static final String QUICK_URL = BASE_URL + "user/quickLogin";
    public static final String REGISTER_BY_WX = BASE_URL + "user/registerByWx";
    public static final String GET_INFO_URL = BASE_URL + "user/info";
    public static final String USER_EDIT_URL = BASE_URL + "user/edit";
    public static final String SELF_DESTROYPOST = BASE_URL + "user/destroy";
    public static final String WX_GET_TOKEN = BASE_URL + "sns/oauth2/access_token";
    public static final String WX_GET_USER = BASE_URL + "sns/userinfo";

    //运动
    public static final String SPORT_ADD_URL = BASE_URL + "sport/add";
    public static final String UPLOAD_HEART_URL = BASE_URL + "sport/uploadHeart";
    public static final String UPLOAD_IMG_URL = BASE_URL + "upload/image";
    public static final String GET_SPORT_LIST = BASE_URL + "sport/list";
    public static final String GET_SPORT_DETAIL = BASE_URL + "sport/detail";
    public static final String DEL_SPORT_URL = BASE_URL + "sport/delete";
    public static final String UPDATE_SPORT_REMARK = BASE_URL + "sport/remark";
    public static final String GET_INDEX_INFO = BASE_URL + "sport/index";
    public static final String TOTOL_INFO_URL = BASE_URL + "sport/total";
    public static final String HIS_WEEK_URL = BASE_URL + "history/week";
    public static final String HIS_MONTH_URL = BASE_URL + "history/month";
    public static final String HIS_YEAR_URL = BASE_URL + "history/year";
    public static final String GET_YEAR_LIST_URl = BASE_URL + "history/years";

    //分享与评论
    public static final String SHARE_LIST_URL = BASE_URL + "share/list";
    public static final String SEARCH_SHARE_URL = BASE_URL + "share/search";
    public static final String ADD_SHARE_URL = BASE_URL + "share/add";
    public static final String DEL_SHARE_URL = BASE_URL + "share/delete";
    public static final String DEL_SHARE_USER = BASE_URL + "share/deleteUser";
    public static final String GET_ME_SHARE_LIST = BASE_URL + "share/toMe";
    public static final String GET_OTHER_SPORT_LIST = BASE_URL + "share/sportList";
    public static final String ADD_COMMENT_URL = BASE_URL + "comment/add";
    public static final String DEL_COMMENT_URL = BASE_URL + "comment/delete";

    //其它
    public static final String FEEDBACK_URL = BASE_URL + "feedback/add";
    public static final String GET_DEVICE_VERSION = BASE_URL + "device/version";
    /**
     * Ends with an open city parameter, so the caller appends the city directly to this string.
     */
    public static final String GET_GD_WEATHER = BASE_URL + "weather/live?city=";
    public static final String GET_WEATHER_URL = BASE_URL + "weather/air";
    /**
     * This constant and the two after it name page paths rather than data calls.
     */
    public static final String USER_URL = BASE_URL + "page/agreement";
    public static final String DISCLAIMER_URL = BASE_URL + "page/disclaimer";
    public static final String COMPANY_URL = BASE_URL + "page/company";
}
