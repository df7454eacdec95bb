/*
 * Creates an account from a phone number, a password and an SMS verification code. Tapping the
 * code button asks the SMS SDK to send a code to the number in zone 86 and starts a countdown on
 * that button. The SDK reports back through an EventHandler, whose results are moved to the main
 * thread before any toast is shown. The register button checks the three fields, posts them to the
 * server and shows the reply text, closing the screen only on an OK result. The event handler is
 * registered in onCreate, and it is removed, with the countdown stopped, in onDestroy.
 */
package com.alberia.marathon.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alberia.marathon.R;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.SmsTimeUtils;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 注册
 */

public class RegisterAct extends BaseAct implements View.OnClickListener {
    private final String TAG = RegisterAct.class.getSimpleName();
    private EditText etPhone, etVerify, etPwd;
    private ImageView ivEye;
    private TextView tvVerify;

    private boolean isShowPwd = true;
    /**
     * Kept as a field so that onDestroy unregisters the same instance that initSMS registered.
     */
    private EventHandler eventHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_register);

        initView();
        // The SMS handler is registered before any click can request a code, so the first reply is
        // not missed.
        initSMS();

        loadDialogUtils = new LoadDialogUtils(this);
    }

    private void initView() {
        etPhone = (EditText) findViewById(R.id.et_phone);
        etVerify = (EditText) findViewById(R.id.et_verify);
        tvVerify = (TextView) findViewById(R.id.tv_verify);
        tvVerify.setOnClickListener(this);

        etPwd = (EditText) findViewById(R.id.et_pwd);
        ivEye = (ImageView) findViewById(R.id.iv_yan);
        ivEye.setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
    }

    private void switchPwd() {
        if (isShowPwd) {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.icon_yan2));
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Changing the transformation method resets the cursor, so it is moved back to the end
            // of the text.
            etPwd.setSelection(etPwd.getText().toString().length());
        } else {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.icon_yan));
            etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            etPwd.setSelection(etPwd.getText().toString().length());
        }
        isShowPwd = !isShowPwd;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_yan:
                switchPwd();
                break;

            case R.id.tv_register:
                CommonUtil.hideSoftKeyboard(this);
                register();
                break;

            case R.id.tv_verify://获取验证码
                // The zone 86 used here matches the zone posted with the code in
                // doRequestRegister.
                SMSSDK.getVerificationCode("86", etPhone.getText().toString());
                etVerify.requestFocus();
                SmsTimeUtils.check(false);
                // The countdown runs on the button itself and is stopped in onDestroy.
                SmsTimeUtils.startCountdown(tvVerify);
                break;
        }
    }

    /**
     * Checks run in the order phone, password, length, code and stop at the first failure. For
     * example, with both phone and code empty, only the phone toast appears.
     */
    private void register() {
        String phone = etPhone.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        String code = etVerify.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.login_phone_null));
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.login_pwd_null));
            return;
        }

        // The length is 6 to 20 characters, both inclusive, counted after trimming, the same rule
        // as the phone login.
        if (pwd.length() < 6 || pwd.length() > 20) {
            AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.login_pwd_length));
            return;
        }
        if (TextUtils.isEmpty(code)) {
            AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.login_code_null));
            return;
        }
        doRequestRegister(phone, pwd, code);
    }

    /**
     * 初始处理短信验证
     */
    private void initSMS() {
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // The event, result and data are copied into a Message and handled by a Handler on
                // the main looper. This way the toasts below run on the main thread, whatever
                // thread afterEvent is called on.
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;
                        if (result == SMSSDK.RESULT_COMPLETE) {    //回调完成
                            // When smart is false, both the get-code and submit-code events show
                            // the same verify_tips2 toast; any other event shows nothing.
                            boolean smart = (boolean) data;            //智能验证结果  true为通过智能验证，返回成功，反之，返回失败
                            if (smart) {
                                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.verify_tips1));
                            } else {
                                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {//提交验证码成功
                                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.verify_tips2));
                                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {//获取验证码成功
                                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.verify_tips2));
                                }
                            }
                        } else {
                            try {
                                // The error data's text is parsed as JSON, and its detail field is
                                // shown when present. Text that is not JSON throws and falls to
                                // the catch, which shows verify_tips3.
                                JSONObject jsonObject = new JSONObject(data.toString());
                                String detail = jsonObject.optString("detail");
                                if (!TextUtils.isEmpty(detail)) {
                                    AppToastUtil.showShortToast(RegisterAct.this, detail);
                                } else {
                                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.verify_tips3));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.verify_tips3));
                            }
                        }
                        // Returning false passes the message on to the Handler's own
                        // handleMessage, which does nothing for a plain Handler.
                        return false;
                    }

                }).sendMessage(msg);
            }
        };
        //注册短信验证监听接口
        SMSSDK.registerEventHandler(eventHandler);
    }


    /**
     * 根据手机号和密码去注册
     */
    private void doRequestRegister(String phone, String pwd, String verfiy) {
        // The code and zone are posted with the account, so the check of the SMS code happens on
        // the server; this screen never submits the code through the SDK.
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("userpwd", pwd);
        map.put("code", verfiy);
        map.put("zone", "86");
        map.put("mobtype", "2");
        // The dialog is closed in every path below, including when parsing throws.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.PHONE_REGIST_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    Log.d(TAG, "register callback" + json);
                    loadDialogUtils.closeDialog();
                    JSONObject jsonObject = new JSONObject(json);
                    int ret = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    // The server's errDesc is shown for both success and failure.
                    AppToastUtil.showShortToast(RegisterAct.this, errDesc);
                    if (ret == HttpConstants.serverRequestOK) {
                        // Only an OK result closes the screen; otherwise the fields stay filled so
                        // the user can correct them and retry.
                        finish();
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + e.toString());
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the handler stops the SDK from calling back into this destroyed screen.
        SMSSDK.unregisterEventHandler(eventHandler);
        SmsTimeUtils.stopCountdown(tvVerify);
    }
}
