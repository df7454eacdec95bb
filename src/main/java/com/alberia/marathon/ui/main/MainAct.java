/*
 * Runs the app's main screen. It hosts three tabs whose fragments are hidden and shown, not
 * replaced. On creation it registers with EventBus, requests user info, checks runtime
 * permissions, and writes default run settings on first launch. Once the permission step is done,
 * initBleData configures the BLE proxy for the saved user and starts a one-shot location fix; the
 * fix's city drives the weather and air-quality requests, whose results are cached and pushed to
 * the home fragment. Each resume with a network uploads finished sport records from the local
 * database and any pending resting heart rate, and BLE events arriving on the main thread drive
 * connection toasts, stored Wi-Fi credentials and the device version check.
 */
package com.alberia.marathon.ui.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.RunAddEvent;
import com.alberia.marathon.entity.SelectEntity;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.entity.WeatherEntity;
import com.alberia.marathon.entity.WeatherLives;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.run.MapFrag;
import com.alberia.marathon.ui.run.NewRunAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.DBUtil;
import com.alberia.marathon.utils.DateUtil;
import com.alberia.marathon.utils.ImageUtils;
import com.alberia.marathon.utils.RunSetUtil;
import com.alberia.marathon.utils.SportUtils;
import com.alberia.marathon.utils.UpdateManager;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.NavButton;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * Every NavButton uses this activity as its click listener, so each tab click goes through onClick
 * to doSelect.
 */
public class MainAct extends BaseAct implements View.OnClickListener {

    /**
     * Request code that checkPermission passes to requestPermissions and
     * onRequestPermissionsResult matches; results carrying any other code are ignored.
     */
    private static final int PERMISSION_REQUEST = 1;
    private final String TAG = "MainAct";
    /**
     * The selected tab. It is null until the first doSelect, so that call passes a null old tab
     * and nothing is hidden.
     */
    private NavButton mCurrentNav = null;
    private NavButton btnReport;
    private NavButton btnIndex;
    private NavButton btnMe;
    /**
     * Used by the weather and air-quality callbacks. After initView it points at the fragment that
     * doTabChanged created for the index tab, not at the one from newInstance.
     */
    private HomeFrag homeFrag;
    /**
     * Assigned only in initBleData, and only when a saved user exists, so onDestroy checks it for
     * null.
     */
    private BleMainProxy bleMainProxy;
    /**
     * Set by the first back press and cleared by the 2000 ms timer in onKeyDown.
     */
    private boolean mIsExit;

    private AMapLocationClientOption mLocationOption = null;
    /**
     * Created in startLocaion. The listener calls stopLocation on it, which works because the
     * listener is attached only to this client.
     */
    private AMapLocationClient mLocationClient = null;

    /**
     * City name from the last accepted fix. It stays null until then, so loadWeather does nothing
     * before a fix.
     */
    private String curCity;
    private UpdateManager updateManager;

    /**
     * Static, so it outlives this activity instance. onMessageEvent sets it before showing the
     * Wi-Fi dialog, and the shown code never sets it back to false, so that dialog appears at most
     * once while the class stays loaded.
     */
    public static boolean isShowWifiDialog = false;// 是否展示过wifi 提示 dialog


    /**
     * Receives the fixes requested in startLocaion. An accepted fix updates the shared map
     * position, stores the city, starts the weather requests and stops the client; a rejected one
     * is only logged.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {

            if (amapLocation != null) {
                // A fix is accepted only with error code 0 and both coordinates nonzero. For
                // example, latitude 0.0 with longitude 120.1 is rejected even though the error
                // code is 0.
                if (amapLocation.getErrorCode() == 0 && !(amapLocation.getLongitude() == 0 || amapLocation.getLatitude() == 0)) {
                    //可在其中解析amapLocation获取相应内容。
                    MapFrag.MY_CUR_LOCATION = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                    curCity = amapLocation.getCity();

                    // curCity is set on the line above, so loadWeather passes its empty check
                    // here.
                    loadWeather();
                    mLocationClient.stopLocation();
                } else {
                    //定位失败
                    Log.e(TAG, "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                }

            }
        }
    };

    /**
     * checkPermission tests each entry and requests only those not yet granted.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);
        // initView runs first so that the tabs and homeFrag exist before loadData starts requests
        // and may show the continue dialog.
        initView();
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uploads and weather need the network, so nothing here runs offline. On the first resume
        // curCity is usually still null, so loadWeather returns at once; the location listener
        // calls it again once a fix arrives.
        if (CommonUtil.isNetworkAvailable(this)) {
            checkCache();
            checkBaseCache();

            // The home tab's transaction is committed, not run at once, so the fragment may not be
            // attached yet; isAdded guards against that.
            if (homeFrag != null && homeFrag.isAdded()) {
                loadWeather();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleMainProxy != null) {
            bleMainProxy.unBindAll();
        }

        // Matches the register call in loadData. Without it EventBus would keep delivering events
        // to a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        // init takes the label, two icons and the fragment class that doTabChanged instantiates
        // the first time the tab is selected.
        btnReport = (NavButton) findViewById(R.id.btn_his);
        btnReport.init(getString(R.string.index_his), R.drawable.lishi2, R.drawable.lishi1, HistoryFrag.class);
        btnReport.setOnClickListener(this);

        btnIndex = (NavButton) findViewById(R.id.btn_index);
        homeFrag = HomeFrag.newInstance();
        // Only the class is handed to the tab. The fragment that is actually shown is created
        // later in doTabChanged with Fragment.instantiate; homeFrag is set to it after doSelect.
        btnIndex.init(getString(R.string.index_home), R.drawable.shouye2, R.drawable.shouye1, homeFrag.getClass());
        btnIndex.setOnClickListener(this);

        btnMe = (NavButton) findViewById(R.id.btn_me);
        btnMe.init(getString(R.string.index_me), R.drawable.wode2, R.drawable.wode1, MeFrag.class);
        btnMe.setOnClickListener(this);


        // mCurrentNav is still null here, so doTabChanged adds the home fragment; after that
        // getFragment on the next line returns it.
        doSelect(btnIndex);
        homeFrag = (HomeFrag) btnIndex.getFragment();
    }

    private void loadData() {
        // Registered before checkPermission can reach initBleData, so BLE events raised from then
        // on reach onMessageEvent.
        EventBus.getDefault().register(this);

        doRequestGetUserInfo();
        // Created before any BLE event can arrive, because onMessageEvent calls checkDeviceVersion
        // on it without a null check.
        updateManager = new UpdateManager(this);
        checkPermission();

        //是否设置过运动默认设置
        if (TextUtils.isEmpty(SharedPreferencesUtil.getStringValueFromSP(BleConstants.HAS_SETTING_KEY))) {
            initNewUserBaseSet();
        }

        //是否有未完成运动
        checkUnFinish();
    }


    /**
     * 检测是否有未完成运动
     */
    private void checkUnFinish() {
        // Reads only rows whose inuse is 0. A DbException leaves list null, which falls through to
        // the "empty" log.
        List<SportData> list = null;
        try {
            list = DBUtil.getDbManager().selector(SportData.class).
                    where(WhereBuilder.b("inuse", "=", 0)).findAll();
        } catch (DbException e) {
            e.printStackTrace();
            Log.w(TAG, "checkUnFinish DbException");
        }
        // Only the first matching row is considered. The dialog appears only when its
        // intervalstate is 1; any other value is just logged.
        if (list != null && list.size() > 0 && list.get(0).intervalstate == 1) { //  运行状态暂停中。 ---》是否继续运动对话框
            Log.w(TAG, "checkUnFinish showContinueDialog " + list.get(0).toString());
            showContinueDialog(list.get(0));
        } else {

            Log.w(TAG, "checkUnFinish empty");
        }
    }

    /**
     * 暂停中的运动 继续运动 提示对话框
     */
    private void showContinueDialog(final SportData sportData) {
        // Order matters: onSelection maps position 0 to continue, 1 to upload and 2 to discard.
        List<String> list = new ArrayList<>();
        list.add("继续运动");
        list.add("上传记录");
        list.add("放弃本次");
        DialogHelper.showContinueDialog(this, list, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                AppToastUtil.showShortToast(MainAct.this, text.toString());
                if (position == 0) { // 继续运动 跳转到 开始运动页面
                    // Starts NewRunAct without extras, so the paused row is not handed over here.
                    Intent intent = new Intent(MainAct.this, NewRunAct.class);
                    startActivity(intent);
                } else if (position == 1) { //上传
                    // The threshold is 180. For example, a time of 179 is refused with a toast and
                    // a time of 180 is uploaded.
                    if (sportData.time >= 3 * 60) {//时间大于等于 3分钟才上传
                        uploadCache(sportData);
                    } else {
                        AppToastUtil.showShortToast(MainAct.this, getString(R.string.too_short_disable_upload));
                    }
                } else if (position == 2) { // 删除该条记录
                    try {
                        // Discards the local row; a DbException is only printed, and the row
                        // stays.
                        DBUtil.getDbManager().delete(sportData);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 预先设定默认运动设置
     */
    private void initNewUserBaseSet() {
        // Writes the starting run preferences through RunSetUtil setters. The data-warning choice
        // is stored as the Gson JSON of a SelectEntity built from a label string and "1".
        Gson gson = new Gson();
        RunSetUtil runSetUtil = new RunSetUtil();
        runSetUtil.setRunOpen(true);
        runSetUtil.setRunAutoStop(false);
        runSetUtil.setRunAI(true);
        runSetUtil.setDataWarm(gson.toJson(new SelectEntity(getString(R.string.data_item_2), "1")));
        runSetUtil.setMapType(Constants.MAP_TYPE_PING);

        runSetUtil.setHeartTime10(true);
        runSetUtil.setHeartTime5(true);
        //关闭离线数据
        SharedPreferencesUtil.putBooleanValueToSP(BleConstants.IS_OPEN_OFFLINE_KEY, false);

        // The marker is written last, so the check in loadData treats the defaults as set only
        // after every setter above has run.
        SharedPreferencesUtil.putStringValueFromSP(BleConstants.HAS_SETTING_KEY, "Y");
    }


    private void initBleData() {
        UserInfoEntity userInfoEntity = UserUtil.getUser();
        // BLE is configured only when a user is already saved. The configuration uses fixed values
        // plus the user's id as a string and the phone login way.
        if (userInfoEntity != null) {
            BleConfiguration configuration = new BleConfiguration(
                    30,
                    true,
                    1,
                    String.valueOf(userInfoEntity.id),
                    StatusConstants.LoginWay.phone
            );
            bleMainProxy = BleMainProxy.getInstance();
            bleMainProxy.init(this, configuration);
        }


        // Runs whether or not a user exists, so weather can load without a BLE setup.
        startLocaion();
    }


    /**
     * 选择Tab
     *
     * @param tab
     */
    private void doSelect(NavButton tab) {
        // Selecting the current tab again returns before any transaction is built. On the first
        // call oldTab stays null.
        NavButton oldTab = null;
        if (this.mCurrentNav != null) {
            oldTab = this.mCurrentNav;
            if (oldTab == tab) {
                return;
            }
        }
        doTabChanged(oldTab, tab);
        // Updated after the transaction is committed, so the next call compares against this tab.
        this.mCurrentNav = tab;
    }

    /**
     * 切换Tab
     *
     * @param oldTab
     * @param newTab
     */
    private void doTabChanged(NavButton oldTab, NavButton newTab) {
        // Fragments are hidden and shown, never removed, so each tab keeps its state. For example,
        // going from home to me hides home and adds me; going back hides me and shows the existing
        // home fragment.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (oldTab != null) {
            if (oldTab.getFragment() != null) {
                ft.hide(oldTab.getFragment());
            }
            oldTab.setSelected(false);
        }
        if (newTab != null) {
            if (newTab.getFragment() == null) {
                // First selection: the fragment is created from the tab's class name, added under
                // the tab's tag and stored on the tab, so later selections take the show branch.
                Fragment fragment = Fragment.instantiate(this,
                        newTab.getClx().getName(), null);
                ft.add(R.id.fl_content, fragment, newTab.getTag());
                newTab.setFragment(fragment);
            } else {
                ft.show(newTab.getFragment());
            }
            newTab.setSelected(true);
        }
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        // Only NavButton views are handled; clicks from any other view are ignored.
        if (v instanceof NavButton) {
            NavButton nav = (NavButton) v;
            doSelect(nav);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second back press within 2000 ms finishes the activity; otherwise the flag resets.
        // Returning true consumes the key either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.mIsExit) {
                finish();
            } else {
                AppToastUtil.showShortToast(MainAct.this, getString(R.string.exit_tips));
                this.mIsExit = true;
                // onKeyDown runs on the main thread, so this Handler posts the reset back to the
                // main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainAct.this.mIsExit = false;
                    }
                }, 2000L);
            }
            return true;
        } else

            return super.onKeyDown(keyCode, event);
    }

    /**
     * 启动定位
     */
    public void startLocaion() {
        // Called from initBleData. Each call builds a new client and option set.
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);

        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Without the address request the fix would carry no city, and curCity would stay empty.
        mLocationOption.setNeedAddress(true);

        // Asks for a single fix; the listener also calls stopLocation after an accepted one.
        mLocationOption.setOnceLocation(true);
        //不允许模拟定位
        mLocationOption.setMockEnable(false);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);

        //启动定位
        mLocationClient.startLocation();
    }


    /***
     * 获取实况天气
     */
    private void loadWeather() {
        // Both requests are asynchronous and independent, so either can succeed or fail alone.
        if (!TextUtils.isEmpty(curCity)) {
            doRequestWeather(curCity);
            doRequestAirQuality(curCity);
        }
    }


    /**
     * 请求天气
     */
    public void doRequestWeather(String curCity) {
        HashMap<String, Object> param = new HashMap<>();
        // The city is appended to the URL as is, and the parameter map stays empty.
        String url = HttpConstants.GET_GD_WEATHER + curCity;
        OkHttpManager.getInstance().getByAsyn(url,
                param,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String resp) {
                        try {
                            LogUtil.d(TAG, resp);
                            JSONObject jsonObject = new JSONObject(resp);
                            // In this response a status of 1 means success; any other value leaves
                            // the cache and the home fragment unchanged.
                            int status = jsonObject.optInt("status");

                            if (status == 1) {
                                Gson gson = new Gson();
                                WeatherEntity weatherEntity = gson.fromJson(resp, new TypeToken<WeatherEntity>() {
                                }.getType());
                                // Cached before the lives check, because doRequestAddSport later
                                // reads this cache to attach weather fields to uploads.
                                SportUtils.saveWeahter(weatherEntity);
                                // Only the first lives entry is shown.
                                if (weatherEntity != null && weatherEntity.lives != null && weatherEntity.lives.size() > 0) {
                                    WeatherLives weatherLives = weatherEntity.lives.get(0);
                                    if (homeFrag != null && homeFrag.isAdded()) {
                                        homeFrag.setWeather(weatherLives.weather, weatherLives.temperature);
                                    }
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.i(TAG, "onError:" + e);
                    }
                });
    }

    /**
     * PM 2.5
     *
     * @param curCity
     */
    public void doRequestAirQuality(String curCity) {
        Map<String, Object> params = new HashMap<>();
        // Removes every "市" character from the city name, so for example "上海市" is sent as "上海".
        // Names without it are sent unchanged.
        params.put("cityName", curCity.contains("市") ? curCity.replace("市", "") : curCity);

        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_WEATHER_URL,
                params,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String resp) {
                        try {
                            LogUtil.d(TAG, resp);
                            JSONObject jsonObject = new JSONObject(resp);
                            int ret = jsonObject.optInt("ret");

                            if (ret == HttpConstants.serverRequestOK) {
                                // On success errDesc is an object here. Its quality string is
                                // cached for doRequestAddSport and shown on the home fragment.
                                JSONObject errDesc = jsonObject.optJSONObject("errDesc");
                                if (errDesc != null) {
                                    String quality = errDesc.optString("quality");
                                    SportUtils.saveQuality(quality);
                                    if (homeFrag != null) {
                                        homeFrag.setAirQuality(quality);
                                    }
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.i(TAG, "onError:" + e);
                    }
                });
    }


    /**
     * 获取用户信息
     */
    public void doRequestGetUserInfo() {
        HashMap<String, Object> param = new HashMap<>();

        // Posts an empty parameter map; on success the user is saved through UserUtil, and any
        // failure is only logged.
        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_INFO_URL,
                param,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String resp) {
                        try {
                            LogUtil.d(TAG, resp);

                            JSONObject jsonObject = new JSONObject(resp);
                            int ret = jsonObject.optInt("ret");
                            String errDesc = jsonObject.optString("errDesc");

                            if (ret == HttpConstants.serverRequestOK) {

                                Gson gson = new Gson();
                                // On success errDesc holds the user as JSON, which Gson parses
                                // into a UserInfoEntity before it is saved.
                                UserInfoEntity userInfoEntity = gson.fromJson(errDesc, new TypeToken<UserInfoEntity>() {
                                }.getType());
                                UserUtil.saveUser(userInfoEntity);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.i(TAG, "onError:" + e);
                    }
                });


    }


    //——————————————————————————————Event————————————————————————————————————

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // ThreadMode.MAIN delivers on the main thread, so the toasts and dialogs below can be
        // shown directly.
        switch (messageEvent.messageType) {

            case msgType_Connect://连接状态相关

                // For connection events, singleValue carries the status code that deviceDisconnect
                // compares.
                int connectStatus = messageEvent.singleValue;
                deviceDisconnect(connectStatus);
                break;
            case msgType_Offline_WIFI_Data:

                String wifiInfo = messageEvent.msg;
                // "nodata" or an empty message means the device reports no Wi-Fi, so the stored
                // name and password are blanked.
                if (TextUtils.equals("nodata", wifiInfo) || TextUtils.isEmpty(wifiInfo)) {
                    //wifi被删除了
                    SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, "");
                    SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, "");

                    //如果在前台则弹出dialog
                    BaseAct baseAct = MPApp.getCurrentActivity();
                    if (baseAct != null) {
                        try {
                            if (!isShowWifiDialog) {
                                isShowWifiDialog = true;
                                DialogHelper.showCommonNoNegativeDialog(
                                        baseAct,
                                        getString(R.string.me_wifi_warm),
                                        getString(R.string.me_wifi_warm_msg),
                                        getString(R.string.confirm_label),
                                        new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            }
                                        },
                                        R.color.main_theme_color);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogUtil.e(TAG, ex.toString());
                        }

                    }

                } else {
                    //解析保存wifi名称
                    if (wifiInfo.contains(",")) {
                        // Splits on commas. For example, "home,pass1" stores name "home" and
                        // password "pass1"; "a,b,c" stores "a" and "b" and drops the rest. A
                        // message without a comma changes nothing.
                        String[] wifiData = wifiInfo.split(",");
                        if (wifiData.length >= 2) {
                            String wifiName = wifiData[0];
                            String wifiPwd = wifiData[1];


                            SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, wifiName);
                            SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, wifiPwd);
                        }
                    }

                }

                break;
            case msgType_DEVICE_INFO:


                // The version check runs only while connected and with current connection data
                // present.
                if (StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null)
                    updateManager.checkDeviceVersion(BleMainProxy.BLE_CUR_CONNECT.getModelNumber(), BleMainProxy.BLE_CUR_CONNECT.getHardWareVersion());
                break;
        }
    }


    /**
     * 设备连接状态变化
     *
     * @param connectStatus
     */
    private void deviceDisconnect(int connectStatus) {
        // A disconnect also hides any open update dialog. Of all other statuses, only connected
        // shows a toast.
        if (connectStatus == StatusConstants.CONNECT_TYPE_DISCONNECTED) {//设备失去连接
            AppToastUtil.showShortToast(this, getString(R.string.update_disconnect));
            if (updateManager != null) {
                updateManager.hideUpdateDialog();

            }

        } else if (connectStatus == StatusConstants.CONNECT_TYPE_CONNECTED) {//已连接

            AppToastUtil.showShortToast(this, getString(R.string.connected));

        }

    }


    private void checkPermission() {
        // Cleared on each call, so the list holds only the permissions missing right now.
        mPermissionList.clear();


        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }// 判断存储等权限
        }

        // With everything granted, setup runs at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (mPermissionList.isEmpty()) {
            initBleData();
        } else {
            // 求权限
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), PERMISSION_REQUEST);
        }


    }

    /**
     * Field initializers run when the object is built, so this list exists before onCreate reaches
     * checkPermission.
     */
    List<String> mPermissionList = new ArrayList<>();


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // This branch runs whatever grantResults hold, so BLE setup and location start even
            // when some permissions were refused. checkPermission asks with PERMISSION_REQUEST, so
            // this is the branch that calls initBleData.
            case PERMISSION_REQUEST:
                initBleData();
                break;
            default:
                break;
        }
    }


    private void checkBaseCache() {
        // A non-empty HAS_SAVE_BASE marks a resting heart rate still waiting to be sent; the value
        // is read from SPORT_BASE_HEART.
        if (!TextUtils.isEmpty(SharedPreferencesUtil.getStringValueFromSP(Constants.HAS_SAVE_BASE))) {
            doRequestUpload(SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART));
        }
    }

    /**
     * 静息心率上传
     *
     * @param sportBaseHeart
     */
    private void doRequestUpload(int sportBaseHeart) {
        Map<String, Object> params = new HashMap<>();
        params.put("heartRate", sportBaseHeart);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.UPLOAD_HEART_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String resp) {
                try {

                    LogUtil.d(TAG, resp);
                    JSONObject jsonObject = new JSONObject(resp);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");

                    if (ret == HttpConstants.serverRequestOK) {
                        // Clearing the marker on success stops the next resume from sending it
                        // again. A failed or rejected post leaves it set, so it is retried on the
                        // next resume.
                        SharedPreferencesUtil.putStringValueFromSP(Constants.HAS_SAVE_BASE, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    private void checkCache() {
        LogUtil.e(TAG, "checkCache ");
        try {
            // Network is checked again here even though onResume already did.
            if (CommonUtil.isNetworkAvailable(this)) {


                // Reads every row, unlike the filtered query in checkUnFinish.
                List<SportData> list = DBUtil.getDbManager().selector(SportData.class).findAll();

                if (list != null && list.size() > 0) {

                    LogUtil.e(TAG, list.size() + "///");
                    for (SportData sportData : list) {
                        // A row is uploaded when intervalstate is 2 or inuse is 1. A row with
                        // inuse 0 and intervalstate 1 is left for the continue dialog.
                        if (sportData.intervalstate == 2 || sportData.inuse == 1) {
                            // Uploads are asynchronous and may overlap. Each success callback
                            // deletes the row passed to doRequestAddSport, not curSportData.
                            uploadCache(sportData);
                        }
                    }
                }
            }
        } catch (DbException e) {
            LogUtil.e(TAG, "checkCache error=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Overwritten by each upload. uploadSportData reads it in the same call, so each request is
     * built from the row just passed in.
     */
    private SportData curSportData;

    private void uploadCache(SportData sportData) {
        LogUtil.w(TAG, "uploadCache:" + sportData.toString());
        if (sportData != null) {
            try {
                curSportData = sportData;

                uploadSportData();


            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "uploadSportData error:" + e.toString());
            }
        }
    }

    private Object object = new Object();

    private void uploadSportData() {
        File ecFile = null;
        // An empty path leaves ecFile null, and the record is then posted without a file part.
        String ecFilePath = curSportData.ecFilePath;
        if (!TextUtils.isEmpty(ecFilePath)) {
            ecFile = new File(ecFilePath);
        }


        doRequestAddSport(curSportData, ecFile);
    }


    private ArrayList<String> uploadList = new ArrayList<>();
    private ArrayList<String> mPictureUrl = new ArrayList<>();
    /**
     * mIndex is the position in uploadList of the image being sent, and totoalSize the number to
     * send. The next image starts only after the previous one succeeds.
     */
    private int mIndex = 0;
    private int totoalSize = 0;

    private void uploadImage(String imgPath) {
        if (imgPath == null || "".equals(imgPath)) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel. The decoder rounds inSampleSize down to a power of two,
        // so 6 acts as 4; for example, a 4000×3000 photo decodes at 1000×750.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 6;

        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
        bitmap = ImageUtils.compressImage(bitmap);
        File file = ImageUtils.saveBitmapFile(bitmap, this);
        HashMap<String, File> files = new HashMap<>();
        files.put("picture", file);
        // Sent as a multipart part named "picture" with no other parameters.
        OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, new HashMap<>(), files, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String resp) {
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    int ret = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    if (ret == HttpConstants.serverRequestOK) {
                        //从后台返回的图片地址
                        String picUrl = errDesc;
                        mPictureUrl.add(picUrl);
                        Log.e("zyz", "picUrl=" + picUrl);
                        // After each successful image the index advances. While it is below
                        // totoalSize the next path is uploaded; once it reaches totoalSize,
                        // uploadSportData runs.
                        mIndex++;
                        //如果还没传完继续传直到传完
                        if (mIndex < totoalSize) {
                            String data = uploadList.get(mIndex);
                            uploadImage(data);
                        } else {
                            //如果传完了，就上传运动数据
                            uploadSportData();
                        }
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
            }
        });

    }

    /**
     * 添加运动运动
     */
    public void doRequestAddSport(final SportData sportData, File ecFile) {

        // The record's timestamp is also sent as a yyyy-MM-dd date string.
        String sportDateFormat = DateUtil.getTimeFormat(sportData.timestamp, "yyyy-MM-dd");

        Map<String, Object> params = new HashMap<>();
        params.put("intervalstate", sportData.intervalstate);
        params.put("time", sportData.time);
        params.put("timestamp", sportData.timestamp);
        params.put("sportdateFormat", sportDateFormat);
        params.put("distance", sportData.distance);
        params.put("calorie", sportData.calorie);
        // An aae of 0 is sent as 1800; any other value is sent unchanged.
        params.put("aae", sportData.aae != 0 ? sportData.aae : 1800);
        params.put("ahr", sportData.ahr);
        params.put("maxhr", sportData.maxhr);
        params.put("minhr", sportData.minhr);
        params.put("sportEvaluateChoose", sportData.sportEvaluateChoose);
        params.put("feeling", sportData.feeling);
        params.put("sportEvaluate", sportData.sportEvaluate);
        params.put("zaobo", sportData.zaobo);
        params.put("loubo", sportData.loubo);
        params.put("zaoboAppearMostKm", sportData.zaoboAppearMostKm);
        params.put("zaoboAppearMostAe", sportData.zaoboAppearMostAe);
        params.put("ras", sportData.ras);
        params.put("ae", sportData.ae);
        params.put("maxcadence", sportData.maxcadence);
        params.put("cadenceAverage", sportData.cadenceAverage);
        params.put("state", sportData.state);
        params.put("cadence", sportData.cadence);
        params.put("hr", sportData.hr);
        params.put("latitudeLongitude", sportData.latitudeLongitude);
        params.put("ecAbnormalKm", sportData.ecAbnormalKm);
        params.put("hrrc", sportData.hrrc);
        params.put("section", sportData.section);
        params.put("sectionfortrendarr", sportData.sectionfortrendarr);
        params.put("hrrecoveryarr", sportData.hrrecoveryarr);
        params.put("pictureUrls", "");
        // The weather fields come from the cache written in doRequestWeather and are omitted when
        // nothing is cached.
        WeatherEntity weatherEntity = SportUtils.getWeahter();
        if (weatherEntity != null && weatherEntity.lives != null && weatherEntity.lives.size() > 0) {
            WeatherLives weatherLives = weatherEntity.lives.get(0);
            params.put("temperature", weatherLives.temperature);
            params.put("humidity", weatherLives.humidity);
            params.put("weather", weatherLives.weather);
        }

        // The windSpeed field carries the cached air-quality string from doRequestAirQuality.
        params.put("windSpeed", SportUtils.getQuality());

        HashMap<String, File> files = new HashMap<>();
        // The ec file is attached only when it exists on disk; otherwise the record goes without
        // it.
        if (ecFile != null && ecFile.exists()) {
            files.put("ecFile", ecFile);
        }


        OkHttpManager.getInstance().postFiles(HttpConstants.SPORT_ADD_URL, params, files, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String resp) {
                try {
                    LogUtil.d(TAG, resp);
                    JSONObject jsonObject = new JSONObject(resp);
                    int errCode = jsonObject.optInt("ret");

                    if (errCode == HttpConstants.serverRequestOK) {
                        // RunAddEvent tells subscribers that a record was added. Deleting the row
                        // afterwards keeps checkCache from sending it again; a failed or rejected
                        // request keeps the row for the next resume.
                        EventBus.getDefault().post(new RunAddEvent());

                        DBUtil.getDbManager().delete(sportData);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "doRequestAddSport fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.e(TAG, "doRequestAddSport onFailure:" + e.toString());
            }
        });

    }


}
