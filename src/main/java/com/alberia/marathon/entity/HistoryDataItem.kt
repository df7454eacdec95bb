/*
 * Holds one day's history as lists of distance, pace, heart-rate and abnormal-event values, each
 * paired with a single average field, Int except the Float pace.
 */
package com.alberia.marathon.entity

import java.util.ArrayList
import java.util.Date

class HistoryDataItem {
    var everydayTotalDate: Date? = null
    var everydayTotalDistance: ArrayList<Double> = ArrayList()//距离
    var averageEverydayTotalDistance: Int = 0
    var everydayTotalSpeed: ArrayList<Double> = ArrayList()//配速
    var averageEverydayTotalSpeed: Float = 0F
    var everydayTotalAHR: ArrayList<Double> = ArrayList()//心率
    var averageEverydayTotalAHR: Int = 0
    var everydayTotalAbnormal: ArrayList<Double> = ArrayList()//异常情况
    var averageEverydayTotalAbnormal: Int = 0
}
