/*
 * Shows a run report screen that replays a recorded ECG and summarizes heart-rate data passed in
 * as intent extras. onCreate calls initView, which wires the widgets and an EcgParseManager
 * callback, and then initData, which decodes JSON extras into the list adapter, the recovery line
 * chart and the heart-rate zone bars, and parses the ECG file on a ParseEcgAsync task. When
 * parsing completes, the callback sizes the seek bar in seconds and starts a one-second tick chain
 * on the handler. The toggle button, the seek bar and the handler all read and change isPause and
 * sportTime, which keep the time text, seek bar and drawing position in step.
 */
package com.alberia.marathon.ui.run;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.adapter.RealEcgAdapter;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.DateUtil;
import com.alberia.marathon.utils.EcgParseManager;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.EcgNewView;
import com.alberia.marathon.view.HorizontalCylinder;
import com.alberia.marathon.view.LinearChart;
import com.alberia.marathon.view.TopbarView;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class RunReportEcgAct extends BaseAct {

    private TextView label1;

    private EcgNewView pv_ecg_path;
    private ImageView iv_ecg_toggle;
    private SeekBar sb_ecg_progress;
    private TextView tv_ecg_protime;

    private ListView lvData;
    private RealEcgAdapter adapter;

    private EcgParseManager ecgParseManager;

    /**
     * Whole seconds of ECG, from sample count divided by BleConstants.oneSecondFrame; the integer
     * division drops any partial last second.
     */
    private int mAllTimeAtSecond = 0; // 总时间
    /**
     * Seconds, in the same unit as seek bar progress; the handler increments it and setPercent
     * overwrites it.
     */
    private int sportTime = 0; // 当前播放时间
    private String mAllTimeString;
    /**
     * Starts false, so the tick sent when parsing completes advances playback at once without a
     * button press.
     */
    private boolean isPause = false;

    /**
     * 是不是本地文件，true是离线文件，false是在线文件
     */
    private boolean isLocal;
    private LinearChart huifuLine;

    private TextView tvHeart1, tvHeart2, tvHeart3, tvHeart4, tvHeart5;
    private TextView intervalProgressTv1, intervalProgressTv2, intervalProgressTv3, intervalProgressTv4, intervalProgressTv5;
    private HorizontalCylinder mHorizontalCylinder1, mHorizontalCylinder2, mHorizontalCylinder3, mHorizontalCylinder4, mHorizontalCylinder5;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_report_ecg);

        // initView must run first, because initData uses the views and starts the parse task that
        // calls the ecgParseManager created in initView.
        initView();
        initData();

    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);

        label1 = findViewById(R.id.label1);

        pv_ecg_path = findViewById(R.id.pv_ecg_path);

        lvData = findViewById(R.id.lv_data);

        iv_ecg_toggle = findViewById(R.id.iv_ecg_toggle);
        iv_ecg_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawECG();
            }
        });

        // seekbar
        sb_ecg_progress = findViewById(R.id.sb_ecg_progress);
        sb_ecg_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in seconds because the max is set to mAllTimeAtSecond. The jump
                // applies only when the thumb is released. The time text catches up on the next
                // tick, which counts on from the new sportTime.
                int progress = seekBar.getProgress();
                setPercent(progress);
            }
        });

        tv_ecg_protime = findViewById(R.id.tv_ecg_protime);

        // ecg pase manager
        ecgParseManager = new EcgParseManager(this, new EcgParseManager.ParseCallback() {
            @Override
            public void readEcgComplete(List<Integer> datas) {
                RunReportEcgAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDialogUtils.closeDialog();
                        int dataSize = datas.size();
                        // Starts the tick chain immediately, so the first tick moves sportTime
                        // from 0 to 1 at once, then every 1000 ms after that.
                        handler.sendEmptyMessage(1);
                        pv_ecg_path.drawOfflineEcg(datas);

                        try {
                            // If fewer samples than one second's frames arrive, time is 0 and the
                            // seek bar max is 0; the first tick then finds 1 >= 0, rewinds and
                            // pauses.
                            int time = dataSize / BleConstants.oneSecondFrame;
                            mAllTimeAtSecond = time;
                            mAllTimeString = DateUtil.secToTime(time);
                            String startTime = "0'0";
                            tv_ecg_protime.setText(startTime + "/" + mAllTimeString);
                            sb_ecg_progress.setMax(mAllTimeAtSecond);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void ecgReadFailed() {
                RunReportEcgAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDialogUtils.closeDialog();
                    }
                });
            }
        });

        huifuLine = findViewById(R.id.lc_huifu);

        tvHeart1 = findViewById(R.id.tv_1);
        tvHeart2 = findViewById(R.id.tv_2);
        tvHeart3 = findViewById(R.id.tv_3);
        tvHeart4 = findViewById(R.id.tv_4);
        tvHeart5 = findViewById(R.id.tv_5);

        intervalProgressTv1 = findViewById(R.id.intervalProgressTv1);
        intervalProgressTv2 = findViewById(R.id.intervalProgressTv2);
        intervalProgressTv3 = findViewById(R.id.intervalProgressTv3);
        intervalProgressTv4 = findViewById(R.id.intervalProgressTv4);
        intervalProgressTv5 = findViewById(R.id.intervalProgressTv5);

        mHorizontalCylinder1 = findViewById(R.id.mHorizontalCylinder1);
        mHorizontalCylinder2 = findViewById(R.id.mHorizontalCylinder2);
        mHorizontalCylinder3 = findViewById(R.id.mHorizontalCylinder3);
        mHorizontalCylinder4 = findViewById(R.id.mHorizontalCylinder4);
        mHorizontalCylinder5 = findViewById(R.id.mHorizontalCylinder5);
    }

    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);
        pv_ecg_path.setEcgType(150, BleConstants.EXCEPTION_V6_GAINK);
        isLocal = getIntent().getBooleanExtra("isLocal", false);

        // 构造数据列表
        String s = getIntent().getStringExtra("datas");
        ArrayList<ArrayList<String>> datas = new ArrayList<>();
        if (!TextUtils.isEmpty(s)) {
            List<ArrayList<String>> list = new Gson().fromJson(s, new TypeToken<List<ArrayList<String>>>() {
            }.getType());
            if (list != null) {
                datas.addAll(list);
            }
        }
        adapter = new RealEcgAdapter(this, datas);
        lvData.setAdapter(adapter);

        // ecg
        String ecFilePath = getIntent().getStringExtra("ec");
        if (!TextUtils.isEmpty(ecFilePath)) {
            // The dialog is closed by either parse callback. The pause icon is shown because
            // playback starts by itself once parsing completes. Without a file path, no ticks ever
            // start.
            loadDialogUtils.startLoading(getString(R.string.loading_parse_msg));
            iv_ecg_toggle.setImageResource(R.drawable.suspend_icon);
            new ParseEcgAsync().execute(ecFilePath);
        }

        //回复数据，Heartbeat
        String huifu = getIntent().getStringExtra("huifu");
        ArrayList<Integer> intDatas = new ArrayList<>();
        if (!TextUtils.isEmpty(huifu)) {
            List<Integer> list = new Gson().fromJson(huifu, new TypeToken<List<Integer>>() {
            }.getType());
            if (list != null) {
                intDatas.addAll(list);
            }
        }
        huifuLine.addData(intDatas);

        String hrData = getIntent().getStringExtra("hr");
        loadHRData(hrData);

        // Only the presence of the extra is checked, not its value.
        if (getIntent().hasExtra("isJX")) {
            label1.setText(getString(R.string.main_2_0_interval_training_run_v3));
            adapter.setJX(true);
        }
    }

    private void loadHRData(String hrData) {
        ArrayList<Integer> hrDatas = new ArrayList<>();
        if (!TextUtils.isEmpty(hrData)) {
            List<Integer> list = new Gson().fromJson(hrData, new TypeToken<List<Integer>>() {
            }.getType());
            if (list != null) {
                hrDatas.addAll(list);
            }
        }

        if (hrDatas.size() > 0) {
            List<Integer> list = RunUtil.INSTANCE.filtrationZero(hrDatas);
            UserInfoEntity user = UserUtil.getUser();
            // Age 30 is used when no user is stored, giving a maximum heart rate of 220 - 30 =
            // 190.
            int age = 30;
            if (null != user) {
                age = user.age;
            }
            // With a maximum of 190, the thresholds come to roughly 114, 133, 152 and 171 beats
            // per minute.
            float maxHeartRate = 220 - age;
            float threshold1 = maxHeartRate * 0.6F;
            float threshold2 = maxHeartRate * 0.7F;
            float threshold3 = maxHeartRate * 0.8F;
            float threshold4 = maxHeartRate * 0.9F;
            int count1 = 0;
            int count2 = 0;
            int count3 = 0;
            int count4 = 0;
            // Each reading falls in the first band it is below. Readings at or above threshold4
            // match no counter and are counted in zone 5 only through the remainder computed
            // below.
            for (int hr : list) {
                if (hr < threshold1) {
                    count1++;
                } else if (hr < threshold2) {
                    count2++;
                } else if (hr < threshold3) {
                    count3++;
                } else if (hr < threshold4) {
                    count4++;
                }
            }

            tvHeart1.setText(String.format(getString(R.string.real_time_ecg_t_1), String.valueOf((int) threshold1)));
            tvHeart2.setText(String.format(getString(R.string.real_time_ecg_t_2), String.valueOf((int) threshold1), String.valueOf((int) threshold2)));
            tvHeart3.setText(String.format(getString(R.string.real_time_ecg_t_3), String.valueOf((int) (threshold2 + 1)), String.valueOf((int) threshold3)));
            tvHeart4.setText(String.format(getString(R.string.real_time_ecg_t_4), String.valueOf((int) (threshold3 + 1)), String.valueOf((int) threshold4)));
            tvHeart5.setText(String.format(getString(R.string.real_time_ecg_t_5), String.valueOf((int) threshold4)));


            float all = list.size();
            // The count is multiplied by 100 as an int before the float division, then truncated.
            // Example: three readings, one each in zones 1 to 3, give 33, 33, 33 and 0, so zone 5
            // receives 1. If the list is empty, 0 / 0f is NaN, which casts to 0, so zone 5 shows
            // 100%.
            int int1 = (int) (100 * count1 / all);
            int int2 = (int) (100 * count2 / all);
            int int3 = (int) (100 * count3 / all);
            int int4 = (int) (100 * count4 / all);
            // Zone 5 takes whatever the first four leave, so the five percentages always add up to
            // 100.
            int int5 = 100 - int4 - int3 - int2 - int1;

            intervalProgressTv1.setText(int1 + "%");
            intervalProgressTv2.setText(int2 + "%");
            intervalProgressTv3.setText(int3 + "%");
            intervalProgressTv4.setText(int4 + "%");
            intervalProgressTv5.setText(int5 + "%");

            mHorizontalCylinder1.setIndex(int1);
            mHorizontalCylinder2.setIndex(int2);
            mHorizontalCylinder3.setIndex(int3);
            mHorizontalCylinder4.setIndex(int4);
            mHorizontalCylinder5.setIndex(int5);
        }
    }

    /**
     * 开始或者停止绘制心电图图
     */
    private void toggleDrawECG() {
        // Pausing only sets the flag. A tick already queued fires once more, sees isPause and does
        // not reschedule, so the chain ends there.
        if (!isPause) {
            isPause = true;
            iv_ecg_toggle.setImageResource(R.drawable.play_icon);
            pv_ecg_path.pauseDraw();
        } else {
            isPause = false;
            iv_ecg_toggle.setImageResource(R.drawable.suspend_icon);
            // This holds when the seek bar was released at its maximum while paused; playback then
            // rewinds to the start before resuming.
            if (sportTime == mAllTimeAtSecond) {
                setPercent(0);
                sb_ecg_progress.setProgress(sportTime);
            }
            pv_ecg_path.startDraw();
            // This starts a new one-second tick chain, after dropping a tick still queued from before
            // the pause; the handler keeps rescheduling itself only while isPause is false.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * 设置播放的位置
     *
     * @param progress 秒
     */
    private void setPercent(int progress) {
        this.sportTime = progress;
        // Converts seconds to a sample index in the parsed data. Example: seeking to 10 s sets the
        // draw index to 10 * oneSecondFrame.
        int sportIndex = progress * BleConstants.oneSecondFrame;
        pv_ecg_path.setDrawIndex(sportIndex);
    }

    /**
     * 解析ECG数据
     */
    @SuppressLint("StaticFieldLeak")
    class ParseEcgAsync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // The parsed data reaches the activity through ParseCallback rather than the task's
            // return value, which is why null is returned and there is no onPostExecute.
            if (isLocal) {
                ecgParseManager.parseRealEcgReplayFile(strings[0]);
            } else {
                ecgParseManager.parseReplayEcg(strings[0]);
            }
            return null;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isPause) {
                // 显示时间
                sportTime++;
                String sportTimeString = DateUtil.secToTime(sportTime);
                tv_ecg_protime.setText(sportTimeString + "/" + mAllTimeString);
                sb_ecg_progress.setProgress(sportTime);
                // At the end, setPercent(0) rewinds both the drawing and sportTime, so the seek
                // bar jumps back to 0 while the time text still shows the final second.
                if (sportTime >= mAllTimeAtSecond) {
                    setPercent(0);
                    sb_ecg_progress.setProgress(sportTime);
                    isPause = true;
                    iv_ecg_toggle.setImageResource(R.drawable.play_icon);
                    pv_ecg_path.pauseDraw();
                }

                // Still posted after the end-of-data pause; that last tick sees isPause set and
                // ends the chain without rescheduling.
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops file reading and drawing and removes queued ticks, so no tick updates views after
        // the activity is destroyed.
        if (ecgParseManager != null) {
            ecgParseManager.closeReadFile();
        }
        if (pv_ecg_path != null) {
            pv_ecg_path.pauseDraw();
        }

        if (handler != null && handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }
}
