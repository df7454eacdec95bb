/*
 * Collects a comment's text and a list of chosen pictures, then sends them in a fixed chain:
 * startSend uploads the picture at mIndex, and each successful upload callback stores the returned
 * URL in mPictureUrl, advances mIndex and uploads the next one. After the last picture,
 * uploadFeedback posts the text with all collected URLs as a JSON array. One loading dialog stays
 * open across the whole chain and is closed on any failure or on the final response. mIndex and
 * mPictureUrl are not reset when a step fails, so pressing send again resumes at the picture that
 * failed and keeps the URLs already uploaded.
 */
package com.alberia.marathon.ui.run;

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
import com.alberia.marathon.adapter.CommentAdapter;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.ImageUtils;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.UserUtil;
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

public class CommentAct extends BaseAct implements View.OnClickListener {

    private static final String TAG = CommentAct.class.getSimpleName();
    /**
     * The same list instance is handed to the adapter, so removing an entry here changes what the
     * adapter shows once it is notified.
     */
    private List<MediaBean> mImageUrls = new ArrayList<>();
    private RecyclerView imageLists;
    /**
     * Index of the next picture to upload. It only grows during a send, and it moves the chain
     * from uploads to the comment post once it reaches the list size.
     */
    private int mIndex = 0;
    private EditText feedbackContentEdit;
    private CommentAdapter mImageAdapter;
    private TextView tvCount;

    /**
     * Server URLs of uploaded pictures, in upload order. uploadFeedback serialises this list as
     * the pictureurl parameter.
     */
    private ArrayList<String> mPictureUrl = new ArrayList<>();

    /**
     * Both ids come from the launching intent's "fromUid" and "frommarathonid" extras and are sent
     * unchanged with the comment. They are null if the extras are absent.
     */
    private String fromuid;
    private String frommarathonid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_comment);

        initView();

        // Must exist before any send, because every upload and post callback closes this dialog.
        loadDialogUtils = new LoadDialogUtils(this);

        fromuid=getIntent().getStringExtra("fromUid");
        frommarathonid=getIntent().getStringExtra("frommarathonid");
    }

    private void initView() {
        findViewById(R.id.sentBt).setOnClickListener(this);

        tvCount = (TextView) findViewById(R.id.tv_count);
        feedbackContentEdit = (EditText) findViewById(R.id.feedback_content_edit);
        feedbackContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The counter uses the trimmed length, so leading and trailing spaces are not
                // counted: "  hi " shows 2/400. Nothing here stops typing past 400.
                int length = feedbackContentEdit.getText().toString().trim().length();
                tvCount.setText(length + "/" + 400);
            }
        });

        imageLists = (RecyclerView) findViewById(R.id.image_lists);
        LinearLayoutManager imageLayoutManager = new LinearLayoutManager(this);
        imageLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageLists.setLayoutManager(imageLayoutManager);

        mImageAdapter=new CommentAdapter(this,mImageUrls);


        imageLists.setAdapter(mImageAdapter);
    }

    /**
     * 上传图片，全部上传完后提交评论
     */
    private void uploadImage(String path) {

        if (path == null || "".equals(path)) {
            return;
        }

        // RGB_565 stores 2 bytes per pixel instead of 4, and inSampleSize asks the decoder to
        // shrink each dimension before the bitmap is built. Together they keep a large photo from
        // being decoded at full size.
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inPreferredConfig= Bitmap.Config.RGB_565;
        options.inSampleSize=6;
        Bitmap source = BitmapFactory.decodeFile(path,options);


        Bitmap bitmap = ImageUtils.compressImage(source);
        File f = ImageUtils.saveBitmapFile(bitmap, this);

        // The picture is sent under the form field "picture", with no other form fields.
        HashMap<String, File> files = new HashMap<>();
        files.put("picture", f);
        // The last picture's dialog gives way to this one, so that closing this one leaves none open.
        loadDialogUtils.closeDialog();
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, new HashMap<>(), files, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {

                try {
                JSONObject jsonObject = new JSONObject(response);
                // On success the server returns the image URL in errDesc. Any other ret ends the
                // chain: no further upload and no comment post; the server's message shows.
                if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {
                    String data = jsonObject.optString("errDesc");
                    mPictureUrl.add(data);

                    // Trace with 3 pictures: mIndex 0 is uploaded first; success makes it 1 and 1
                    // < 3 uploads the next; success at index 2 makes it 3, which fails the test
                    // and posts the comment.
                    int size = mImageUrls.size();
                    mIndex++;
                    if (mIndex < size) {
                        uploadImage(mImageUrls.get(mIndex).getOriginalPath());
                    } else {
                        uploadFeedback();
                    }
                } else {
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(CommentAct.this, jsonObject.optString("errDesc"));
                }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(CommentAct.this, getString(R.string.network_error));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(CommentAct.this, getString(R.string.network_error));
            }
        });
    }

    /**
     * Posts the comment once all pictures are uploaded, or directly when there are none. In that
     * case pictureurl is the JSON text of an empty list. It returns without posting when no user
     * is stored.
     */
    private void uploadFeedback() {

        UserInfoEntity userInfoEntity = UserUtil.getUser();
        if(userInfoEntity==null){
            return;
        }

        String comment = feedbackContentEdit.getText().toString();
        // Gson turns the URL list into a JSON array string, e.g. ["u1","u2"], which is sent as one
        // text parameter.
        String pictureurl = new Gson().toJson(mPictureUrl);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("comment", comment);
        params.put("pictureurl", pictureurl);
        // The target name and id are taken from the stored user, not from the intent extras.
        params.put("touname", userInfoEntity.username);
        params.put("touid", userInfoEntity.id);
        params.put("frommarathonid", frommarathonid);
        params.put("fromuid", fromuid);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.ADD_COMMENT_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    // The dialog is closed before parsing, so it is closed whatever the server
                    // answers. The server's message is shown for success and failure alike.
                    loadDialogUtils.closeDialog();
                    JSONObject jsonObject = new JSONObject(response);//将String类型的jsonObject转化为jsonobject类型的
                    int ret = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    AppToastUtil.showShortToast(CommentAct.this, errDesc);
                    if (ret == HttpConstants.serverRequestOK) {
                        // 评论成功
                        Intent intent = new Intent();
                        // Result code 1 tells the caller the comment was added. On any other ret
                        // the screen stays open with the text intact.
                        setResult(1, intent);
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
                AppToastUtil.showShortToast(CommentAct.this, getString(R.string.network_error));
            }
        });
    }

    /**
     * The emptiness check uses the raw text, so input made only of spaces passes it even though
     * the counter shows 0. Starting from mIndex rather than 0 is what lets a retry continue after
     * a failed upload.
     */
    private void startSend() {

        String content = feedbackContentEdit.getText().toString();
        if (TextUtils.isEmpty(content)) {
            AppToastUtil.showShortToast(this, getString(R.string.feedback_empty));
            return;
        }

        int size = mImageUrls.size();
        if (mIndex < size) {
            uploadImage(mImageUrls.get(mIndex).getOriginalPath());
        } else {
            uploadFeedback();
        }
    }

    /**
     * Leaves at once when there is no text and no picture; otherwise it asks first. Only the
     * second dialog callback closes the screen, and the first does nothing.
     */
    private void checkFor() {

        String content = feedbackContentEdit.getText().toString();
        int size = mImageUrls.size();
        if ("".equals(content) && size <= 0) {
            finish();
        } else {
            DialogHelper.showHintDialog2(this, getString(R.string.feed_back_tips), getString(R.string.exit), getString(R.string.cancel_label), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                }
            }, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            }, R.color.main_theme_color);
        }
    }

    /**
     * Removal is keyed on resultCode 272, whatever the requestCode. The position comes from the
     * "potion" extra and defaults to 0 when absent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 272: 删除图片
        if (272 == resultCode && null != data) {
            Bundle b = data.getExtras();
            int potion = b.getInt("potion", 0);
            mImageUrls.remove(potion);
            mImageAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layer:
                checkFor();
                break;
            case R.id.sentBt:
                startSend(); // 提交数据
                break;
            default:
                break;
        }
    }
}
