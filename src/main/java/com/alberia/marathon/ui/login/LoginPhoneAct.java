/*
 * Signs a user in with a phone number and password. The login button checks both fields and posts
 * them to the server behind a loading dialog. On an OK reply it saves the returned user under the
 * typed number, opens the profile editor or the main screen, and closes itself. One click handler
 * serves the login, forgot-password, show-password, agreement and top-bar register controls. The
 * forgot-password and register entries clear both fields as they open their screens.
 */
package com.alberia.marathon.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.ui.main.WebViewAct;
import com.alberia.marathon.ui.me.EditUserInfoAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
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
 * 手机号登陆
 */

public class LoginPhoneAct extends BaseAct implements View.OnClickListener {

    private final String TAG = "LoginPhoneAct";

    private EditText etAccount,etPwd;
    private ImageView ivEye;
    /**
     * Set by login() and read later in loginSucc, once the reply arrives, as the key for the saved
     * user.
     */
    private String loginName;// 登录账号
    /**
     * True means the next eye tap reveals the password; switchPwd flips it after every tap.
     */
    private boolean isShowPwd = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login_phone);

        etAccount = (EditText) findViewById(R.id.et_phone);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        ivEye = (ImageView) findViewById(R.id.iv_yan);
        // This activity is passed as the listener, and onClick handles the top-bar register tap
        // under the id right_layer.
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.login_register_label),this);

        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);
        findViewById(R.id.iv_yan).setOnClickListener(this);
        findViewById(R.id.tv_xieyi).setOnClickListener(this);

        loadDialogUtils = new LoadDialogUtils(this);
    }

    /**
     * HideReturnsTransformationMethod shows the text plainly and PasswordTransformationMethod
     * masks it. The icon changes to match the new state.
     */
    private void switchPwd() {
        if (isShowPwd) {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.icon_yan2));
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Changing the transformation method moves the cursor to the start, so it is put back
            // at the end of the text.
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
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tv_login:
                // Closes the keyboard before validation and the request, so it is already down
                // when a toast or the loading dialog appears.
                CommonUtil.hideSoftKeyboard(this);
                login();
                break;
            case R.id.tv_xieyi:
                intent = new Intent(this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.xieyi_label));
                intent.putExtra("url", HttpConstants.USER_URL);
                startActivity(intent);
                break;
            case R.id.tv_forget:
                intent = new Intent(this, ResetPwdAct.class);
                startActivity(intent);
                // Fields are cleared after the reset screen starts, so the form is empty when the
                // user comes back.
                etAccount.setText("");
                etPwd.setText("");
                CommonUtil.hideSoftKeyboard(this);
                break;
            case R.id.iv_yan:
                switchPwd();
                break;
            case R.id.right_layer:
                intent = new Intent(this, RegisterAct.class);
                startActivity(intent);
                etAccount.setText("");
                etPwd.setText("");
                CommonUtil.hideSoftKeyboard(this);
                break;
        }
    }

    private void login() {
        // Trimmed here, and this trimmed value is what loginSucc later saves the user under.
        loginName = etAccount.getText().toString().trim();
        String loginPwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(loginName)) {
            AppToastUtil.showShortToast(LoginPhoneAct.this, getString(R.string.login_phone_null));
            return;
        }
        if (TextUtils.isEmpty(loginPwd)) {
            AppToastUtil.showShortToast(LoginPhoneAct.this, getString(R.string.login_pwd_null));
            return;
        }
        // The limit is 6 to 20 characters, both inclusive, checked after trimming. For example, "
        // 12345 " trims to 5 characters and is rejected, while a 20-character password passes.
        if(loginPwd.length() < 6 || loginPwd.length() > 20){
            AppToastUtil.showShortToast(LoginPhoneAct.this, getString(R.string.login_pwd_length));
            return;
        }
        // Checks run in order and stop at the first failure, so only one toast appears per tap.
        doRequestLogin(loginName,loginPwd);
    }

    /**
     * 根据手机号和密码去登陆
     */
    private void doRequestLogin(String phone, String pwd) {
        // Phone and password are posted as they were trimmed in login().
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("userpwd", pwd);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.PHONE_LOGIN_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                // The dialog is closed before loginSucc so that it never stays open behind the
                // next screen or an error toast.
                loadDialogUtils.closeDialog();
                loginSucc(json);
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(LoginPhoneAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    /**
     * 登陆成功
     *
     * @param res
     */
    private void loginSucc(String res) {
        // The reply has the same shape as in the WeChat login: ret, plus errDesc as a user object
        // on success or as a message otherwise.
        try {
            LogUtil.d(TAG, "register callback" + res);
            JSONObject jsonObject = new JSONObject(res);
            String errDesc = jsonObject.optString("errDesc");
            int ret = jsonObject.optInt("ret");
            if (ret == HttpConstants.serverRequestOK) {
                // The keyboard is closed again because the reply arrives later, while focus may
                // still be in a field.
                CommonUtil.hideSoftKeyboard(LoginPhoneAct.this);
                boolean isFillUserInfo = false;
                JSONObject errDescObj = jsonObject.optJSONObject("errDesc");
                if (errDescObj != null) {
                    String height = errDescObj.optString("height");
                    String weight = errDescObj.optString("weight");
                    // Both values must be blank, or both the text "null", for the profile editor
                    // to open. For example, height "180" with weight "" still goes to MainAct.
                    if (height == null && weight == null || TextUtils.equals(height, "") && TextUtils.equals(weight, "")
                            || TextUtils.equals(height, "null") && TextUtils.equals(weight, "null")) {
                        isFillUserInfo = true;
                    }
                }

                UserInfoEntity userInfoEntity = new Gson().fromJson(errDesc,
                        new TypeToken<UserInfoEntity>() {
                        }.getType());
                // The account key is the phone number that was typed, not a value read back from
                // the reply.
                UserUtil.saveUser(userInfoEntity, loginName);
                Intent intent;
                if (isFillUserInfo) {//没有填充个人数据
                    intent = new Intent(this, EditUserInfoAct.class);
                    intent.putExtra("isNew", "Y");
                } else {
                    intent = new Intent(this, MainAct.class);
                }
                startActivity(intent);
                // Finishing removes this screen, so back from the main screen or the editor does
                // not return here.
                finish();
            } else {
                // For a non-OK ret, the server's errDesc text is shown as it came.
                AppToastUtil.showShortToast(this, errDesc);
            }
        } catch (Exception e) {
            AppToastUtil.showShortToast(this, getString(R.string.network_error));
            LogUtil.e(TAG, "register fail:" + e.toString());
            e.printStackTrace();
        }
    }
}
