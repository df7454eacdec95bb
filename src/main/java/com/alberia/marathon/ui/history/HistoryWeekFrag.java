/*
 * Shows one Monday-to-Sunday week of run history as a bar chart, with a detail panel for the
 * tapped day, and pages back through weeks but never forward past the week it starts on. The
 * monday field is the shared key. One of the three week helpers sets it along with the title;
 * loadData reads it to post the year and week number asynchronously. The success callback drops
 * any answer whose year or week no longer matches monday. Otherwise setData builds parallel
 * per-day lists stamped with that Monday, which the chart holds and the tap listener reads back,
 * adding the bar index as days.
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
import com.alberia.marathon.entity.WeekEntity;
import com.alberia.marathon.entity.WeekInfoEntity;
import com.alberia.marathon.entity.WeekTotalEntity;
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

public class HistoryWeekFrag extends BaseFrag implements View.OnClickListener {

    private final String TAG = "HistoryWeekFrag";
    private View mRootView;

    //getView
    private VProgressBarLayout mVProgressBarLayout;
    /**
     * Monday of the week on screen; it is written only by the week-date helpers and read by
     * loadData, the stale check in onSuccess and setData.
     */
    private Date monday;
    private TextView tvTitle;
    private TextView historyDetailDistance;
    private TextView historyDetailSpeed;
    private TextView historyDetailHrv;
    private TextView historyDetailAbnormal;
    private View historyDetailView;
    private TextView historyDetailDay;
    private TextView historyDetailYear;

    public static HistoryWeekFrag newInstance( ) {
        return new HistoryWeekFrag();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Returning the cached view skips re-inflating and re-requesting, so the last week shown
        // stays on return.
        if(mRootView != null){
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.f_history_common,null);

        initView(mRootView);
        initData();

        return mRootView;
    }

    private void initView(View mRootView) {
        mVProgressBarLayout = (VProgressBarLayout) mRootView.findViewById(R.id.mVProgressBarLayout);
        mVProgressBarLayout.setProgressBarType(VProgressBarLayout.ProgressBarType.Week);
        tvTitle = (TextView) mRootView.findViewById(R.id.tv_select);

        historyDetailDistance = (TextView)mRootView.findViewById(R.id.historyDetailDistance);
        historyDetailSpeed = (TextView)mRootView.findViewById(R.id.historyDetailSpeed);
        historyDetailHrv = (TextView)mRootView.findViewById(R.id.historyDetailHrv);
        historyDetailAbnormal = (TextView)mRootView.findViewById(R.id.historyDetailAbnormal);

        historyDetailView = mRootView.findViewById(R.id.historyDetailView);
        historyDetailDay = (TextView)mRootView.findViewById(R.id.historyDetailDay);
        historyDetailYear = (TextView)mRootView.findViewById(R.id.historyDetailYear);

        mRootView.findViewById(R.id.iv_left).setOnClickListener(this);
        mRootView.findViewById(R.id.iv_right).setOnClickListener(this);
    }

    /**
     * Week offset from the starting week, where 0 is the start and -1 is the week before; it is
     * kept at 0 or below by the right-arrow check.
     */
    private  int weekIndex = 0;
    private void initData() {
        // loadCurrentWeekDate sets monday as a side effect, so it must run before loadData at the
        // end of this method, or nothing would be requested.
        tvTitle.setText(loadCurrentWeekDate());

        mVProgressBarLayout.setOnChartClickListener(new VProgressBarLayout.OnChartClickListener() {
            @Override
            public void onChartClick(int clickIndex, boolean isSelect, float pressX) {
                HistoryDataItem entity = mVProgressBarLayout.getHistoryDataItem();
                // All four lists are filled together in setData, so one size check covers them;
                // with 7 entries a tap on index 7 is ignored.
                if(entity != null && clickIndex< entity.getEverydayTotalAHR().size()){
                    Double ahr = entity.getEverydayTotalAHR().get(clickIndex);
                    Double abnormal = entity.getEverydayTotalAbnormal().get(clickIndex);
                    Double distance = entity.getEverydayTotalDistance().get(clickIndex);
                    Double speed = entity.getEverydayTotalSpeed().get(clickIndex);

                    //update view
                    historyDetailDistance.setText(DataUtil.formatNumber(distance/1000,2));
                    historyDetailSpeed.setText(RunUtil.INSTANCE.getSpeed(speed));
                    historyDetailHrv.setText(String.valueOf(ahr));
                    historyDetailAbnormal.setText(String.valueOf(abnormal));
                    // The texts change on every tap, but the panel is visible only while the bar
                    // is selected.
                    historyDetailView.setVisibility(isSelect?View.VISIBLE:View.GONE);

                    // The bar index is added as days to the shown week's Monday, so bar 0 is that
                    // Monday and bar 6 is its Sunday. This holds only while the server list starts
                    // on Monday.
                    Date dayDateOfDate = DateUtil.getDayDateOfDate(entity.getEverydayTotalDate(), clickIndex);

                    // The labels use fixed patterns with literal characters rather than string
                    // resources.
                    String day = DateUtil.getFormatTime(dayDateOfDate, "MM月dd日");
                    String year = DateUtil.getFormatTime(dayDateOfDate, "yyyy年");

                    historyDetailDay.setText(day);
                    historyDetailYear.setText(year);
                }
            }
        });
        // Requests the week whose Monday was just set for the title.
        loadData();
    }

    /**
     * Offset 0 matches the starting value of weekIndex.
     */
    private String loadCurrentWeekDate() {
        monday = DateUtil.getWeekDateMonday(0);
        Date sunday = DateUtil.getWeekDateSunday(0);

        return loadWeekDate(monday, sunday);
    }

    /**
     * This helper and loadNextWeekDate have the same body; only the calling arrow differs, and
     * each one reassigns monday.
     */
    private String loadBeforeWeekDate(int weekIndex) {
        monday = DateUtil.getWeekDateMonday(weekIndex);
        Date sunday = DateUtil.getWeekDateSunday(weekIndex);

        return loadWeekDate(monday, sunday);
    }

    private String loadNextWeekDate(int weekIndex) {
        monday = DateUtil.getWeekDateMonday(weekIndex);
        Date sunday = DateUtil.getWeekDateSunday(weekIndex);

        return loadWeekDate(monday, sunday);
    }

    /**
     * The title is the Monday text and the Sunday text joined by a hyphen, both formatted with the
     * same full year-month-day pattern.
     */
    private String loadWeekDate(Date monday, Date sunday) {
        String mondayStr = DateUtil.getFormatTime(monday, "yyyy年MM月dd日");
        String sundayStr = DateUtil.getFormatTime(sunday, "yyyy年MM月dd日");
        return mondayStr + "-" + sundayStr;
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // Setting the title first updates monday, which loadData then reads; the reverse
                // order would request the old week.
                weekIndex--;
                tvTitle.setText(loadBeforeWeekDate(weekIndex));
                loadData();
                break;

            case R.id.iv_right:
                // Forward paging stops at offset 0, and beyond it only a toast is shown.
                if(weekIndex< 0){
                    weekIndex++;
                    tvTitle.setText(loadNextWeekDate(weekIndex));
                    loadData();
                }  else {
                    AppToastUtil.showShortToast(getContext(),getString(R.string.no_data));
                }
                break;
        }

    }

    public void loadData() {
        // monday is null only before initData has set the title.
        if(monday != null){
            // The week number and year are both taken from monday, and onSuccess recomputes them
            // the same way to recognise its own week.
            int weekOfYear = DateUtil.getWeekOfYear(monday);
            int yearOfDate = DateUtil.getYearOfDate(monday);
            String time = DateUtil.getFormatTime(monday, "yyyy-MM-dd");
            // Formatting as year-month-day and parsing back means the posted time comes from the
            // day text alone, so any instant on the same day sends the same value.
            long format = DateUtil.getFormatTime(time, "yyyy-MM-dd");
            //网络请求,获取该星期的数据
            doRequestGetData(format,yearOfDate,weekOfYear);
        }
    }

    public void doRequestGetData(long time,int year,int week) {
        // The server gets the week as a time value and as separate year and week numbers.
        Map<String,Object> paramsMap = new HashMap<>();
        paramsMap.put("time",time);
        paramsMap.put("year",year);
        paramsMap.put("week",week);
        // year and week are captured by the callback for the stale-answer check.
        OkHttpManager.getInstance().postByAsyn(HttpConstants.HIS_WEEK_URL, paramsMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                // An answer for a week the arrows have already left is dropped.
                if (year != DateUtil.getYearOfDate(monday) || week != DateUtil.getWeekOfYear(monday)) {
                    return;
                }
                try {

                    LogUtil.d(TAG,response);
                    JSONObject jsonObject = new JSONObject(response);
                    // On success the payload is a JSON string in errDesc, which Gson parses into
                    // WeekEntity.
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if(ret == HttpConstants.serverRequestOK){
                        Gson gson = new Gson();
                        WeekEntity weekEntity = gson.fromJson(errDesc, new TypeToken<WeekEntity>() {
                        }.getType());
                        setData(weekEntity);
                    } else {
                        //错误提示
                        AppToastUtil.showShortToast(getContext(),getString(R.string.network_error));
                    }

                }catch (Exception e){
                    // The toast is shown only while attached, since getString and getContext need
                    // a host.
                    if(isAdded()) {
                        AppToastUtil.showShortToast(getContext(),getString(R.string.network_error));
                    }
                    LogUtil.e(TAG,"register fail:"+e.toString());
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(IOException e) {
                if(isAdded()) {
                    AppToastUtil.showShortToast(getContext(),getString(R.string.network_error));
                }
                LogUtil.e(TAG,"register fail:"+e.toString());
            }
        });
    }


    /**
     * Builds a HistoryDataItem with one entry per server day in four parallel lists, plus the week
     * averages, and gives it to the chart; a null entity changes nothing. Any exception here is
     * caught in onSuccess and ends in the network-error toast.
     */
    private void setData(WeekEntity weekEntity) {
        if(weekEntity!= null){
            List<WeekInfoEntity> everydayTotalDatas = weekEntity.oneWeekEverydayDatas;
            WeekTotalEntity everydayTotalAveDatas = weekEntity.oneWeekTotalDatas;
            HistoryDataItem entity = new HistoryDataItem();
            // Stores the same Monday that the request was built from (onSuccess drops the answers
            // for other weeks).
            entity.setEverydayTotalDate(monday);
            for (WeekInfoEntity everyDayDatas : everydayTotalDatas) {

                double distance = everyDayDatas.everydayTotalDistance;
                entity.getEverydayTotalDistance().add(distance);
                // Abnormal is the day's two beat counts added together, for example 1 + 4 = 5.
                double abnoraml = everyDayDatas.everydayTotalLoubo + everyDayDatas.everydayTotalZaobo;
                entity.getEverydayTotalAbnormal().add(abnoraml);
                int everydayTotalAHR = everyDayDatas.everydayTotalAHR;
                long everydayTotalTimeLong = everyDayDatas.everydayTotalTimeLong;
                int everydayTotalTimes = everyDayDatas.everydayTotalTimes;
                // Per-session average with integer division, so 302 over 2 sessions gives 151;
                // with no sessions the raw value is kept.
                if(everydayTotalAHR> 0 && everydayTotalTimes> 0){
                    everydayTotalAHR = everydayTotalAHR / everydayTotalTimes;
                }
                entity.getEverydayTotalAHR().add((double) everydayTotalAHR);
                double speed = 0.0;
                // Speed stays 0 unless both distance and time are positive; 3000 over 1000 gives
                // 3.0.
                if(distance>0 &&everydayTotalTimeLong>0){
                    speed = distance / everydayTotalTimeLong;
                }
                entity.getEverydayTotalSpeed().add(speed);

            }
            if (everydayTotalAveDatas != null ) {
                int oneWeekTimes = everydayTotalAveDatas.oneWeekTimes;
                // Week averages are set only when the week has at least one session; otherwise
                // HistoryDataItem's defaults remain.
                if(oneWeekTimes>0){
                    int oneWeekAHR = everydayTotalAveDatas.oneWeekAHR;
                    float oneWeekDistance = everydayTotalAveDatas.oneWeekDistance;
                    long oneWeekTimeLong = everydayTotalAveDatas.oneWeekTimeLong;
                    int oneWeekLoubo = everydayTotalAveDatas.oneWeekLoubo;
                    int oneWeekZaobo = everydayTotalAveDatas.oneWeekZaobo;

                    if (oneWeekDistance > 0 && oneWeekTimeLong > 0) {
                        // Float over long gives a float, so 21000 over 7000 gives 3.0.
                        entity.setAverageEverydayTotalSpeed(oneWeekDistance / oneWeekTimeLong);
                    }
                    if (oneWeekAHR > 0) {
                        // Integer division truncates, so 900 over 7 gives 128.
                        entity.setAverageEverydayTotalAHR(oneWeekAHR / oneWeekTimes);
                    }
                }

            }

            // The chart keeps this item, and the tap listener reads it back through
            // getHistoryDataItem.
            mVProgressBarLayout.setData(entity);
        }

    }


}
