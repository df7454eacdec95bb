/*
 * Looks up another user by typed text and sends them a sharing invitation. loadData runs from the
 * search button or the keyboard's search action, and doRequestSearch posts the text. A successful
 * reply carries the found user as JSON inside its errDesc field, which is parsed into a
 * SearchEntity and appended to datas for ShareSearchAdapter. The adapter's add action calls
 * doRequestAdd, which posts the current user's and the found user's name and icon; when the server
 * reports success the screen returns result code 1 and closes. Each request shows the loading
 * dialog, and its success, error and failure paths all close it.
 */
package com.alberia.marathon.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.adapter.ShareSearchAdapter;
import com.alberia.marathon.entity.SearchEntity;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class SearchPersonActivity extends BaseAct {

    private final String TAG = SearchPersonActivity.class.getSimpleName();

    private EditText etInput;
    private ImageView ivDel;
    private ListView dataShareRl;
    private View nodataView;

    /**
     * Backs the list adapter; search results are appended and never cleared, so repeated searches
     * accumulate entries.
     */
    private List<SearchEntity> datas = new ArrayList<>();
    private ShareSearchAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_search_share);
        nodataView = findViewById(R.id.noDataHintLL);

        etInput = findViewById(R.id.searchContentEt);
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's current text length; the clear icon shows only while there is
                // text.
                int length = etInput.getText().length();
                ivDel.setVisibility(length == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // ivDel is assigned after the watcher is added but before any user input, so the watcher
        // finds it set when text first changes.
        ivDel = findViewById(R.id.searchDelete);
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which hides this icon again.
                etInput.setText("");
            }
        });

        dataShareRl = findViewById(R.id.searchPersonRl);

        //适配器
        adapter = new ShareSearchAdapter(this, datas);
        adapter.setAddImp(new ShareSearchAdapter.AddImp() {
            @Override
            public void addClickListener(SearchEntity entity) {
                doRequestAdd(entity);
            }
        });
        dataShareRl.setAdapter(adapter);

        findViewById(R.id.head_break).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //搜索
        findViewById(R.id.searchStartTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.hideSoftKeyboard(SearchPersonActivity.this);
                loadData();
            }
        });

        //软键盘监听
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    loadData();
                }
                // Returns true for every editor action, so the keyboard's other actions are
                // consumed too; only the search action starts a query.
                return true;
            }
        });

        loadDialogUtils = new LoadDialogUtils(this);
    }

    /**
     * 输入不为空时发起搜索
     */
    private void loadData() {

        String inputStr = etInput.getText().toString();
        // Empty input sends no request and leaves the list as it is.
        if (!TextUtils.isEmpty(inputStr)) {

            doRequestSearch(inputStr);
        }
    }

    private void doRequestAdd(SearchEntity entity) {

        UserInfoEntity personEntity = UserUtil.getUser();
        // Both the logged-in user and the chosen entry are required; otherwise only a toast about
        // missing user info is shown.
        if (personEntity != null && entity != null) {

            Map<String, Object> paramMap = new HashMap<>();

            paramMap.put("fromUname", personEntity.username);//邀请人名字（用户名）
            paramMap.put("fromUicon", personEntity.icon);//邀请人头像

            paramMap.put("toUname", entity.username);//被邀请人名字（用户名）
            paramMap.put("toUid", entity.id);//被邀请人id
            paramMap.put("toUicon", entity.icon);//被邀请人头像

            loadDialogUtils.startLoading("");
            OkHttpManager.getInstance().postByAsyn(HttpConstants.ADD_SHARE_URL, paramMap, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String response) {

                    try {

                        loadDialogUtils.closeDialog();
                        Log.d(TAG, response);

                        JSONObject jsonObject = new JSONObject(response);
                        final String errDesc = jsonObject.optString("errDesc");
                        int ret = jsonObject.optInt("ret");

                        // The server's errDesc is shown whether or not the request succeeded.
                        AppToastUtil.showShortToast(SearchPersonActivity.this, errDesc);

                        if (ret == HttpConstants.serverRequestOK) {
                            // Result code 1 tells the caller that an invitation was sent.
                            setResult(1, new Intent());
                            finish();
                        }
                    } catch (Exception e) {
                        loadDialogUtils.closeDialog();
                        AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.network_error));
                        Log.e(TAG, "register fail:" + e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                }
            });
        } else {
            AppToastUtil.showShortToast(this, getString(R.string.uesrinfo_lost));
        }
    }

    //搜索请求
    private void doRequestSearch(String searchStr) {

        Map<String, Object> paramMap = new HashMap<>();

        // Numbers above 100000 are treated as displayed IDs offset by 100000: typing 100025 sends
        // "25". Any other input, including text and numbers up to 100000, is sent as typed.
        int id = CommonUtil.parseIntValue(searchStr);
        paramMap.put("id", id > 100000 ? String.valueOf(id - 100000) : searchStr);

        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.SEARCH_SHARE_URL, paramMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {

                try {

                    loadDialogUtils.closeDialog();
                    Log.d(TAG, response);
                    JSONObject jsonObject = new JSONObject(response);
                    final String errDesc = jsonObject.optString("errDesc");
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // On success errDesc holds the found user as JSON rather than a message,
                        // so it is parsed into a SearchEntity here.
                        SearchEntity responseEntity = new Gson().fromJson(errDesc, new TypeToken<SearchEntity>() {
                        }.getType());
                        if (responseEntity != null) {

                            dataShareRl.setVisibility(View.VISIBLE);
                            nodataView.setVisibility(View.GONE);

                            // Added after the earlier results rather than replacing them.
                            datas.add(responseEntity);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            dataShareRl.setVisibility(View.GONE);
                            nodataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // When ret is not OK, errDesc is treated as a message and shown as a
                        // toast. The list is hidden, but datas keeps its entries.
                        AppToastUtil.showShortToast(SearchPersonActivity.this, errDesc);
                        dataShareRl.setVisibility(View.GONE);
                        nodataView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Parse failures of either the reply or the errDesc JSON land here and are
                    // reported as a network error.
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(SearchPersonActivity.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + e.toString());
            }
        });
    }
}
