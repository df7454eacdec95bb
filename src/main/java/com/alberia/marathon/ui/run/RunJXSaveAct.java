/*
 * Shows a finished interval run held in MPApp.curSportData (time, group count, average pace,
 * photos, and a route map or an indoor view), lets the user add photos by camera or gallery plus a
 * feeling text, then saves it. On save the face choice, photo paths and feeling are written back
 * into curSportData. Offline, the record goes to the local database and the report screen opens.
 * Online, each photo is uploaded one at a time, then the run is posted with the returned URLs and
 * an optional ECG file. On success the server id is stored and the report opens; on refusal or
 * failure the record goes to the database. After loading, imageBanList ends with an "add"
 * placeholder, and every insertion keeps it last.
 */
package com.alberia.marathon.ui.run;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.alberia.marathon.entity.WeatherEntity;
import com.alberia.marathon.entity.WeatherLives;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.DBUtil;
import com.alberia.marathon.utils.DateUtil;
import com.alberia.marathon.utils.ImageUtils;
import com.alberia.marathon.utils.LayoutManagerUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.MultipleSelectImageUtil;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.SportUtils;
import com.alberia.marathon.view.FaceChooseView;
import com.alberia.marathon.view.SelectPicPopupWindow;
import com.alberia.marathon.view.TopbarView;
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
import org.xutils.ex.DbException;

/**
 * Gallery picks come back through onSelectedImage, and camera and feeling-editor results through
 * onActivityResult.
 */
public class RunJXSaveAct extends BaseAct implements View.OnClickListener, MultipleSelectImageUtil.MultipleSelectImageListener {

    private String TAG = RunJXSaveAct.class.getSimpleName();
    private TextView tvSave, tvTime, tvZu, tvSpeed, tvFeel;
    private SaveSportDataAdapter saveSportDataAdapter;
    private View mapView, indoorView;
    private RecyclerView mPhotoRecyclerView;

    /**
     * Request codes. The two permission codes (0 and 1) tell permission callbacks apart;
     * CODE_CAMERA_REQUEST and FEEL_EDIT_REQUEST tell activity results apart.
     */
    private final int PERMISSION_READ_AND_CAMERA = 0;
    private static final int CODE_CAMERA_REQUEST = 1002;
    private final int PERMISSION_READ = 1;
    private TextView saveSportMoreImageTv;
    /**
     * False shows the collapsed grid (first three photos plus an add item); toggled by
     * saveSportMoreImageTv.
     */
    private boolean showMoreImage = false;

    /**
     * Route points built in loadSportData and handed to MapFrag; set to an empty list rather than
     * null before the map is created.
     */
    private ArrayList<LatLng> mLatLngList;
    private SelectPicPopupWindow menuWindow;
    private MultipleSelectImageUtil multipleSelectImageUtil;
    /**
     * Every photo in order followed by the add placeholder; the grid may show only a shortened
     * copy of it.
     */
    private ArrayList<SelectImageBean> imageBanList = new ArrayList<>();
    /**
     * Rebuilt on each save from the items of imageBanList whose file path is non-empty; the upload
     * chain walks it by mIndex.
     */
    private ArrayList<SelectImageBean> uploadList = new ArrayList<>();
    /**
     * Server URLs collected in upload order; doRequestAddSport writes them into pictureUrls.
     */
    private ArrayList<String> mPictureUrl = new ArrayList<>();
    /**
     * Root of external storage, used as the folder camera photos are written to.
     */
    private String mExtStorDir;
    /**
     * File the camera was asked to write to; addImg reads it back after the capture returns.
     */
    private String tempFilePath;
    private static int FEEL_EDIT_REQUEST = 1005;
    private FaceChooseView faceChooseView;
    /**
     * Position in uploadList of the photo being uploaded; totoalSize is the count fixed when the
     * chain starts.
     */
    private int mIndex = 0;
    private int totoalSize = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_jx_save);
        // initView must run first because loadSportData writes into the views it looks up.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData.
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        topbarView = findViewById(R.id.topbar);
        // 删除数据
        topbarView.setLeftIcon(R.drawable.delete_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left top-bar icon asks for confirmation before discarding the run.
                delSportReocrd();
            }
        });

        tvSave = findViewById(R.id.tv_save);
        tvSave.setOnClickListener(this);

        tvTime = findViewById(R.id.tv_time);
        tvZu = findViewById(R.id.tv_zu);
        tvSpeed = findViewById(R.id.tv_speed);
        mapView = findViewById(R.id.fragments);
        indoorView = findViewById(R.id.iv_indoor);
        saveSportMoreImageTv = findViewById(R.id.saveSportMoreImageTv);
        saveSportMoreImageTv.setOnClickListener(this);

        tvFeel = findViewById(R.id.tv_feel);
        findViewById(R.id.feel_layer).setOnClickListener(this);

        mPhotoRecyclerView = findViewById(R.id.mPhotoRecyclerView);
        saveSportDataAdapter = new SaveSportDataAdapter();
        // Four columns, so the collapsed view of three photos plus the add item fills exactly one
        // row.
        mPhotoRecyclerView.setLayoutManager(LayoutManagerUtil.getGridLayoutManager(this, 4));
        mPhotoRecyclerView.setAdapter(saveSportDataAdapter);
        mPhotoRecyclerView.setNestedScrollingEnabled(true);
        saveSportDataAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                SelectImageBean selectImageBean = saveSportDataAdapter.getItem(position);
                if (selectImageBean != null) {
                    // The add placeholder opens the camera/gallery chooser; a photo opens the
                    // preview.
                    if (selectImageBean.getItemType() == Constants.IdeaImage_Add) { //添加图片
                        showPicDialog();
                    } else if (selectImageBean.getItemType() == Constants.IdeaImage_Item) {//查看照片
                        // subList drops the trailing add item so the preview gets only photos. The
                        // clicked position can be used as the page index because the collapsed
                        // grid copies items 0 to 2 of imageBanList in the same order.
                        String imagesJson = new Gson().toJson(imageBanList.subList(0, imageBanList.size() - 1));
                        Intent intent = new Intent(RunJXSaveAct.this, PicPreviewAct.class);
                        intent.putExtra("page_index", position);
                        intent.putExtra("images_json", imagesJson);
                        intent.putExtra("showDelete", false);
                        startActivity(intent);
                    }
                }
            }
        });

        faceChooseView = findViewById(R.id.face_view);
    }

    private void delSportReocrd() {
        DialogHelper.showHintDialog3(this, getString(R.string.save_sport_data_title_10),
                getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Clearing the shared record drops the run without saving it anywhere,
                        // then the screen closes.
                        MPApp.curSportData = null;
                        finish();
                    }
                }, null, R.color.main_theme_color);
    }


    /**
     * 加载地图
     */
    private void initMap() {
        // The fragment is added into R.id.fragments, the same container as mapView, which
        // loadSportData has just made visible. The path goes under path_key and false under
        // is_start_location.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        MapFrag fragment = new MapFrag();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_start_location", false);
        bundle.putParcelableArrayList("path_key", mLatLngList);
        fragment.setArguments(bundle);
        transaction.add(R.id.fragments, fragment);
        transaction.commit();

    }

    private void initData() {
        // Registered here, before any data loads; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        loadDialogUtils = new LoadDialogUtils(this);
        // Camera captures are written directly into this folder.
        mExtStorDir = Environment.getExternalStorageDirectory().toString();
        multipleSelectImageUtil = new MultipleSelectImageUtil(RunJXSaveAct.this);
        loadSportData();

    }


    /**
     * 加载运动信息
     */
    private void loadSportData() {
        // With no current run, nothing is shown and imageBanList stays empty, with no add
        // placeholder.
        if (MPApp.curSportData != null) {
            Gson gson = new Gson();
            tvTime.setText(RunUtil.INSTANCE.formatMiss(MPApp.curSportData.time));
            tvZu.setText(String.valueOf(MPApp.curSportData.section));


            //平均配速
            int averageSpeed = RunUtil.INSTANCE.loadIntervalTrainingSpeed(MPApp.curSportData.sectionfortrendarr);
            tvSpeed.setText(RunUtil.INSTANCE.secondTime(averageSpeed));


            //更多照片
            imageBanList.clear();
            String pictures = MPApp.curSportData.pictureUrls;
            if (!TextUtils.isEmpty(pictures)) {
                // pictureUrls holds a JSON array of path or URL strings. Each entry becomes a
                // photo item in saved order.
                List<String> pictureList = gson.fromJson(pictures, new TypeToken<List<String>>() {
                }.getType());
                if (pictureList != null && pictureList.size() > 0) {
                    for (String picPath : pictureList) {
                        imageBanList.add(new SelectImageBean(picPath, Constants.IdeaImage_Item));
                    }
                }
            }
            // The add placeholder goes last, so later inserts at size() - 1 land before it.
            SelectImageBean selectImageBean = new SelectImageBean();
            selectImageBean.setItemType(Constants.IdeaImage_Add);
            imageBanList.add(selectImageBean);
            showImages();

            // Indoor runs hide the map and show the indoor image; no MapFrag is created then.
            if (MPApp.curSportData.state == Constants.SPORT_TYPE_INDOOR) {// 室内跑 -> 不显示地图，否则 -> 显示地图
                mapView.setVisibility(View.GONE);
                indoorView.setVisibility(View.VISIBLE);
            } else {
                mapView.setVisibility(View.VISIBLE);
                indoorView.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(MPApp.curSportData.latitudeLongitude)) {
                    // Two stored route formats are accepted. Text containing "latitude" is read by
                    // Gson as LatLng objects. Anything else is read as an array of [lat, lng]
                    // pairs; for example [[30.1,120.2],[30.2,120.3]] gives two points.
                    if (MPApp.curSportData.latitudeLongitude.contains("latitude")) {
                        mLatLngList = new Gson().fromJson(MPApp.curSportData.latitudeLongitude, new TypeToken<List<LatLng>>() {
                        }.getType());
                    } else {
                        mLatLngList = new ArrayList<>();
                        try {
                            JSONArray jsonArray = new JSONArray(MPApp.curSportData.latitudeLongitude);
                            for (int j = 0; j < jsonArray.length(); j++) {
                                // Entries that are not arrays are skipped, so mixed or partial
                                // data still yields the valid pairs.
                                if (jsonArray.opt(j) instanceof JSONArray) {
                                    JSONArray jsonChild = (JSONArray) jsonArray.opt(j);
                                    double lat = jsonChild.getDouble(0);
                                    double lng = jsonChild.getDouble(1);
                                    mLatLngList.add(new LatLng(lat, lng));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Covers an empty route string and a Gson result of null, so MapFrag always
                // receives a list.
                if (mLatLngList == null) {
                    mLatLngList = new ArrayList<>();
                }

                initMap();
            }
        }
    }

    /**
     * 监听器
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.messageType) {

        }
    }


    private void showPicDialog() {
        // Hides the keyboard so it does not cover the bottom popup.
        CommonUtil.hideSoftKeyboard(this);
        menuWindow = new SelectPicPopupWindow(RunJXSaveAct.this, new SelectPicPopupWindow.OnItemClickInteface() {
            @Override
            public void onitemClick(int flag) {
                // Flag 0 is the camera path and 1 the gallery path; the popup is dismissed after
                // either choice.
                switch (flag) {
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

    //检查存储和相机权限
    private void checkStoragePermission() {
        // The camera opens at once only when both WRITE_EXTERNAL_STORAGE and CAMERA are granted.
        // Otherwise permissions are requested, and the answer returns to
        // onRequestPermissionsResult under PERMISSION_READ_AND_CAMERA.
        int hasWriteSDPermissions = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasCamerPermissions = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (hasWriteSDPermissions == PackageManager.PERMISSION_GRANTED
                && hasCamerPermissions == PackageManager.PERMISSION_GRANTED) {
            choseHeadImageFromCameraCapture();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_READ_AND_CAMERA);
        }
    }

    // 读取照片
    private void checkReadPermission() {
        // When WRITE_EXTERNAL_STORAGE is granted, the gallery opens directly; otherwise it is
        // requested under PERMISSION_READ.
        int read = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (read == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_READ);
        } else {
            choseHeadImageFromGallery();
        }

    }

    // 进入相册
    private void choseHeadImageFromGallery() {
        // The chosen images are delivered to onSelectedImage, since this activity is passed as the
        // listener.
        multipleSelectImageUtil.openGallery(100, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any single denial stops the camera from opening.
        if (requestCode == PERMISSION_READ_AND_CAMERA) { // 相机和照片的读取权限
            // Checks every result in the request, so a partial grant counts as a denial.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(this, getString(R.string.a_error), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            choseHeadImageFromCameraCapture();
        }

    }

    /**
     * 用户相机拍摄获取图片
     */
    private void choseHeadImageFromCameraCapture() {
        String path = mExtStorDir;
        // Without an SD card nothing happens and no capture starts.
        if (ImageUtils.hasSdcard()) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The current time in milliseconds gives each capture a new file name, so earlier
            // photos are not overwritten.
            String fileName = System.currentTimeMillis() + ".jpg"; // 照片命名
            File out = new File(path, fileName); // 该照片的绝对路径
            tempFilePath = out.getAbsolutePath();
            Uri uri = null;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "com.alberia.marathon.qtp", out);
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = Uri.fromFile(out);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The result returns to onActivityResult with CODE_CAMERA_REQUEST, which calls addImg.
            startActivityForResult(intent, CODE_CAMERA_REQUEST);
        }
    }

    /**
     * 拍照回来添加图片
     */
    private void addImg() {
        // tempFilePath is empty if no capture was started in this instance, so the no-card message
        // is shown then too.
        if (!ImageUtils.hasSdcard() || TextUtils.isEmpty(tempFilePath)) {
            AppToastUtil.showShortToast(this, getString(R.string.user_nocard_tips));
            return;
        }

        File file = new File(tempFilePath);
        // The camera app can return without writing the file; in that case nothing is added.
        if (file.exists()) {
            // Inserting before the last index keeps the add placeholder at the end: [a, b, add]
            // becomes [a, b, new, add].
            imageBanList.add(imageBanList.size() - 1, new SelectImageBean(tempFilePath, Constants.IdeaImage_Item));
            showImages();
        }
    }

    /**
     * 图片较多时默认只显示前3张和添加按钮
     */
    private void showImages() {
        // Up to four items (three photos plus add) are shown as they are. From five items the
        // toggle appears. For example, 6 photos plus add (7 items) collapse to 3 photos plus add,
        // or expand to all 7.
        if (imageBanList.size() > 4) { //需要显示查看更多
            saveSportMoreImageTv.setVisibility(View.VISIBLE);

            //1.显示某一部分
            if (showMoreImage) {//显示所有的
                saveSportDataAdapter.setNewData(imageBanList);
                saveSportMoreImageTv.setText(getString(R.string.save_sport_data_title_12));
            } else {//显示前面三个图片
                saveSportMoreImageTv.setText(getString(R.string.save_sport_data_title_11));
                ArrayList<SelectImageBean> tempList = new ArrayList<>();
                if (imageBanList != null && imageBanList.size() > 3) {
                    for (int i = 0; i < 3; i++) {
                        tempList.add(imageBanList.get(i));
                    }
                }

                // A fresh add item is appended to the copy so the collapsed grid still offers
                // adding.
                SelectImageBean selectImageBean = new SelectImageBean();
                selectImageBean.setItemType(Constants.IdeaImage_Add);
                tempList.add(selectImageBean);
                saveSportDataAdapter.setNewData(tempList);
            }
        } else {
            saveSportDataAdapter.setNewData(imageBanList);
            // INVISIBLE keeps the toggle's space in the layout while hiding it.
            saveSportMoreImageTv.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tv_save) {
            Gson gson = new Gson();
            //1.运动感觉
            MPApp.curSportData.sportEvaluate = faceChooseView.getSelectFace();
            //运动感觉选择详情
            List<String> tempChoooseOne = faceChooseView.getSelectReason();
            // A null list leaves any earlier sportEvaluateChoose value in place.
            if (tempChoooseOne != null) {
                MPApp.curSportData.sportEvaluateChoose = new Gson().toJson(tempChoooseOne);
            }

            //2.更多照片: the local paths, as the report reads them back; an upload replaces them
            if (imageBanList != null) {
                List<String> paths = new ArrayList<>();
                for (SelectImageBean selectImageBean : imageBanList) {
                    if (!TextUtils.isEmpty(selectImageBean.getImageFilePath())) {
                        paths.add(selectImageBean.getImageFilePath());
                    }
                }
                MPApp.curSportData.pictureUrls = gson.toJson(paths);
            }

            //3.运动心得 - 感觉
            MPApp.curSportData.feeling = tvFeel.getText().toString();

            // With no network nothing is uploaded. The record is stored locally, including local
            // photo paths, and the report screen opens.
            if (!CommonUtil.isNetworkAvailable(this)) {
                uploadFailSaveCache();
                startActivity(new Intent(this, RunJXReportAct.class));
                finish();
            } else {
                saveSport();
            }

        } else if (viewId == R.id.feel_layer) {//编辑心得
            // The current text is passed only when non-empty, so the editor starts blank
            // otherwise.
            Intent intent = new Intent(this, RunFeelEditAct.class);
            String feel = tvFeel.getText().toString();
            if (!TextUtils.isEmpty(feel)) {
                intent.putExtra("feel", feel);
            }
            startActivityForResult(intent, FEEL_EDIT_REQUEST);

        } else if (viewId == R.id.saveSportMoreImageTv) {//显示更多图片
            // The toggle only has an effect when the list is long enough to be collapsed.
            if (imageBanList.size() > 4) {
                showMoreImage = !showMoreImage;
                showImages();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or editor returns here, so a cancelled capture never reaches addImg.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // An empty returned feeling keeps the previous text.
        if (requestCode == FEEL_EDIT_REQUEST && data != null) {//编辑运动离开
            String feel = data.getStringExtra("feel");
            if (!TextUtils.isEmpty(feel)) {
                tvFeel.setText(feel);
            }
        } else if (requestCode == CODE_CAMERA_REQUEST) {// 拍照
            addImg();
        }
    }

    @Override
    public void onSelectedImage(@org.jetbrains.annotations.Nullable List<? extends MediaBean> mediaList) {
        // Each picked image is added by its original file path.
        ArrayList<SelectImageBean> imageList = new ArrayList<>();
        if (mediaList != null && mediaList.size() > 0) {
            for (MediaBean mediaBean : mediaList) {
                imageList.add(new SelectImageBean(mediaBean.getOriginalPath(), Constants.IdeaImage_Item));
            }
        }
        //重新组合
        imageBanList.addAll(imageBanList.size() - 1, imageList);
        showImages();
    }


    /**
     * 保存
     */
    private void saveSport() {

        // The loading dialog stays up until the upload chain ends in success, a refusal or a
        // failure.
        loadDialogUtils.startLoading(getString(R.string.upload_sport_data));

        // 重新保存时从头上传
        uploadList.clear();
        // Clearing stops URLs from a previous attempt being sent again alongside the new ones.
        mPictureUrl.clear();
        mIndex = 0;

        //有图片数据需要上传
        if (imageBanList.size() > 0) {
            // Only items with a file path are queued, so the add placeholder and any pathless item
            // are not uploaded.
            for (SelectImageBean selectImageBean : imageBanList) {
                if (selectImageBean != null && !TextUtils.isEmpty(selectImageBean.getImageFilePath())) {
                    uploadList.add(selectImageBean);
                }
            }
        }

        // Only the first photo is started here; each successful callback starts the next one, so
        // uploads never overlap.
        if (uploadList.size() > 0) {
            totoalSize = uploadList.size(); //总长度
            String imgPath = uploadList.get(mIndex).getImageFilePath();
            uploadImage(imgPath);
        } else { //直接上传数据
            uploadSportData();
        }
    }

    /**
     * 上传图片
     */
    private void uploadImage(String imgPath) {
        if (imgPath == null || "".equals(imgPath)) return;

        // RGB_565 uses 2 bytes per pixel instead of 4. The decoder rounds inSampleSize down to a
        // power of two, so 6 acts as 4 and a 4000x3000 photo decodes at 1000x750.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = 6;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opts);
        bitmap = ImageUtils.compressImage(bitmap);// 压缩
        // The compressed copy is the file sent, under the "picture" part with no other form
        // fields.
        File file = ImageUtils.saveBitmapFile(bitmap, this); // 压缩后，保存的图片
        HashMap<String, File> maps = new HashMap<>();
        maps.put("picture", file);

        OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, new HashMap<String, Object>(), maps, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ret = json.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // On success the server returns the image URL in the errDesc field.
                        String url = json.optString("errDesc");
                        mPictureUrl.add(url);

                        // The index only moves forward when the server answers with the OK code.
                        // Any other code stops the chain without uploading the run (below).
                        mIndex += 1;
                        // With 3 photos, indexes 0, 1 and 2 are uploaded. After the third, mIndex
                        // is 3, which equals totoalSize, so the run data is posted.
                        if (mIndex < totoalSize) {
                            String imgPath = uploadList.get(mIndex).getImageFilePath();
                            uploadImage(imgPath);
                        } else {//上传数据
                            uploadSportData();
                        }
                    } else {
                        loadDialogUtils.closeDialog();
                        AppToastUtil.showShortToast(RunJXSaveAct.this, json.optString("errDesc"));
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A transport failure ends the chain with the dialog closed and only a log entry.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
            }
        });

    }


    /**
     * 上传跑步数据
     */
    private void uploadSportData() {
        if (MPApp.curSportData != null) {
            try {
                // The ECG recording is optional; with no path, file stays null and no ecFile part
                // is sent.
                String ecFilePath = MPApp.curSportData.ecFilePath;
                File file = null;
                if (!TextUtils.isEmpty(ecFilePath)) {
                    file = new File(ecFilePath); //有心电数据去传文件
                }
                doRequestAddSport(file);
            } catch (Exception ex) {
                // Errors thrown while building the request close the dialog and show a network
                // error.
                AppToastUtil.showShortToast(this, getString(R.string.network_error));
                loadDialogUtils.closeDialog();
                ex.printStackTrace();
                LogUtil.e(TAG, "uploadSportData error:" + ex.toString());
            }
        }
    }

    /**
     * 上传运动数据
     */
    public void doRequestAddSport(File file) {
        if (MPApp.curSportData != null) {
            // Day-only string sent as sportdateFormat alongside the full timestamp.
            String sportTime = DateUtil.getTimeFormat(MPApp.curSportData.timestamp, "yyyy-MM-dd");

            //上传后的图片地址
            if (mPictureUrl != null) {
                // Replaces the local paths written in onClick with the server URLs. With no photos
                // this becomes an empty JSON array.
                MPApp.curSportData.pictureUrls = new Gson().toJson(mPictureUrl);
            }

            Map<String, Object> tempMap = new HashMap<>();
            tempMap.put("time", MPApp.curSportData.time); // 运动时间
            tempMap.put("timestamp", MPApp.curSportData.timestamp); // 当次运动完成时间点
            tempMap.put("sportdateFormat", sportTime); // 当次运动完成时间，精确到天
            tempMap.put("distance", MPApp.curSportData.distance); // 总的运动距离
            tempMap.put("calorie", MPApp.curSportData.calorie); // 总的热量
            // A zero aae is sent as 1800; any other value is sent unchanged.
            tempMap.put("aae", MPApp.curSportData.aae == 0 ? 1800 : MPApp.curSportData.aae);
            tempMap.put("ahr", MPApp.curSportData.ahr); // 平均心率
            tempMap.put("maxhr", MPApp.curSportData.maxhr);//最大的心率
            tempMap.put("minhr", MPApp.curSportData.minhr);//最小的心率

            tempMap.put("sportEvaluateChoose", MPApp.curSportData.sportEvaluateChoose); // 跑步以后,运动感受问题选项
            tempMap.put("feeling", MPApp.curSportData.feeling);//运动感受
            tempMap.put("sportEvaluate", MPApp.curSportData.sportEvaluate);//运动感受

            tempMap.put("zaobo", MPApp.curSportData.zaobo);
            tempMap.put("loubo", MPApp.curSportData.loubo);
            tempMap.put("zaoboAppearMostKm", MPApp.curSportData.zaoboAppearMostKm);
            tempMap.put("zaoboAppearMostAe", MPApp.curSportData.zaoboAppearMostAe);

            tempMap.put("ras", MPApp.curSportData.ras);
            tempMap.put("ae", MPApp.curSportData.ae); //ae训练效果
            tempMap.put("maxcadence", MPApp.curSportData.maxcadence);
            tempMap.put("cadenceAverage", MPApp.curSportData.cadenceAverage);

            tempMap.put("state", MPApp.curSportData.state);  //跑步方式
            tempMap.put("cadence", MPApp.curSportData.cadence); // 步频数据

            tempMap.put("hr", MPApp.curSportData.hr); // 心率运动数据
            tempMap.put("latitudeLongitude", MPApp.curSportData.latitudeLongitude); // 跑步位置信息
            tempMap.put("ecAbnormalKm", MPApp.curSportData.ecAbnormalKm); // ECG心电异常的公里

            tempMap.put("hrrc", MPApp.curSportData.hrrc); // 心率恢复率
            tempMap.put("pictureUrls", MPApp.curSportData.pictureUrls);

            tempMap.put("intervalstate", MPApp.curSportData.intervalstate); // 间歇跑状态
            tempMap.put("section", MPApp.curSportData.section); // 间歇跑第几组

            tempMap.put("hrrecoveryarr", MPApp.curSportData.hrrecoveryarr); // 心率恢复数值
            tempMap.put("sectionfortrendarr", MPApp.curSportData.sectionfortrendarr); //每组训练的相关数值

            //添加天气的
            WeatherEntity weatherEntity = SportUtils.getWeahter();
            // Weather fields are sent only when a live entry exists, and only the first entry is
            // used.
            if(weatherEntity!=null&& weatherEntity.lives!=null&&weatherEntity.lives.size()>0){
                WeatherLives weatherLive =weatherEntity.lives.get(0);
                tempMap.put("temperature", weatherLive.temperature); //温度
                tempMap.put("humidity", weatherLive.humidity); //湿度
                tempMap.put("weather", weatherLive.weather); //天气
            }

            //空气质量
            tempMap.put("windSpeed", SportUtils.getQuality());

            // The ECG part is attached only if the file is still on disk.
            HashMap<String, File> tempFileMap = new HashMap<>();
            if (file != null && file.exists()) {
                tempFileMap.put("ecFile", file);
            }

            OkHttpManager.getInstance().postFiles(HttpConstants.SPORT_ADD_URL, tempMap, tempFileMap, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String s) {
                    try {
                        LogUtil.d(TAG, s);
                        // Closed before parsing, so the dialog goes away on every outcome of this
                        // callback.
                        loadDialogUtils.closeDialog();
                        JSONObject json = new JSONObject(s);
                        int ret = json.optInt("ret");
                        if (ret == HttpConstants.serverRequestOK) {

                            // On success, errDesc carries the new record's integer id, which is
                            // stored on the shared record.
                            int id = json.optInt("errDesc");
                            MPApp.curSportData.id = id;

                            Intent intent = new Intent(RunJXSaveAct.this, RunJXReportAct.class);
                            startActivity(intent);
                            finish();
                            // Posted after the report is opened so subscribers learn that a run
                            // was added.
                            EventBus.getDefault().post(new RunAddEvent()); // 添加运动完成
                        } else {
                            // A refused run is kept like one that could not be sent.
                            AppToastUtil.showShortToast(RunJXSaveAct.this, json.optString("errDesc"));
                            // The activity stays open, so saving again restarts the chain from the
                            // first photo.
                            uploadFailSaveCache();
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "doRequestAddSport fail:" + e.toString());
                        e.printStackTrace();

                        // An unreadable response is treated the same as a refusal.
                        uploadFailSaveCache();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    loadDialogUtils.closeDialog();
                    LogUtil.e(TAG, "doRequestAddSport onFailure:" + e.toString());
                    // Network failures also keep the record locally, unlike photo upload failures,
                    // which only close the dialog.
                    uploadFailSaveCache();
                }
            });
        }
    }

    /**
     * 保存上传失败的缓存
     */
    private void uploadFailSaveCache() {
        if (MPApp.curSportData != null) {
            try {
                // Writes the shared record through DbManager.saveOrUpdate. A database error is
                // only logged, and the user sees no message.
                DBUtil.getDbManager().saveOrUpdate(MPApp.curSportData);
            } catch (DbException e) {
                LogUtil.e(TAG, "uploadFailSaveCache error=" + e.toString());
                e.printStackTrace();
            }
        }
    }


}
