/*
 * Computes the bounds and label samples for a line chart: the min and max of split times (each
 * TimeDistance time passed through RunUtil.getSplitTime), of distances and of plain Int values,
 * plus the longest label text. Each function reads only the list it is given and keeps no state,
 * so calls can come in any order. Every min/max function returns 0 (or 0.0) for an empty list
 * instead of throwing.
 */
package com.alberia.marathon.view

import com.alberia.marathon.entity.TimeDistance
import com.alberia.marathon.utils.RunUtil

/**
 * 折线图画 时间点 适配器，
 */
object LinearChartTimeUtil {

    /**
     * 获取时间间隔最大的时间
     */
    fun getMaxTime(list: ArrayList<TimeDistance>): Int {
        // Stays 0 for an empty list; otherwise each entry's time is converted by
        // RunUtil.getSplitTime and the largest result is returned, e.g. converted values [300,
        // 420, 360] give 420.
        var maxTime = 0
        if (list.isNotEmpty()) {
            val times = list.indices
                .map { RunUtil.getSplitTime(list[it].time) }
            maxTime = if (times.maxOrNull() == null) {
                RunUtil.getSplitTime(list[0].time)
            } else {
                times.maxOrNull()!!
            }

        }
        return maxTime
    }

    /**
     * 获取时间间隔最小的时间
     */
    fun getMinTime(list: ArrayList<TimeDistance>): Int {
        // Same scheme as getMaxTime but keeps the smallest converted time; an empty list yields 0,
        // which a caller cannot tell apart from a real zero.
        var minTime = 0
        if (list.isNotEmpty()) {
            val times = list.indices
                .map { RunUtil.getSplitTime(list[it].time) }
            minTime = if (times.minOrNull() == null) {
                RunUtil.getSplitTime(list[0].time)
            } else {
                times.minOrNull()!!
            }

        }
        return minTime
    }

    /**
     * 获取Value最大的
     */
    fun getMaxValue(list: IntArray): Int {
        // Plain scan over the array: [5, 12, 8] gives 12, and an empty array gives 0.
        var maxValue = 0
        if (list.isNotEmpty()) {
            val values = list.indices
                .map { list[it] }
            maxValue = if (values.maxOrNull() == null) {
                list[0]
            } else {
                values.maxOrNull()!!
            }

        }
        return maxValue
    }

    /**
     * 获取Value最小的
     */
    fun getMinValue(list: IntArray): Int {
        var minValue = 0
        if (list.isNotEmpty()) {
            val values = list.indices
                .map { list[it] }
            minValue = if (values.minOrNull() == null) {
                list[0]
            } else {
                values.minOrNull()!!
            }

        }
        return minValue
    }


    /**
     * 获取Value最大的
     */
    fun getMaxValue(list: ArrayList<Int>): Int {
        // ArrayList overload of the IntArray version above, with the same results for the same
        // numbers.
        var maxValue = 0
        if (list.isNotEmpty()) {
            val values = list.indices
                .map { list[it] }
            maxValue = if (values.maxOrNull() == null) {
                list[0]
            } else {
                values.maxOrNull()!!
            }

        }
        return maxValue
    }

    /**
     * 获取Value最小的
     */
    fun getMinValue(list: ArrayList<Int>): Int {
        var minValue = 0
        if (list.isNotEmpty()) {
            val values = list.indices
                .map { list[it] }
            minValue = if (values.minOrNull() == null) {
                list[0]
            } else {
                values.minOrNull()!!
            }

        }
        return minValue
    }


    /**
     * 获取时间间隔最大的距离
     */
    fun getMaxDistance(list: ArrayList<TimeDistance>): Double {
        // Distances are compared as they are, with no split-time conversion; an empty list returns
        // 0.0.
        var maxDistance = 0.0
        if (list.isNotEmpty()) {
            val distances = list.indices
                .map { list[it].distance }
            maxDistance = if (distances.maxOrNull() == null) {
                list[0].distance
            } else {
                distances.maxOrNull()!!
            }
        }
        return maxDistance
    }

    /**
     * Picks the time string with the most characters; on a tie the first one seen stays, because
     * only a strictly longer length replaces it.
     */
    fun getMaxLengthTxtValue(list: ArrayList<TimeDistance>): String {
        var maxLengthTxtValue = ""
        var maxLength = 0
        for (i in list) {
            val txtLength = i.time.length
            if (txtLength > maxLength) {
                maxLength = txtLength
                maxLengthTxtValue = i.time
            }
        }

        // A "0" is always appended, so ["5:30", "12:05"] returns "12:050" and an empty list
        // returns "0".
        return maxLengthTxtValue + "0"
    }

    fun getMaxLengthTxtValue(list: IntArray): String {
        var maxLengthTxtValue = ""
        var maxLength = 0
        for (i in list) {
            // The length counts the minus sign, so -7 (two characters) beats 9; [7, 42, 13]
            // returns "420".
            val txtLength = i.toString().length
            if (txtLength > maxLength) {
                maxLength = txtLength
                maxLengthTxtValue = i.toString()
            }
        }

        return maxLengthTxtValue + "0"
    }

    /**
     * Same logic as the IntArray overload, but for an ArrayList and under its own name instead of
     * another overload.
     */
    fun getMaxLengthTxtValueArrayList(list: ArrayList<Int>): String {
        var maxLengthTxtValue = ""
        var maxLength = 0
        for (i in list) {
            val txtLength = i.toString().length
            if (txtLength > maxLength) {
                maxLength = txtLength
                maxLengthTxtValue = i.toString()
            }
        }

        return maxLengthTxtValue + "0"
    }


    /**
     * 获取时间间隔最小的距离
     */
    fun getMinDistance(list: ArrayList<TimeDistance>): Double {
        // The !! applies to the whole if-expression; at this point the list is non-empty, so
        // minOrNull has a value.
        var minDistance = 0.0
        if (list.size > 0) {
            val distances = list.indices
                .map { list[it].distance }
            minDistance = if (distances.minOrNull() == null) {
                list[0].distance
            } else {
                distances.minOrNull()
            }!!
        }
        return minDistance
    }
}
