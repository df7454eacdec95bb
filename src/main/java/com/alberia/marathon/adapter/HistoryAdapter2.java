/*
 * Feeds a ListView of exercise history in which each HistoryData entry is drawn either as a group
 * header or as a record row. getItemViewType picks the kind from whether groupTitle is non-empty.
 * getViewTypeCount reports two kinds, so the list only hands back a recycled view of the same
 * kind, and getView reuses the holder stored in that view's tag before filling it. For record rows
 * it turns the stored state, interval mode, heart-rate fields, distance in meters, timestamp,
 * duration in seconds and pace into display text through string resources and RunUtil helpers.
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
import com.alberia.marathon.entity.HistoryData;
import com.alberia.marathon.utils.CommonDataUtil;
import com.alberia.marathon.utils.RunUtil;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter2 extends BaseAdapter {

    /**
     * TYPE_TITLE and TYPE_CONTENT must stay within 0 to getViewTypeCount() - 1, because the list
     * uses the returned type as an index into its pool of recycled views.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_CONTENT = 1;
    private static final int TYPE_ITEM_COUNT = 2;
    private LayoutInflater mInflater;
    /**
     * Starts as an empty list, so a null passed to the constructor gives zero rows; a non-null
     * list is kept by reference, so later changes to it show after notifyDataSetChanged.
     */
    private List<HistoryData> mData = new ArrayList<>();
    private Context context;

    public HistoryAdapter2(Context context, List<HistoryData> list) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        if (list != null) {
            mData = list;
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_ITEM_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-empty groupTitle makes the entry a header, whatever its other fields hold; a
        // null or empty title makes it a record row.
        if (!TextUtils.isEmpty(mData.get(position).groupTitle)) {
            return TYPE_TITLE;
        } else {
            return TYPE_CONTENT;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_TITLE:
                // A fresh holder is built on every call, but it is replaced by the tagged one when
                // a header view is recycled.
                GroupHolder groupHolder = new GroupHolder();
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.item_group_history, null);
                    groupHolder.tvDate = (TextView) convertView.findViewById(R.id.tv_group_date);
                    convertView.setTag(groupHolder);
                } else {
                    groupHolder = (GroupHolder) convertView.getTag();
                }
                groupHolder.tvDate.setText(mData.get(position).groupTitle);
                break;
            case TYPE_CONTENT:
                ChildHolder viewHolder = null;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_child_history, null);
                    viewHolder = new ChildHolder();
                    viewHolder.sport_distance = (TextView) convertView.findViewById(R.id.sport_distance);
                    viewHolder.sport_date = (TextView) convertView.findViewById(R.id.sport_date);
                    viewHolder.sport_time = (TextView) convertView.findViewById(R.id.sport_time);
                    viewHolder.sport_speed = (TextView) convertView.findViewById(R.id.sport_speed);
                    viewHolder.sport_heart = (TextView) convertView.findViewById(R.id.sport_heart);
                    viewHolder.sport_state = (TextView) convertView.findViewById(R.id.sport_state);
                    viewHolder.sportStateIv = (ImageView) convertView.findViewById(R.id.sportStateIv);
                    viewHolder.sportCalorieTv = (TextView) convertView.findViewById(R.id.sportCalorieTv);
                    viewHolder.sportMode = (TextView) convertView.findViewById(R.id.sportMode);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ChildHolder) convertView.getTag();
                }
                final HistoryData data = mData.get(position);

                if (data != null) {
                    int AHR = data.AHR;
                    double distance = data.distance;
                    int time = data.time;
                    long timestamp = data.timestamp;
                    int showEc = data.showEc;
                    // State 1 shows event_clickRunning_2 and state 2 shows event_clickRunning_1,
                    // while 3 and 4 share event_clickRunning_3; any other value sets nothing, so a
                    // recycled row keeps the text it showed last.
                    switch (data.state) {
                        case 1:
                            viewHolder.sport_state.setText(context.getString(R.string.event_clickRunning_2));
                            break;
                        case 2:
                            viewHolder.sport_state.setText(context.getString(R.string.event_clickRunning_1));
                            break;
                        case 3:
                        case 4:
                            viewHolder.sport_state.setText(context.getString(R.string.event_clickRunning_3));
                            break;
                    }
                    // Mode 1 pairs its label with the calorie figure and mode 2 with the section
                    // count; any other value leaves both views as they were.
                    if (data.intervalState == 1) {
                        viewHolder.sportMode.setText(context.getString(R.string.main_2_0_run_txt_1));
                        viewHolder.sportCalorieTv.setText(String.format(context.getString(R.string.main_2_0_interval_record_v3), RunUtil.INSTANCE.formatNumber(data.calorie, 1)));
                    } else if (data.intervalState == 2) {
                        viewHolder.sportMode.setText(context.getString(R.string.main_2_0_run_txt_2));
                        viewHolder.sportCalorieTv.setText(String.format(context.getString(R.string.main_2_0_interval_record_v6), String.valueOf(data.section)));
                    }
                    switch (showEc) {
                        case 0:
                            viewHolder.sportStateIv.setImageResource(R.drawable.xinlv);
                            break;
                        case 1:
                            viewHolder.sportStateIv.setImageResource(R.drawable.xindian);
                            break;
                    }
                    String ahrStr = String.valueOf(AHR);
                    // Runs after the showEc switch so that an average heart rate of zero overrides
                    // its icon with the weibangding drawable and swaps the number for the
                    // null_value string.
                    if (AHR == 0) {
                        viewHolder.sportStateIv.setImageResource(R.drawable.weibangding);
                        ahrStr = context.getString(R.string.null_value);
                    }
                    viewHolder.sport_heart.setText(String.format(context.getString(R.string.main_2_0_interval_record_v4), ahrStr));

                    // distance is in meters: 42195 becomes 42.195 km, which is below 100 and so is
                    // formatted with precision 2; 100 up to under 1000 km uses precision 1, and
                    // 1000 km or more prints the raw float.
                    float tempDis = (float) (distance / 1000.0);
                    if (tempDis < 100f) {
                        viewHolder.sport_distance.setText(RunUtil.INSTANCE.formatNumber(tempDis, 2));
                    } else if (tempDis >= 100f && tempDis < 1000f) {
                        viewHolder.sport_distance.setText(RunUtil.INSTANCE.formatNumber(tempDis, 1));
                    } else {
                        viewHolder.sport_distance.setText(String.valueOf(tempDis));
                    }

                    // The timestamp is formatted with the pattern held in the format_6 string
                    // resource.
                    viewHolder.sport_date.setText(RunUtil.INSTANCE.getFormatTime(timestamp, context.getString(R.string.format_6)));

                    // format the duration in seconds as mm:ss
                    String secondFormatString = "";
                    // Under a minute the seconds are padded to two digits: 7 gives 00:07 and 42
                    // gives 00:42.
                    if (time < 60) {
                        if (time < 10) {
                            secondFormatString = "00:" + "0" + time;
                        } else {
                            secondFormatString = "00:" + time;
                        }
                    } else {
                        // time / 60 is integer division done before widening to float, so the
                        // fraction is dropped; 125 gives 2 minutes and 125 - 120 = 5 seconds,
                        // shown as 02:05.
                        float minuteFloat = time / 60;
                        float secondFloat = time - minuteFloat * 60;

                        String minuteStr = "";
                        String secondsStr = "";
                        String secondString = String.valueOf(secondFloat);

                        if (minuteFloat > 999) {
                            secondFloat = CommonDataUtil.parseIntValue(secondString.substring(0, 1));
                        }

                        // Minutes under 10 get a leading zero and larger counts print as they are,
                        // so 754 seconds gives 12:34.
                        if (minuteFloat < 10) {
                            minuteStr += ("0" + (int) minuteFloat + ":");
                        } else {
                            minuteStr += ("" + (int) minuteFloat + ":");
                        }
                        // Seconds are zero-padded only while the minute count stays under 1000.
                        if (secondFloat < 10 && minuteFloat < 1000) {
                            secondsStr = minuteStr + ("0" + (int) secondFloat);
                        } else {
                            secondsStr = minuteStr + ((int) secondFloat + "");
                        }
                        secondFormatString = secondsStr;
                    }
                    // The mm:ss text goes into the main_2_0_interval_record_v1 template, and
                    // data.AAE is turned into pace text by RunUtil.secondTime.
                    viewHolder.sport_time.setText(String.format(context.getString(R.string.main_2_0_interval_record_v1), secondFormatString));
                    viewHolder.sport_speed.setText(String.format(context.getString(R.string.main_2_0_interval_record_v2), RunUtil.INSTANCE.secondTime(data.AAE)));
                }
                break;
        }
        return convertView;
    }

    /**
     * Holds a record row's views so findViewById runs only when the row is first inflated.
     */
    private class ChildHolder {
        TextView sport_distance, sport_heart, sport_time, sport_speed, sport_date, sport_state, sportCalorieTv, tvDate, sportMode;
        ImageView sportStateIv;
    }

    /**
     * Holds the header's date view, stored in the header view's tag.
     */
    private class GroupHolder {
        TextView tvDate;
    }
}
