/*
 * Binds a list of comments to recycled ListView rows. Each row shows the commenter's name, avatar,
 * comment text, update time and up to three pictures parsed from a JSON string array. getView
 * reuses a row's child views through a ViewHolder kept as the row's tag. A tap on the delete view
 * is passed to the DelImp callback registered with setDelImp. The list is held by reference, so
 * getCount always reads its current size.
 */
package com.alberia.marathon.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.CommentEntity;
import com.alberia.marathon.utils.DateUtil;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ReportCommentAdapter extends BaseAdapter {
    private Context context;
    private List<CommentEntity> datas;
    /**
     * Stays null until setDelImp is called, and while it is null delete taps do nothing.
     */
    private DelImp delImp;

    public ReportCommentAdapter(List<CommentEntity> datas, Context context) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it changes whenever items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View rowView = convertView;
        // A fresh row is inflated and its child views are looked up once and stored as the tag, so
        // recycled rows skip findViewById.
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.v_comment_item, null);
            holder = new ViewHolder();
            holder.ivHead = rowView.findViewById(R.id.iv_head);
            holder.tvName = rowView.findViewById(R.id.tv_name);
            holder.tvDate = rowView.findViewById(R.id.tv_date);
            holder.tvComment = rowView.findViewById(R.id.tv_comment);
            holder.tvDel = rowView.findViewById(R.id.tv_del);
            holder.iv1 = rowView.findViewById(R.id.iv1);
            holder.iv2 = rowView.findViewById(R.id.iv2);
            holder.iv3 = rowView.findViewById(R.id.iv3);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // The entity is final so the click listener below captures this binding's comment; the
        // listener is replaced on every bind, so a recycled row deletes the comment it now shows.
        final CommentEntity entity = datas.get(position);
        holder.tvComment.setText(entity.comment);
        holder.tvName.setText(entity.touname);
        // When the avatar URL is null or empty, no load is started for the head view.
        if (!TextUtils.isEmpty(entity.toicon)) {
            Glide.with(context)
                    .load(entity.toicon)
                    .into(holder.ivHead);
        }
        // updatetime goes to DateUtil together with a full date-and-time pattern.
        holder.tvDate.setText(DateUtil.getFormatTime(entity.updatetime, "yyyy-MM-dd HH:mm:ss"));
        holder.tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delImp != null) {
                    delImp.delComment(entity);
                }
            }
        });
        //图片
        String pictures = entity.pictureurl;
        // Null, empty or the literal "[]" skip parsing; any other value is parsed as a JSON array
        // of strings.
        if (!TextUtils.isEmpty(pictures) && !TextUtils.equals("[]", pictures)) {
            Gson gson = new Gson();
            List<String> list = gson.fromJson(pictures, new TypeToken<List<String>>() {
            }.getType());
            if (list != null && list.size() > 0) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    // The index picks the slot: for ["a.jpg","b.jpg"] index 0 loads into iv1 and
                    // index 1 into iv2. Items after the third match no case and are not shown.
                    switch (i) {
                        case 0:
                            Glide.with(context)
                                    .load(list.get(i))
                                    .into(holder.iv1);
                            break;
                        case 1:
                            Glide.with(context)
                                    .load(list.get(i))
                                    .into(holder.iv2);
                            break;
                        case 2:
                            Glide.with(context)
                                    .load(list.get(i))
                                    .into(holder.iv3);
                            break;
                    }
                }
            }
        }
        return rowView;
    }

    class ViewHolder {
        ImageView ivHead;
        TextView tvName;
        TextView tvDate;
        TextView tvComment;
        TextView tvDel;
        ImageView iv1;
        ImageView iv2;
        ImageView iv3;
    }

    public void setDelImp(DelImp delImp) {
        this.delImp = delImp;
    }

    /**
     * Implemented by the screen that owns the list, which receives the comment whose delete view
     * was tapped.
     */
    public interface DelImp {
        void delComment(CommentEntity entity);
    }
}
