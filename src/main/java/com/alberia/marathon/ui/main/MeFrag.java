/*
 * Shows the signed-in user's profile tab: name, displayed id and avatar from the locally stored
 * user, plus workout totals fetched from the server. onActivityCreated fires one totals request.
 * Its callback writes the numbers into the stored user object and into the three stat views.
 * onResume reloads the profile fields each time the tab returns, so edits made in other screens
 * appear. One click handler routes each menu row to its screen, and the logout row opens a
 * confirmation dialog whose callback ends the session and restarts at the login screen.
 */
package com.alberia.marathon.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseFrag;
import com.alberia.marathon.ui.login.LoginMainAct;
import com.alberia.marathon.ui.me.AboutAct;
import com.alberia.marathon.ui.me.DataShareAct;
import com.alberia.marathon.ui.me.EditUserInfoAct;
import com.alberia.marathon.ui.me.RunSetAct;
import com.alberia.marathon.ui.me.SendFeedBackAct;
import com.alberia.marathon.ui.permission.PermissionAct;
import com.alberia.marathon.utils.DataUtil;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.CircleImageView;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.bumptech.glide.Glide;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

public class MeFrag extends BaseFrag implements View.OnClickListener{

    private final String TAG = "MeFrag";

    public static MeFrag newInstance(){
        return new MeFrag();
    }

    /**
     * Reassigned on every onResume and not null after loadUserInfo, since an empty entity stands
     * in when no user is stored.
     */
    private UserInfoEntity user;
    /**
     * Bound once in initView. The last three views are written only by the totals request
     * callback.
     */
    private TextView
            tvNickname,
            tvSportCount,
            tvTimeTotal,
            tvDisTotal,
            tvUserId;
    private CircleImageView ivHead;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_index_me, null);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once per activity creation, after onCreateView has bound the views that the
        // callback writes to.
        doRequestTotalInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so returning from EditUserInfoAct shows a changed name or
        // avatar without another server call.
        loadUserInfo();
    }

    private void initView(View rootView) {
        ivHead = (CircleImageView) rootView.findViewById(R.id.iv_head);
        tvNickname = (TextView) rootView.findViewById(R.id.tv_nick);
        tvSportCount = (TextView) rootView.findViewById(R.id.tv_sport_count);
        tvTimeTotal = (TextView) rootView.findViewById(R.id.tv_time_total);
        tvDisTotal = (TextView) rootView.findViewById(R.id.tv_dis_total);
        tvUserId = (TextView) rootView.findViewById(R.id.tv_id);

        // All eight rows share this fragment as their listener, and onClick tells them apart by
        // view id.
        rootView.findViewById(R.id.info_layer).setOnClickListener(this);
        rootView.findViewById(R.id.fast_layer).setOnClickListener(this);
        rootView.findViewById(R.id.setting_layer).setOnClickListener(this);
        rootView.findViewById(R.id.share_layer).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_layer).setOnClickListener(this);
        rootView.findViewById(R.id.about_layer).setOnClickListener(this);
        rootView.findViewById(R.id.per_layer).setOnClickListener(this);
        rootView.findViewById(R.id.logout_layer).setOnClickListener(this);
    }

    private void loadUserInfo() {
        user = UserUtil.getUser();
        if (user == null){
            // A blank entity keeps the setText calls below from dereferencing null when no user is
            // stored.
            user = new UserInfoEntity();
        }
        tvNickname.setText(user.username);
        // The shown id is the stored id offset by 100000, so id 25 appears as 100025. The label
        // resource supplies the surrounding text.
        tvUserId.setText(String.format(getString(R.string.me_id_label), String.valueOf(user.id + 100000)));
        // With no icon URL, the avatar view keeps whatever image it already shows.
        if (!TextUtils.isEmpty(user.icon)){
            Glide.with(this).load(user.icon).into(ivHead);
        }
    }

    private void doRequestTotalInfo() {
        HashMap<String, Object> params = new HashMap<>();
        // Posts with an empty parameter map, and the outcome arrives in onSuccess or onFailure
        // below.
        OkHttpManager.getInstance().postByAsyn(HttpConstants.TOTOL_INFO_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    Log.d(TAG, result);
                    JSONObject object = new JSONObject(result);
                    int ret = object.optInt("ret");
                    // Only a ret equal to serverRequestOK is used. Any other code leaves the views
                    // unchanged.
                    if (ret == HttpConstants.serverRequestOK){
                        UserInfoEntity userInfoEntity = UserUtil.getUser();
                        // Totals are written onto the locally held user object and shown only when
                        // such a user exists.
                        if (userInfoEntity != null){
                            // The payload sits under errDesc. A missing object or any parse error
                            // lands in the catch below and is only printed.
                            JSONObject errDesc = object.optJSONObject("errDesc");
                            userInfoEntity.oneWeekTimeLong = errDesc.optInt("oneWeekTimeLong");
                            userInfoEntity.OneWeekDistance = errDesc.optDouble("OneWeekDistance");
                            userInfoEntity.OneWeekCalorie = errDesc.optDouble("OneWeekCalorie");
                            int totalTimeLong = errDesc.optInt("totalTimeLong");
                            userInfoEntity.totalTimeLong = totalTimeLong;
                            userInfoEntity.totalTimes = errDesc.optInt("totalTimes");
                            // The chained assignment stores the distance on the entity and also
                            // keeps a local copy for display.
                            double totalDistance = userInfoEntity.totalDistance = errDesc.optDouble("totalDistance");
                            tvSportCount.setText(String.valueOf(userInfoEntity.totalTimes));
                            // A positive total is divided by 3600 and formatted to one decimal, so
                            // 5400 becomes 1.5. Zero or less shows a plain 0.
                            if (totalTimeLong > 0){
                                tvTimeTotal.setText(DataUtil.formatNumber(totalTimeLong / 3600.0, 1));
                            }else {
                                tvTimeTotal.setText("0");
                            }
                            // Distance is divided by 1000 before formatting to one decimal, so
                            // 12500 becomes 12.5.
                            tvDisTotal.setText(DataUtil.formatNumber(totalDistance / 1000, 1));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure is only logged, and the stat views keep their current text.
                LogUtil.i(TAG, "onError:" + e);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.info_layer:
                Intent infoIntent = new Intent(getContext(), EditUserInfoAct.class);
                startActivity(infoIntent);
                break;
            case R.id.fast_layer:
                // WebViewAct reads these title and url extras. No isNew extra is set, so its plain
                // back behaviour applies.
                Intent quickIntent = new Intent(getContext(), WebViewAct.class);
                quickIntent.putExtra("title", getString(R.string.me_quick_label));
                quickIntent.putExtra("url", HttpConstants.QUICK_URL);
                startActivity(quickIntent);
                break;
            case R.id.setting_layer:
                Intent runSetIntent = new Intent(getContext(), RunSetAct.class);
                startActivity(runSetIntent);
                break;
            case R.id.share_layer:
                Intent shareIntent = new Intent(getContext(), DataShareAct.class);
                startActivity(shareIntent);
                break;
            case R.id.feedback_layer:
                Intent feedbackIntent = new Intent(getContext(), SendFeedBackAct.class);
                startActivity(feedbackIntent);
                break;
            case R.id.about_layer:
                Intent aboutIntent = new Intent(getContext(), AboutAct.class);
                startActivity(aboutIntent);
                break;
            case R.id.per_layer:
                Intent perIntent = new Intent(getContext(), PermissionAct.class);
                startActivity(perIntent);
                break;
            case R.id.logout_layer:
                // Logout goes through a confirmation dialog instead of acting at once.
                showLogoutTips();
                break;
            default:
                break;
        }
    }

    private void showLogoutTips() {
        DialogHelper.showHintDialog3(getActivity(), getString(R.string.me_logout_tips),
                getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        UserUtil.loginOut();
                        // A disconnect is requested only when the BLE flag says connected and a
                        // device MAC is recorded.
                        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)){
                            BleMainProxy.getInstance().bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
                        }
                        SharedPrefsCookiePersistor sharedPrefsCookiePersistor = new SharedPrefsCookiePersistor(getContext());
                        // Clears the persisted HTTP cookies so the next login does not reuse this
                        // session's cookies.
                        sharedPrefsCookiePersistor.clear();
                        Intent intent = new Intent(getContext(), LoginMainAct.class);
                        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
                        // pressing back on the login screen cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Finishes the host activity as well, after the login screen has been
                        // launched.
                        getActivity().finish();
                    }
                }, null, R.color.main_theme_color);
    }
}
