/*
 * Static, stateless helpers for numbers coming from device data and user input. One group decodes
 * little-endian byte pairs and quads into short or int. Another rounds and averages with
 * BigDecimal or plain loops, where most Integer-list helpers skip zero readings. The rest parse
 * text leniently to 0, or convert strings to comma-separated char codes and hex text back to
 * UTF-8.
 */
package com.alberia.marathon.utils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class CommonDataUtil {


    /**
     * 高低位转short
     */
    public static short bytesToShort(byte[] src) {

        // The first byte is the low half and is masked; the second is shifted into the high half,
        // and the short cast drops its sign bits. For example, {0x34, 0x12} gives 0x1234 = 4660,
        // and {0x01, 0xFF} gives -255.
        return  (short) (  (0xff &  src[0])  | (src[1] << 8));
    }

    /**
     * 计算百分比的时候 获取整型
     */
    public static int  getPercentageValue(float result,float goal) {
        // Results at or above the goal are capped at 100.
        if(result >= goal){
            return  100;
            }
        BigDecimal b1 = new BigDecimal(result);
        BigDecimal b2 = new BigDecimal(goal);
        // The quotient keeps 5 decimals rounded up, then is scaled to percent and rounded half up.
        // For 2 of 3, 0.66667 × 100 = 66.667 gives 67. For 1 of 3, 0.33334 gives 33.
        float per = b1.divide(b2,5,BigDecimal.ROUND_UP).floatValue() *100 ;
        BigDecimal b3 = new BigDecimal(per);
        return b3.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
    }
    public static int getIntValue(float result){
        // ROUND_HALF_UP rounds halves away from zero, so 2.5 gives 3 and -2.5 gives -3.
        BigDecimal value = new BigDecimal(result).setScale(0, BigDecimal.ROUND_HALF_UP);
        return value.intValue();
    }

    public static float getFloatValue(float result,int num){
        if(result == 0) return 0;
        // new BigDecimal(float) takes the float's exact binary value, so a value stored slightly
        // below a half rounds down. For example, 3.14159f with num 2 gives 3.14.
        BigDecimal value = new BigDecimal(result).setScale(num, BigDecimal.ROUND_HALF_UP);
        return value.floatValue();
    }

    public static String getFormatFloatValue(double result,String formatStr){
        return new DecimalFormat(formatStr).format(result);
    }

    /**
     * 获取平均值 去除0的值
     */
    public static int getAVG(List<Integer> list) {
        int avg = 0;
        if (list != null && list.size() > 0) {
            int sum = 0;
            int length = 0;
            for (Integer val : list) {
                // Every value goes into the sum, but only positive ones are counted in the
                // divisor. [60, 0, 80] gives 140 / 2 = 70, truncated by integer division. A null
                // element fails on unboxing.
                sum += val;
                //只计算非0的值
                if (val > 0) {
                    length++;
                }
            }
            if (length != 0) {
                avg = sum / length;
            }
        }
        return avg;
    }

    /**
     * 获取最大值
     */
    public static int getMax(List<Integer> list){
        // Starts from 0, so a list of only negative values returns 0.
        int max = 0;
        if (list != null && list.size() > 0) {
            for (Integer val : list) {
                if (val > max){
                    max = val;
                }
            }
        }
        return max;
    }

    /**
     * 获取总数
     */
    public static int getSUM(List<Integer> list){
        int sum = 0;
        if (list != null && list.size() > 0) {
            for (Integer val : list) {
                sum += val;
            }
        }
        return sum;
    }

    public static float getFloatAVG(List<Float> list){
        float avg = 0f;
        if (list != null && list.size() > 0){
            // Unlike getAVG, zeros count here: [1, 0, 2] gives 1.0.
            for (float val:list){
                avg+=val;
            }
            avg = avg / list.size();
        }
        return avg;
    }

    /**
     * 只解析正常的int值
     */
    public static int parseIntValue(String value) {
        int v = 0;
        try {
            if (!TextUtils.isEmpty(value)) {
                // Null, empty or non-numeric text such as "12abc" yields 0.
                v = Integer.parseInt(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * 只解析正常的Float值
     */
    public static float parseFloatValue(String value) {
        float v = 0;
        try {
            if (!TextUtils.isEmpty(value)) {
                v = Float.parseFloat(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Returns null for a null or empty list; getEcgIntArray returns an empty array instead.
     */
    public static double[] getEcgIntArrayOrNull(List<Integer> list) {
        if (list != null && list.size() > 0){
            double[] array = new double[list.size()];
            for (int i = 0, j = list.size(); i < j; i++) {
                array[i] = list.get(i);
            }
            return array;
        }else {
            return null;
        }
    }

    /**
     * 将四个字节数据转成 int
     * 注意低字节在前
     */
    public static int bytesToIntLittle(byte[] src, int offset) {
        // Reads four bytes starting at offset, lowest first, so offset + 3 must be inside the
        // array. {0x01, 0, 0, 0} gives 1, and a top byte of 0x80 or more gives a negative int.
        return (src[offset] & 0xFF)
                | ((src[offset+1] & 0xFF)<<8)
                | ((src[offset+2] & 0xFF)<<16)
                | ((src[offset+3] & 0xFF)<<24);
    }


    public static int parseIntData(byte[] data){
        int value = 0;
        try {
            // Expects the hex text to hold space-separated byte values. The first is the low byte
            // and the second the high byte, so "34 12" gives 0x34 + 0x12 × 256 = 4660.
            String d = com.ble.api.DataUtil.byteArrayToHex(data);
            String[] aa = d.split(" ");
            int v = Integer.parseInt(aa[0], 16);
            int m = Integer.parseInt(aa[1], 16);
            if (m > 0){
                value += m * 256;
            }
            value += v;
        }catch (Exception e){
            // If either token is missing or unparsable, value is still 0 here, because it is only
            // changed after both parses succeed.
            e.printStackTrace();
        }

        return value;
    }

    /**
     * 字符串转换成以逗号分隔的字符编码
     */
    public static String stringToAscii(String str) {
        // Each UTF-16 char becomes its decimal code, so "AB" gives "65,66" and an empty string
        // gives "".
        StringBuffer sbu = new StringBuffer();
        char[] chars = str.toCharArray(); //将字符串转为字符数组
        for (int i = 0; i < chars.length; i++) {
        	if (i != chars.length - 1) { sbu.append( (int)chars[i]).append(","); }
        	else { sbu.append( (int)chars[i]); }
        }
        return sbu.toString();
    }

    /**
     * 以逗号分隔的字符编码转换成字符串
     */
    public static String asciiToString(String str) {
        StringBuffer sbu = new StringBuffer();
        String[] chars = str.split(","); //将编码字符串拆分为字符串数组
        // The reverse of stringToAscii: "65,66" gives "AB". An empty input splits to one empty
        // token, which makes parseInt throw.
        for (int i = 0; i < chars.length; i++) { sbu.append( (char)Integer.parseInt(chars[i])); }
        return sbu.toString();
    }

    /**
     * Hex字符串转String
     */
    public static String hexStringToString(String str) {

        if (str == null || str.equals("")) {
            return null;
        }
        // With spaces removed, "48 69" decodes to "Hi". An odd trailing digit is dropped by the
        // integer halving, and an unparsable pair leaves a 0 byte and continues.
        str = str.replace(" ", "");//替换去空格
        byte[] baKeyword = new byte[str.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {// 将十六进制字符串转化为数字
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            str = new String(baKeyword, "UTF-8");//利用utf-8进行解码，需要将对应UTF-8同步，否则中文会乱码
            new String();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return str;
    }

    /**
     * 转成double数组
     */
    public static double[] getEcgIntArray(List<Integer> list) {
        // A null list throws here; an empty list gives an empty array.
        double[] array = new double[list.size()];
        for (int i = 0, j = list.size(); i < j; i++) {
            array[i] = list.get(i);
        }
        return array;
    }



    public static short getShortByTwoBytes(byte head, byte taile){
        // Same byte order as bytesToShort: head is the low byte and taile the high byte. For
        // example, (0x34, 0x12) gives 4660.
        int ret = (taile << 8) | (head & 0xff);
        return (short) ret;
    }


    /**
     * Returns {max, min, avg}, with all three 0 for a null or empty list. Since max starts at 0, a
     * list whose non-zero values are all negative reports a max of 0.
     */
    public static Integer[] getMaxMinAvg(List<Integer> list) {
        Integer[] maxMinAvg = new Integer[3];
        if (list != null && list.size() > 0) {
            int max = 0;
            int min = Integer.MAX_VALUE;
            int sum = 0;
            int count = 0;
            for (Integer i : list) {
                if (i == 0) {
                    continue;
                } else {
                    max = Math.max(max, i);
                    min = Math.min(min, i);
                    sum += i;
                    count++;
                }
            }
            // 全为0时最小值按0处理
            if (min == Integer.MAX_VALUE) {
                min = 0;
            }
            maxMinAvg[0] = max;
            maxMinAvg[1] = min;
            // Zeros are skipped for max, min and the average alike: [60, 0, 80] gives
            // {80, 60, 70}; all zeros give 0.
            maxMinAvg[2] = count == 0 ? 0 : sum / count;
        } else {
            maxMinAvg[0] = 0;
            maxMinAvg[1] = 0;
            maxMinAvg[2] = 0;
        }
        return maxMinAvg;
    }

}
