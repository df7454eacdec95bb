/*
 * Plots live ECG samples from the BLE service and shows the heart rate carried by EventBus events.
 * Samples arrive through a filtered-data listener set on BleServiceProxy in onCreate, and they are
 * drawn only while isPause is false. That flag is cleared in onResume and set in onPause.
 * Connection events also flip it, so a disconnect stops drawing and a reconnect resumes it. The
 * EventBus registration made in onCreate is undone in onDestroy.
 */
package com.alberia.marathon.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.view.EcgView;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RealEcgAct extends BaseAct {

    private final String TAG = "RealEcgAct";

    private TextView tvHeartRate;
    private EcgView ecgView;
    /**
     * Starts true, so no sample is drawn before the first onResume.
     */
    private boolean isPause = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_real_ecg2);


        tvHeartRate = (TextView) findViewById(R.id.tv_hr);
        ecgView = (EcgView) findViewById(R.id.ecgView);
        ecgView.setEcgType(150, BleConstants.EXCEPTION_V6_GAINK);
        // This registration is paired with the unregister in onDestroy, so events stop reaching
        // the activity once it is destroyed.
        EventBus.getDefault().register(this);
        // The listener receives ECG arrays after filtering and hands them to updateEcgData.
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(afterFilterbleDataChangeListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "into onResume");
        isPause = false;

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "into onPause");
        isPause = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    private void updateEcgData(int[] ecgData){
        // Samples that arrive while finishing, paused or disconnected are dropped, not queued.
        if (!isFinishing() && !isPause){
            ecgView.addEcgOnGroupData(ecgData);
        }
    }

    /**
     * MAIN thread mode lets both handlers below touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        switch (event.messageType) {
            case msgType_Connect:
                deviceDisconnect(event.singleValue);
                break;
            case msgType_Synthesize:
                updateSynthesizeData(event.Synthesize);
                break;
            default:
                break;
        }
    }

    /**
     * 手环数据的更新
     *
     */
    private void updateSynthesizeData(SynthesizeEntity synEntity) {
        if (synEntity != null) {
            tvHeartRate.setText(String.valueOf(synEntity.hr));
        }
    }

    /**
     * 设备连接状态发生改变
     * 0 = disconnected, 1 = connected
     */
    private void deviceDisconnect(int status) {
        try {
            if (status == StatusConstants.CONNECT_TYPE_DISCONNECTED) {
                // On disconnect, the heart rate shows the null-value placeholder and drawing stops
                // until a connected event arrives.
                tvHeartRate.setText(getString(R.string.null_value));
                isPause = true;
            } else if (status == StatusConstants.CONNECT_TYPE_CONNECTED) {
                isPause = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BleServiceProxy.BleDataChangeListener afterFilterbleDataChangeListener = new BleServiceProxy.BleDataChangeListener() {

        @Override
        public void onBleDataChange(int[] ecgData) {

            updateEcgData(ecgData);
        }


    };


}
