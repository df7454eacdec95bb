/*
 * An Android activity that drives a live run screen. It shows heart rate, distance, pace, cadence,
 * elapsed time and calories while a run is active. Device readings arrive as EventBus events on
 * the main thread, and outdoor GPS fixes arrive from the embedded MapFrag. Both feed a
 * SportDataManager, which holds the run state. A one-second scheduled task advances the run clock
 * while inSporting is set. The stop dialog pauses the run, and its finish control leads through
 * optional indoor distance calibration to endSport. endSport publishes the result in
 * MPApp.curSportData and opens the save screen.
 */
package com.alberia.marathon.ui.run;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.MyLocation;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.main.BleDeviceActivity;
import com.alberia.marathon.ui.me.RunSetAct;
import com.alberia.marathon.utils.CommonDataUtil;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.DataUtil;
import com.alberia.marathon.utils.ImageUtils;
import com.alberia.marathon.utils.RunSetUtil;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.SoundPlayUtil;
import com.alberia.marathon.utils.SportDataManager;
import com.alberia.marathon.view.CircleProgressView;
import com.alberia.marathon.view.SlideUnlockView;
import com.alberia.marathon.view.datepicker.DoublePicker;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click handler for every on-screen control and as the CircleProgressView finish
 * listener, whose onFinish ends the run.
 */
public class RunAct extends BaseAct implements View.OnClickListener, CircleProgressView.OnFinishListener {

    private final String TAG = "RunAct";
    /**
     * Calories are recomputed whenever sportTime is a multiple of this value, for example at
     * seconds 4, 8 and 12.
     */
    private final int CALORIE_TIME = 4;//计算卡路里的时间
    private final int CACHE_UPDATE_TIME = 60;

    private  TextView tvHR;            // 心率
    private  TextView tvDis;           // 公里数
    private  TextView tvSpeed;         // 速度
    private  TextView tvStride;        // 步频
    private  Chronometer tvTime;       // 计时器，时间
    private  TextView tvCal;
    private  ImageView runEcgIb;
    private  View heartLayer;
    private  View topLayer;
    private  TextView tvShowHR;
    private  TextView tvShowState;
    private  ImageView ivPhoto;
    private  ImageView btnStart;
    private  ImageView ivShanghua;
    /**
     * Holds the last reading passed to calHR, zeros included; the per-kilometre voice callback
     * also reads it.
     */
    public int lastHR;
    private  View mapView;

    private Dialog stopDialog;

    /**
     * Gates the clock tick and cadence recording; it is changed only through switchPlayBtn.
     */
    private boolean inSporting = false;

    /**
     * Chooses which view calHR themes: the map-mode header when true, the large heart panel when
     * false.
     */
    private boolean isShowMap = false;
    /**
     * Stops a second lock dialog from being stacked, and makes onKeyDown skip the exit prompt
     * while the lock is shown.
     */
    private boolean isLockScreen = false;
    private boolean isOpenLow = false;
    private boolean isOpenHigh = false;
    /**
     * Mirrors the last setRightIcon argument and decides where the right header button leads.
     */
    private boolean isConnectDevice = false;

    /**
     * Base heart rate read from preferences on every resume; 0 turns off both colour theming and
     * heart-rate voice alerts.
     */
    private int baseHr;

    private SportDataManager sportDataManager;
    private MapFrag mapFrag;
    private View bottomLayer;
    private SoundPlayUtil soundPlayUtil;
    private RunSetUtil runSetUtil;
    /**
     * Latest cadence and heart rate from the device, kept so the clock tick can compute calories
     * between events.
     */
    private int candence,hr;
    /**
     * Receives the delayed message 111 that a disconnect event posts; it alerts only if the
     * activity is not finishing and the link is still down when the message arrives.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // BLE_CONNECT is read at delivery time, so a reconnect within the 60-second delay
            // cancels the alert without removing the message.
            if (!RunAct.this.isFinishing() && soundPlayUtil != null && !StatusConstants.BLE_CONNECT) {
                try {
                    setRightIcon(false);
                    AppToastUtil.showShortToast(RunAct.this, getString(R.string.bind_device_p_5));
                    soundPlayUtil.bleDisconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Unregisters from EventBus and stops the tick pool so no further ticks are scheduled after
     * the activity is gone.
     */
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (timer != null)
            timer.shutdownNow();
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must come before setContentView; Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a_run);
        // initView must run before initData, because initData's setRightIcon writes to runEcgIb,
        // which initView looks up.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Re-read on every resume, so settings changed while another screen was in front apply
            // when the run screen returns.
            baseHr = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART);
            if (runSetUtil!=null){
                isOpenLow=runSetUtil.getHeartTime10();
                isOpenHigh=runSetUtil.getHeartTime5();
            }
            if(sportDataManager!=null){
                sportDataManager.resetSoundPlayDis();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("zyz",e.toString());
        }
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
        tvDis = (TextView) findViewById(R.id.tv_dis);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
        tvStride = (TextView) findViewById(R.id.tv_step);
        tvTime = (Chronometer) findViewById(R.id.tv_time);
        tvCal = (TextView) findViewById(R.id.tv_cal);
        runEcgIb = (ImageView) findViewById(R.id.runEcgIb);
        heartLayer= findViewById(R.id.heart_layer);
        topLayer= findViewById(R.id.top_layer);
        tvShowHR= (TextView) findViewById(R.id.tv_show_hr);
        tvShowState= (TextView) findViewById(R.id.tv_show_hr_state);
        mapView=findViewById(R.id.fragments);
        bottomLayer=findViewById(R.id.bottom_layer);

        findViewById(R.id.iv_sound).setOnClickListener(this);
        findViewById(R.id.iv_lock).setOnClickListener(this);

        // Outdoors the map fragment is added; indoors the button that opens the map is hidden, so
        // isShowMap stays false and heart rate always goes to the large panel.
        if (Constants.SPORT_IS_OURDOOR)
            initMap();
        else
            ivShanghua.setVisibility(View.GONE);
    }

    private void initData() {
        // Seeds the connection flag before setRightIcon confirms it a few lines later.
        isConnectDevice = StatusConstants.BLE_CONNECT;
        // Registration is matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);
        // Root directory where camera photos are written.
        mExtStorDir = Environment.getExternalStorageDirectory().toString();

        sportDataManager = new SportDataManager();
        // Per-kilometre callback: the kilometre time is multiplied by 1000 before it goes to the
        // voice player, for example 300 becomes 300000, and the latest heart rate is passed with
        // it.
        sportDataManager.setSportDataImp(new SportDataManager.SportDataImp() {
            @Override
            public void runOneKm(float allDis, int everyKmTime, int everyKmHeart, int hrTime) {
                soundPlayUtil.playSportData(allDis,everyKmTime*1000,everyKmHeart,lastHR,hrTime);

            }
        });
        runSetUtil = new RunSetUtil();
        soundPlayUtil = new SoundPlayUtil(RunAct.this);
        setRightIcon(StatusConstants.BLE_CONNECT);

        // The run starts active, so the first tick one second after statisticsTime already counts.
        switchPlayBtn(true);
        sportDataManager.startSport(null, false);
        statisticsTime();


    }


    /**
     * Adds the map fragment into R.id.fragments; each location fix updates SportDataManager first
     * and then refreshes pace and distance from its updated fields.
     */
    private void initMap() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        mapFrag = new MapFrag();
        mapFrag.setOnLocationEventListener(new MapFrag.OnLocationEventListener() {
            @Override
            public void onLocationChange(MyLocation l) {
                sportDataManager.onMapLocationChange(l);
                setSportText(sportDataManager.curSepeed, sportDataManager.sportTotalDis);
            }

            @Override
            public void getBitmap(Bitmap bitmap) {

            }
        });
        Bundle mBundle = new Bundle();
        // Start-up flags handed to MapFrag through its arguments bundle.
        mBundle.putBoolean("is_start_location", true);
        mBundle.putBoolean("show_current_key", false);
        mapFrag.setArguments(mBundle);
        ft.add(R.id.fragments, mapFrag);
        ft.commit();
    }


    /**
     * Runs on the main thread, so it may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        Log.i(TAG, "MessageEvent:" + event);
        switch (event.messageType) {
            case msgType_Connect:
                try {
                    // A value of 1 means connected and 0 means disconnected; other values are
                    // ignored.
                    if (event.singleValue == 1) {
                        setRightIcon(true);
                        AppToastUtil.showShortToast(RunAct.this, getString(R.string.connected));
                    } else if (event.singleValue == 0) {
                        // Clearing any pending check restarts the 60-second window, so repeated
                        // disconnect events produce at most one delayed alert.
                        if (handler.hasMessages(111))
                            handler.removeMessages(111);
                        handler.sendEmptyMessageDelayed(111, 1000 * 60);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case msgType_Synthesize:
                updateSynthesizeData(event.Synthesize);
                break;
        }
    }

    /**
     * Records the connection state and swaps the right header icon to match.
     */
    private void setRightIcon(boolean isHasConnect) {
        isConnectDevice = isHasConnect;
        if (isHasConnect) {
            runEcgIb.setImageResource(R.drawable.xindian_icon);
        } else {
            runEcgIb.setImageResource(R.drawable.meishebei);
        }
    }

    /**
     * 设备数据
     *
     * @param synthesizeEntity
     */
    private void updateSynthesizeData(SynthesizeEntity synthesizeEntity) {
        // A null entity is ignored.
        if (synthesizeEntity != null) {
            hr = synthesizeEntity.hr;
            candence=synthesizeEntity.stride;
            // Heart rate is processed even while paused, so its display and alerts keep running
            // during a pause.
            calHR(synthesizeEntity.hr);
            // Cadence is stored and shown only while the run is active.
            if (inSporting) {
                int cadence = synthesizeEntity.stride;
                sportDataManager. mStridefreData.add(cadence);
                tvStride.setText(String.valueOf(cadence));
            }
            // Indoors there is no GPS, so distance comes from the device step count; the time > 0
            // check skips readings that carry no elapsed time.
            if (!Constants.SPORT_IS_OURDOOR && synthesizeEntity.time > 0) {
                float currentDistence = sportDataManager.calculateDistance(0, synthesizeEntity.step);
                // Seconds over kilometres: for example, 1500 m in 6 s gives 6 / 1.5 = 4.
                int currentPaceOneKm = (int) (synthesizeEntity.time / (currentDistence / 1000f));
                sportDataManager.updateIndoorData(currentDistence,currentPaceOneKm);
                setSportText(sportDataManager.curSepeed, sportDataManager.sportTotalDis);
            }
        }
    }

    private int connectErrorIndex = 0;

    /**
     * Counts consecutive zero heart-rate readings; after 15 in a row it plays the connection-error
     * sound and starts counting again. Any non-zero reading resets the count. For example, 14
     * zeros followed by 70 leaves the count at 0, and 30 zeros sound the error twice.
     */
    private void calHR(int hr) {
        if (hr == 0) {
            connectErrorIndex++;
            if (connectErrorIndex >= 5 * 3) {
                soundPlayUtil.bleConnectError();
                connectErrorIndex = 0;
            }
        } else {
            connectErrorIndex = 0;
        }

        // Zero readings are still stored, shown and passed to SportDataManager.
        lastHR = hr;
        sportDataManager.calDeviceData(lastHR);
        if (isShowMap) {
            switchThemeByMap(lastHR);
        } else {
            switchThemeByHR(lastHR);
        }
    }

    /**
     * Themes the large heart panel by band relative to baseHr. With baseHr 150, a reading of 171
     * or above is red, 151 to 170 is yellow, and 150 or below is green. Sound alerts follow
     * separate thresholds: low below 140 once the run passes 900 seconds, and high above 155. Each
     * alert also needs its setting switched on. Either alert can fire on every qualifying reading.
     */
    private void switchThemeByHR(int hr) {

        tvShowHR.setText(String.valueOf(hr));

        if (baseHr != 0) {
            int badHR = baseHr + 20;
            int goodHR = baseHr;
            if (hr > badHR) {//心率不正常
                heartLayer.setBackgroundResource(R.color.hr_bad_color);
                topLayer.setBackgroundResource(R.color.hr_bad_color);
                btnStart.setImageResource(R.drawable.icon_pause_red);
                tvShowState.setText(getString(R.string.sport_state_3));


            } else if (hr > baseHr) {//心率正常
                heartLayer.setBackgroundResource(R.color.hr_good_color);
                topLayer.setBackgroundResource(R.color.hr_good_color);
                btnStart.setImageResource(R.drawable.icon_pause_yellow);
                tvShowState.setText(String.format(getString(R.string.sport_state_2), String.valueOf(baseHr)));
            } else {//心率偏慢
                //心率偏低
                heartLayer.setBackgroundResource(R.color.hr_noraml_color);
                topLayer.setBackgroundResource(R.color.hr_noraml_color);
                btnStart.setImageResource(R.drawable.icon_pause_green);
                tvShowState.setText(getString(R.string.sport_state_1));
            }

            // Zero readings never trigger sound alerts.
            if (hr > 0) {
                if (hr < baseHr - 10) {//心率提示,前十五分钟不提醒
                    if (isOpenLow){
                        // sportTime counts ticked seconds, so 60*15 holds back low alerts for the
                        // first 900 seconds of active running.
                        if (sportDataManager.sportTime>60*15){
                            soundPlayUtil.playHeartSound(70,hr);

                        }
                    }
                }
                if (hr > baseHr + 5) {//心率提示
                    if (isOpenHigh){
                        soundPlayUtil.playHeartSound(69,hr);
                    }
                }
            }

        }
    }


    /**
     * Same bands and alerts as switchThemeByHR, but writes the small header text and colours only
     * the top layer, because the heart panel is hidden in map mode.
     */
    private void switchThemeByMap(int hr) {
        tvHR.setText(String.valueOf(hr));
        if (baseHr != 0) {
            int badHR = baseHr + 20;
            int goodHR = baseHr;
            if (hr > badHR) {//心率不正常
                topLayer.setBackgroundResource(R.color.hr_bad_color);
                btnStart.setImageResource(R.drawable.icon_pause_red);
                tvShowState.setText(getString(R.string.sport_state_3));


            } else if (hr > baseHr) {//心率正常
                topLayer.setBackgroundResource(R.color.hr_good_color);
                btnStart.setImageResource(R.drawable.icon_pause_yellow);
                tvShowState.setText(String.format(getString(R.string.sport_state_2), String.valueOf(baseHr)));
            } else {//心率偏慢
                //心率偏低
                topLayer.setBackgroundResource(R.color.hr_noraml_color);
                btnStart.setImageResource(R.drawable.icon_pause_green);
                tvShowState.setText(getString(R.string.sport_state_1));
            }


            if (hr > 0) {
                if (hr < baseHr - 10) {//心率提示,前十五分钟不提醒
                    if (isOpenLow){
                        if (sportDataManager.sportTime>60*15){
                            soundPlayUtil.playHeartSound(70,hr);

                        }
                    }
                }
                if (hr > baseHr + 5) {//心率提示
                    if (isOpenHigh){
                        soundPlayUtil.playHeartSound(69,hr);
                    }
                }
            }

        }
    }

    //更新公里数、速度
    private void setSportText(int currentPaceOneKm, float sportTotalDis) {
        // Pace is formatted by RunUtil from seconds per kilometre.
        String speed = RunUtil.INSTANCE.secondTime(currentPaceOneKm);
        tvSpeed.setText(speed);
        // A distance of zero or less leaves the previous distance text in place.
        if (sportTotalDis > 0) {
            // Converts metres to kilometres with two decimals, for example 1234.5 m gives 1.2345
            // before DataUtil rounds it.
            float disKmValue = DataUtil.getFloatValue(sportTotalDis / 1000f, 2);
            tvDis.setText(String.valueOf(disKmValue));
        }

    }

    /**
     * Only sets the flag; no button image changes here.
     */
    private void switchPlayBtn(boolean b) {
        inSporting = b;
    }

    private ScheduledExecutorService timer;

    /**
     * Ticks once per second after a one-second delay, on a pool thread. The counter and views
     * change only inside runOnUiThread, and only while inSporting is set, so pausing freezes run
     * time. onDestroy shuts the pool down.
     */
    private void statisticsTime() {
        // A single-thread scheduled pool; each tick only hands its work to the UI thread.
        timer = Executors.newScheduledThreadPool(1);
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Checked on the pool thread so a paused or closing activity posts nothing.
                if (inSporting && !RunAct.this.isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tvTime != null) {
                                sportDataManager.sportTime++;
                                tvTime.setText(RunUtil.INSTANCE.formatMiss(sportDataManager.sportTime));
                            }
                            // Uses the latest stored hr and cadence, which may be zero if no
                            // device data has arrived.
                            if (sportDataManager.sportTime % CALORIE_TIME == 0) {
                                String s = sportDataManager.calCalorie(hr,candence);
                                tvCal.setText(s);
                            }

                            // At every whole minute of active time, a flag is raised on the voice
                            // player.
                            if (sportDataManager.sportTime % 60 == 0) {
                                soundPlayUtil.playAudio60s = true;
                            }
                        }
                    });


                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Shows a full-screen dialog that only a completed slide gesture closes. The flag is set
     * before showing so repeat taps do nothing. The dismiss listener clears the flag again
     * whichever way the dialog closes.
     */
    private void showLockDialog() {//锁屏
        if (!isLockScreen) {
            isLockScreen = true;
            Dialog dialog = new Dialog(RunAct.this, R.style.LockDialogStyle);
            View inflate = LayoutInflater.from(RunAct.this).inflate(R.layout.v_lock_dialog, null);
            SlideUnlockView lockViewLayout = (SlideUnlockView) inflate.findViewById(R.id.lockView);
            lockViewLayout.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {
                @Override
                public void setUnLocked(boolean unlock) {
                    if (unlock) {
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
            dialog.setContentView(inflate);
            // The window attributes are edited in place before show so the dialog covers the whole
            // screen.
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.width = CommonUtil.getScreenWidth(RunAct.this);
            layoutParams.height = CommonUtil.getScreenHeight(RunAct.this);
            dialog.show();
        }
    }

    /**
     * Map mode hides the heart panel and shows the small heart-rate text with the map; the other
     * mode reverses this. Setting isShowMap makes calHR theme the matching views.
     */
    private void swithTopView(boolean isOpenMap) {
        isShowMap = isOpenMap;
        if (isOpenMap) {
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
     * Pauses at once, freezing the clock and cadence recording, and tells the voice player. A new
     * dialog is built on each call. The continue button resumes, and the dismiss listener also
     * resumes, so the run restarts however the dialog closes. Finishing the circular progress
     * control calls onFinish instead.
     */
    private void showStopDialog() {//停止
        switchPlayBtn(false);
        soundPlayUtil.stopSport();
        stopDialog = new Dialog(RunAct.this, R.style.LockDialogStyle);
        View contentView = LayoutInflater.from(RunAct.this).inflate(R.layout.v_stop_dialog, null);
        CircleProgressView cp = ((CircleProgressView) contentView.findViewById(R.id.runFinishBut2));
        cp.setOnFinishListener(this);
        contentView.findViewById(R.id.runFinishBut1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDialog.dismiss();
                switchPlayBtn(true);
                soundPlayUtil.continueSport();
            }
        });
        stopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                switchPlayBtn(true);
            }
        });
        contentView.findViewById(R.id.finishLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLockDialog();
            }
        });
        contentView.findViewById(R.id.finishGetPic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();

            }
        });
        stopDialog.setContentView(contentView);
        WindowManager.LayoutParams layoutParams = stopDialog.getWindow().getAttributes();
        layoutParams.width = CommonUtil.getScreenWidth(RunAct.this);
        layoutParams.height = CommonUtil.getScreenHeight(RunAct.this);
        // The dialog is shown only if the activity is not finishing and it is not already visible.
        if (!isFinishing() && null != stopDialog&&!stopDialog.isShowing())
            stopDialog.show();
    }

    private void takePhoto(){
        int w=ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int c=ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // If either permission is denied, only the request is made here,
        // with request code 0. The camera opens from here only when both are already granted.
        if (w == PackageManager.PERMISSION_DENIED ||c==PackageManager.PERMISSION_DENIED) {
            //没权限，请求权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_READ_AND_CAMERA);
        } else {
            //已经有权限,做正常操作
            choseHeadImageFromCameraCapture();

        }
    }
    /**
     * Routes header and control taps. The right header opens device pairing when nothing is
     * connected; otherwise it opens the ECG screen with the per-kilometre data. The control with
     * id iv_sound opens the camera.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layer:
                startActivity(new Intent(this, RunSetAct.class));
                break;
            case R.id.right_layer:
                if (!isConnectDevice)
                    startActivity(new Intent(this, BleDeviceActivity.class));
                else {
                    Intent intent = new Intent(this, RunEcgAct.class);
                    intent.putExtra("datas", sportDataManager.oneKmDatas);
                    startActivity(intent);
                }

                break;

            case R.id.runStartFL:
                showStopDialog();
                break;
            case R.id.iv_sound:
                takePhoto();
                break;
            case R.id.iv_lock:
                showLockDialog();
                break;
            case R.id.iv_shanghua:
                swithTopView(true);
                break;
            case R.id.hr_layer:
                swithTopView(false);
                break;
        }
    }


    private String mExtStorDir;

    /**
     * Creates a photo target in the storage directory, named by the current time in milliseconds,
     * and remembers its path for onActivityResult. On Android 7.0 and later a FileProvider content
     * URI is used; earlier versions get a file URI. Without an SD card nothing happens.
     */
    private void choseHeadImageFromCameraCapture() {
        String pathDir = mExtStorDir;
        if (ImageUtils.hasSdcard()) {
            File fdir = new File(pathDir);
            if (!fdir.exists()) {
                fdir.mkdirs();
            }
            File PHOTO_FILE = new File(pathDir, "" + System.currentTimeMillis());
            IMAGE_FILE_NAME = PHOTO_FILE.getAbsolutePath();
            /**
             * 调动系统的拍照功能
             */
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //适配于7.0以上
                imageUri = FileProvider.getUriForFile(this, "com.alberia.marathon.qtp", PHOTO_FILE);
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageUri = Uri.fromFile(PHOTO_FILE);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, CODE_CAMERA_REQUEST);
        }

    }

    /**
     * Request code that onActivityResult matches to attach the photo.
     */
    private static final int CODE_CAMERA_REQUEST = 1002;// 拍照
    /**
     * Path of the most recent camera target; it is overwritten on each capture.
     */
    private String IMAGE_FILE_NAME = "";

    /**
     * Request code passed with the camera and storage permission request.
     */
    private final int PERMISSION_READ_AND_CAMERA = 0x00;

    /**
     * The back key never leaves directly. While the lock dialog is up nothing is shown; otherwise
     * a confirm dialog appears. Confirming clears the shared sport data and finishes without
     * saving. Returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLockScreen) {//首先判断是否处于上锁状态
                return false;
            }
            DialogHelper.showHintDialog3(this, getString(R.string.run_exit), getString(R.string.cancel_label), getString(R.string.confirm_label),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            MPApp.curSportData = null;
                            finish();
                        }
                    }, null, R.color.main_theme_color
            );


            return true;
        }
        // Other keys are left unhandled here.
        return false;
    }

    /**
     * Called when the stop dialog's finish control completes. Indoor runs go through distance
     * calibration first; outdoor runs end directly.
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
     * Stores the stopped run globally. Runs whose time gives time/60 at least 3, meaning 180 or
     * more, open the save screen and close this one. Shorter runs get a prompt: one callback
     * discards the data and finishes, the other closes both dialogs and resumes. A null result
     * only shows a toast, and the stop dialog stays open.
     */
    private void endSport() {
        MPApp.curSportData = sportDataManager.stopSport();
        if (MPApp.curSportData != null) {
            if (MPApp.curSportData .time/60 >= 3) {
                startActivity(new Intent(RunAct.this, RunSaveAct.class));
                RunAct.this.finish();
            } else
                DialogHelper.showHintDialog2(this, getString(R.string.less_min), getString(R.string.cancel_label), getString(R.string.end_sport_label),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                MPApp.curSportData = null;
                                finish();
                            }
                        },
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                stopDialog.dismiss();
                                switchPlayBtn(true);
                            }
                        }, R.color.main_theme_color);
        } else {
            AppToastUtil.showShortToast(this, getString(R.string.sport_data_error));
        }
    }


    /**
     * Lets the user correct indoor distance with two wheels. The first lists whole kilometres from
     * curKm-10, clamped at 0, up to curKm+10. The second lists hundredths. With 3456 m, curKm is
     * 3, the first wheel lists 0 to 13 and preselects 3, and the fraction 0.456 is formatted to
     * two places and preselected by its text.
     */
    private void distanceAdjusting() {
        int curKm = (int) (sportDataManager.sportTotalDis / 1000f);
        final ArrayList<String> datas1 = new ArrayList<>();
        final ArrayList<String> datas2 = new ArrayList<>();
        int interval = 10;
        int curKmMin = curKm - interval;
        int curKmMax = curKm + interval;
        if (curKmMin < 0) {
            curKmMin = 0;
        }
        // These two loops together fill a contiguous range from curKmMin to curKmMax.
        for (int i = curKmMin; i <= curKm; i++) {
            datas1.add(String.valueOf(i));
        }
        for (int i = curKm + 1; i <= curKmMax; i++) {
            datas1.add(String.valueOf(i));
        }
        for (int i = 0; i <= 100; i++) {
            // Values below 10 get a leading zero, so ".05" means five hundredths and not one half.
            if (i < 10) datas2.add(".0" + i);
            else
                datas2.add("." + i);
        }
        DoublePicker picker = new DoublePicker(this, datas1, datas2);
        picker.setCanceledOnTouchOutside(false);
        picker.setTitleText(R.string.indoor_distance_calibration);
        int defPos1 = datas1.indexOf(String.valueOf(curKm));
        // The remainder in metres below the whole kilometre, for example 3456 - 3000 = 456.
        double subPoint = sportDataManager.sportTotalDis - curKm * 1000;
        String subPointStr = RunUtil.INSTANCE.formatNumber((float) (subPoint / 1000), 2);
        // Keeps only the part from the decimal point onward, to match the ".NN" entries in datas2.
        subPointStr = subPointStr.substring(subPointStr.indexOf("."), subPointStr.length());
        int defPos2 = datas2.indexOf(subPointStr);
        picker.setSelectedIndex(defPos1, defPos2);
        picker.setCycleDisable(false);
        picker.setSecondLabel("", "km" + "\t\t");
        picker.setOnPickListener(new DoublePicker.OnPickListener() {
            @Override
            public void onPicked(int selectedFirstIndex, int selectedSecondIndex) {
                // Joins the two wheel texts, for example "3" and ".46" give "3.46", which becomes
                // 3460 m before the run ends.
                String data = datas1.get(selectedFirstIndex) + datas2.get(selectedSecondIndex);
                sportDataManager.sportTotalDis = CommonDataUtil.parseFloatValue(data) * 1000f;
                endSport();
            }
        });
        picker.show();

    }

    /**
     * A cancelled result is ignored for every request code. A camera result adds the photo path to
     * the run only if the file exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == CODE_CAMERA_REQUEST) {
            if (ImageUtils.hasSdcard()) {
                if (new File(IMAGE_FILE_NAME).exists()) {
                    sportDataManager.imageFilePathList.add(IMAGE_FILE_NAME);
                }
            } else {
                Toast.makeText(getApplication(), getString(R.string.user_nocard_tips), Toast.LENGTH_LONG).show();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}
