/*
 * Shows a map and location fixes in one of three modes chosen by the fragment arguments. In home
 * mode each fix moves a marker and recenters the camera. In run mode each fix is appended to a
 * path, the trace is redrawn, and background location is turned on. While the screen is off in run
 * mode, a repeating alarm opens LockShowAct whenever the keyguard is locked. In screenshot mode
 * the loaded map is captured and the bitmap handed to the listener. Arguments must be read before
 * initGaodeMap runs, because that method decides from them whether location starts.
 */
package com.alberia.marathon.ui.run;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.MyLocation;
import com.alberia.marathon.ui.base.BaseFrag;
import com.alberia.marathon.utils.RunSetUtil;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.Utils;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary: 地图 fragment
 */
public class MapFrag extends BaseFrag implements AMap.OnMapLoadedListener {
    private final String TAG = "MapFrag";
    /**
     * Argument keys; each boolean key is read with a false default, so a missing key turns that
     * mode off.
     */
    public static final String IS_START_LOCATION = "is_start_location";
    public static final String SHOW_CURRENT_KEY = "show_current_key";
    public static final String MOVE_PATH_KEY = "path_key";
    public static final String GET_BITMAP_KEY = "get_bitmap_key";
    private AMapLocationClient locationClient;
    /**
     * Home mode; when true, fixes are kept even at zero speed and never become a trace.
     */
    private boolean isShowCurLocation = false; // 用于在主页显示地图当前位置
    private boolean isStartLocation = false; // 是否是开始定位
    private boolean isGetBitmap = false; // 用于完成跑步返回一张当前地图的截图
    /**
     * Path points; comes from the arguments, or is a new empty list set in initGaodeMap, so
     * run-mode fixes always have a list to append to.
     */
    private List<LatLng> mLatLngList;
    private View gpsLayer;
    private ImageView ivGps;

    private TextureMapView gaodeMap; // 高德地图
    private AMap mAMap;
    private SensorEventHelper mSensorHelper;
    private Marker curLocationMarker = null;
    private Marker mOriginStartMarker, mOriginEndMarker;

    private Polyline mOriginPolyline;
    /**
     * Static, so all instances share it; only home mode writes it, and onMapLoaded reads it to
     * center any new map on the last home-mode fix.
     */
    public static LatLng MY_CUR_LOCATION; // 上次定位成功的位置

    private Mreceiver mreceiver;
    private static long lastLocatioinTime;// 上次定位的时间
    LocationReceiver locationReceiver;
    private PowerManager.WakeLock wl=null;//锁屏灭屏唤醒cup 防止休眠广播失效
    /**
     * am and pi are set only in run mode, together with mreceiver, so Mreceiver can use them
     * without null checks.
     */
    private android.app.AlarmManager am;
    private android.app.PendingIntent pi;
    private RunSetUtil runSetUtil;
    private OnLocationEventListener onLocationEventListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_gaode_map, null);
        gaodeMap = (TextureMapView) view.findViewById(R.id.gaodeMap);
        ivGps = (ImageView) view.findViewById(R.id.gpsAccuracyStatusIv);
        gpsLayer = view.findViewById(R.id.gps_layer);
        return view;
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read before initGaodeMap at the end of this method, since it starts
        // location based on these flags.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mLatLngList = bundle.getParcelableArrayList(MapFrag.MOVE_PATH_KEY);
            isStartLocation = bundle.getBoolean(MapFrag.IS_START_LOCATION);
            isShowCurLocation = bundle.getBoolean(MapFrag.SHOW_CURRENT_KEY);
            isGetBitmap = bundle.getBoolean(MapFrag.GET_BITMAP_KEY);
            if (isStartLocation){
                // The GPS layer holds the signal icon that showGpsAccuracyStatus updates.
                gpsLayer.setVisibility(View.VISIBLE);
            }
        }
        runSetUtil = new RunSetUtil();
        // onPause drops this helper and onResume makes a new one, so the field may be null between
        // those calls.
        mSensorHelper = new SensorEventHelper(getContext());
        mSensorHelper.registerSensorListener();
        // Only run mode (location started, not home mode) gets the wake lock, the screen receiver
        // and the alarm.
        if(isStartLocation&&!isShowCurLocation){
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mywakrlock");
            // Not reference counted, so repeated timed acquires from each screen-off do not stack
            // up.
            wl.setReferenceCounted(false);

            IntentFilter inf = new IntentFilter();
            inf.addAction(Intent.ACTION_SCREEN_ON);
            inf.addAction(Intent.ACTION_SCREEN_OFF);
            inf.addAction(Intent.ACTION_USER_PRESENT);//解锁广播
            mreceiver = new Mreceiver();
            getContext().registerReceiver(mreceiver, inf);
            //启动广播
            IntentFilter ifilter = new IntentFilter();
            // The custom action "repeating" ties the alarm PendingIntent built below to
            // LocationReceiver.
            ifilter.addAction("repeating");
            locationReceiver = new LocationReceiver();
            getContext().registerReceiver(locationReceiver, ifilter);
            Intent i = new Intent();
            i.setAction("repeating");
            pi = PendingIntent.getBroadcast(getContext(), 0, i, 0);
            am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        }
        // Called last so that every flag and the argument path are already set.
        initGaodeMap(savedInstanceState);
    }

    /**
     * Gives the marker to the sensor helper so it can rotate it; does nothing while the helper is
     * null after onPause.
     */
    private void sensor(Marker curLocationMarker) {
        if (mSensorHelper != null) {
            mSensorHelper.setCurrentMarker(curLocationMarker);// 定位图标旋转
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwards state so the map view can restore it when initGaodeMap calls onCreate with the
        // saved bundle.
        gaodeMap.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        gaodeMap.onResume();
        // The map type is reapplied on each resume, so a change made elsewhere through RunSetUtil
        // shows up. MAP_TYPE_PING gives the normal map; any other value, null included, gives
        // satellite.
        if (mAMap != null && runSetUtil != null) {
            if (TextUtils.equals(runSetUtil.getMapType(),Constants.MAP_TYPE_PING)){
                mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
            }else {
                mAMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            }
        }
        // The new helper has no marker until the next sensor() call, which comes with the next
        // accepted fix or trace redraw.
        if (mSensorHelper != null) {
            mSensorHelper.registerSensorListener();// 重新注册监听
        } else {
            mSensorHelper = new SensorEventHelper(getContext());
            mSensorHelper.registerSensorListener();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        gaodeMap.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        gaodeMap.onPause();
        if (mSensorHelper != null) {
            mSensorHelper.unRegisterSensorListener();
            // The marker is detached before the reference is dropped.
            mSensorHelper.setCurrentMarker(null);
            mSensorHelper = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        gaodeMap.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: map view, location client, both receivers, then the alarm. An exception
        // in any step is printed and the steps after it are skipped.
        try {
            if (gaodeMap != null) {
                gaodeMap.onDestroy();
            }
            stopLocation();
            if(mreceiver!=null){
                getContext().unregisterReceiver(mreceiver);
            }
            if(locationReceiver!=null){
                getContext().unregisterReceiver(locationReceiver);
            }
            if(am!=null){
                am.cancel(pi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapLoaded() {
        // Centers on the last home-mode fix from any instance, at zoom 15, before the argument
        // path is drawn.
        if (MY_CUR_LOCATION != null) {
            if (curLocationMarker == null) {
                curLocationMarker = addMarker(MY_CUR_LOCATION, R.drawable.position);
            }
            sensor(curLocationMarker);// 设置地图中心点为定位成功的位置
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MY_CUR_LOCATION, 15));
        }
        // A passed-in path is drawn as soon as the map loads, with the current-position icon at
        // its end.
        if (mLatLngList != null && mLatLngList.size() > 0) {
            Log.w(TAG, "追加轨迹 数组有传入");
            addOriginTrace(mLatLngList, false);
        }
        if (isGetBitmap) {// 获取当前地图展示的位置截图
            // The capture waits 800 ms after load. The Handler uses the current thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                        @Override
                        public void onMapScreenShot(Bitmap bitmap) {// 地图截图
                            // Only the one-argument callback forwards the bitmap; the overload
                            // with a status int ignores it.
                            if (onLocationEventListener != null) {
                                onLocationEventListener.getBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onMapScreenShot(Bitmap bitmap, int i) {
                        }
                    });
                }
            }, 800);
        }
    }


    private void initGaodeMap(Bundle savedInstanceState) {
        LogUtil.i(TAG, "initGaodeMap");
        // Views are removed and onCreate is called with the saved bundle before getMap, so the map
        // is built fresh from any restored state.
        gaodeMap.removeAllViews();
        gaodeMap.onCreate(savedInstanceState);
        // Clears overlays from a map made by an earlier call before the field is replaced.
        if (mAMap != null) {
            mAMap.clear();
        }
        mAMap = gaodeMap.getMap();
        mAMap.setOnMapLoadedListener(this);
        UiSettings setting = mAMap.getUiSettings();
        setting.setZoomControlsEnabled(false); // 是否显示缩放按钮
        setting.setLogoBottomMargin(-50); //隐藏高德地图的logo
        mAMap.setMyLocationEnabled(false); // 不显示地图上当前定位的位置
        UiSettings settings = mAMap.getUiSettings();
        settings.setMyLocationButtonEnabled(false);// 不显示定位按钮
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        mAMap.setMyLocationStyle(myLocationStyle);
        //初始化定位
        locationClient = new AMapLocationClient(getContext());
        // The listener set next handles every fix from this client; the client exists in all modes
        // but only starts when isStartLocation is true.
        AMapLocationClientOption locaitonOption = getDefaultOption();
        //设置定位参数
        locationClient.setLocationOption(locaitonOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);

        if (mLatLngList == null) {
            mLatLngList = new ArrayList<>();
        }
        // Home mode only starts updates; run mode also calls startRun to keep location going in
        // the background.
        if (isStartLocation) {
            locationClient.startLocation();
            if (!isShowCurLocation) {
                startRun();
            }
        }
    }

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getDefaultOption() {
        // Continuous high-accuracy fixes, GPS first, every 8000 ms, with a 30000 ms network
        // timeout and no cached results.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        mOption.setGpsFirst(true);//设置gps优先
        mOption.setHttpTimeOut(30000);//设置网络请求超时时间
        mOption.setInterval(8000);//设置定位间隔
        mOption.setNeedAddress(true);//设置返回逆地理地址信息
        mOption.setOnceLocation(false);//设置不是单次定位
        mOption.setOnceLocationLatest(false);
        // A static setter, so the protocol applies to every location client in the process, not
        // only this option.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//设置网络请求的协议
        mOption.setSensorEnable(false);//设置不使用传感器
        mOption.setWifiScan(true); //设置开启wifi扫描
        mOption.setLocationCacheEnable(false); // 不允许返回缓存的数据
        return mOption;
    }

    private void resetOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setNeedAddress(true);
        mOption.setGpsFirst(true);
        mOption.setLocationCacheEnable(false);
        mOption.setOnceLocation(false);
        mOption.setOnceLocationLatest(false);
        mOption.setSensorEnable(true);
        mOption.setInterval(3000);
        mOption.setHttpTimeOut(30000);
    }

    /**
     * 停止定位
     */
    public void stopLocation() {
        // Does nothing if initGaodeMap never created the client; it also turns off background
        // location started by startRun, and the true argument also removes its notification.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.disableBackgroundLocation(true);// 关闭后台运行
        }
    }

    /**
     * 定位回调
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // A fix is dropped if it is null, if latitude or longitude is exactly 0, or in a run
            // if speed is 0. So while standing still in a run, the trace, listener and signal icon
            // all stay unchanged; the home-page marker follows every fix.
            if (null != location && location.getLatitude() != 0 && location.getLongitude() != 0&&(isShowCurLocation||location.getSpeed()!=0f)) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                LatLng locationLatLng = new LatLng(latitude, longitude);
                String province = location.getProvince();//省
                String city = location.getCity();//市
                String district = location.getDistrict();//区
                String address = location.getAddress();//地址信息
                String country = location.getCountry();//国家
                String road = location.getRoad();//道路
                String poiName = location.getPoiName();//近期poi 名
                String street = location.getStreet();//近期街道
                int errorCode = location.getErrorCode();//错误编号
                String errorInfo = location.getErrorInfo();//错误描述
                float accuracy = location.getAccuracy();//获取精度信息
                double altitude = location.getAltitude();//高度信息
                float speed = location.getSpeed();//速度信息
                int gpsAccuracyStatus = location.getGpsAccuracyStatus();//gps 精度状态
                int satellites = location.getSatellites();//有效的GPS个数
                // Home mode moves one marker and recenters at zoom 15 on every fix; the static
                // last position is also updated for other instances.
                if (isShowCurLocation) { // 主页定位所用
                    MY_CUR_LOCATION = locationLatLng;
                    if (curLocationMarker == null) {
                        curLocationMarker = addMarker(locationLatLng, R.drawable.position);
                    } else {
                        curLocationMarker.setPosition(locationLatLng);
                    }
                    sensor(curLocationMarker);// 设置指南针
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, 15));
                } else {  // 跑步中
                    // Run mode grows the list by one point per fix and redraws the whole trace
                    // from it each time.
                    mLatLngList.add(locationLatLng);
                    addOriginTrace(mLatLngList, false); // 增加路径变化
                }
                // The timestamp is device time when the callback runs, not time taken from the
                // fix.
                MyLocation myLocation = new MyLocation(latitude, longitude, province, city, district, address, country,
                        road, poiName, street, errorCode, errorInfo, accuracy, altitude, speed, gpsAccuracyStatus, satellites, System.currentTimeMillis());
                if (onLocationEventListener != null) { // 返回给 activity 保存
                    onLocationEventListener.onLocationChange(myLocation);
                }
                // The icon is updated in both modes, from the satellite count of this fix.
                showGpsAccuracyStatus(satellites);
            }
        }
    };

    /**
     * 增加固定轨迹回放
     */
    private void addOriginTrace(List<LatLng> list, boolean isEnd) {
        // The trace is drawn from the filtered list, but the camera bounds below use the full
        // unfiltered list. Nothing is drawn until more than two filtered points remain and the
        // fragment is still attached.
        List<LatLng> traceList = RunUtil.INSTANCE.filtration(list);
        if (traceList.size() > 2 && getContext() != null) {
            // clear() removes every overlay on the map, so the line and both markers are rebuilt
            // from scratch on each call.
            mAMap.clear();
            if (mOriginPolyline != null) {
                mOriginPolyline.remove();
            }
            if (mOriginStartMarker != null) {
                mOriginStartMarker.remove();
            }
            if (mOriginEndMarker != null) {
                mOriginEndMarker.remove();
            }
            PolylineOptions options = new PolylineOptions();
            options.addAll(traceList).color(getContext().getResources().getColor(R.color.main_theme_color)).useGradient(true);
            options.zIndex(16f); // 设置折线的Z轴索引
            options.width(10);
            mOriginPolyline = mAMap.addPolyline(options);
            LatLng startPoint = traceList.get(0);
            LatLng endPoint = traceList.get(traceList.size() - 1);
            // isEnd picks a finish icon for the last point; otherwise that point uses the position
            // icon and turns with the sensor. Every call in this class passes false.
            if (isEnd) {
                mOriginStartMarker = addMarker(startPoint, R.drawable.qidian);
                mOriginEndMarker = addMarker(endPoint, R.drawable.end);
            } else {
                mOriginStartMarker = addMarker(startPoint, R.drawable.qidian);
                mOriginEndMarker = addMarker(endPoint, R.drawable.position);
                sensor(mOriginEndMarker);
            }
            try {
                // The bounds cover every raw point, with 15 passed as padding. Failures from the
                // camera update are caught and printed.
                mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getBounds(list), 15));
                if (list.size() <= 1) {
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(list.get(0), 15));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 添加标签
     */
    private Marker addMarker(LatLng latLng, int resId) {
        // Returns null for a rejected coordinate; callers then hold a null marker, and sensor()
        // passes that null on.
        if (!checkLatLng(latLng)) {
            return null;
        }
        // The icon bitmap is decoded from resources on every call. The 0.5/0.5 anchor centers the
        // icon on the point.
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(),
                        resId));
        MarkerOptions co = new MarkerOptions();
        co.icon(bitmapDescriptor);
        co.anchor(0.5f, 0.5f);
        co.position(latLng);
        return mAMap.addMarker(co);
    }

    /**
     * 坐标和GPS查询是否合法
     */
    private boolean checkLatLng(LatLng latLng) {
        // Either value exactly 0 rejects the point; for example (0.0, 116.4) is invalid even
        // though the longitude is not 0.
        if (latLng.latitude == 0 || latLng.longitude == 0) {
            return false;
        }
        return true;
    }

    /**
     * 计算轨迹范围的边界
     *
     * @param pointList 轨迹坐标点
     * @return 轨迹的边界
     */
    private LatLngBounds getBounds(List<LatLng> pointList) {
        LatLngBounds.Builder b = LatLngBounds.builder();
        if (pointList == null) {
            return b.build();
        }
        // Every point is included, so the bounds span the whole path.
        for (int i = 0; i < pointList.size(); i++) {
            b.include(pointList.get(i));
        }
        return b.build();
    }

    /**
     * 显示 Gps 信号强度
     */
    private void showGpsAccuracyStatus(int satellites) {
        // Satellite bands: 0–4 shows signal1, 5–11 signal2, 12 or more signal3. For example, 7
        // satellites shows signal2.
        if (satellites < 5) {
            ivGps.setImageResource(R.drawable.signal1);
        } else if (satellites >= 5 && satellites < 12) {
            ivGps.setImageResource(R.drawable.signal2);
        } else {
            ivGps.setImageResource(R.drawable.signal3);
        }
    }

    public void setOnLocationEventListener(OnLocationEventListener onLocationEventListener) {
        this.onLocationEventListener = onLocationEventListener;
    }

    /**
     * Has no effect before initGaodeMap creates the client. The notification comes from
     * Utils.buildNotification; stopLocation turns this off again.
     */
    public void startRun(){
        if (locationClient != null){
            locationClient.enableBackgroundLocation(2001, Utils.buildNotification(getContext()));
        }
    }

    /**
     * 定位回调
     */
    public interface OnLocationEventListener {
        /**
         * 定位成功后返回
         * @param myLocation
         */
        void onLocationChange(MyLocation myLocation);

        /**
         * 获取当前地图的图片信息
         * @param bitmap
         */
        void getBitmap(Bitmap bitmap);
    }


    /**
     * Inner class, because it uses the fragment's wake lock, alarm and PendingIntent.
     */
    public class Mreceiver extends BroadcastReceiver {
        public Mreceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                LogUtil.d(TAG, "开屏");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                LogUtil.d(TAG, "锁屏");
                // Holds the CPU for at most 2000 ms so the alarm can be set while the screen goes
                // off.
                wl.acquire(2000);
                // RTC_WAKEUP fires now and then every 60000 ms. Setting it again with the same
                // PendingIntent replaces the earlier alarm, and it is only cancelled in onDestroy.
                am.setRepeating(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                        60000, pi);

            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                LogUtil.d(TAG, "解锁");
                try {
                    // On unlock, the lock-screen activity is closed if it is the current one; any
                    // error here is printed and ignored.
                    if (MPApp.getCurrentActivity() instanceof LockShowAct) {
                        MPApp.getCurrentActivity().finish();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Static, so it keeps no fragment state; each alarm tick opens LockShowAct only while the
     * keyguard is locked, and does nothing otherwise.
     */
    static class LocationReceiver extends BroadcastReceiver {
        public LocationReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isLocked = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
            if (isLocked) {
                Intent i = new Intent(context, LockShowAct.class);
                // NEW_TASK lets the activity start from the receiver's context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}
