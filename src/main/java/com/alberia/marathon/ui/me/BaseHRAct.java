/*
 * Lets the user confirm or pick a base heart rate, then saves it locally, pushes it to a connected
 * BLE device and uploads it. The screen starts from the "recommendHrv" intent extra, and picking
 * from the bottom list, tapping finishBut, pressing back or the top-bar back all lead into
 * backClick. backClick always writes SPORT_BASE_HEART first, then either finishes at once when
 * offline, marking HAS_SAVE_BASE, or uploads and finishes only after the server answers with
 * serverRequestOK. The top-bar right action instead restarts the assessment in QuestionAct and
 * closes this screen.
 */
package com.alberia.marathon.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.DataUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.BottomSelectDialog;
import com.alberia.marathon.view.TopbarView;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

public class BaseHRAct extends BaseAct implements View.OnClickListener {
    private final String TAG = "BaseHRAct";
    private TextView baseHrvTv;
    /**
     * Value that backClick saves and uploads; initData replaces it with the intent extra, which
     * also falls back to 180.
     */
    private int baseHrv = 180;
    /**
     * Current user id, used to build the per-user SPORT_GUIDE preference key once the upload
     * succeeds.
     */
    private int uid = 0;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_base_hr);
        initView();
        initData();
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.again_assess),this);
        topbarView.setBackListener(this);
        baseHrvTv = (TextView) findViewById(R.id.baseHrvTv);
        findViewById(R.id.finishBut).setOnClickListener(this);
        findViewById(R.id.customHrv).setOnClickListener(this);
    }

    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);
        baseHrv = getIntent().getIntExtra("recommendHrv",180);
        uid = UserUtil.getUser().id;
        baseHrvTv.setText(String.valueOf(baseHrv));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_layer:
                //返回，退出
                backClick();
                break;
            case R.id.right_layer:
                //重新测试
                Intent intent = new Intent(this, QuestionAct.class);
                startActivity(intent);
                finish();
                break;
            case R.id.finishBut:
                //点击保存同步设备按钮
                baseHrv = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_HEART);
                backClick();
                break;
            case R.id.customHrv:
                //弹出选择框选择基础心率
                chooseHeartDialog();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backClick();
    }

    private void backClick() {
        //保存基础心率
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART,baseHrv);

        // The heart-zone command goes to the device only while the BLE flag reports a connection;
        // otherwise the value is only stored and uploaded.
        if(StatusConstants.BLE_CONNECT){
            DeviceCmdUtil.sendHearDateZone(StatusConstants.CUR_DEVICE_MAC);
        }
        // When offline, the HAS_SAVE_BASE flag records that a value was saved locally, and the
        // screen closes without sending any request.
        if(!CommonUtil.isNetworkAvailable(this)){
            //如果网络不存在，保存下设置表示已经保存了
            SharedPreferencesUtil.putStringValueFromSP(Constants.HAS_SAVE_BASE, "yes");
            finish();
        }else{
            uploadHeartRate();
        }

    }




    private void uploadHeartRate() {
        // Refreshes the label first so it matches the value about to be sent, which matters when
        // baseHrv came from SPORT_HEART.
        baseHrvTv.setText(String.valueOf(baseHrv));
        doRequestUpload(String.valueOf(baseHrv));
    }

    /**
     * 更新运动心率
     */
    private void doRequestUpload(String heartDate) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("heartRate", heartDate);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.UPLOAD_HEART_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onFailure(IOException e) {
                // On a network failure the loading dialog closes and the screen stays open, so the
                // user can trigger backClick again to retry.
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(BaseHRAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }

            @Override
            public void onSuccess(Call call, String resultJson) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, resultJson);
                    JSONObject jsonObject = new JSONObject(resultJson);
                    String desc = jsonObject.optString("errDesc");
                    int code = jsonObject.optInt("ret");
                    // Only a ret equal to serverRequestOK sets the per-user SPORT_GUIDE flag and
                    // closes the screen; any other ret, or a body that is not a JSON object, shows
                    // the network error toast and leaves the screen open.
                    if (code == HttpConstants.serverRequestOK) {
                        //表示已经设置了运动心率
                        SharedPreferencesUtil.putBooleanValueToSP(Constants.SPORT_GUIDE + uid, true);
                        //同步成功才退出
                        finish();
                    } else {
                        loadDialogUtils.closeDialog();
                        AppToastUtil.showShortToast(BaseHRAct.this, getString(R.string.network_error));
                    }

                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(BaseHRAct.this, getString(R.string.network_error));
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 显示底部选择弹窗
     */
    private void showSelectDialog(String title, int position, ArrayList<String> data, BottomSelectDialog.IBottomDialogInteface dialogInteface) {
        BottomSelectDialog dialog = new BottomSelectDialog(this, R.style.BottomDialog);
        dialog.initData(title, data, position, dialogInteface);
        dialog.show();
        // Window attributes are changed after show(): the dialog is stretched to the full screen
        // width and anchored at the bottom.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(p);     //设置生效
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void chooseHeartDialog() {
        // Builds the choices from baseHrv minus 10 up to a fixed 180. With baseHrv 170 the list
        // holds 160 to 180, which is 21 entries, and 170 is reached when index is 11, so
        // defaultIndex is 10.
        int begin = baseHrv - 10;
        int end = 180;

        int chooseIndex = baseHrv;
        ArrayList<String> chooseData = new ArrayList<>();
        int index = 0;
        int defaultIndex = 0;
        // If baseHrv is above 180 it is never matched, so defaultIndex stays 0; with baseHrv above
        // 190, begin exceeds end and the list is empty.
        for (int i = begin; i <= end; i++) {
            index++;
            if (chooseIndex == i) {
                defaultIndex = index - 1;
            }

            chooseData.add("" + i);
        }
        showSelectDialog(getString(R.string.base_hrv_txt_2), defaultIndex, chooseData, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String item) {
                baseHrvTv.setText(item);
                // Confirming an item saves it immediately through backClick, so picking a value
                // also uploads it and may close the screen.
                baseHrv = DataUtil.parseIntValue(item);
                backClick();
            }

            @Override
            public void cancelClick() {
            }
        });
    }
}
