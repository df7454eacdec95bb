/*
 * Shows a single-choice list in a RecyclerView, one row per SelectEntity. A row's check icon is
 * visible only when the entity's value equals the stored select string, and the divider is hidden
 * on the last row. Row taps are passed to the SelectImp callback. setSelect only stores the value,
 * so rows change only after they are bound again, for example after the caller notifies the
 * adapter.
 */
package com.alberia.marathon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.SelectEntity;

import java.util.List;

public class SelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<SelectEntity> list;
    /**
     * Compared with each entity's value on bind, and it may be null.
     */
    private String select;
    private SelectImp selectImp;

    public void setSelect(String select) {
        this.select = select;
    }


    public SelectAdapter(Context context, List<SelectEntity> list) {
        this.context = context;
        this.list = list;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.v_select_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // There is a single view type, so this check always holds for holders this adapter
        // creates.
        if (holder instanceof ItemViewHolder) {
            final SelectEntity itemEntity = list.get(position);
            // The listener is set again on every bind, so a recycled row reports the entity it now
            // shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectImp != null) {
                        selectImp.itemClick(itemEntity);
                    }
                }
            });
            // TextUtils.equals is null-safe, so a null select marks the rows whose value is also
            // null.
            if (TextUtils.equals(select, itemEntity.value)) {
                ((ItemViewHolder) holder).ivSelect.setVisibility(View.VISIBLE);
            } else {
                ((ItemViewHolder) holder).ivSelect.setVisibility(View.GONE);
            }
            ((ItemViewHolder) holder).tvName.setText(itemEntity.name);

            ((ItemViewHolder) holder).line.setVisibility((position == list.size() - 1) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows.
        return list == null ? 0 : list.size();
    }

    public void setSelectImp(SelectImp selectImp) {
        this.selectImp = selectImp;
    }

    public interface SelectImp {
        void itemClick(SelectEntity entity);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        View ivSelect;
        View line;

        public ItemViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_name);
            ivSelect = view.findViewById(R.id.iv_icon);
            line = view.findViewById(R.id.line);
        }
    }
}
