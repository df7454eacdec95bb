/*
 * Resets an account password from a phone number, an SMS code and a new password, then signs the
 * user in. Tapping tv_verify asks SMSSDK for a code and starts a countdown on that view. The SDK's
 * event callback reposts each result to the main looper, where it becomes a toast. Tapping
 * tv_register validates the three fields and posts them to PWD_RESET_URL. A success ret triggers a
 * GET_INFO_URL request whose reply is saved under the number held in the phone field, after which
 * MainAct opens and this screen finishes; onDestroy undoes the SMS registration and the countdown.
 */
package com.alberia.marathon.ui.login;

import android.content.Intent;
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
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.SmsTimeUtils;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 重置密码界面
 */
public class ResetPwdAct extends BaseAct implements View.OnClickListener {

    private final String TAG = "ResetPwdAct";

    private ImageView ivEye;
    /**
     * Describes the next toggle rather than the current look: true means the next tap on the eye
     * reveals the text, and the constructor starts it at true.
     */
    private boolean isShowPwd;
    private EditText etPwd;
    private EditText etPhone, etVerify;
    private TextView tvVerify;
    private EventHandler eventHandler;
    /**
     * Written by register() and read later by doRequestGetUserInfo() when saving the user, so it
     * holds the trimmed number of the most recent submitted attempt.
     */
    private String phone;

    public ResetPwdAct() {
        isShowPwd = true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_reset_pwd);
        initView();
        initSMS();

        // loadDialogUtils is a BaseAct field; it is only used from doRequestRest, which runs after
        // a click, so creating it after initSMS still precedes any use.
        loadDialogUtils = new LoadDialogUtils(this);
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etVerify = (EditText) findViewById(R.id.et_verify);
        tvVerify = (TextView) findViewById(R.id.tv_verify);
        tvVerify.setOnClickListener(this);

        etPwd = (EditText) findViewById(R.id.et_pwd);
        ivEye = (ImageView) findViewById(R.id.iv_yan);
        ivEye.setOnClickListener(this);

        findViewById(R.id.tv_register).setOnClickListener(this);
    }

    /**
     * 切换密码显示
     */
    private void switchPwd() {
        // When true, the field switches to HideReturnsTransformationMethod (plain text) with
        // icon_yan2; otherwise it goes back to PasswordTransformationMethod with icon_yan. Both
        // branches move the cursor to the end of the current text.
        if (isShowPwd) {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.icon_yan2));
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            etPwd.setSelection(etPwd.getText().toString().length());
        } else {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.icon_yan));
            etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            etPwd.setSelection(etPwd.getText().toString().length());
        }
        // Flipped after the change so the flag again names what the next tap will do.
        isShowPwd = !isShowPwd;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.iv_yan) {
            switchPwd();
        } else if (vid == R.id.tv_register) {
            // The keyboard is hidden before validation, so it closes even when a field is
            // rejected.
            CommonUtil.hideSoftKeyboard(this);
            register();
        } else if (vid == R.id.tv_verify) {
            // The zone passed here is the same "86" later sent as the zone parameter of the reset
            // request; the number is taken as typed, without trimming.
            SMSSDK.getVerificationCode("86", etPhone.getText().toString());
            etVerify.requestFocus();
            // The countdown is bound to tvVerify and is stopped on the same view in onDestroy.
            SmsTimeUtils.check(false);
            SmsTimeUtils.startCountdown(tvVerify);
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: empty phone, empty
     * password, password length outside 6..20, then empty code. Values are trimmed first, so "
     * abc12 " counts as 5 characters and gets login_pwd_length even if the code is also empty.
     */
    private void register() {
        phone = etPhone.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        String code = etVerify.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
        } else if (TextUtils.isEmpty(pwd)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_null));
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_length));
        } else {
            if (TextUtils.isEmpty(code)) {
                AppToastUtil.showShortToast(this, getString(R.string.login_code_null));
            } else {
                doRequestRest(phone, pwd, code);
            }
        }
    }

    private void initSMS() {
        //初始化
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(final int event, final int result, final Object data) {
                // 此处不可直接处理UI线程，处理后续操作需传到主线程中操作
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                new android.os.Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;
                        // On RESULT_COMPLETE, data is cast to a boolean: true shows verify_tips1;
                        // otherwise the submit and get-code events both show verify_tips2, and
                        // other events show nothing.
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            if ((boolean) data) {
                                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.verify_tips1));
                            } else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.verify_tips2));
                            } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.verify_tips2));
                            }
                        } else {
                            // For any non-complete result, data is treated as JSON text: a
                            // non-empty "detail" is shown as is, while a missing detail, a
                            // non-String data or a parse error all fall back to verify_tips3.
                            try {
                                JSONObject object = new JSONObject((String) data);
                                String detail = object.optString("detail");
                                if (!TextUtils.isEmpty(detail)) {
                                    AppToastUtil.showShortToast(ResetPwdAct.this, detail);
                                } else {
                                    AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.verify_tips3));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.verify_tips3));
                            }
                        }
                        return false;
                    }
                }).sendMessage(msg);
            }
        };
        // Registered once per onCreate and paired with the unregister in onDestroy.
        SMSSDK.registerEventHandler(eventHandler); //注册短信回调
    }

    /**
     * 修改密码
     */
    private void doRequestRest(String name, String pwd, String verify) {
        // The zone matches the one used when requesting the code in onClick; mobtype is always
        // sent as "2".
        Map<String, Object> params = new HashMap<>();
        params.put("phone", name);
        params.put("newPassword", pwd);
        params.put("code", verify);
        params.put("zone", "86");
        params.put("mobtype", "2");

        // Closed again on every path of the callback: after a response, after a parse exception,
        // and on network failure.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.PWD_RESET_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    Log.d(TAG, "register callback" + json);
                    loadDialogUtils.closeDialog();

                    JSONObject jsonObject = new JSONObject(json);
                    // errDesc is toasted whatever ret is (optString yields an empty string if it
                    // is absent); only ret equal to serverRequestOK moves on to fetching the user
                    // info.
                    int code = jsonObject.optInt("ret");
                    String msg = jsonObject.optString("errDesc");
                    AppToastUtil.showShortToast(ResetPwdAct.this, msg);
                    if (code == HttpConstants.serverRequestOK) {
                        CommonUtil.hideSoftKeyboard(ResetPwdAct.this);

                        doRequestGetUserInfo();
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    /**
     * 重置密码成功之后获取用户信息，并保存在本地
     */
    public void doRequestGetUserInfo() {
        // Sends no parameters of its own.
        HashMap<String, Object> params = new HashMap<>();
        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_INFO_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    LogUtil.d(TAG, json);

                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.optInt("ret");
                    // On success errDesc carries the user info as JSON text, which Gson parses
                    // into UserInfoEntity. A non-OK ret, a parse error or a network failure only
                    // logs, leaving the user on this screen.
                    String info = jsonObject.optString("errDesc");
                    if (code == HttpConstants.serverRequestOK) {
                        UserInfoEntity entity = new Gson().fromJson(info, new TypeToken<UserInfoEntity>() {
                        }.getType());
                        UserUtil.saveUser(entity, phone);

                        Intent intent = new Intent(ResetPwdAct.this, MainAct.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.i(TAG, "onError:" + e);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes initSMS's registration and the countdown started from tv_verify.
        SMSSDK.unregisterEventHandler(eventHandler);
        SmsTimeUtils.stopCountdown(tvVerify);
    }
}
