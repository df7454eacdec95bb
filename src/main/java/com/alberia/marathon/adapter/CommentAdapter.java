/*
 * Shows the picked comment images as cells backed by the list the caller passes in, which the
 * adapter stores and changes in place. getItemCount decides whether an add cell follows the
 * images, and onBindViewHolder tells the two kinds of cell apart by position. openGallery replaces
 * the list's contents with the gallery's answer and redraws every cell. The context must be an
 * Activity, because tapping an image starts ShowImageActivity for a result through it.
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

import com.alberia.marathon.R;
import com.alberia.marathon.ui.me.ShowImageActivity;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 评论配图：已选图片，最后一格是添加。
 * Tapping an image opens it in ShowImageActivity (request 272); CommentAct removes it from the
 * list when that screen answers 272 with its "potion". The add cell opens the gallery with the
 * current images selected, and the gallery's answer replaces the list.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ImageHolder> {

    /**
     * At most this many images; the add cell is gone once they are picked.
     */
    private static final int MAX_IMAGES = 4;
    /**
     * Must match the request code that CommentAct checks when the image screen answers.
     */
    private static final int REQUEST_SHOW_IMAGE = 272;

    private final Context mContext;
    private final List<MediaBean> mImages;

    public CommentAdapter(Context context, List<MediaBean> images) {
        this.mContext = context;
        this.mImages = images;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageHolder(LayoutInflater.from(mContext).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        // The add cell sits one past the last image: with 2 images, positions 0 and 1 show images
        // and position 2 is the add cell. With 4 images no position equals the size, so this
        // branch is not reached.
        if (position == mImages.size()) {
            // a recycled cell may still be loading an image
            Glide.clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.yjfk_tjtp);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGallery();
                }
            });
        } else {
            // The index and path are fixed when the cell is bound, so a tap reports the image this
            // cell showed at its last bind.
            final int index = position;
            final String path = mImages.get(position).getOriginalPath();
            Glide.with(mContext).load(path).into(holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) mContext).startActivityForResult(ShowImageActivity.createIntent(mContext, index, path), REQUEST_SHOW_IMAGE);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Worked cases: 3 images give 4 cells (3 images plus the add cell), and 4 images also give
        // 4 cells with no add cell.
        return mImages.size() < MAX_IMAGES ? mImages.size() + 1 : mImages.size();
    }

    private void openGallery() {
        // The gallery opens with the current images preselected and the same cap, so its answer is
        // the whole new selection rather than an addition to it.
        RxGalleryFinal.with(mContext)
                .image()
                .multiple()
                .maxSize(MAX_IMAGES)
                .selected(mImages)
                .imageLoader(ImageLoaderType.GLIDE)
                .subscribe(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                    @Override
                    protected void onEvent(ImageMultipleResultEvent event) throws Exception {
                        // Clearing before adding makes the list equal the gallery's answer, which
                        // drops images deselected there. notifyDataSetChanged redraws everything
                        // because both the cell count and the positions may change.
                        mImages.clear();
                        mImages.addAll(event.getResult());
                        notifyDataSetChanged();
                    }
                })
                .openGallery();
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ImageHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.show_feedback_image);
        }
    }
}
