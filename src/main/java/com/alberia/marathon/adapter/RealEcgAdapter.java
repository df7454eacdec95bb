/*
 * Fills list rows with per-segment run statistics, where each row is a list of strings. getView
 * parses the pace, heart-rate and distance slots and shows zero heart-rate values as a dash. When
 * setJX(true) has been called, each row is labelled by its ordinal instead of its distance.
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
import com.alberia.marathon.utils.CommonDataUtil;
import com.alberia.marathon.utils.RunUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 实时心电数据展示
 */

public class RealEcgAdapter extends BaseAdapter {

    private Context context;
    private List<ArrayList<String>> datas;
    private boolean isJX;//是否是间歇

    public RealEcgAdapter(Context context, List<ArrayList<String>> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * The flag is read on each bind, so it must be set before the list draws, or
     * notifyDataSetChanged must follow.
     */
    public void setJX(boolean JX) {
        isJX = JX;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return datas == null ? 0 : datas.size();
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
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.v_real_item, null);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_lc);
            holder.tvPace = (TextView) convertView.findViewById(R.id.tv_ps);
            holder.tvHeart = (TextView) convertView.findViewById(R.id.tv_xl);
            holder.tvException = (TextView) convertView.findViewById(R.id.tv_yc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each row is a list of strings. Index 0 is meters, 1 is pace in seconds, 2 to 4 are the
        // highest, lowest and average heart rate. The abnormal beats are index 9 in a run's
        // ten-slot rows (5 holds the beat total there) and index 5 in an interval run's rows.
        final ArrayList<String> realEcgInfo = datas.get(position);
        try {
            // Rows with fewer than seven entries are skipped, so a recycled view keeps showing its
            // previous values.
            if (realEcgInfo.size() >= 7) {
                // 配速
                int secondSpace = CommonDataUtil.parseIntValue(realEcgInfo.get(1));
                String secondSpaceFormat = RunUtil.INSTANCE.secondTime(secondSpace);
                holder.tvPace.setText(secondSpaceFormat);
                String abnMax = getValueChange(realEcgInfo.get(2));
                String abnMin = getValueChange(realEcgInfo.get(3));
                // Max "172", min "0" and average "150" show as 172/-/150.
                String hrStatistics = abnMax + "/" + abnMin + "/" + getValueChange(realEcgInfo.get(4));
                holder.tvHeart.setText(hrStatistics);

                // A row longer than 9 reads slot 9 and any shorter row reads slot 5, so a
                // seven-slot row shows slot 5.
                holder.tvException.setText(realEcgInfo.get(realEcgInfo.size() > 9 ? 9 : 5));

                if (isJX) {
                    // position is zero-based, so the first row is labelled with 1.
                    holder.tvDistance.setText(String.format(context.getString(R.string.main_2_0_interval_training_run_v2), String.valueOf(position + 1)));
                } else {
                    float runMeter = CommonDataUtil.parseFloatValue(realEcgInfo.get(0));
                    // "4200" meters gives 4.2 km, which is passed to getFloatValue with 2.
                    float runKilometers = runMeter / 1000;
                    String distance = "" + CommonDataUtil.getFloatValue(runKilometers, 2);
                    holder.tvDistance.setText(distance);
                }

            }
        } catch (Exception e) {
            // Any parse or index failure is printed, and the row is returned with whatever was set
            // before the failure.
            e.printStackTrace();
        }
        return convertView;
    }

    public String getValueChange(String content) {
        // TextUtils.equals counts null as equal only to null, so a null content is returned
        // unchanged.
        if (TextUtils.equals(content, "0")) {
            return "-";
        } else {
            return content;
        }
    }

    class ViewHolder {
        TextView tvPace, tvHeart;
        TextView tvException;
        TextView tvDistance;
    }
}
