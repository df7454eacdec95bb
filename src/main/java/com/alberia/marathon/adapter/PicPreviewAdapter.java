/*
 * Supplies pager pages that each show one zoomable PhotoView for a SelectImageBean from the given
 * list. Each page loads its image with Glide, from the file path when there is one and otherwise
 * from the bean's media object. Single taps on a page are passed on to an optional listener set
 * through setOnPhotoTapListener.
 */
package com.alberia.marathon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.SelectImageBean;
import com.bumptech.glide.Glide;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片预览适配器
 */

public class PicPreviewAdapter extends RecyclingPagerAdapter {

    private Context context;
    private List<SelectImageBean> mImageList;

    /**
     * Stays null until setOnPhotoTapListener is called, and taps are dropped while it is null.
     */
    private OnPhotoTapListener onPhotoTapListener = null;

    public PicPreviewAdapter(Context context, List<SelectImageBean> mImageList) {
        this.context = context;
        this.mImageList = mImageList;
    }

    @Override
    protected View getView(int position, View convertView, ViewGroup parent) {
        final SelectImageBean imageBean = mImageList.get(position);
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_photo, null);
        }
        PhotoView mPhotoView = (PhotoView) convertView.findViewById(R.id.iv_media_image);
        convertView.setBackgroundColor(Color.BLACK);//将布局的背景颜色置为黑色
        // A new tap handler is attached on every bind, and it reads the field at tap time, so a
        // listener set after the page was built still receives taps.
        mPhotoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (onPhotoTapListener != null) {
                    onPhotoTapListener.onPhotoTap(view, x, y);
                }
            }

            public void onOutsidePhotoTap() {
            }
        });

        String imageFilePath = imageBean.getImageFilePath();
        // A null or empty path falls back to handing the bean's media object to Glide as the
        // source.
        if (!TextUtils.isEmpty(imageFilePath))
            Glide.with(context).load(imageFilePath).into(mPhotoView);
        else
            Glide.with(context).load(imageBean.getMediaBean()).into(mPhotoView);

        return convertView;
    }

    @Override
    public int getCount() {
        return mImageList.size();
    }

    /**
     * 单点击图片的回调
     */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener onPhotoTapListener) {
        this.onPhotoTapListener = onPhotoTapListener;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE for every page makes the pager discard and rebuild all of its
        // pages on notifyDataSetChanged, so changes to the list show up.
        return POSITION_NONE;
    }
}
