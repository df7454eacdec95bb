/*
 * Collects feedback text and a list of picked images, uploads the images one at a time, then posts
 * the text together with the image addresses the server returned. startSend checks the text and
 * starts the chain. Each successful upload stores the address, advances mIndex, and either uploads
 * the next image or calls uploadFeedback, so the requests run strictly in sequence. mImageUrls is
 * handed to the horizontal image adapter and shrinks when ShowImageActivity reports a deletion. A
 * send closes the screen only when the server accepts the feedback.
 */
package com.alberia.marathon.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.adapter.RecyclerImageAdapter;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.ImageUtils;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 反馈页面
 */
public class SendFeedBackAct extends BaseAct implements View.OnClickListener{

    private static final String TAG = SendFeedBackAct.class.getSimpleName();

    private TextView tvCount;
    private EditText feedbackContentEdit;
    /**
     * Picked images in display order. This list is passed to the adapter, and its size bounds the
     * upload chain.
     */
    private List<MediaBean> mImageUrls = new ArrayList<>();
    private RecyclerImageAdapter mImageAdapter;

    private RecyclerView imageLists;

    /**
     * Index of the next image to upload. It only moves forward after a successful upload, so after
     * a failure a new send resumes at the failed image. For example, with three images and the
     * second failing, mIndex stays 1.
     */
    private int mIndex = 0;

    /**
     * Addresses the server returned for each uploaded image, in upload order. They are serialized
     * to a JSON array when the feedback is posted.
     */
    private ArrayList<String> mPictureUrl = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_feedback);
        initView();
        // Created after the views. The upload and feedback callbacks use it to show and close the
        // loading dialog.
        loadDialogUtils = new LoadDialogUtils(this);
    }

    private void initView(){

        findViewById(R.id.sentBt).setOnClickListener(this);

        tvCount = (TextView) findViewById(R.id.tv_count);

        feedbackContentEdit = (EditText) findViewById(R.id.feedback_content_edit);
        feedbackContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter uses the trimmed length, so "  hi " shows 2/400. It only reports the
                // count and does not cut the text.
                int len = feedbackContentEdit.getText().toString().trim().length();
                tvCount.setText(len + "/400");
            }
        });

        imageLists= (RecyclerView) findViewById(R.id.image_lists);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Horizontal orientation makes the picked images scroll sideways in a single row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageLists.setLayoutManager(layoutManager);
        mImageAdapter=new RecyclerImageAdapter(this,mImageUrls);
        imageLists.setAdapter(mImageAdapter);
    }


    /** 上传图片*/
    private void uploadImage(String imagePath){

        // A null or empty path returns without a request, so neither the next upload nor the
        // feedback post runs for that send.
        if(imagePath != null && !"".equals(imagePath)){
            // 节省图片
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four. The decoder rounds inSampleSize 6
            // down to the power of two 4, so a 4000x3000 photo decodes at 1000x750 before further
            // compression.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 6;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath,options);
            Bitmap compressedBitmap = ImageUtils.compressImage(bitmap);
            // The compressed bitmap is written to a file because postFiles takes File values; it
            // is sent under the field name picture.
            File file = ImageUtils.saveBitmapFile(compressedBitmap,this);

            HashMap<String,File> map = new HashMap<>();
            map.put("picture", file);

            // The dialog is started for every image, and the last image's dialog gives way to it.
            // It is closed only on an error or after the feedback post returns.
            loadDialogUtils.closeDialog();
            loadDialogUtils.startLoading("");
            OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL,new HashMap<>(), map, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String json) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // The server signals success through ret. On success the image address
                        // comes back in errDesc, and on failure the same field carries the message
                        // shown to the user.
                        int state = jsonObject.optInt("ret");
                        if (state == HttpConstants.serverRequestOK) {
                            String url = jsonObject.optString("errDesc");
                            mPictureUrl.add(url);

                            int size = SendFeedBackAct.this.mImageUrls.size();
                            // The index advances only after the address is stored. With two
                            // images, success at index 0 makes mIndex 1, which is below 2, so
                            // image 1 uploads. Its success makes mIndex 2, and the feedback post
                            // follows.
                            mIndex++;
                            if(mIndex < size){
                                uploadImage(SendFeedBackAct.this.mImageUrls.get(mIndex).getOriginalPath());
                            }else{
                                uploadFeedback();
                            }
                        } else {
                            // Any non-OK ret stops the chain here, and mIndex keeps pointing at
                            // this image.
                            loadDialogUtils.closeDialog();
                            AppToastUtil.showShortToast(SendFeedBackAct.this, jsonObject.optString("errDesc"));
                        }

                    } catch (Exception e) {
                        // JSON parse errors end up here, as do exceptions thrown while starting
                        // the next step; both are reported as a network error.
                        loadDialogUtils.closeDialog();
                        AppToastUtil.showShortToast(SendFeedBackAct.this, getString(R.string.network_error));
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    loadDialogUtils.closeDialog();
                    LogUtil.i(TAG, "onError:" + e);
                    AppToastUtil.showShortToast(SendFeedBackAct.this, getString(R.string.network_error));
                }
            });
        }
    }


    private void uploadFeedback(){
        // The text is sent as typed, untrimmed, unlike the trimmed count shown while editing.
        String feedbackContent = feedbackContentEdit.getText().toString();
        Gson gson = new Gson();
        // Gson turns the address list into a JSON array string such as ["a","b"], or [] when no
        // images were picked. It is sent as one string value under pictureurl.
        String pictureUrl = gson.toJson(mPictureUrl);
        Map<String,Object> dataMap = new HashMap<>();
        dataMap.put("suggest", feedbackContent);
        dataMap.put("pictureurl", pictureUrl);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.FEEDBACK_URL, dataMap, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String json) {
                try {
                    // The dialog is closed first, so every outcome, including a parse error, ends
                    // it.
                    loadDialogUtils.closeDialog();
                    JSONObject jsonObject = new JSONObject(json);
                    int state = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    // The server's errDesc is shown whatever ret is. Only the success value
                    // finishes the screen, so a rejected send keeps the text and images for
                    // another try.
                    AppToastUtil.showShortToast(SendFeedBackAct.this, errDesc);
                    if (state == HttpConstants.serverRequestOK) {
                        finish();
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(SendFeedBackAct.this, getString(R.string.network_error));
            }

        });
    }

    private void startSend(){
        // The check is on the raw text, so whitespace-only feedback passes and is sent.
        if(TextUtils.isEmpty(feedbackContentEdit.getText().toString())){
            AppToastUtil.showShortToast(this,getString(R.string.feedback_empty));
            return;
        }
        int size = this.mImageUrls.size();
        // Suppose an earlier chain uploaded every image and then the feedback post failed. mIndex
        // already equals the size, so the images are not uploaded again and only the feedback is
        // posted.
        if(mIndex < size){
            uploadImage(this.mImageUrls.get(mIndex).getOriginalPath());
        }else{
            uploadFeedback();
        }
    }

    private void checkFor() {
        String content = feedbackContentEdit.getText().toString();
        int size = this.mImageUrls.size();
        // The screen closes at once only when the raw text is empty and no images are picked.
        // Otherwise a confirmation dialog is shown.
        if ("".equals(content) && size <= 0) {
            finish();
        } else {
            DialogHelper.showHintDialog2(this, getString(R.string.feed_back_tips), getString(R.string.exit), getString(R.string.cancel_label), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                }
            }, new MaterialDialog.SingleButtonCallback() {
                // Only this second callback finishes the activity; the first one does nothing.
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            }, R.color.main_theme_color);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the deletion result code from ShowImageActivity is handled. The extra holds the
        // position passed back by that screen, defaulting to 0.
        if(ShowImageActivity.DELETE_POTION == resultCode && data != null){
            int potion = data.getExtras().getInt("potion",0);
            // remove(int) removes by index, and the whole adapter is refreshed afterwards.
            mImageUrls.remove(potion);
            mImageAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sentBt:
                startSend();
                break;

            case R.id.left_layer:
                checkFor();
                break;

        }
    }
}
