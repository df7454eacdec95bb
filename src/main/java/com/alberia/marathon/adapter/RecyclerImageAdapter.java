/*
 * Shows the chosen feedback images in a RecyclerView, followed by one extra add tile at the end.
 * Tapping the add tile opens the RxGalleryFinal multi-picker preloaded with the current picks and
 * replaces the list with what it returns. Tapping an image opens ShowImageActivity for that image.
 * The adapter changes the list passed to its constructor, so the caller sees the same picks.
 */
package com.alberia.marathon.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.finalteam.rxgalleryfinal.RxGalleryFinal;
import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;
import cn.finalteam.rxgalleryfinal.ui.RxGalleryListener;
import cn.finalteam.rxgalleryfinal.ui.base.IMultiImageCheckedListener;
import cn.finalteam.rxgalleryfinal.utils.ModelUtils;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.me.ShowImageActivity;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * recyclerview复用的adapter。
 */

public class RecyclerImageAdapter extends RecyclerView.Adapter<RecyclerImageAdapter.MyHolder> {

    private Context mContext;
    /**
     * Kept by reference and rewritten in place on each gallery result.
     */
    private List<MediaBean> mImageUrls;

    public RecyclerImageAdapter(Context mContext, List<MediaBean> list) {
        this.mImageUrls = list;
        this.mContext = mContext;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyHolder(LayoutInflater.from(mContext).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(MyHolder holder, final int position) {
        // A position equal to the list size is the trailing add tile that getItemCount counts.
        if (position == mImageUrls.size()) {
            Glide.with(mContext).load(R.drawable.yjfk_tjtp).into(holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With five images already held, the picker is not opened and a toast is
                    // shown.
                    if (mImageUrls.size() == 5) {
                        AppToastUtil.showShortToast(mContext, mContext.getString(R.string.feedback_max_tips));
                        return;
                    }

                    ModelUtils.setDebugModel(false);
                    // The picker starts with the current picks already selected and allows at most
                    // 4.
                    RxGalleryFinal.with(mContext)
                            .image()
                            .multiple()
                            .maxSize(4)
                            .selected(mImageUrls)
                            .imageLoader(ImageLoaderType.GLIDE)
                            .subscribe(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                                @Override
                                protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                                    // The result replaces the list as a whole rather than being
                                    // appended, because the picker was given the existing picks.
                                    mImageUrls.clear();
                                    mImageUrls.addAll(imageMultipleResultEvent.getResult());
                                    RecyclerImageAdapter.this.notifyDataSetChanged();
                                    LogUtil.i("abc", mImageUrls.size() + "===" + mImageUrls.get(0).getOriginalPath());
                                }

                            })
                            .openGallery();

                    // Registered on the shared RxGalleryListener after the gallery opens and
                    // replaced on each tap; it only reacts when the picker's limit is reached.
                    RxGalleryListener.getInstance().setMultiImageCheckedListener(new IMultiImageCheckedListener() {
                        @Override
                        public void selectedImg(Object o, boolean isChecked) {
                        }

                        @Override
                        public void selectedImgMax(Object o, boolean isChecked, int maxSize) {
                            AppToastUtil.showShortToast(mContext, "You can only upload " + maxSize + " pictures at most");

                        }
                    });
                }
            });
        } else {
            Glide.with(mContext).load(mImageUrls.get(position).getOriginalPath()).into(holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) mContext).startActivityForResult(ShowImageActivity.createIntent(mContext, position, mImageUrls.get(position).getOriginalPath()), 272);
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        // One more than the list size for the add tile, so an empty list still shows one tile.
        return mImageUrls.size() + 1;
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        public MyHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.show_feedback_image);
        }
    }

}
