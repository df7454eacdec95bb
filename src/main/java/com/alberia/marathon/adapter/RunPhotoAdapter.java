/*
 * Shows selected images in a RecyclerView, where an item of type Constants.IdeaImage_Add shows a
 * fixed "add" drawable and every other item loads its file path. Taps on an image are passed to
 * the RunPhotoImp callback together with the item and its position. The number of shown items
 * comes from a separate count field. It is set to the list size when the adapter is built, and
 * after that it changes only through setCount.
 */
package com.alberia.marathon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.SelectImageBean;
import com.bumptech.glide.Glide;

import java.util.List;

public class RunPhotoAdapter extends RecyclerView.Adapter<RunPhotoAdapter.MyHolder> {

    private Context  mContext;
    private List<SelectImageBean> mImageUrls;
    /**
     * This count, not the list, decides getItemCount, so later changes to the list show only after
     * the caller updates it.
     */
    private int count;
    private RunPhotoImp runPhotoImp;

    public RunPhotoAdapter(Context context , List<SelectImageBean> imageUrls){
        mImageUrls = imageUrls;
        mContext = context;
        count = mImageUrls.size();
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets the item take the parent's layout
        // parameters.
        return new MyHolder(LayoutInflater.from(mContext).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(MyHolder holder, final int position) {
        final SelectImageBean selectImageBean = mImageUrls.get(position);
        // The add tile and real images share one layout and differ only in which image is loaded.
        if (selectImageBean.getItemType() == Constants.IdeaImage_Add) {
                // 显示 加号图片
            Glide.with(mContext)
                    .load(R.drawable.yjfk_tjtp)
                    .into(holder.imageView);
        } else { // 加载 imageUrl

            Glide.with(mContext)
                    .load(selectImageBean.getImageFilePath())
                    .into(holder.imageView);

        }

        // position is the position at bind time, which the callback receives even if items move
        // later without a rebind.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(runPhotoImp != null){
                    runPhotoImp.itemClick(selectImageBean,position);
                }
            }
        });
    }

    public void setRunPhotoImp(RunPhotoImp runPhotoImp) {
        this.runPhotoImp = runPhotoImp;
    }

    @Override
    public int getItemCount() {
        return count;
    }

    public class MyHolder extends RecyclerView.ViewHolder{
        private ImageView imageView;
        public MyHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.show_feedback_image);
        }
    }

    /**
     * The caller must keep the count no larger than the list size, or onBindViewHolder's get
     * throws IndexOutOfBoundsException.
     */
    public void setCount(int count){
        this.count = count;
    }

    public interface RunPhotoImp{
        void itemClick(SelectImageBean selectImageBean,int position);
    }

}
