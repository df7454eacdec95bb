/*
 * Screen that shows the connected BLE device's battery, name, hardware and software versions, and
 * lets the user query device details, unbind the device or start a firmware upgrade. Values are
 * read from static state in BleMainProxy and StatusConstants, then refreshed by EventBus events
 * posted on the main thread. On each resume a version query goes to the server; its answer is
 * compared with the device's software version, which decides whether the "new" marker shows and
 * what the upgrade screen receives. Commands sent through DeviceCmdUtil are answered later as
 * events handled in onMessageEvent.
 */
package com.alberia.marathon.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfoActivity extends BaseAct implements View.OnClickListener {

    TextView tvDeviceElectric;
    TextView tvDeviceDevicename;
    TextView tvDeviceHardware;
    TextView tvDeviceSoftware;
    TextView tvNew;

    private final String TAG = "DeviceInfoActivity";
    /**
     * Set by parseVersionInf and checked when the upgrade row is tapped; it stays false until a
     * server reply names both a firmware and a path.
     */
    private boolean isNeedUpdate = false;
    /**
     * Forced-upgrade flag from comparing the current version with forcedFirmware; it is passed to
     * the upgrade screen as the "qiangzhi" extra.
     */
    private boolean qiangzhi = false;
    private String newFirmwarePath;
    private String newFirmware;
    private String remark;
    /**
     * MAC of the device shown, filled only by loadDeviceInfo; it stays null if no device was
     * connected when that ran.
     */
    private String address;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        tvDeviceElectric = (TextView) findViewById(R.id.tv_device_electric);
        tvDeviceDevicename = (TextView) findViewById(R.id.tv_device_devicename);
        tvDeviceDevicename.setOnClickListener(this);
        tvDeviceHardware = (TextView) findViewById(R.id.tv_device_hardware);
        tvDeviceSoftware = (TextView) findViewById(R.id.tv_device_software);
        tvNew = (TextView) findViewById(R.id.tv_new);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.upgrade_layer).setOnClickListener(this);
        findViewById(R.id.tv_unbind).setOnClickListener(this);

        // initData runs before registering with EventBus, so the views show the current static
        // values first and events only refresh them afterwards.
        initData();
        EventBus.getDefault().register(this);
    }

    protected void initData() {
        loadDeviceInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both the connect flag and the device object are checked, since the version query needs
        // the model number and hardware version from that device.
        if (StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null) {
            doRequestGetVersion(BleMainProxy.BLE_CUR_CONNECT.getModelNumber(),BleMainProxy.BLE_CUR_CONNECT.getHardWareVersion());
        }
    }

    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.messageType) {
            // Posted after the release command sent from unBindDevice: stored Wi-Fi credentials
            // are blanked, the caller gets result code 1 with the device MAC, and the screen
            // closes.
            case msgType_RELEASE:
                SharedPreferencesUtil
                        .putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, "");
                SharedPreferencesUtil
                        .putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, "");
                AppToastUtil.showShortToast(this,getString(R.string.forget_device));

                Intent intent = new Intent();
                intent.putExtra("address",address);
                setResult(1,intent);
                finish();
                MainAct.isShowWifiDialog = false;
                break;
            // Battery updates use the event's value as sent, without the clamp that loadDeviceInfo
            // applies.
            case msgType_BatteryPercent:
                tvDeviceElectric.setText(String.valueOf(messageEvent.singleValue));
                break;
            case msgType_DEVICE_INFO:
                loadDeviceInfo();
                break;
            // Reply to the command sent when the device name is tapped; its text is shown in a
            // dialog.
            case device_info:
                String msg = messageEvent.msg;
                showDeviceInfo(msg);
                break;
        }
    }

    private void loadDeviceInfo() {
        BleDevice bleDevice = BleMainProxy.BLE_CUR_CONNECT;
        if (bleDevice != null) {
            int curBatteryValue = StatusConstants.CUR_BATTERY_VALUE;
            // A negative stored battery value is shown as zero, for example -1 is displayed as
            // "0".
            if (curBatteryValue < 0) curBatteryValue = 0;
            tvDeviceElectric.setText(String.valueOf(curBatteryValue));
            address = bleDevice.getMac();
            tvDeviceDevicename.setText(bleDevice.getLEName());
            tvDeviceHardware.setText(bleDevice.getHardWareVersion());
            tvDeviceSoftware.setText(bleDevice.getSoftWareVersion());
        }
    }

    private void showDeviceInfo(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(DeviceInfoActivity.this);
        dialog.setTitle(getString(R.string.device_info));
        dialog.setMessage(msg);
        dialog.setPositiveButton(getString(R.string.confirm_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void unBindDevice() {

        // Unbinding needs both a live connection and a known MAC, because the release command is
        // addressed to that MAC; otherwise only a "not connected" toast appears.
        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
            DialogHelper.showHintDialog3(this, getString(R.string.ble_release_msg),
                    getString(R.string.cancel_label), getString(R.string.confirm_label),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Only the command is sent here; cleanup and closing wait for the
                            // release event in onMessageEvent.
                            DeviceCmdUtil.sendReleaseBle(StatusConstants.CUR_DEVICE_MAC);
                        }
                    },null,R.color.main_theme_color);
        } else {
            AppToastUtil.showShortToast(this, getString(R.string.unconnected));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering balances the register call in onCreate so events stop reaching a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 查询固件版本
     * 固定设备类型parent1：心电衣
     * parent2：设备型号
     * parent3：硬件版本号
     */
    public void doRequestGetVersion(String deviceCode,String hardWareCode) {
        HashMap<String, Object> params = new HashMap<>();
        // The first parameter is a fixed device-type value; the other two come from the connected
        // device.
        params.put("parent1","心电衣");
        params.put("parent2",deviceCode);
        params.put("parent3",hardWareCode);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_DEVICE_VERSION, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, "doRequestGetVersion:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // Only status 0 is read as success; any other status shows the network error
                    // toast.
                    if (jsonObject.optInt("status") == 0) {
                        String firmware = "";
                        String parth = "";
                        String forcedFirmware = "";
                        String remark = "";
                        JSONArray errDescArr = jsonObject.optJSONArray("errDesc");
                        // The first element of errDesc holds the latest firmware version, its
                        // download path and release notes; if errDesc itself is missing, the call
                        // on it throws and the catch block only logs.
                        JSONObject firstJo = errDescArr.optJSONObject(0);
                        if (firstJo != null) {
                            firmware = firstJo.optString("firmware");
                            parth = firstJo.optString("parth");
                            remark = firstJo.optString("remark");
                        }
                        // The second element holds the minimum forced version, which is also saved
                        // to shared preferences so it stays available after this screen closes.
                        JSONObject secondJo = errDescArr.optJSONObject(1);
                        if (secondJo != null) {
                            forcedFirmware = secondJo.optString("forcedFirmware");
                            SharedPreferencesUtil
                                    .putStringValueFromSP(BleConstants.FORCED_FIRMWARE_KEY, forcedFirmware);
                        }
                        // Empty strings are passed for anything the reply lacked, which
                        // parseVersionInf treats as "no update".
                        parseVersionInf(firmware,parth,forcedFirmware,remark);
                    } else {
                        AppToastUtil.showShortToast(DeviceInfoActivity.this, getString(R.string.network_error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(DeviceInfoActivity.this, getString(R.string.network_error));
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        });
    }

    private void parseVersionInf(String firmware, String parth, String forcedFirmware, String remark) {
        // The three fields are stored before any check, so they always mirror the latest server
        // reply even when no update is offered.
        this.newFirmwarePath = parth;
        this.newFirmware = firmware;
        this.remark = remark;
        // Both version and path are needed to offer an upgrade; with either missing the flag is
        // forced to false.
        if (TextUtils.isEmpty(firmware) || TextUtils.isEmpty(parth)) {
            isNeedUpdate = false;
        } else {
            // With no device object, both flags keep their earlier values while the marker is
            // still redrawn from isNeedUpdate.
            if (BleMainProxy.BLE_CUR_CONNECT != null) {
                String softWareVersion = BleMainProxy.BLE_CUR_CONNECT.getSoftWareVersion();
                // compareVersion receives the current version first and the server version second;
                // its result is used directly as the "update needed" flag.
                isNeedUpdate = CommonUtil.compareVersion(softWareVersion,firmware);
                qiangzhi = CommonUtil.compareVersion(softWareVersion, forcedFirmware);
            }
        }
        tvNew.setVisibility(isNeedUpdate ? View.VISIBLE :  View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_device_devicename:
                // The device name doubles as a button that asks the device for its details; the
                // reply comes back as a device_info event.
                if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                    DeviceCmdUtil.sendDeviceInfo(StatusConstants.CUR_DEVICE_MAC);
                }
                break;
            case R.id.tv_unbind:
                unBindDevice();
                break;
            case R.id.upgrade_layer:
                // Everything the upgrade screen needs comes from the last version reply; without
                // an update only a toast is shown.
                if (isNeedUpdate) {
                    Intent intent = new Intent(this, DeviceUpdateAct.class);
                    intent.putExtra("isNeedUpdate",isNeedUpdate);
                    intent.putExtra("newFirmware",newFirmware);
                    intent.putExtra("newFirmwarePath",newFirmwarePath);
                    intent.putExtra("qiangzhi",qiangzhi);
                    intent.putExtra("remark",remark);
                    startActivityForResult(intent, 1001);
                } else {
                    AppToastUtil.showShortToast(this,getString(R.string.update_label_3));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request 1001 that carries data hides the "new" marker, but isNeedUpdate
        // stays true, so tapping the row still opens the upgrade screen until the next version
        // query.
        if (requestCode == 1001) {
            if (data != null) {
                tvNew.setVisibility(View.GONE);
            }
        }
    }
}
