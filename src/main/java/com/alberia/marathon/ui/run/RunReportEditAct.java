/*
 * Edits a run report's face rating, rating reasons, feeling text and photo list, then saves it
 * either to the server or to the last local SportData row. imageBanList holds the photos followed
 * by one add-button item; photos from the intent extras, the camera and the gallery go in before
 * that item, and showImages renders either the whole list or a collapsed preview of three photos.
 * With a positive id, saving uploads each local photo in turn through uploadImage, collects the
 * returned URLs in mPictureUrl, and only after the last upload calls doRequestEditDetail. With no
 * id, nothing is uploaded: local paths are written to the database as JSON and handed back in the
 * result intent.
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

import com.alberia.marathon.R;
import com.alberia.marathon.adapter.SaveSportDataAdapter;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.SelectImageBean;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.DBUtil;
import com.alberia.marathon.utils.ImageUtils;
import com.alberia.marathon.utils.LayoutManagerUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.MultipleSelectImageUtil;
import com.alberia.marathon.view.FaceChooseView;
import com.alberia.marathon.view.SelectPicPopupWindow;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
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

import org.json.JSONObject;
import org.xutils.ex.DbException;

/**
 * 跑步报告编辑
 */
public class RunReportEditAct extends BaseAct implements MultipleSelectImageUtil.MultipleSelectImageListener, View.OnClickListener {

    private final String TAG = "HistoryEditActivity";
    private static final int CODE_CAMERA_REQUEST = 1002;// 拍照
    /**
     * Request code for RunFeelEditAct, matched in onActivityResult to read back the edited
     * feeling.
     */
    private static int FEEL_EDIT_REQUEST = 1005;
    /**
     * Only this request code is acted on in onRequestPermissionsResult, where it leads to the
     * camera.
     */
    private final int PERMISSION_READ_AND_CAMERA = 0;//同时申请相机和读写文件权限
    private final int PERMISSION_READ = 1;// 申请读文件权限

    /**
     * These four values start from the intent extras and are overwritten from the views when save
     * is tapped.
     */
    private String feeling;
    private String sportEvaluateChoose;
    /**
     * A positive id selects the server save; the default of 0 selects the local database save.
     */
    private int id;
    private int sportEvaluate;

    /**
     * External storage root, used as the folder for camera photos.
     */
    private String mExtStorDir;
    /**
     * Path the camera was told to write to; addImg reads it once the camera returns, since the
     * camera result carries no path.
     */
    private String tempFilePath;
    private FaceChooseView faceView;
    private TextView tvFeel;
    private TextView saveSportMoreImageTv;

    /**
     * Flipped by saveSportMoreImageTv: true shows every item, false shows the first three photos
     * plus an add item.
     */
    private boolean showMoreImage = false;
    private RecyclerView mPhotoRecyclerView;
    private SaveSportDataAdapter saveSportDataAdapter;

    /**
     * Its last element is always the add-button item; each earlier item is a photo whose path is
     * either an http URL already on the server or a local file path.
     */
    private ArrayList<SelectImageBean> imageBanList = new ArrayList<>();
    private MultipleSelectImageUtil multipleSelectImageUtil;
    /**
     * URLs the server returned for uploaded files, in upload order; cleared at the start of each
     * save.
     */
    private ArrayList<String> mPictureUrl = new ArrayList<>();

    /**
     * Local file paths still to upload, collected when save is tapped.
     */
    private ArrayList<String> newPicUrl = new ArrayList<>();
    private SelectPicPopupWindow menuWindow;

    /**
     * mIndex is the position in newPicUrl of the upload in progress, and totoalSize is the count
     * of files to upload.
     */
    private int mIndex = 0;
    private int totoalSize = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_record_detail_edit);

        faceView = (FaceChooseView) findViewById(R.id.faceview);
        tvFeel = (TextView) findViewById(R.id.tv_feel);
        saveSportMoreImageTv = (TextView) findViewById(R.id.saveSportMoreImageTv);
        saveSportMoreImageTv.setOnClickListener(this);
        tvFeel = (TextView) findViewById(R.id.tv_feel);
        findViewById(R.id.feel_layer).setOnClickListener(this);

        mPhotoRecyclerView = (RecyclerView) findViewById(R.id.mPhotoRecyclerView);
        saveSportDataAdapter = new SaveSportDataAdapter();
        // Four columns, so the collapsed view of showImages (three photos and an add item) fills
        // exactly one row.
        mPhotoRecyclerView.setLayoutManager(LayoutManagerUtil.getGridLayoutManager(this, 4));
        mPhotoRecyclerView.setAdapter(saveSportDataAdapter);
        mPhotoRecyclerView.setNestedScrollingEnabled(true);
        multipleSelectImageUtil = new MultipleSelectImageUtil(this);
        saveSportDataAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position is in the adapter's shown list; in the collapsed view its first
                // three items are the same as imageBanList's, so the index still matches.
                SelectImageBean item = saveSportDataAdapter.getItem(position);
                if (item != null) {
                    if (item.getItemType() == Constants.IdeaImage_Add) {
                        showPicDialog();
                    } else if (item.getItemType() == Constants.IdeaImage_Item) {
                        //点击图片放大预览
                        String imageList = new Gson().toJson(imageBanList.subList(0, imageBanList.size() - 1));
                        Intent intent = new Intent(RunReportEditAct.this, PicPreviewAct.class);
                        intent.putExtra("page_index", position);
                        intent.putExtra("images_json", imageList);
                        intent.putExtra("showDelete", true);
                        startActivity(intent);
                    }
                }
            }
        });

        findViewById(R.id.tv_save).setOnClickListener(this);
        // initData fills views looked up above, so it must run after them.
        initData();
    }

    private void initData() {
        mExtStorDir = Environment.getExternalStorageDirectory().toString();
        loadDialogUtils = new LoadDialogUtils(this);

        // The sportEvaluate extra defaults to 1 when absent.
        id = getIntent().getIntExtra("id", 0);
        sportEvaluate = getIntent().getIntExtra("sportEvaluate", 1);
        sportEvaluateChoose = getIntent().getStringExtra("sportEvaluateChoose");
        feeling = getIntent().getStringExtra("feeling");
        String pictureUrls = getIntent().getStringExtra("pictureUrls");

        faceView.setSelect(sportEvaluate, sportEvaluateChoose);
        if (!TextUtils.isEmpty(feeling)){
            tvFeel.setText(feeling);
        }else {
            tvFeel.setHint(R.string.save_sport_data_title_8_);
        }
        if (!TextUtils.isEmpty(pictureUrls)) {
            // The extra is expected to be a JSON array of strings; each entry becomes one photo
            // item.
            List<String> p = new Gson().fromJson(pictureUrls, new TypeToken<List<String>>() {
            }.getType());
            if (p != null && p.size() > 0)
                for (String s : p) {
                    imageBanList.add(new SelectImageBean(s, Constants.IdeaImage_Item));
                }
        }
        // Added after the photos so the add-button item is last, which the insertions at size - 1
        // rely on.
        SelectImageBean addPic = new SelectImageBean();
        addPic.setItemType(Constants.IdeaImage_Add);
        imageBanList.add(addPic);
        //显示图片列表
        showImages();
    }

    /**
     * 检查SD卡写入权限和相机权限
     */
    private void checkStoragePermission() {
        int writePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);//检查访问SD卡权限
        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // If either is denied a request is made, and the camera then opens from
        // onRequestPermissionsResult; otherwise it opens at once.
        if (writePermission == PackageManager.PERMISSION_DENIED || cameraPermission == PackageManager.PERMISSION_DENIED) {
            // 沒有权限，申请
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_AND_CAMERA);
        } else {
            //有权限，跳转相机
            choseHeadImageFromCameraCapture();
        }
    }

    /**
     * 检查SD卡权限
     */
    private void checkReadPermission() {
        int writePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);//检查访问SD卡权限
        // When already granted the gallery opens at once.
        if (writePermission == PackageManager.PERMISSION_DENIED) {
            // 沒有权限，申请
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ);
        } else {
            //有权限，跳转相册
            choseHeadImageFromGallery();
        }
    }

    /**
     * 从图库选取照片
     */
    private void choseHeadImageFromGallery() {
        // The util was built with this activity, which implements MultipleSelectImageListener, so
        // the chosen images arrive in onSelectedImage.
        multipleSelectImageUtil.openGallery(100, RunReportEditAct.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_READ_AND_CAMERA) {//同时申请相机和SD卡读权限
            // Any denied entry shows an error and stops; if grantResults is empty the loop does
            // nothing and the camera opens.
            for (int i = 0; i < grantResults.length; i++)
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(this, getString(R.string.a_error), Toast.LENGTH_SHORT).show();
                    return;
                }
            choseHeadImageFromCameraCapture();
        }
    }

    /**
     * 用当前时间给取得的图片命名,在自定义的路径存放
     */
    private void choseHeadImageFromCameraCapture() {
        // 用于保存调用相机拍照后所生成的文件
        String path = mExtStorDir;
        // Without an SD card nothing happens and no camera is launched.
        if (ImageUtils.hasSdcard()) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The current millisecond time gives each photo its own name, such as
            // 1712345678901.jpg.
            String name = System.currentTimeMillis() + ".jpg";
            File imageFile = new File(path, name);
            tempFilePath = imageFile.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定调用相机拍照后照片的储存路径
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(this, "com.alberia.marathon.qtp", imageFile);
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageUri = Uri.fromFile(imageFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // The result comes back to onActivityResult under CODE_CAMERA_REQUEST, which calls
            // addImg.
            startActivityForResult(intent, CODE_CAMERA_REQUEST);
        }
    }

    /**
     * 弹出选择图片的对话框（拍照和图库）
     */
    private void showPicDialog() {
        CommonUtil.hideSoftKeyboard(this);
        menuWindow = new SelectPicPopupWindow(this, new SelectPicPopupWindow.OnItemClickInteface() {
            @Override
            public void onitemClick(int position) {
                // Position 0 is the first label, taking a photo; position 1 is the second, picking
                // from the gallery.
                switch (position) {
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
        // Shown at the bottom centre of main_layer.
        menuWindow.showAtLocation((View) findViewById(R.id.main_layer), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 修改运动备注
     */
    private void updateSport() {
        // An id of 0 or less would name no record on the server, so a toast is shown instead.
        if (id > 0) {
            doRequestEditDetail(id, sportEvaluate, sportEvaluateChoose, feeling);
        } else {
            AppToastUtil.showShortToast(this, getString(R.string.del_id_error));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling returns before any handling, so a cancelled camera shot adds nothing.
        if (resultCode == RESULT_CANCELED) {//取消操作
            return;
        }
        if (requestCode == FEEL_EDIT_REQUEST) {
            if (data != null) {
                String feel = data.getStringExtra("feel");
                // An empty result keeps the current feeling text.
                if (!TextUtils.isEmpty(feel)) {
                    tvFeel.setText(feel);
                }
            }
        } else if (requestCode == CODE_CAMERA_REQUEST) {
            addImg();
        }
    }

    //添加一张图片，并更新显示
    private void addImg() {
        if (!ImageUtils.hasSdcard() || TextUtils.isEmpty(tempFilePath)) {
            AppToastUtil.showShortToast(this, getString(R.string.user_nocard_tips));
            return;
        }

        File file = new File(tempFilePath);
        // If the camera wrote no file, nothing is added and no message is shown.
        if (!file.exists()) {
            return;
        }
        // Inserted at size - 1 so the add-button item stays last.
        imageBanList.add(imageBanList.size() - 1, new SelectImageBean(tempFilePath));
        //显示图片列表
        showImages();
    }

    //显示图片列表
    private void showImages() {
        // More than four items means at least four photos plus the add item; for example five
        // photos make six items and the view collapses to photos 0 to 2 plus a new add item.
        if (imageBanList.size() > 4) {
            saveSportMoreImageTv.setVisibility(View.VISIBLE);
            if (showMoreImage) {
                // The full list already ends with its own add item, so none is appended here.
                saveSportDataAdapter.setNewData(imageBanList);
                saveSportMoreImageTv.setText(getString(R.string.save_sport_data_title_12));
            } else {
                saveSportMoreImageTv.setText(getString(R.string.save_sport_data_title_11));
                ArrayList<SelectImageBean> images = new ArrayList<>();
                if (imageBanList != null && imageBanList.size() > 3) {
                    for (int i = 0; i < 3; i++) {
                        images.add(imageBanList.get(i));
                    }
                }
                SelectImageBean addBean = new SelectImageBean();
                addBean.setItemType(Constants.IdeaImage_Add);
                images.add(addBean);
                saveSportDataAdapter.setNewData(images);
            }
        } else {
            // Four items or fewer fit on one row, so all are shown and the toggle is hidden.
            saveSportDataAdapter.setNewData(imageBanList);
            saveSportMoreImageTv.setVisibility(View.GONE);
        }
    }

    private void saveSport() {
        // This dialog stays open across the whole upload chain and is replaced in
        // doRequestEditDetail.
        loadDialogUtils.startLoading(getString(R.string.upload_sport_data));
        //先上传图片，成功后再更新
        if (newPicUrl.size() > 0) {
            totoalSize = newPicUrl.size();
            // The chain starts at mIndex, which onClick reset to 0.
            uploadImage(newPicUrl.get(mIndex));
        } else {
            updateSport();
        }
    }

    /**
     * 上传图片
     */
    private void uploadImage(String fileUrl) {
        // Paths collected in onClick are never empty, as its filter skips empty ones.
        if (fileUrl == null || "".equals(fileUrl)) {
            return;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // BitmapFactory rounds a sample size that is not a power of two down to one, so 6 acts as
        // 4: a 4000×3000 photo decodes at 1000×750, at 2 bytes per pixel in RGB_565.
        opts.inSampleSize = 6;
        Bitmap bitmap = BitmapFactory.decodeFile(fileUrl, opts);
        bitmap = ImageUtils.compressImage(bitmap);
        // The compressed bitmap is written to a file and sent as the multipart field "picture",
        // with no text fields.
        File file = ImageUtils.saveBitmapFile(bitmap, this);
        HashMap<String, File> stringFileHashMap = new HashMap<>();
        stringFileHashMap.put("picture", file);
        HashMap<String, String> stringStringHashMap = new HashMap<>();
        OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, stringStringHashMap, stringFileHashMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK) {
                        // On success the uploaded image's URL is carried in the errDesc field.
                        String errDesc = jsonObject.optString("errDesc");
                        mPictureUrl.add(errDesc);
                        // Each success starts the next upload; with three files, indexes 0, 1 and
                        // 2 upload, mIndex reaches 3, equal to totoalSize, and updateSport runs.
                        mIndex++;
                        if (mIndex < totoalSize) {
                            uploadImage(newPicUrl.get(mIndex));
                        } else {
                            //保存到服务器
                            updateSport();
                        }
                    } else {
                        // A server-side failure closes the dialog and shows the server's message;
                        // the URLs gathered so far are dropped at the next save.
                        loadDialogUtils.closeDialog();
                        AppToastUtil.showShortToast(RunReportEditAct.this, jsonObject.optString("errDesc"));
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure closes the dialog and only logs, with no toast.
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
            }
        });
    }

    /**
     * 修改跑步记录请求
     */
    private void doRequestEditDetail(int id, int sportEvaluate, String sportEvaluateChoose, String feeling) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("id", id);
        parameter.put("sportEvaluate", sportEvaluate);
        parameter.put("sportEvaluateChoose", sportEvaluateChoose);
        parameter.put("feeling", feeling);
        List<String> urls = new ArrayList<>();
        if (imageBanList != null && imageBanList.size() > 0) {//-------老图片
            for (SelectImageBean selectImageBean : imageBanList) {
                String url = selectImageBean.getImageFilePath();
                // The server's http URLs are sent unchanged as existing images. Local paths reach
                // the request only through mPictureUrl after upload.
                if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                    urls.add(url);
                }
            }
        }
        // Uploaded URLs go after the existing server URLs, in upload order.
        if (mPictureUrl != null && mPictureUrl.size() > 0) {
            urls.addAll(mPictureUrl);
        }
        // The server receives the picture list as a JSON array string, not as an array field.
        parameter.put("pictureUrls", new Gson().toJson(urls));
        // saveSport's dialog gives way to this one, so that closing this one leaves none open.
        loadDialogUtils.closeDialog();
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.UPDATE_SPORT_REMARK, parameter, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, response);
                    JSONObject jsonObject = new JSONObject(response);
                    int ret = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    if (ret == HttpConstants.serverRequestOK) {
                        // Result code 101 with no extras; the edited data is now held by the
                        // server.
                        setResult(101, new Intent());
                        finish();
                    } else {
                        AppToastUtil.showShortToast(RunReportEditAct.this, errDesc);
                    }
                } catch (Exception e) {
                    LogUtil.i(TAG, "onError:" + e);
                    e.printStackTrace();
                    // A response that is not valid JSON lands here and is reported as a network
                    // error.
                    AppToastUtil.showShortToast(RunReportEditAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                e.printStackTrace();
                AppToastUtil.showShortToast(RunReportEditAct.this, getString(R.string.network_error));
            }
        });
    }


    @Override
    public void onSelectedImage(@org.jetbrains.annotations.Nullable List<? extends MediaBean> list) {
        // A null or empty selection adds nothing but still refreshes the list.
        ArrayList<SelectImageBean> selectImages = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (MediaBean mediaBean : list) {
                // Each picked image is kept by its original file path, so it counts as local and
                // is uploaded on save.
                SelectImageBean selectImageBean = new SelectImageBean(mediaBean.getOriginalPath(), Constants.IdeaImage_Item);
                selectImages.add(selectImageBean);
            }
        }
        //添加图片到添加按钮之前
        imageBanList.addAll(imageBanList.size() - 1, selectImages);
        //显示图片列表
        showImages();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveSportMoreImageTv:
                // With four items or fewer nothing is collapsed, so the toggle does nothing.
                if (imageBanList.size() > 4) {
                    //切换图片的显示隐藏
                    showMoreImage = !showMoreImage;
                    //显示图片列表
                    showImages();
                }
                break;
            case R.id.feel_layer:
                Intent intent = new Intent(this, RunFeelEditAct.class);
                String feelCur = tvFeel.getText().toString();
                if (!TextUtils.isEmpty(feelCur)) {
                    // The current text is passed so the editor starts with it; an empty text
                    // passes no extra.
                    intent.putExtra("feel", feelCur);
                }
                startActivityForResult(intent, FEEL_EDIT_REQUEST);
                break;
            case R.id.tv_save:
                feeling = tvFeel.getText().toString();
                // Values are read from the views on save, replacing those loaded from the intent.
                sportEvaluate = faceView.getSelectFace();
                List<String> selectReason = faceView.getSelectReason();
                // With no reasons selected, sportEvaluateChoose keeps the value it was given by
                // the intent.
                if (selectReason != null && selectReason.size() > 0) {
                    sportEvaluateChoose = new Gson().toJson(selectReason);
                }
                // Local paths (not the server's http URLs) are collected here as files to upload,
                // afresh on each save, so a save again after a failed one uploads from the start.
                newPicUrl.clear();
                mPictureUrl.clear();
                mIndex = 0;
                if (imageBanList.size() > 0) {
                    for (SelectImageBean selectImageBean : imageBanList) {
                        String url = selectImageBean.getImageFilePath();
                        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                            newPicUrl.add(url);
                        }
                    }
                }
                // A positive id uploads and saves on the server; otherwise the edit goes to the
                // local database.
                if (id > 0) {
                    saveSport();
                } else {
                    // Local paths are stored as they are, with no upload, as a JSON array string.
                    String pictureUrl = new Gson().toJson(newPicUrl);
                    try {
                        List<SportData> all = DBUtil.getDbManager().selector(SportData.class).findAll();
                        if (all != null && all.size() > 0) {
                            // The last row returned by findAll is the one edited; with no rows
                            // nothing is written.
                            SportData sportData = all.get(all.size() - 1);
                            if (sportData != null) {
                                sportData.feeling = feeling;
                                sportData.sportEvaluate = sportEvaluate;
                                sportData.sportEvaluateChoose = sportEvaluateChoose;
                                sportData.pictureUrls = pictureUrl;
                                DBUtil.getDbManager().saveOrUpdate(sportData);
                            }
                        }
                    } catch (DbException e) {
                        LogUtil.e(TAG, "checkCache error=" + e.toString());
                        e.printStackTrace();
                    }
                    Intent mIntent = new Intent();
                    mIntent.putExtra("feeling", feeling);
                    mIntent.putExtra("sportEvaluate", sportEvaluate);
                    mIntent.putExtra("sportEvaluateChoose", sportEvaluateChoose);
                    mIntent.putExtra("pictureUrls", pictureUrl);
                    // Result code 101 carries the edited values and local paths so the caller can
                    // show them without a server round trip.
                    setResult(101, mIntent);
                    finish();
                }
                break;
        }
    }
}
