/*
 * Runs the launch screen. On the first launch, a terms dialog must be accepted, which stores a
 * flag and then asks for the runtime permissions that are not yet granted. Every path that
 * continues ends in postDelay, which after two seconds picks the next screen from the saved
 * cookies and the new-user state, then closes this one. Declining the terms closes the screen
 * without going on.
 */
package com.alberia.marathon.ui.main;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.SelectEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.login.LoginMainAct;
import com.alberia.marathon.ui.me.EditUserInfoAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.RunSetUtil;
import com.alberia.marathon.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;

public class LaunchAct extends BaseAct {
  private static final int PERMISSION_REQUEST = 1;
  private Dialog tipsDialog;

  /**
   * These are checked one by one in requestAllPermissions, and only the ones not yet granted are
   * requested.
   */
  String[] permissions = new String[]{
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.CAMERA,
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
  };
  List<String> mPermissionList = new ArrayList<>();

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.a_launch);
    String tipsStr = SharedPreferencesUtil.getStringValueFromSP(Constants.LOGIN_TIPS_DIALOG);
    // The stored flag is written only when the user accepts the dialog, so until then every launch
    // shows it again.
    if (TextUtils.isEmpty(tipsStr)) {
      showTipsDialog();
    } else {
      postDelay();
    }
  }

  private void postDelay() {
    new Handler(getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        SharedPrefsCookiePersistor sharedPrefsCookiePersistor = new SharedPrefsCookiePersistor(LaunchAct.this);
        // Saved cookies are taken to mean a logged-in session. A new user is then sent to the
        // profile editor with isNew set, and anyone else goes to MainAct. With no cookies, the
        // user goes to the login screen.
        List<Cookie> cookies = sharedPrefsCookiePersistor.loadAll();
        if (cookies != null && cookies.size() > 0) {
          Intent intent;
          if (UserUtil.isNewUser()) {
            intent = new Intent(LaunchAct.this, EditUserInfoAct.class);
            intent.putExtra("isNew", true);
          } else {
            //已登录
            intent = new Intent(LaunchAct.this, MainAct.class);
          }
          startActivity(intent);
        } else {
          startActivity(new Intent(LaunchAct.this, LoginMainAct.class));
        }
        // Closing this screen keeps the back button from returning to it.
        finish();
      }
    }, 2000);
  }

  private void showTipsDialog() {
    tipsDialog = new Dialog(this, R.style.Dialog);
    View view = LayoutInflater.from(this).inflate(R.layout.v_tips_dialog, null);
    view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Storing the flag before asking for permissions means later launches skip the dialog and
        // go straight to postDelay.
        SharedPreferencesUtil.putStringValueFromSP(Constants.LOGIN_TIPS_DIALOG, "true");
        tipsDialog.dismiss();
        requestAllPermissions();
      }
    });
    TextView contentView = view.findViewById(R.id.tv_content);
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
    String string = getString(R.string.tips_dialog_8);
    // Each link covers a fixed four characters, starting where its title is found in the full
    // text.
    int indexService = string.indexOf(getString(R.string.tips_dialog_9));//_服务协议
    int indexPolicy = string.indexOf(getString(R.string.tips_dialog_10));
    int indexPolicyEnd = indexPolicy + 4;
    spannableStringBuilder.append(getString(R.string.tips_dialog_8));
    ClickableSpan serviceSpan = new ClickableSpan() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(LaunchAct.this, WebViewAct.class);
        intent.putExtra("title", getString(R.string.tips_dialog_9));
        intent.putExtra("url", HttpConstants.USER_URL);
        startActivity(intent);
      }
    };
    ClickableSpan policySpan = new ClickableSpan() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(LaunchAct.this, WebViewAct.class);
        intent.putExtra("title", getString(R.string.tips_dialog_10));
        intent.putExtra("url", HttpConstants.DISCLAIMER_URL);
        startActivity(intent);
      }
    };
    spannableStringBuilder.setSpan(serviceSpan, indexService, indexService + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannableStringBuilder.setSpan(policySpan, indexPolicy, indexPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    contentView.setText(spannableStringBuilder);
    // The colour span runs from the start of the service link to the end of the policy link, so
    // any text between the two links is coloured as well. The text is set again after the colour
    // span and the movement method are added, so that both links become clickable.
    spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_theme_color)), indexService, indexPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    contentView.setMovementMethod(LinkMovementMethod.getInstance());
    contentView.setText(spannableStringBuilder);


    tipsDialog.setContentView(view);
    // Only agree or disagree closes it: this screen waits on that answer.
    tipsDialog.setCancelable(false);
    tipsDialog.setCanceledOnTouchOutside(false);
    tipsDialog.show();
    // The width is set after show(), once the dialog window exists: it is the screen width less
    // 100 dp converted by dip2px.
    WindowManager.LayoutParams layoutParams = tipsDialog.getWindow().getAttributes();
    layoutParams.width = (CommonUtil.getScreenWidth(this) - CommonUtil.dip2px(this, 100));
    tipsDialog.getWindow().setAttributes(layoutParams);
  }

  //请求所有的权限
  private void requestAllPermissions() {
    // Clearing first keeps permissions from a previous call from being requested twice.
    mPermissionList.clear();
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        mPermissionList.add(permission);
      }
    }
    if (mPermissionList.isEmpty()) {
      postDelay();
    } else {
      // The answer arrives in onRequestPermissionsResult, which carries the flow on.
      ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), PERMISSION_REQUEST);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The flow continues whatever was granted or refused; grantResults is not read.
    MPApp.getInstance().initUmeng();
    postDelay();
  }

  private void initNewUserBaseSet() {
    Gson gson = new Gson();
    RunSetUtil runSetUtil = new RunSetUtil();
    runSetUtil.setRunOpen(true);
    runSetUtil.setRunAutoStop(false);
    runSetUtil.setRunAI(true);
    runSetUtil.setDataWarm(gson.toJson(new SelectEntity(getString(R.string.data_item_2), "1")));
    runSetUtil.setMapType(Constants.MAP_TYPE_PING);
    runSetUtil.setHeartTime10(true);
    runSetUtil.setHeartTime5(true);
    SharedPreferencesUtil.putBooleanValueToSP(BleConstants.IS_OPEN_OFFLINE_KEY, false);
    SharedPreferencesUtil.putStringValueFromSP(BleConstants.HAS_SETTING_KEY, "Y");
  }
}
