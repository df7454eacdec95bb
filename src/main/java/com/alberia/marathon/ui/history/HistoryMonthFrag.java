/*
 * Shows one calendar month of run history as a bar chart, with a detail panel for the tapped day,
 * and lets the user page back through months but never forward past the month it starts on. The
 * view is built once: the views are wired, the chart tap listener is set, and loadCurrentDate then
 * stores currentDate, sets the title and calls loadData, which posts the month asynchronously. The
 * success callback keeps an answer only while its year and month still match currentDate. It then
 * parses the answer, and setData turns it into parallel per-day lists that the chart holds and the
 * tap listener reads back by bar index.
 */
package com.alberia.marathon.ui.history;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.HistoryDataItem;
import com.alberia.marathon.entity.MonthEntity;
import com.alberia.marathon.entity.MonthTotalEntity;
import com.alberia.marathon.entity.WeekInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseFrag;
import com.alberia.marathon.utils.DataUtil;
import com.alberia.marathon.utils.DateUtil;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.view.VProgressBarLayout;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class HistoryMonthFrag extends BaseFrag implements View.OnClickListener {

    private final String TAG = "HistoryMonthFrag";
    private View mRootView;

    //getView
    private VProgressBarLayout mVProgressBarLayout;
    private TextView tvTitle;
    private TextView historyDetailDistance;
    private TextView historyDetailSpeed;
    private TextView historyDetailHrv;
    private TextView historyDetailAbnormal;
    private View historyDetailView;
    private TextView historyDetailDay;
    private TextView historyDetailYear;

    /**
     * Month offset from the starting month, where 0 is the start and -2 is two months back; it
     * never rises above 0 because the right arrow only increments it while it is negative.
     */
    private int monthIndex = 0;
    /**
     * Month on screen, read by the request callback to drop stale answers and stored by setData in
     * the chart item, so it must be set before each request.
     */
    private Date currentDate;

    public static HistoryMonthFrag newInstance() {
        return new HistoryMonthFrag();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A view that already exists is returned as is, so coming back to this fragment neither
        // re-inflates nor re-requests, and the month last shown stays.
        if (mRootView != null) {
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.f_history_common, null);

        initView(mRootView);
        // Must follow initView, since it uses the chart and title views that initView looks up.
        initData();

        return mRootView;
    }

    private void initView(View mRootView) {
        mVProgressBarLayout = mRootView.findViewById(R.id.mVProgressBarLayout);
        mVProgressBarLayout.setProgressBarType(VProgressBarLayout.ProgressBarType.Month);
        tvTitle = mRootView.findViewById(R.id.tv_select);
        historyDetailDistance = mRootView.findViewById(R.id.historyDetailDistance);
        historyDetailSpeed = mRootView.findViewById(R.id.historyDetailSpeed);
        historyDetailHrv = mRootView.findViewById(R.id.historyDetailHrv);
        historyDetailAbnormal = mRootView.findViewById(R.id.historyDetailAbnormal);
        historyDetailView = mRootView.findViewById(R.id.historyDetailView);

        historyDetailDay = mRootView.findViewById(R.id.historyDetailDay);
        historyDetailYear = mRootView.findViewById(R.id.historyDetailYear);

        mRootView.findViewById(R.id.iv_left).setOnClickListener(this);
        mRootView.findViewById(R.id.iv_right).setOnClickListener(this);
    }

    private void initData() {
        mVProgressBarLayout.setOnChartClickListener(new VProgressBarLayout.OnChartClickListener() {
            @Override
            public void onChartClick(int clickIndex, boolean isSelect, float pressX) {
                HistoryDataItem entity = mVProgressBarLayout.getHistoryDataItem();
                // The four per-day lists are filled together in setData, so checking one list's
                // size covers them all; for a 30-entry month a tap on index 30 is ignored.
                if (entity != null && clickIndex < entity.getEverydayTotalAHR().size()) {
                    Double ahr = entity.getEverydayTotalAHR().get(clickIndex);
                    Double abnormal = entity.getEverydayTotalAbnormal().get(clickIndex);
                    Double distance = entity.getEverydayTotalDistance().get(clickIndex);
                    Double speed = entity.getEverydayTotalSpeed().get(clickIndex);

                    //update view
                    historyDetailDistance.setText(DataUtil.formatNumber(distance / 1000, 2));
                    // The speed was computed in setData as distance divided by time for that day,
                    // or 0 when either was 0.
                    historyDetailSpeed.setText(RunUtil.INSTANCE.getSpeed(speed));
                    historyDetailHrv.setText(String.valueOf(ahr));
                    historyDetailAbnormal.setText(String.valueOf(abnormal));
                    // The texts are updated on every tap, but the panel is shown only while the
                    // chart reports the bar as selected.
                    historyDetailView.setVisibility(isSelect ? View.VISIBLE : View.GONE);

                    int year = DateUtil.getYearOfDate(entity.getEverydayTotalDate());
                    int month = DateUtil.getMonthOfYear(entity.getEverydayTotalDate());
                    // The day is clickIndex + 1, so bar 0 is the 1st and bar 4 is the 5th; this
                    // holds only while the server list starts on the first day of the month.
                    historyDetailDay.setText(String.format(getString(R.string.history_chart_month_day), String.valueOf(month), String.valueOf(clickIndex + 1)));
                    historyDetailYear.setText(String.format(getString(R.string.history_chart_year), String.valueOf(year)));
                }
            }
        });


        // Starts from the current moment, and monthIndex is 0 to match.
        loadCurrentDate(new Date());

    }

    /**
     * currentDate is set before loadData because the request reads it and its answer is kept
     * only while currentDate still names the same month.
     */
    private void loadCurrentDate(Date date) {
        currentDate = date;
        // The title uses the same format_5 pattern that loadData uses to build the request time.
        tvTitle.setText(DateUtil.getFormatTime(date, getString(R.string.format_5)));
        loadData();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // There is no lower limit, so the user can page back indefinitely.
                monthIndex--;
                loadCurrentDate(DateUtil.getMonth(monthIndex));
                break;

            case R.id.iv_right:
                // Forward paging stops at offset 0, and beyond it only a toast is shown.
                if (monthIndex < 0) {
                    monthIndex++;
                    loadCurrentDate(DateUtil.getMonth(monthIndex));
                } else {
                    AppToastUtil.showShortToast(getContext(), getString(R.string.no_data));
                }
                break;
        }

    }

    public void loadData() {
        // currentDate is null until initData has run, so an earlier call sends nothing.
        if (currentDate != null) {
            int year = DateUtil.getYearOfDate(currentDate);
            String time = DateUtil.getFormatTime(currentDate, getString(R.string.format_5));
            // Formatting to text and parsing back means the posted time comes from the format_5
            // text alone, so any two dates that format alike send the same value.
            long format = DateUtil.getFormatTime(time, getString(R.string.format_5));
            int month = DateUtil.getMonthOfYear(currentDate);
            //网络请求,获取该月的数据
            doRequestGetData(format, year, month);
        }
    }

    public void doRequestGetData(long time, int year, int month) {
        // The server gets the same month as a time value and as separate year and month numbers.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("time", time);
        paramsMap.put("year", year);
        paramsMap.put("month", month);
        // year and month are captured by the callback and compared with currentDate when the
        // answer arrives.
        OkHttpManager.getInstance().postByAsyn(HttpConstants.HIS_MONTH_URL, paramsMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                // An answer for a month the arrows have already left is dropped.
                if (year != DateUtil.getYearOfDate(currentDate) || month != DateUtil.getMonthOfYear(currentDate)) {
                    return;
                }
                try {

                    LogUtil.d(TAG, response);
                    JSONObject jsonObject = new JSONObject(response);
                    // On success the payload is a JSON string inside errDesc, which Gson parses a
                    // second time into MonthEntity.
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        MonthEntity monthEntity = gson.fromJson(errDesc, new TypeToken<MonthEntity>() {
                        }.getType());
                        setData(monthEntity);
                    } else {
                        //错误提示
                        AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                    }

                } catch (Exception e) {
                    // The toast is shown only while the fragment is attached, since getString and
                    // getContext need a host.
                    if (isAdded()) {
                        AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                    }
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(IOException e) {
                if (isAdded()) {
                    AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                }
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }


    /**
     * Builds a HistoryDataItem with one entry per server day in four parallel lists, plus the
     * month averages, and gives it to the chart; a null entity leaves the chart as it was. It runs
     * inside onSuccess's try, so an exception here (for example, a null day list) ends in the
     * network-error toast.
     */
    private void setData(MonthEntity monthEntity) {
        if (monthEntity != null) {
            List<WeekInfoEntity> everydayTotalDatas = monthEntity.oneMonthEverydayDatas;
            MonthTotalEntity monthTotalDatas = monthEntity.oneMonthTotalDatas;
            HistoryDataItem entity = new HistoryDataItem();
            entity.setEverydayTotalDate(currentDate);
            for (WeekInfoEntity everyDayDatas : everydayTotalDatas) {

                double distance = everyDayDatas.everydayTotalDistance;
                entity.getEverydayTotalDistance().add(distance);
                // Abnormal is the sum of the two beat counts for the day, for example 2 + 3 = 5.
                double abnoraml = everyDayDatas.everydayTotalLoubo + everyDayDatas.everydayTotalZaobo;
                entity.getEverydayTotalAbnormal().add(abnoraml);
                int everydayTotalAHR = everyDayDatas.everydayTotalAHR;
                long everydayTotalTimeLong = everyDayDatas.everydayTotalTimeLong;
                int everydayTotalTimes = everyDayDatas.everydayTotalTimes;
                // The day's heart-rate total is averaged per session with integer division, so 451
                // over 3 sessions gives 150; with no sessions the raw value is kept.
                if (everydayTotalAHR > 0 && everydayTotalTimes > 0) {
                    everydayTotalAHR = everydayTotalAHR / everydayTotalTimes;
                }
                entity.getEverydayTotalAHR().add((double) everydayTotalAHR);
                double speed = 0.0;
                // Guards against a zero distance or time; for example, 5000 over 1500 gives about
                // 3.33, in whatever units the server uses.
                if (distance > 0 && everydayTotalTimeLong > 0) {
                    speed = distance / everydayTotalTimeLong;
                }
                entity.getEverydayTotalSpeed().add(speed);

            }
            if (monthTotalDatas != null) {
                int oneMonthTimes = monthTotalDatas.oneMonthTimes;
                // Month averages are set only when at least one session exists, so an empty month
                // keeps HistoryDataItem's defaults.
                if (oneMonthTimes > 0) {
                    int oneMonthAHR = monthTotalDatas.oneMonthAHR;
                    float oneMonthDistance = monthTotalDatas.oneMonthDistance;
                    long oneMonthTimeLong = monthTotalDatas.oneMonthTimeLong;
                    int oneMonthLoubo = monthTotalDatas.oneMonthLoubo;
                    int oneMonthZaobo = monthTotalDatas.oneMonthZaobo;

                    if (oneMonthDistance > 0 && oneMonthTimeLong > 0) {
                        // Float divided by long gives a float, so 42000 over 12600 gives about
                        // 3.33.
                        entity.setAverageEverydayTotalSpeed(oneMonthDistance / oneMonthTimeLong);
                    }
                    if (oneMonthAHR > 0) {
                        // Integer division truncates, so 1000 over 7 gives 142.
                        entity.setAverageEverydayTotalAHR(oneMonthAHR / oneMonthTimes);
                    }
                }
            }


            // The chart keeps this item, and the tap listener reads it back through
            // getHistoryDataItem.
            mVProgressBarLayout.setData(entity);
        }

    }


}
