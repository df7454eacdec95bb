/*
 * Shows interval-training groups in a RecyclerView, one row per IntervalTrainingBean. Each row
 * sets three VerticalCylinder bars from the bean's speed, heart-rate and stride averages and
 * labels the row with its group number. There is a single view type. A null list gives zero items.
 */
package com.alberia.marathon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.IntervalTrainingBean;
import com.alberia.marathon.view.VerticalCylinder;

import java.util.List;

public class RunJXSportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<IntervalTrainingBean> list;

    public RunJXSportAdapter(Context context, List<IntervalTrainingBean> list) {
        this.context = context;
        this.list = list;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_interval_tendency, null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // The adapter position is stored as the row's tag, boxed as an Integer.
            viewHolder.itemView.setTag(Integer.valueOf(position));
            IntervalTrainingBean bean = list.get(position);
            // Logs each group's speed average under the "RunReportAct" tag.
            Log.w("RunReportAct", "配速问题，第 " + position + "组数据；" + bean.speedAV);
            viewHolder.speedBar.setValue(bean.speedAV);
            viewHolder.hrvBar.setValue(bean.hrvAV);
            viewHolder.strideBar.setValue(bean.strideAV);

            // The number is list.indexOf(bean) + 1, the index of the first element equal to the
            // bean, so the bean at position 2 normally shows 3.
            viewHolder.tvCount.setText(String.format(context.getString(R.string.main_2_0_interval_training_run_v2), String.valueOf(list.indexOf(bean) + 1)));
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows, so onBindViewHolder is never called with it.
        return list == null ? 0 : list.size();
    }

    /**
     * Looks up the three bars and the label once per inflated row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        VerticalCylinder speedBar;
        VerticalCylinder hrvBar;
        VerticalCylinder strideBar;
        TextView tvCount;

        public ItemViewHolder(View itemView) {
            super(itemView);
            speedBar = itemView.findViewById(R.id.tendencyVC1);
            hrvBar = itemView.findViewById(R.id.tendencyVC2);
            strideBar = itemView.findViewById(R.id.tendencyVC3);
            tvCount = itemView.findViewById(R.id.packetTv);
        }

    }
}
