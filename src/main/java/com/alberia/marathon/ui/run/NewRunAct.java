/*
 * Runs a live run session: it resumes an unfinished run saved in the database or starts a new one.
 * It then folds band heart rate, cadence and steps (indoor), or map fixes (outdoor), into
 * distance, pace and per-kilometre records. Every one-second chronometer tick rewrites the
 * SportData row, and each series is kept both as an in-memory list and as a JSON copy on
 * SportData, which is what lets onCreate rebuild the session later. Raw ECG samples stream into
 * one binary file per kilometre entry, which is read back and analysed when that kilometre closes
 * or the run ends. inSporting gates all three data paths, so nothing accrues while paused.
 */
package com.alberia.marathon.ui.run;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.MyLocation;
import com.alberia.marathon.entity.SelectEntity;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.entity.WeatherEntity;
import com.alberia.marathon.entity.WeatherLives;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.main.BleDeviceActivity;
import com.alberia.marathon.ui.me.RunSetAct;
import com.alberia.marathon.utils.CommonDataUtil;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.DBUtil;
import com.alberia.marathon.utils.DataUtil;
import com.alberia.marathon.utils.ImageUtils;
import com.alberia.marathon.utils.RunSetUtil;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.SoundPlayUtil;
import com.alberia.marathon.utils.SportUtils;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.CircleProgressView;
import com.alberia.marathon.view.SlideUnlockView;
import com.alberia.marathon.view.datepicker.DoublePicker;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.IOUtil.WriteReadDataToBinaryFile;
import com.jalroto.amsu_lib_ble2.util.IOUtil.WriteReadDataToFileStrategy;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.ecgndk.EcgNewEntity;
import com.jalroto.ecgndk.EcgNewNDK;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * 新版运动 界面
 * {@link SynthesizeEntity 运动时候 界面显示数据 实体类}
 * {@link #onMessageEvent 蓝牙接收数据}
 * {@link MapFrag   地图页面}
 * {@link #changeUiByHr 根据心率改变UI}
 */
public class NewRunAct extends BaseAct implements View.OnClickListener, CircleProgressView.OnFinishListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Calories are recomputed only on ticks whose elapsed second count is a multiple of this, e.g.
     * at 4 s, 8 s and 12 s.
     */
    private final int CALORIE_TIME = 4;//卡路里计算周期 单位 s
    private final int CACHE_UPDATE_TIME = 60;//数据库缓存更新周期 单位 s
    /**
     * Loaded from run settings in onResume; when set, a heart rate below baseHr - 10 triggers a
     * voice alert, but only after 15 minutes of chronometer time.
     */
    private boolean isOpenLow = false;//是否开启低于 10 提醒
    /**
     * Loaded in onResume; when set, every reading above baseHr + 5 triggers a voice alert.
     */
    private boolean isOpenHigh = false;//是否开启高于 5 提醒
    /**
     * Tracks whether the chronometer is actually running, so a repeated start or pause request in
     * switchPlayBtn does nothing the second time.
     */
    private boolean flag;//运动 状态 true 正常 false 已经暂停 默认 false
    private View topLayer;//布满屏幕的 view
    private TextView tvHR;//顶部心率 页面
    private View heartLayer;//心率 切换到地图的 布局
    private View mapView;//地图 切换到心率页面 的布局
    private Chronometer tvTime;//秒表
    private TextView tvCal;//卡路里
    private TextView tvShowHR;//background 的 大心率 UI
    private ImageView btnStart;//暂停与开始 按钮
    private TextView tvSpeed;//顶部 速度 页面
    private TextView tvDis;//顶部 距离 页面
    private TextView tvStride;//步频 页面
    private TextView tvShowState;//background 的 运动状态 UI
    private ImageView runEcgIb;//心率模式 心电离线 页面
    private MapFrag mapFrag;//地图位置信息 fragment
    private ImageView ivShanghua;//上滑 切换心率 地图 页面
    private boolean isShowMap;//正在显示地图 true 心率 false
    private UserInfoEntity userInfo;//用户数据
    private SportData sportData;//运动 存入数据库 实体类
    /**
     * Read from preferences in initData and again in every onResume; it sets the colour zones, the
     * alert thresholds and the band that feeds properSpeedList. A value of 0 turns off the colour
     * and alert logic.
     */
    private int baseHr;//基准心率

    /**
     * SystemClock.elapsedRealtime() at the moment of the last pause; 0 until the first pause
     * happens.
     */
    private long mRecordTime;//上次停留在 暂停时 菜单 时的时间 null  毫秒
    /**
     * Previous GPS fix; cleared while paused, so the first fix after a resume only becomes the new
     * anchor and the ground covered during the pause is not counted.
     */
    private MyLocation lastLocation;//上次 定位信息
    /**
     * Latest band heart rate, also read by the location callback to decide whether a pace sample
     * falls in the proper-heart-rate band.
     */
    private int curHr;//当前心率

    /**
     * Each point is a two-element [latitude, longitude] list, the shape initMap reads back when
     * redrawing the track.
     */
    private List<List<Double>> latitudeLongitude = new ArrayList<>();//经纬度集合
    private List<Integer> speedList = new ArrayList<>();//速度集合
    private List<Integer> hrList = new ArrayList<>();//心率集合
    private List<Integer> strideList = new ArrayList<>();//步频 集合

    /**
     * Paces (s/km) recorded while curHr lies within [baseHr - 10, baseHr]; e.g. with baseHr 150,
     * readings from 140 to 150 qualify.
     */
    private List<Integer> properSpeedList = new ArrayList<>();//合理心率范围的 速度集合
    private List<String> imageFilePathList = new ArrayList<>();//照片路径数据

    private SoundPlayUtil soundPlayUtil;//语音播报 工具类
    /**
     * Seconds already run in a resumed session; initData backdates the chronometer by this amount.
     */
    private int addTime;//累加计步时间

    /**
     * Metres, accumulated from GPS segments outdoors or from step counts indoors, and overwritten
     * by the indoor calibration.
     */
    private float totalDistance;//运动总里程

    /**
     * One ten-slot string list per kilometre (layout in createNewEachKmList); the last entry is
     * the kilometre in progress, and earlier ones are filled in when their kilometre closes.
     */
    public ArrayList<ArrayList<String>> eachKmDataList = new ArrayList<>();//每公里心电数据
    /**
     * Heart readings of the kilometre in progress; cleared each time a kilometre closes.
     */
    public List<Integer> eachKmHrList = new ArrayList<>();// 每公里心率
    /**
     * Seconds spent in the current kilometre: the tick listener adds one per tick, and it resets
     * to 0 whenever a new entry is appended.
     */
    private int eachKmTime;//每公里配速时间计算

    /**
     * Set only by switchPlayBtn; the BLE raw-data listener, the location callback and
     * updateSynthesizeData all return early while it is false.
     */
    private boolean inSporting;//true 正在运动，false 暂停运动
    private boolean isConnectDevice;//是否连接了设备
    private RunSetUtil runSetUtil;//设置工具类
    private Dialog stopDialog;//停止下拉动画
    /**
     * Writer for the current kilometre's ECG file; null between kilometres until the next raw-data
     * batch opens a fresh file.
     */
    private WriteReadDataToFileStrategy out;//心电数据生成工具
    private InputStream in;//输入数据流

    //语音播报 最后一次播报的 公里数
    private int oldSoundIndex;
    /**
     * Overwritten in onResume from the voice-report setting, which is given in kilometres; e.g. a
     * value of 0.5 becomes 500 m.
     */
    private float soundPlayDis = 1000;//语音播报间隔 单位：米
    /**
     * Set while the lock dialog is showing; it keeps a second lock dialog from stacking and makes
     * onKeyDown skip the exit prompt.
     */
    private boolean isLockScreen = false;//是否已经 开启手动锁屏

    /**
     * Consecutive zero heart readings; changeUiByHr plays a connection-error prompt when it
     * reaches 15 and then starts over.
     */
    private int connectErrorIndex;
    private final int PERMISSION_READ_AND_CAMERA = 0;
    private final static int CODE_CAMERA_REQUEST = 1002;
    /**
     * Absolute path of the photo file handed to the camera, checked again in onActivityResult.
     */
    private String IMAGE_FILE_NAME = "";
    private String mExtStorDir;

    /**
     * Restores an unfinished run before building the UI, because initView and initMap read the
     * restored distance and track, and initData reads the restored time and ECG path. Without a
     * saved row, a new SportData is created instead.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a_run);


        //查找有没有未完成运动
        List<SportData> list = null;
        try {
            // Rows whose inuse column is 0 count as unfinished; when several match, only the first
            // one is resumed.
            list = DBUtil.getDbManager().selector(SportData.class).where(WhereBuilder.b("inuse", "=", 0)).findAll();
        } catch (DbException e) {
            e.printStackTrace();
            Log.w(TAG, "checkUnFinish DbException");
        }
        if (list != null && list.size() > 0) {
            sportData = list.get(0);
            addTime = sportData.time;
            totalDistance = sportData.distance;
            // Every series is stored on SportData as JSON; jsonList turns an empty column into an
            // empty list, so the later add() calls have a list to work on.
            latitudeLongitude = new Gson().fromJson(jsonList(sportData.latitudeLongitude), new TypeToken<List<List<Double>>>() {
            }.getType());
            speedList = new Gson().fromJson(jsonList(sportData.ae), new TypeToken<List<Integer>>() {
            }.getType());
            strideList = new Gson().fromJson(jsonList(sportData.cadence), new TypeToken<List<Integer>>() {
            }.getType());
            hrList = new Gson().fromJson(jsonList(sportData.hr), new TypeToken<List<Integer>>() {
            }.getType());
            properSpeedList = new Gson().fromJson(jsonList(sportData.hrrc), new TypeToken<List<Integer>>() {
            }.getType());
            imageFilePathList = new Gson().fromJson(jsonList(sportData.pictureUrls), new TypeToken<List<String>>() {
            }.getType());
            // This column is parsed without jsonList, so an empty value yields null; the branch
            // below replaces null or empty with a fresh list.
            eachKmDataList = new Gson().fromJson(sportData.ecAbnormalKm, new TypeToken<ArrayList<ArrayList<String>>>() {
            }.getType());
            if (eachKmDataList != null && eachKmDataList.size() > 0) {
                // Resumes the unfinished kilometre. Slot 1 holds its pace so far (s/km) over the
                // metres run past its start (slot 0 less its whole kilometres), so its seconds are
                // pace × metres / 1000; slot 7 holds its heart-rate list as JSON.
                int last = eachKmDataList.size() - 1;
                eachKmTime = Math.round(Integer.parseInt(eachKmDataList.get(last).get(1)) * (Float.parseFloat(eachKmDataList.get(last).get(0)) - last * 1000) / 1000f);
                // Only the open kilometre's heart readings are reloaded; its max, min and average
                // are computed when it closes.
                eachKmHrList = new Gson().fromJson(jsonList(eachKmDataList.get(eachKmDataList.size() - 1).get(7)), new TypeToken<List<Integer>>() {
                }.getType());
            } else {
                eachKmDataList = new ArrayList<>();
            }
            Log.w(TAG, "经纬度获取" + latitudeLongitude.size());
            Log.w(TAG, "checkUnFinish " + sportData.toString());
            // The indoor/outdoor flag is taken from the saved run (state 2 counts as outdoor
            // here), so initView builds or hides the map to match.
            Constants.SPORT_IS_OURDOOR = sportData.state ==2 ? true : false;
        } else {
            sportData = createNewSportData();
        }

        // initView must run before initData: initData calls setRightIcon and starts the
        // chronometer, and both need the views bound here.
        initView();
        initData();
    }

    /**
     * A list the run has not filled yet (no fix, no band, no photo) is stored as null or "": it
     * reads back as an empty list.
     */
    private static String jsonList(String json) {
        return TextUtils.isEmpty(json) ? "[]" : json;
    }

    /**
     * Connects the session to its services and starts it. When the run was restored, the saved ECG
     * path is passed back to startRecording; otherwise a new recording is started and its returned
     * path is stored on sportData. The raw-data listener registered here writes samples only while
     * the run is active.
     */
    private void initData() {
        baseHr = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART);
        userInfo = UserUtil.getUser();
        isConnectDevice = StatusConstants.BLE_CONNECT;
        // Paired with unregister in onDestroy; onMessageEvent receives events only after this
        // line.
        EventBus.getDefault().register(this);
        runSetUtil = new RunSetUtil();
        soundPlayUtil = new SoundPlayUtil(this);
        setRightIcon(isConnectDevice);

        if (TextUtils.isEmpty(sportData.ecFilePath)) {
            sportData.ecFilePath = BleServiceProxy.getInstance().startRecording();
        } else {
            BleServiceProxy.getInstance().startRecording(sportData.ecFilePath, null);
        }
        //开始运动
        switchPlayBtn(true);
        Log.w(TAG, "设置 计时起始值 ：addTime" + addTime);
        // The tick listener measures elapsed time as System.currentTimeMillis() minus this base,
        // so backdating by addTime makes a resumed run continue from its saved time; e.g. addTime
        // 600 gives a first display of 00:10:00.
        tvTime.setBase(System.currentTimeMillis() - (addTime * 1000));
        tvTime.start();
        BleServiceProxy.getInstance().setBeforeFilterbleDataChangeListener(new BleServiceProxy.BleDataChangeListener() {
            @Override
            public void onBleDataChange(int[] datas) {
                // Samples arriving while paused are dropped, so the ECG file holds only active
                // running time.
                if (!inSporting) {
                    return;
                }
                // A first ECG batch can arrive before any heart reading or location has created a
                // kilometre entry.
                if (eachKmDataList.size() == 0) {
                    eachKmDataList.add(createNewEachKmList());
                }
                // The file for the kilometre in progress is opened lazily. Its name joins the run
                // timestamp and the number of entries, e.g. the third kilometre's file ends in
                // _3.ecg. Its path goes into slot 8, which is where the closing code reads the
                // samples back from.
                if (out == null) {
                    File file = new File(getExternalCacheDir(), sportData.timestamp + "_" + eachKmDataList.size() + ".ecg");
                    eachKmDataList.get(eachKmDataList.size() - 1).set(8, file.getPath());
                    out = new WriteReadDataToBinaryFile(file.getPath(), true);
                }
                out.writeArrayDataToBinaryFile(datas);
            }
        });

    }

    /**
     * Builds the record for a brand-new run. Its timestamp, the creation time in milliseconds,
     * serves as the run's key: delete() matches on it, and ECG file names start with it.
     */
    private SportData createNewSportData() {
        SportData data = new SportData();
        data.timestamp = System.currentTimeMillis();

        WeatherEntity weahter = SportUtils.getWeahter();//天气数据
        // Weather fields stay unset when no forecast is cached or it has no live entry; only the
        // first live entry is used.
        if (weahter != null && weahter.lives != null && weahter.lives.size() > 0) {
            WeatherLives weatherLives = weahter.lives.get(0);
            data.temperature = weatherLives.temperature;
            data.humidity = weatherLives.humidity;
            data.weather = weatherLives.weather;
        }
        data.windSpeed = SportUtils.getQuality();//空气质量
        // state follows the indoor/outdoor choice; updateSynthesizeData derives distance from
        // steps only when state is 1.
        data.state = Constants.SPORT_IS_OURDOOR ? Constants.SPORT_TYPE_OUTDOOR : Constants.SPORT_TYPE_INDOOR;
        data.intervalstate = 1;//正常
        return data;
    }

    /**
     * Binds the views, adds the map only for outdoor runs and installs the one-second tick
     * listener that drives timing, calories and the per-second database save.
     */
    private void initView() {
        findViewById(R.id.left_layer).setOnClickListener(this);
        findViewById(R.id.right_layer).setOnClickListener(this);
        ivShanghua = (ImageView) findViewById(R.id.iv_shanghua);
        ivShanghua.setOnClickListener(this);
        btnStart = (ImageView) findViewById(R.id.runStartFL);
        btnStart.setOnClickListener(this);
        tvHR = (TextView) findViewById(R.id.tv_hr);
        findViewById(R.id.hr_layer).setOnClickListener(this);
        tvDis = (TextView) findViewById(R.id.tv_dis);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
        tvStride = (TextView) findViewById(R.id.tv_step);
        tvTime = (Chronometer) findViewById(R.id.tv_time);
        tvCal = (TextView) findViewById(R.id.tv_cal);
        runEcgIb = (ImageView) findViewById(R.id.runEcgIb);
        heartLayer = findViewById(R.id.heart_layer);
        topLayer = findViewById(R.id.top_layer);
        tvShowHR = (TextView) findViewById(R.id.tv_show_hr);
        tvShowState = (TextView) findViewById(R.id.tv_show_hr_state);
        mapView = findViewById(R.id.fragments);
        findViewById(R.id.iv_sound).setOnClickListener(this);
        findViewById(R.id.iv_lock).setOnClickListener(this);

        // Indoor runs have no map fragment, so the toggle that would switch to it is hidden and
        // mapFrag stays null.
        if (Constants.SPORT_IS_OURDOOR) {
            initMap();
        } else {
            ivShanghua.setVisibility(View.GONE);
        }

        tvTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Chronometer ticks arrive about once a second, so this counts the seconds spent
                // in the current kilometre; it stops counting whenever the chronometer is stopped.
                eachKmTime++;

                long curTime = System.currentTimeMillis() - chronometer.getBase();
                Date date = new Date(curTime);
                // Formatting the elapsed milliseconds as a UTC date turns them into a clock
                // reading; e.g. 3,725,000 ms shows as 01:02:05. A run past 24 hours wraps the
                // hours back to 00.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String format = sdf.format(date);
                tvTime.setText(format);

                long time = curTime / 1000;
                // Calories = 1.05 × weight (kg) × distance (km), rounded to two decimals; e.g. 60
                // kg over 5000 m gives 315.0. The figure depends on distance only, not on time or
                // heart rate.
                if (time % CALORIE_TIME == 0) {
                    float CALORIE = CommonDataUtil.getFloatValue((float) (1.05 * userInfo.weight * totalDistance / 1000), 2);
                    tvCal.setText(String.valueOf(CALORIE));
                    sportData.calorie = CALORIE;
                }
                // Raises playAudio60s on every full elapsed minute.
                if (time % 60 == 0) {
                    soundPlayUtil.playAudio60s = true;
                }
                // The cast applies to curTime before the division, so the stored value is whole
                // seconds. Saving on every tick keeps the row current enough for onCreate to
                // resume the run if the activity is lost.
                sportData.time = (int) curTime / 1000;
                Log.w(TAG, "onChronometerTick 保存数据" + sportData.toString());
                saveToDb();
            }
        });

        if (totalDistance > 0) {
            float curTruelyDistance = DataUtil.getFloatValue(totalDistance / 1000f, 2);
            tvDis.setText(String.valueOf(curTruelyDistance));
        }
    }

    /**
     * Writes sportData with saveOrUpdate; a database error is only logged, so the run carries on
     * with its in-memory state.
     */
    private void saveToDb() {
        try {
            DBUtil.getDbManager().saveOrUpdate(sportData);
        } catch (DbException e) {
            e.printStackTrace();
            Log.w(TAG, "保存数据库 出错");
        }
    }

    /**
     * Adds the map fragment for outdoor runs and handles each location fix, which is the only
     * source of distance, pace and kilometre boundaries on outdoor runs.
     */
    private void initMap() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        mapFrag = new MapFrag();
        mapFrag.setOnLocationEventListener(new MapFrag.OnLocationEventListener() {
            @Override
            public void onLocationChange(MyLocation location) {
                // While paused, the last fix is dropped, so ground covered during the pause is
                // never counted as distance.
                if (!inSporting) {
                    if (lastLocation != null) {
                        lastLocation = null;
                    }
                    return;
                }
                Log.w(TAG, "onLocationChange：" + location.getLatitude() + "::" + location.getLongitude() + ";" + location.getSpeed() + ";" + location.getTime());
                List<Double> list = new ArrayList<>();
                list.add(location.getLatitude());
                list.add(location.getLongitude());
                // Every fix taken while running joins the track, even the first one after a
                // resume, which adds no distance of its own.
                latitudeLongitude.add(list);
                sportData.latitudeLongitude = new Gson().toJson(latitudeLongitude);

                if (lastLocation != null) {
                    //计算运动距离
                    float distance = AMapUtils.calculateLineDistance(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), new LatLng(location.getLatitude(), location.getLongitude()));
                    totalDistance = totalDistance + distance;
                    Log.w(TAG, "运动距离" + distance + ";累计运动距离：" + totalDistance);

                    //计算配速
                    long timeChange = location.getTime() - lastLocation.getTime();
                    // Milliseconds divided by metres equals seconds per kilometre; e.g. 5000 ms
                    // over 20 m gives 250 s/km. The result is then clamped to the range 120 to
                    // 1800 s/km.
                    int curSpeed = (int) (timeChange / distance);//配速计算
                    if (curSpeed >= 1800) {
                        curSpeed = 1800;
                    } else if (curSpeed < 120) {
                        curSpeed = 120;
                    }
                    Log.w(TAG, "运动配速,time:" + timeChange + ",distance:" + distance + ",curSpeed:" + curSpeed);

                    if (totalDistance > 0) {
                        float curTruelyDistance = DataUtil.getFloatValue(totalDistance / 1000f, 2);
                        tvDis.setText(String.valueOf(curTruelyDistance));
                    }
                    //上报运动 配速
                    speedList.add(curSpeed);
                    // Only paces taken while the heart rate sits in [baseHr - 10, baseHr] go into
                    // properSpeedList.
                    if (curHr >= baseHr - 10 && curHr <= baseHr) {
                        properSpeedList.add(curSpeed);//合理心率运动配速
                        sportData.hrrc = new Gson().toJson(properSpeedList);
                    }
                    String currentSpeed = RunUtil.INSTANCE.secondTime(curSpeed);
                    tvSpeed.setText(currentSpeed);
                    sportData.distance = totalDistance;
                    sportData.ae = new Gson().toJson(speedList);
                    int curKm = (int) (totalDistance / 1000);
                    // soundCurKm counts the whole report intervals covered, and a report plays
                    // each time it reaches a new value. E.g. with a 1000 m interval, 2050 m gives
                    // 2, and if the last report was at 1, it plays now.
                    int soundCurKm = (int) (totalDistance / soundPlayDis);
                    if (soundCurKm >= 1 && oldSoundIndex != soundCurKm) {
                        // Average pace over the whole run in s/km; e.g. 600 s over 2.05 km gives
                        // 292. Values above 1800, or at or below 0, fall back to 1800.
                        int aveSpeed = (int) (sportData.time / (totalDistance / 1000));
                        if (aveSpeed > 1800 || aveSpeed <= 0) {
                            aveSpeed = 1800;
                        }
                        soundPlayUtil.playSportData(totalDistance, sportData.time * 1000, aveSpeed, curHr, curSpeed);
                        oldSoundIndex = soundCurKm;
                    }

                    //公里数据
                    if (eachKmDataList.size() <= curKm || eachKmDataList.get(curKm) == null) {//主要解决 多米跳公里数据
                        eachKmDataList.add(createNewEachKmList());
                        // Closing the writer ends the finished kilometre's ECG file; the next
                        // raw-data batch opens a new file for the new entry.
                        if (out != null) {
                            out.closeArrayDataStreamResource();
                            out = null;
                        }
                        // At 0 km the new entry is the first one, and there is no earlier
                        // kilometre to close out.
                        if (curKm > 0) {//跳到一公里时，生成第一公里数据
                            //平均配速
                            eachKmDataList.get(curKm - 1).set(0, String.valueOf(curKm * 1000));
                            int averageSpeed = eachKmTime;
                            eachKmDataList.get(curKm - 1).set(1, String.valueOf(averageSpeed));
                            //合理心率 区间
                            Integer[] maxMinAvg = CommonDataUtil.getMaxMinAvg(eachKmHrList);
                            eachKmDataList.get(curKm - 1).set(2, String.valueOf(maxMinAvg[0]));
                            eachKmDataList.get(curKm - 1).set(3, String.valueOf(maxMinAvg[1]));
                            eachKmDataList.get(curKm - 1).set(4, String.valueOf(maxMinAvg[2]));
                            //本公里 总心电数据
                            try {
                                in = new FileInputStream(new File(eachKmDataList.get(curKm - 1).get(8)));
                                byte[] b = new byte[in.available()];
                                in.read(b);
                                double[] newDInt = new double[b.length / 2];
                                for (int i = 0; i < b.length / 2; i++) {
                                    byte[] bb = new byte[]{b[i * 2], b[i * 2 + 1]};
                                    newDInt[i] = bytesToDouble(bb);
                                }
                                eachKmDataList.get(curKm - 1).set(6, String.valueOf(b.length / 2));
                                // The samples go to the native ECG analysis with the one-second
                                // frame size and gain constant from BleConstants; a null result
                                // leaves slots 5 and 9 unchanged.
                                EcgNewEntity ecgResult = EcgNewNDK.getEcgResult(newDInt, newDInt.length, BleConstants.oneSecondFrame, BleConstants.EXCEPTION_V6_GAINK);
                                if (ecgResult != null) {
                                    int zaoBoTotal = ecgResult.getZaoBoTotal();
                                    int lb = ecgResult.lb;
                                    // Negative counts from the analysis count as 0 before being
                                    // added to the run totals zaobo and loubo.
                                    if (zaoBoTotal < 0) {
                                        zaoBoTotal = 0;
                                    }
                                    if (lb < 0) {
                                        lb = 0;
                                    }
                                    sportData.zaobo += zaoBoTotal;
                                    sportData.loubo += lb;
                                    eachKmDataList.get(curKm - 1).set(5, String.valueOf(ecgResult.getRunTotal()));
                                    eachKmDataList.get(curKm - 1).set(9, String.valueOf(zaoBoTotal));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                eachKmDataList.get(curKm - 1).set(6, "0");
                                eachKmDataList.get(curKm - 1).set(5, "0");
                                eachKmDataList.get(curKm - 1).set(9, "0");
                            }
                            eachKmDataList.get(eachKmDataList.size() - 1).set(7, "");
                            eachKmDataList.get(eachKmDataList.size() - 1).set(8, "");
                            // The next kilometre's heart statistics start from an empty list.
                            eachKmHrList.clear();
                        }
                        // Timing restarts for the new kilometre in both cases, including the first
                        // entry created at 0 km.
                        eachKmTime = 0;
                    } else {//更新当前公里 距离与配速
                        // Inside a kilometre, slot 0 tracks the running distance and slot 1 the
                        // pace so far: seconds × 1000 ÷ metres into the kilometre; e.g. 150 s over
                        // 500 m gives 300 s/km. onCreate uses these two slots to rebuild
                        // eachKmTime.
                        eachKmDataList.get(curKm).set(0, String.valueOf(totalDistance));
                        int averageSpeed = (int) (eachKmTime * 1000 / (totalDistance - curKm * 1000));
                        eachKmDataList.get(curKm).set(1, String.valueOf(averageSpeed));
                    }
                    // The whole kilometre list is serialised again after each fix that had a
                    // previous one, and it is written to the database on the next tick.
                    sportData.ecAbnormalKm = new Gson().toJson(eachKmDataList);
                }
                // Updated after every fix while running, so each segment spans two consecutive
                // fixes.
                lastLocation = location;
                Log.w(TAG, "onLocationChange 保存数据" + sportData.toString());
            }


            // Bitmap callbacks from the map are ignored on this screen.
            @Override
            public void getBitmap(Bitmap bitmap) {

            }
        });
        Bundle arg = new Bundle();
        // The map gets the restored track as LatLng points, so a resumed run redraws its path,
        // along with the two display flags.
        arg.putBoolean("is_start_location", true);
        //轨迹展示 List<LatLng>
        ArrayList<LatLng> arrayTrack = new ArrayList<>();
        if (latitudeLongitude != null && latitudeLongitude.size() > 0) {
            for (List<Double> doubles : latitudeLongitude) {
                arrayTrack.add(new LatLng(doubles.get(0), doubles.get(1)));
            }
        }
        arg.putParcelableArrayList("path_key", arrayTrack);
        arg.putBoolean("show_current_key", false);
        mapFrag.setArguments(arg);
        transaction.add(R.id.fragments, mapFrag);
        transaction.commit();
    }

    /**
     * Template for one kilometre entry with ten fixed slots. Every set() and get() here addresses
     * slots by index, and onCreate reads slots 0, 1 and 7 back from JSON, so the order must
     * not change.
     */
    private ArrayList<String> createNewEachKmList() {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(String.valueOf(totalDistance));//0 配速结束时刻总距离
        arrayList.add("0");//1 平均6配速
        arrayList.add("0");//2 心率最高
        arrayList.add("0");//3 心率最低
        arrayList.add("0");//4 心率平均
        arrayList.add("0");//5 运动心跳总数
        arrayList.add("0");//6 本公里心电数据长度
        arrayList.add("");//7 公里内心率
        arrayList.add("");//8 本公里心电数据路径
        arrayList.add("");//9 本公里 总早博分值
        return arrayList;
    }


    /**
     * 设备连接状态 图标显示
     *
     * @param isConnectDevice
     */
    private void setRightIcon(boolean isConnectDevice) {
        // Also stores the state that the right-hand button checks to choose between the ECG screen
        // and device pairing.
        this.isConnectDevice = isConnectDevice;
        if (isConnectDevice) {
            runEcgIb.setImageResource(R.drawable.xindian_icon);
        } else {
            runEcgIb.setImageResource(R.drawable.meishebei);
        }
    }

    /**
     * 暂停、开始 运动
     *
     * @param isStart true 开始运动 false 暂停运动 默认实在 运动中
     */
    private void switchPlayBtn(boolean isStart) {
        // Single place that starts or pauses the run. inSporting changes on every call, but the
        // chronometer and map change only when flag differs, so a second call with the same value
        // does nothing more. The stop dialog relies on this when both its button and its dismiss
        // listener resume.
        inSporting = isStart;
        if (inSporting) {
            if (!flag) {
                flag = true;
                if (mRecordTime != 0) {
                    // Moves the base forward by the paused time so the clock skips the pause; e.g.
                    // a 30 s pause adds 30,000 ms. On the very first start mRecordTime is still 0,
                    // and initData sets its own base right after this call.
                    tvTime.setBase(tvTime.getBase() + SystemClock.elapsedRealtime() - mRecordTime);
                } else {
                    tvTime.setBase(SystemClock.elapsedRealtime());
                }
                tvTime.start();
                if (mapFrag != null && mapFrag.isAdded()) {
                    mapFrag.onResume();
                }
            }
        } else {
            if (flag) {
                flag = false;
                tvTime.stop();
                if (mapFrag != null && mapFrag.isAdded()) {
                    mapFrag.onPause();
                }
                // The pause moment, which the next resume uses to shift the base.
                mRecordTime = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Dispatches taps: settings, ECG screen or pairing, map and heart-rate views, photo, pause
     * with the stop dialog, and lock.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layer:
                startActivity(new Intent(this, RunSetAct.class));
                break;
            case R.id.right_layer:
                if (isConnectDevice) {
                    Intent intent = new Intent(this, RunEcgAct.class);
                    // The kilometre list goes to the ECG screen as a Serializable extra.
                    intent.putExtra("datas", eachKmDataList);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, BleDeviceActivity.class));
                }
                break;
            case R.id.iv_shanghua:
                swithTopView(true);
                break;
            case R.id.hr_layer:
                swithTopView(false);
                break;
            case R.id.iv_sound:
                takePhoto();
                break;
            case R.id.runStartFL:
                // Tapping the start/pause button pauses first and then offers the stop dialog.
                showStopDialog();
                break;
            case R.id.iv_lock:
                showLockDialog();
                break;
        }
    }

    /**
     * 显示 下滑 停止运动
     */
    private void showStopDialog() {
        // Pauses the run and shows a full-screen dialog with a resume button, a progress control
        // whose completion calls onFinish, and lock and photo buttons.
        switchPlayBtn(false);
        soundPlayUtil.stopSport();
        stopDialog = new Dialog(this, R.style.LockDialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.v_stop_dialog, null);
        CircleProgressView circleProgressView = (CircleProgressView) view.findViewById(R.id.runFinishBut2);
        circleProgressView.setOnFinishListener(this);
        View runFinishBut1 = view.findViewById(R.id.runFinishBut1);
        runFinishBut1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//继续运动
                stopDialog.dismiss();
                switchPlayBtn(true);
                soundPlayUtil.continueSport();
            }
        });
        // Any dismissal resumes the run, not just the continue button, so closing the dialog by
        // any other route also restarts the clock.
        stopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.w(TAG, "stopDialog onDismiss");
                switchPlayBtn(true);
            }
        });
        view.findViewById(R.id.finishLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLockDialog();
            }
        });
        view.findViewById(R.id.finishGetPic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        stopDialog.setContentView(view);
        // The dialog window is sized to the full screen.
        WindowManager.LayoutParams params = stopDialog.getWindow().getAttributes();
        params.width = CommonUtil.getScreenWidth(this);
        params.height = CommonUtil.getScreenHeight(this);

        if (!isFinishing() && stopDialog != null && !stopDialog.isShowing()) {
            stopDialog.show();
        }
    }

    /**
     * Indoor runs first go through distance calibration, which calls endSport after a pick;
     * outdoor runs end at once.
     */
    @Override
    public void onFinish() {
        if (!Constants.SPORT_IS_OURDOOR) {
            distanceAdjusting();
        } else {
            endSport();
        }
    }


    /**
     * 室内跑距离校准
     */
    private void distanceAdjusting() {
        // Builds a two-wheel picker for the indoor distance: whole kilometres from max(0, cur -
        // 10) to cur + 10, then fractions from .00 to .100, both preset to the measured distance.
        // E.g. 5432 m lists 0 to 15 km and preselects 5 and .43; picking those sets 5430 m.
        int cur = (int) (totalDistance / 1000);
        final ArrayList<String> sdata = new ArrayList<>();
        ArrayList<String> idata = new ArrayList<>();
        int min = cur - 10;
        int max = cur + 10;
        if (min < 0) {
            min = 0;
        }
        for (int i = min; i <= cur; i++) {
            sdata.add(String.valueOf(i));
        }
        for (int i = cur + 1; i <= max; i++) {
            sdata.add(String.valueOf(i));
        }

        // Fractions below ten get a leading zero so they read as hundredths, e.g. 7 becomes .07.
        for (int i = 0; i <= 100; i++) {
            if (i < 10) {
                idata.add(".0" + i);
            } else {
                idata.add("." + i);
            }
        }

        final DoublePicker picker = new DoublePicker(this, sdata, idata);
        picker.setCanceledOnTouchOutside(false);
        picker.setTitleText(R.string.indoor_distance_calibration);

        int indexOfMaster = sdata.indexOf(String.valueOf(cur));
        float remainDistanace = (totalDistance - cur * 1000);
        String slave = RunUtil.INSTANCE.formatNumber(remainDistanace / 1000, 2);
        // Keeps only the part from the decimal point onwards, matching the entries in idata.
        slave = slave.substring(slave.indexOf("."), slave.length());

        int indexOfSecond = idata.indexOf(slave);

        picker.setSelectedIndex(indexOfMaster, indexOfSecond);
        picker.setCycleDisable(false);
        picker.setSecondLabel("", "km\t\t");
        picker.setOnPickListener(new DoublePicker.OnPickListener() {
            @Override
            public void onPicked(int selectedMasterIndex, int selectedSlaveIndex) {
                // Joining the two wheel values gives the kilometre string, e.g. "5" + ".43" =
                // "5.43". It is converted to metres and written to both totalDistance and
                // sportData before the run ends.
                String f = sdata.get(selectedMasterIndex) + idata.get(selectedSlaveIndex);
                Float distance = CommonDataUtil.parseFloatValue(f) * 1000;
                totalDistance = sportData.distance = distance;
                endSport();

            }
        });
        picker.show();

    }

    /**
     * 结束运动
     */
    private void endSport() {
        // Runs shorter than three minutes are not saved: 179 s gives 179 / 60 = 2, so the
        // short-run dialog appears, while 180 s passes.
        if (sportData != null) {
            int time = sportData.time;
            if ((time / 60) >= 3) {
                calculateAllData();

                // The finished record reaches RunSaveAct through the static MPApp.curSportData,
                // not through the intent.
                MPApp.curSportData = sportData;
                startActivity(new Intent(NewRunAct.this, RunSaveAct.class));
                finish();
            } else {
                // Short run: one choice deletes the row and leaves; the other closes both dialogs
                // and resumes running.
                DialogHelper.showHintDialog2(this, getString(R.string.less_min),
                        getString(R.string.cancel_label), getString(R.string.end_sport_label),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                delete();
                                finish();
                            }
                        }, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                stopDialog.dismiss();
                                switchPlayBtn(true);
                            }
                        }, R.color.main_theme_color);
            }
        } else {
            AppToastUtil.showShortToast(NewRunAct.this, getString(R.string.sport_data_error));
        }
    }

    /**
     * Completes the record before saving. The ECG writer is closed first, so its file is complete
     * when the last kilometre's file is read back below.
     */
    private void calculateAllData() {
        if (out != null) {//停止写心电数据
            out.closeArrayDataStreamResource();
            out = null;
        }
        //计算均值
        sportData.aae = DataUtil.getAVG(speedList);//平均配速
        sportData.ahr = DataUtil.getAVG(hrList);//平均心率
        sportData.cadenceAverage = DataUtil.getAVG(strideList);//平均步频

        //补全最后一公里数据
        if (eachKmDataList != null && eachKmDataList.size() > 0) {
            int size = eachKmDataList.size();
            eachKmDataList.get(size - 1).set(0, String.valueOf(size * 1000));//0 配速结束时刻总距离
            eachKmDataList.get(size - 1).set(1, String.valueOf(eachKmTime));//1 平均公里配速
            Integer[] maxMinAvg = CommonDataUtil.getMaxMinAvg(eachKmHrList);

            eachKmDataList.get(size - 1).set(2, String.valueOf(maxMinAvg[0]));//2 心率最高
            eachKmDataList.get(size - 1).set(3, String.valueOf(maxMinAvg[1]));//3 心率最低
            eachKmDataList.get(size - 1).set(4, String.valueOf(maxMinAvg[2]));//4 心率平均
            try {
                in = new FileInputStream(new File(eachKmDataList.get(size - 1).get(8)));
                byte[] b = new byte[in.available()];
                in.read(b);
                double[] newDInt = new double[b.length / 2];
                for (int i = 0; i < b.length / 2; i++) {
                    byte[] bb = new byte[]{b[i * 2], b[i * 2 + 1]};
                    newDInt[i] = bytesToDouble(bb);
                }
                eachKmDataList.get(size - 1).set(6, String.valueOf(b.length / 2));//6 本公里心电数据长度

                EcgNewEntity ecgResult = EcgNewNDK.getEcgResult(newDInt, newDInt.length, BleConstants.oneSecondFrame, BleConstants.EXCEPTION_V6_GAINK);
                if (ecgResult != null) {
                    int zaoBoTotal = ecgResult.getZaoBoTotal();
                    int lb = ecgResult.lb;
                    if (zaoBoTotal < 0) {
                        zaoBoTotal = 0;
                    }
                    if (lb < 0) {
                        lb = 0;
                    }
                    sportData.zaobo += zaoBoTotal;
                    sportData.loubo += lb;
                    eachKmDataList.get(size - 1).set(5, String.valueOf(ecgResult.getRunTotal()));//5 心率总数
                    eachKmDataList.get(size - 1).set(9, String.valueOf(zaoBoTotal));
                }
            } catch (IOException e) {
                e.printStackTrace();
                eachKmDataList.get(size - 1).set(6, "0");//6 本公里心电数据长度
                eachKmDataList.get(size - 1).set(5, "0");//5 心率总数
                eachKmDataList.get(size - 1).set(9, "0");
            }
            eachKmDataList.get(eachKmDataList.size() - 1).set(7, "");
            eachKmDataList.get(eachKmDataList.size() - 1).set(8, "");
        }
        // Persists the completed record; RunSaveAct receives this same object.
        saveToDb();
    }


    /**
     * 选择拍照
     */
    private void takePhoto() {
        // The camera opens only when storage-write and camera permissions are both granted; if
        // either is missing, both are requested and this tap does nothing more.
        int write = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (write == PackageManager.PERMISSION_DENIED || camera == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ_AND_CAMERA);
        } else {
            choseHeadImageFromCameraCapture();
        }
    }


    /**
     * 用户选择了从照相机获取图片
     */
    private void choseHeadImageFromCameraCapture() {
        // Launches the camera with an output file in the app's external cache, named by the
        // current milliseconds, and keeps its path in IMAGE_FILE_NAME for onActivityResult.
        // Nothing happens when no external storage is available.
        String savePath = getExternalCacheDir().getAbsolutePath();
        if (ImageUtils.hasSdcard()) {
            File savePathFile = new File(savePath);
            if (!savePathFile.exists()) {
                savePathFile.mkdirs();
            }
            File file = new File(savePath, System.currentTimeMillis() + "");
            IMAGE_FILE_NAME = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "com.alberia.marathon.qtp", file);
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = Uri.fromFile(file);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, CODE_CAMERA_REQUEST);
        }
    }

    /**
     * Shows a full-screen dialog over the run screen that only a completed slide removes.
     * isLockScreen blocks a second dialog and is cleared both on unlock and on any dismissal.
     */
    private void showLockDialog() {
        if (!isLockScreen) {
            isLockScreen = true;
            final Dialog dialog = new Dialog(this, R.style.LockDialogStyle);
            View view = LayoutInflater.from(this).inflate(R.layout.v_lock_dialog, null);
            SlideUnlockView slide = (SlideUnlockView) view.findViewById(R.id.lockView);
            slide.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {
                @Override
                public void setUnLocked(boolean unLocked) {
                    if (unLocked) {
                        isLockScreen = false;
                        dialog.dismiss();
                    }
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isLockScreen = false;
                }
            });
            dialog.setContentView(view);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = CommonUtil.getScreenWidth(NewRunAct.this);
            params.height = CommonUtil.getScreenHeight(NewRunAct.this);
            dialog.show();
        }

    }

    /**
     * Switches the top area between the map and the large heart-rate view; isShowMap also tells
     * changeUiByHr which theme method to use.
     */
    private void swithTopView(boolean isShowMap) {
        this.isShowMap = isShowMap;
        if (isShowMap) {
            heartLayer.setVisibility(View.GONE);
            tvHR.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);

        } else {
            heartLayer.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            tvHR.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after onCreate and again on return from settings, so changes to baseHr, the heart
     * alerts and the voice-report interval take effect without restarting the run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // 基准心率
            baseHr = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART);
            if (runSetUtil != null) {
                isOpenLow = runSetUtil.getHeartTime10();
                isOpenHigh = runSetUtil.getHeartTime5();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The voice-report setting is a JSON SelectEntity whose value is in kilometres; without a
        // setting, the previous interval stays (1000 m at start).
        String dataWarm = new RunSetUtil().getDataWarm();
        if (!TextUtils.isEmpty(dataWarm)) {
            SelectEntity data = new Gson().fromJson(dataWarm, new TypeToken<SelectEntity>() {
            }.getType());
            if (data != null) {
                soundPlayDis = CommonUtil.parseFloatValue(data.value) * 1000;
            }
        }
    }

    /**
     * Releases what initData acquired: the event subscription, the ECG writer and the recording.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        if (out != null) {
            out.closeArrayDataStreamResource();
            out = null;
        }
        BleServiceProxy.getInstance().stopRecording();
    }

    /**
     * Delivered on the main thread, so it can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        Log.i(TAG, "MessageEvent:" + event);
        switch (event.messageType) {
            case msgType_Connect:
                try {
                    // A value of 1 means connected: the icon and the toast update at once.
                    if (event.singleValue == 1) {
                        setRightIcon(true);
                        AppToastUtil.showShortToast(this, getString(R.string.connected));
                    } else if (event.singleValue == 0) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && soundPlayUtil != null && !StatusConstants.BLE_CONNECT) {
                                    try {
                                        setRightIcon(false);
                                        AppToastUtil.showShortToast(NewRunAct.this, getString(R.string.bind_device_p_5));
                                        soundPlayUtil.bleDisconnect();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        // The delay runs on the chronometer view's handler.
                        tvTime.postDelayed(runnable, 60 * 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case msgType_Synthesize://合成数据
                SynthesizeEntity synthesize = event.Synthesize;
                updateSynthesizeData(synthesize);
                break;

        }
    }

    /**
     * Folds one combined band reading into the run. Heart rate and cadence are recorded on every
     * run. On indoor runs (state 1) it also adds step-based distance, pace, voice reports and
     * kilometre boundaries, mirroring the outdoor location callback.
     */
    private void updateSynthesizeData(SynthesizeEntity synthesize) {
        if (!inSporting) {
            return;
        }
        if (synthesize == null) {
            return;
        }

        curHr = synthesize.hr;
        sportData.maxhr = Math.max(sportData.maxhr, curHr);
        // A minhr of 0 means unset: the first reading fills it, and later zero readings never
        // lower it. E.g. readings 0, 130, 120 leave minhr at 0, then 130, then 120.
        if (sportData.minhr == 0 || (curHr > 0 && curHr < sportData.minhr)) {
            sportData.minhr = curHr;
        }
        changeUiByHr(synthesize.hr);
        tvHR.setText(String.valueOf(curHr));
        tvShowHR.setText(String.valueOf(curHr));

        hrList.add(synthesize.hr);
        if (eachKmDataList.size() == 0) {
            eachKmDataList.add(createNewEachKmList());
        }
        eachKmHrList.add(synthesize.hr);
        // Slot 7 of the open kilometre mirrors its heart readings as JSON, and onCreate reloads
        // eachKmHrList from it.
        eachKmDataList.get(eachKmDataList.size() - 1).set(7, new Gson().toJson(eachKmHrList));
        sportData.hr = new Gson().toJson(hrList);
        sportData.ecAbnormalKm = new Gson().toJson(eachKmDataList);


        strideList.add(synthesize.stride);
        tvStride.setText(String.valueOf(synthesize.stride));
        sportData.cadence = new Gson().toJson(strideList);
        sportData.maxcadence = Math.max(sportData.maxcadence, synthesize.stride);

        if (sportData.state == 1) {//室内跑 按步数计算距离
            // Readings with no elapsed time add no distance or pace.
            if (synthesize.time > 0) {
                //计算运动距离
                float distance = SportUtils.calculateDistance(synthesize.step);
                totalDistance = totalDistance + distance;
                Log.w(TAG, "运动距离" + distance + ";累计运动距离：" + totalDistance);

                //计算配速
                int speed = (int) (synthesize.time / (distance / 1000));
                if (speed >= 1800) {
                    speed = 1800;
                } else if (speed < 120) {
                    speed = 120;
                }
                Log.w(TAG, "运动配速" + speed);
                //上报运动 配速
                speedList.add(speed);
                String currentSpeed = RunUtil.INSTANCE.secondTime(speed);
                tvSpeed.setText(currentSpeed);

                if (totalDistance > 0) {
                    float curTruelyDistance = DataUtil.getFloatValue(totalDistance / 1000f, 2);
                    tvDis.setText(String.valueOf(curTruelyDistance));
                }
                // Same proper-heart-rate band as outdoors.
                if (curHr >= baseHr - 10 && curHr <= baseHr) {
                    properSpeedList.add(speed);//合理心率运动配速
                    sportData.hrrc = new Gson().toJson(properSpeedList);
                }

                // Voice reports use the same interval logic as the location callback.
                int soundCurKm = (int) (totalDistance / soundPlayDis);
                if (soundCurKm >= 1 && oldSoundIndex != soundCurKm) {
                    int aveSpeed = (int) (sportData.time / (totalDistance / 1000));
                    if (aveSpeed > 1800 || aveSpeed <= 0) {
                        aveSpeed = 1800;
                    }
                    soundPlayUtil.playSportData(totalDistance, sportData.time * 1000, aveSpeed, curHr, speed);
                    oldSoundIndex = soundCurKm;
                }
            }

            sportData.distance = totalDistance;
            sportData.ae = new Gson().toJson(speedList);
            // Kilometre bookkeeping matches the location callback: a missing entry at curKm means
            // a boundary was crossed, and the previous kilometre is closed and analysed.
            int curKm = (int) (totalDistance / 1000);
            if (eachKmDataList.size() <= curKm || eachKmDataList.get(curKm) == null) {//主要解决 多米跳公里数据
                eachKmDataList.add(createNewEachKmList());
                if (out != null) {
                    out.closeArrayDataStreamResource();
                    out = null;
                }
                if (curKm > 0) {//跳到一公里时，生成第一公里数据
                    //平均配速
                    eachKmDataList.get(curKm - 1).set(0, String.valueOf(curKm * 1000));
                    int averageSpeed = eachKmTime;
                    eachKmDataList.get(curKm - 1).set(1, String.valueOf(averageSpeed));
                    //合理心率 区间
                    Integer[] maxMinAvg = CommonDataUtil.getMaxMinAvg(eachKmHrList);
                    eachKmDataList.get(curKm - 1).set(2, String.valueOf(maxMinAvg[0]));
                    eachKmDataList.get(curKm - 1).set(3, String.valueOf(maxMinAvg[1]));
                    eachKmDataList.get(curKm - 1).set(4, String.valueOf(maxMinAvg[2]));
                    //本公里 总心电数据
                    try {
                        in = new FileInputStream(new File(eachKmDataList.get(curKm - 1).get(8)));
                        byte[] b = new byte[in.available()];
                        in.read(b);
                        double[] newDInt = new double[b.length / 2];
                        for (int i = 0; i < b.length / 2; i++) {
                            byte[] bb = new byte[]{b[i * 2], b[i * 2 + 1]};
                            newDInt[i] = bytesToDouble(bb);
                        }
                        eachKmDataList.get(curKm - 1).set(6, String.valueOf(b.length / 2));
                        EcgNewEntity ecgResult = EcgNewNDK.getEcgResult(newDInt, newDInt.length, BleConstants.oneSecondFrame, BleConstants.EXCEPTION_V6_GAINK);
                        if (ecgResult != null) {
                            int zaoBoTotal = ecgResult.getZaoBoTotal();
                            int lb = ecgResult.lb;
                            if (zaoBoTotal < 0) {
                                zaoBoTotal = 0;
                            }
                            if (lb < 0) {
                                lb = 0;
                            }
                            sportData.zaobo += zaoBoTotal;
                            sportData.loubo += lb;
                            eachKmDataList.get(curKm - 1).set(5, String.valueOf(ecgResult.getRunTotal()));
                            eachKmDataList.get(curKm - 1).set(9, String.valueOf(zaoBoTotal));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        eachKmDataList.get(curKm - 1).set(6, "0");
                        eachKmDataList.get(curKm - 1).set(5, "0");
                        eachKmDataList.get(curKm - 1).set(9, "0");
                    }
                    eachKmDataList.get(eachKmDataList.size() - 1).set(7, "");
                    eachKmDataList.get(eachKmDataList.size() - 1).set(8, "");
                    eachKmHrList.clear();
                }
                eachKmTime = 0;
            } else {//更新当前公里 距离与配速
                // Updates the open kilometre's distance and pace so far, with the same formula as
                // outdoors.
                eachKmDataList.get(curKm).set(0, String.valueOf(totalDistance));
                int averageSpeed = (int) (eachKmTime * 1000 / (totalDistance - curKm * 1000));
                eachKmDataList.get(curKm).set(1, String.valueOf(averageSpeed));
            }
            sportData.ecAbnormalKm = new Gson().toJson(eachKmDataList);
            Log.w(TAG, "updateSynthesizeData 保存数据" + sportData.toString());
        }
    }


    /**
     * Counts consecutive zero readings to detect a band that has stopped delivering heart rate,
     * then passes the reading to the theme for whichever view is showing.
     */
    private void changeUiByHr(int curHr) {
        if (curHr == 0) {
            connectErrorIndex++;
            // Every 15 zeros in a row play one connection-error prompt; any non-zero reading
            // resets the count.
            if (connectErrorIndex >= 15) {
                soundPlayUtil.bleConnectError();
                connectErrorIndex = 0;
            }
        } else {
            connectErrorIndex = 0;
        }
        if (isShowMap) {
            switchThemeByMap(curHr);
        } else {
            switchThemeByHR(curHr);
        }
    }


    /**
     * 根据心率改变UI 颜色
     *
     * @param hr
     */
    private void switchThemeByHR(int hr) {
        // Colours the heart view, top bar and pause icon by heart-rate zone, and plays alerts.
        // With baseHr 150: above 170 is the red zone, 151 to 170 is yellow with baseHr in the
        // message, and 150 and below is green. Nothing changes when baseHr is 0.
        tvShowHR.setText(String.valueOf(hr));
        if (baseHr != 0) {
            if (hr > baseHr + 20) {
                heartLayer.setBackgroundResource(R.color.hr_bad_color);
                topLayer.setBackgroundResource(R.color.hr_bad_color);
                btnStart.setImageResource(R.drawable.icon_pause_red);
                tvShowState.setText(getString(R.string.sport_state_3));
            } else if (hr > baseHr) {
                heartLayer.setBackgroundResource(R.color.hr_good_color);
                topLayer.setBackgroundResource(R.color.hr_good_color);
                btnStart.setImageResource(R.drawable.icon_pause_yellow);
                tvShowState.setText(String.format(getString(R.string.sport_state_2), String.valueOf(baseHr)));
            } else {
                heartLayer.setBackgroundResource(R.color.hr_noraml_color);
                topLayer.setBackgroundResource(R.color.hr_noraml_color);
                btnStart.setImageResource(R.drawable.icon_pause_green);
                tvShowState.setText(getString(R.string.sport_state_1));
            }
            if (hr > 0) {
                // The low alert needs a reading below baseHr - 10 (below 140 with baseHr 150), its
                // setting on, and more than 15 minutes of chronometer time; a 0 reading never
                // alerts. The low branch passes 70 and the high branch 69 to playHeartSound.
                if (hr < baseHr - 10 && isOpenLow) {
                    long time = System.currentTimeMillis() - tvTime.getBase();
                    if (time / 1000 > 15 * 60) {
                        soundPlayUtil.playHeartSound(70, hr);
                    }
                }
                // The high alert fires on every reading above baseHr + 5 while its setting is on.
                if (hr > baseHr + 5 && isOpenHigh) {
                    soundPlayUtil.playHeartSound(69, hr);
                }
            }
        }
    }

    /**
     * 根据地图展示 改变颜色
     *
     * @param hr
     */
    private void switchThemeByMap(int hr) {
        // Same zones and alerts as switchThemeByHR, but the heart layer is hidden in map view, so
        // only the top bar and pause icon change colour.
        tvHR.setText(String.valueOf(hr));
        if (baseHr != 0) {
            if (hr > baseHr + 20) {
                topLayer.setBackgroundResource(R.color.hr_bad_color);
                btnStart.setImageResource(R.drawable.icon_pause_red);
                tvShowState.setText(getString(R.string.sport_state_3));
            } else if (hr > baseHr) {
                topLayer.setBackgroundResource(R.color.hr_good_color);
                btnStart.setImageResource(R.drawable.icon_pause_yellow);
                tvShowState.setText(String.format(getString(R.string.sport_state_2), String.valueOf(baseHr)));
            } else {
                topLayer.setBackgroundResource(R.color.hr_noraml_color);
                btnStart.setImageResource(R.drawable.icon_pause_green);
                tvShowState.setText(getString(R.string.sport_state_1));
            }
            if (hr > 0) {
                if (hr < baseHr - 10 && isOpenLow) {
                    long time = System.currentTimeMillis() - tvTime.getBase();
                    if (time / 1000 > 15 * 60) {
                        soundPlayUtil.playHeartSound(70, hr);
                    }
                }
                if (hr > baseHr + 5 && isOpenHigh) {
                    soundPlayUtil.playHeartSound(69, hr);
                }
            }
        }
    }


    /**
     * byte[] 转double
     *
     * @param b
     * @return
     */
    private double bytesToDouble(byte[] b) {
        // Turns two little-endian bytes into one signed 16-bit sample: the low byte is masked, and
        // the high byte keeps its sign through the shift. E.g. {0x34, 0x12} gives 4660 and {0xFF,
        // 0xFF} gives -1.
        return (double) ((b[0] & 0xFF) | (b[1] << 8));
    }


    /**
     * 拍照回调
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture adds no photo.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // Only the camera request is handled. The photo path is recorded only if the camera
        // actually wrote the file, and its JSON copy is saved with the next tick.
        if (requestCode == CODE_CAMERA_REQUEST) {
            if (ImageUtils.hasSdcard()) {
                File file = new File(IMAGE_FILE_NAME);
                if (file.exists()) {
                    imageFilePathList.add(IMAGE_FILE_NAME);
                    sportData.pictureUrls = new Gson().toJson(imageFilePathList);
                }
            } else {
                Toast.makeText(getApplication(), getString(R.string.user_nocard_tips), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * back 键监听
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While locked, back is not consumed here; otherwise an exit prompt appears whose confirm
        // deletes the unfinished run and closes the screen. Returning true keeps the default back
        // action from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLockScreen) {
                return false;
            } else {
                DialogHelper.showHintDialog3(this, getString(R.string.run_exit),
                        getString(R.string.cancel_label), getString(R.string.confirm_label),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                delete();
                                finish();
                            }
                        }, null, R.color.main_theme_color);
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every row with this run's timestamp, so onCreate finds nothing to resume next time;
     * a database error is only logged.
     */
    private void delete() {
        try {
            int delete = DBUtil.getDbManager().delete(SportData.class, WhereBuilder.b("timestamp", "=", sportData.timestamp));
            Log.w(TAG, "delete success :" + delete);
        } catch (DbException e) {
            e.printStackTrace();
            Log.w(TAG, "delete fail" + e.getMessage());
        }
    }
}
