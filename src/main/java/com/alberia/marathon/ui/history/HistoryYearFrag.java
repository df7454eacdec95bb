/*
 * Shows one year of monthly history in a bar chart, steps between years with two arrow buttons and
 * shows one month's figures when a bar is tapped. Each year change goes through loadCurrentDate,
 * which stores currentDate, updates the year label and posts a request for that year. A successful
 * response is turned by setData into a HistoryDataItem holding four per-month lists with matching
 * indexes, plus yearly averages, and handed to the chart. The bar-click listener reads the same
 * lists back by bar index. yearIndex and currentDate are the shared state that ties the arrows,
 * the request and the labels together.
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
import com.alberia.marathon.entity.YearEntity;
import com.alberia.marathon.entity.YearInfoEntity;
import com.alberia.marathon.entity.YearTotalEntity;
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

public class HistoryYearFrag extends BaseFrag implements View.OnClickListener {

    private final String TAG = "HistoryYearFrag";
    private VProgressBarLayout mVProgressBarLayout;
    private View mRootView;
    private TextView tv_select;

    /**
     * Offset in years from the current year, passed to DateUtil.getYear. It starts at 0, iv_left
     * lowers it with no limit, and iv_right raises it only while it is below 0, so it never goes
     * above 0.
     */
    private int yearIndex = 0;
    /**
     * Set only by loadCurrentDate. It is read by loadData for the request year, by onSuccess to
     * drop answers for another year, by setData, and by the bar-click labels.
     */
    private Date currentDate;
    private TextView historyDetailDistance;
    private TextView historyDetailSpeed;
    private TextView historyDetailHrv;
    private TextView historyDetailAbnormal;
    private View historyDetailView;

    private TextView historyDetailDay, historyDetailYear;

    public static HistoryYearFrag newInstance() {
        return new HistoryYearFrag();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept across view re-creation, so initView and initData run once per fragment
        // instance and the year already shown is kept.
        if (mRootView != null) return mRootView;
        mRootView = inflater.inflate(R.layout.f_history_common, null);
        initView(mRootView);
        initData();
        return mRootView;
    }

    private void initView(View view) {
        mVProgressBarLayout = (VProgressBarLayout) view.findViewById(R.id.mVProgressBarLayout);
        // Puts the chart into yearly mode, one bar per month entry.
        mVProgressBarLayout.setProgressBarType(VProgressBarLayout.ProgressBarType.Year);
        tv_select = (TextView) view.findViewById(R.id.tv_select);

        historyDetailDistance = (TextView) view.findViewById(R.id.historyDetailDistance);
        historyDetailSpeed = (TextView) view.findViewById(R.id.historyDetailSpeed);
        historyDetailHrv = (TextView) view.findViewById(R.id.historyDetailHrv);
        historyDetailAbnormal = (TextView) view.findViewById(R.id.historyDetailAbnormal);
        historyDetailView = view.findViewById(R.id.historyDetailView);
        historyDetailDay = (TextView) view.findViewById(R.id.historyDetailDay);
        historyDetailYear = (TextView) view.findViewById(R.id.historyDetailYear);

        view.findViewById(R.id.iv_left).setOnClickListener(this);
        view.findViewById(R.id.iv_right).setOnClickListener(this);
    }

    private void initData() {
        mVProgressBarLayout.setOnChartClickListener(new VProgressBarLayout.OnChartClickListener() {
            @Override
            public void onChartClick(int currentIndex, boolean isShowPopLayer, float pressX) {
                HistoryDataItem historyDataItem = mVProgressBarLayout.getHistoryDataItem();
                // The item is null until the first successful response. The four lists are filled
                // together in setData, so checking the size of one list also bounds the other
                // three.
                if (historyDataItem != null
                        && currentIndex < historyDataItem.getEverydayTotalAHR().size()) {

                    Double totalHRV = historyDataItem.getEverydayTotalAHR().get(currentIndex);
                    Double totalAbnormal = historyDataItem.getEverydayTotalAbnormal().get(currentIndex);
                    Double totalDistance = historyDataItem.getEverydayTotalDistance().get(currentIndex);
                    Double totalSpeed = historyDataItem.getEverydayTotalSpeed().get(currentIndex);

                    // Distance is divided by 1000 before formatting to two places, so 12345
                    // becomes 12.345 before DataUtil rounds or cuts it.
                    historyDetailDistance.setText(DataUtil.formatNumber(totalDistance / 1000d, 2));
                    historyDetailSpeed.setText(RunUtil.INSTANCE.getSpeed(totalSpeed));
                    historyDetailHrv.setText(String.valueOf(totalHRV));
                    historyDetailAbnormal.setText(String.valueOf(totalAbnormal));
                    // The text fields are updated on every click, but the detail panel is shown
                    // only when the chart asks for the pop layer.
                    historyDetailView.setVisibility(isShowPopLayer ? View.VISIBLE : View.GONE);

                    int year = DateUtil.getYearOfDate(currentDate);
                    // currentIndex is zero-based, so bar 0 is labelled month 1 and bar 11 is
                    // labelled month 12.
                    historyDetailDay.setText(String.format(getString(R.string.history_chart_month),
                            String.valueOf(currentIndex + 1)));
                    historyDetailYear.setText(String.format(getString(R.string.history_chart_year),
                            String.valueOf(year)));
                }

            }
        });

        // The first load uses today, with yearIndex still at 0.
        loadCurrentDate(new Date());
    }

    private void loadCurrentDate(Date currentDate) {
        // This must be set before loadData, because loadData reads it for the request and
        // onSuccess compares the answer's year against it.
        this.currentDate = currentDate;
        tv_select.setText(DateUtil.getFormatTime(currentDate, getString(R.string.format_2)));

        loadData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left:
                yearIndex--;
                loadCurrentDate(DateUtil.getYear(yearIndex));
                break;
            case R.id.iv_right:
                // Moving forward stops at the current year. At offset 0, a no_data toast is shown
                // and no request is made.
                if (yearIndex < 0) {
                    yearIndex++;
                    loadCurrentDate(DateUtil.getYear(yearIndex));
                } else {
                    AppToastUtil.showShortToast(getContext(), getString(R.string.no_data));
                }
                break;
        }
    }

    public void loadData() {
        // Guards against a call that arrives before loadCurrentDate has set a date.
        if (currentDate == null) return;
        doRequestGetData(DateUtil.getYearOfDate(currentDate));
    }

    public void doRequestGetData(int year) {
        Map<String, Object> params = new HashMap<>();
        params.put("year", year);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.HIS_YEAR_URL, params,
                new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                // An answer for a year the arrows have already left is dropped.
                if (year != DateUtil.getYearOfDate(currentDate)) return;
                try {
                    LogUtil.d(TAG, result);
                    JSONObject jsonObject = new JSONObject(result);
                    // The envelope carries a status in "ret". On success, "errDesc" holds the
                    // payload as a JSON string, which Gson then parses.
                    String errDesc = jsonObject.optString("errDesc");
                    int code = jsonObject.optInt("ret");

                    if (code == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        YearEntity yearEntity = gson.fromJson(errDesc, new TypeToken<YearEntity>() {
                        }.getType());
                        // setData runs inside the try, so a malformed payload that throws there
                        // ends in the same network_error toast as a parse failure.
                        setData(yearEntity);
                    } else {
                        AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                    }
                } catch (Exception e) {
                    // getString needs the fragment to be attached, so the toast is skipped once
                    // the fragment is detached. The error is still logged.
                    if (isAdded())
                        AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                if (isAdded())
                    AppToastUtil.showShortToast(getContext(), getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    /**
     * A null entity is ignored and the chart keeps its previous data.
     */
    private void setData(YearEntity yearEntity) {
        if (yearEntity != null) {
            List<YearInfoEntity> oneYearEveryMonthDatas = yearEntity.oneYearEveryMonthDatas;
            YearTotalEntity oneYearTotalDatas = yearEntity.oneYearTotalDatas;

            // A new item is built for each response, so lists from an earlier year never mix with
            // the new one.
            HistoryDataItem historyDataItem = new HistoryDataItem();
            historyDataItem.setEverydayTotalDate(currentDate);

            // One entry is added per month record the server returns. If the list is absent,
            // size() throws and the caller's catch shows the error toast.
            int length = oneYearEveryMonthDatas.size();
            for (int i = 0; i < length; i++) {
                YearInfoEntity yearInfoEntity = oneYearEveryMonthDatas.get(i);

                double totalDistance = yearInfoEntity.everyMonthTotalDistance;
                historyDataItem.getEverydayTotalDistance().add(totalDistance);

                // The abnormal value is the sum of the two per-month counts everyMonthTotalLoubo
                // and everyMonthTotalZaobo.
                double totalAbnormal = yearInfoEntity.everyMonthTotalLoubo + yearInfoEntity.everyMonthTotalZaobo;
                historyDataItem.getEverydayTotalAbnormal().add(totalAbnormal);

                int totalHRV = yearInfoEntity.everyMonthTotalAHR;
                long totalTime = yearInfoEntity.everyMonthTotalTimeLong;
                int totalTimes = yearInfoEntity.everyMonthTotalTimes;
                // This turns the monthly AHR total into a per-run average using integer division.
                // For example, 450 over 3 runs gives 150, and 10 over 3 gives 3. When there are no
                // runs, the raw total is kept.
                if (totalHRV > 0 && totalTimes > 0) {
                    totalHRV = totalHRV / totalTimes;
                }
                historyDataItem.getEverydayTotalAHR().add(Double.valueOf(totalHRV));

                double totalSpeed = 0;
                // Speed is distance over time. For example, 5000 over 1500 gives about 3.33.
                // Either value being zero leaves speed at 0, which avoids dividing by zero.
                if (totalDistance > 0 && totalTime > 0) {
                    totalSpeed = totalDistance / totalTime;
                }
                historyDataItem.getEverydayTotalSpeed().add(totalSpeed);
            }

            // Yearly averages are set only when the year has at least one run. Otherwise the item
            // keeps its default averages.
            if (oneYearTotalDatas != null) {
                int totalTimes = oneYearTotalDatas.oneYearTimes;
                if (totalTimes > 0) {
                    int totalHRV = oneYearTotalDatas.oneYearAHR;
                    float totalDistance = oneYearTotalDatas.oneYearDistance;
                    long totalTime = oneYearTotalDatas.oneYearTimeLong;
                    int totalLoubo = oneYearTotalDatas.oneYearLoubo;
                    int totalZaobo = oneYearTotalDatas.oneYearZaobo;
                    if (totalDistance > 0 && totalTime > 0) {
                        // The float distance is divided by the long time in float arithmetic, then
                        // narrowed back to float for the setter.
                        double avgSpeed = totalDistance / totalTime;
                        historyDataItem.setAverageEverydayTotalSpeed((float) avgSpeed);
                    }
                    if (totalHRV > 0) {
                        // Integer division: a total of 1000 over 7 runs gives 142.
                        int avgAHR = totalHRV / totalTimes;
                        historyDataItem.setAverageEverydayTotalAHR(avgAHR);
                    }
                }
            }

            // Hands the item to the chart. The bar-click listener later reads it back through
            // getHistoryDataItem.
            mVProgressBarLayout.setData(historyDataItem);
        }

    }
}
