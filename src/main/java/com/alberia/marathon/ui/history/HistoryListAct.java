/*
 * Shows a paged, date-grouped list of run records, either the user's own or, when a fromUid extra
 * is given, another user's. A year/month picker marks the months that have records. Picking a
 * month sets the filter and reloads from page 1, and pull-to-refresh and deletion reload the same
 * way. addData requests the current page and a scroll to the bottom advances it.
 * parseHistoryResult then rebuilds the shown rows from every record fetched since the last reload,
 * with one header row per date. Own records can be long-pressed to delete, and tapping a record
 * opens its report.
 */
package com.alberia.marathon.ui.history;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.adapter.HistoryAdapter2;
import com.alberia.marathon.entity.History;
import com.alberia.marathon.entity.HistoryData;
import com.alberia.marathon.entity.RunAddEvent;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.run.RunJXReportAct;
import com.alberia.marathon.ui.run.RunReportAct;
import com.alberia.marathon.utils.CommonDataUtil;
import com.alberia.marathon.utils.DateUtil;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.HistoryDateView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * 历史记录列表界面
 *
 */
public class HistoryListAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private final String TAG = HistoryListAct.class.getSimpleName();
    private ListView mExpandableListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private HistoryAdapter2 mAdapter;
    /**
     * Backing list shared with mAdapter. It holds header rows and records in display order, is
     * changed in place and is followed by notifyDataSetChanged.
     */
    private List<HistoryData> allRecords = new ArrayList<>();
    /**
     * Every record fetched since the last reload, across all pages; allRecords is rebuilt from it
     * after each page arrives.
     */
    private List<HistoryData> tempRecords = new ArrayList<>();

    /**
     * Page size sent as "numbers". It is also the item count the list must reach before a scroll
     * to the bottom loads more, and header rows count toward it.
     */
    private int maxItemCount = 20;
    // 用于判断请求数据库的最下面一条记录
    private boolean isBottom = false;
    private boolean inLoading = false;
    //最新数据的当前页
    private int page = 1;


    private TextView recordDateTv;
    private HistoryDateView mHistoryDateView;
    private View historyDataBkView;

    /**
     * Date string of the last header added while grouping. Resetting it to empty makes the next
     * rebuild start with a fresh header.
     */
    private String lastDateTitle;
    /**
     * year and month filter the list request. Each is sent only when above 0, and both start at 0.
     */
    private int year;
    private int month;

    private TextView tvLeft, tvRight;

    /**
     * Intent extra keys: fromUid selects whose records are listed, and fromName is the text shown
     * for that person.
     */
    public static final String FROM_UID_KEY = "fromUid";
    public static final String FROM_NAME_KEY = "fromName";

    /**
     * Empty means own records. A non-empty value switches to the other-user endpoint, turns off
     * deletion and is passed on to the report screens.
     */
    private String fromUid = "";
    //从所在记录的name
    private String fromName = "";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_history_list);
        initView();
        initData();
    }


    private void initView() {
        recordDateTv = findViewById(R.id.recordDateTv);
        recordDateTv.setOnClickListener(this);
        mHistoryDateView = findViewById(R.id.mHistoryDateView);
        mSwipeRefreshLayout = findViewById(R.id.mSwipeRefreshLayout);
        mExpandableListView = findViewById(R.id.mExpandableListView);
        historyDataBkView = findViewById(R.id.historyDataBkView);
        tvLeft = findViewById(R.id.tv_left);
        findViewById(R.id.back_layer).setOnClickListener(this);
        tvRight = findViewById(R.id.tv_right);
        tvRight.setOnClickListener(this);

        // Touching the background hides the picker. Returning false leaves the touch unconsumed
        // for the view's own handling.
        historyDataBkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHistoryDateView.setVisibility(View.GONE);
                return false;
            }
        });

        mHistoryDateView.setOnHistoryDateChangeListener(new HistoryDateView.OnHistoryDateChangeListener() {
            @Override
            public void onYearChange(@NotNull String year) {
                // A year change only refreshes which months are marked; the list itself is not
                // reloaded.
                HistoryListAct.this.year = CommonDataUtil.parseIntValue(year);
                loadYearData(HistoryListAct.this.year);
            }

            @Override
            public void onMonthChange(@NotNull String year, @NotNull String month) {
                // A month pick sets both filters, hides the picker, retitles and reloads the list
                // from page 1.
                HistoryListAct.this.year = CommonDataUtil.parseIntValue(year);
                HistoryListAct.this.month = CommonDataUtil.parseIntValue(month);
                mHistoryDateView.setVisibility(View.GONE);
                recordDateTv.setText(String.format(getString(R.string.main_2_0_interval_record_v5), year, month));
                refreshData();
            }
        });

        initListView();
    }

    private void initData() {
        if (getIntent().hasExtra(FROM_UID_KEY)) {
            fromUid = getIntent().getStringExtra(FROM_UID_KEY);
        }

        if (getIntent().hasExtra(FROM_NAME_KEY)) {
            fromName = getIntent().getStringExtra(FROM_NAME_KEY);
        }
        // With no fromName, the right button gets a new listener that opens ShareToMeAct in place
        // of the finish() it reaches through onClick. Otherwise the left text shows the other
        // user's name.
        if (TextUtils.isEmpty(fromName)) {
            tvRight.setText(getString(R.string.data_share_txt_2));
            tvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(HistoryListAct.this, ShareToMeAct.class));
                }
            });
        } else {
            tvLeft.setText(fromName);
        }

        if (TextUtils.isEmpty(fromUid)) {
            // Deletion is offered only when listing own records.
            mExpandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final HistoryData historyRecord = allRecords.get((int) id);
                    // Header rows (non-empty groupTitle) get no dialog, but the long press is
                    // still consumed by returning true.
                    if (historyRecord != null && TextUtils.isEmpty(historyRecord.groupTitle)) {
                        DialogHelper.showHintDialog3(HistoryListAct.this, getString(R.string.report_del_title),
                                getString(R.string.report_del_msg),
                                getString(R.string.cancel_label), getString(R.string.confirm_label),
                                new MaterialDialog.SingleButtonCallback() {

                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog,
                                                        @NonNull DialogAction which) {
                                        doRequestDel(historyRecord.id);
                                        dialog.dismiss();
                                    }
                                }, null, R.color.main_theme_color);
                    }
                    return true;
                }
            });
        }
        // The first load runs with the year and month fields still 0, so no period is sent. A
        // reply carrying a year and month then sets the title and picker.
        addData();
        Date nowDate = new Date();
        String titleDate = DateUtil.getFormatTime(nowDate, getString(R.string.format_5));
        recordDateTv.setText(titleDate);
        // This local year is separate from the year field, which stays unchanged here; it only
        // selects which year's month marks are fetched.
        int year = DateUtil.getYearOfDate(nowDate);
        mHistoryDateView.notifyDataSetChangedMonth(month - 1);
        loadYearData(year);
    }

    private void initListView() {

        mExpandableListView = findViewById(R.id.mExpandableListView);
        mSwipeRefreshLayout = findViewById(R.id.mSwipeRefreshLayout);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The adapter reads allRecords directly, so every change to that list must be followed by
        // notifyDataSetChanged.
        mAdapter = new HistoryAdapter2(this, allRecords);
        mExpandableListView.setAdapter(mAdapter);

        mExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryData historyRecord = allRecords.get((int) id);
                // Only record rows with a positive id open a report. intervalState 2 picks
                // RunJXReportAct, and any other value picks RunReportAct.
                if (historyRecord != null && TextUtils.isEmpty(historyRecord.groupTitle) && historyRecord.id > 0) {
                    Intent intent;
                    if (historyRecord.intervalState == 2) {
                        intent = new Intent(HistoryListAct.this, RunJXReportAct.class);
                    } else {
                        intent = new Intent(HistoryListAct.this, RunReportAct.class);
                    }
                    intent.putExtra("id", String.valueOf(historyRecord.id));
                    intent.putExtra("fromUid", fromUid);
                    intent.putExtra("fromName", fromName);
                    startActivityForResult(intent, 1);
                }
            }
        });

        mExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 当自己定义的数据大于等于自己所计算数据的时候才滚动并且到底部
                if (totalItemCount >= maxItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (!isBottom && !inLoading) {
                        isBottom = true;
                        //进入加载更多
                        page++;
                        addData();
                    }
                } else {
                    // 在这个位置每次都刷新isBottom状态
                    isBottom = false;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    private void refreshData() {
        // The reset and reload run 500 ms later on a Handler for the calling thread. page, the
        // date title and both lists are cleared so the reload starts again from page 1.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                lastDateTitle = "";
                allRecords.clear();
                tempRecords.clear();
                if (null != mAdapter) {
                    mAdapter.notifyDataSetChanged();
                }
                addData();
            }
        }, 500);
    }

    private void addData() {
        // The spinner stays on until the response or failure handler turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        doRequestSelectSport(page, String.valueOf(maxItemCount), year, month, fromUid);
    }

    private void loadYearData(int year) {
        // Uses fromUid if it is set, otherwise the id from UserUtil.getUser(); if neither exists,
        // no uid is sent.
        String uid = fromUid;
        if (TextUtils.isEmpty(uid)) {
            UserInfoEntity userInfoEntity = UserUtil.getUser();
            if (userInfoEntity != null) {
                uid = String.valueOf(userInfoEntity.id);
            }

        }
        doRequestGetYearData(String.valueOf(year), uid);
    }

    public void doRequestGetYearData(String year, String fromUid) {
        Map<String, Object> map = new HashMap<>();
        map.put("year", year);
        if (!TextUtils.isEmpty(fromUid)) {
            map.put("uid", fromUid);
        }
        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_YEAR_LIST_URl, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    LogUtil.d(TAG, json);
                    JSONObject jsonObject = new JSONObject(json);
                    String errDesc = jsonObject.optString("errDesc");
                    // errDesc carries a JSON array of month numbers.
                    ArrayList<Integer> list = new Gson().fromJson(errDesc, new TypeToken<ArrayList<Integer>>() {
                    }.getType());
                    if (list != null) {
                        // Builds 12 flags, where index i is true when month i+1 appears in the
                        // reply. Example: [3, 7] gives true at indexes 2 and 6, and values outside
                        // 1 to 12 match nothing. Parse errors fall into the catch and show the
                        // network error toast.
                        List<Boolean> monthList = new ArrayList<>();
                        for (int i = 0; i < 12; i++) {
                            boolean isExist = false;
                            for (int j = 0; j < list.size(); j++) {
                                if (i == list.get(j) - 1) {
                                    isExist = true;
                                    break;
                                }
                            }
                            monthList.add(isExist);
                        }
                        mHistoryDateView.notifyDataSetChanged(monthList);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(HistoryListAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(HistoryListAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }

        });
    }

    public void doRequestSelectSport(int page, String numbers, int year, int month, String fromUid) {
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("numbers", numbers);
        String url;
        // Own records use GET_SPORT_LIST. Another user's records use GET_OTHER_SPORT_LIST and also
        // send fromUid.
        if (TextUtils.isEmpty(fromUid)) {
            url = HttpConstants.GET_SPORT_LIST;
        } else {
            map.put("fromUid", fromUid);
            url = HttpConstants.GET_OTHER_SPORT_LIST;
        }
        if (year > 0) {
            map.put("year", year);
        }
        if (month > 0) {
            map.put("month", month);
        }
        OkHttpManager.getInstance().postByAsyn(url, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    LogUtil.d(TAG, json);
                    // The spinner is stopped before parsing, so it also stops when parsing throws.
                    mSwipeRefreshLayout.setRefreshing(false);

                    JSONObject jsonObject = new JSONObject(json);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    // Any other ret leaves the list as it is and shows no message.
                    if (ret == HttpConstants.serverRequestOK) {
                        History history = new Gson().fromJson(errDesc, new TypeToken<History>() {
                        }.getType());
                        if (history != null) {
                            int currentYear = history.year;
                            int month = history.month;

                            // When the server's year and month are both non-zero, they replace the
                            // title and the picker selection. The picker takes a 0-based index, so
                            // month 5 selects index 4.
                            if (currentYear != 0 && month != 0) {
                                recordDateTv.setText(String.format(getString(R.string.history_date), currentYear, month));
                                mHistoryDateView.notifyDataSetChangedMonth(month - 1);
                            }
                        }

                        parseHistoryResult(history.list);

                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(HistoryListAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                mSwipeRefreshLayout.setRefreshing(false);
                // The page was not loaded: the next scroll to the bottom asks for it again.
                if (page > 1) {
                    // page here is the request's parameter, not the field, so the field is set to
                    // one below the page that failed. Example: a failed page 3 leaves the field at
                    // 2.
                    HistoryListAct.this.page = page - 1;
                }
                AppToastUtil.showShortToast(HistoryListAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    /**
     * tempRecords keeps every record fetched since the last refresh. allRecords is rebuilt from
     * it, with a header row added whenever the date differs from the row before it. Example:
     * records dated 05-01, 05-01 and 05-02 give header 05-01, two records, header 05-02, one
     * record. A date that comes back after another date gets a second header. lastDateTitle
     * starts empty for each rebuild, so the first record always gets its header.
     */
    private void parseHistoryResult(List<HistoryData> list) {

        if (null != list) {
            allRecords.clear();
            lastDateTitle = "";
            tempRecords.addAll(list);
        }
        for (HistoryData data : tempRecords) {
            String formatTime = RunUtil.INSTANCE.getFormatTime(data.timestamp, "yyyy-MM-dd");
            if (!TextUtils.equals(formatTime, lastDateTitle)) {
                lastDateTitle = formatTime;
                allRecords.add(new HistoryData(formatTime));
            }
            allRecords.add(data);
        }

        // Only this notify makes the rebuilt rows appear, since the adapter shares allRecords.
        mAdapter.notifyDataSetChanged();
    }


    public void doRequestDel(int id) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);

        OkHttpManager.getInstance().postByAsyn(HttpConstants.DEL_SPORT_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    LogUtil.d(TAG, json);

                    JSONObject jsonObject = new JSONObject(json);
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    // After a deletion the list reloads from page 1, and a RunAddEvent is posted
                    // so that EventBus subscribers learn of the change.
                    if (ret == HttpConstants.serverRequestOK) {
                        onRefresh();

                        EventBus.getDefault().post(new RunAddEvent());
                    } else {
                        // When the server refuses, its errDesc text is shown as the message.
                        AppToastUtil.showShortToast(HistoryListAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(HistoryListAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(HistoryListAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }

        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recordDateTv:
                mHistoryDateView.setVisibility(mHistoryDateView.isShown() ? View.GONE : View.VISIBLE);
                break;
            case R.id.back_layer:
                finish();
                break;
            // This case is reached only when viewing another user's records, because for own
            // records initData replaced this listener with one that opens ShareToMeAct.
            case R.id.tv_right:
                finish();
                break;
        }

    }
}
