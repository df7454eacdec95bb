/*
 * Asks the server for the latest firmware of a given device model and hardware version, then
 * decides whether the connected device needs an update and whether that update is forced. The
 * asynchronous callback parses the JSON reply and saves the forced firmware version to shared
 * preferences. It then passes the results to parseVersionInf, which stores them in this object's
 * fields. parseVersionInf compares them with BleMainProxy.BLE_CUR_CONNECT's software version and
 * asks the current BaseAct to show the update dialog. A global StatusConstants flag keeps that
 * dialog from being shown again.
 */
package com.alberia.marathon.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alberia.marathon.MPApp;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {

    private final String TAG = "UpdateManager";

    /**
     * Used only to show the toast when the server reports a non-zero status.
     */
    private Activity activity;

    //软件最新版本地址
    private String newFirmwarePath;
    //软件最新版本号
    private String newFirmware;
    //是否需要升级 true为需要 fasle为不需要
    private boolean isNeedUpdate = false;
    //是否强制升级 true为需要 fasle为不需要
    private boolean qiangzhi = false;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    //获得版本信息
    public void checkDeviceVersion(String modelNumber, String hardwareVersion) {
        // The first parameter is a fixed device-type name; the other two describe the device being
        // checked.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("parent1", "心电衣");
        params.put("parent2", modelNumber);
        params.put("parent3", hardwareVersion);

        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_DEVICE_VERSION, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, "doRequestGetVersion:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    // A status of 0 counts as success; any other status only shows a toast.
                    if (status == 0) {
                        String firmware = "";
                        String firmwarePath = "";
                        String forcedFirmware = "";
                        String remark = "";
                        // Element 0 of errDesc holds the normal firmware version, its path under
                        // the key "parth", and a remark. Element 1 holds forcedFirmware. If
                        // errDesc is missing, array is null, and the exception is caught below and
                        // only logged, so no dialog appears.
                        JSONArray array = jsonObject.optJSONArray("errDesc");
                        JSONObject nomalObject = array.optJSONObject(0);
                        if (nomalObject != null) {
                            firmware = nomalObject.optString("firmware");
                            firmwarePath = nomalObject.optString("parth");
                            remark = nomalObject.optString("remark");
                        }
                        JSONObject qiangzhiObject = array.optJSONObject(1);
                        if (qiangzhiObject != null) {
                            forcedFirmware = qiangzhiObject.optString("forcedFirmware");
                            // The forced version is saved before any comparison, so other code can
                            // read it from FORCED_FIRMWARE_KEY.
                            SharedPreferencesUtil.putStringValueFromSP(BleConstants.FORCED_FIRMWARE_KEY, forcedFirmware);
                        }
                        parseVersionInf(firmware, firmwarePath, forcedFirmware, remark);
                    } else {
                        AppToastUtil.showShortToast(activity, "获取固件版本失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onFailure(IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        });
    }


    //解析版本信息
    private void parseVersionInf(String firmware, String firmwarePath, String qiangZhiFirmware, String remark) {
        // The fields are overwritten even with empty strings, so the dialog receives exactly what
        // the server returned.
        newFirmwarePath = firmwarePath;
        newFirmware = firmware;
        // Without both a version and a path, no update is offered. qiangzhi is not touched on this
        // branch.
        if (TextUtils.isEmpty(firmware) || TextUtils.isEmpty(firmwarePath)) {
            isNeedUpdate = false;
        } else if (BleMainProxy.BLE_CUR_CONNECT != null) {
            String softVersion = BleMainProxy.BLE_CUR_CONNECT.getSoftWareVersion();
            // The boolean from CommonUtil.compareVersion is taken directly as the "update needed"
            // answer. The same comparison against the forced version sets qiangzhi.
            isNeedUpdate = CommonUtil.compareVersion(softVersion, firmware);

            qiangzhi = CommonUtil.compareVersion(softVersion, qiangZhiFirmware);
        }
        BaseAct baseAct = MPApp.getCurrentActivity();
        // The flag is set before the dialog is shown, and this class never clears it. So later
        // checks skip the dialog until other code resets StatusConstants.isShowUpdateDialog.
        if (baseAct != null && !StatusConstants.isShowUpdateDialog) {
            StatusConstants.isShowUpdateDialog = true;
            baseAct.showUpdateDialog(isNeedUpdate, qiangzhi, newFirmware, newFirmwarePath, remark);
        }
    }

    public void hideUpdateDialog() {
        // Asks whichever activity is current, not the one passed to the constructor. Any exception
        // is logged and swallowed.
        try {
            BaseAct act = MPApp.getCurrentActivity();
            if (act != null) {
                act.hideUpdateDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "hideUpdateDialog error:" + e.toString());
        }
    }
}
