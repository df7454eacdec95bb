/*
 * Drives an interval-training run screen: a ten-minute warm-up countdown, then repeated groups,
 * each an 800 m effort followed by a heart-rate recovery phase, and finally hands the collected
 * data to the save screen. One main-thread Handler runs four one-second timers: the warm-up, the
 * countdown before a group, the countdown before recovery and the recovery clock. EventBus band
 * packets and, outdoors, map location fixes supply heart rate, cadence, pace and distance. Shared
 * flags coordinate the phases: inSporting and isPause stop counting, isStartSetion lets distance
 * reach setSportText, and isDownHRStart lets heart-rate samples collect for recovery. The stop
 * dialogs link the phases: after the warm-up their continue button starts the sport clock and the
 * first group, after a recovery it starts the next group, and when their progress ring finishes
 * the run ends through onFinish.
 */
package com.alberia.marathon.ui.run;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.IntervalTrainingBean;
import com.alberia.marathon.entity.MyLocation;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.main.BleDeviceActivity;
import com.alberia.marathon.ui.me.RunSetAct;
import com.alberia.marathon.utils.CommonDataUtil;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.DBUtil;
import com.alberia.marathon.utils.ImageUtils;
import com.alberia.marathon.utils.RunSetUtil;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.SoundPlayUtil;
import com.alberia.marathon.utils.SportDataManager;
import com.alberia.marathon.view.CircleProgressView;
import com.alberia.marathon.view.SlideUnlockView;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.ex.DbException;

/**
 * The activity is its own click listener for the views wired in initView and its own
 * OnFinishListener, so the progress ring inside every stop dialog ends the run through onFinish
 * here.
 */
public class RunJXAct extends BaseAct implements View.OnClickListener, CircleProgressView.OnFinishListener {
    /**
     * Request code that ties the camera intent started in choseHeadImageFromCameraCapture to its
     * result in onActivityResult.
     */
    private static final int CODE_CAMERA_REQUEST = 1002;

    private final String TAG = "RunJXAct";
    /**
     * sportTime is counted in seconds by statisticsTime, so calories are recalculated on every
     * fourth counted second, e.g. at 4, 8 and 12.
     */
    private final int CALORIE_TIME = 4;
    private boolean inSporting = false;//是否在运动流程中
    private boolean isShowMap = false;//是否在显示地图
    private boolean isLockScreen = false;//是否点亮了锁屏
    /**
     * Starts at 1 and only rises when the continue button of a group-complete dialog is pressed,
     * so it still reads 1 through the warm-up, the first group and its recovery; onFinish relies
     * on that.
     */
    private int curSetion = 1;//当前是第几组
    /**
     * Grows by each distance increment passed to setSportText and goes back to 0 once it passes
     * 800, which ends the group.
     */
    private float totalDis;//每组跑步距离

    //当前组需要统计的数组
    private List<IntervalTrainingBean> intervalTrainingList = new ArrayList<IntervalTrainingBean>();
    /**
     * Speeds are paces in seconds per kilometre. These three lists are averaged and cleared only
     * when a group passes 800 m, so each average covers every sample taken since the previous
     * group closed, including time spent outside the 800 m.
     */
    private List<Integer> tempSpeeds = new ArrayList<>();
    private List<Integer> tempHRs = new ArrayList<>();
    private List<Integer> tempStrides = new ArrayList<>();
    /**
     * One recovery rate per finished recovery: the starting rate minus the last rate, divided by
     * the seconds counted.
     */
    private List<Float> intervalRecoverArr = new ArrayList<>();
    /**
     * Heart-rate samples taken while the recovery clock runs; element 0 is the rate at the start
     * of recovery and the last element the rate when it ended. Cleared by isDown120Success.
     */
    private List<Integer> temp120HR = new ArrayList<>();
    /**
     * Holds the samples of the recovery with the highest rate so far; stopSport serialises it as
     * JSON into the saved record.
     */
    private List<Integer> bsetHrList = new ArrayList<>();

    /**
     * isPause is raised by every stop dialog and dropped when the dialog is dismissed; the warm-up
     * tick checks it. isStartSetion is true from the end of the 3-2-1 countdown until the group
     * passes 800 m.
     */
    private boolean isPause, isStartSetion = false;

    /**
     * Also gates sample collection in calDeviceHR and the recovery clock in HANDLER_DOWN_HR_TIME.
     */
    private boolean isDownHRStart = false;//降到120是否开始计时
    /**
     * Counted in seconds; 120 is the cap at which recovery ends even if the rate never drops below
     * 120.
     */
    private int downHRTime = 0;//降到120所用的时间

    /**
     * Latest sample from the band; 0 counts as a missed reading in calDeviceHR.
     */
    public int lastHR;

    //================布局控件===========================
    private View heartLayer, topLayer;//心率布局和最上层的布局
    private TextView tvShowHR, tvShowState;//显示心率
    private ImageView btnStart;

    //顶部左右布局
    private View rsLayer, tab1, tab2;
    private TextView rsLabel, rsTItle, tvTab1Title, tvTab1Label1, tvTab1Label2, tvTab2Title, tvTab2Label2;
    private TextView tvHR, tvZu;//地图上方的心率，当前组数
    private ImageView runEcgIb;//设备连接状态图片
    private RunSetUtil runSetUtil;
    private SportDataManager sportDataManager;

    private View mapView;//地图布局
    private MapFrag mapFrag;

    /**
     * 600 one-second ticks, a ten-minute warm-up; the remaining seconds are 600 minus rs_index.
     */
    private final int HANDLER_RS_TOTAL = 10 * 60;
    private final int HANDLER_RS_COUNT_DOWN = 0x6e;
    private int rs_index = 0;//热身已进行的秒数

    /**
     * Decremented before use, so starting at 4 shows 3, 2, 1 and starts the group on the fourth
     * tick; reset to 4 afterwards for the next group.
     */
    private int count = 4;
    private final int HANDLER_COUNT_DOWN = 0x6f;

    /**
     * Same 3-2-1 scheme as count, leading into the recovery clock.
     */
    private int downHRCount = 4;
    private final int HANDLER_DOWN_HR_COUNT_DOWN = 0x70;
    private final int HANDLER_DOWN_HR_TIME = 0x71;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (handler == null || isFinishing()) {
                return;
            }
            switch (msg.what) {
                case HANDLER_RS_COUNT_DOWN://热身准备
                    //每秒进来一次
                    if (!isPause) {
                        ++rs_index;
                        int curS = HANDLER_RS_TOTAL - rs_index;
                        rsLabel.setText(RunUtil.INSTANCE.formatMissWithoutHours(curS));
                        // Voice cues fall on fixed remaining times: curS 300 (rs_index 300) for
                        // five minutes left and curS 60 (rs_index 540) for one minute; rs_index
                        // 600 ends the warm-up and opens the warm-up-complete dialog.
                        if (curS == 60) {
                            soundPlayUtil.playJXRS(1);
                        } else if (curS == 5 * 60) {
                            soundPlayUtil.playJXRS(5);
                        } else if (rs_index == HANDLER_RS_TOTAL) {//热身完成
                            soundPlayUtil.playJXRS(0);
                            rsLabel.setText(R.string.complete);
                            showStopDialog(true, true);
                            if (handler != null && handler.hasMessages(HANDLER_RS_COUNT_DOWN)) {
                                handler.removeMessages(HANDLER_RS_COUNT_DOWN);
                            }
                        }
                    }
                    // Re-posted on every tick, paused or not, so the loop keeps running after the
                    // warm-up; the removal above only drops an already queued copy. Since rs_index
                    // passes 600 only once, the complete dialog appears once.
                    handler.sendEmptyMessageDelayed(HANDLER_RS_COUNT_DOWN, 1000);
                    break;
                case HANDLER_COUNT_DOWN://开始倒计时
                    // Timeline from startSetion: a 3 s wait, then 3, 2, 1 at one-second steps, so
                    // isStartSetion turns on about 6 s after the call.
                    count--;
                    if (count > 0) {
                        soundPlayUtil.playSignAudio(count);
                        tvTab1Label1.setText(String.valueOf(count));
                        handler.sendEmptyMessageDelayed(HANDLER_COUNT_DOWN, 1000);
                    } else if (count == 0) {
                        // From here on, distance reaches setSportText and the pace label is shown.
                        isStartSetion = true;

                        tvTab1Label1.setText(getString(R.string.null_value_0));
                        tvTab1Label2.setText(getString(R.string.null_value_speed));
                        tvTab1Label2.setVisibility(View.VISIBLE);
                        count = 4;
                    }
                    break;
                case HANDLER_DOWN_HR_COUNT_DOWN://下120开始倒计时
                    // Timeline from startDownHR: a 1 s wait, then 3, 2, 1, so the recovery clock
                    // starts about 4 s after the call.
                    downHRCount--;
                    if (downHRCount > 0) {
                        tvTab2Label2.setText(String.valueOf(downHRCount));
                        handler.sendEmptyMessageDelayed(HANDLER_DOWN_HR_COUNT_DOWN, 1000);
                    } else if (downHRCount == 0) {
                        isDownHRStart = true;
                        soundPlayUtil.playDown120();
                        tvTab2Label2.setText(getString(R.string.null_value_time));
                        downHRCount = 4;

                        // Sent without delay, so the first second of recovery is counted at once;
                        // samples arriving from now on go into temp120HR.
                        handler.sendEmptyMessage(HANDLER_DOWN_HR_TIME);
                    }
                    break;
                case HANDLER_DOWN_HR_TIME://计算下120时间
                    // isDown120Success clears isDownHRStart, which stops this clock on its next
                    // tick; a recovery ended early by calDeviceHR stops it the same way.
                    if (isDownHRStart) {
                        downHRTime++;
                        // At 120 s, recovery is closed with the samples gathered so far;
                        // downHRTime is reset inside, so the label below shows a zero time.
                        if (downHRTime >= 120) {//降到120结束
                            isDown120Success();
                        }
                        tvTab2Label2.setText(RunUtil.INSTANCE.formatMissWithoutHours(downHRTime));
                        handler.sendEmptyMessageDelayed(HANDLER_DOWN_HR_TIME, 1000);
                    }
                    break;
            }
        }
    };

    private SoundPlayUtil soundPlayUtil;//合成语音

    private String mExtStorDir;// 保存照片的文件夹目录

    private String IMAGE_FILE_NAME = "";

    private final int PERMISSION_READ_AND_CAMERA = 0;

    @Override
    protected void onDestroy() {
        // Handler ticks that are still pending are ignored by its isFinishing check; the executor
        // thread is stopped with shutdownNow.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (service != null) {
            service.shutdownNow();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a_run_jx);

        // Views are bound before initData, which writes to tvZu and runEcgIb and starts the
        // warm-up.
        initView();

        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume, so a base rate changed while another screen was in front applies
        // to the colour bands and voice cues on return; 0 turns them off.
        baseHr = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART);
    }

    private void initView() {
        findViewById(R.id.left_layer).setOnClickListener(this);
        findViewById(R.id.right_layer).setOnClickListener(this);


        ivShanghua = (ImageView) findViewById(R.id.iv_shanghua);
        ivShanghua.setOnClickListener(this);
        btnStart = (ImageView) findViewById(R.id.runStartFL);
        btnStart.setOnClickListener(this);

        tvHR = (TextView) findViewById(R.id.tv_hr);
        findViewById(R.id.hr_layer).setOnClickListener(this);

        tvZu = (TextView) findViewById(R.id.tv_zu);

        rsLayer = findViewById(R.id.reshen_layer);
        rsTItle = (TextView) findViewById(R.id.tv_reshen_label1);
        rsLabel = (TextView) findViewById(R.id.tv_reshen_label2);

        tab1 = findViewById(R.id.tab1);
        tvTab1Title = (TextView) findViewById(R.id.tv_tab1_title);
        tvTab1Label1 = (TextView) findViewById(R.id.tv_tab1_label1);
        tvTab1Label2 = (TextView) findViewById(R.id.tv_tab1_label2);
        tab2 = findViewById(R.id.tab2);
        tvTab2Title = (TextView) findViewById(R.id.tv_tab2_title);
        tvTab2Label2 = (TextView) findViewById(R.id.tv_tab2_label2);

        runEcgIb = (ImageView) findViewById(R.id.runEcgIb);

        heartLayer = findViewById(R.id.heart_layer);
        topLayer = findViewById(R.id.top_layer);
        tvShowHR = (TextView) findViewById(R.id.tv_show_hr);
        tvShowState = (TextView) findViewById(R.id.tv_show_hr_state);

        mapView = findViewById(R.id.fragments);
        bottomLayer = findViewById(R.id.bottom_layer);
        findViewById(R.id.photo_layer).setOnClickListener(this);
        findViewById(R.id.lock_layer).setOnClickListener(this);

        // Outdoors builds the map fragment; indoors hides the swipe-up icon, so the map header
        // can't be opened and heart rate drives the theme through switchThemeByHR.
        if (Constants.SPORT_IS_OURDOOR) {
            initMap();
        } else {
            ivShanghua.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // Number of groups planned, 3 if the launching intent sets none; it only decides when the
        // completion cue plays.
        selectSetion = getIntent().getIntExtra("selectSetion", 3);
        tvZu.setText(String.format(getString(R.string.main_2_0_interval_training_run_v2), String.valueOf(curSetion)));

        // Registered before any band event is handled; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // External storage root, where choseHeadImageFromCameraCapture writes photos.
        mExtStorDir = Environment.getExternalStorageDirectory().toString();
        sportDataManager = new SportDataManager();
        runSetUtil = new RunSetUtil();
        soundPlayUtil = new SoundPlayUtil(this);
        // The icon starts from the library's static connection flag and is then kept current by
        // connect events.
        setRightIcon(StatusConstants.BLE_CONNECT);
        soundPlayUtil.playJXRS(10);
        startReshen();
    }


    //初始化地图模块
    private void initMap() {
        // The fragment goes into R.id.fragments, the container that swithTopView shows and hides.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mapFrag = new MapFrag();
        // Outdoors every location fix while the session runs feeds speed and distance: from the
        // warm-up's end (startSport sets mStartTime; inSporting alone also comes back on after a
        // pause in the warm-up) and not while paused. As indoors, only a group's fixes count to
        // its 800 m. lastDis is passed as an increment, because setSportText accumulates it.
        mapFrag.setOnLocationEventListener(new MapFrag.OnLocationEventListener() {
            @Override
            public void onLocationChange(MyLocation myLocation) {
                if (!inSporting || sportDataManager.mStartTime == 0) return;
                sportDataManager.onMapLocationChange(myLocation);
                Log.w(TAG, "距离更新，" + sportDataManager.curSepeed + "," + sportDataManager.lastDis);
                tempSpeeds.add(sportDataManager.curSepeed);
                if (isStartSetion) setSportText(sportDataManager.curSepeed, sportDataManager.lastDis);
            }

            @Override
            public void getBitmap(Bitmap bitmap) {
            }
        });
        Bundle args = new Bundle();
        args.putBoolean("is_start_location", true);
        args.putBoolean("show_current_key", false);
        mapFrag.setArguments(args);
        transaction.add(R.id.fragments, mapFrag);
        transaction.commit();
    }

    private void startReshen() {
        // Called once from initData; after that the handler keeps the warm-up loop going by
        // itself.
        handler.sendEmptyMessage(HANDLER_RS_COUNT_DOWN);
    }

    //开始一组训练
    private void startSetion() {
        // Cue flags are reset so the 400, 200 and 100 m cues play once in each group; distance
        // starts counting only after the 3 s delay and the 3-2-1 countdown.
        soundPlayUtil.playStartSetion(curSetion);
        isPlay400Sound = false;
        isPlay200Sound = false;
        isPlay100Sound = false;
        isDownHRStart = false;
        tvZu.setText(String.format(getString(R.string.main_2_0_interval_training_run_v2), String.valueOf(curSetion)));
        rsLayer.setVisibility(View.GONE);

        //开始运动
        tab2.setVisibility(View.VISIBLE);
        tvTab1Title.setTextColor(getResources().getColor(R.color.main_theme_color));
        tvTab1Label1.setTextColor(getResources().getColor(R.color.main_theme_color));
        tvTab1Label2.setTextColor(getResources().getColor(R.color.main_theme_color));
        tvTab1Label2.setVisibility(View.GONE);
        tvTab1Label1.setText(R.string.yubei);

        tvTab2Title.setTextColor(getResources().getColor(R.color.default_text_color_black));
        tvTab2Label2.setTextColor(getResources().getColor(R.color.default_text_color_black));
        tvTab2Label2.setText(getString(R.string.null_value_time));

        handler.sendEmptyMessageDelayed(HANDLER_COUNT_DOWN, 3000);
    }

    //开始下120计时
    private void startDownHR() {
        // Stops distance feeding at once, so fixes or band data that arrive during recovery are
        // not added to any group.
        isStartSetion = false;//是否开始一组的训练
        tab1.setVisibility(View.VISIBLE);

        tvTab1Title.setTextColor(getResources().getColor(R.color.default_text_color_black));
        tvTab1Label1.setTextColor(getResources().getColor(R.color.default_text_color_black));
        tvTab1Label1.setText(R.string.complete);
        tvTab1Label2.setTextColor(getResources().getColor(R.color.default_text_color_black));
        tvTab1Label2.setText("");

        tvTab2Title.setTextColor(getResources().getColor(R.color.main_theme_color));
        tvTab2Label2.setTextColor(getResources().getColor(R.color.main_theme_color));
        tvTab2Label2.setText(R.string.yubei);

        // Leads into the recovery clock via HANDLER_DOWN_HR_COUNT_DOWN.
        handler.sendEmptyMessageDelayed(HANDLER_DOWN_HR_COUNT_DOWN, 1000);
    }

    private View bottomLayer;// 底层显示view
    private ImageView ivPhoto;// 相机照片
    private ImageView ivShanghua;// 上滑
    private int baseHr;//基础心率

    //EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        Log.i(TAG, "MessageEvent:" + messageEvent);
        switch (messageEvent.messageType) {
            case msgType_Connect://连接状态
                try {
                    // singleValue 1 means connected and 0 disconnected; any other value changes
                    // nothing. A disconnect also plays a voice alert.
                    if (messageEvent.singleValue == 1) {
                        setRightIcon(true);
                        AppToastUtil.showShortToast(this, getString(R.string.connected));
                    } else if (messageEvent.singleValue == 0) {
                        setRightIcon(false);
                        AppToastUtil.showShortToast(this, getString(R.string.bind_device_p_5));
                        soundPlayUtil.bleDisconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case msgType_Synthesize://综合数据
                updateSynthesizeData(messageEvent.Synthesize);
                break;
        }
    }

    private void setRightIcon(boolean connect) {
        if (connect) {
            runEcgIb.setImageResource(R.drawable.xindian_icon);
        } else {
            runEcgIb.setImageResource(R.drawable.meishebei);
        }
    }

    //步 频，心率 每秒一条数据
    private void updateSynthesizeData(SynthesizeEntity synth) {
        // A null packet is ignored entirely. Heart rate is processed in every phase, warm-up
        // included; cadence is kept only while inSporting.
        if (synth != null) {
            hr = synth.hr;
            candence = synth.stride;

            calDeviceHR((synth.hr));
            if (inSporting) {
                tempStrides.add(synth.stride);
            }

            //----- 室内跑步
            if (!Constants.SPORT_IS_OURDOOR) {
                if (synth.time > 0) {
                    // Indoors distance comes from the step count over the band's time. Example:
                    // dis 5 in 6 s gives speed 6 / 0.005 = 1200. No steps give 1800, the slowest
                    // pace, as SportDataManager records them.
                    float dis = sportDataManager.calculateDistance(0, synth.step);
                    int speed = dis > 0 ? (int) (synth.time / (dis / 1000)) : 1800;
                    sportDataManager.updateIndoorData(dis, speed);
                    tempSpeeds.add(speed);

                    sportDataManager.updateIndoorDataJX(speed);
                    // Indoors, inSporting is not checked on this path, so band data keep feeding
                    // the group while a stop dialog is open, as long as isStartSetion holds.
                    if (isStartSetion) {
                        setSportText(speed, dis);
                    }
                }
            }
        }
    }

    private void calDeviceHR(int hr) {
        // Every sample, zero or not, is added to tempHRs and passed to SportDataManager.
        lastHR = hr;
        tempHRs.add(hr);
        sportDataManager.calDeviceData(lastHR);
        // Counts consecutive zero samples. At one packet a second, 15 zeros in a row (about 15 s)
        // trigger the connection-error voice and reset the count, so the alert repeats every 15
        // zeros while no rate arrives.
        if (hr == 0) {
            connectErrorIndex++;
            if (connectErrorIndex >= 15) {
                soundPlayUtil.bleConnectError();
                connectErrorIndex = 0;
            }
        } else {
            connectErrorIndex = 0;
        }
        if (isDownHRStart) {
            temp120HR.add(hr);
            // The first sample taken in recovery is the starting rate. This fires only when that
            // start was at least 120 and the current sample is below 120. If recovery began under
            // 120, only the 120 s timer in HANDLER_DOWN_HR_TIME ends it.
            if (hr < 120 && temp120HR.get(0) >= 120) {//心率第一次降到120
                isDown120Success();
            }
        }

        // The theme follows whichever header is shown: the map header updates tvHR and the top
        // bar, while the heart header also updates the large readout.
        if (isShowMap) {
            switchThemeByMap(lastHR);
        } else {
            switchThemeByHR(lastHR);
        }
    }

    //降到120
    private void isDown120Success() {
        // Clearing the flag first stops both the recovery clock and sample collection, so neither
        // the next sample nor the next tick calls this again.
        isDownHRStart = false;
        if (temp120HR.size() > 0) {
            int recover = temp120HR.get(0);
            int nowHR = temp120HR.get(temp120HR.size() - 1);
            // Example: recovery starts at 168 and the last sample is 116 after 40 s, so avg is 52
            // / 40 = 1.3. If no sample was collected, nothing is recorded for this recovery.
            float avg = (float) (recover - nowHR) / downHRTime;
            intervalRecoverArr.add(avg);

            if (intervalRecoverArr.size() == 0) {
                bsetHrList.clear();
                bsetHrList.addAll(temp120HR);
            } else {
                //找到最大的
                float max = 0;
                for (Float f : intervalRecoverArr) {
                    max = Math.max(f, max);
                }
                if (max == avg) {
                    bsetHrList.clear();
                    bsetHrList.addAll(temp120HR);
                }
            }
        }

        // Reset here so the next recovery counts from zero and its element 0 is a fresh starting
        // rate.
        downHRTime = 0;
        temp120HR.clear();
        soundPlayUtil.playDown120Succ();

        // Reaching the planned count only adds the completion voice; the group-complete dialog
        // still follows, and its continue button starts another group.
        if (curSetion >= selectSetion) {
            soundPlayUtil.playJXComplete();
        }
        showStopDialog(false, true);
    }

    /**
     * Consecutive zero heart-rate samples; see calDeviceHR.
     */
    private int connectErrorIndex = 0;
    private boolean isPlay400Sound = false;
    private boolean isPlay200Sound = false;
    private boolean isPlay100Sound = false;

    //----------------------切换主题-------------------------
    private int hr, candence;//当前心率和步频
    private int selectSetion;//选择的集数

    //根据心率切换主题
    private void switchThemeByHR(int hr) {
        tvShowHR.setText(String.valueOf(hr));
        // With no base rate stored, only the number is shown; the colours and voice cues need it.
        if (baseHr == 0) {
            return;
        }
        // Example with baseHr 140: above 160 is red, 141 to 160 yellow, and 140 or less green.
        // During a group, a rate under 150 after more than 900 counted seconds prompts one voice
        // cue, and a rate above 160 prompts the other.
        int max = baseHr + 20;
        int min = baseHr + 10;
        if (hr > max) {//紧张
            heartLayer.setBackgroundResource(R.color.hr_bad_color);
            topLayer.setBackgroundResource(R.color.hr_bad_color);
            btnStart.setImageResource(R.drawable.icon_pause_red);
            tvShowState.setText(getString(R.string.sport_state_3));
        } else if (hr > baseHr) {//适中
            heartLayer.setBackgroundResource(R.color.hr_good_color);
            topLayer.setBackgroundResource(R.color.hr_good_color);
            btnStart.setImageResource(R.drawable.icon_pause_yellow);
            tvShowState.setText(String.format(getString(R.string.sport_state_2), String.valueOf(baseHr)));
        } else {//轻松
            heartLayer.setBackgroundResource(R.color.hr_noraml_color);
            topLayer.setBackgroundResource(R.color.hr_noraml_color);
            btnStart.setImageResource(R.drawable.icon_pause_green);
            tvShowState.setText(getString(R.string.sport_state_1));
        }
        if (hr > 0 && isStartSetion) {
            // sportTime only counts while inSporting, so 900 means 15 minutes of counted running,
            // not wall-clock time.
            if (hr < min && sportDataManager.sportTime > 900) {
                soundPlayUtil.playHeartSound(70, hr);
            }
            if (hr > max) {
                soundPlayUtil.playHeartSound(69, hr);
            }
        }
    }

    //根据心率切换主题
    private void switchThemeByMap(int hr) {
        // Uses the same bands and cues as switchThemeByHR, but for the map header: the rate goes
        // to tvHR and heartLayer is left alone.
        tvHR.setText(String.valueOf(hr));
        if (baseHr == 0) {
            return;
        }
        int max = baseHr + 20;
        int min = baseHr + 10;
        if (hr > max) {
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
        if (hr > 0 && isStartSetion) {
            if (hr < min && sportDataManager.sportTime > 900) {
                soundPlayUtil.playHeartSound(70, hr);
            }
            if (hr > max) {
                soundPlayUtil.playHeartSound(69, hr);
            }
        }
    }


    //----------------------切换主题-------------------------


    //显示配速和本组距离，跑满800米时结束本组
    private void setSportText(int avg, float dis) {
        // avg is a pace in seconds per kilometre, formatted by RunUtil; dis is an increment, not a
        // running total.
        String s = RunUtil.INSTANCE.secondTime(avg);
        tvTab1Label2.setText(s);

        if (dis > 0) {
            totalDis += dis;

            tvTab1Label1.setText(String.valueOf((int) totalDis));

            // Each cue argument equals the metres left to 800 at its threshold: 400 past 400 m,
            // 200 past 600 m and 100 past 700 m. Each plays once per group because startSetion
            // clears the flags.
            if (totalDis > 400 && !isPlay400Sound) {
                isPlay400Sound = true;
                soundPlayUtil.playJXFastRun(400);
            }
            if (totalDis > 600 && !isPlay200Sound) {
                isPlay200Sound = true;
                soundPlayUtil.playJXFastRun(200);
            }
            if (totalDis > 700 && !isPlay100Sound) {
                isPlay100Sound = true;
                soundPlayUtil.playJXFastRun(100);
            }

            // Example: totalDis at 795 plus an increment of 7 gives 802, so the group closes; the
            // 2 m over are dropped rather than carried into the next group.
            if (totalDis > 800) {
                int jx_speed = CommonDataUtil.getAVG(tempSpeeds);
                int jx_stride = CommonDataUtil.getAVG(tempStrides);
                int jx_hr = CommonDataUtil.getAVG(tempHRs);
                // One bean per finished group, kept in order and passed to SportDataManager in
                // stopSport.
                IntervalTrainingBean bean = new IntervalTrainingBean(jx_speed, jx_stride, jx_hr);
                intervalTrainingList.add(bean);

                tempSpeeds.clear();
                tempStrides.clear();
                tempHRs.clear();

                totalDis = 0;

                soundPlayUtil.playJXFastRun(0);
                // Recovery begins; isStartSetion is off from here, so no further distance counts
                // until the next group.
                startDownHR();

                sportDataManager.calOneKMPDataJX(jx_speed, curSetion);
                SportData sportData = sportDataManager.buildByCurrentData(true);
                // The record is written after every group, not only at stopSport.
                saveToDb(sportData);
            }
        }
    }

    private void saveToDb(SportData sportData) {
        // A database error is logged and swallowed, and the run goes on.
        try {
            DBUtil.getDbManager().saveOrUpdate(sportData);
        } catch (DbException e) {
            e.printStackTrace();
            Log.w(TAG, "保存数据库 出错");
        }
    }

    private void switchPlayBtn(boolean showStop) {
        // Only sets inSporting, which gates the sport clock, cadence samples and outdoor location
        // handling.
        inSporting = showStop;
    }

    private ScheduledExecutorService service;//statisticsTime 的定时器, shut down in onDestroy

    //时间统计定时器
    private void statisticsTime() {
        // A new single-thread executor is created on each call; the only caller is the
        // warm-up-complete dialog, which appears once per screen.
        service = Executors.newScheduledThreadPool(1);
        // 第二个参数为首次执行的延时时间，第三个参数为定时任务的周期
        service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The worker thread only checks the flags; the count and the calorie step run on
                // the main thread. Ticks while paused are skipped, so sportTime counts active
                // seconds only, starting 1 s after the call.
                if (inSporting && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sportDataManager.sportTime++;
                            if (sportDataManager.sportTime % CALORIE_TIME == 0) {
                                sportDataManager.calCalorie();
                            }
                        }
                    });
                }
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    //显示锁屏界面
    private void showLockDialog() {
        // The flag stops a second lock screen from stacking on the first; both the unlock slide
        // and any other dismissal clear it.
        if (isLockScreen) {
            return;
        }
        isLockScreen = true;
        final Dialog dialog = new Dialog(this, R.style.LockDialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.v_lock_dialog, null);
        SlideUnlockView slideUnlockView = (SlideUnlockView) view.findViewById(R.id.lockView);
        slideUnlockView.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {
            @Override
            public void setUnLocked(boolean value) {
                isLockScreen = false;
                dialog.dismiss();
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
        // Width and height are set to the screen size, so the lock covers the whole display.
        params.width = CommonUtil.getScreenWidth(this);
        params.height = CommonUtil.getScreenHeight(this);
        dialog.show();
    }

    /**
     * 切换头部显示
     *
     * @param showMap true显示地图，false显示心率值
     */
    private void swithTopView(boolean showMap) {
        // isShowMap decides which theme method calDeviceHR calls.
        isShowMap = showMap;
        if (showMap) {
            heartLayer.setVisibility(View.GONE);
            tvHR.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);
        } else {
            heartLayer.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            tvHR.setVisibility(View.GONE);
        }
    }

    private Dialog stopDialog;

    /**
     * 显示停顿弹窗、热身完成弹窗或组完成弹窗
     *
     * @param showContinue 是否为热身完成的弹窗
     * @param showComplete 是否为完成弹窗，否则为点击中止时的弹窗
     */
    private void showStopDialog(final boolean showContinue, final boolean showComplete) {
        // Every variant pauses first: isPause stops the warm-up clock, and inSporting stops the
        // sport clock, outdoor fixes and cadence samples until the dialog is dismissed. Callers
        // pass (true, true) at the end of the warm-up, (false, true) after a recovery and (false,
        // false) from the pause button.
        isPause = true;
        switchPlayBtn(false);
        soundPlayUtil.playJXContinue();

        stopDialog = new Dialog(this, R.style.LockDialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.v_stop_dialog, null);

        CircleProgressView finishStopCirclMd = (CircleProgressView) view.findViewById(R.id.runFinishBut2);
        finishStopCirclMd.setOnFinishListener(this);

        view.findViewById(R.id.runFinishBut1).setOnClickListener(new View.OnClickListener() {//继续
            @Override
            public void onClick(View v) {
                if (showComplete) {//完成组的弹窗
                    if (!showContinue) {
                        // After a recovery, the group number moves on before startSetion announces
                        // it.
                        curSetion++;
                    } else {
                        //热身完成后开始运动
                        switchPlayBtn(true);
                        // Nothing before this point counts toward sportTime.
                        sportDataManager.startSport(null, true);
                        statisticsTime();
                    }
                    stopDialog.dismiss();
                    switchPlayBtn(true);

                    startSetion();
                } else {//点击中止弹窗的继续
                    stopDialog.dismiss();
                    return;
                }
            }
        });

        // Any dismissal resumes counting, not only the continue button; only the continue button
        // of a complete dialog starts a group.
        stopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                switchPlayBtn(true);
                isPause = false;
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
        WindowManager.LayoutParams params = stopDialog.getWindow().getAttributes();
        params.width = CommonUtil.getScreenWidth(this);
        params.height = CommonUtil.getScreenHeight(this);
        stopDialog.show();
    }

    //结束跑步
    private void stopSport() {
        // Group beans, recovery rates and the group counter go to SportDataManager before
        // stopSport builds the final record.
        sportDataManager.setJXData(intervalTrainingList, intervalRecoverArr, curSetion);

        // The finished record reaches RunJXSaveAct through the static MPApp.curSportData, and this
        // screen then finishes.
        MPApp.curSportData = sportDataManager.stopSport();
        MPApp.curSportData.ras = new Gson().toJson(bsetHrList);//最大恢复心率的数组

        Intent intent = new Intent(this, RunJXSaveAct.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_layer:
                Intent intent = new Intent(this, RunSetAct.class);
                startActivity(intent);
                break;
            case R.id.right_layer:
                // When disconnected this opens device pairing; when connected it opens the ECG
                // screen with SportDataManager.oneKmDatas as an extra.
                if (!StatusConstants.BLE_CONNECT) {
                    Intent deviceIntent = new Intent(this, BleDeviceActivity.class);
                    startActivity(deviceIntent);
                } else {
                    Intent ecgIntent = new Intent(this, RunEcgAct.class);
                    ecgIntent.putExtra("datas", sportDataManager.oneKmDatas);
                    startActivity(ecgIntent);
                }
                break;
            case R.id.hr_layer:
                swithTopView(false);
                break;
            case R.id.iv_shanghua:
                swithTopView(true);
                break;
            case R.id.runStartFL:
                // The pause button opens the interrupt variant, whose continue button just resumes
                // the run.
                showStopDialog(false, false);
                break;
            case R.id.photo_layer:
                takePhoto();
                break;
            case R.id.lock_layer:
                showLockDialog();
                break;
        }
    }

    private void takePhoto() {
        int permissionWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // If either permission is missing, both are requested and no photo is taken on this tap.
        if (permissionWrite == PackageManager.PERMISSION_DENIED || permission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ_AND_CAMERA);
        } else {
            choseHeadImageFromCameraCapture();
        }
    }

    /**
     * 用户相机拍摄获取图片
     */
    private void choseHeadImageFromCameraCapture() {
        // The photo is written directly into the external storage root, named by the current time
        // in milliseconds, and its path is kept in IMAGE_FILE_NAME for onActivityResult.
        String mCurrentPhotoPath = mExtStorDir;
        // Without external storage nothing happens and no message is shown.
        if (ImageUtils.hasSdcard()) {
            File dir = new File(mCurrentPhotoPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // 存储照片文件
            File file = new File(mCurrentPhotoPath, System.currentTimeMillis() + "");
            IMAGE_FILE_NAME = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri;
            // From Android 7.0 a FileProvider content Uri is passed to the camera instead of a
            // file Uri; the authority string must match the app's declared provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//>7.0 provider
                uri = FileProvider.getUriForFile(this, "com.alberia.marathon.qtp", file);
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//临时授权
                uri = Uri.fromFile(file);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, CODE_CAMERA_REQUEST);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves the screen directly: it asks for confirmation, and confirming discards
        // the run by clearing MPApp.curSportData.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//屏蔽返回键
            // While the screen is locked, the key is not consumed here and no exit prompt appears.
            if (isLockScreen) {//锁屏时，返回键不起作用
                return false;
            }
            DialogHelper.showHintDialog3(this, getString(R.string.run_exit),
                    getString(R.string.cancel_label),
                    getString(R.string.confirm_label),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            MPApp.curSportData = null;
                            finish();
                        }
                    }, null, R.color.main_theme_color);
            return true;
        }
        return false;
    }

    @Override
    public void onFinish() {
        // Reached when a stop dialog's ring finishes. curSetion stays 1 until the first group's
        // dialog is continued, so these checks cover the warm-up, where sportTime is still 0, and
        // the first group. Under 60 counted seconds the run is dropped silently, over 60 a prompt
        // warns it won't be saved, and exactly 60 falls through to stopSport.
        if (curSetion == 1 && sportDataManager.sportTime < 60) {//不到一分钟自动结束，不保存
            MPApp.curSportData = null;
            finish();
            return;
        }
        if (curSetion == 1 && sportDataManager.sportTime > 60) {//提醒结束后本次锻炼将不被保存
            DialogHelper.showHintDialog3(this, getString(R.string.jx_label1), getString(R.string.jx_label2),
                    getString(R.string.cancel_label),
                    getString(R.string.confirm_label),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            MPApp.curSportData = null;
                            finish();
                        }
                    }, null, R.color.main_theme_color);
            return;
        }
        stopSport();
    }

    /**
     * 拍照结果回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures are ignored, and super is not reached in that case.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == CODE_CAMERA_REQUEST) {
            if (ImageUtils.hasSdcard()) {
                File f = new File(IMAGE_FILE_NAME);
                // The path is kept only if the camera actually wrote the file; IMAGE_FILE_NAME
                // holds just the latest path, so each capture must return before another starts.
                if (f.exists()) {
                    sportDataManager.imageFilePathList.add(IMAGE_FILE_NAME);
                }
            } else {
                Toast.makeText(getApplication(), getString(R.string.user_nocard_tips), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
