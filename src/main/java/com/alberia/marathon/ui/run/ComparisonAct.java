/*
 * Loads the first page of up to 10 sport records from the server and shows them two ways. The list
 * view shows them in server order, and the heart chart gets a copy sorted by the records' natural
 * ordering. Tapping a row passes that row's id to the chart, which draws its inner marker line for
 * it. A network or parse failure shows a toast, while a non-OK ret from the server leaves both
 * views empty with no message.
 */
package com.alberia.marathon.ui.run;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alberia.marathon.R;
import com.alberia.marathon.adapter.ComparisonAdapter;
import com.alberia.marathon.entity.History;
import com.alberia.marathon.entity.HistoryData;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.view.LinearChart;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class ComparisonAct extends BaseAct {

    private ListView mRecyclerView;
    private LinearChart mHeartLinearChart;
    /**
     * Backs the list adapter and keeps the server's order. The chart uses the separate sorted list
     * below, so sorting never reorders the rows on screen.
     */
    private List<HistoryData> historyDatas = new ArrayList<>();
    private String TAG = ComparisonAct.class.getSimpleName();
    private ComparisonAdapter adapter;
    private List<HistoryData> sortedHistoryDatas = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_run_comparison);
        mHeartLinearChart = (LinearChart) findViewById(R.id.lc_bp);
        mRecyclerView = (ListView) findViewById(R.id.mRecyclerView);
        findViewById(R.id.left_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new ComparisonAdapter(this, historyDatas);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id passed is whatever the adapter reports for the row, cast to int. It is
                // the only link between a tapped row and the chart's marker.
                mHeartLinearChart.drawInnerYLineIndex((int)id);
            }
        });



        doRequestSelectSport();
    }




    public void doRequestSelectSport() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Always asks for page 1 with 10 items; no later page is requested here.
        params.put("page", 1);
        params.put("numbers", 10);

        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_SPORT_LIST, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, response);
                    JSONObject jsonObject = new JSONObject(response);//将String类型的jsonObject转化为jsonobject类型的
                    String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {

                        // On success the server puts the History payload as JSON text inside
                        // errDesc, so it is parsed a second time with Gson.
                        History list = new Gson().fromJson(errDesc, new TypeToken<History>() {
                        }.getType());
                        // When the parsed payload or its list is null, the views keep their
                        // previous contents.
                        if(list!=null&&list.list!=null){
                            historyDatas.clear();
                            historyDatas.addAll(list.list);
                            adapter.notifyDataSetChanged();

                            sortedHistoryDatas.clear();
                            sortedHistoryDatas.addAll(list.list);
                            // Collections.sort uses HistoryData's own compareTo, so the chart's
                            // order depends entirely on that class.
                            Collections.sort(sortedHistoryDatas);

                            mHeartLinearChart.addDataComparison(sortedHistoryDatas);
                        }

                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(ComparisonAct.this, getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(ComparisonAct.this, getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }
}
