/*
 * Date helpers built on Calendar and SimpleDateFormat shift dates by days, months or years and
 * find Monday-first week bounds relative to the current week. They also pull out year, month and
 * week numbers and format or parse times with fixed or caller-given patterns. Most use the default
 * time zone, but strToTime parses in GMT+8. Each formatter is created inside its call.
 */
package com.alberia.marathon.utils;

import android.util.Log;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	public static int getDaysOfMonth(Date date){
		Calendar c = Calendar.getInstance();  
	    c.setTime(date);
	    // Returns 28 to 31 for the month that contains date.
	    return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * 获取date前后外的某个时间 
	 * @param date
	 * @param day
	 * @return
	 */
	public static Date getDayDateOfDate(Date date,int day){
		Calendar c = Calendar.getInstance();  
	    c.setTime(date);
	    // A negative day moves backwards, and the calendar rolls over month and year ends: 30
	    // January plus 3 gives 2 February.
	    c.add(Calendar.DAY_OF_MONTH, day);
	    return c.getTime();
	}
	

	public static Date getWeekDateMonday(int week){
		// week counts whole weeks from the current week: 0 is this week and -1 is the previous
		// one.
		Calendar c=getWeekDate(week);
		// The week starts on Monday, so this moves six days back from the Sunday that getWeekDate
		// returns.
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return c.getTime();
	}
	
	public static Date getWeekDateSunday(int week){
		Calendar c=getWeekDate(week);
		// In a Monday-first week this keeps the Sunday at the end of the week.
		c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return c.getTime();
	}
	
	public static int getWeekOfYear(Date date){
		Calendar c = Calendar.getInstance();  
		// Monday-first, so a Sunday counts with the Monday six days before it.
		c.setFirstDayOfWeek(Calendar.MONDAY);  
	    c.setTime(date);
	    return c.get(Calendar.WEEK_OF_YEAR); 
	}
	
	public static int getYearOfDate(Date date){
		Calendar c = Calendar.getInstance();  
	    c.setTime(date);
	    return c.get(Calendar.YEAR); 
	}
	
	public static Date getMonth(int month){
		Calendar c = Calendar.getInstance(Locale.CHINA);
		c.setTime(new Date());
		// Calendar.add clamps the day, so 31 March with -1 gives the last day of February.
		c.add(Calendar.MONTH, month);
		return c.getTime();
	}
	
	/**
	 * 通过偏移量获取时间
	 * @return
	 */
	public static Date getYear(int year){
		Calendar c = Calendar.getInstance(Locale.CHINA);
		c.setTime(new Date());
		c.add(Calendar.YEAR, year);
		return c.getTime();
	}
	
	public static int getMonthOfYear(Date date){
		Calendar c = Calendar.getInstance();  
	    c.setTime(date);
	    // Calendar.MONTH counts from 0, so the +1 yields 1 to 12.
	    return c.get(Calendar.MONTH)+1; 
	}
	
	/**
	 * 格式化时间
	 * @param date
	 * @param format
	 * @return
	 */
	public static String getFormatTime(Date date,String format){
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
	        return sdf.format(date);
	}
	
	/**
	 * 格式化时间
	 * @param date
	 * @param format
	 * @return
	 */
	public static String getFormatTime(long date,String format){
		Date d = new Date(date);
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        return sdf.format(d);
}
	
	/**
	 * 时间格式化
	 * @param time
	 * @param format
	 * @return
	 */
	public static long getFormatTime(String time,String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		try {
			// A failed parse returns 0, which cannot be told apart from the epoch itself.
			return sdf.parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}
	

	/**
	 * 获取当前周的星期偏移值
	 * @param week
	 * @return
	 */
	private static Calendar getWeekDate(int week){
		Calendar c = Calendar.getInstance();
		// The result keeps the current time of day. On a Wednesday, DAY_OF_WEEK is 4, so adding 2
		// - 4 moves back to Monday and adding 6 reaches Sunday. A Sunday is first stepped back to
		// Saturday, so it resolves to the end of the same week.
		c.setTimeInMillis(System.currentTimeMillis());  
		 
		//如果是周日，仍算作本周
		if(Calendar.SUNDAY==c.get(Calendar.DAY_OF_WEEK))
			c.add(Calendar.DAY_OF_MONTH,-1);
		
		//设置为一周开始是周一
		c.setFirstDayOfWeek(Calendar.MONDAY);
		//获取今天是一个礼拜的第几天
		int day = c.get(Calendar.DAY_OF_WEEK);   
        //根据日历的规则，给当前日期减去星期几与一个星期第一天的差值   
		c.add(Calendar.DATE, c.getFirstDayOfWeek() -day);
		//移到本周日
		c.add(Calendar.DATE, 6); 
		
		if(week!=0){
			c.add(Calendar.DAY_OF_MONTH, week*7);
		}
		
		return c;
	}

	/**
	 * 格式化秒成时间
	 * 
	 * @param time
	 * @return
	 */
	public static String secToTime(int time) {
		String timeStr = "";
		if (time <= 0) {
			timeStr = unitFormat(0) + ":" + unitFormat(0);

		} else {
			// Minutes are not folded into hours: 3725 gives "62:05".
			int minute = time / 60;
			int second = time % 60;
			timeStr = unitFormat(minute) + ":" + unitFormat(second);
		}
		return timeStr;
	}

	public static String unitFormat(int i) {
		// Only 0 to 9 are padded; negative values and values of two or more digits pass through
		// unchanged.
		String retStr = null;
		if (i >= 0 && i < 10)
			retStr = "0" + Integer.toString(i);
		else
			retStr = "" + i;
		return retStr;
	}

	/**
	 * 分钟转小时
	 * 
	 * @param minuteNum
	 * @return
	 */
	public static String getHourByMin(float minuteNum) {
		float bigNum = minuteNum / 60.00f;
		// 90 minutes becomes 1.5 after one-place rounding, followed by the unit text.
		return setUnitsFloatValue(bigNum, 1) + "小时";
	}

	/**
	 * 单位转换 保留一位小数
	 * 
	 * @param num
	 * @return
	 */
	public static String getUnitsNum(float num) {
		// DecimalFormat rounds half-even by default, so 1.25 formats as "1.2", and the separator
		// follows the default locale.
		DecimalFormat test = new DecimalFormat("0.0");
		return test.format(num);
	}

	/**
	 * seekbar小数计算
	 * 
	 * @param input
	 * @return
	 */
	public static int getPercentNum(float input) {
		// Going through Float.toString keeps the decimal digits the float prints as, so 0.29
		// scales to exactly 29 and not to a binary fraction just below it.
		BigDecimal bd = new BigDecimal(Float.toString(input));
		BigDecimal mul = new BigDecimal(Float.toString(100));
		float x = bd.multiply(mul).floatValue();
		return Math.round(x);
	}

	/**
	 * seekbar百分比，向下取整
	 * 
	 * @param f
	 * @return
	 */
	public static int getPercentNumFloor(float f) {
		int i = 0;
		try {
			// Plain float multiplication, then floor: 0.555 gives 55.
			f = f * 100f;
			i = (int) Math.floor(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * 余数大于5时向上进位 seekbar
	 * 
	 * @param i
	 * @return
	 */
	public static int forwardNum(int i) {
		// Above 100, a remainder over 5 rounds up to the next hundred (123 gives 200, while 103
		// stays). From 11 to 100 the same applies to tens (47 gives 50, while 45 stays). Values of
		// 10 and below come back unchanged.
		if (i > 100) { // 先判断百位
			int bai = i % 100; // 取余数
			int Ai = i / 100; // 取整数
			if (bai > 5) {
				return (Ai + 1) * 100;
			}

		} else if (i > 10) { // 判断十位
			int ten = i % 10;
			int tenAi = i / 10;
			if (ten > 5) {
				return (tenAi + 1) * 10;
			}
		}

		return i;
	}

	/**
	 * 格式化时间
	 * 
	 * @param time
	 * @param format
	 * @return
	 */
	public static String getTimeFormat(long time, String format) {
		if (time > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
			// DateFormat.format accepts a Number as epoch milliseconds; a non-positive time gives
			// an empty string.
			return sdf.format(time);
		}

		return "";

	}

	/**
	 * 时间格式
	 * 
	 * @param time
	 * @return
	 */
	public static String timeFormartHHMM(long time) {

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
		return sdf.format(time);
	}

	/**
	 * 时间格式
	 * 
	 * @param time
	 * @return
	 */
	public static String timeFormartYMD(long time) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
		return sdf.format(time);
	}

	public static String timeFormartYMDHHmm(long time) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(time);
	}

	/**
	 * 时间格式
	 * 
	 * @param time
	 * @return
	 */

	public static String timeFormartHR(long time) {
		String s = "";
		if (time > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			s = sdf.format(time);
		}

		return s;
	}

	/**
	 * 时间数字转日期字符串
	 * 
	 * @param d
	 * @return
	 */
	public static String timeToStr(long d) {
		String s = "";
		if (d > 0) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				s = sdf.format(d);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return s;
	}

	/**
	 * 日期转换成时间数字
	 * 
	 * @param date
	 * @return
	 */
	public static long strToTime(String date) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);

			// Parsing in GMT+8 gives midnight in that zone whatever zone the device uses:
			// "1970-01-01" yields -28800000.
			df.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

			Date da = df.parse(date);

			return da.getTime();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DateUtil", "strToTime:" + e.toString());
			return 0;
		}

	}

	public static String getStaticSelect(long time) {
		String s = "";
		if (time > 0) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA);
				s = sdf.format(time);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return s;
	}

	/** 查询季度 **/
	public static String getQuater(int month) {
		String rebackMonth = "";
		if (month >= 1 && month <= 3) { // 第一季度
			rebackMonth = "1";
		} else if (month >= 4 && month <= 6) {// 第二季度
			rebackMonth = "2";
		} else if (month >= 7 && month <= 9) {// 第三季度
			rebackMonth = "3";
		} else if (month >= 10 && month <= 12) {// 第四季度
			rebackMonth = "4";
		}
		return rebackMonth;
	}
	
	public static float setUnitsFloatValue(float num,int i) {
		// Works like DataUtil.getFloatValue without the zero shortcut; the float's exact binary
		// value is what gets rounded.
		BigDecimal bd = new BigDecimal(num);
		bd = bd.setScale(i, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}
}
