/*
 * Smooths a stream of heart-rate readings by buffering up to four of them in first through fourth
 * and choosing which reading to show. Each call to filtrationHeartRate fills the next empty slot.
 * It then sends the chosen value both to the optional TextView and to the listener through
 * setFiltrationTextView. Once four readings are held, it returns three of them, and initABCD
 * carries the fourth over as the new first. After the first four readings, the cycle therefore
 * repeats every three calls. A difference passes when it lies in [-15, 40).
 */
package com.alberia.marathon.utils

import android.widget.TextView

class HeartRateUtil {

    private var heartRateListener: OnFiltrationHeartRateListener? = null

    /**
     * -1 marks an empty slot, so a reading of -1 is stored yet still looks empty, and the next
     * call overwrites it.
     */
    private val nonValue = -1 //默认值
    private var first = nonValue
    private var second = nonValue
    private var third = nonValue
    private var fourth = nonValue
    private val upperLimit = 40  //上限
    private val lowerLimit = 15  //下限

    /**
     * 依次存入ABCD四个心率。收到第四个心率后，分别比较C、D与A的差值：任一在范围内则显示C并返回BCD，
     * 否则显示D并返回ACD，之后以D作为新的A。不足四个心率时只做简单筛选，返回空数组。
     */
    fun filtrationHeartRate(heartRate: Int, textView: TextView?): IntArray {

        if (first == nonValue) {
            first = heartRate
        } else if (second == nonValue) {
            second = heartRate
        } else if (third == nonValue) {
            third = heartRate
        } else if (fourth == nonValue) {
            fourth = heartRate
        }

        val abcd: IntArray

        // Example: readings 100, 105, 110, 150 give b = 10, which is in range, so 110 is shown,
        // [105, 110, 150] is returned and first becomes 150. With 100, 105, 60, 160, b = -40 and c
        // = 60 both fail, so 160 is shown and [100, 60, 160] is returned.
        if (third != nonValue && fourth !=nonValue){
            //比较赋值再分发
            val b = third - first
            val c = fourth - first
            abcd = if ((b < upperLimit && b >= -lowerLimit) || (c < upperLimit && c >= -lowerLimit)) {
                //使用BCD
                setFiltrationTextView(third, textView)
                intArrayOf(second, third, fourth)
            } else {
                //使用ACD
                setFiltrationTextView(fourth, textView)
                intArrayOf(first, third, fourth)
            }

            //D作为新的A，其余清空
            initABCD()
            return abcd

        }else if (third != nonValue){
            val b = third - second
            if (b in -lowerLimit until upperLimit){
                setFiltrationTextView(third,textView)
            }else{
                setFiltrationTextView(first,textView)
            }
            return intArrayOf()
        }else if (first != nonValue && second != nonValue){
            val b = second - first
            if (b in -lowerLimit until upperLimit){
                setFiltrationTextView(second,textView)
            }else{
                setFiltrationTextView(first,textView)
            }
            return intArrayOf()
        }

        // Reached when only first is held, which happens on the very first call; nothing is shown
        // then.
        return intArrayOf()
    }

    private fun initABCD() {
        first = fourth
        second = nonValue
        third = nonValue
        fourth = nonValue
    }

    private fun setFiltrationTextView(heartRate: Int, textView: TextView?) {
        textView?.text = heartRate.toString()
        heartRateListener?.onFiltration(heartRate)
    }

    interface OnFiltrationHeartRateListener {
        fun onFiltration(heartRate: Int)
    }

    /**
     * Only one listener is kept, and a later call replaces it.
     */
    fun setOnFiltrationHeartRateListener(heartRateListener: OnFiltrationHeartRateListener) {
        this.heartRateListener = heartRateListener
    }

}
