/*
 * Manages the list of people the user shares sport data with: it loads them from the server and
 * lets the user add or remove a person. doRequestGetList refills the shared datas list and
 * switches between the content layout and the no-data hint. It runs on create, on pull-to-refresh,
 * after a successful delete, and when SearchPersonActivity returns with data. Both add buttons
 * start SearchPersonActivity with request code 111, and a long press asks for confirmation before
 * posting that person's id to the delete endpoint.
 */
package com.alberia.marathon.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.adapter.DataShareAdapter;
import com.alberia.marathon.entity.DataShareData;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 运动数据分享&隐私
 */

public class DataShareAct extends BaseAct  implements SwipeRefreshLayout.OnRefreshListener{
    private final String TAG = "DataShareAct";
    /**
     * Handed to the adapter in onCreate; every update clears or refills this instance in place and
     * then calls notifyDataSetChanged.
     */
    private List<DataShareData> datas = new ArrayList<>();
    private DataShareAdapter adapter;
    private View nodataView;
    private View hasDataView;

    private ListView dataShareRl;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_data_share);
        topbarView =  (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightIcon(R.drawable.tianjiaren, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DataShareAct.this,SearchPersonActivity.class);
                startActivityForResult(intent,111);
            }
        });
        findViewById(R.id.addSharePersonCB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DataShareAct.this,SearchPersonActivity.class);
                startActivityForResult(intent,111);
            }
        });
        nodataView = findViewById(R.id.noDataHintLL);
        hasDataView = findViewById(R.id.contentLayout);
        dataShareRl = (ListView) findViewById(R.id.dataShareRl);
        adapter = new DataShareAdapter(this,datas);
        dataShareRl.setAdapter(adapter);
        dataShareRl.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id, not the position argument, is used as the index into
                // datas.
                DataShareData entity = datas.get((int) id);
                if (entity != null) {
                    showDeleteDialog(entity);
                }
                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });
        mSwipeRefreshLayout =  ((SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout));
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        initData();
    }

    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);
        doRequestGetList();
    }

    @Override
    public void onRefresh() {
        // The list is emptied only after a 500 ms delay; loadData then shows the spinner and
        // requests the list again, and both callbacks of doRequestGetList switch the spinner off.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                datas.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadData();
            }
        }, 500);
    }

    private void loadData() {
        mSwipeRefreshLayout.setRefreshing(true);
        doRequestGetList();
    }

    private void showDeleteDialog(final DataShareData entity) {
        // The confirmation text comes from formatting data_share_txt_18 with the person's
        // userName; only the confirm button gets a callback, and null is passed for the cancel
        // button.
        DialogHelper.showHintDialog3(this, String.format(getString(R.string.data_share_txt_18), entity.userName), getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                //请求删除此人共享
                doRequestDelDetail(entity.id);
                dialog.dismiss();
            }
        },null, R.color.main_theme_color);

    }

    private void doRequestGetList() {
        // The list request sends an empty parameter map.
        HashMap<String, Object> map = new HashMap<>();
        OkHttpManager.getInstance().postByAsyn(HttpConstants.SHARE_LIST_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onFailure(IOException e) {
                // On a network failure the spinner stops and the list and its views are left as
                // they are.
                mSwipeRefreshLayout.setRefreshing(false);
                AppToastUtil.showShortToast(DataShareAct.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + e.toString());
            }

            @Override
            public void onSuccess(Call call, String resultJson) {
                try {
                    Log.d(TAG, "register callback" + resultJson);
                    // The spinner is stopped before parsing, so it also stops when the body fails
                    // to parse.
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONObject jsonObject = new JSONObject(resultJson);
                    String desc = jsonObject.optString("errDesc");
                    int code = jsonObject.optInt("ret");
                    if (code == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        // On success the errDesc field carries a JSON array of DataShareData
                        // rather than a message, and Gson parses it into a typed list.
                        List<DataShareData> tmpList = gson.fromJson(desc, new TypeToken<List<DataShareData>>() {
                        }.getType());
                        // The old entries are dropped before the result is applied; an empty or
                        // null list shows the no-data hint and leaves datas empty without
                        // notifying the adapter.
                        datas.clear();
                        if (tmpList != null && tmpList.size() > 0) {
                            hasDataView.setVisibility(View.VISIBLE);
                            nodataView.setVisibility(View.GONE);
                            datas.addAll(tmpList);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            hasDataView.setVisibility(View.GONE);
                            nodataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // For any other ret, errDesc is a message: it is shown as a toast, and the
                        // no-data hint replaces the list.
                        AppToastUtil.showShortToast(DataShareAct.this, desc);
                        hasDataView.setVisibility(View.GONE);
                        nodataView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(DataShareAct.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * toUid is the id field of the long-pressed entry; the loading dialog stays up until either
     * callback closes it.
     */
    private void doRequestDelDetail(int toUid) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("toUid", toUid);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.DEL_SHARE_URL, paramsMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(DataShareAct.this, getString(R.string.network_error));
            }

            @Override
            public void onSuccess(Call call, String resultJson) {
                try {
                    loadDialogUtils.closeDialog();
                    Log.d(TAG, resultJson);
                    JSONObject jsonObject = new JSONObject(resultJson);
                    int code = jsonObject.optInt("ret");
                    String msg = jsonObject.optString("errDesc");
                    // The server's errDesc is shown whatever the ret value is; only a ret equal to
                    // serverRequestOK reloads the list.
                    AppToastUtil.showShortToast(DataShareAct.this, msg);
                    if (code == HttpConstants.serverRequestOK) {
                        //删除成功，刷新页面
                        loadData();
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                    AppToastUtil.showShortToast(DataShareAct.this, getString(R.string.network_error));
                }
            }


        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for request code 111 whenever an intent comes back; resultCode is not checked,
        // so a returned intent with any result triggers the reload.
        if(requestCode==111&data!=null){
            loadData();
        }
    }
}
