/*
 * Shows one run report screen: weather, date, duration, route map, heart-rhythm summary,
 * per-section pace trend, photos, mood and feeling, plus comments in shared mode. initData picks
 * where the record comes from. With an "id" extra it fetches the record from the server; otherwise
 * it reads MPApp.curSportData. Either way, loadDetail stores the record in curSportData and passes
 * it to the base, heart, sport, remark and comment loaders. Deleting a comment, or returning from
 * the edit or comment screens, either patches the remark views directly or refetches by id.
 * isLocal and isShare decide which ECG field is passed on and whether comments and the edit button
 * show.
 */
package com.alberia.marathon.ui.run;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps.model.LatLng;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.adapter.ReportCommentAdapter;
import com.alberia.marathon.adapter.RunJXSportAdapter;
import com.alberia.marathon.adapter.SaveSportDataAdapter;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.CommentEntity;
import com.alberia.marathon.entity.EcAbnormalKm;
import com.alberia.marathon.entity.IntervalTrainingBean;
import com.alberia.marathon.entity.SelectImageBean;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.LayoutManagerUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.SportUtils;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.LeftAndRightProgressView;
import com.alberia.marathon.view.TopbarWhite;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the heart-check, more-images and feeling-edit views registered in
 * initView.
 */
public class RunJXReportAct extends BaseAct implements View.OnClickListener {

    private final String TAG = "RunJXReportAct";

    private ImageView ivWeather; //天气
    private TextView tvTemp; //温度
    private TextView tvHumidity; //湿度
    private TextView tvZhiliang; //风速
    private TextView tvDate; //日期
    private TextView tvTime; //时长
    private TextView tvZu;
    private TextView tvSpeed; //配速

    private View mapView;

    private View hrNoDataView;
    private View hrHasDataView;
    private TextView tvHrException;
    private TextView tvZaoBo;
    private TextView tvLouBo;
    private LeftAndRightProgressView hrLAR;
    private TextView tvHrContent;
    private TextView tvHrHuiFu;//心率恢复
    private TextView tvHrAnQuan; //危险区间
    private TextView tvHrShiYi;//时长

    private RecyclerView mHeartLinearRL;

    //参数
    private View photoLabelLayer;
    private ImageView ivFeelLabel;
    private TextView tvFeelLabel;
    //心情
    private TextView tvFaceReason;//原因*(有氧，)
    private ImageView ivFace;//心情
    private TextView tvFeel; //感受

    private RecyclerView mPhotoRecyclerView; //photo
    private SaveSportDataAdapter saveSportDataAdapter;
    private TextView saveSportMoreImageTv;
    /**
     * Flipped by the more-images view; it only changes anything while imageBanList holds more than
     * four images.
     */
    private boolean showMoreImage = false;
    /**
     * Full photo list for the record, rebuilt from the pictureUrls JSON. The grid may show only
     * its first four items, but the preview always receives the whole list.
     */
    private ArrayList<SelectImageBean> imageBanList = new ArrayList<>();

    private View btnFeelEdit;

    /**
     * Route points parsed in loadBaseData and handed to MapFrag; forced to a non-null list before
     * initMap runs.
     */
    private ArrayList<LatLng> mLatLngList;//移动点路线

    /**
     * Request code for the edit screen. onActivityResult does not compare it; it branches on the
     * returned extras instead.
     */
    private int REQUEST_EDIT = 111;
    /**
     * Record id as a string, taken from the "id" extra or from MPApp.curSportData.id. It is reused
     * to refetch after a comment deletion, or after a result without edit extras.
     */
    private String id;

    private ListView lvComment;
    private View commentLayer;
    private ReportCommentAdapter commentAdapter;

    /**
     * True only while the record came from MPApp.curSportData. Any server load sets it false, and
     * the heart-check click then passes ec instead of ecFilePath.
     */
    private boolean isLocal = false;
    /**
     * Set in initData when both the fromName and fromUid extras are non-empty. It makes loadDetail
     * load comments.
     */
    private boolean isShare = false;

    private String fromName;
    private String fromUid;

    //M：配速
    private RunJXSportAdapter intervalTendencyAdapter;//模块数据

    /**
     * The record being shown, null until loadDetail receives a non-null value, so the click
     * handlers check it first. An edit result mutates this object in place.
     */
    private SportData curSportData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_run_jx_report);

        // initView must run first: initData touches topbarWhite, commentLayer and btnFeelEdit, and
        // every loader writes into views found there.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared report so that a later launch without an "id" extra does not show
        // stale data; a recreation for a configuration change (rotation) keeps it for the new screen.
        if (!isChangingConfigurations()) {
            MPApp.curSportData = null;
        }
    }

    private void initView() {
        topbarWhite = (TopbarWhite) findViewById(R.id.topbar);
        //分享
        topbarWhite.setRightIcon(R.drawable.fenxiang_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This share action is provisional; initData replaces the right icon once the mode
                // is known. curSportData is read at tap time, so it carries whatever record has
                // loaded by then.
                Intent intent = new Intent(RunJXReportAct.this, ShareAct.class);
                intent.putExtra("sportData", curSportData);
                startActivity(intent);
            }
        });
        ivWeather = findViewById(R.id.iv_weather);
        tvTemp = findViewById(R.id.tv_temp);
        tvHumidity = findViewById(R.id.tv_temp2);
        tvZhiliang = findViewById(R.id.tv_zhiliang);
        tvDate = findViewById(R.id.tv_date);
        tvTime = findViewById(R.id.tv_time2);
        tvZu = findViewById(R.id.tv_zu);
        tvSpeed = findViewById(R.id.tv_speed);
        // Container that initMap adds MapFrag into; loadBaseData hides it for indoor runs.
        mapView = findViewById(R.id.fragments);

        //心率
        hrNoDataView = findViewById(R.id.heart_nodata_lyaer);
        hrHasDataView = findViewById(R.id.heart_lyaer);
        tvHrException = findViewById(R.id.tv_heart_exception);
        tvZaoBo = findViewById(R.id.tv_zaobo_count);
        tvLouBo = findViewById(R.id.tv_loubo_count);
        hrLAR = findViewById(R.id.lar_view);
        tvHrContent = findViewById(R.id.tv_hr_content);
        tvHrHuiFu = findViewById(R.id.tv_hr_hf);
        tvHrAnQuan = findViewById(R.id.tv_hr_aq);
        tvHrShiYi = findViewById(R.id.tv_hr_lc);

        //默认值
        tvHrException.setText(String.format(getString(R.string.heart_report_label1), "0"));
        // Placeholder counts shown until loadHeartReport runs; they stay if no record ever loads.
        tvZaoBo.setText(String.format(getString(R.string.heart_report_zaobo), "0"));
        tvLouBo.setText(String.format(getString(R.string.heart_report_loubo), "0"));
        // Equal starting values for hrLAR; loadHeartReport replaces them with zaobo and loubo.
        hrLAR.setValue(1, 1);
        String contentStr = String.format(getString(R.string.heart_report_label3), "--", "--");
        tvHrContent.setText(contentStr);

        findViewById(R.id.tv_hr_check).setOnClickListener(this);

        //M：配速标题部分
        TextView tvHeartCard1 = (TextView) findViewById(R.id.tv_heart_card1);
        tvHeartCard1.setText(R.string.training_bulletin_value_81);
        TextView tvHeartCard2 = (TextView) findViewById(R.id.tv_heart_card2);
        tvHeartCard2.setText(R.string.training_bulletin_value_8);

        //M：初始化配速recy
        mHeartLinearRL = (RecyclerView) findViewById(R.id.mHeartLinearRL);

        //参数
        photoLabelLayer = findViewById(R.id.photo_label_layer);
        ivFeelLabel = (ImageView) findViewById(R.id.iv_edit);
        ivFeelLabel.setImageResource(R.drawable.wenben);
        tvFeelLabel = (TextView) findViewById(R.id.tv_feel_label);
        tvFeelLabel.setText(getString(R.string.save_sport_data_title_7_));

        ivFace = findViewById(R.id.iv_face);
        tvFaceReason = findViewById(R.id.tv_feel_reason);

        saveSportMoreImageTv = findViewById(R.id.saveSportMoreImageTv);
        saveSportMoreImageTv.setOnClickListener(this);
        tvFeel = findViewById(R.id.tv_feel);
        btnFeelEdit = findViewById(R.id.tv_feel_edit);
        btnFeelEdit.setOnClickListener(this);

        mPhotoRecyclerView = findViewById(R.id.mPhotoRecyclerView);
        saveSportDataAdapter = new SaveSportDataAdapter();
        // Four columns, matching the four-item collapsed view that showImages builds.
        mPhotoRecyclerView.setLayoutManager(LayoutManagerUtil.getGridLayoutManager(this, 4));

        mPhotoRecyclerView.setAdapter(saveSportDataAdapter);
        mPhotoRecyclerView.setNestedScrollingEnabled(true);
        saveSportDataAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                SelectImageBean item = saveSportDataAdapter.getItem(position);
                if (item == null) {
                    return;
                }
                // Only photo items open the preview.
                if (item.getItemType() == Constants.IdeaImage_Item) {
                    //查看大图
                    String images = new Gson().toJson(imageBanList.subList(0, imageBanList.size()));
                    // The tapped position indexes straight into the serialized full list. This
                    // works because the collapsed grid shows the first four items of imageBanList
                    // in the same order.
                    Intent intent = new Intent(RunJXReportAct.this, PicPreviewAct.class);
                    intent.putExtra("page_index", position);
                    intent.putExtra("images_json", images);
                    intent.putExtra("showDelete", false);
                    startActivity(intent);
                }
            }
        });


        //评论
        commentLayer = findViewById(R.id.commentLayer);
        lvComment = findViewById(R.id.lv_comment);
    }

    /**
     * Shows the route on a new MapFrag in the fragments container, passing the parsed points under
     * path_key and is_start_location as false. mLatLngList must already be non-null, which
     * loadBaseData ensures before calling this.
     */
    private void initMap() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        MapFrag mMapFragment = new MapFrag();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_start_location", false);
        bundle.putParcelableArrayList("path_key", mLatLngList);
        mMapFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.fragments, mMapFragment);
        fragmentTransaction.commit();
    }


    /**
     * Sets up the mode and the record source. In share mode the title gets fromName appended, the
     * comment section shows, the edit button hides, and the right icon opens CommentAct. Otherwise
     * comments hide and the icon opens ShareAct with curSportData.
     */
    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);
        fromName = getIntent().getStringExtra("fromName");
        fromUid = getIntent().getStringExtra("fromUid");

        //如果是训练广场分享过来的
        if (!TextUtils.isEmpty(fromName) && !TextUtils.isEmpty(fromUid)) {
            // Share mode needs both extras; if either is missing, the normal layout is used.
            isShare = true;
            commentLayer.setVisibility(View.VISIBLE);
            btnFeelEdit.setVisibility(View.GONE);
            String title = getString(R.string.run_jx_title) + "(" + fromName + ")";
            topbarWhite.setTitle(title);

            // The listener reads the id field when tapped, not when it is created, so it sees the
            // value assigned further down in this method; CommentAct returns under request 1008.
            topbarWhite.setRightIcon(R.drawable.bianji, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RunJXReportAct.this, CommentAct.class);
                    intent.putExtra("fromUid", fromUid);
                    intent.putExtra("frommarathonid", id);
                    startActivityForResult(intent, 1008);
                }
            });

        } else {
            //普通情况
            isShare = false;
            commentLayer.setVisibility(View.GONE);
            topbarWhite.setRightIcon(R.drawable.fenxiang_icon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RunJXReportAct.this, ShareAct.class);
                    intent.putExtra("sportData", curSportData);
                    startActivity(intent);
                }
            });
        }

        //如果是评论进来的需要请求数据；正常过来的就不需要
        if (getIntent().hasExtra("id")) {//网络请求
            // The id extra takes priority over the shared record. The fetch is asynchronous, so
            // the views keep their initView defaults until the reply arrives.
            id = getIntent().getStringExtra("id");
            doRequestGetDetail(id);
            isLocal = false;

        } else {//直接读取
            isLocal = true;
            // MPApp.curSportData must be non-null on this path: its id is dereferenced here before
            // loadDetail can check for null.
            id = MPApp.curSportData.id + "";
            loadDetail(MPApp.curSportData);
        }
    }

    /**
     * 加载详情
     * @param curSportData
     */
    private void loadDetail(SportData curSportData) {
        // A null record does nothing, leaving curSportData and the views as they were. The field
        // is assigned before the loaders run because loadRemarkData reads feeling through
        // this.curSportData and the click handlers depend on it.
        if (curSportData != null) {
            this.curSportData = curSportData;
            Log.w(TAG, curSportData.toString());
            Log.w(TAG, curSportData.toOtherString());

            loadBaseData(curSportData);
            loadHeartReport(curSportData);
            loadSportReport(curSportData);
            loadRemarkData(curSportData);

            //当是训练广场过来的需要读取评论
            if (isShare) {
                loadComment(curSportData);
            }
        }
    }

    /**
     * Fills the weather, date, duration, tvZu and map areas. For temperature, humidity and wind
     * speed, the literal text "null" counts as empty, just like null or "". Temperature then falls
     * back to null_value, humidity to "0%", and wind speed leaves its view untouched.
     */
    private void loadBaseData(SportData curSportData) {
        //天气
        if (SportUtils.getWeatherIcon(curSportData.weather) != -1) {
            // When getWeatherIcon returns -1 the image is not set, so the layout's default stays.
            ivWeather.setImageResource(SportUtils.getWeatherIcon(curSportData.weather));
        }

        //温度
        if (!TextUtils.isEmpty(curSportData.temperature) && !TextUtils.equals("null", curSportData.temperature)) {
            tvTemp.setText(String.format(getString(R.string.training_value_3), curSportData.temperature));
        } else {
            tvTemp.setText(String.format(getString(R.string.training_value_3), getString(R.string.null_value)));
        }

        //湿度
        if (!TextUtils.isEmpty(curSportData.humidity) && !TextUtils.equals("null", curSportData.humidity)) {
            String humidity = curSportData.humidity + "%";
            tvHumidity.setText(String.format(getString(R.string.training_value_1), humidity));
        } else {
            tvHumidity.setText(String.format(getString(R.string.training_value_1), "0%"));
        }

        //风速
        if (!TextUtils.isEmpty(curSportData.windSpeed) && !TextUtils.equals("null", curSportData.windSpeed)) {
            tvZhiliang.setText(curSportData.windSpeed);
        }

        //日期
        tvDate.setText(SportUtils.getSportDate(this, curSportData.timestamp));
        //时长
        tvTime.setText(RunUtil.INSTANCE.formatMiss(curSportData.time));

        tvZu.setText(String.valueOf(curSportData.section));

        // Indoor runs hide the map and skip route parsing and initMap entirely.
        if (curSportData.state == Constants.SPORT_TYPE_INDOOR) {
            //隐藏其他数据
            mapView.setVisibility(View.GONE);
        } else {
            mapView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(curSportData.latitudeLongitude)) {
                // Two stored formats are handled. Text containing "latitude" is read by Gson as a
                // list of LatLng objects. Anything else is read as a list of [lat, lng] pairs; for
                // example, [[30.1,120.2],[30.2,120.3]] gives two points.
                if (curSportData.latitudeLongitude.contains("latitude")) {//新数据
                    mLatLngList = new Gson().fromJson(curSportData.latitudeLongitude, new TypeToken<List<LatLng>>() {
                    }.getType());
                } else {
                    mLatLngList = new ArrayList<>();
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(curSportData.latitudeLongitude);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Entries that are not arrays are skipped. A parse error stops the
                            // loop, and the points read so far are kept.
                            if (jsonArray.opt(i) instanceof JSONArray) {
                                JSONArray item = (JSONArray) jsonArray.opt(i);
                                double lat = item.getDouble(0);
                                double lng = item.getDouble(1);
                                LatLng bean = new LatLng(lat, lng);
                                mLatLngList.add(bean);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Covers both an empty field and a null result from Gson, so MapFrag always gets a
            // list.
            if (mLatLngList == null) {
                mLatLngList = new ArrayList<>();
            }

            initMap();
        }
    }


    /**
     * Fills the heart panel. hrrecoveryarr gives the recovery verdict; ecAbnormalKm gives the
     * abnormal-distance text and tvHrAnQuan; hrrc gives the averaged tvHrShiYi time; zaobo, loubo,
     * zaoboAppearMostKm and zaoboAppearMostAe give the counts, hrLAR and tvHrContent. Empty fields
     * leave their views as they were.
     */
    private void loadHeartReport(SportData curSportData) {

        // Keeps the "--" placeholders unless zaobo is positive.
        String textValue = String.format(getString(R.string.heart_report_label3), "--", "--");

        int loubo = curSportData.loubo;
        int zaobo = curSportData.zaobo;
        int loboTime = curSportData.zaoboAppearMostKm;
        // ami is formatted once here but used only when zaobo is positive.
        String ami = RunUtil.INSTANCE.secondTime(curSportData.zaoboAppearMostAe);


        String hrA = curSportData.hrrecoveryarr;
        if (!TextUtils.isEmpty(hrA)) {
            try {
                JSONArray hr = new JSONArray(hrA);
                // hrv_value_3 is the default verdict; it also covers an empty array.
                String content = getString(R.string.hrv_value_3);
                //如果大于心率的
                if (hr.length() > 0) {
                    Double value;
                    // Because the maximum starts at 0, negative entries and the NaN that optDouble
                    // returns for non-numbers never win. For example, [0.1, 0.35] gives 0.35,
                    // which falls between the thresholds and keeps hrv_value_3.
                    double maxValue = 0;
                    int hrrLen = hr.length();
                    for (int j = 0; j < hrrLen; j++) {
                        value = hr.optDouble(j);
                        if (value > maxValue) {
                            maxValue = value;
                        }
                    }

                    // Below 0.2 picks hrv_value_1 and above 0.5 picks hrv_value_2; exactly 0.2 or
                    // 0.5 stays on hrv_value_3.
                    if (maxValue < 0.2) {
                        content = getString(R.string.hrv_value_1);
                    } else if (maxValue > 0.5) {
                        content = getString(R.string.hrv_value_2);
                    }
                }
                if (!TextUtils.isEmpty(content)) {
                    tvHrHuiFu.setText(content);

                    // The colour is chosen by comparing the verdict text with each string
                    // resource, so it always matches whichever resource was picked above.
                    if (TextUtils.equals(content, getString(R.string.hrv_value_1))) {
                        tvHrHuiFu.setTextColor(getResources().getColor(R.color.hr_bad_color));
                    } else if (TextUtils.equals(content, getString(R.string.hrv_value_2))) {
                        tvHrHuiFu.setTextColor(getResources().getColor(R.color.hr_good_color));
                    } else if (TextUtils.equals(content, getString(R.string.hrv_value_3))) {
                        tvHrHuiFu.setTextColor(getResources().getColor(R.color.hr_noraml_color));
                    }
                } else {
                    tvHrHuiFu.setText(getString(R.string.hrv_collect));
                    tvHrHuiFu.setTextColor(getResources().getColor(R.color.hr_good_color));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Sum of abnormal over the rows read, including the row that stops the loop. It feeds both
        // the tvHrException text and time2km.
        int dangerousDistance = 0;
        String ecAbnormalKmStr = curSportData.ecAbnormalKm;
        //心率异常数据
        if (!TextUtils.isEmpty(ecAbnormalKmStr)) {
            int dangerousCount = 0;
            boolean isOver5Min = false;
            // Each row is a list of strings passed to EcAbnormalKm, which supplies abnormal and
            // speed. Malformed JSON makes Gson throw here, and this method does not catch it.
            List<List<String>> values = new Gson().fromJson(ecAbnormalKmStr, new TypeToken<List<List<String>>>() {
            }.getType());
            if (values != null) {
                int size = values.size();
                List<String> item;
                EcAbnormalKm bean;
                for (int i = 0; i < size; i++) {
                    item = values.get(i);
                    bean = new EcAbnormalKm(item);
                    int abnormal = bean.abnormal;
                    dangerousDistance += abnormal;
                    // kmTime is speed / 60; for example, speed 300 gives 5.0. The loop stops at
                    // the first row whose abnormal / kmTime, truncated to int, exceeds 5: abnormal
                    // 30 with speed 300 gives 6, so that row's index is recorded. Speed 0 with a
                    // positive abnormal gives infinity, which the cast turns into a large int, so
                    // it also stops the loop.
                    float kmTime = bean.speed / 60.0f;
                    //是否超过5分钟
                    if ((int) (abnormal / kmTime) > 5) {
                        isOver5Min = true;
                        dangerousCount = i;
                        break;
                    }

                    // The negated ratio exceeds 2 only when abnormal and kmTime have opposite
                    // signs; for example, abnormal -30 with speed 600 gives 30 / 10 = 3.
                    float addTime = (0 - abnormal) / kmTime;
                    if (addTime > 2.0f) {
                        isOver5Min = true;
                        dangerousCount = i;
                        break;
                    }
                }
            }

            // With no stop, tvHrAnQuan shows quancheng. Otherwise it shows the zero-based index of
            // the stopping row, so a stop on the first row shows 0.
            if (!isOver5Min) {
                tvHrAnQuan.setText(getString(R.string.quancheng));
            } else {
                tvHrAnQuan.setText(String.valueOf(dangerousCount));
            }
        }

        // Without a user, the exception text keeps its initView default.
        UserInfoEntity user = UserUtil.getUser();
        if (user != null) {
            String content = getString(R.string.more_label_3) + getString(R.string.more_label_4);

            int age = user.age;
            // Float division, so a time of zero yields infinity or NaN instead of throwing; for
            // example, dangerousDistance 120 over time 3600 gives 120 / 60 = 2.0.
            float time2km = dangerousDistance / (curSportData.time / 60.0f);
            String hrvResult = RunUtil.INSTANCE.loadHrvReport(this, user.sex, age, time2km);
            // If the helper's result lacks the more_label_9 text, the two-part label is swapped
            // for more_label_10. Either one is then formatted with dangerousDistance and
            // hrvResult.
            if (!hrvResult.contains(getString(R.string.more_label_9))) {
                content = getString(R.string.more_label_10);
            }

            // A positive total fills both slots of content; zero or less uses more_label_11 with
            // the distance alone.
            if (dangerousDistance > 0) {
                tvHrException.setText(Html.fromHtml(String.format(content, dangerousDistance, hrvResult)));

            } else {
                //正常心率情况下显示
                String content2 = getString(R.string.more_label_11);
                tvHrException.setText(Html.fromHtml(String.format(content2, dangerousDistance)));
            }
        }

        int hrrcCount = 0;
        if (!TextUtils.isEmpty(curSportData.hrrc)) {
            String hrrc = curSportData.hrrc;
            // hrrc is a JSON list of integers averaged with integer division; for example, [30,
            // 45] gives 75 / 2 = 37. An empty list leaves 0, which is still formatted and shown.
            List<Integer> hrrcKMS = new Gson().fromJson(hrrc, new TypeToken<List<Integer>>() {
            }.getType());

            if (hrrcKMS != null && hrrcKMS.size() > 0) {
                for (Integer km : hrrcKMS) {
                    hrrcCount += km;
                }
                hrrcCount /= hrrcKMS.size();//大于1次采用平均
            }
            tvHrShiYi.setText(RunUtil.INSTANCE.secondTime(hrrcCount));
        }

        // zaoboAppearMostKm values of 800 or more are divided by 800 with truncation, so 2400
        // gives 3 and 1000 gives 1; smaller values pass through unchanged.
        if (loboTime >= 800) {
            loboTime = loboTime / 800;
        }

        // Positive zaobo with a positive loboTime shows that value. Positive zaobo otherwise shows
        // "1". Zero zaobo keeps the placeholders.
        if (zaobo > 0 && loboTime > 0) {
            textValue = String.format(getString(R.string.heart_report_label3), String.valueOf(loboTime), ami);
        } else if (zaobo > 0) {
            textValue = String.format(getString(R.string.heart_report_label3), "1", ami);
        }

        tvZaoBo.setText(String.format(getString(R.string.heart_report_zaobo), String.valueOf(zaobo)));
        tvLouBo.setText(String.format(getString(R.string.heart_report_loubo), String.valueOf(loubo)));
        hrLAR.setValue(zaobo, loubo);
        tvHrContent.setText(textValue);
    }

    /**
     * Chooses between the heart no-data and data panels, then builds the per-section trend list
     * and the average pace from sectionfortrendarr. An empty sectionfortrendarr leaves tvSpeed and
     * the trend list untouched.
     */
    private void loadSportReport(SportData curSportData) {


        ArrayList<Integer> tempHeart = new ArrayList<>();
        // The hr JSON list becomes tempHeart; empty text or a null parse leaves an empty list.
        // When checkEcgData returns true for it, the no-data panel replaces the heart panel.
        String heartStr = curSportData.hr;
        //获取心率数据
        if (!TextUtils.isEmpty(heartStr)) {
            List<Integer> heartDatas = new Gson().fromJson(heartStr, new TypeToken<List<Integer>>() {
            }.getType());
            if (heartDatas != null) {
                tempHeart.addAll(heartDatas);
            }
        }
        //心率
        if (RunUtil.INSTANCE.checkEcgData(tempHeart)) {
            hrNoDataView.setVisibility(View.VISIBLE);
            hrHasDataView.setVisibility(View.GONE);
        } else {
            hrNoDataView.setVisibility(View.GONE);
            hrHasDataView.setVisibility(View.VISIBLE);
        }

        ArrayList<IntervalTrainingBean> intervalTrendBeanList = new ArrayList<>();

        //加载区段数据
        String distancePaceArr = curSportData.sectionfortrendarr;
        if (!TextUtils.isEmpty(distancePaceArr)) {
            // The average divides by the whole array length, skipped entries included; for
            // example, [[300,150,1],[360,140,2]] gives 660 / 2 = 330. An empty array divides by
            // zero, the catch swallows it, and paceTotal stays 0. An error mid-loop leaves the
            // partial sum unaveraged.
            int paceTotal = 0;
            try {
                JSONArray distancePaceJSONArray = new JSONArray(distancePaceArr);
                int itemPace;
                int itemHr;
                for (int i = 0; i < distancePaceJSONArray.length(); i++) {
                    // Each entry is [pace, hr, status], each converted by transitionValue with 0
                    // as the fallback; entries that are not arrays are skipped.
                    if (distancePaceJSONArray.opt(i) instanceof JSONArray) {
                        JSONArray item = (JSONArray) distancePaceJSONArray.opt(i);
                        itemPace = RunUtil.INSTANCE.transitionValue(item.get(0), 0);
                        itemHr = RunUtil.INSTANCE.transitionValue(item.get(1), 0);
                        int sportStatusValue = RunUtil.INSTANCE.transitionValue(item.get(2), 0);

                        Log.w(TAG, "配速问题，第 " + i + "组数据；" + item.get(0) + "::" + itemPace);

                        IntervalTrainingBean bean = new IntervalTrainingBean(itemPace, sportStatusValue, itemHr);

                        paceTotal += itemPace;

                        intervalTrendBeanList.add(bean);
                    }
                }

                //平均配速
                paceTotal = paceTotal / distancePaceJSONArray.length();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A new adapter is built on every load, so a reload replaces the trend list instead of
            // appending to it.
            mHeartLinearRL.setLayoutManager(LayoutManagerUtil.getHorizontalLinearLayoutManager(this));
            intervalTendencyAdapter = new RunJXSportAdapter(this, intervalTrendBeanList);
            mHeartLinearRL.setAdapter(intervalTendencyAdapter);

            //设置配速
            tvSpeed.setText(RunUtil.INSTANCE.secondTime(paceTotal));

        }
    }

    /**
     * Rebuilds imageBanList from pictureUrls, a JSON list of URLs, then refreshes the grid, mood
     * and feeling views. An empty pictureUrls skips the rebuild, but showImages still runs.
     */
    private void loadRemarkData(SportData curSportData) {
        String pictureUrls = curSportData.pictureUrls;//图片
        if (!TextUtils.isEmpty(pictureUrls)) {

            imageBanList.clear();

            List<String> dataList = new Gson().fromJson(pictureUrls, new TypeToken<List<String>>() {
            }.getType());
            if (dataList != null && dataList.size() > 0) {
                for (String url : dataList) {
                    imageBanList.add(new SelectImageBean(url));
                }

            }
        }
        showImages();

        loadFace(curSportData.sportEvaluate, curSportData.sportEvaluateChoose);//心情

        //感受
        if (!TextUtils.isEmpty(this.curSportData.feeling)) {
            // Reads through the field, which loadDetail has already pointed at the same record
            // that was passed in. An empty feeling shows the save_sport_data_title_8_ placeholder
            // instead.
            tvFeel.setText(this.curSportData.feeling);
        } else {
            tvFeel.setText(R.string.save_sport_data_title_8_);
        }

    }

    /**
     * Comments arrive as a JSON list of CommentEntity stored in allowance5. An empty value hides
     * the section but still installs an empty adapter, so a reload after the last comment is
     * deleted clears the old rows.
     */
    private void loadComment(SportData curSportData) {
        String commentValue = curSportData.allowance5;
        if (commentValue == null || TextUtils.isEmpty(commentValue)) {
            commentLayer.setVisibility(View.GONE);
            ArrayList<CommentEntity> dataList = new ArrayList<>();
            commentAdapter = new ReportCommentAdapter(dataList, this);
            lvComment.setAdapter(commentAdapter);
        } else {
            commentLayer.setVisibility(View.VISIBLE);
            List<CommentEntity> tempDatas = new ArrayList<>();
            List<CommentEntity> loadDatas = new Gson().fromJson(commentValue, new TypeToken<List<CommentEntity>>() {
            }.getType());
            if (loadDatas != null && loadDatas.size() > 0) {
                tempDatas.addAll(loadDatas);
            }

            commentAdapter = new ReportCommentAdapter(tempDatas, this);
            // Deleting asks for confirmation first. Confirming sends the comment's id and touid,
            // and a successful delete refetches the whole record, which rebuilds this list.
            commentAdapter.setDelImp(new ReportCommentAdapter.DelImp() {
                @Override
                public void delComment(final CommentEntity entity) {
                    DialogHelper.showHintDialog(RunJXReportAct.this, getString(R.string.delete_comment), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            doRequestDelComment(entity.id, entity.touid);
                        }
                    });
                }
            });
            lvComment.setAdapter(commentAdapter);
        }
    }

    /**
     * 心情
     *
     * @param level
     * @param reason
     */
    private void loadFace(int level, String reason) {
        // Only level 1 sets a reason text. Levels 2 and 3 change just the icon and leave
        // tvFaceReason as it was. Any other level, such as the -1 default from an edit result,
        // changes nothing.
        Gson gson = new Gson();
        switch (level) {
            case 1:
                ivFace.setImageResource(R.drawable.icon_face_l_s);
                try {
                    if (!TextUtils.isEmpty(reason)) {
                        StringBuilder reasonBuilder = new StringBuilder(getString(R.string.face_reason1));//恢复(...
                        List<String> list = gson.fromJson(reason, new TypeToken<List<String>>() {
                        }.getType());
                        // Codes "0" to "6" each append one label followed by a comma; other codes
                        // are ignored. For example, ["0","2"] appends the breath label and then
                        // the knee label.
                        for (String item : list) {
                            if (TextUtils.equals(item, "0")) {
                                reasonBuilder.append(getString(R.string.breath));//有氧
                                reasonBuilder.append(",");//,
                            }

                            if (TextUtils.equals(item, "1")) {
                                reasonBuilder.append(getString(R.string.heart));//心脏
                                reasonBuilder.append(",");//,
                            }

                            if (TextUtils.equals(item, "2")) {
                                reasonBuilder.append(getString(R.string.knee));//膝盖
                                reasonBuilder.append(",");//,
                            }

                            if (TextUtils.equals(item, "3")) {
                                reasonBuilder.append(getString(R.string.abdomen));//腹部
                                reasonBuilder.append(",");//,
                            }

                            if (TextUtils.equals(item, "4")) {
                                reasonBuilder.append(getString(R.string.feet));//脚底
                                reasonBuilder.append(",");//,
                            }

                            if (TextUtils.equals(item, "5")) {
                                reasonBuilder.append(getString(R.string.thigh));//大腿
                                reasonBuilder.append(",");//,
                            }

                            if (TextUtils.equals(item, "6")) {
                                reasonBuilder.append(getString(R.string.xiaotui));//小腿
                                reasonBuilder.append(",");//,
                            }
                        }
                        String itemStr = reasonBuilder.toString();
                        // Drops the final character, which is the comma after the last label, then
                        // closes with ")".
                        itemStr = itemStr.substring(0, itemStr.length() - 1);
                        itemStr += ")";
                        tvFaceReason.setText(itemStr);
                    } else {
                        tvFaceReason.setText("");
                    }
                } catch (Exception e) {
                    // Malformed reason JSON ends here, and the reason text stays unchanged; the
                    // icon has already been set.
                    e.printStackTrace();
                }
                break;
            case 2:
                ivFace.setImageResource(R.drawable.icon_face_m_s);
                break;
            case 3:
                ivFace.setImageResource(R.drawable.icon_face_h_s);
                break;
        }

    }

    /**
     * Up to four images fill the grid, and the toggle becomes INVISIBLE but keeps its space. With
     * more than four, the toggle and the photo label row show, and showMoreImage chooses between
     * all images with the hide label or a copy of the first four with the more label.
     */
    private void showImages() {
        if (imageBanList == null || imageBanList.size() <= 4) {//不超过4张时隐藏显示更多
            this.saveSportDataAdapter.setNewData(imageBanList);
            saveSportMoreImageTv.setVisibility(View.INVISIBLE);
        } else {
            saveSportMoreImageTv.setVisibility(View.VISIBLE);
            photoLabelLayer.setVisibility(View.VISIBLE);
            //如果显示更多，那么需要展示全部，隐藏更多显示
            if (showMoreImage) {
                saveSportDataAdapter.setNewData(imageBanList);
                saveSportMoreImageTv.setText(getString(R.string.save_sport_data_title_12));//hide
            } else {
                saveSportMoreImageTv.setText(getString(R.string.save_sport_data_title_11));//more
                ArrayList<SelectImageBean> tempDatas = new ArrayList<>();
                if (imageBanList != null && imageBanList.size() > 4) {
                    for (int i = 0; i < 4; i++) {
                        tempDatas.add(imageBanList.get(i));
                    }
                }
                this.saveSportDataAdapter.setNewData(tempDatas);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_hr_check: //心率分析--跳转到心率心电追踪
                // Until a detail has loaded (or when it failed) there is no record to show.
                if (curSportData == null) {
                    break;
                }
                Intent intent = new Intent(RunJXReportAct.this, RunReportEcgAct.class);
                intent.putExtra("datas", curSportData.ecAbnormalKm);

                // A record read from MPApp.curSportData sends its local ecFilePath; a server
                // record sends ec.
                if (isLocal)
                    intent.putExtra("ec", curSportData.ecFilePath);//当前心电图数据
                else {
                    intent.putExtra("ec", curSportData.ec);//当前心电图数据
                }
                intent.putExtra("huifu", curSportData.ras);//心率恢复
                intent.putExtra("hr", curSportData.hr);
                intent.putExtra("isJX", "Y");
                intent.putExtra("isLocal", isLocal);
                RunJXReportAct.this.startActivity(intent);
                break;
            case R.id.saveSportMoreImageTv: //显示图片
                // The toggle only flips when there is something to expand; with four or fewer
                // images the tap does nothing.
                if (imageBanList.size() > 4) {
                    showMoreImage = !showMoreImage;
                    showImages();
                }
                break;
            case R.id.tv_feel_edit: //编辑
                if (curSportData == null) {
                    break;
                }
                //跳转到编辑页面
                Intent intent1 = new Intent(this, RunReportEditAct.class);
                intent1.putExtra("id", curSportData.id);
                intent1.putExtra("sportEvaluate", curSportData.sportEvaluate);
                intent1.putExtra("sportEvaluateChoose", curSportData.sportEvaluateChoose);
                intent1.putExtra("feeling", curSportData.feeling);
                intent1.putExtra("pictureUrls", curSportData.pictureUrls);
                // The edit result comes back to onActivityResult, which applies the returned
                // fields without a refetch.
                startActivityForResult(intent1, REQUEST_EDIT);
                break;
        }
    }

    /**
     * 请求运动数据
     *
     * @param id
     */
    private void doRequestGetDetail(String id) {
        // Posts the id to GET_SPORT_DETAIL behind a loading dialog. On serverRequestOK, errDesc
        // holds the record JSON, which goes through loadDetail; otherwise errDesc is shown as a
        // toast. Any exception, including one thrown while filling the views, ends in the
        // network_error toast.
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_SPORT_DETAIL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d("RunHistoryAct", "doRequestGetDetail:" + json);

                    JSONObject object = new JSONObject(json);
                    String errDesc = object.optString("errDesc");
                    int result = object.optInt("ret");
                    if (result == HttpConstants.serverRequestOK) {
                        SportData curSportData = new Gson().fromJson(errDesc, new TypeToken<SportData>() {
                        }.getType());
                        // The server's record (also a saved run's, refetched after an edit) has its
                        // ECG as the uploaded ec, not a local file.
                        isLocal = false;
                        loadDetail(curSportData);
                    } else {
                        AppToastUtil.showShortToast(RunJXReportAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(RunJXReportAct.this, getString(R.string.network_error));
                    LogUtil.e("RunHistoryAct", "doRequestGetDetail fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i("RunJXReportAct", "doRequestGetDetail onFailure:" + e);
                AppToastUtil.showShortToast(RunJXReportAct.this, getString(R.string.network_error));
            }
        });
    }

    /**
     * 删除评论
     *
     * @param id      评论id
     * @param touid   被评论用户id
     */
    private void doRequestDelComment(int id, int touid) {
        // Posts sportCommentid and toUid to DEL_COMMENT_URL. On success it refetches the record by
        // the activity's id, so the comment list and every other panel are rebuilt.
        Map<String, Object> params = new HashMap<>();
        params.put("sportCommentid", id);
        params.put("toUid", touid);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.DEL_COMMENT_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d("RunHistoryAct", "doRequestGetDetail:" + json);

                    JSONObject object = new JSONObject(json);
                    String errDesc = object.optString("errDesc");
                    int result = object.optInt("ret");
                    if (result == HttpConstants.serverRequestOK) {
                        // The field is named explicitly because the id parameter shadows it and
                        // holds the comment id, not the record id.
                        doRequestGetDetail(RunJXReportAct.this.id);
                    } else {
                        AppToastUtil.showShortToast(RunJXReportAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(RunJXReportAct.this, getString(R.string.network_error));
                    LogUtil.e("RunHistoryAct", "doRequestGetDetail fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i("RunJXReportAct", "doRequestGetDetail onFailure:" + e);
                AppToastUtil.showShortToast(RunJXReportAct.this, getString(R.string.network_error));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-null result is handled, whatever the requestCode and resultCode. A result
        // carrying feeling is treated as an edit and applied in place; anything else, such as a
        // return from CommentAct, refetches the record. A null data intent changes nothing.
        if (data != null) {
            try {
                if (data.hasExtra("feeling")) {
                    String feel = data.getStringExtra("feeling");//感受
                    // -1 when the extra is missing; loadFace then leaves the face untouched.
                    int userStatus = data.getIntExtra("sportEvaluate", -1);//比赛状态
                    String userStatusRecord = data.getStringExtra("sportEvaluateChoose");//比赛状态详细内容
                    String pictureUrls = data.getStringExtra("pictureUrls");//图片
                    // The record takes the edit too, so the editor and share start from it.
                    curSportData.feeling = feel;
                    curSportData.sportEvaluate = userStatus;
                    curSportData.sportEvaluateChoose = userStatusRecord;
                    curSportData.pictureUrls = pictureUrls;

                    // An empty pictureUrls leaves imageBanList as it was before the grid refresh.
                    if (!TextUtils.isEmpty(pictureUrls)) {

                        imageBanList.clear();

                        List<String> dataList = new Gson().fromJson(pictureUrls, new TypeToken<List<String>>() {
                        }.getType());
                        if (dataList != null && dataList.size() > 0) {
                            for (String url : dataList) {
                                imageBanList.add(new SelectImageBean(url));
                            }

                        }
                    }
                    showImages();

                    loadFace(userStatus, userStatusRecord);//心情

                    //感受
                    if (!TextUtils.isEmpty(feel)) {
                        // An empty feeling keeps the previous text, unlike loadRemarkData, which
                        // shows a placeholder.
                        tvFeel.setText(feel);
                    }
                } else {
                    doRequestGetDetail(id);//直接请求数据并且更新UI
                }
            } catch (Exception e) {
                // A null curSportData throws on the first assignment above and lands here, so
                // nothing is updated.
                e.printStackTrace();
            }
        }
    }
}
