/*
 * Static helpers that round floats through BigDecimal, total and average number lists, parse
 * integers, and join little-endian bytes into numbers; none keeps state.
 */
package com.alberia.marathon.utils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * the utility of data process .
 * 
 * 
 */
public class DataUtil {
	
	/* round the value to the given decimals . */
	public static float getFloatValue(float value,int decimal){
		if(value==0)
			return 0;
		
		// new BigDecimal(float) takes the float's exact binary value, so a value that prints as a
		// halfway 5 may round either way.
		BigDecimal bd = new BigDecimal(value);  
		BigDecimal setScale = bd.setScale(decimal, BigDecimal.ROUND_HALF_UP);
		return setScale.floatValue();
	}
	
	/* round the value to an int . */
	public static int getIntValue(float value){		
		BigDecimal bd = new BigDecimal(value);  
		BigDecimal setScale = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
		return setScale.intValue();
	}

	/**
	 * get average value, filter the "0" value .
	 * 
	 * **/
	public static int getAVG(List<Integer> list){
		int avg=0;
		if(list==null||list.size()<=0)
			return 0;
		
		// All values are summed but only positive ones are counted: [4, 0, 2] gives 6 / 2 = 3,
		// truncated, and a list with no positive value returns 0.
		int sum=0;
		int count=0;
		for(int value:list){
			sum+=value;
			
			/* filter the "0" value. */
			if(value>0)
				count++;
		}
		
		if(count!=0)
			avg=sum/count;
		return avg;
	}
	
	/**
	 * get the sum of list .
	 * 
	 * **/
	public static int getSUM(List<Integer> list){
		if(list==null||list.size()<=0)
			return 0;
		
		int sum=0;
		for(int value:list){
			sum+=value;
		}
		return sum;
	}
	
	/**
	 * get the average of list .
	 * 
	 * **/
	public static float getFloatAVG(List<Float> list){
		if(list==null||list.size()<=0)
			return 0;
		
		float sum=0;
		for(float value:list){
			sum+=value;
		}
		// Here zeros count in the divisor: [2, 0] averages to 1.
		return sum/list.size();
	}
	
	/* parse int from string.*/
	public static int parseIntValue(String intStr){
		// Null, empty or non-numeric text all give 0.
		int number=0;
		try {
			if(!TextUtils.isEmpty(intStr)){
				number = Integer.parseInt(intStr);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return number;
	}
	
	/**
	 * 随意两个整数计算百分比,放大100倍后进行运算 
	 * @param num
	 * @param total
	 * @return
	 */
	public static int getPercentageValue(float num, float total) {  
		int  result=0;  
        // Below total, the quotient is rounded up at five places, scaled by 100 and rounded half
        // up: 1/3 gives 0.33334, then 33.334, then 33.
        if(num>=total)
        	return 100;
        
        BigDecimal mul = new BigDecimal(num);
        mul = mul.divide(new BigDecimal(total),5,BigDecimal.ROUND_UP);
        float r1=mul.floatValue() * 100;
        BigDecimal mul1 = new BigDecimal(r1);
         mul1 = mul1.setScale(0,
				BigDecimal.ROUND_HALF_UP);
        result=mul1.intValue();
        
		return result;  
	}
	
	/**
	 * 两个字节(小端)转成short
	 * @param value
	 * @return
	 */
	public static short bytesToShort(byte[] value){ 
		  
		// The cast to short drops the sign extension of the unmasked high byte, so {0x34, 0x12}
		// gives 0x1234.
		return (short) ((value[0] &0xFF) | ((value[1]) << 8)); 
	} 
	
	public static int bytesToIntLittle(byte[] value,int index){
		// Lowest byte first; index + 3 must lie inside the array.
		return (value[index] &0xFF) | (value[index+1] &0xFF) << 8 | (value[index+2] &0xFF) << 16
				| (value[index+3] &0xFF) << 24;
	}
	
	
	
	public static double[] getEcgIntArrayOrNull(List<Integer> value){ 
		
		if(value==null||value.size()<=0)
			return null;
		double[] ecgD=new double[value.size()];
		for(int i=0;i<value.size();i++)
		{
			int ecgval=value.get(i);
			ecgD[i]=(double)ecgval;
		}
		
		return ecgD; 
	} 
	
	/**
	 * 返回整数数值
	 * @param data
	 * @return
	 */
	public static int parseIntData(byte[] data) {
		 try {
			String btVal= com.ble.api.DataUtil.byteArrayToHex(data);
			
			// The first two hex tokens are the low and high bytes: "1E 01" gives 30 + 256 = 286.
			// Any exception, such as input with a single byte, returns 0.
			String[] hexs=btVal.split(" ");
			int min = Integer.parseInt(hexs[0], 16);
			int hour = Integer.parseInt(hexs[1], 16);
			int totalMin = 0;

			if (hour > 0) {
				totalMin = totalMin + hour * 256;
			}

			totalMin = totalMin + min;
			return totalMin;
		   } catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
		
	}
	 
	/**
	 * 格式化数值
	 * @param number
	 */
	public static String formatNumber(double number, int decimalPlaces) {
		// Uses the default locale, so the decimal separator may be a comma.
		return String.format("%." + decimalPlaces + "f", number);
	}
	
	public static short getShortByTwoBytes(byte bt1,byte bt2){
	  return (short) ((bt1 &0xFF) | ((bt2) << 8)); 
	}
}
