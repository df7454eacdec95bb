package com.alberia.marathon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.HistoryData;
import com.alberia.marathon.utils.DateUtil;

import java.util.List;

/**
 * 运动对比列表：日期、距离、时长、平均心率。
 * The list keeps the server's order while the chart draws the same runs oldest first, so a row's
 * id is its run's place in that chart order (ComparisonAct passes it as the chart line index).
 */
public class ComparisonAdapter extends BaseAdapter {

    private final Context context;
    private final List<HistoryData> list;

    public ComparisonAdapter(Context context, List<HistoryData> list) {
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

    /**
     * The run's index once the list is sorted by timestamp (a stable sort, as Collections.sort):
     * the runs older than it, plus the equally old ones above it.
     */
    @Override
    public long getItemId(int position) {
        HistoryData item = list.get(position);
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            int order = list.get(i).compareTo(item);
            if (order < 0 || (order == 0 && i < position)) {
                index++;
            }
        }
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_comparison, parent, false);
            holder = new ViewHolder();
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_comparison_date);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_comparison_distance);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_comparison_time);
            holder.tvHr = (TextView) convertView.findViewById(R.id.tv_comparison_hr);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HistoryData data = list.get(position);
        holder.tvDate.setText(DateUtil.timeFormartYMDHHmm(data.timestamp));
        holder.tvDistance.setText(String.format(context.getString(R.string.comparison_distance), data.distance / 1000));
        holder.tvTime.setText(DateUtil.secToTime(data.time));
        // 0 means no heart rate was recorded (no band)
        holder.tvHr.setText(data.AHR > 0 ? String.format(context.getString(R.string.comparison_hr), data.AHR) : "--");
        return convertView;
    }

    private static class ViewHolder {
        TextView tvDate;
        TextView tvDistance;
        TextView tvTime;
        TextView tvHr;
    }
}
