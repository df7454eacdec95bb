/*
 * Stateless helpers for a running app: they turn durations, paces and elapsed times into display
 * text, clean and shrink lists of speed, pace and heart-rate samples for charts and summaries, and
 * do small I/O jobs such as Base64-encoding a file, saving a bitmap as JPEG and loading an image
 * with Glide. Each function works only from its arguments and the Context it is given, so calls
 * can come in any order. Some helpers build on others: getSpeed hands a rounded seconds value to
 * secondTime, format uses the toSeconds-to-toYears chain, disposeChartData gives its averaging to
 * mergeData, and loadIntervalTrainingSpeed reads its values through loadIntervalTrainingSpeedList
 * and transitionValue.
 */
package com.alberia.marathon.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.ConnectivityManager
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Base64
import android.widget.ImageView

import com.amap.api.maps.model.LatLng
import com.alberia.marathon.R
import com.bumptech.glide.Glide

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray

object RunUtil {

    /**
     * One minute and one hour in milliseconds, public and mutable, unlike the private constants
     * below; locals named mm and hour inside formatMiss and format shadow them.
     */
    var mm: Long = 1000 * 60
    var hour: Long = 1000 * 60 * 60
    /**
     * Millisecond spans that format uses to choose the unit of a relative time.
     */
    private val ONE_MINUTE: Long = 1000 * 60
    private val ONE_HOUR = ONE_MINUTE * 60
    private val ONE_DAY = ONE_HOUR * 24
    private val ONE_WEEK = ONE_DAY * 7

    fun splitFilePath(path: String?): String? {
        //        资源路径/userid/时间戳-视频id.mp4
        if (!TextUtils.isEmpty(path) && path!!.contains("/")) {
            var url = path
            if (url!!.contains("http://")) {
                url = url.substring(7, url.length)
            }
            if (url.contains("https://")) {
                url = url.substring(8, url.length)
            }

            url = url.substring(url.indexOf("/") + 1, url.length)
            return url
        } else {
            return path
        }

    }

    /**
     * 检查当前网络是否可用
     *
     */
    fun isNetworkConnected(context: Context?): Boolean {
        // A null context makes the safe call yield null, and the cast to the non-null
        // ConnectivityManager type then throws instead of returning false.
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no network, and a connection that is still being
        // set up also counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    /**
     * Builds a new SimpleDateFormat on each call with Locale.CHINA and formats epoch milliseconds
     * in the device's default time zone.
     */
    fun getFormatTime(time: Long, formatStr: String): String {
        val sdf = SimpleDateFormat(formatStr, Locale.CHINA)
        return sdf.format(Date(time))
    }


    /**
     * Builds a pattern such as "%.2f" from z, so formatNumber(3.14159f, 2) gives "3.14"; the
     * decimal separator follows the device's default locale.
     */
    fun formatNumber(x: Float, z: Int): String {
        return String.format("%." + z + "f", x)
    }

    /**
     * Seconds to HH:MM:SS with each field padded to two digits; hours do not wrap at 24, e.g.
     * 90061 gives 25 h, 1 min, 1 s, so "25:01:01".
     */
    fun formatMiss(miss: Int): String {
        val hh = (miss / 3600)
        var hStr = hh.toString()
        if (hh <= 9) {
            hStr = "0" + hStr
        }
        val mm = miss % 3600 / 60
        var mStr = mm.toString()
        if (mm <= 9) {
            mStr = "0" + mStr
        }
        // miss % 3600 % 60 is the same as miss % 60, the seconds within the minute.
        val ss = miss % 3600 % 60
        var sStr = ss.toString()
        if (ss <= 9) {
            sStr = "0" + sStr
        }
        return "$hStr:$mStr:$sStr"
    }

    /**
     * Whole hours are dropped, so 3725 seconds keeps 125, which gives "02:05".
     */
    fun formatMissWithoutHours(miss: Int): String {
        val mm = miss % 3600 / 60
        var mStr = mm.toString()
        if (mm <= 9) {
            mStr = "0" + mStr
        }
        val ss = miss % 3600 % 60
        var sStr = ss.toString()
        if (ss <= 9) {
            sStr = "0" + sStr
        }
        return "$mStr:$sStr"
    }

    /**
     * Relative text for how long ago date was: the unit is picked from the elapsed milliseconds,
     * and each count is floored and raised to at least 1; a date in the future gives a negative
     * diff, takes the first branch and shows 1.
     */
    fun format(context: Context, date: Date): String {
        val minute = context.getString(R.string.time_label_1)
        val minutes = context.getString(R.string.time_label_2)
        val hour = context.getString(R.string.time_label_3)
        val day = context.getString(R.string.time_label_4)
        val month = context.getString(R.string.time_label_5)
        val year = context.getString(R.string.time_label_6)

        val diff = Date().time - date.time
        var r: Long = 0
        if (diff < ONE_MINUTE) {
            // This count is in seconds, e.g. 45000 ms gives 45, paired with time_label_1.
            r = toSeconds(diff)
            return (if (r <= 0) 1 else r).toString() + minute
        }
        if (diff < ONE_HOUR) {
            r = toMinutes(diff)
            return (if (r <= 0) 1 else r).toString() + minutes
        }
        if (diff < ONE_DAY) {
            r = toHours(diff)
            return (if (r <= 0) 1 else r).toString() + hour
        }
        // From one to two days a fixed label is shown; up to ONE_WEEK * 30 / 7 (30 days) days are
        // counted; up to ONE_WEEK * 4 * 12 (336 days) months are counted; beyond that, years. E.g.
        // 40 days gives toMonths 1, and 340 days gives toYears 0, which is raised to 1.
        return if (diff < 2 * ONE_DAY) {
            context.getString(R.string.time_label_7)
        } else if (diff < ONE_WEEK * 30 / 7) {
            r = toDays(diff)
            (if (r <= 0) 1 else r).toString() + day
        } else if (diff < ONE_WEEK * 4 * 12) {
            r = toMonths(diff)
            (if (r <= 0) 1 else r).toString() + month
        } else {
            r = toYears(diff)
            (if (r <= 0) 1 else r).toString() + year
        }
    }

    /**
     * Each converter divides the one before it with integer division, so truncation builds up
     * along the chain.
     */
    private fun toSeconds(date: Long): Long {
        return date / 1000L
    }

    private fun toMinutes(date: Long): Long {
        return toSeconds(date) / 60L
    }

    private fun toHours(date: Long): Long {
        return toMinutes(date) / 60L
    }

    private fun toDays(date: Long): Long {
        return toHours(date) / 24L
    }

    /**
     * A month here is a flat 30 days and a year is 12 such months, 360 days.
     */
    private fun toMonths(date: Long): Long {
        return toDays(date) / 30L
    }

    private fun toYears(date: Long): Long {
        return toMonths(date) / 12L
    }

    /**
     * 计算配速
     *
     * @param speed
     * @return
     */
    fun getSpeed(speed: Float): String {
        // 1000 divided by speed, rounded, then written as minutes and seconds, e.g. 2.5 gives 400,
        // so "6'40''"; non-positive speeds and results above 1800 seconds give the capped text.
        var f = speed
        if (f > 0) {
            f = 1000 / f
            if (f > 1800) {
                return "≥30'00''"
            }
            val mileageSecond = Math.round(f)
            return secondTime(mileageSecond)
        }
        return "≥30'00''"
    }

    /**
     * 计算配速
     *
     * @param speed
     * @return
     */
    fun getSpeedWithoutSign(speed: Float): String {
        // Same path as getSpeed, but the capped text has no ≥ sign and formatting goes through
        // secondTimeWithoutSign.
        var f = speed
        if (f > 0) {
            f = 1000 / f
            if (f > 1800) {
                return "30'00''"
            }
            val mileageSecond = Math.round(f)
            return secondTimeWithoutSign(mileageSecond)
        }
        return "30'00''"
    }

    fun getSpeed(speed: Double): String {
        var f = speed
        if (f > 0) {
            f = 1000 / f
            if (f > 1800) {
                return "≥30'00''"
            }
            // Math.round on a Double returns a Long, so it is narrowed to Int before secondTime.
            val mileageSecond = Math.round(f).toInt()
            return secondTime(mileageSecond)
        }
        return "≥30'00''"
    }

    /**
     * Formats seconds as m'ss''; seconds are zero-padded only while minutes are below 30, e.g. 65
     * gives "1'05''", 400 gives "6'40''", 1860 (31 minutes) gives the capped text, and zero or
     * negative input also keeps the capped text.
     */
    fun secondTime(second: Int): String {
        val m: Int
        val s: Int
        var tempSpeed = "≥30'00''"
        if (second > 0) {
            m = second / 60
            s = second % 60
            tempSpeed = if (s < 10 && m < 30) {
                "$m'0$s''"
            } else if (m > 30) {
                "≥30'00''"
            } else {
                "$m'$s''"
            }
        }
        return tempSpeed
    }

    /**
     * Same branches as secondTime, with a capped text that has no ≥ sign.
     */
    fun secondTimeWithoutSign(second: Int): String {
        val m: Int
        val s: Int
        var tempSpeed = "30'00''"
        if (second > 0) {
            m = second / 60
            s = second % 60
            tempSpeed = if (s < 10 && m < 30) {
                "$m'0$s''"
            } else if (m > 30) {
                "30'00''"
            } else {
                "$m'$s''"
            }
        }
        return tempSpeed
    }

    /**
     * Integer mean, e.g. [3, 4, 6] gives 13 / 3 = 4; a sum that is not positive returns 0, which
     * also covers the empty list before any division by zero.
     */
    fun calculateSpeed(list: List<Int>): Int {
        val speedTotal = list.sum()
        return if (speedTotal > 0) {
            speedTotal / list.size
        } else 0
    }

    /**
     * toInt truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
     */
    fun doubleListToInt(listDouble: List<Double>): ArrayList<Int> {
        val listInt = ArrayList<Int>()
        for (i in listDouble.indices) {
            listInt.add(listDouble[i].toInt())
        }
        return listInt
    }

    /**
     * 把数据处理成15个点
     *
     * @param aeListInt
     * @return
     */
    fun calculateSpeed(aeListInt: ArrayList<Int>): ArrayList<Int> {
        // An ArrayList argument resolves to this overload, the more specific one, while a plain
        // List goes to the averaging one above.
        val rsList = ArrayList<Int>()
        val totalSize = aeListInt.size
        // Fewer than 15 values cannot make 15 points, so they are returned as they are.
        if (totalSize < 15) return aeListInt
        // totalSize / 15 is already an integer, so segmentSize is the rounded-down quotient: 47
        // values give 3, and the loop makes 14 averages over indices 0 to 41.
        val segmentSize = Math.ceil((totalSize / 15).toDouble()).toInt()
        var speedTotal = 0
        var num = 0
        for (i in 1 until 15) {
            val s = i * segmentSize
            speedTotal = 0
            for (j in num until s) {
                speedTotal += aeListInt[j]
            }
            rsList.add(speedTotal / segmentSize)
            num = s
        }

        // The last bucket takes all the leftover values (42 to 46 in the 47 example, five values)
        // and is averaged over its own count, so the result always has 15 entries; that count is
        // at least segmentSize, so it is never zero.
        var end = totalSize - num
        speedTotal = 0
        for (i in num until totalSize) {
            speedTotal += aeListInt[i]
        }

        rsList.add(speedTotal / end)

        return rsList
    }

    /**
     * Integer mean that returns 0 whenever the sum is zero or negative, even for a non-empty list.
     */
    fun calculateAverageValue(list: List<Int>): Int {
        val itemTotal = list.sum()

        return if (itemTotal > 0) {
            itemTotal / list.size
        } else 0
    }

    /**
     * Double mean with the same guard; an empty list gives 0.0.
     */
    fun calculateAverageDoubleValue(list: List<Double>): Double {
        val itemTotal = list.sum()

        return if (itemTotal > 0) {
            itemTotal / list.size
        } else 0.0
    }

    /**
     * The total of all values, zeros and negatives included, is divided by the count of positive
     * values only, e.g. [0, 4, 8] gives 12 / 2 = 6.0.
     */
    fun calculateRealityAverageValue(list: List<Double>): Double {
        val realityListSize = list.filter {
            it > 0
        }.size
        val itemTotal = list.sum()

        return if (itemTotal > 0 && realityListSize > 0) {
            itemTotal / realityListSize
        } else 0.0
    }

    /**
     * The running maximum starts at 0, so an empty or all-negative list gives 0.
     */
    fun calculateMaxValue(list: List<Int>): Int {
        var max = 0
        if (list.isNotEmpty()) {
            for (i in list) {
                if (max < i) {
                    max = i
                }
            }
        }
        return max
    }

    fun calculateMaxDoubleValue(list: List<Double>): Double {
        var max = 0.0
        if (list.isNotEmpty()) {
            for (i in list) {
                if (max < i) {
                    max = i
                }
            }
        }
        return max
    }

    /**
     * Minimum that skips zeros, with 9999 as the starting sentinel: values of 9999 or more can
     * never be picked, negatives can, and a list with no qualifying value gives 0.
     */
    fun calculateMinValue(list: List<Int>): Int {
        var min = 9999
        if (list.isNotEmpty()) {
            for (i in list) {
                if (min > i && i != 0) {
                    min = i
                }
            }
        }

        return if (min == 9999) {
            0
        } else min
    }

    /**
     * The upper limit is three times the integer mean of the raw list. A 0 or -1 first removes the
     * kept value just before it if that value is positive, and is then kept itself. Values below
     * -1 or above the limit are skipped. E.g. [5, 6, 0, 7]: the limit is 4 * 3 = 12, and the
     * result is [5, 0, 7].
     */
    fun disposeData(list: ArrayList<Int>): ArrayList<Int> {

        val maxSpeed = calculateAverageValue(list) * 3
        //剔除为0的数据
        val rsList = ArrayList<Int>()
        for (it in list) {
            if (it == 0 || it == -1) {
                val lastIndex = rsList.size - 1
                if (lastIndex >= 0 && rsList[lastIndex] > 0) {
                    rsList.removeAt(lastIndex)
                }
            }

            if (-1 > it || maxSpeed < it) {
                continue
            }

            rsList.add(it)

        }

        return rsList
    }

    /**
     * 获取文件path将文件转字符串
     *
     * @param file
     *
     * @return 文件内容的Base64字符串
     */
    fun fileToBase64(file: File): String? {
        // Stays null when the file does not exist or reading throws an IOException.
        var base64: String? = null
        var `in`: InputStream? = null
        if (file.exists()) {
            try {
                `in` = FileInputStream(file)
                // available() sizes the buffer and one read fills it; length is the count read.
                // Base64.DEFAULT wraps its output with line breaks.
                val bytes = ByteArray(`in`.available())
                val length = `in`.read(bytes)
                base64 = Base64.encodeToString(bytes, 0, length, Base64.DEFAULT)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Runs on both the success and the failure path; an error while closing is only
                // logged.
                try {
                    `in`?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        return base64
    }

    /**
     * 计算平均心率
     *
     * @param heartRateDates
     * @return
     */
    fun calculateAverageHeart(heartRateDates: List<Int>): Int {
        // Integer mean that counts zero readings; an empty list gives 0.
        val heartRateTotalCount = heartRateDates.sum()
        val heartRateCount = heartRateDates.size
        var averageHeart = 0
        if (heartRateCount > 0) {
            averageHeart = heartRateTotalCount / heartRateCount
        }
        return averageHeart
    }

    /**
     * The same integer mean for an IntArray.
     */
    fun calculateAverageHeart(heartRateDates: IntArray): Int {
        val heartRateTotalCount = heartRateDates.sum()
        val heartRateCount = heartRateDates.size
        return if (heartRateCount > 0) {
            heartRateTotalCount / heartRateCount
        } else {
            0
        }
    }

    /**
     * Returns [max, min]; the minimum skips zeros and uses 999 as a sentinel that becomes 0, and
     * the maximum starts at 0, e.g. [0, 120, 95] gives [120, 95].
     */
    fun calculateHeart(heartRateDates: List<Int>): IntArray {
        var maxHeart = 0
        var minHeart = 999
        if (heartRateDates.isNotEmpty()) {
            for (i in heartRateDates) {
                if (i > maxHeart) {
                    maxHeart = i
                }
                if (i != 0 && i < minHeart) {
                    minHeart = i
                }
            }
        }
        return intArrayOf(maxHeart, if (minHeart == 999) 0 else minHeart)
    }

    /**
     * Integer mean of the stride samples, 0 when the list is empty.
     */
    fun calculateAverageStride(strideDates: List<Int>): Int {
        val strideDateTotalCount = strideDates.sum()
        val stridreDateCount = strideDates.size
        var averageStride = 0
        if (stridreDateCount > 0) {
            averageStride = strideDateTotalCount / stridreDateCount
        }
        return averageStride
    }

    /**
     * 运动时长
     *
     * @param time
     * @return 01:25
     */
    fun getSportsTime(time: Long): String {

        // Milliseconds are cut to whole seconds and the fields are not padded: 65000 gives "1:5"
        // and 3725000 gives "1:2:5". Under one second the raw milliseconds are printed, e.g. 500
        // gives "00:500". One day or more, or a negative time, gives "00:00".
        val SECOND = time / 1000
        val MINUTE: Long = 60
        val HOUR: Long = MINUTE * MINUTE
        val DATE: Long = HOUR * 24
        if (SECOND == 0L) {
            return "00:$time"
        } else if (1 <= SECOND && 59 >= SECOND) {
            return "00:$SECOND"
        } else if (MINUTE <= SECOND && SECOND <= HOUR - 1) {

            val min = SECOND / MINUTE
            val sec = SECOND - MINUTE * min
            return "$min:$sec"

        } else if (HOUR <= SECOND && SECOND <= DATE - 1) {
            val h = SECOND / HOUR
            val min = (SECOND - h * HOUR) / MINUTE
            val sec = (SECOND - h * HOUR) - 60 * min
            return "$h:$min:$sec"
        }

        return "00:00"

    }

    /**
     * 计算运动时长
     *
     * @param staytime 单位：毫秒
     * @return 单位：分钟
     */
    fun calculateTime(staytime: Long): Float {
        // Whole minutes, plus 0.5 when more than 30 seconds are left over: 155000 ms gives 2.5,
        // 150000 ms gives 2.0, and 45000 ms gives 0.5.
        val staySecond = staytime / 1000
        var time = 0f

        if (staySecond >= 60) {
            time = (staySecond / 60).toFloat()
        }
        val remainder = (staySecond % 60).toInt()

        if (remainder > 30) {

            //大于30秒的，时间+0.5分钟
            time += 0.5f
        }
        return time
    }

    fun filtrationZero(list: List<Int>): List<Int> {
        //过滤0
        val rsList = ArrayList<Int>()
        // Keeps only values above zero, so negatives are dropped along with zeros.
        for (num in list) {
            if (num > 0) {
                rsList.add(num)
            }
        }
        return rsList
    }

    fun filtrationMinus(list: List<Int>): ArrayList<Int> {
        //过滤负数
        val rsList = ArrayList<Int>()
        // Keeps zero and positive values and drops only negatives.
        for (num in list) {
            if (num >= 0) {
                rsList.add(num)
            }
        }

        return rsList
    }

    //过滤有问题的心率数据
    fun filtrationHeartRateDate(list: List<Int>, averageHeart: Int): List<Int> {
        // interHeartRate is the last accepted value, or the current raw value when nothing is
        // accepted yet; the first element is never added. A step of at most 40 from that reference
        // adds the new value. A larger jump either adds the reference again, when the new value is
        // closer to averageHeart, or removes the last accepted value. E.g. [100, 102, 105] gives
        // [102, 105].
        val lessThanHu = ArrayList<Int>()
        var interHeartRate = 0
        for (itemHeartRate in list) {
            if (interHeartRate != 0) {
                if (Math.abs(itemHeartRate - interHeartRate) > 40) {
                    if (Math.abs(itemHeartRate - averageHeart) < Math.abs(interHeartRate - averageHeart)) {
                        lessThanHu.add(interHeartRate)
                    } else {
                        if (lessThanHu.isNotEmpty()) {
                            lessThanHu.removeAt(lessThanHu.size - 1)
                        }

                    }
                } else {
                    lessThanHu.add(itemHeartRate)
                }
            }
            if (lessThanHu.isNotEmpty()) {
                interHeartRate = lessThanHu[lessThanHu.size - 1]
            } else {
                interHeartRate = itemHeartRate
            }
        }
        return lessThanHu
    }

    /**
     * Returns true when no element is positive, an empty list included.
     */
    fun checkEcgData(list: ArrayList<Int>): Boolean {
        for (heartData in list) {
            if (heartData > 0) {
                return false
            }
        }

        return true
    }

    /**
     * Lists longer than 30 are cut to exactly 30 points. For 100 values: residue 10 and group size
     * 4 give 10 points over the first 40 values, then group size 3 gives 20 points over the other
     * 60. For 90 values, groups of 3 give 30 points. Lists of 30 or fewer are copied without
     * clamping.
     */
    fun disposeChartData(list: ArrayList<Int>): ArrayList<Int> {
        val count = list.size
        val rsList = ArrayList<Int>()
        if (count > 30) {
            val residue = count % 30
            var average = count / 30
            var endIndex = 30

            average++

            if (residue > 0) {
                endIndex = residue * average
            } else if (residue == 0) {
                endIndex = count
                average--
            }

            rsList.addAll(mergeData(0, endIndex, list, average))

            if (residue > 0) {
                average--
                rsList.addAll(mergeData(endIndex, count, list, average))
            }

        } else {
            rsList.addAll(list)
        }

        return rsList
    }

    fun disposeReversionChartData(list: ArrayList<Int>): ArrayList<Int> {
        val rsList = ArrayList<Int>()

        for (item in list) {
            // Mirrors each value against 1800, e.g. 300 becomes 1500.
            rsList.add(1800 - item)
        }

        return rsList
    }

    //将一组数据按照以一个段距，取平均值，返回平均后的一组数据
    private fun mergeData(start: Int, end: Int, itemSet: List<Int>, average: Int): ArrayList<Int> {
        // Walks from start to end in steps of average and puts the integer mean of each group,
        // clamped to 0..1800, into the result. A group cut short by the end of the list is still
        // divided by the full group size. average must be positive; disposeChartData always passes
        // at least 1.
        val rsList = ArrayList<Int>()

        var i = start
        while (i < end) {
            val endIndex = i + average
            var tempTotal = 0
            for (j in i until endIndex) {
                if (j < itemSet.size) {
                    tempTotal += itemSet[j]
                }
            }
            var speed = tempTotal / average
            if (speed < 0) {
                speed = 0
            }
            if (speed > 1800) {
                speed = 1800
            }
            rsList.add(speed)
            i = endIndex
        }
        return rsList
    }

    fun getFontHeight(paint: Paint): Float {
        // Paint.ascent() is negative and descent() is positive, so the sum is usually negative
        // rather than the full line height.
        return paint.ascent() + paint.descent()

    }

    fun ToCH(context: Context, intInput: Int): String {
        // Builds a number of up to five digits from the num_label strings, working from the
        // highest place down and recursing on the remainder; six or more digits match no branch
        // and give an empty string.
        var si = intInput.toString()
        var sd = ""
        if (si.length == 1)// 个
        {
            sd += GetCH(context, intInput)
            return sd
        } else if (si.length == 2)// 十
        {
            // For 10 to 19 the leading digit is left out and only num_label_10 is written before
            // the units.
            if (si.substring(0, 1)== "1") {
                sd += context.getString(R.string.num_label_10)
            } else {
                sd += GetCH(context, intInput / 10) + context.getString(R.string.num_label_10)
            }
            sd += ToCH(context, intInput % 10)
        } else if (si.length == 3)// 百
        {
            sd += GetCH(context, intInput / 100) + context.getString(R.string.num_label_11)
            si = (intInput % 100).toString()
            // A remainder shorter than the place below means a zero digit follows, so num_label_14
            // is inserted, e.g. 105 gets it before the 5; for 100 it is appended and the recursion
            // on 0 adds nothing.
            if (si.length < 2)
                sd += context.getString(R.string.num_label_14)
            sd += ToCH(context, intInput % 100)
        } else if (si.length == 4)// 千
        {
            sd += GetCH(context, intInput / 1000) + context.getString(R.string.num_label_12)
            si = (intInput % 1000).toString()
            if (si.length < 3)
                sd += context.getString(R.string.num_label_14)
            sd += ToCH(context, intInput % 1000)
        } else if (si.length == 5)// 万
        {
            sd += GetCH(context, intInput / 10000) + context.getString(R.string.num_label_13)
            si = (intInput % 10000).toString()
            if (si.length < 4)
                sd += context.getString(R.string.num_label_14)
            sd += ToCH(context, intInput % 10000)
        }
        return sd
    }

    private fun GetCH(context: Context, input: Int): String {
        // Only digits 1 to 9 have labels; 0 and any other value give an empty string.
        var s = ""
        when (input) {
            1 -> s = context.getString(R.string.num_label_1)
            2 -> s = context.getString(R.string.num_label_2)
            3 -> s = context.getString(R.string.num_label_3)
            4 -> s = context.getString(R.string.num_label_4)
            5 -> s = context.getString(R.string.num_label_5)
            6 -> s = context.getString(R.string.num_label_6)
            7 -> s = context.getString(R.string.num_label_7)
            8 -> s = context.getString(R.string.num_label_8)
            9 -> s = context.getString(R.string.num_label_9)
        }
        return s
    }

    fun filtration(list: List<LatLng>): List<LatLng> {
        val rsList = ArrayList<LatLng>()
        for (latLng in list) {
            // Drops any point whose latitude or longitude is exactly 0.0.
            if (latLng.longitude != 0.0 && latLng.latitude != 0.0) {
                rsList.add(latLng)
            }
        }
        return rsList
    }

    /**
     * 获取数组最大值
     *
     * @param list
     *
     * @return
     */
    fun getMaxValue(list: ArrayList<Int>): Int {
        // Copies the list and takes its maximum; a non-empty list never gives null, so the list[0]
        // fallback is not reached. Unlike calculateMaxValue, negative maxima are returned, and an
        // empty list gives 0.
        return if (list.isNotEmpty()) {
            val values = ArrayList<Int>()
            for (i in list.indices) {
                values.add(list[i])
            }
            val maxValue = values.maxOrNull()
            return maxValue ?: list[0]
        } else {
            0
        }
    }

    fun getSplitTime2(time: Int): String {
        // Below 60 seconds the minutes are written as "00" and the seconds are not padded (45
        // gives "00'45''", 5 gives "00'5''"); otherwise 125 gives "2'05''"; input that is not
        // positive gives "0'00''".
        var splitTimeStr = "0'00''"
        if (time > 0) {
            if (time < 60) {

                val sbCalorie = StringBuilder()
                sbCalorie.append("00").append("'")
                val str = time.toString()
                sbCalorie.append(str).append("''")
                splitTimeStr = sbCalorie.toString()

            } else {
                val min = time / 60
                val sec = time - min * 60
                val sbCalorie = StringBuilder()
                sbCalorie.append(min).append("'")
                if (sec < 10) {
                    sbCalorie.append("0")
                }
                sbCalorie.append(sec.toString()).append("''")
                splitTimeStr = sbCalorie.toString()
            }
        }
        return splitTimeStr
    }

    fun getSplitTimeDouble(time: Double): String {
        // Input that is not positive gives an empty string; fractional seconds are truncated, so
        // 125.7 gives "2'05''" and 45.9 gives "0'45''".
        var splitTimeStr = ""
        if (time > 0) {
            if (time < 60) {

                splitTimeStr = "0'" + time.toInt() + "''"

            } else {
                val min = (time / 60).toInt()
                val sec = time - min * 60
                val sbCalorie = StringBuilder()
                sbCalorie.append(min).append("'")
                if (sec < 10) {
                    sbCalorie.append("0")
                }
                sbCalorie.append(sec.toInt().toString()).append("''")
                splitTimeStr = sbCalorie.toString()
            }
        }
        return splitTimeStr
    }

    fun getSplitTime(time: Int): String {
        // Gives the same text as getSplitTime2 for every input.
        var splitTimeStr = "0'00''"
        if (time > 0) {
            if (time < 60) {

                val sbCalorie = StringBuilder()
                sbCalorie.append("00").append("'")
                val str = time.toString()
                sbCalorie.append(str).append("''")
                splitTimeStr = sbCalorie.toString()

            } else {
                val min = time / 60
                val sec = time - min * 60
                val sbCalorie = StringBuilder()
                sbCalorie.append(min).append("'")
                if (sec < 10) {
                    sbCalorie.append("0")
                }
                sbCalorie.append(sec.toString()).append("''")
                splitTimeStr = sbCalorie.toString()
            }
        }
        return splitTimeStr
    }

    fun getSplitTime(time: String): Int {
        var result = 0
        // Reads the minutes before the first ' and the seconds between it and the first '', e.g.
        // "2'05''" gives 125; text without the quote marks gives 0, and parts that are not numbers
        // throw NumberFormatException.
        if (time.contains("'") && time.contains("''")) {
            val min = time.substring(0, time.indexOf("'"))
            val sec = time.substring(time.indexOf("'") + 1, time.indexOf("''"))
            result += min.toInt() * 60
            result += sec.toInt()
        }
        return result
    }

    fun calculateHeartRateRecovery(context: Context, heartList: ArrayList<Int>): String {
        val heartRateRecovery: String
        // With 16 to 30 samples the drop from index 0 to index 15 is checked against 12; with 31
        // or more, the drop to index 30 is checked against 22 and 60. E.g. 170 falling to 140 (30)
        // gives hrv_value_3. Fewer than 16 samples give an empty string.
        heartRateRecovery = if (15 < heartList.size && 31 > heartList.size) {

            val start = heartList[0]
            val end = heartList[15]
            val dValue = start - end

            if (dValue < 12) {
                context.getString(R.string.hrv_value_1)
            } else {
                ""
            }

        } else if (heartList.size >= 31) {
            val start = heartList[0]
            val end = heartList[30]
            val dValue = start - end

            if (dValue < 22) {
                context.getString(R.string.hrv_value_1)
            } else if (dValue > 60) {
                context.getString(R.string.hrv_value_2)

            } else {
                context.getString(R.string.hrv_value_3)
            }


        } else {
            ""
        }

        return heartRateRecovery
    }

    fun displayImage(context: Context, path: String?, imageView: ImageView) {
        // A null or empty path shows the default_image drawable instead of starting a Glide load.
        if (!TextUtils.isEmpty(path)) {
            Glide.with(context).load(path).into(imageView)
        } else {
            imageView.setImageResource(R.drawable.default_image)
        }
    }

    /**
     * Integer mean, 0 when the sum is not positive.
     */
    fun calculateAverageSpeed(list: List<Int>): Int {
        val speedTotal = list.sum()
        return if (speedTotal > 0) {
            speedTotal / list.size
        } else 0
    }

    fun getColor(context: Context, @ColorRes colorId: Int): Int {
        // ContextCompat gives one call for color lookup across API levels.
        return ContextCompat.getColor(context, colorId)
    }

    /**
     * An Int is returned as it is and a String is parsed, throwing NumberFormatException if it is
     * not a number; any other type, such as a Double or Long read from JSON, gives defValue.
     */
    fun transitionValue(value: Any, defValue: Int): Int {
        var finalXValue = defValue
        if (value is Int) {
            finalXValue = value
        } else if (value is String) {
            finalXValue = value.toInt()
        }

        return finalXValue
    }

    /**
     * 计算间歇跑速度信息
     *
     * @param intervalTendencyArrStr
     * @return
     */
    fun loadIntervalTrainingSpeed(intervalTendencyArrStr: String): Int {

        // Integer mean of the first item of each inner array, e.g. "[[300],[330]]" gives 315; an
        // empty list gives 0, and a total that is not positive is returned as it is.
        val speedList = loadIntervalTrainingSpeedList(intervalTendencyArrStr)
        var totalSpeed = 0
        for (speed in speedList) {
            totalSpeed += speed
        }
        return if (totalSpeed > 0) {
            totalSpeed / speedList.size
        } else totalSpeed
    }

    /**
     * Each element must be an array whose first item is an Int or the text of one (RunJXAct writes
     * text). The first mismatch stops the loop
     * and keeps what was read so far. Malformed JSON throws from the constructor, which is outside
     * the try.
     */
    private fun loadIntervalTrainingSpeedList(intervalTendencyArrStr: String): ArrayList<Int> {
        val speedList = ArrayList<Int>()

        if (!TextUtils.isEmpty(intervalTendencyArrStr)) {

            val intervalTendencyArr = JSONArray(intervalTendencyArrStr)

            val length = intervalTendencyArr.length()

            try {
                for (i in 0 until length) {

                    // A non-array element makes this cast throw ClassCastException, which the
                    // surrounding try catches.
                    val localItem = intervalTendencyArr.get(i) as JSONArray
                    val currentSpeed = transitionValue(localItem.get(0), 0)

                    speedList.add(currentSpeed)

                }


            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return speedList
    }

    fun loadHrvReport(context: Context, sex: Int, age: Int, abnormal: Float): String {
        // 0.74 and 2.12 are the defaults, kept for sex 1 aged 31 to 40 and for ages below 0. Above
        // highL gives more_label_5, strictly between the bounds gives more_label_6, exactly lowTH
        // gives more_label_7, and below lowTH gives more_label_8. A value exactly at highL matches
        // no case and gives an empty string. E.g. a sex other than 1, aged 25, with 0.5 gives
        // more_label_6.
        var lowTH = 0.74f
        var highL = 2.12f
        if (sex == 1) {
            if (age in 0..30) {
                lowTH = 1.0f
                highL = 3.7f
            } else if (age in 41..9999) {
                lowTH = 1.25f
                highL = 5.29f
            }
        } else {
            if (age in 0..30) {
                lowTH = 0.35f
                highL = 0.65f
            } else if (age in 31..40) {
                lowTH = 1.33f
                highL = 3.29f
            } else if (age in 41..9999) {
                lowTH = 1.06f
                highL = 1.85f
            }
        }

        val lowContent = context.getString(R.string.more_label_5)
        val lowTHContent = context.getString(R.string.more_label_6)
        val lowLContent = context.getString(R.string.more_label_7)
        val nomalContent = context.getString(R.string.more_label_8)

        when {
            abnormal > highL -> {
                return lowContent
            }
            abnormal > lowTH && abnormal < highL -> {
                return lowTHContent
            }
            abnormal == lowTH -> {
                return lowLContent
            }
            abnormal < lowTH -> return nomalContent
        }


        return ""

    }

    fun saveBitmapToSDCard(bitmap: Bitmap, imagePath: String?): Boolean {
        // An empty or null path returns false before any file is opened.
        if (TextUtils.isEmpty(imagePath)) {
            return false
        }
        try {
            // Creates or overwrites the file at the path and writes a JPEG at quality 100; any
            // exception is logged and returns false.
            val fileOutputStream = FileOutputStream(imagePath!!)
            //参数一为压缩格式，参数二为图片质量，参数三为输出流
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            fileOutputStream.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

}
