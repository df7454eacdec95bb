/*
 * Shows the users who share data with the current user, one recycled ListView row per
 * ShareToMeEntity. Each row shows the user name, a last-sport-time line and an avatar, and the
 * adapter takes no callbacks. Everything after the name is bound inside a try block that prints
 * any exception. An error in formatting or image loading therefore leaves the row partly bound
 * instead of ending getView.
 */
package com.alberia.marathon.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.ShareToMeEntity;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.view.CircleImageView;
import com.bumptech.glide.Glide;

import java.util.List;

public class ShareToMeAdapter extends BaseAdapter {
    private Context context;
    private List<ShareToMeEntity> list;

    public ShareToMeAdapter(Context context, List<ShareToMeEntity> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // The list must not be null, because its size is read directly.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        View rowView = convertView;
        // A fresh row stores its looked-up child views as the tag, and recycled rows read them
        // back.
        if (rowView == null) {
            holder = new ItemViewHolder();
            rowView = LayoutInflater.from(context).inflate(R.layout.v_share_me_item, null);
            holder.tvName = rowView.findViewById(R.id.tv_nickname);
            holder.tvDate = rowView.findViewById(R.id.tv_date);
            holder.ivHead = rowView.findViewById(R.id.iv_head);
            rowView.setTag(holder);
        } else {
            holder = (ItemViewHolder) rowView.getTag();
        }

        ShareToMeEntity entity = list.get(position);
        // The name is set outside the try block, so it is shown even if the later steps throw.
        holder.tvName.setText(entity.userName);
        // 上次运动的时间
        try {
            long lastSportTime = entity.lastSportTime;
            // A time of 0 or less shows no date (a recycled row drops the one it showed).
            if (lastSportTime > 0) {
                // RunUtil formats the time with the format_7 pattern string, and the result fills
                // the data_share_txt_11 template.
                String formatTime = RunUtil.INSTANCE.getFormatTime(lastSportTime, context.getString(R.string.format_7));
                String sportTime = String.format(context.getString(R.string.data_share_txt_11), formatTime);
                holder.tvDate.setText(sportTime);
            } else {
                holder.tvDate.setText("");
            }
            if (!TextUtils.isEmpty(entity.icon)) {
                Glide.with(context)
                        .load(entity.icon)
                        .into(holder.ivHead);
            } else {
                // No picture: the default avatar, and no earlier row's load ends in this view.
                Glide.clear(holder.ivHead);
                holder.ivHead.setImageResource(R.drawable.mrtx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return rowView;
    }

    public class ItemViewHolder {
        public TextView tvName;
        public TextView tvDate;
        /**
         * The avatar view is a CircleImageView, and both the Glide load and the default drawable
         * go into it.
         */
        public CircleImageView ivHead;
    }
}
