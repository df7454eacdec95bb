/*
 * Fills each row of the share list from the DataShareData at the same place in the list it is
 * given, and reuses row views through a ViewHolder kept in the view's tag. The last-sport line
 * goes through formatLastSportTime, and the avatar is loaded from the row's icon with a default
 * picture shown while it loads.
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
import com.alberia.marathon.entity.DataShareData;
import com.alberia.marathon.utils.DateUtil;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 我分享数据的人：头像、昵称、上次运动时间。
 * A row's id is its position: DataShareAct uses it as the index into its list.
 */
public class DataShareAdapter extends BaseAdapter {

    private final Context context;
    private final List<DataShareData> list;

    public DataShareAdapter(Context context, List<DataShareData> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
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
        ViewHolder holder;
        // A new row view is built only when the list has none to recycle; the holder caches the
        // child views so later binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_data_share, parent, false);
            holder = new ViewHolder();
            holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_share_head);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_share_name);
            holder.tvLastSport = (TextView) convertView.findViewById(R.id.tv_share_last_sport);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DataShareData data = list.get(position);
        holder.tvName.setText(data.userName);
        String lastSport = formatLastSportTime(data.lastSportTime);
        // When there is no run to show, the line is emptied rather than left alone, because a
        // recycled row would otherwise keep another user's text.
        holder.tvLastSport.setText(lastSport == null ? "" : String.format(context.getString(R.string.data_share_txt_11), lastSport));
        if (TextUtils.isEmpty(data.icon)) {
            // Clearing Glide first stops a load still running for the row's previous user from
            // later replacing the default avatar.
            Glide.clear(holder.ivHead);
            holder.ivHead.setImageResource(R.drawable.mrtx);
        } else {
            Glide.with(context).load(data.icon).placeholder(R.drawable.mrtx).into(holder.ivHead);
        }
        return convertView;
    }

    /**
     * lastSportTime is text: a millisecond timestamp is shown as a date (format_7), other text as
     * it is; empty or a timestamp of 0 or less means no run yet (null).
     */
    private String formatLastSportTime(String lastSportTime) {
        if (TextUtils.isEmpty(lastSportTime)) {
            return null;
        }
        // Worked cases: "0" parses to 0 and gives null, and "abc" is not all digits and comes back
        // unchanged. A digit string too long for a long fails to parse and is also returned
        // unchanged.
        if (TextUtils.isDigitsOnly(lastSportTime)) {
            try {
                long time = Long.parseLong(lastSportTime);
                return time > 0 ? DateUtil.getFormatTime(time, context.getString(R.string.format_7)) : null;
            } catch (NumberFormatException e) {
                return lastSportTime;
            }
        }
        return lastSportTime;
    }

    private static class ViewHolder {
        ImageView ivHead;
        TextView tvName;
        TextView tvLastSport;
    }
}
