/*
 * Binds each month entry to a list row: the month text is set, a marker view shows only for the
 * selected entry, and the text is black when the month has data, gray otherwise.
 */
package com.alberia.marathon.adapter

import android.view.View
import android.widget.TextView

import com.alberia.marathon.R
import com.alberia.marathon.entity.HistoryDateItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**月列表的适配器
 * */
class HistoryDateAdapter : BaseQuickAdapter<HistoryDateItem, BaseViewHolder>(R.layout.item_history_date_selected) {

    override fun convert(helper: BaseViewHolder?, item: HistoryDateItem?) {
        // A null holder or item leaves the row unbound.
        if (helper != null && item != null) {
            helper.setText(R.id.historyMonthTv, item.month)
            val hasDataTv = helper.getView<View>(R.id.historyHasDataTv)
            if (item.selected) {
                hasDataTv.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the marker's space, so selected and unselected
                // rows lay out alike.
                hasDataTv.visibility = View.INVISIBLE
            }
            val monthTv = helper.getView<TextView>(R.id.historyMonthTv)
            if (item.hasData) {
                monthTv.setTextColor(mContext.resources.getColor(R.color.default_text_color_black))
            } else {
                monthTv.setTextColor(mContext.resources.getColor(R.color.default_text_color_gray))
            }
        }
    }
}
