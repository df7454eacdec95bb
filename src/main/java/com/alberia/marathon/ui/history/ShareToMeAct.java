/*
 * Lists the users whose data is shared with the current user, with pull-to-refresh. Tapping a row
 * opens HistoryListAct for that user, and a long press asks for confirmation, then requests
 * removal of the share and reloads. Every load appends the server's list to datas, the list that
 * backs the adapter, so each reload path clears datas and notifies the adapter before calling
 * loadData. A tips banner is shown on the first visit only, tracked by a stored preference value.
 */
package com.alberia.marathon.ui.history;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.adapter.ShareToMeAdapter;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.ShareToMeEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class ShareToMeAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener {
    public final String TAG = "ShareToMeAct";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View noDataView;
    private View tipsView;
    private ListView rvData;
    private ShareToMeAdapter adapter;
    /**
     * This is the list given to the adapter. It is changed in place, followed by
     * notifyDataSetChanged, so it must never be replaced by a new list.
     */
    private List<ShareToMeEntity> datas = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_share_me);
        initView();
        initData();
    }

    private void initView() {
        noDataView = findViewById(R.id.noDataHintLL);
        tipsView = findViewById(R.id.hintTopLL);
        findViewById(R.id.shareClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the banner for this screen only. The first-visit flag has already been
                // stored by initData.
                tipsView.setVisibility(View.GONE);
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        rvData = (ListView) findViewById(R.id.dataShareRl);

        rvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is looked up by the row id the adapter reports, not by position.
                ShareToMeEntity shareToMeEntity = datas.get((int)id);
                if(shareToMeEntity != null){
                    // The entity's id is later sent as the fromUid parameter of the delete
                    // request.
                    showDeleteDialog(shareToMeEntity.id);
                }
                return true;
            }
        });
        rvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShareToMeEntity shareToMeEntity = datas.get((int)id);
                if(shareToMeEntity != null){
                    // Passes the sharer's name and id to the history list, with the id sent as a
                    // string, and starts it with request code 100.
                    Intent intent = new Intent(ShareToMeAct.this,HistoryListAct.class);
                    intent.putExtra("fromName",shareToMeEntity.userName);
                    intent.putExtra("fromUid",String.valueOf(shareToMeEntity.id));
                    startActivityForResult(intent,100);
                }
            }
        });

    }

    private void initData() {
        // This is created here, before any delete request can run, because doRequestDelDetail
        // opens and closes this loading dialog.
        loadDialogUtils = new LoadDialogUtils(this);
        adapter = new ShareToMeAdapter(this, datas);
        rvData.setAdapter(adapter);
        // An empty stored value means this is the first visit. The banner is shown and "check" is
        // stored, so later visits skip it.
        if(TextUtils.isEmpty(SharedPreferencesUtil.getStringValueFromSP(Constants.IS_FIRST_SHARE_KEY))){
            tipsView.setVisibility(View.VISIBLE);
            SharedPreferencesUtil.putStringValueFromSP(Constants.IS_FIRST_SHARE_KEY,"check");
        }
        loadData();
    }
    private void showDeleteDialog(final int id){
        // The confirm callback sends the delete request. The cancel side gets no callback, so
        // cancelling only closes the dialog.
        DialogHelper.showHintDialog3(this, getString(R.string.cancel_relation_content), getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                doRequestDelDetail(id);
                dialog.dismiss();
            }
        }, null, R.color.main_theme_color);
    }
    @Override
    public void onRefresh() {
        // After a 500 ms delay, the old rows are cleared and the adapter is notified before
        // reloading, because a successful load appends to datas.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                datas.clear();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
                loadData();
            }
        }, 500);
    }

    private void loadData() {
        // The spinner is turned off again in both onSuccess and onFailure.
        mSwipeRefreshLayout.setRefreshing(true);
        doRequestGetList();
    }

    private void doRequestGetList() {
        Map<String, Object> params = new HashMap<>();
        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_ME_SHARE_LIST, params,
                new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    Log.d(TAG, "register callback" + result);
                    // The spinner is stopped before parsing, so a parse error does not leave it
                    // running.
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONObject jsonObject = new JSONObject(result);
                    String errDesc = jsonObject.optString("errDesc");
                    int code = jsonObject.optInt("ret");

                    if (code == HttpConstants.serverRequestOK ) {
                        Gson gson = new Gson();
                        List<ShareToMeEntity> infos = gson.fromJson(errDesc, new TypeToken<List<ShareToMeEntity>>(){}.getType());
                        // A null or empty list shows the no-data view and leaves datas unchanged.
                        // A non-empty list hides that view and appends the rows.
                        if(infos != null && !infos.isEmpty()){
                            noDataView.setVisibility(View.GONE);
                            datas.addAll(infos);
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }else{
                            noDataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // When the status is not OK, the server's errDesc text is shown as the
                        // message.
                        AppToastUtil.showShortToast(ShareToMeAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(ShareToMeAct.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                mSwipeRefreshLayout.setRefreshing(false);
                AppToastUtil.showShortToast(ShareToMeAct.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + e.toString());
            }
        });

    }
    // ** 删除第三方分享数据
    private void doRequestDelDetail(int fromUid){
        Map<String, Object> params = new HashMap<>();
        params.put("fromUid", fromUid);
        // The loading dialog stays open until one of the two callbacks closes it.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.DEL_SHARE_USER, params,
                new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    Log.d(TAG, result);
                    // The dialog is closed before parsing, so a bad response cannot leave it open.
                    loadDialogUtils.closeDialog();
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    // errDesc is shown whether or not the removal succeeded.
                    AppToastUtil.showShortToast(ShareToMeAct.this, errDesc);
                    if (code == HttpConstants.serverRequestOK) {
                        // After a successful removal, the list is cleared and reloaded from the
                        // server rather than having one row removed locally.
                        datas.clear();
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                        loadData();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppToastUtil.showShortToast(ShareToMeAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(ShareToMeAct.this, getString(R.string.network_error));
            }
        });

    }
}
