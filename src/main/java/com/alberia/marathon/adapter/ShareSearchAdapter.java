/*
 * Shows user search results in a ListView, one recycled row per SearchEntity. Each row shows the
 * username, an id label, an avatar and an add control. Tapping the add control passes the row's
 * entity to the AddImp callback. The data list is held by reference and must not be null, because
 * getCount reads its size directly.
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
import com.alberia.marathon.entity.SearchEntity;
import com.bumptech.glide.Glide;

import java.util.List;

public class ShareSearchAdapter extends BaseAdapter {
    private Context context;
    private List<SearchEntity> datas;
    private AddImp addImp;

    public ShareSearchAdapter(Context context, List<SearchEntity> datas) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        // A fresh row has its child views looked up once and stored as the tag for reuse.
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(context).inflate(R.layout.item_person_search, null);
            holder.shareNickNameTv = rowView.findViewById(R.id.personNickNameTv);
            holder.shareUserIdTv = rowView.findViewById(R.id.personIdTv);
            holder.shareAvatarIv = rowView.findViewById(R.id.personAvatarIv);
            holder.searchAddCB = rowView.findViewById(R.id.searchAddCB);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        final SearchEntity searchEntity = datas.get(position);
        holder.shareNickNameTv.setText(searchEntity.username);
        // The numeric id is turned into a string and put into the me_id_label format, so id 1024
        // fills the placeholder with "1024".
        holder.shareUserIdTv.setText(String.format(context.getString(R.string.me_id_label), String.valueOf(searchEntity.id)));
        // An empty icon sets the default avatar drawable, so a recycled row does not keep the
        // previous user's picture.
        if (!TextUtils.isEmpty(searchEntity.icon)) {
            Glide.with(context)
                    .load(searchEntity.icon)
                    .into(holder.shareAvatarIv);
        } else {
            holder.shareAvatarIv.setImageResource(R.drawable.mrtx);
        }

        // The listener is replaced on every bind and captures the final entity, so a recycled row
        // adds the user it currently shows.
        holder.searchAddCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addImp != null) {
                    addImp.addClickListener(searchEntity);
                }
            }
        });
        return rowView;
    }

    class ViewHolder {
        TextView shareNickNameTv;
        TextView shareUserIdTv;
        ImageView shareAvatarIv;
        /**
         * A TextView that acts as the add button.
         */
        TextView searchAddCB;
    }

    public void setAddImp(AddImp addImp) {
        this.addImp = addImp;
    }

    /**
     * The screen implements this to receive the user whose add control was tapped.
     */
    public interface AddImp {
        void addClickListener(SearchEntity data);
    }
}
