/*
 * Shows one picked image full screen and lets the user delete it by returning its position to the
 * caller. createIntent packs the position and file path as extras, and onCreate reads them back
 * and loads the image with Glide. A confirmed delete sets the DELETE_POTION result before
 * finishing.
 */
package com.alberia.marathon.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.bumptech.glide.Glide;

public class ShowImageActivity extends BaseAct {


    /**
     * Result code checked by SendFeedBackAct.onActivityResult. Any other result, such as leaving
     * this screen normally, leaves that list unchanged.
     */
    public static final int DELETE_POTION = 0X110;
    private ImageView showImageFeedback;
    private int mPotion;
    private String mPath;

    /**
     * Builds the launch intent. The keys potion and path must match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, int potion, String path) {
        Intent intent = new Intent(context, ShowImageActivity.class);
        intent.putExtra("potion", potion);
        intent.putExtra("path", path);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        showImageFeedback = (ImageView) findViewById(R.id.show_image_feedback);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightIcon(R.drawable.delete_lsxq, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked();
            }
        });

        // A missing position defaults to 0.
        mPotion = getIntent().getExtras().getInt("potion", 0);
        mPath = getIntent().getExtras().getString("path");
        Glide.with(this).load(mPath).into(showImageFeedback);
    }

    private void onViewClicked() {
        DialogHelper.showHintDialog2(this, getString(R.string.del_photo_label), getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                Intent intent = new Intent();
                intent.putExtra("potion", mPotion);
                // The result carries the same position the screen was opened with, so the caller
                // removes that index.
                setResult(DELETE_POTION, intent);
                finish();
            }
        }, new MaterialDialog.SingleButtonCallback() {
            // Choosing the other button does nothing and keeps the image.
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            }
        }, R.color.main_theme_color);


    }
}
