/*
 * Shows a list of images in a swipeable pager. The list is decoded from the "images_json" extra
 * into imageList, and the pager opens at the "page_index" extra. The adapter holds that same list,
 * so every change to it is followed by notifyDataSetChanged. The title shows position and count. A
 * tap hides or shows the top bar, and an optional delete removes the current image, closing the
 * screen when none remain.
 */
package com.alberia.marathon.ui.run;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import cn.finalteam.rxgalleryfinal.ui.widget.FixViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.adapter.PicPreviewAdapter;
import com.alberia.marathon.entity.SelectImageBean;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary: 查看公共图片信息
 */
public class PicPreviewAct extends BaseAct {
    /**
     * Zero-based pager index; titles show it plus one.
     */
    private int mPosition = 0;
    private FixViewPager viewPager;
    private PicPreviewAdapter mAdapter;
    private List<SelectImageBean> imageList = new ArrayList<>();
    private boolean showTitle = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_pic_preview);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        viewPager = (FixViewPager) findViewById(R.id.view_pager);
        mPosition = getIntent().getIntExtra("page_index", 0);
        // The adapter gets the list while it is still empty, so filling it later needs the notify
        // call below.
        mAdapter = new PicPreviewAdapter(this, imageList);
        viewPager.setAdapter(mAdapter);
        String imgJson = getIntent().getStringExtra("images_json");
        if (!TextUtils.isEmpty(imgJson)) {
            // The TypeToken keeps the element type, so Gson builds SelectImageBean objects rather
            // than maps.
            List<SelectImageBean> list = new Gson().fromJson(imgJson, new TypeToken<ArrayList<SelectImageBean>>() {
            }.getType());
            // A JSON null yields a null list, which leaves the pager empty.
            if (list != null) {
                imageList.clear();
                imageList.addAll(list);
                mAdapter.notifyDataSetChanged();
            }
        }
        if (getIntent().getBooleanExtra("showDelete", false)) { // 是否显示删除按钮
            topbarView.setRightIcon(R.drawable.delete_icon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePicDialog();
                }
            });
        }
        // For example, page_index 2 with 5 images passes 3 and 5 to the format string.
        topbarView.setTitle(String.format(getString(R.string.pic_preview_format), mPosition + 1, imageList.size()));
        viewPager.setCurrentItem(mPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps mPosition in step with the pager, because delete removes the item at this
                // index.
                mPosition = position;
                topbarView.setTitle(String.format(getString(R.string.pic_preview_format), mPosition + 1, imageList.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // 点击图片时切换标题栏的显示和不显示
        mAdapter.setOnPhotoTapListener(new PicPreviewAdapter.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Each tap flips the bar; GONE also frees the bar's space.
                showTitle = !showTitle;
                topbarView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            }
        });

    }

    /**
     * 删除图片提示框
     */
    private void deletePicDialog() {
        DialogHelper.showHintDialog(this, getString(R.string.delete_pic_hint), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Guards against an index beyond the list, so remove never goes out of range.
                if (imageList.size() > mPosition) {
                    imageList.remove(mPosition);
                    mAdapter.notifyDataSetChanged();
                    // Deleting index 2 of 5 moves to index 1, the image before it, and the title
                    // becomes 2 and 4. Deleting index 0 stays at 0, which then shows the next
                    // image.
                    if (mPosition > 0) { // 为了确保删除之后显示的还是上次显示的地方
                        mPosition = mPosition - 1;
                    }
                    viewPager.setCurrentItem(mPosition);
                    topbarView.setTitle(String.format(getString(R.string.pic_preview_format), mPosition + 1, imageList.size()));
                    // After the last image is deleted the title is set with 1 and 0, then the
                    // activity finishes.
                    if (imageList.isEmpty()) {
                        finish();
                    }
                }
            }
        });
    }
}
