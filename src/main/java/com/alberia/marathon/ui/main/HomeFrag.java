/*
 * Shows the home screen: running totals and week-on-week change, the latest run, cached weather
 * and air quality, and a device connection icon. onActivityCreated registers with EventBus and
 * fetches the summary, and onDestroy unregisters. While registered, connect events update the icon
 * and RunAddEvent triggers a fresh fetch. doRequestIndexInfo numbers each request so that only the
 * newest reply reaches loadHomeInfo, which fills the totals and either the last-run card or its
 * empty-state view. The click handlers send the user to starting a run, the live ECG screen or the
 * device list, depending on profile state and the shared BLE_CONNECT flag.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.HomeInfoEntity;
import com.alberia.marathon.entity.HomeLastEntity;
import com.alberia.marathon.entity.RunAddEvent;
import com.alberia.marathon.entity.WeatherEntity;
import com.alberia.marathon.entity.WeatherLives;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseFrag;
import com.alberia.marathon.ui.me.EditUserInfoAct;
import com.alberia.marathon.ui.run.RunJXReportAct;
import com.alberia.marathon.ui.run.RunReadyAct;
import com.alberia.marathon.ui.run.RunReportAct;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.SportUtils;
import com.alberia.marathon.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class HomeFrag extends BaseFrag implements View.OnClickListener {

  private final String TAG = "HomeFrag";

  private ImageView ivConnect;
  private TextView tvTotalDis;
  private TextView tvWeekDis;
  private TextView tvWeekDisUp;
  private TextView tvWeekSpeed;
  private TextView tvWeekSpeedUp;
  private TextView tvLastTime;
  private TextView tvLastType;
  private TextView tvLastDis;
  private TextView tvLasUserTime;
  private TextView tvLastSpeed;
  private TextView tvLastHeart;
  private TextView tvTemp;
  private View lastLayer;
  private View lastNoDatalayer;
  private ImageView ivWeather;
  private TextView tvZhiliang;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // All the view fields are looked up here by initView, so every later method that touches them
    // relies on onCreateView having run first.
    View view = inflater.inflate(R.layout.f_index_home, null);
    initView(view);
    return view;
  }

  public static HomeFrag newInstance() {
    return new HomeFrag();
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Registration is paired with the unregister in onDestroy; until then, both @Subscribe methods
    // below receive events.
    EventBus.getDefault().register(this);
    doRequestIndexInfo();
    // Weather comes from the cached SportUtils value rather than a request, and only the first
    // entry of lives is shown; a null or empty cache leaves the weather views as they are.
    WeatherEntity weahter = SportUtils.getWeahter();
    if (weahter != null && weahter.lives != null && weahter.lives.size() > 0) {
      WeatherLives weatherLives = weahter.lives.get(0);
      setWeather(weatherLives.weather, weatherLives.temperature);
    }
    setAirQuality(SportUtils.getQuality());
  }

  //1、处理连接状态的问题
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MessageEvent messageEvent) {
    // Only msgType_Connect is handled; every other message type is ignored.
    switch (messageEvent.messageType) {
      case msgType_Connect:
        int connectStatus = messageEvent.singleValue;
        deviceDisconnect(connectStatus);
        break;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRunLockEvent(RunAddEvent event) {
    // A run added while the host activity is gone or finishing causes no request.
    if (null != getActivity() && !getActivity().isFinishing()) {
      doRequestIndexInfo();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Resets the icon from the shared flag each time the screen resumes, so it matches the flag
    // even if no connect event came in since the view was built.
    if (StatusConstants.BLE_CONNECT) {
      ivConnect.setImageResource(R.drawable.ic_connected);
    } else {
      ivConnect.setImageResource(R.drawable.ic_disconnect);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  private void initView(View view) {
    ivWeather = view.findViewById(R.id.iv_weather);
    tvTemp = view.findViewById(R.id.tv_temp);
    tvZhiliang = view.findViewById(R.id.tv_zhiliang);
    ivConnect = view.findViewById(R.id.iv_connect);
    ivConnect.setOnClickListener(this);
    tvTotalDis = view.findViewById(R.id.tv_total_dis);

    tvWeekDis = view.findViewById(R.id.tv_week_dis);
    tvWeekDisUp = view.findViewById(R.id.tv_dis_up);

    tvWeekSpeed = view.findViewById(R.id.tv_week_speed);
    tvWeekSpeedUp = view.findViewById(R.id.tv_speed_up);

    tvLastTime = view.findViewById(R.id.tv_time);
    tvLastType = view.findViewById(R.id.tv_type);
    tvLastDis = view.findViewById(R.id.tv_last_dis);
    tvLasUserTime = view.findViewById(R.id.tv_last_time);
    tvLastSpeed = view.findViewById(R.id.tv_last_speed);
    tvLastHeart = view.findViewById(R.id.tv_last_hr);

    lastLayer = view.findViewById(R.id.last_layer);
    lastNoDatalayer = view.findViewById(R.id.endSportNoTv);

    view.findViewById(R.id.btn_real).setOnClickListener(this);
    view.findViewById(R.id.btn_start).setOnClickListener(this);

  }

  @Override
  public void onClick(View v) {
    int viewID = v.getId();
    switch (viewID) {
      case R.id.btn_start:
        //新用户
        if (UserUtil.isNewUser()) {
          //没信息
          AppToastUtil.showShortToast(getContext(), getString(R.string.complete_the_information));
          startActivity(new Intent(getContext(), EditUserInfoAct.class));
          return;
        }
        startActivity(new Intent(getContext(), RunReadyAct.class));
        break;
      case R.id.btn_real:
        // With a device connected this opens the live view; otherwise it opens the device list, so
        // the user can connect first.
        if (StatusConstants.BLE_CONNECT) {
          startActivity(new Intent(getContext(), RealEcgAct.class));
        } else {
          startActivity(BleDeviceActivity.createIntent(getActivity()));
        }
        break;
      case R.id.iv_connect:
        // The device list opens only when Bluetooth is on; otherwise a toast asks the user to turn
        // it on.
        if (BleUtil.checkBluetoothiSOpen(getActivity())) {
          startActivity(BleDeviceActivity.createIntent(getActivity()));
        } else {
          AppToastUtil.showShortToast(getContext(), getString(R.string.err_ble_open_msg));
        }
        break;
    }
  }

  private void deviceDisconnect(int single) {
    try {
      // Any status other than connected or disconnected leaves the icon unchanged.
      if (single == StatusConstants.CONNECT_TYPE_CONNECTED) {//连接
        ivConnect.setImageResource(R.drawable.ic_connected);
      } else if (single == StatusConstants.CONNECT_TYPE_DISCONNECTED) {
        ivConnect.setImageResource(R.drawable.ic_disconnect);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // The requests sent so far: only the answer to the last one is shown, as an earlier one can
  // answer later (the start's, after the reload of a run added meanwhile) with older totals.
  private int indexRequests;

  private void doRequestIndexInfo() {
    // The request sends an empty parameter map.
    HashMap<String, Object> params = new HashMap<>();
    // Taking the number before the call lets the callback compare it with the newest one: if two
    // fetches are sent as 1 and 2, the reply to 1 is dropped even when it arrives last.
    final int request = ++indexRequests;

    OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_INDEX_INFO, params, new OkHttpManager.OkHttpCallback() {
      @Override
      public void onFailure(IOException e) {
        // A failure only logs, so the screen keeps whatever values it showed before.
        LogUtil.i(TAG, "onError:" + e);
      }

      @Override
      public void onSuccess(Call call, String json) {
        if (request != indexRequests) {
          return;
        }
        try {
          Log.d(TAG, json);
          JSONObject jsonObject = new JSONObject(json);
          // The reply carries a status in ret, and on success errDesc holds the JSON of the
          // HomeInfoEntity. Any other status, or a parse error caught below, leaves the views
          // untouched.
          int ret = jsonObject.optInt("ret");
          String errDesc = jsonObject.optString("errDesc");
          if (ret == HttpConstants.serverRequestOK) {
            HomeInfoEntity homeInfoEntity = new Gson().fromJson(errDesc, new TypeToken<HomeInfoEntity>() {
            }.getType());
            loadHomeInfo(homeInfoEntity);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void loadHomeInfo(HomeInfoEntity homeInfoEntity) {
    if (homeInfoEntity != null) {
      // Distances are divided by 1000 and given one decimal: 12345 becomes 12.345 before
      // formatNumber with 1.
      tvTotalDis.setText(RunUtil.INSTANCE.formatNumber(homeInfoEntity.totalDistance / 1000f, 1));
      tvWeekDis.setText(RunUtil.INSTANCE.formatNumber(homeInfoEntity.nowDistance / 1000f, 1));
      tvWeekSpeed.setText(RunUtil.INSTANCE.secondTime((int) homeInfoEntity.nowSpeed));

      setWeekChange(tvWeekDisUp, homeInfoEntity.distanceChange);
      setWeekChange(tvWeekSpeedUp, homeInfoEntity.speedChange);

      final HomeLastEntity lastData = homeInfoEntity.lastData;


      // A last run with id 0 counts as no run, so the empty-state view is shown instead of the
      // card.
      if (lastData != null && lastData.id != 0) {
        lastLayer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent();
            // An intervalstate of 2 opens RunJXReportAct and any other value opens RunReportAct;
            // both receive the id as a string extra.
            if (lastData.intervalstate == 2) {
              intent.setClass(getContext(), RunJXReportAct.class);
            } else {
              intent.setClass(getContext(), RunReportAct.class);
            }
            intent.putExtra("id", String.valueOf(lastData.id));
            startActivity(intent);
          }
        });
        lastLayer.setVisibility(View.VISIBLE);
        lastNoDatalayer.setVisibility(View.GONE);
        tvLastTime.setText(RunUtil.INSTANCE.format(getContext(), new Date(lastData.timestamp)));

        tvLastDis.setText(String.format(getString(R.string.main_2_0_run_distance), RunUtil.INSTANCE.formatNumber(lastData.distance / 1000f, 1)));
        tvLasUserTime.setText(String.format(getString(R.string.main_2_0_run_time), RunUtil.INSTANCE.formatMiss(lastData.time)));
        tvLastSpeed.setText(String.format(getString(R.string.main_2_0_run_speed), RunUtil.INSTANCE.secondTime(lastData.aae)));
        // The type label depends on state and intervalstate. For interval runs, indoor or outdoor,
        // the distance text set just above is replaced by the section count. Any state other than
        // indoor or outdoor gets the third label, whatever its intervalstate.
        if (lastData.state == Constants.SPORT_TYPE_INDOOR) {
          if (lastData.intervalstate == 2) {
            tvLastType.setText(getString(R.string.main_2_0_run_txt_type_2_x));
            tvLastDis.setText(String.format(getString(R.string.main_2_0_interval_record_v6), String.valueOf(lastData.section)));
          } else {
            tvLastType.setText(getString(R.string.main_2_0_run_txt_type_2));
          }
        } else if (lastData.state == Constants.SPORT_TYPE_OUTDOOR) {
          if (lastData.intervalstate == 2) {
            tvLastType.setText(getString(R.string.main_2_0_run_txt_type_1_x));
            tvLastDis.setText(String.format(getString(R.string.main_2_0_interval_record_v6), String.valueOf(lastData.section)));
          } else {
            tvLastType.setText(getString(R.string.main_2_0_run_txt_type_1));
          }
        } else {
          tvLastType.setText(getString(R.string.main_2_0_run_txt_type_3));
        }

        // A heart rate of zero or less shows the null_value text instead of a number.
        if (lastData.ahr <= 0) {
          tvLastHeart.setText(getString(R.string.null_value));
        } else {
          tvLastHeart.setText(String.format(getString(R.string.main_2_0_run_hrv), String.valueOf(lastData.ahr)));
        }
      } else {
        lastLayer.setVisibility(View.GONE);
        lastNoDatalayer.setVisibility(View.VISIBLE);
      }


    }
  }

  private void setWeekChange(TextView textView, double num) {
    // The ratio is scaled to a whole percent by truncation: 0.125 gives 12.5 and shows "12%" as a
    // rise, while -0.083 gives -8.3, then -8, and the minus is stripped so the fall shows "8%". A
    // small fall such as -0.005 becomes -0.5, which truncates to 0 and shows "0%" with the down
    // text and colour.
    double currentChange = num * 100;

    try {
      if (currentChange >= 0) {
        String content = String.valueOf((int) currentChange) + "%";
        textView.setText(String.format(getString(R.string.main_2_0_run_up), content));
        textView.setTextColor(getResources().getColor(R.color.text_color_red));
      } else {
        String s = String.valueOf((int) currentChange);
        if (!TextUtils.isEmpty(s) && s.startsWith("-")) {
          s = s.substring(1, s.length());
        }
        String content = s + "%";
        textView.setText(String.format(getString(R.string.main_2_0_run_down), content));
        textView.setTextColor(getResources().getColor(R.color.main_theme_color));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setWeather(String weahter, String temp) {

    // A result of -1 means there is no icon for this weather, and the previous image stays.
    if (SportUtils.getWeatherIcon(weahter) != -1) {
      ivWeather.setImageResource(SportUtils.getWeatherIcon(weahter));
    }
    // The literal text "null" is treated like an empty temperature and shown as the null_value
    // text.
    if (!TextUtils.isEmpty(temp) && !TextUtils.equals("null", temp)) {
      tvTemp.setText(String.format(getString(R.string.training_value_3), temp));
    } else {
      tvTemp.setText(String.format(getString(R.string.training_value_3), getString(R.string.null_value)));
    }
  }

  public void setAirQuality(String quality) {

    // An empty or "null" quality leaves the previous text in place rather than clearing it.
    if (!TextUtils.isEmpty(quality) && !TextUtils.equals("null", quality)) {
      if (tvZhiliang != null) {
        tvZhiliang.setText(quality);
      }
    }
  }


}
