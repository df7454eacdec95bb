/*
 * Hosts DeviceListFrag and controls the band's offline OTA mode and its WiFi settings. The outer
 * offSwitch and the switch in the WiFi dialog both write offModel, persist it under
 * IS_OPEN_OFFLINE_KEY and send sendOfflineOpen when a device MAC is set. Closing the dialog with a
 * name, a password and offModel on sends the WiFi name to a connected device, shows a loading
 * dialog and posts a 20-second timeout to UIHandler. The device's reply arrives as an EventBus
 * MessageEvent; getWifiSetCallback saves it and sets IS_WIFI_SET_SUCCESS, which the timeout then
 * checks. isShowWIFIDialog keeps code-driven offSwitch changes from opening the dialog.
 */
package com.alberia.marathon.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.ui.DeviceListFrag;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 蓝牙设备界面
 */
public class BleDeviceActivity extends BaseAct {

    private final String TAG = "BleDeviceActivity";

    /**
     * When false, the next checked-state change of offSwitch skips the dialog, and that same
     * listener call sets it back to true.
     */
    private boolean isShowWIFIDialog = true;            //是否弹出wifi设置框
    /**
     * Mirrors the outer switch, the dialog switch and the saved preference; the dialog's dismiss
     * listener uses it to decide whether to send WiFi settings.
     */
    private boolean offModel = false;                   //是否勾选离线ota
    private Switch offSwitch;
    private DeviceListFrag fragment;

    /**
     * Only ever receives the delayed timeout message posted from the dialog's dismiss listener.
     */
    private UIHandler handler;

    /**
     * 创建 intent 对象方法
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, BleDeviceActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_ble);

        handler = new UIHandler(this);
        loadDialogUtils = new LoadDialogUtils(this);
        // Required for onMessageEvent to receive WiFi replies; undone in onDestroy.
        EventBus.getDefault().register(this);

        findViewById(R.id.offlineTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示离线设置框
                showWIFIDialog();
            }
        });

        offSwitch = (Switch) findViewById(R.id.offSwitch);
        offSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change is persisted. The command is sent only while CUR_DEVICE_MAC is
                // non-empty, and the dialog opens only when switching on without suppression.
                offModel = isChecked;
                SharedPreferencesUtil.putBooleanValueToSP(BleConstants.IS_OPEN_OFFLINE_KEY, isChecked);
                //离线OTA 开关指令
                if (!TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {//设备已连接
                    DeviceCmdUtil.sendOfflineOpen(StatusConstants.CUR_DEVICE_MAC, isChecked);
                }

                //点击开关，弹出设置wifi窗口
                if (isChecked && isShowWIFIDialog) {
                    showWIFIDialog();
                }

                // CompoundButton fires this listener only when the checked state really changes,
                // so the guard is cleared only before a setChecked that changes it.
                if (!isShowWIFIDialog) {
                    isShowWIFIDialog = true;
                }
            }
        });
        offModel = SharedPreferencesUtil.getBooleanValueFromSP(BleConstants.IS_OPEN_OFFLINE_KEY);
        //根据保存的状态设置开关，此时不弹出wifi设置框
        if (offModel) {
            // A saved true suppresses the dialog for the setChecked(true) that follows, so
            // restoring state opens nothing.
            isShowWIFIDialog = false;
        }
        offSwitch.setChecked(offModel);


        //开启事务
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        //获得需要添加的fragment
        fragment = new DeviceListFrag();
        // Request code 1009 is matched in onActivityResult to release the device on return.
        fragment.setOnDeviceDetailClickListener(new DeviceListFrag.OnDeviceDetailClickListener() {
            @Override
            public void onDeviceClick() {
                //跳转到设备详情界面
                Intent intent = new Intent(BleDeviceActivity.this, DeviceInfoActivity.class);
                startActivityForResult(intent, 1009);
            }
        });

        //执行添加
        transaction.add(R.id.contentFl, fragment);
        //提交事务
        transaction.commit();
    }

    /**
     * 设置wifi名称和密码界面
     */
    private void showWIFIDialog() {
        // A new dialog is built on each call; its switch starts at offModel and its fields are
        // prefilled from the saved WiFi name and password.
        final Dialog dialog = new Dialog(this, R.style.MenuDialogStyle);

        View inflate = LayoutInflater.from(this).inflate(R.layout.include_offline, null);
        final Switch switchOffline = (Switch) inflate.findViewById(R.id.offSwitch);
        final TextView offlineTv1 = (TextView) inflate.findViewById(R.id.offlineTv_1);
        final TextView offlineTv2 = (TextView) inflate.findViewById(R.id.offlineTv_2);
        final EditText offlineWifiEt = (EditText) inflate.findViewById(R.id.offlineWifiEt);
        final EditText offlineWifiPwdEt = (EditText) inflate.findViewById(R.id.offlineWifiPwdEt);

        switchOffline.setChecked(offModel);
        String wifiName = SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY);
        String wifiPwd = SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY);
        offlineWifiEt.setText(wifiName);
        offlineWifiPwdEt.setText(wifiPwd);

        //设置wifi信息之前，先开启离线OTA开关，否则设置无效!
        switchOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same persistence and command as the outer switch; turning it off also dismisses
                // the dialog, which runs the dismiss listener with offModel already false, so
                // nothing is sent.
                offModel = isChecked;
                SharedPreferencesUtil.putBooleanValueToSP(BleConstants.IS_OPEN_OFFLINE_KEY, isChecked);
                //离线OTA 开关指令
                if (!TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {//设备已连接
                    DeviceCmdUtil.sendOfflineOpen(StatusConstants.CUR_DEVICE_MAC, isChecked);
                }

                //关闭开关时关闭弹框
                if (!isChecked) {
                    dialog.dismiss();
                }
            }
        });
        //添加下划线
        offlineTv1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //抗锯齿
        offlineTv1.getPaint().setAntiAlias(true);
        offlineTv2.setText(getString(R.string.offline_txt_16));

        ImageView offlineIvClose = (ImageView) inflate.findViewById(R.id.offlineIvClose);
        offlineIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Sending needs both fields non-empty and offModel on. The password is only stored
                // in TEMP_WIFI_PWD, and just the name goes to the device, and only when
                // BLE_CONNECT is set and a MAC is known.
                String name = offlineWifiEt.getText().toString();
                String psd = offlineWifiPwdEt.getText().toString();
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(psd) && offModel) {
                    BleConstants.TEMP_WIFI_PWD = psd;

                    //需要下发wifi名称和打开wifi指令，所以要判断设备已连接
                    if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                        // Reset before sending, so a success left over from an earlier attempt
                        // cannot hide the timeout toast of this one.
                        BleConstants.IS_WIFI_SET_SUCCESS = false;
                        //加载中...
                        loadDialogUtils.startLoading("");
                        //向手环发送wifi名称
                        DeviceCmdUtil.setWifiName(name, StatusConstants.CUR_DEVICE_MAC);
                        // 20 * 1000 = 20000 ms; the message arrives even after a successful reply,
                        // when it only closes the dialog.
                        handler.sendEmptyMessageDelayed(1, 20 * 1000);
                    }
                }
                // Guard cleared before syncing the outer switch to offModel, which the dialog's
                // switch may have changed; only when that changes it, as setChecked fires no
                // change otherwise and the guard would stay cleared.
                isShowWIFIDialog = offSwitch.isChecked() == offModel;
                offSwitch.setChecked(offModel);
            }
        });

        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = CommonUtil.getScreenWidth(this);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.MenuDialogAnimation);
        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only msgType_Offline_WIFI_Data is handled; every other message type is ignored.
        switch (event.messageType) {
            case msgType_Offline_WIFI_Data:
                //设置wifi回调
                getWifiSetCallback(event.msg);
                break;
            default:
                break;
        }
    }

    /**
     * 设置wifi回调
     */
    private void getWifiSetCallback(String msg) {
        // Closes the loading dialog first. "nodata" shows me_wifi_fail. A reply such as
        // "Home,abc123" splits into name "Home" and password "abc123", both saved and success
        // flagged. ",abc" has an empty name and fails. "Home," splits to one element because split
        // drops trailing empty strings, so nothing is saved. A null msg throws on contains and is
        // only logged.
        try {
            loadDialogUtils.closeDialog();

            if (TextUtils.equals("nodata", msg)) {
                AppToastUtil.showShortToast(this, getString(R.string.me_wifi_fail));
            } else if (msg.contains(",")) {
                String[] wifi = msg.split(",");
                if (wifi.length >= 2) {
                    String name = wifi[0];
                    if (name == null || TextUtils.isEmpty(name)) {
                        AppToastUtil.showShortToast(BleDeviceActivity.this, getString(R.string.me_wifi_fail));
                        return;
                    }
                    String pwd = wifi[1];

                    SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, name);
                    SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, pwd);

                    BleConstants.IS_WIFI_SET_SUCCESS = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 返回当前界面可通过此方法
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with no data Intent are ignored, even for request 1009.
        if (data != null) {
            switch (requestCode) {
                //从设备详情界面返回，释放当前设备
                case 1009:
                    data.getStringExtra("address");
                    if (fragment != null)
                        fragment.releaseDevice();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inner class, so it uses the enclosing activity's loadDialogUtils. Any message closes the
     * loading dialog and, if IS_WIFI_SET_SUCCESS is still false, shows me_wifi_timeout; nothing
     * happens once the activity is finishing.
     */
    private class UIHandler extends Handler {
        private Activity activity;

        public UIHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            //先增加非空判断
            if (activity != null && !activity.isFinishing()) {
                if (loadDialogUtils != null) {
                    loadDialogUtils.closeDialog();
                }
                //超时
                if (!BleConstants.IS_WIFI_SET_SUCCESS) {
                    //wifi发送超时
                    AppToastUtil.showShortToast(BleDeviceActivity.this, getString(R.string.me_wifi_timeout));
                }
            }
        }
    }
}
