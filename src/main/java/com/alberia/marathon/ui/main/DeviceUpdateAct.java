/*
 * Walks a connected wearable through a firmware update. Intent extras decide whether the update
 * button is enabled and whether the back button is hidden. Pressing update works only while the
 * shared BLE status reports a connection and a MAC; it checks the battery and the package URL,
 * then downloads the zip to external storage. When the download finishes, a command is written to
 * the device, the phone scans for an update-mode advertiser, and the DFU service is started with
 * the zip. Download and DFU callbacks drive the progress bar, and the attempt ends in
 * updateSuccess or updateFail, which swap the layouts back and turn the button into a close
 * action.
 */
package com.alberia.marathon.ui.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.service.DfuService;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.RunUtil;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.filedownload.FileDownloadUtil;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceUpdateAct extends BaseAct implements View.OnClickListener, FileDownloadUtil.OnDownloadListener {

    private final String TAG = "DeviceUpdateAct";

    private TextView tvUpdate;
    private TextView tvTipsTitle, tvTipsContent, tvMsg1, tvMsg2;
    private View layout1, layout2;
    /**
     * Version string from the intent, shown in the upgrade label and written onto the cached
     * device as its software version after a successful update.
     */
    private String newFirmware;
    private String remark;
    /**
     * qiangzhi hides the back button on entry and again when the update starts; isNeedUpdate alone
     * decides whether the update button starts out enabled.
     */
    private boolean qiangzhi, isNeedUpdate;

    private View backBtn;
    /**
     * Set by the scan callback on the first matching advertisement so later scan results cannot
     * start a second DFU session; cleared on DFU completion, abort or error.
     */
    private boolean isConnecting = false;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept so onDestroy can stop a scan that is still running; it stays null until startScan runs,
     * and mBluetoothAdapter is assigned in the same step.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private TextView deviceUpdateProgressTv;
    private ProgressBar deviceUpdateProgressPb;

    /**
     * Remote package location from the intent; update() refuses to start when it is empty.
     */
    private String newFirmwarePath;


    private FileDownloadUtil fileDownloadUtil;
    /**
     * Local zip path chosen just before the download starts and read later by the scan callback as
     * the file handed to DFU.
     */
    private String mLocalSavePath;


    //下载流程 -> 下载 -> 通知手表 -> 搜索 -> 连接 -> 开始更新 -> 监听进度 -> 更新成功或失败

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_device_update);
        initView();
        initData();
    }

    private void initView() {
        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);

        tvMsg1 = (TextView) findViewById(R.id.tv_msg_1);
        tvMsg2 = (TextView) findViewById(R.id.tv_msg_2);
        deviceUpdateProgressPb = (ProgressBar) findViewById(R.id.pb_record);
        deviceUpdateProgressTv = (TextView) findViewById(R.id.pb_text);

        tvTipsTitle = (TextView) findViewById(R.id.tv_tips_title);
        tvTipsContent = (TextView) findViewById(R.id.tv_tips_content);

        backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);

        tvUpdate = (TextView) findViewById(R.id.tv_release);
        tvUpdate.setOnClickListener(this);
    }


    private void initData() {
        // Each registration here is paired with an unregister call in onDestroy, and setDfuService
        // must run before startUpload, which throws when no service class is set.
        EventBus.getDefault().register(this);
        setDfuService(DfuService.class);
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        fileDownloadUtil = new FileDownloadUtil(this);
        isNeedUpdate = getIntent().getBooleanExtra("isNeedUpdate", false);
        qiangzhi = getIntent().getBooleanExtra("qiangzhi", false);
        newFirmware = getIntent().getStringExtra("newFirmware");
        newFirmwarePath = getIntent().getStringExtra("newFirmwarePath");
        remark = getIntent().getStringExtra("remark");// 升级描述

        if (!TextUtils.isEmpty(remark))
            tvTipsContent.setText(remark);

        // With no update pending, the button is disabled and greyed, and only the first message
        // line is shown.
        tvUpdate.setEnabled(isNeedUpdate);
        if (!isNeedUpdate) {
            tvUpdate.setBackgroundResource(R.drawable.main_btn_gray);
            tvMsg1.setText(getString(R.string.update_label_3));
            tvMsg2.setVisibility(View.GONE);
        } else {
            tvMsg1.setText(String.format(getString(R.string.update_label_7), newFirmware));
        }

        if (qiangzhi)
            backBtn.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.tv_release:
                // Both the shared connected flag and a non-empty current MAC are required;
                // otherwise only a toast is shown and nothing else changes.
                if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC))
                    update();
                else
                    AppToastUtil.showShortToast(this, getString(R.string.unconnected));
                break;
        }
    }




    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent msgEvent) {
        switch (msgEvent.messageType) {
            case msgType_Connect:
                // 1 表示已连接
                if (msgEvent.singleValue == StatusConstants.CONNECT_TYPE_CONNECTED) {
                    AppToastUtil.showShortToast(this, getString(R.string.connected));
                }
                break;
        }
    }

    /*
   * ******************************************************************进入升级
   * */
    private void update() {
        // The battery value must be at least 20 to proceed, so 19 stops here while 20 passes.
        if (StatusConstants.CUR_BATTERY_VALUE < 20)//保护机制，低于20%，不升级
        {
            AppToastUtil.showShortToast(this, getString(R.string.ble_device_energy));
            return;
        }

        if (TextUtils.isEmpty(newFirmwarePath)) {
            AppToastUtil.showShortToast(this, getString(R.string.updated_tips4));
            return;
        }

        if (qiangzhi) {
            backBtn.setVisibility(View.GONE);
        }

        // The button is disabled before the download starts so another tap cannot queue a second
        // download, and layout2 with the progress views replaces layout1.
        tvUpdate.setText(getString(R.string.update_label_10));
        tvUpdate.setEnabled(false);
        tvUpdate.setBackgroundResource(R.drawable.main_btn_gray);
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.VISIBLE);

        downLoadAppAndShowProgressNotify(newFirmwarePath);// 下载升级文件 和 升级中 和 升级结果
    }


    /**
     * 下载固件升级包，并在进度条上显示下载进度
     */

    private void downLoadAppAndShowProgressNotify(String imageUrl) {


        // 在外部存储下建立 /amsu/firmware_update/ 文件夹,作为下载路径
        // 文件下载后以当前时间毫秒数.zip 命名

        String mApkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/amsu/firmware_update/";

        // Naming the file by current milliseconds gives each attempt a fresh file, such as
        // <millis>.zip, so an earlier download is not reused.
        String mApkName = System.currentTimeMillis() + ".zip";

        mLocalSavePath = mApkPath + mApkName;

        // When splitFilePath returns null, no download starts and no result screen is shown.
        String downloadPath = RunUtil.INSTANCE.splitFilePath(imageUrl);
        if (downloadPath != null) {
            if (!RunUtil.INSTANCE.isNetworkConnected(this)) {
                AppToastUtil.showShortToast(this, getString(R.string.network_error));
                updateFail();
                return;
            }
            // This activity is the listener; its download callbacks post their work with
            // runOnUiThread before touching views.
            fileDownloadUtil.fileDownloadFile(downloadPath, mApkPath, mApkName, this);
        }
    }

    /*
    * ******************************************************************下载
    * */

    @Override
    public void onDownloadSuccess() {
        // 下载成功，开始蓝牙升级
        // 下载后的路径 mLocalSavePath
        runOnUiThread(new Runnable() {
            // sendUploadOrder runs on the UI thread, which is also where the scan is started.
            @Override
            public void run() {
                sendUploadOrder();
            }
        });
    }


    @Override
    public void onDownloadProgress(final long process, final long current, final long total) {// 回调进度条
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The bar tracks raw byte counts while the label shows the percent from the
                    // callback, e.g. total 2000000, current 500000 and process 25 give a bar one
                    // quarter full and "25%".
                    deviceUpdateProgressPb.setMax((int) total);
                    deviceUpdateProgressPb.setProgress((int) current);
                    deviceUpdateProgressTv.setText(process + "%");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDownloadFailure() {// 下载失败
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFail();
            }
        });
    }

    /*
    * ******************************************************************DFU升级
    * */

    /**
     * OTA开始
     * 步骤1：下发命令
     */
    private void sendUploadOrder() {
        // A null cached device means the connection was lost while the package downloaded.
        BleDevice dev = BleMainProxy.BLE_CUR_CONNECT;
        if (dev == null) {// 下载期间设备已断开
            updateFail();
            return;
        }
        String cmd = "4231";
        // The command goes to the device's write characteristic first; scanning starts only after
        // a 500 ms pause of the calling thread.
        BleServiceProxy.getInstance().send(dev.getMac(), BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, cmd, false);
        SystemClock.sleep(500);
        startScan();
    }

    /**
     * 步骤2：扫描手表
     */

    private void startScan() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Advertisers without a name are skipped; a name starting with "OTA_" or "AMSU_DFU_E" is
        // the target, and its address is passed to startUpload together with the downloaded zip
        // path.
        mBluetoothAdapter.startLeScan(mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                String name = device.getName();
                if (null != name && (name.startsWith("OTA_") || name.startsWith("AMSU_DFU_E"))) {
                    // Scan results can keep arriving after stopLeScan, so the flag check keeps the
                    // upload to the first match.
                    if (isConnecting) {
                        return;
                    }
                    isConnecting = true;
                    mBluetoothAdapter.stopLeScan(this);
                    String mac = device.getAddress();
                    startUpload(mac, mLocalSavePath);
                }
            }
        });
    }


    /**
     * Registered in initData and removed in onDestroy; besides logging, it updates the progress
     * views and routes completion, abort and error to the result screens.
     */
    private DfuProgressListener mDfuProgressListener = new DfuProgressListener() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuProcessStarting");
            // The shared in-update flag is set here and cleared by completed, aborted and error,
            // and the bar's max switches from file bytes to 100 because DFU reports percent.
            StatusConstants.BLE_IN_UPDATE = true;
            deviceUpdateProgressPb.setMax(100);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuProcessStarted");

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtil.i(TAG, "升级onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtil.i(TAG, "升级onProgressChanged" + percent);
            // Percent runs 0 to 100 against the max of 100 set when the process starts.
            deviceUpdateProgressPb.setProgress(percent);
            deviceUpdateProgressTv.setText(percent + "%");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtil.i(TAG, "升级onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceDisconnected");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {// 升级成功
            LogUtil.i(TAG, "升级onDfuCompleted");
            StatusConstants.BLE_IN_UPDATE = false;
            isConnecting = false;
            updateSuccess();

        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // dfu is aborted
            LogUtil.i(TAG, "升级onDfuAborted");
            StatusConstants.BLE_IN_UPDATE = false;
            updateFail();
            isConnecting = false;
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            LogUtil.i(TAG, "升级onError errorType:" + errorType + "message:" + message);
            StatusConstants.BLE_IN_UPDATE = false;
            updateFail();
            isConnecting = false;
        }
    };


    /**
     * Shows the failure texts on layout1 and replaces the button's listener, so from now on the
     * button only closes the screen instead of reaching the activity's onClick.
     */
    private void updateFail() {
        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);

        tvMsg1.setText(getString(R.string.updated_tips6));
        tvMsg2.setVisibility(View.GONE);

        tvTipsTitle.setText(getString(R.string.update_label_6));
        tvTipsContent.setText(getString(R.string.update_label_5));

        tvUpdate.setText(getString(R.string.confirm_label));
        tvUpdate.setEnabled(true);
        tvUpdate.setBackgroundResource(R.drawable.main_btn_bg);
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Records the new version on the cached device when one is still connected, then shows the
     * success texts; confirming returns result code 1 with an empty intent to the caller.
     */
    private void updateSuccess() {
        if (BleMainProxy.BLE_CUR_CONNECT != null)
            BleMainProxy.BLE_CUR_CONNECT.setSoftWareVersion(newFirmware);

        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);

        tvMsg1.setText(getString(R.string.update_label_3));
        tvMsg2.setVisibility(View.GONE);

        tvTipsTitle.setText(getString(R.string.update_label_2));
        tvTipsContent.setText(getString(R.string.update_label_9));

        tvUpdate.setText(getString(R.string.confirm_label));
        tvUpdate.setEnabled(true);
        tvUpdate.setBackgroundResource(R.drawable.main_btn_bg);
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1, new Intent());
                finish();
            }
        });
    }

    /**
     * DFU service class passed to the initiator; initData sets it to DfuService.
     */
    private Class<? extends DfuBaseService> service;

    public void setDfuService(
            Class<? extends DfuBaseService> dfuService) {
        this.service = dfuService;
    }

    /**
     * 步骤3：升级
     *
     * @param mac
     * @param filePath
     */
    private void startUpload(String mac, String filePath) {
        // A missing service class is a setup error and throws instead of showing a toast.
        if (service == null) {
            throw new NullPointerException("DfuBaseService 不能为空");
        }
        // An empty address or zip path shows a toast, and the update screen is left as it is.
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(filePath)) {
            AppToastUtil.showShortToast(this, getString(R.string.package_does_not_exist));
            return;
        }
        try {
            // Notifications are disabled and the zip is given by file path; an exception from
            // start is only printed.
            DfuServiceInitiator starter = new DfuServiceInitiator(mac).setDisableNotification(true).setZip(filePath);
            starter.start(this, service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A non-null callback means startScan ran and set the adapter, so stopping the scan here
        // is possible.
        if (mLeScanCallback != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        EventBus.getDefault().unregister(this);
    }
}
