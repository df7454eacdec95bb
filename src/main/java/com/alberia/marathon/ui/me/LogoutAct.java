/*
 * Sends a confirmed request to the SELF_DESTROYPOST endpoint for the current user after a
 * typed-number check. The screen shows the username and a random number, and tapping tv_login
 * sends the request only if the typed text equals that number exactly. On a ret of serverRequestOK
 * it calls UserUtil.loginOut, clears the cookies persisted in shared preferences, and opens
 * LoginMainAct in a cleared task; any other ret shows the server's errDesc.
 */
package com.alberia.marathon.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.login.LoginMainAct;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

public class LogoutAct extends BaseAct {
    private EditText etInput;
    private TextView tvUser;
    private TextView tvYan;
    /**
     * Holds the number the user must type; setRandom sets it once per onCreate.
     */
    private String suijishu;
    private String TAG = "LogoutAct";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_logout_);
        etInput = (EditText) findViewById(R.id.et_yan);
        tvUser = (TextView) findViewById(R.id.tv_name);
        tvYan = (TextView) findViewById(R.id.tv_yan);
        UserInfoEntity user = UserUtil.getUser();
        // The username is shown only when a user is stored; otherwise the label keeps its layout
        // text.
        if (user != null) {
            tvUser.setText(user.username);
        }
        setRandom();
        findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact string comparison: for the number 421, the input "0421" or " 421" is
                // rejected with a toast and no request is sent.
                if (!TextUtils.equals(etInput.getText().toString(), suijishu)) {
                    AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.login_yan_error));
                    return;
                }
                doRequestDestroy();
            }
        });
        // Created at the end of onCreate; it is only used after a click, and a click can only
        // happen once onCreate has returned.
        loadDialogUtils = new LoadDialogUtils(this);
    }

    private void setRandom() {
        // Math.random() is below 1, so the value is a whole number from 0 to 9999 with no leading
        // zeros; for example 0.04213 gives 421.3, which the int cast truncates to 421.
        double d = Math.random() * 10000;
        suijishu = "" + (int) d;
        tvYan.setText(suijishu);
    }


    private void doRequestDestroy() {
        // The request body parameters are empty.
        HashMap<String, Object> map = new HashMap<>();
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.SELF_DESTROYPOST, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }

            @Override
            public void onSuccess(Call call, String resultJson) {
                loadDialogUtils.closeDialog();
                try {
                    LogUtil.d(TAG, "register callback" + resultJson);
                    JSONObject jsonObject = new JSONObject(resultJson);
                    String desc = jsonObject.optString("errDesc");
                    int code = jsonObject.optInt("ret");
                    if (code == HttpConstants.serverRequestOK) {
                        UserUtil.loginOut();
                        new SharedPrefsCookiePersistor(LogoutAct.this).clear();
                        Intent intent = new Intent(LogoutAct.this, LoginMainAct.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity already in the
                        // task, so back navigation cannot return to the signed-out user's screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        LogoutAct.this.finish();
                    } else {
                        AppToastUtil.showShortToast(LogoutAct.this, desc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }


}
