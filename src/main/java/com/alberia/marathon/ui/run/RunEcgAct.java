/*
 * Shows a live ECG trace and the current heart rate during a run, above a list of per-second
 * measurements handed in by the caller. Filtered ECG samples come from a listener that is set on
 * BleServiceProxy in onResume and cleared in onPause and onDestroy. Heart-rate and connection
 * changes come as EventBus MessageEvents on the main thread. The lifecycle callbacks and the
 * connect handler share the isPause flag, and updateEcgData drops samples while it is set.
 */
package com.alberia.marathon.ui.run;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.adapter.RealEcgAdapter;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.view.EcgView;
import com.alberia.marathon.view.TopbarView;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 运动心电界面
 */

public class RunEcgAct  extends BaseAct {

    private  final String TAG="RunEcgAct";
    private TextView tvHeart; //心率
    private ListView lvData; //测量数据
    //界面展示数据
    private List<ArrayList<String>> datas;
    //数据加载适配器
    private RealEcgAdapter adapter;
    private EcgView ecgView;//心电界面
    /**
     * Starts true so nothing is drawn before onResume; resume or reconnect clear it, and pause or
     * disconnect set it.
     */
    private boolean isPause = true;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_real_ecg);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        ecgView = (EcgView) findViewById(R.id.ecgView);
        ecgView.setEcgType(150, BleConstants.EXCEPTION_V6_GAINK);
        tvHeart = (TextView) findViewById(R.id.tv_hr);
        lvData = (ListView) findViewById(R.id.lv_data);
        // Runs after the views are bound because it fills lvData and registers for events that
        // write into tvHeart.
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData, so EventBus stops delivering to this finished
        // screen.
        EventBus.getDefault().unregister(this);
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(null);
    }

    private void initData() {
        EventBus.getDefault().register(this);
        // The caller must supply a serializable "datas" extra whose rows each start with a numeric
        // counter; parseFloat below throws on a non-numeric first column.
        datas =(List<ArrayList<String>>)getIntent().getSerializableExtra("datas");
        if (datas.size() >= 1) {
            //获取整秒数据
            List<ArrayList<String>> realData = new ArrayList<>();
            for (ArrayList<String> data : datas) {
                float counter = Float.parseFloat(data.get(0));
                // Keeps only rows whose counter is a positive multiple of 1000, e.g. 1000 and 2000
                // are kept while 0 and 1500 are dropped.
                if (counter > 0 && (counter % 1000) == 0) {
                    realData.add(data);
                }
            }
            // If no row qualifies, no adapter is set and the list stays empty.
            if (realData.size() > 0) {
                adapter = new RealEcgAdapter(this, realData);
                lvData.setAdapter(adapter);
            }
        }
    }


    /**
     * BleServiceProxy calls this with each batch of filtered ECG samples, but only while it is
     * installed between onResume and onPause.
     */
    private BleServiceProxy.BleDataChangeListener afterFilterbleDataChangeListener = new BleServiceProxy.BleDataChangeListener() {
        @Override
        public void onBleDataChange(int[] ecgData) {
            // 更新心电数据
            updateEcgData(ecgData);

        }

    };

    /**
     * 刷新心电数据
     */
    private void updateEcgData(int[] data) {
        // Also skips once finish() has been called, so a late batch is not drawn on a closing
        // screen.
        if(isFinishing()||isPause)
            return;
        ecgView.addEcgOnGroupData(data);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG,"into onPause");
        isPause=true;
        // Detaching the listener stops delivery while in the background; isPause also drops any
        // batch already under way.
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG,"into onResume");
        isPause=false;
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(afterFilterbleDataChangeListener);
    }

    /**
     * Main-thread delivery lets the handlers below touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.messageType) {
            case msgType_Synthesize:
                updateSynthesizeData(messageEvent.Synthesize);
                break;
            case msgType_Connect:
                deviceDisconnect(messageEvent.singleValue);
                break;
            default:
                break;
        }
    }


    /**
     * 更新心率
     */
    private void updateSynthesizeData(SynthesizeEntity synthesize) {
        if (synthesize == null)return;
        tvHeart.setText(String.valueOf(synthesize.hr));
    }

    /**
     * 设备断开/链接回调
     */
    private void deviceDisconnect(int single) {
        try {
            // 0 shows the placeholder heart rate and stops drawing, and 1 resumes drawing; other
            // values change nothing. A reconnect while paused clears the flag, but no samples
            // arrive because onPause has removed the listener.
            if (0 == single) {
                tvHeart.setText(getString(R.string.null_value));
                isPause=true;
            } else if (1 == single) {
                isPause=false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
