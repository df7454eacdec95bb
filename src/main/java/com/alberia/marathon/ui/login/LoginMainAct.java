/*
 * Signs a user in through WeChat and then sends them to profile setup or to the main screen. A tap
 * on the first login option checks that the WeChat app is installed and sends an authorization
 * request. The reply comes back as a WXEvent on the EventBus. Its code is exchanged for an access
 * token and openid, then for the user's WeChat profile, and that profile is posted to the app
 * server. Each request starts only from the success callback of the one before it, so the chain
 * stops at the first failure with a network-error toast. The screen also opens phone login and two
 * web pages, and it stays registered on the EventBus from onCreate until onDestroy.
 */
package com.alberia.marathon.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.entity.WXEvent;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.ui.main.WebViewAct;
import com.alberia.marathon.ui.me.EditUserInfoAct;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class LoginMainAct extends BaseAct {

    private final String TAG = "LoginMainAct";

    private String loginName;

    /**
     * Created and registered in onCreate before any click listener is attached, so loginByWX can
     * use it without a null check.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login_main);
        // Registration lasts until onDestroy, not just while the screen is visible, so onWXEvent
        // can still receive the reply sent while the WeChat app was in front.
        EventBus.getDefault().register(this);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // Uses the same app id passed to createWXAPI just above; sendReq in loginByWX goes through
        // this registered handle.
        api.registerApp("YOUR_WX_APP_ID");

        findViewById(R.id.loginAppLoginType1Tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginByWX();
            }
        });
        findViewById(R.id.loginAppLoginType2Tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished here, so backing out of phone login returns to it.
                startActivity(new Intent(LoginMainAct.this, LoginPhoneAct.class));
            }
        });

        // Assigned before any click can happen; in this class only doRequestLoginHasWX shows and
        // closes the dialog.
        loadDialogUtils = new LoadDialogUtils(this);

        findViewById(R.id.tv_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement page is opened with the title and address as the title and url
                // extras.
                Intent intent = new Intent(LoginMainAct.this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.tips_dialog_9));
                intent.putExtra("url", HttpConstants.USER_URL);
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_ys).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same page type as the agreement link, but with a different title string and the
                // disclaimer address.
                Intent intent = new Intent(LoginMainAct.this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.tips_dialog_10));
                intent.putExtra("url", HttpConstants.DISCLAIMER_URL);
                startActivity(intent);
            }
        });

    }

    private void loginByWX() {
        // Only the installed WeChat app can answer the request, so without it the user gets a
        // toast and nothing is sent.
        if (!api.isWXAppInstalled()) {
            AppToastUtil.showShortToast(this, getString(R.string.login_wx_error));
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope is what allows doRequestGetWXInfo to fetch the nickname, sex
        // and picture later.
        req.scope = "snsapi_userinfo";
        // WeChat returns the state with the authorization reply; onWXEvent here reads only the
        // code.
        req.state = "wechat_sdk_\u5fae\u4fe1\u767b\u5f55";
        api.sendReq(req);
    }

    /**
     * Receives the WeChat authorization result and requests the access token with its code.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWXEvent(WXEvent event) {
        // An event without a code ends the flow silently, with no toast and no request.
        if (!TextUtils.isEmpty(event.code)) {
            doRequestGetWXToken(event.code);
        }
    }


    private void doRequestGetWXToken(String code) {
        // The one-time code from the authorization reply is traded here, together with the app id
        // and secret, for an access token and the user's openid.
        Map<String, Object> map = new HashMap<>();
        map.put("appid", "YOUR_WX_APP_ID");
        map.put("secret", "YOUR_WX_APP_SECRET");
        map.put("code", code);
        map.put("grant_type", "authorization_code");
        OkHttpManager.getInstance().getByAsyn(HttpConstants.WX_GET_TOKEN, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // An error reply (errcode, errmsg) has neither: getString throws, so the
                    // sign-in stops here with the error toast.
                    final String accessToken = jsonObject.getString("access_token");
                    final String openId = jsonObject.getString("openid");
                    // The chain continues to the profile request only when both access_token and
                    // openid were present.
                    doRequestGetWXInfo(openId, accessToken);

                } catch (Exception e) {
                    // A malformed reply and a network failure show the same toast; the log line is
                    // the only way to tell them apart.
                    AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    private void doRequestGetWXInfo(String openid, String token) {
        // Uses the openid and token from the previous step; nothing is cached, so every login
        // repeats all three requests.
        Map<String, Object> map = new HashMap<>();
        map.put("appid", "YOUR_WX_APP_ID");
        map.put("openid", openid);
        map.put("access_token", token);
        OkHttpManager.getInstance().getByAsyn(HttpConstants.WX_GET_USER, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Only openid is required. The other fields use optString and become "" when
                    // absent; for example, a reply without headimgurl posts an empty pictureUrl.
                    final String storedOpenid = jsonObject.getString("openid");
                    final String nickname = jsonObject.optString("nickname");
                    final String sex = jsonObject.optString("sex");
                    final String headimgurl = jsonObject.optString("headimgurl");
                    doRequestLoginHasWX(storedOpenid, headimgurl, nickname, sex);
                } catch (Exception e) {
                    AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    /**
     * Logs in or registers on the server with the WeChat user info.
     *
     * @param openid
     * @param headimgurl
     * @param nickname
     * @param sex
     */
    private void doRequestLoginHasWX(String openid, String headimgurl, String nickname, String sex) {
        // The server recognises the user by the openid sent as weixinId; the other three values
        // are profile data from WeChat.
        Map<String, Object> map = new HashMap<>();
        map.put("weixinId", openid);
        map.put("pictureUrl", headimgurl);
        map.put("userName", nickname);
        map.put("sex", sex);
        // The loading dialog covers only this last request, and both callbacks close it before
        // doing anything else.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.REGISTER_BY_WX, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                loadDialogUtils.closeDialog();
                loginSucc(json);
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(LoginMainAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    /**
     * The reply carries ret and errDesc. errDesc holds the user object when ret is OK and a
     * message string otherwise.
     */
    private void loginSucc(String res) {
        try {
            LogUtil.d(TAG, "register callback" + res);
            JSONObject jsonObject = new JSONObject(res);
            // On success this is the errDesc object converted to its JSON text, which Gson parses
            // below; on failure it is the text shown in the toast.
            String errDesc = jsonObject.optString("errDesc");
            int ret = jsonObject.optInt("ret");
            if (ret == HttpConstants.serverRequestOK) {
                boolean isFillUserInfo = false;
                // The profile counts as unfilled only when height and weight are both blank or
                // both the text "null". For example, {"height":"","weight":""} gives true, while
                // {"height":"170","weight":""} gives false.
                JSONObject errDescObj = jsonObject.optJSONObject("errDesc");
                if (errDescObj != null) {
                    String height = errDescObj.optString("height");
                    String weight = errDescObj.optString("weight");
                    if (height == null && weight == null || TextUtils.equals(height, "") && TextUtils.equals(weight, "")
                            || TextUtils.equals(height, "null") && TextUtils.equals(weight, "null")) {
                        isFillUserInfo = true;
                    }
                }
                UserInfoEntity userInfoEntity = new Gson().fromJson(errDesc, new TypeToken<UserInfoEntity>() {
                }.getType());
                // The user is saved under the weixin value from the parsed entity; the phone login
                // saves under the typed number instead.
                UserUtil.saveUser(userInfoEntity, userInfoEntity.weixin);
                Intent intent;
                if (isFillUserInfo) {// height and weight not filled in yet
                    intent = new Intent(this, EditUserInfoAct.class);
                    // The extra isNew=Y marks this as a first-time visit to the profile editor.
                    intent.putExtra("isNew", "Y");
                } else {
                    intent = new Intent(this, MainAct.class);
                }
                startActivity(intent);
                // Finishing means that backing out of the next screen does not return to login.
                finish();
            } else {
                // If the reply has no errDesc, optString gives "" and the toast is empty.
                AppToastUtil.showShortToast(this, errDesc);
            }
        } catch (Exception e) {
            // A non-JSON reply, or any exception from parsing or saving the user, ends up here.
            AppToastUtil.showShortToast(this, getString(R.string.network_error));
            LogUtil.e(TAG, "register fail:" + e.toString());
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so that EventBus stops holding and delivering
        // to this destroyed screen.
        EventBus.getDefault().unregister(this);
    }


}
