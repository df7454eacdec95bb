/*
 * Shows a finished run held in the global MPApp.curSportData and saves it. The page shows time,
 * distance, pace and a route map or indoor picture, and lets the user add photos from the camera
 * or gallery, edit a feeling text and pick an evaluation face. While BLE heart-rate events arrive,
 * a one-second Handler loop records a recovery series for up to 116 seconds. Pressing save runs
 * startRas, which saves at once or first shows a countdown dialog. saveClick then copies the
 * page's state into curSportData and either caches it locally when offline, or uploads the
 * pictures one at a time before posting the run and its optional ec file. imageBanList is the
 * shared picture list, kept with an "add" tile as its last entry; every insertion goes at size - 1
 * to keep it there.
 */
package com.alberia.marathon.ui.run;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps.model.LatLng;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.adapter.SaveSportDataAdapter;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.RunAddEvent;
import com.alberia.marathon.entity.SelectImageBean;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.entity.WeatherEntity;
import com.alberia.marathon.entity.WeatherLives;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.CountDownTimerUtil;
import com.alberia.marathon.utils.DBUtil;
import com.alberia.marathon.utils.DataUtil;
import com.alberia.marathon.utils.DateUtil;
import com.alberia.marathon.utils.HeartRateUtil;
import com.alberia.marathon.utils.ImageUtils;
import com.alberia.marathon.utils.LayoutManagerUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.MultipleSelectImageUtil;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.SportDataManager;
import com.alberia.marathon.utils.SportUtils;
import com.alberia.marathon.view.FaceChooseView;
import com.alberia.marathon.view.LinearChart;
import com.alberia.marathon.view.RasDialog;
import com.alberia.marathon.view.SelectPicPopupWindow;
import com.alberia.marathon.view.TopbarView;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * 跑步数据保存、展示页面
 */
public class RunSaveAct extends BaseAct implements
        View.OnClickListener, MultipleSelectImageUtil.MultipleSelectImageListener {

    private String TAG = "RunSaveAct";
    private TextView tvSave, tvTime, tvDis, tvSpeed, tvFeel, saveSportMoreImageTv;
    private View mapView, indoorView;
    /**
     * Route points parsed by loadSportData from latitudeLongitude and handed to MapFrag; made
     * non-null before initMap runs.
     */
    private ArrayList<LatLng> mLatLngList;
    private RecyclerView mPhotoRecyclerView;
    private SaveSportDataAdapter saveSportDataAdapter;
    /**
     * Request code for RunFeelEditAct; onActivityResult matches it to copy the returned "feel"
     * text into tvFeel.
     */
    private static int FEEL_EDIT_REQUEST = 1005;
    /**
     * Request code for the camera intent; its result leads to addImg, which reads tempFilePath.
     */
    private static final int CODE_CAMERA_REQUEST = 1002;
    /**
     * Codes passed to requestPermissions by checkStoragePermission and checkReadPermission, so
     * onRequestPermissionsResult can tell the two requests apart.
     */
    private final int PERMISSION_READ_AND_CAMERA = 0, PERMISSION_READ = 1;
    private SelectPicPopupWindow menuWindow;
    /**
     * Root of external storage, read once in initData; camera photos are written straight into
     * this directory.
     */
    private String mExtStorDir;
    /**
     * Absolute path of the file the camera app was asked to write, set before the intent starts
     * and read back by addImg when the result arrives.
     */
    private String tempFilePath;
    /**
     * Whether the photo grid is expanded; it only matters when imageBanList has more than four
     * entries, and the saveSportMoreImageTv click flips it.
     */
    private boolean showMoreImage = false;
    /**
     * Every picture on the page plus a trailing add tile that has no file path. Because of that
     * tile, the preview JSON drops the last entry, and saveClick and saveSport skip entries with
     * an empty path.
     */
    private ArrayList<SelectImageBean> imageBanList = new ArrayList<>();
    private TextView titleHintTv, titleHintProTv;
    private FaceChooseView faceChooseView;
    private MultipleSelectImageUtil multipleSelectImageUtil;
    /**
     * Entries of imageBanList that have a file path, rebuilt on each saveSport call and uploaded
     * in order by mIndex.
     */
    private ArrayList<SelectImageBean> uploadList = new ArrayList<>();
    /**
     * Heart-rate recovery samples, one every four seconds of the window, serialized into
     * curSportData.ras by saveClick.
     */
    private ArrayList<Integer> heartList = new ArrayList<>();
    /**
     * Server-returned picture addresses in upload order, written into pictureUrls by
     * doRequestAddSport in place of the local paths.
     */
    private ArrayList<String> mPictureUrl = new ArrayList<>();
    private HeartRateUtil rateUtil;
    private LinearChart mHeartRecoverLinearChart;
    /**
     * Latest heart rate from a msgType_Synthesize event; it is reset to 0 on a disconnect event,
     * so samples taken while disconnected record 0.
     */
    private int lastHR = 0;
    /**
     * Lets only the first heart-rate event start the Handler loop; later events just update
     * lastHR.
     */
    private boolean isFirst = true;
    /**
     * maxTime is the recovery window in seconds and curTime is the number of ticks done. Samples
     * fall at curTime 0, 4, ..., 112, which gives 29 from the loop plus the one added in
     * onMessageEvent, 30 in all.
     */
    private int maxTime = 116, curTime = 0;
    /**
     * Created on the first save press that needs it and reused afterwards, so later presses
     * reattach the skip listener to the same dialog.
     */
    private RasDialog rasDialog;
    /**
     * Drives the save countdown shown in rasDialog; it is created in initData and stopped by the
     * skip button and in onDestroy.
     */
    private CountDownTimerUtil countDownTimerUtil1s;
    /**
     * One tick per second while the activity is alive. Below maxTime it samples, schedules the
     * next tick, redraws the chart and shows the remaining seconds. At maxTime it restores the
     * save label, hides the countdown and shows the recovery verdict computed from heartList.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity is finishing, no further message is scheduled, so the loop ends by
            // itself.
            if (!isFinishing()) {
                if (curTime < maxTime) {
                    // Samples only on every fourth tick; on the other ticks lastHR is read but not
                    // stored.
                    if (curTime % 4 == 0) {
                        heartList.add(lastHR);
                    }
                    // The next tick is queued before curTime advances. saveClick removes any
                    // pending message 1, which stops the series from growing after the data has
                    // been saved.
                    handler.sendEmptyMessageDelayed(1, 1000);
                    // Passes the same growing list every tick, so the chart is redrawn with all
                    // samples so far.
                    mHeartRecoverLinearChart.addData(heartList);
                    curTime++;
                    // Shows the seconds left after this tick, e.g. curTime becomes 1, so 116 - 1 =
                    // 115 is formatted into save_sport_data_title_19 with "s" appended.
                    String time = String.format(getString(R.string.save_sport_data_title_19), String.valueOf((maxTime - curTime))) + "s";
                    titleHintProTv.setText(time);
                } else {
                    tvSave.setText(getString(R.string.save));
                    titleHintProTv.setVisibility(View.GONE);
                    // The verdict is matched against three known strings to pick a colour; any
                    // other non-empty value keeps the current colour.
                    String recoverValue = SportDataManager.calculateHeartRateRecovery(RunSaveAct.this, heartList);
                    if (!TextUtils.isEmpty(recoverValue)) {
                        titleHintTv.setText(recoverValue);
                        if (TextUtils.equals(recoverValue, getString(R.string.hrv_value_1))) {
                            titleHintTv.setTextColor(getResources().getColor(R.color.hr_bad_color));
                        } else if (TextUtils.equals(recoverValue, getString(R.string.hrv_value_2))) {
                            titleHintTv.setTextColor(getResources().getColor(R.color.hr_good_color));
                        } else if (TextUtils.equals(recoverValue, getString(R.string.hrv_value_3))) {
                            titleHintTv.setTextColor(getResources().getColor(R.color.hr_noraml_color));
                        }
                    } else {
                        // An empty verdict means no classification could be made, so only the
                        // completion text is shown.
                        titleHintTv.setText(getString(R.string.complete));
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_run_save);
        // initView must run first: initData adds data to the chart and loadSportData writes into
        // views that initView looks up.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData, so no bus events reach this activity after it
        // is destroyed.
        EventBus.getDefault().unregister(this);
        if (countDownTimerUtil1s != null) {
            // Same call the skip button uses to end the countdown, so onTimeFinish does not reach
            // saveClick after the activity is gone.
            countDownTimerUtil1s.onDestroy();
        }
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        // The left top-bar icon discards the run instead of saving it.
        topbarView.setLeftIcon(R.drawable.delete_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delSportReocrd();
            }
        });
        tvSave = (TextView) findViewById(R.id.tv_save);
        tvSave.setOnClickListener(this);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvDis = (TextView) findViewById(R.id.tv_dis);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
        mapView = findViewById(R.id.fragments);
        indoorView = findViewById(R.id.iv_indoor);
        saveSportMoreImageTv = (TextView) findViewById(R.id.saveSportMoreImageTv);
        saveSportMoreImageTv.setOnClickListener(this);
        tvFeel = (TextView) findViewById(R.id.tv_feel);
        findViewById(R.id.feel_layer).setOnClickListener(this);
        mPhotoRecyclerView = (RecyclerView) findViewById(R.id.mPhotoRecyclerView);
        saveSportDataAdapter = new SaveSportDataAdapter();
        // Four columns match showImages, which in collapsed mode shows exactly four cells: three
        // photos and an add tile.
        mPhotoRecyclerView.setLayoutManager(LayoutManagerUtil.getGridLayoutManager(this, 4));
        mPhotoRecyclerView.setAdapter(saveSportDataAdapter);
        mPhotoRecyclerView.setNestedScrollingEnabled(true);
        saveSportDataAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                SelectImageBean bean = saveSportDataAdapter.getItem(position);
                if (bean != null) {
                    // The add tile opens the camera or gallery chooser; photo items open the
                    // full-screen preview.
                    if (bean.getItemType() == Constants.IdeaImage_Add) {
                        showPicDialog();
                    } else if (bean.getItemType() == Constants.IdeaImage_Item) {
                        // Drops the trailing add tile before serializing. In collapsed mode the
                        // adapter's first three items are the first three of imageBanList, so the
                        // clicked position still indexes the right image.
                        String json = new Gson().toJson(imageBanList.subList(0, imageBanList.size() - 1));
                        Intent intent = new Intent(RunSaveAct.this, PicPreviewAct.class);
                        intent.putExtra("page_index", position);
                        intent.putExtra("images_json", json);
                        intent.putExtra("showDelete", false);
                        startActivity(intent);
                    }
                }
            }
        });
        faceChooseView = (FaceChooseView) findViewById(R.id.face_view);
        titleHintTv = (TextView) findViewById(R.id.titleHintTv);
        titleHintProTv = (TextView) findViewById(R.id.titleHintProTv);
        mHeartRecoverLinearChart = (LinearChart) findViewById(R.id.mHeartRecoverLinearChart);
    }

    /**
     * 删除跑步记录
     */
    private void delSportReocrd() {
        // Asks for confirmation; only the confirm button has a callback, so cancel leaves the run
        // untouched.
        DialogHelper.showHintDialog3(this, getString(R.string.save_sport_data_title_10), getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The timestamp is read before curSportData is cleared, and the page closes
                // without uploading anything.
                delete(MPApp.curSportData.timestamp);
                MPApp.curSportData = null;
                finish();
            }
        }, null, R.color.main_theme_color);
    }

    /**
     * Removes every cached SportData row with this timestamp; a database error is only logged, so
     * callers carry on either way.
     */
    private void delete(long timestamp) {
        try {
            int result = DBUtil.getDbManager().delete(SportData.class, WhereBuilder.b("timestamp", "=", timestamp));
            // Logs the number of rows removed, which is 0 when the run was never cached.
            Log.w(TAG, "delete success :" + result);
        } catch (DbException e) {
            e.printStackTrace();
            Log.w(TAG, "delete fail" + e.getMessage());
        }
    }

    private void initMap() {
        // Adds MapFrag into the R.id.fragments container, passing the route under "path_key" and
        // is_start_location false.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        MapFrag fragment = new MapFrag();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_start_location", false);
        bundle.putParcelableArrayList("path_key", mLatLngList);
        fragment.setArguments(bundle);
        fragmentTransaction.add(R.id.fragments, fragment);
        fragmentTransaction.commit();
    }

    private void initData() {
        EventBus.getDefault().register(this);
        loadDialogUtils = new LoadDialogUtils(this);
        // Captured once here; choseHeadImageFromCameraCapture builds each photo file under this
        // path.
        mExtStorDir = Environment.getExternalStorageDirectory().toString();

        rateUtil = new HeartRateUtil();
        // Gives the chart the still-empty list; the Handler later passes the same list as it
        // fills.
        mHeartRecoverLinearChart.addData(heartList);

        countDownTimerUtil1s = new CountDownTimerUtil();

        multipleSelectImageUtil = new MultipleSelectImageUtil(this);
        // Runs last because it needs the views, the chart and the adapter ready.
        loadSportData();
    }

    /**
     * 展示心率恢复弹窗
     */
    private void startRas() {
        // Saves at once when no BLE device is connected or the recovery window is already over.
        // Otherwise the dialog counts down the seconds still left and then saves.
        if (!StatusConstants.BLE_CONNECT || curTime >= maxTime) {
            saveClick();
        } else {
            if (rasDialog == null) {
                rasDialog = new RasDialog(this);
            }
            // Skipping closes the dialog and saves immediately without waiting for the full
            // window.
            rasDialog.tvJump.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rasDialog.dismiss();
                    // Skipping ends the wait, so the countdown does not save a second time.
                    countDownTimerUtil1s.onDestroy();
                    saveClick();
                }
            });
            rasDialog.show();
            // Remaining window in milliseconds, e.g. curTime 40 gives (116 - 40) * 1000 = 76000.
            long time = (maxTime - curTime) * 1000;
            countDownTimerUtil1s.start(time, 1000, new CountDownTimerUtil.OnCountDownTimerListener() {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Whole seconds left, truncated, e.g. 75400 ms shows 75.
                    int time = (int) (millisUntilFinished / 1000);
                    titleHintProTv.setVisibility(View.GONE);
                    // onTick can still fire after back has dismissed the dialog, so the dialog is
                    // only updated while it is showing.
                    if (rasDialog.isShowing()) {
                        rasDialog.setTime(time);
                    }
                }

                @Override
                public void onTimeFinish() {
                    // At the end of the countdown the dialog closes and the run is saved exactly
                    // as it would be with skip.
                    titleHintProTv.setVisibility(View.GONE);
                    rasDialog.dismiss();
                    saveClick();
                }
            });
        }
    }

    /**
     * 点击保存
     */
    private void saveClick() {
        Gson gson = new Gson();
        // Written first because both the offline cache and the upload read these fields. An empty
        // heartList serializes to "[]".
        MPApp.curSportData.ras = gson.toJson(heartList);
        MPApp.curSportData.sportEvaluate = faceChooseView.getSelectFace();
        List<String> list = faceChooseView.getSelectReason();
        if (list != null) {
            // Reasons are only written when the face view returns a list; otherwise any earlier
            // value stays.
            MPApp.curSportData.sportEvaluateChoose = new Gson().toJson(list);
        }
        // The pictures' local paths, as loadSportData and the report read them back; an upload
        // replaces them with the server's URLs.
        if (imageBanList != null) {
            List<String> paths = new ArrayList<>();
            for (SelectImageBean obj : imageBanList) {
                // The add tile has no file path, so only real photos are stored.
                if (!TextUtils.isEmpty(obj.getImageFilePath())) {
                    paths.add(obj.getImageFilePath());
                }
            }
            MPApp.curSportData.pictureUrls = gson.toJson(paths);
        }
        MPApp.curSportData.feeling = tvFeel.getText().toString();
        // Stops the recovery loop so heartList no longer changes after it has been serialized into
        // ras.
        if (handler != null && handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        // Offline: the run is cached and the report opens straight away. Online: saveSport uploads
        // pictures first, then the run.
        if (!CommonUtil.isNetworkAvailable(this)) {
            //无网络时保存本地
            uploadFailSaveCache();
            Intent intent = new Intent(this, RunReportAct.class);
            startActivity(intent);
            finish();
        } else {
            saveSport();
        }
    }

    private void loadSportData() {
        // Nothing is filled in when there is no current run; the views keep their layout defaults.
        if (MPApp.curSportData != null) {
            Gson gson = new Gson();
            tvTime.setText(RunUtil.INSTANCE.formatMiss(MPApp.curSportData.time));
            if (MPApp.curSportData.distance > 0) {
                // Divides by 1000 to show distance in the page's unit, e.g. 5234 becomes 5.234
                // before DataUtil.getFloatValue reduces it to two decimals. A distance of 0 leaves
                // tvDis unchanged.
                float distanceF = MPApp.curSportData.distance / 1000f;
                float distance = DataUtil.getFloatValue(distanceF, 2);
                tvDis.setText(String.valueOf(distance));
            }
            String minSpeed = RunUtil.INSTANCE.secondTime(MPApp.curSportData.aae);
            tvSpeed.setText(minSpeed);
            // Rebuilt from the stored pictureUrls JSON so the grid shows what was last saved for
            // this run.
            imageBanList.clear();
            {
                String imageListStr = MPApp.curSportData.pictureUrls;
                if (!TextUtils.isEmpty(imageListStr)) {
                    List<String> imageList = gson.fromJson(imageListStr, new TypeToken<List<String>>() {
                    }.getType());
                    if (imageList != null && imageList.size() > 0) {
                        for (String imageStr : imageList) {
                            SelectImageBean selectImageBan = new SelectImageBean(imageStr, Constants.IdeaImage_Item);
                            imageBanList.add(selectImageBan);
                        }
                    }
                }
            }
            // Appends the add tile last, which sets up the trailing-tile rule that the insertions
            // in addImg and onSelectedImage depend on.
            SelectImageBean selectImageBan = new SelectImageBean();
            selectImageBan.setItemType(Constants.IdeaImage_Add);
            imageBanList.add(selectImageBan);
            showImages();

            // Indoor runs hide the map container and never create MapFrag.
            if (MPApp.curSportData.state == Constants.SPORT_TYPE_INDOOR) {
                mapView.setVisibility(View.GONE);
                indoorView.setVisibility(View.VISIBLE);
            } else {
                mapView.setVisibility(View.VISIBLE);
                indoorView.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(MPApp.curSportData.latitudeLongitude)) {
                    // Accepts two stored forms: Gson LatLng objects, recognised by the "latitude"
                    // key, or an array of [latitude, longitude] pairs, e.g.
                    // [[30.1,120.2],[30.2,120.3]] gives two points. Elements that are not arrays
                    // are skipped, and a parse error keeps the points read before it.
                    if (MPApp.curSportData.latitudeLongitude.contains("latitude")) {
                        mLatLngList = new Gson().fromJson(MPApp.curSportData.latitudeLongitude, new TypeToken<List<LatLng>>() {
                        }.getType());
                    } else {
                        mLatLngList = new ArrayList<>();
                        try {
                            JSONArray jsonArray = new JSONArray(MPApp.curSportData.latitudeLongitude);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (jsonArray.opt(i) instanceof JSONArray) {
                                    JSONArray childArray = (JSONArray) jsonArray.opt(i);
                                    double latitude = childArray.getDouble(0);
                                    double longitude = childArray.getDouble(1);
                                    mLatLngList.add(new LatLng(latitude, longitude));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Gson yields null for a JSON null, so the list is made non-null before it goes to
                // MapFrag.
                if (mLatLngList == null) {
                    mLatLngList = new ArrayList<>();
                }
                initMap();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Delivered on the main thread (ThreadMode.MAIN), so the views and heartList are only
        // touched from one thread.
        switch (messageEvent.messageType) {
            case msgType_Connect:
                // A value of 1 clears the hint; 0 shows training_value_20 and zeroes lastHR, so
                // samples taken until the next reading record 0.
                if (messageEvent.singleValue == 1) {
                    titleHintTv.setText("");
                } else if (messageEvent.singleValue == 0) {
                    titleHintTv.setText(R.string.training_value_20);
                    lastHR = 0;
                }
                break;
            case msgType_Synthesize:
                if (messageEvent.Synthesize != null) {
                    lastHR = messageEvent.Synthesize.hr;
                    // The first reading adds the sample for curTime 0 and starts the one-second
                    // loop in the Handler.
                    if (isFirst) {
                        isFirst = false;
                        heartList.add(lastHR);
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
                break;
        }
    }

    /**
     * 底部弹窗 选择图片
     */
    private void showPicDialog() {
        // Hides the keyboard, then offers two options: 0 for the camera and 1 for the gallery.
        CommonUtil.hideSoftKeyboard(this);
        menuWindow = new SelectPicPopupWindow(RunSaveAct.this, new SelectPicPopupWindow.OnItemClickInteface() {
            @Override
            public void onitemClick(int where) {
                switch (where) {
                    case 0:
                        checkStoragePermission();
                        break;
                    case 1:
                        checkReadPermission();
                        break;
                }
                menuWindow.dismiss();
            }
        }, getString(R.string.user_photo_label), getString(R.string.user_pick_label));
        menuWindow.showAtLocation((View) findViewById(R.id.main_layer), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 检查存储和相机权限
     */
    private void checkStoragePermission() {
        int hasPermissionSD = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasPermissionCAMERA = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // If either check is denied, it requests permissions under PERMISSION_READ_AND_CAMERA, and
        // the camera opens from onRequestPermissionsResult once all of them are granted.
        if (hasPermissionSD == PackageManager.PERMISSION_DENIED || hasPermissionCAMERA == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_READ_AND_CAMERA);
        } else {
            choseHeadImageFromCameraCapture();
        }
    }

    private void checkReadPermission() {
        int hasPermissionSD = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If the storage check is denied, it requests permission under PERMISSION_READ; otherwise
        // the gallery opens at once.
        if (hasPermissionSD == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_READ);
        } else {
            choseHeadImageFromGallery();
        }
    }

    private void choseHeadImageFromGallery() {
        // This activity is the listener, so the chosen images arrive in onSelectedImage.
        multipleSelectImageUtil.openGallery(100, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_READ_AND_CAMERA) {
            // A single denied permission shows a toast and cancels the camera; the camera opens
            // only when every result is granted.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(RunSaveAct.this, getString(R.string.a_error), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            choseHeadImageFromCameraCapture();
        }
    }

    /**
     * 拍照
     */
    private void choseHeadImageFromCameraCapture() {
        String rootPath = mExtStorDir;

        // Without external storage there is nowhere to write the photo, so nothing happens.
        if (!ImageUtils.hasSdcard()) {
            return;
        }
        File rootDir = new File(rootPath);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        // The file is named by the current time in milliseconds, e.g. 1700000000000.jpg, so each
        // capture gets a new file.
        String destFileName = System.currentTimeMillis() + ".jpg";
        File destFile = new File(rootPath, destFileName);
        tempFilePath = destFile.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri destUri;
        // From Android N on, the camera is given a FileProvider content URI; older versions get a
        // plain file URI.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            destUri = FileProvider.getUriForFile(this, "com.alberia.marathon.qtp", destFile);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            destUri = Uri.fromFile(destFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
        startActivityForResult(intent, CODE_CAMERA_REQUEST);
    }

    /**
     * 添加拍摄的照片
     */
    private void addImg() {
        // The photo is added only if the camera actually wrote the file; it is inserted before the
        // add tile.
        if (ImageUtils.hasSdcard() && !TextUtils.isEmpty(tempFilePath)) {
            File file = new File(tempFilePath);
            if (file.exists()) {
                SelectImageBean selectImageBan = new SelectImageBean(tempFilePath, Constants.IdeaImage_Item);
                imageBanList.add(imageBanList.size() - 1, selectImageBan);
                showImages();
            }
        } else {
            // The toast shows only when storage is missing or no capture path was set; a missing
            // file adds nothing without a message.
            AppToastUtil.showShortToast(this, getString(R.string.user_nocard_tips));
        }
    }

    private void showImages() {
        // More than four entries means at least four photos plus the add tile. Collapsed, it shows
        // the first three and a new add tile; expanded, it shows the whole list. E.g. five photos
        // give six entries: four cells collapsed, six expanded.
        if (imageBanList.size() > 4) {
            saveSportMoreImageTv.setVisibility(View.VISIBLE);
            if (showMoreImage) {
                saveSportDataAdapter.setNewData(imageBanList);
                saveSportMoreImageTv.setText(getString(R.string.save_sport_data_title_12));
            } else {
                saveSportMoreImageTv.setText(getString(R.string.save_sport_data_title_11));
                ArrayList<SelectImageBean> list = new ArrayList<>();
                if (imageBanList != null && imageBanList.size() > 3) {
                    for (int i = 0; i < 3; i++) {
                        list.add(imageBanList.get(i));
                    }
                }
                SelectImageBean selectImageBan = new SelectImageBean();
                selectImageBan.setItemType(Constants.IdeaImage_Add);
                list.add(selectImageBan);
                saveSportDataAdapter.setNewData(list);
            }
        } else {
            // With four or fewer entries everything fits in one row, so the toggle is hidden but
            // keeps its space.
            saveSportDataAdapter.setNewData(imageBanList);
            saveSportMoreImageTv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                startRas();
                break;
            case R.id.saveSportMoreImageTv:
                // Toggling only has an effect while there is overflow to hide.
                if (imageBanList.size() > 4) {
                    showMoreImage = !showMoreImage;
                    showImages();
                }
                break;
            case R.id.feel_layer:
                Intent intent = new Intent(this, RunFeelEditAct.class);
                String feel = tvFeel.getText().toString();
                if (!TextUtils.isEmpty(feel)) {
                    intent.putExtra("feel", feel);
                }
                // The current text is passed so the editor can start from it; an empty feeling is
                // not passed.
                startActivityForResult(intent, FEEL_EDIT_REQUEST);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is ignored, so a cancelled capture adds no photo.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == FEEL_EDIT_REQUEST && data != null) {
            //心得返回
            String feel = data.getStringExtra("feel");
            // An empty returned text keeps the previous feeling.
            if (!TextUtils.isEmpty(feel)) {
                tvFeel.setText(feel);
            }
        } else if (requestCode == CODE_CAMERA_REQUEST) {
            //相机返回
            addImg();
        }
    }

    @Override
    public void onSelectedImage(@org.jetbrains.annotations.Nullable List<? extends MediaBean> list) {
        // Each picked item is added by its original file path; a null or empty pick still
        // refreshes the grid.
        ArrayList<SelectImageBean> selectList = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (MediaBean obj : list) {
                SelectImageBean selectImageBan = new SelectImageBean(obj.getOriginalPath(), Constants.IdeaImage_Item);
                selectList.add(selectImageBan);
            }
        }
        // Inserted at size - 1 so the add tile stays last.
        imageBanList.addAll(imageBanList.size() - 1, selectList);
        showImages();
    }

    /////////////////////////////////上传数据///////////////////////////////////////////
    /**
     * 上传跑步数据
     */
    private void saveSport() {
        // Shows the loading dialog, which stays open until the upload chain finishes or fails.
        loadDialogUtils.startLoading(getString(R.string.upload_sport_data));
        // A save again after a failed one uploads from the start.
        uploadList.clear();
        mPictureUrl.clear();
        mIndex = 0;
        if (imageBanList.size() > 0) {
            for (SelectImageBean obj : imageBanList) {
                if (obj != null && !TextUtils.isEmpty(obj.getImageFilePath())) {
                    uploadList.add(obj);
                }
            }
        }
        // With no photos it posts the run data directly; otherwise the first upload starts a chain
        // that ends in uploadSportData.
        if (uploadList.size() > 0) {
            totoalSize = uploadList.size();
            uploadImage(uploadList.get(mIndex).getImageFilePath());//把要上传的文件传过去
        } else {
            uploadSportData();
        }
    }

    /**
     * Position of the next picture to upload in uploadList, and the number of pictures fixed at
     * the start of the save.
     */
    private int mIndex = 0;
    private int totoalSize = 0;

    private void uploadImage(String path) {
        // uploadList only holds non-empty paths, so during a save every entry reaches the upload.
        if (path != null && !"".equals(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes with sample size 6 and RGB_565 to cut memory, then compresses and writes a
            // temporary file sent under the "picture" field.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 6;
            Bitmap image = BitmapFactory.decodeFile(path, options);
            image = ImageUtils.compressImage(image);
            File imageFile = ImageUtils.saveBitmapFile(image, this);
            HashMap<String, File> fileMap = new HashMap<>();
            fileMap.put("picture", imageFile);
            Map<String, Object> params = new HashMap<>();
            OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, params, fileMap, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int ret = jsonObject.optInt("ret");
                        // On success errDesc holds the picture's server address. The chain then
                        // uploads the next picture or posts the run, e.g. three photos make three
                        // calls followed by uploadSportData.
                        if (ret == HttpConstants.serverRequestOK) {
                            String msg = jsonObject.optString("errDesc");
                            mPictureUrl.add(msg);
                            mIndex++;
                            if (mIndex < totoalSize) {
                                uploadImage(uploadList.get(mIndex).getImageFilePath());
                            } else {
                                uploadSportData();
                            }
                        } else {
                            // A refused picture stops the save; the user stays on the page.
                            loadDialogUtils.closeDialog();
                            AppToastUtil.showShortToast(RunSaveAct.this, jsonObject.optString("errDesc"));
                        }
                    } catch (Exception e) {
                        // A response that cannot be parsed closes the dialog; nothing is saved,
                        // and the user can press save again.
                        loadDialogUtils.closeDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException ex) {
                    // A network failure only closes the dialog and logs; saveSport resets its
                    // state, so a later save starts over.
                    loadDialogUtils.closeDialog();
                    LogUtil.i(TAG, "onError:" + ex);
                }
            });
        }
    }

    /**
     * 上传跑步数据及心电文件
     */
    private void uploadSportData() {
        try {
            if (MPApp.curSportData != null) {
                // The ec file is attached only when a path is set; a missing or failing file does
                // not stop the run being posted.
                String ecFilePath = MPApp.curSportData.ecFilePath;
                File ecFile = null;
                if (!TextUtils.isEmpty(ecFilePath)) {
                    ecFile = new File(ecFilePath);
                }
                doRequestAddSport(ecFile);
            }
        } catch (Exception e) {
            // Any exception while preparing the request shows a network error and closes the
            // loading dialog.
            AppToastUtil.showShortToast(this, getString(R.string.network_error));
            loadDialogUtils.closeDialog();
            e.printStackTrace();
            LogUtil.e(TAG, "uploadSportData error:" + e.toString());
        }
    }

    /**
     * 提交跑步数据
     */
    public void doRequestAddSport(File ecFile) {
        if (MPApp.curSportData != null) {
            // The run's date is taken from its timestamp in yyyy-MM-dd form and sent alongside the
            // raw timestamp.
            String sportDate = DateUtil.getTimeFormat(MPApp.curSportData.timestamp, "yyyy-MM-dd");
            if (mPictureUrl != null) {
                // Replaces the local paths written by saveClick with the uploaded addresses; with
                // no photos this becomes "[]".
                MPApp.curSportData.pictureUrls = new Gson().toJson(mPictureUrl);
            }
            Map<String, Object> params = new HashMap<>();
            params.put("intervalstate", MPApp.curSportData.intervalstate);
            params.put("time", MPApp.curSportData.time);
            params.put("timestamp", MPApp.curSportData.timestamp);
            params.put("sportdateFormat", sportDate);
            params.put("distance", MPApp.curSportData.distance);
            params.put("calorie", MPApp.curSportData.calorie);
            // A pace of 0 is sent as 1800.
            params.put("aae", MPApp.curSportData.aae == 0 ? 1800 : MPApp.curSportData.aae);
            params.put("ahr", MPApp.curSportData.ahr);
            params.put("maxhr", MPApp.curSportData.maxhr);
            params.put("minhr", MPApp.curSportData.minhr);
            params.put("sportEvaluateChoose", MPApp.curSportData.sportEvaluateChoose);
            params.put("feeling", MPApp.curSportData.feeling);
            params.put("sportEvaluate", MPApp.curSportData.sportEvaluate);
            params.put("zaobo", MPApp.curSportData.zaobo);
            params.put("loubo", MPApp.curSportData.loubo);
            params.put("zaoboAppearMostKm", MPApp.curSportData.zaoboAppearMostKm);
            params.put("zaoboAppearMostAe", MPApp.curSportData.zaoboAppearMostAe);
            params.put("ras", MPApp.curSportData.ras);
            params.put("ae", MPApp.curSportData.ae);
            params.put("maxcadence", MPApp.curSportData.maxcadence);
            params.put("cadenceAverage", MPApp.curSportData.cadenceAverage);
            params.put("state", MPApp.curSportData.state);
            params.put("cadence", MPApp.curSportData.cadence);
            params.put("hr", MPApp.curSportData.hr);
            params.put("latitudeLongitude", MPApp.curSportData.latitudeLongitude);
            params.put("ecAbnormalKm", MPApp.curSportData.ecAbnormalKm);
            params.put("hrrc", MPApp.curSportData.hrrc);
            params.put("pictureUrls", MPApp.curSportData.pictureUrls);

            WeatherEntity weatherEntity = SportUtils.getWeahter();
            // Weather fields are only sent when the cached weather has at least one lives entry;
            // windSpeed is always sent with getQuality's value.
            if (weatherEntity != null && weatherEntity.lives != null && weatherEntity.lives.size() > 0) {
                WeatherLives weatherLives = weatherEntity.lives.get(0);
                params.put("temperature", weatherLives.temperature);
                params.put("humidity", weatherLives.humidity);
                params.put("weather", weatherLives.weather);
            }
            params.put("windSpeed", SportUtils.getQuality());

            HashMap<String, File> fileMap = new HashMap<>();
            // The ec file goes up only if it still exists on disk; otherwise the request carries
            // no file parts.
            if (ecFile != null && ecFile.exists()) {
                fileMap.put("ecFile", ecFile);
            }
            OkHttpManager.getInstance().postFiles(HttpConstants.SPORT_ADD_URL, params, fileMap, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String response) {
                    try {
                        LogUtil.d(TAG, response);
                        // The dialog closes before parsing, so every outcome below leaves it
                        // closed.
                        loadDialogUtils.closeDialog();
                        JSONObject jsonObject = new JSONObject(response);
                        int ret = jsonObject.optInt("ret");

                        if (ret == HttpConstants.serverRequestOK) {
                            // On success errDesc carries the run's server id, which RunReportAct
                            // can then read from curSportData.
                            int id = jsonObject.optInt("errDesc");
                            MPApp.curSportData.id = id;
                            // The local cached row is removed because the server now holds the
                            // run; RunAddEvent tells other subscribers that a run was added.
                            delete(MPApp.curSportData.timestamp);
                            Intent intent = new Intent(RunSaveAct.this, RunReportAct.class);
                            startActivity(intent);
                            finish();
                            EventBus.getDefault().post(new RunAddEvent());
                        } else {
                            // A refused run is kept like one that could not be sent, and the
                            // server's reason shows.
                            AppToastUtil.showShortToast(RunSaveAct.this, jsonObject.optString("errDesc"));
                            uploadFailSaveCache();
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "doRequestAddSport fail:" + e.toString());
                        e.printStackTrace();
                        // A response that cannot be parsed is treated like a failed send and the
                        // run is cached locally.
                        uploadFailSaveCache();
                    }
                }

                @Override
                public void onFailure(IOException ex) {
                    loadDialogUtils.closeDialog();
                    LogUtil.e(TAG, "doRequestAddSport onFailure:" + ex.toString());
                    uploadFailSaveCache();
                }
            });
        }
    }

    /**
     * 数据上传失败,数据保存本地
     */
    private void uploadFailSaveCache() {
        // Marks the run with inuse = 1 and inserts or updates its database row; a database error
        // is only logged.
        if (MPApp.curSportData != null) {
            try {
                MPApp.curSportData.inuse = 1;
                DBUtil.getDbManager().saveOrUpdate(MPApp.curSportData);
            } catch (DbException e) {
                LogUtil.e(TAG, "uploadFailSaveCache error=" + e.toString());
                e.printStackTrace();
            }
        }
    }
}
