/*
 * Shows a year label with back and forward buttons over a four-column grid of twelve month cells,
 * and reports the chosen year and month to one listener. The buttons move yearIndex and pass it to
 * DateUtil.getYear; setDate then shows the year and calls onYearChange. A month tap calls
 * onMonthChange and then marks that cell selected, while the host sets which months have data.
 */
package com.alberia.marathon.view

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.alberia.marathon.R
import com.alberia.marathon.adapter.HistoryDateAdapter
import com.alberia.marathon.entity.HistoryDateItem
import com.alberia.marathon.utils.DateUtil
import com.alberia.marathon.utils.LayoutManagerUtil
import java.util.Date

/**
 * 描述:选择历史记录时间
 */
class HistoryDateView : RelativeLayout {

    private val adapter = HistoryDateAdapter()

    private var yearIndex = 0       // 相对当前年份的偏移
    /**
     * Holds the formatted year. After a month tap or setDate, it holds the text with every 年
     * removed, which is the value listeners receive.
     */
    private lateinit var yearStr : String
    private var onHistoryDateChangeListenerImp : OnHistoryDateChangeListener? = null

    constructor(context: Context?) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    @SuppressLint("SetTextI18n")
    private fun init(context: Context?) {
        LayoutInflater.from(context).inflate(R.layout.view_history_date, this, true)
        findViewById<RecyclerView>(R.id.historyDateRV).layoutManager = LayoutManagerUtil.getGridLayoutManager(context, 4)
        findViewById<RecyclerView>(R.id.historyDateRV).adapter = adapter

        // 默认显示当前年份
        yearStr = DateUtil.getFormatTime(Date(), this.context.getString(R.string.format_2))
        findViewById<TextView>(R.id.historyDateTv).text = yearStr
        for (month in 1..12) {
            // Cells are created once, one per month with both flags false, so positions 0 to 11
            // stand for months 1 to 12.
            adapter.addData(HistoryDateItem("$month${this.context.getString(R.string.month)}", false, false))
        }

        // 向左滑动按钮监听
        findViewById<ImageView>(R.id.historyDateLeftIv).setOnClickListener{
            // There is no lower bound, so the back button can step back any number of years.
            yearIndex --
            setDate(DateUtil.getYear(yearIndex))
        }
        // 向右滑动按钮监听
        findViewById<ImageView>(R.id.historyDateRightIv).setOnClickListener{
            // Forward works only while the offset is negative; for example, -1 goes to 0. At 0 a
            // toast is shown instead, and no callback fires.
            if (yearIndex < 0) {
                yearIndex ++
                setDate(DateUtil.getYear(yearIndex))
            }
            else {
                Toast.makeText(context, R.string.no_data, Toast.LENGTH_SHORT).show()
            }
        }

        // 点击时间回调
        adapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as HistoryDateItem
            val monthStr = item.month      // 2月
            yearStr = yearStr.replace("年", "")
            // With the label 2月, the listener gets 2.
            val monthNum = monthStr.replace("月", "")
            onHistoryDateChangeListenerImp?.onMonthChange(yearStr, monthNum)

            notifyDataSetChangedMonth(position)
        }
    }

    /**
     * 更新有数据的月份
     * @param data 有数据的月份
     */
    fun notifyDataSetChanged(data : List<Boolean>) {
        // data is read by position and needs at least twelve entries, one per cell; a shorter list
        // makes data[i] throw.
        for (i in 0 until adapter.itemCount) {
            (adapter.getItem(i) as HistoryDateItem).hasData = data[i]
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * 刷新被选中的月份
     */
    fun notifyDataSetChangedMonth(position: Int) {
        // Exactly one cell ends up selected, and a position outside 0 to 11 clears them all.
        for (i in 0 until adapter.itemCount) {
            (adapter.getItem(i) as HistoryDateItem).selected = i == position
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * 更新实时年份
     */
    @SuppressLint("SetTextI18n")
    private fun setDate(date: Date) {
        yearStr = DateUtil.getFormatTime(date, context.getString(R.string.format_2))
        findViewById<TextView>(R.id.historyDateTv).text = yearStr
        // The label keeps the formatted text, but the stored and reported year has its 年 removed.
        yearStr = yearStr.replace("年", "")
        onHistoryDateChangeListenerImp?.onYearChange(yearStr)
    }

    fun setOnHistoryDateChangeListener(onHistoryDateChangeListener: OnHistoryDateChangeListener) {
        this.onHistoryDateChangeListenerImp = onHistoryDateChangeListener
    }


    interface OnHistoryDateChangeListener {

        fun onMonthChange(year: String, month: String)

        fun onYearChange(year: String)

    }
}
