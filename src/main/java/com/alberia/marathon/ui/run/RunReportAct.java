/*
 * Shows the report for one finished run and lets the user edit its post-run notes or manage
 * comments on it. The record comes from the server when the launch intent has an "id" extra, and
 * from MPApp.curSportData otherwise. Either way it goes through loadDetail, which fills the
 * weather and totals, map path, heart report, charts, photos and feeling, and comments. When both
 * fromName and fromUid extras are non-empty, the screen runs in share mode: the edit button is
 * hidden and the top-bar icon opens CommentAct instead of ShareAct. The fields curSportData, id,
 * isLocal, imageBanList and showMoreImage are shared by the loaders, the click handlers and the
 * result handler, and a refetch rebuilds the whole screen.
 */
package com.alberia.marathon.ui.run;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.alberia.marathon.adapter.SaveSportDataAdapter;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.CommentEntity;
import com.alberia.marathon.entity.EcAbnormalKm;
import com.alberia.marathon.entity.SelectImageBean;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonDataUtil;
import com.alberia.marathon.utils.LayoutManagerUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.SportDataManager;
import com.alberia.marathon.utils.SportUtils;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.LeftAndRightProgressView;
import com.alberia.marathon.view.LinearChart;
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
 * Describe:运动报告
 */
public class RunReportAct extends BaseAct implements View.OnClickListener {
    private final String TAG = "RunReportAct";
    private TextView tvTemp;
    private TextView tvHumidity;
    private TextView tvZhiliang;
    private TextView tvDate;
    private TextView tvTime;
    private TextView tvDis;
    private TextView tvSpeed;
    private TextView tvCal;
    private LinearChart mHeartLinearChart;
    private TextView tvChatBp;
    private LinearChart lcBP;

    private TextView tvHrException, tvZaoBo, tvLouBo, tvHrContent, tvHrHuiFu, tvHrAnQuan, tvHrShiYi;
    private LeftAndRightProgressView hrLAR;
    private View mapView, hrNoDataView, hrHasDataView;
    private View photoLabelLayer;
    private ImageView ivFeelLabel;
    private TextView tvFeelLabel;
    private ImageView ivFace;
    private TextView tvFaceReason;
    private View btnFeelEdit;
    private TextView tvFeel;
    private ImageView ivWeather;
    private RecyclerView mPhotoRecyclerView;
    private SaveSportDataAdapter saveSportDataAdapter;
    /**
     * Request code for RunReportEditAct. onActivityResult never checks request codes; it tells an
     * edit result apart by its "feeling" extra.
     */
    private int REQUEST_EDIT = 111;
    /**
     * The record currently on screen. It stays null until loadDetail receives a non-null record,
     * and it is the object that edits write into and that share passes on.
     */
    private SportData curSportData;
    private TextView saveSportMoreImageTv;
    private ReportCommentAdapter commentAdapter;
    /**
     * Server id of the run as a string, taken from the "id" extra or from MPApp.curSportData.id.
     * It is reused to refetch after a comment is deleted and is sent to CommentAct.
     */
    private String id;
    /**
     * Path handed to MapFrag. loadBaseData builds it only for records that are not indoor, and it
     * is never null when initMap runs.
     */
    private ArrayList<LatLng> mLatLngList;
    /**
     * Whether the photo grid shows every image or only the first four. It matters only when there
     * are more than four.
     */
    private boolean showMoreImage = false;
    /**
     * Every photo of the record, in order. The adapter gets either this list or a copy of its
     * first four items, and the preview always receives all of it.
     */
    private ArrayList<SelectImageBean> imageBanList = new ArrayList<>();
    private View commentLayer;
    private ListView lvComment;
    /**
     * fromName and fromUid together switch on share mode in initData. If either one is empty, the
     * screen stays in normal mode.
     */
    private String fromName;
    private String fromUid;
    /**
     * Chooses which ECG source the ECG screen gets: ecFilePath when true, ec when false. It is
     * true only for a record taken from MPApp.curSportData that has not been refetched since.
     */
    private boolean isLocal = false;
    /**
     * Set by initData to whether share mode is on.
     */
    private boolean isShare = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up views. initView must run before
        // initData, because initData already touches btnFeelEdit, commentLayer and topbarWhite.
        setContentView(R.layout.a_run_report);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, a launch without an "id" extra needs MPApp.curSportData set again. A
        // recreation for a configuration change (rotation) keeps it, since the new screen reads it.
        if (!isChangingConfigurations()) {
            MPApp.curSportData = null;
        }
    }

    private void initView() {
        // topbarWhite is assigned here and gets its title and right icon in initData.
        topbarWhite = (TopbarWhite) findViewById(R.id.topbar);
        ivWeather = (ImageView) findViewById(R.id.iv_weather);
        tvTemp = (TextView) findViewById(R.id.tv_temp);
        tvHumidity = (TextView) findViewById(R.id.tv_temp2);
        tvZhiliang = (TextView) findViewById(R.id.tv_zhiliang);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvTime = (TextView) findViewById(R.id.tv_time2);
        tvDis = (TextView) findViewById(R.id.tv_dis);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
        tvCal = (TextView) findViewById(R.id.tv_cal);
        mapView = findViewById(R.id.fragments);
        hrNoDataView = findViewById(R.id.heart_nodata_lyaer);
        hrHasDataView = findViewById(R.id.heart_lyaer);

        tvHrException = (TextView) findViewById(R.id.tv_heart_exception);
        tvZaoBo = (TextView) findViewById(R.id.tv_zaobo_count);
        tvLouBo = (TextView) findViewById(R.id.tv_loubo_count);
        hrLAR = (LeftAndRightProgressView) findViewById(R.id.lar_view);

        tvHrContent = (TextView) findViewById(R.id.tv_hr_content);
        tvHrHuiFu = (TextView) findViewById(R.id.tv_hr_hf);
        tvHrAnQuan = (TextView) findViewById(R.id.tv_hr_aq);
        tvHrShiYi = (TextView) findViewById(R.id.tv_hr_lc);
        // Placeholders of "0" and "--" stay on screen if no record ever loads. loadHeartReport
        // overwrites them, and tvHrException is overwritten only when a user is logged in.
        tvHrException.setText(String.format(getString(R.string.heart_report_label1), "0"));
        tvZaoBo.setText(String.format(getString(R.string.heart_report_zaobo), "0"));
        tvLouBo.setText(String.format(getString(R.string.heart_report_loubo), "0"));
        // Starts with equal values of 1 and 1 until loadHeartReport passes the real counts.
        hrLAR.setValue(1, 1);

        String content = String.format(getString(R.string.heart_report_label2), "--", "--");
        tvHrContent.setText(content);

        findViewById(R.id.tv_hr_check).setOnClickListener(this);

        mHeartLinearChart = (LinearChart) findViewById(R.id.mHeartLinearChart);

        tvChatBp = (TextView) findViewById(R.id.tv_sport_bp);
        lcBP = (LinearChart) findViewById(R.id.lc_bp);

        findViewById(R.id.tv_comparison).setOnClickListener(this);

        photoLabelLayer = findViewById(R.id.photo_label_layer);
        ivFeelLabel = (ImageView) findViewById(R.id.iv_edit);
        ivFeelLabel.setImageResource(R.drawable.wenben);
        tvFeelLabel = (TextView) findViewById(R.id.tv_feel_label);
        tvFeelLabel.setText(getString(R.string.save_sport_data_title_7_));
        ivFace = (ImageView) findViewById(R.id.iv_face);
        tvFaceReason = (TextView) findViewById(R.id.tv_feel_reason);
        saveSportMoreImageTv = (TextView) findViewById(R.id.saveSportMoreImageTv);
        saveSportMoreImageTv.setOnClickListener(this);
        tvFeel = (TextView) findViewById(R.id.tv_feel);
        btnFeelEdit = findViewById(R.id.tv_feel_edit);
        btnFeelEdit.setOnClickListener(this);

        mPhotoRecyclerView = (RecyclerView) findViewById(R.id.mPhotoRecyclerView);

        saveSportDataAdapter = new SaveSportDataAdapter();
        // The 4 here matches the collapsed limit in showImages.
        mPhotoRecyclerView.setLayoutManager(LayoutManagerUtil.getGridLayoutManager(this, 4));
        mPhotoRecyclerView.setAdapter(saveSportDataAdapter);
        mPhotoRecyclerView.setNestedScrollingEnabled(true);
        saveSportDataAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Position indexes the adapter's list. In collapsed mode that list is the first
                // four items of imageBanList, so the same index is also valid in the full list.
                SelectImageBean bean = saveSportDataAdapter.getItem(position);
                //跳转图片预览接口
                if(bean != null && bean.getItemType() == Constants.IdeaImage_Item) {
                    // A subList over the full range covers every photo, so the preview gets the
                    // whole list and opens at the tapped position.
                    List<SelectImageBean> tmpList = imageBanList.subList(0, imageBanList.size());
                    Gson gson = new Gson();
                    String json = gson.toJson(tmpList);
                    Intent intent = new Intent(RunReportAct.this, PicPreviewAct.class);
                    intent.putExtra("page_index", position);
                    intent.putExtra("images_json", json);
                    intent.putExtra("showDelete", false);
                    startActivity(intent);
                }
            }
        });
        // Hidden in normal mode by initData, then shown or hidden again by loadComment depending
        // on whether the record carries comments.
        commentLayer = findViewById(R.id.commentLayer);
        lvComment = (ListView) findViewById(R.id.lv_comment);
    }

    private void initMap() {
        // MapFrag is configured only through its arguments: the path, and is_start_location set to
        // false.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MapFrag frag = new MapFrag();
        Bundle b = new Bundle();
        b.putBoolean("is_start_location", false);
        // The list must be non-null here. loadBaseData replaces a null list with an empty one
        // before calling this method.
        b.putParcelableArrayList("path_key", mLatLngList);
        frag.setArguments(b);
        transaction.add(R.id.fragments, frag);
        transaction.commit();
    }

    private void initData() {
        // Must exist before any request, because doRequestGetDetail and doRequestDelComment call
        // startLoading on it and close it in their callbacks.
        loadDialogUtils = new LoadDialogUtils(this);

        fromName = getIntent().getStringExtra("fromName");
        fromUid = getIntent().getStringExtra("fromUid");

        // Share mode needs both extras to be non-empty. If only one is present, the screen falls
        // into normal mode.
        if(!TextUtils.isEmpty(fromName) && !TextUtils.isEmpty(fromUid)) {
            isShare = true;
            btnFeelEdit.setVisibility(View.GONE);
            String title = getString(R.string.run_report_title) + "("+fromName+")";
            topbarWhite.setTitle(title);
            topbarWhite.setRightIcon(R.drawable.bianji, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RunReportAct.this, CommentAct.class);
                    intent.putExtra("fromUid", fromUid);
                    // The field id is read when the icon is tapped, so it holds the value assigned
                    // further down in initData even though the listener is created first.
                    intent.putExtra("frommarathonid", id);
                    // Result code 1008 reaches onActivityResult. If the result carries data
                    // without a "feeling" extra, the detail is refetched.
                    startActivityForResult(intent, 1008);
                }
            });
        } else {
            isShare = false;
            // Only a starting state: loadComment shows the layer again if the record carries
            // comments.
            commentLayer.setVisibility(View.GONE);
            topbarWhite.setRightIcon(R.drawable.fenxiang_icon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RunReportAct.this, ShareAct.class);
                    // Passes curSportData as it is at tap time, after any edits written into it.
                    intent.putExtra("sportData", curSportData);
                    startActivity(intent);
                }
            });
        }

        // With an "id" extra, the record is fetched asynchronously and the views keep their
        // placeholders until it arrives. Without one, MPApp.curSportData must already be set by
        // the caller, since its id and contents are read right away.
        if(getIntent().hasExtra("id")){
            id = getIntent().getStringExtra("id");
            doRequestGetDetail(id);
            isLocal = false;
        }else {
            isLocal = true;
            id = String.valueOf(MPApp.curSportData.id);
            // This is the only path that leaves isLocal true. A later refetch sets it back to
            // false.
            loadDetail(MPApp.curSportData);
        }
    }

    private void loadDetail(SportData sportData) {
        // A null record leaves every placeholder from initView in place.
        if (sportData != null) {
            Log.w(TAG, sportData.toString());
            Log.w(TAG, sportData.toOtherString());
            // Must be assigned before the loaders run, because loadRemarkData reads feeling
            // through curSportData instead of through its parameter.
            this.curSportData = sportData;
            loadBaseData(curSportData);
            loadHeartReport(sportData);
            loadSportReport(sportData);
            loadRemarkData(sportData);
            loadComment(sportData);
        }
    }

    /**
     * 载入基础数据
     * @param sportData
     */
    private void loadBaseData(SportData sportData){
        // A result of -1 means no icon, and the layout's image is kept.
        if (SportUtils.getWeatherIcon(sportData.weather) != -1) {
            ivWeather.setImageResource(SportUtils.getWeatherIcon(sportData.weather));
        }

        //体感温度
        if (TextUtils.isEmpty(sportData.temperature) || TextUtils.equals("null", sportData.temperature)) {
            tvTemp.setText(String.format(getString(R.string.training_value_3), getString(R.string.null_value)));
        } else {
            tvTemp.setText(String.format(getString(R.string.training_value_3), sportData.temperature));
        }

        //湿度
        if (TextUtils.isEmpty(sportData.humidity) || TextUtils.equals("null", sportData.humidity)) {
            tvHumidity.setText(String.format(getString(R.string.training_value_1), getString(R.string.null_value)));
        } else {
            String humidity = sportData.humidity + "%";
            tvHumidity.setText(String.format(getString(R.string.training_value_1), humidity));
        }

        //风力
        if (!TextUtils.isEmpty(sportData.windSpeed) && !TextUtils.equals("null", sportData.windSpeed)) {
            tvZhiliang.setText(sportData.windSpeed);
        }

        //日期
        tvDate.setText(SportUtils.getSportDate(this, sportData.timestamp));
        tvTime.setText(RunUtil.INSTANCE.formatMiss(sportData.time));

        // A distance of zero or less leaves the layout text alone. Otherwise the distance is
        // divided by 1000f and handed to getFloatValue with 2.
        if(sportData.distance > 0){
            float disF = CommonDataUtil.getFloatValue(sportData.distance / 1000f, 2);
            tvDis.setText(String.valueOf(disF));
        }

        String aaeString;
        // Pace sentinels: 0 shows 00'00'', -1 shows the null-value text, and anything else goes
        // through secondTime. loadHeartReport repeats this same mapping.
        if (sportData.aae == 0) {
            aaeString = "00'00''";
        } else if(sportData.aae == -1) {
            aaeString = getString(R.string.null_value);
        }else {
            aaeString = RunUtil.INSTANCE.secondTime(sportData.aae);
        }
        tvSpeed.setText(aaeString);

        if(sportData.calorie > 0){
            float calF = CommonDataUtil.getFloatValue(sportData.calorie, 2);
            tvCal.setText(String.valueOf(calF));
        }

        // An indoor run hides the map and skips path parsing entirely, so mLatLngList stays null
        // and initMap is not called.
        if (sportData.state == Constants.SPORT_TYPE_INDOOR) {
            mapView.setVisibility(View.GONE);
        } else {
            mapView.setVisibility(View.VISIBLE);

            //地图的gps轨迹
            String latLngs = sportData.latitudeLongitude;
            if (!TextUtils.isEmpty(latLngs)) {
                // Two stored formats are accepted. Text containing "latitude" is read by Gson as a
                // list of LatLng objects. Any other text is read as an array of [lat, lng] pairs,
                // so "[[30.1,120.2],[30.2,120.3]]" yields two points.
                if (latLngs.contains("latitude")) {
                    Gson gson = new Gson();
                    mLatLngList = gson.fromJson(latLngs, new TypeToken<List<LatLng>>() {
                    }.getType());
                } else {
                    mLatLngList = new ArrayList<>();
                    double lat, lng;
                    try {
                        JSONArray array = new JSONArray(latLngs);
                        for (int i = 0; i < array.length(); i++) {
                            // Entries that are not arrays are skipped. A parse error stops the
                            // loop, but points already added are kept.
                            if (array.opt(i) instanceof JSONArray) {
                                JSONArray pair = (JSONArray) array.opt(i);
                                lat = pair.getDouble(0);  //latitude
                                lng = pair.getDouble(1);  //longitude
                                LatLng latLng = new LatLng(lat, lng);
                                mLatLngList.add(latLng);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Covers an empty string and a Gson result of null, so initMap always receives a list.
            if (mLatLngList == null) mLatLngList = new ArrayList<>();
            initMap();
        }
    }

    /**
     *  [ 心脏恢复情况， 早搏时间，早搏率， 安全情况 ]
     * @param sportData
     */
    private void loadHeartReport(SportData sportData){
        // Stays at "--" and "--" unless the premature-beat branches below replace it.
        String content = String.format(getString(R.string.heart_report_label2), "--", "--");

        //恢复情况
        ArrayList<Integer> hrList = new ArrayList<>();
        // With no ras data, tvHrHuiFu is left untouched. The color is picked by comparing the
        // returned text with the three hrv_value strings, and any other non-empty text keeps its
        // current color.
        if(!TextUtils.isEmpty(sportData.ras)){
            List<Integer> rasList = new Gson().fromJson(sportData.ras, new TypeToken<List<Integer>>(){}.getType());
            if(rasList != null) hrList.addAll(rasList);
            String hr = SportDataManager.calculateHeartRateRecovery(this, hrList);
            if (!TextUtils.isEmpty(hr)) {
                tvHrHuiFu.setText(hr);
                if(TextUtils.equals(hr, getString(R.string.hrv_value_1))){      //差
                    tvHrHuiFu.setTextColor(getResources().getColor(R.color.hr_bad_color));
                }else if(TextUtils.equals(hr, getString(R.string.hrv_value_2))){        //普通
                    tvHrHuiFu.setTextColor(getResources().getColor(R.color.hr_good_color));
                }else if(TextUtils.equals(hr, getString(R.string.hrv_value_3))){        //优秀
                    tvHrHuiFu.setTextColor(getResources().getColor(R.color.hr_noraml_color));
                }
            } else {
                // An empty result from calculateHeartRateRecovery shows the hrv_collect text
                // instead.
                tvHrHuiFu.setText(getString(R.string.hrv_collect));
                tvHrHuiFu.setTextColor(getResources().getColor(R.color.hr_good_color));
            }
        }

        //安全情况
        int count = 0;      //首个异常记录的序号
        boolean safe = false;   //是否检测到异常
        if(!TextUtils.isEmpty(sportData.ecAbnormalKm)){
            List<List<String>> abnormalList = new Gson().fromJson(sportData.ecAbnormalKm, new TypeToken<List<List<String>>>(){}.getType());
            if(abnormalList != null){
                int abnormal;
                float speed;
                // For each entry, speed is p.speed / 60f and the test is p.abnormal divided by
                // that. With p.speed 300, speed is 5: p.abnormal 20 gives 4, which is not flagged;
                // 30 gives 6, which is flagged; and -15 makes the second test -(-15)/5 = 3 > 2,
                // which is also flagged. Because this is float division, a speed of 0 with a
                // positive abnormal gives Infinity, which casts to Integer.MAX_VALUE and is
                // flagged.
                for(List<String> l : abnormalList){
                    EcAbnormalKm p = new EcAbnormalKm(l);
                    speed = p.speed / 60f;
                    abnormal = (int) (p.abnormal / speed);
                    if(abnormal > 5 || (0 - p.abnormal) / speed > 2f){
                        safe = true;
                        break;
                    }
                    count++;
                }
            }
            // The text is written only when ecAbnormalKm is non-empty. If the third entry is the
            // first flagged one, the view shows "2".
            if(!safe){
                tvHrAnQuan.setText(getString(R.string.quancheng));
            }else{
                tvHrAnQuan.setText(String.valueOf(count));
            }
        }

        // 平均卷土重来时间
        String hrrc = sportData.hrrc;
        try {
            Log.w(TAG, "hrrc:"+hrrc);
            if(!TextUtils.isEmpty(hrrc)){
                String recoveryTime;
                List<Integer> temp = new Gson().fromJson(hrrc, new TypeToken<List<Integer>>(){}.getType());
                int res = 0;    //平均
                if(temp != null && temp.size() > 0){
                    int total = 0;
                    for(int i : temp){
                        total += i;
                    }
                    res = total / temp.size();
                }
                recoveryTime = RunUtil.INSTANCE.secondTime(res);
                tvHrShiYi.setText(recoveryTime);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //早搏检测 [ 早搏时间，早搏率 ]
        int z = sportData.zaobo, loubo = sportData.loubo;
        int allBo = z + loubo;
        String zaoboTime = RunUtil.INSTANCE.secondTime(sportData.zaoboAppearMostAe); //早搏最多km的时间
        int kmIndex = sportData.zaoboAppearMostKm, km;  //多少公里
        // Values of 1000 or more are divided by 1000 with truncation, so 3500 becomes 3. Smaller
        // values are used as they are, so 2 stays 2.
        km = kmIndex >= 1000 ? kmIndex/1000 : kmIndex;

        // 如果早搏 大于0
        if (z > 0 && kmIndex > 0) {
            content = String.format(getString(R.string.heart_report_label2), String.valueOf(km), zaoboTime);
        } else if(z > 0){       // 有早搏但没有公里信息
            String s;
            if (sportData.aae == 0) {
                s = "00'00''";
            } else if(sportData.aae == -1) {
                s = getString(R.string.null_value);
            }else {
                s = RunUtil.INSTANCE.secondTime(sportData.aae);
            }
            content = String.format(getString(R.string.heart_report_label2), "1", s);
        }

        // Without a logged-in user, tvHrException keeps the placeholder from initView.
        UserInfoEntity info = UserUtil.getUser();
        if(info != null){
            String format = getString(R.string.more_label_3) + getString(R.string.more_label_4);
            int age = info.age;
            // Events per minute, with time divided by 60f. For example, 6 events with time 1800
            // gives 6 / 30 = 0.2. The level text then comes from the user's sex, age and this
            // rate.
            float rate = allBo / (sportData.time / 60f);
            String level = RunUtil.INSTANCE.loadHrvReport(this, info.sex, age, rate);
            // When level does not contain the more_label_9 text, the two-part format is replaced
            // by more_label_10. Both formats receive allBo and level, and Html.fromHtml renders
            // any markup in the resources.
            if(!level.contains(getString(R.string.more_label_9))){
                format = getString(R.string.more_label_10);
            }
            if(allBo > 0){      //  您跑步 中，共检测到 %1$d 个异常。%2$s
                tvHrException.setText(Html.fromHtml(String.format(format, allBo, level)));
            }else {     // 您跑步中并没有发生早搏或者心律不齐
                String s = getString(R.string.more_label_11);
                tvHrException.setText(Html.fromHtml(String.format(s, allBo)));
            }
        }

        tvZaoBo.setText(String.format(getString(R.string.heart_report_zaobo), String.valueOf(z)));
        tvLouBo.setText(String.format(getString(R.string.heart_report_loubo), String.valueOf(loubo)));
        // The left and right values are the premature and missed counts, replacing the 1 and 1 set
        // in initView.
        hrLAR.setValue(z, loubo);
        tvHrContent.setText(content);
    }

    /**
     * 运动图表
     * @param sportData
     */
    private void loadSportReport(SportData sportData){
        //心跳
        ArrayList<Integer> list = new ArrayList<>();

        // The ae series becomes chart series 1. The hr series becomes series 2 only when it is
        // non-empty, and setChangeTime(true) is called before it is added.
        if(!TextUtils.isEmpty(sportData.ae)){
            List<Integer> aeList = new Gson().fromJson(sportData.ae, new TypeToken<List<Integer>>(){}.getType());
            if(aeList != null) list.addAll(aeList);
        }


        ArrayList<Integer> hrList = new ArrayList<>();
        if(!TextUtils.isEmpty(sportData.hr)){
            List<Integer> allHrList = new Gson().fromJson(sportData.hr, new TypeToken<List<Integer>>(){}.getType());
            if(allHrList != null) hrList.addAll(allHrList);
        }

        // When checkEcgData returns true, the no-data view replaces the chart block. The chart is
        // still fed below in either case.
        if(RunUtil.INSTANCE.checkEcgData(hrList)){//数据出错 隐藏折线，显示提示词
            hrNoDataView.setVisibility(View.VISIBLE);
            hrHasDataView.setVisibility(View.GONE);
        }else{      //正常
            hrNoDataView.setVisibility(View.GONE);
            hrHasDataView.setVisibility(View.VISIBLE);
        }
        mHeartLinearChart.addData(1, sportData.time, list);
        if(hrList.size() > 0){
            mHeartLinearChart.setChangeTime(true);
            mHeartLinearChart.addData(2, sportData.time, hrList);
        }

        //步频
        ArrayList<Integer> cadenceList = new ArrayList<>();
        if (!TextUtils.isEmpty(sportData.cadence)) {
            List<Integer> cadenceTmpList = new Gson().fromJson(sportData.cadence, new TypeToken<List<Integer>>(){}.getType());
            if(cadenceTmpList != null) cadenceList.addAll(cadenceTmpList);
        }
        // Only the averages from the record are shown. The per-sample cadence list only feeds the
        // gradient chart.
        String cadenceString = String.format(getString(R.string.training_value_4), String.valueOf(sportData.cadenceAverage), String.valueOf(sportData.maxcadence));
        tvChatBp.setText(cadenceString);
        lcBP.setGradient(true);
        lcBP.addData(1, sportData.time, cadenceList);
    }

    private void loadRemarkData(SportData sportData){
        //备注的图片
        String pictureUrl = sportData.pictureUrls;
        // The list is cleared only when the record has picture URLs, and it starts empty on the
        // first load.
        if (!TextUtils.isEmpty(pictureUrl)) {
            imageBanList.clear();
            List<String> images = new Gson().fromJson(pictureUrl, new TypeToken<List<String>>(){}.getType());
            if (images != null && images.size() > 0) {
                for (String photo : images) {
                    imageBanList.add(new SelectImageBean(photo));
                }
            }
        }
        // Called unconditionally, so the adapter and the toggle match imageBanList after every
        // load.
        showImages();

        //赛后感受
        loadFace(sportData.sportEvaluate, sportData.sportEvaluateChoose);

        // Reads curSportData, which loadDetail has already set to the same object as sportData.
        if (TextUtils.isEmpty(curSportData.feeling)) {
            tvFeel.setText(R.string.save_sport_data_title_8_);
        } else {
            tvFeel.setText(curSportData.feeling);
        }
    }

    private void loadComment(SportData sportData){
        // Non-empty allowance5 is read as a JSON list of CommentEntity. Each row gets a delete
        // callback that asks for confirmation before calling doRequestDelComment.
        String allowance5 = sportData.allowance5;
        if (allowance5 != null && !TextUtils.isEmpty(allowance5)) {
            commentLayer.setVisibility(View.VISIBLE);
            List<CommentEntity> list = new ArrayList<>();
            List<CommentEntity> tmpList = new Gson().fromJson(allowance5, new TypeToken<List<CommentEntity>>(){}.getType());
            if(tmpList != null && tmpList.size() > 0) list.addAll(tmpList);
            // A fresh adapter on every load, so a refetch after a deletion replaces the old rows.
            commentAdapter = new ReportCommentAdapter(list, this);
            commentAdapter.setDelImp(new ReportCommentAdapter.DelImp() {
                @Override
                public void delComment(final CommentEntity entity) {
                    DialogHelper.showHintDialog(RunReportAct.this, getString(R.string.delete_comment), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // On success, doRequestDelComment refetches the whole detail, which
                            // rebuilds this list.
                            doRequestDelComment(entity.id, entity.touid);
                        }
                    });
                }
            });
            lvComment.setAdapter(commentAdapter);
        } else {
            commentLayer.setVisibility(View.GONE);
            // An empty adapter replaces any previous one, so no stale comments stay attached to
            // the hidden list.
            ArrayList<CommentEntity> list = new ArrayList<>();
            commentAdapter = new ReportCommentAdapter(list, this);
            lvComment.setAdapter(commentAdapter);
        }
    }

    /**
     * 加载感受图片
     */
    private void loadFace(int type, String face) {
        Gson gson = new Gson();
        // Type 1 builds a reason string, while types 2 and 3 only change the icon and leave
        // tvFaceReason as it is. Any other value, including the -1 default from an edit result,
        // changes nothing.
        switch (type) {
            case 1:
                ivFace.setImageResource(R.drawable.icon_face_l_s);
                try {
                    if (!TextUtils.isEmpty(face)) {
                        StringBuilder builder = new StringBuilder(getString(R.string.face_reason1));
                        List<String> list = gson.fromJson(face, new TypeToken<List<String>>(){}.getType());
                        // Each recognized code from "0" to "6" appends its text and a comma. Other
                        // codes are ignored.
                        for (String data : list) {
                            if (TextUtils.equals(data, "0")) {
                                builder.append(getString(R.string.breath));
                                builder.append(",");
                            }
                            if (TextUtils.equals(data, "1")) {
                                builder.append(getString(R.string.heart));
                                builder.append(",");
                            }
                            if (TextUtils.equals(data, "2")) {
                                builder.append(getString(R.string.knee));
                                builder.append(",");
                            }
                            if (TextUtils.equals(data, "3")) {
                                builder.append(getString(R.string.abdomen));
                                builder.append(",");
                            }
                            if (TextUtils.equals(data, "4")) {
                                builder.append(getString(R.string.feet));
                                builder.append(",");
                            }
                            if (TextUtils.equals(data, "5")) {
                                builder.append(getString(R.string.thigh));
                                builder.append(",");
                            }
                            if (TextUtils.equals(data, "6")) {
                                builder.append(getString(R.string.xiaotui));
                                builder.append(",");
                            }
                        }
                        String a = builder.toString();
                        // Swaps the last character for ")". For ["0", "2"], the string
                        // face_reason1 + breath + "," + knee + "," ends with knee + ")".
                        a =  a.substring(0, a.length()-1) + ")";
                        tvFaceReason.setText(a);

                    } else {
                        tvFaceReason.setText("");
                    }
                } catch (Exception e) {
                    // A parse failure leaves tvFaceReason as it was, though the type-1 icon has
                    // already been set.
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

    private void showImages() {
        // With more than four photos, the toggle and the photo label are shown and showMoreImage
        // picks between all photos and a copy of the first four. For example, with 6 photos,
        // collapsed mode shows items 0 to 3.
        if (imageBanList != null && imageBanList.size() > 4) {
            saveSportMoreImageTv.setVisibility(View.VISIBLE);
            photoLabelLayer.setVisibility(View.VISIBLE);
            if (showMoreImage) {
                saveSportDataAdapter.setNewData(imageBanList);
                saveSportMoreImageTv.setText(getString(R.string.save_sport_data_title_12));
            } else {
                saveSportMoreImageTv.setText(getString(R.string.save_sport_data_title_11));
                ArrayList<SelectImageBean> data = new ArrayList<>();
                if (imageBanList != null && imageBanList.size() > 4) {
                    for (int i = 0; i < 4; i++) {
                        data.add(imageBanList.get(i));
                    }
                }
                saveSportDataAdapter.setNewData(data);
            }
        } else {
            // With four or fewer photos, all of them are shown. The toggle is set to INVISIBLE, so
            // it keeps its space, and photoLabelLayer is not changed here.
            saveSportDataAdapter.setNewData(imageBanList);
            saveSportMoreImageTv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // The ECG and edit cases read curSportData, which stays null until a detail has loaded;
        // until then they do nothing.
        switch (v.getId()) {
            case R.id.tv_hr_check:      //心率检测异常
                if (curSportData == null) {
                    break;
                }
                intent = new Intent(RunReportAct.this, RunReportEcgAct.class);
                intent.putExtra("datas", curSportData.ecAbnormalKm);
                if(isLocal){
                    intent.putExtra("ec", curSportData.ecFilePath);
                }else {
                    intent.putExtra("ec", curSportData.ec);
                }
                intent.putExtra("huifu", curSportData.ras);
                intent.putExtra("hr", curSportData.hr);
                intent.putExtra("isLocal", isLocal);
                startActivity(intent);
                break;
            case R.id.tv_comparison:      //对比
                startActivity(new Intent(RunReportAct.this, ComparisonAct.class));
                break;
            case R.id.tv_feel_edit:         //赛后感受 编辑
                if (curSportData == null) {
                    break;
                }
                intent = new Intent(RunReportAct.this, RunReportEditAct.class);
                intent.putExtra("id", curSportData.id);
                intent.putExtra("sportEvaluate", curSportData.sportEvaluate);
                intent.putExtra("sportEvaluateChoose", curSportData.sportEvaluateChoose);
                intent.putExtra("feeling", curSportData.feeling);
                intent.putExtra("pictureUrls", curSportData.pictureUrls);
                startActivityForResult(intent, REQUEST_EDIT);
                break;
            case R.id.saveSportMoreImageTv:          // 查看照片
                // The toggle only flips when there are more than four photos, matching the rule in
                // showImages.
                if (imageBanList.size() > 4) {
                    showMoreImage = !showMoreImage;
                    showImages();
                }
                break;
        }
    }

    /**
     * request：获取运动详情接口
     */
    private void doRequestGetDetail(String id) {
        /** 封装参数 */
        Map<String, Object> map = new HashMap<>();
        // The parameter shadows the field, and every caller passes the field id.
        map.put("id", id);
        // Closed in both callbacks. In onSuccess it is closed before parsing, so a parse error
        // also dismisses it.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_SPORT_DETAIL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d("RunHistoryAct", "doRequestGetDetail:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    // errDesc carries the record JSON when ret equals serverRequestOK and the
                    // message to show otherwise.
                    if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {
                        Gson gson = new Gson();
                        SportData data = gson.fromJson(errDesc, new TypeToken<SportData>(){}.getType());
                        // Gson returns null for an empty or "null" errDesc, and loadDetail then
                        // leaves the screen unchanged.
                        // The server's record (also a saved run's, refetched after an edit) has its
                        // ECG as the uploaded ec, not a local file.
                        isLocal = false;
                        loadDetail(data);
                    } else {
                        // On a server error the screen keeps what it already shows.
                        AppToastUtil.showShortToast(RunReportAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(RunReportAct.this, getString(R.string.network_error));
                    LogUtil.e("RunHistoryAct", "doRequestGetDetail fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "doRequestGetDetail onFailure:" + e);
                AppToastUtil.showShortToast(RunReportAct.this, getString(R.string.network_error));
            }
        });
    }


    /**
     * request：删除评论接口，成功后重新获取运动详情
     */
    private void doRequestDelComment(int id, int touid) {
        /** 封装参数 */
        Map<String, Object> map = new HashMap<>();
        // Both values come from the CommentEntity chosen in the adapter's delete callback.
        map.put("sportCommentid", id);
        map.put("toUid", touid);
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.DEL_COMMENT_URL, map, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d("RunHistoryAct", "doRequestGetDetail:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errDesc = jsonObject.optString("errDesc");
                    if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {
                        // Refetches with the field id, so the whole report and its comment list
                        // reload and isLocal becomes false.
                        doRequestGetDetail(RunReportAct.this.id);
                    } else {
                        AppToastUtil.showShortToast(RunReportAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(RunReportAct.this, getString(R.string.network_error));
                    LogUtil.e("RunHistoryAct", "doRequestGetDetail fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "doRequestGetDetail onFailure:" + e);
                AppToastUtil.showShortToast(RunReportAct.this, getString(R.string.network_error));
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent does nothing. An intent with a "feeling" extra is applied locally,
        // and any other intent, such as one from CommentAct, triggers a refetch. Request codes are
        // not checked.
        if(data != null){
            try {
                if(data.hasExtra("feeling")){
                    String feeling = data.getStringExtra("feeling");
                    // -1 is used when the editor sends no evaluation, and loadFace has no case for
                    // it.
                    int sportEvaluate = data.getIntExtra("sportEvaluate", -1);
                    String sportEvaluateChoose = data.getStringExtra("sportEvaluateChoose");
                    String pictureUrls = data.getStringExtra("pictureUrls");
                    // The record takes the edit too, so the editor and share start from it.
                    curSportData.feeling = feeling;
                    curSportData.sportEvaluate = sportEvaluate;
                    curSportData.sportEvaluateChoose = sportEvaluateChoose;
                    curSportData.pictureUrls = pictureUrls;
                    //备注的图片
                    if (!TextUtils.isEmpty(pictureUrls)) {
                        imageBanList.clear();
                        List<String> images = new Gson().fromJson(pictureUrls, new TypeToken<List<String>>(){}.getType());
                        if (images != null && images.size() > 0) {
                            for (String photo : images) {
                                imageBanList.add(new SelectImageBean(photo));
                            }
                        }
                    }
                    showImages();

                    //赛后感受
                    loadFace(sportEvaluate, sportEvaluateChoose);
                    // An empty feeling leaves the old text on screen.
                    if (!TextUtils.isEmpty(feeling)) {
                        tvFeel.setText(feeling);
                    }
                }else {
                    doRequestGetDetail(id);
                }
            }catch (Exception e){
                // Any exception, including one during the refetch call, is only printed.
                e.printStackTrace();
            }
        }

    }
}
