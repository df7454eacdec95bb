/*
 * Encodes commands for the device as byte arrays or hex strings and hands each one to the
 * BleServiceProxy singleton's send, on the device service and write characteristic of the given
 * address. The bind, user info, user ID and heart-zone frames are filled from the static
 * BleConstants.bleConfiguration, so those methods send nothing and return false while it is null.
 * The heart zone also reads a base value through SharedPreferencesUtil, which must already be
 * initialised. Multi-part byte frames are joined by byteMergerAll. The Wi-Fi setters can split a
 * value over two writes with blocking 200 ms sleeps on the calling thread.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.os.SystemClock;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.ble.api.DataUtil;

import java.util.Arrays;

/**
 * Builds command frames for the device and writes them through BleServiceProxy to the
 * DEVICE_SER_UUID / DEVICE_WRITE_CHAR_UUID pair. Each frame starts with a fixed hex header. Most
 * methods return the send result.
 */
public class DeviceCmdUtil {
    private static final String TAG = "DeviceCmdUtil";

    /**
     * Builds a 20-byte bind frame: the 3-byte header, the first 16 bytes of the user ID as
     * encrypted by AesEncodeUtil, then one byte for the login way. It returns false without
     * sending when there is no configuration, or when encryption gives null or fewer than 16
     * bytes. Bytes beyond the first 16 are dropped.
     */
    public static boolean bingDevice(String address) {
        byte[] bindFrame = null;
        //如果用户已经登录，则发送已登录用户的ID
        if (BleConstants.bleConfiguration != null) {

            StatusConstants.LoginWay userLoginWay = BleConstants.bleConfiguration.userLoginWay;
            String userId = BleConstants.bleConfiguration.userid;
            String loginString = "";
            // Maps the login way to its one-byte code: phone 01, WeiXin 02, Email 03, Facebook 04.
            if (userLoginWay == StatusConstants.LoginWay.phone) {
                loginString = "01";
            } else if (userLoginWay == StatusConstants.LoginWay.WeiXin) {
                loginString = "02";
            } else if (userLoginWay == StatusConstants.LoginWay.Email) {
                loginString = "03";
            } else if (userLoginWay == StatusConstants.LoginWay.Facebook) {
                loginString = "04";
            }

            byte[] startBytes = DataUtil.hexToByteArray("41372B");
            byte[] userIdBytes = AesEncodeUtil.encryptReturnBytes(userId);
            byte[] userLonginWay = DataUtil.hexToByteArray(loginString);
            LogUtil.e(TAG, "bingDevice:" + "41372B" + userId + loginString);

            if (userIdBytes != null && userIdBytes.length >= 16) {
                // The frame size is fixed at 3 + 16 + 1, so the login code copied at offset 19
                // must be at most one byte or arraycopy would overrun the array.
                bindFrame = new byte[3 + 16 + 1];
                System.arraycopy(startBytes, 0, bindFrame, 0, startBytes.length);
                System.arraycopy(userIdBytes, 0, bindFrame, startBytes.length, 16);
                System.arraycopy(userLonginWay, 0, bindFrame, startBytes.length + 16, userLonginWay.length);
                LogUtil.e(TAG, "bingDevice:" + Arrays.toString(bindFrame));
                return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, bindFrame, false);
            }
        }
        return false;
    }

    /**
     * Sends the header, then sex, age, height and weight in that order, each number converted
     * through BaseDataUtil.toHexInt and DataUtil.hexToByteArray. The sex flag is 1 only when the
     * configured sex equals 2, and 0 for any other value. Height and weight are cast to int, so
     * 175.8 becomes 175.
     */
    public static boolean sendUserInfo(String address) {
        byte[] userInfo = null;
        if (BleConstants.bleConfiguration != null) {

            byte[] startBytes = DataUtil.hexToByteArray("43362B");

            String sex = "0";
            if (BleConstants.bleConfiguration.sex == 2) {
                sex = "1";
            }
            byte[] sexBytes = DataUtil.hexToByteArray(sex);
            byte[] ageBytes = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(BleConstants.bleConfiguration.userAge));
            byte[] height = DataUtil.hexToByteArray(BaseDataUtil.toHexInt((int) BleConstants.bleConfiguration.height));
            byte[] weight = DataUtil.hexToByteArray(BaseDataUtil.toHexInt((int) BleConstants.bleConfiguration.weight));


            userInfo = byteMergerAll(startBytes, sexBytes, ageBytes, height, weight);
            LogUtil.d(TAG, "sednUserInfo111:sex=" + sex + "==age==" + BleConstants.bleConfiguration.userAge + "==height==" + BleConstants.bleConfiguration.height + "==weight==" + BleConstants.bleConfiguration.weight);
            return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, userInfo, false);

        }
        return false;
    }

    /**
     * Sends only the two-byte query header; the configuration is checked, but none of its fields
     * go into the frame.
     */
    public static boolean sendGetUserInfo(String address) {

        if (BleConstants.bleConfiguration != null) {
            byte[] userInfo = null;
            byte[] startBytes = DataUtil.hexToByteArray("4337");
            userInfo = byteMergerAll(startBytes);
            Log.d(TAG, "sendGetUserInfo:" + Arrays.toString(userInfo));
            return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, userInfo, false);
        }
        return false;
    }


    /**
     * Same shape as sendGetUserInfo with a different two-byte header; nothing here reads the
     * device's reply.
     */
    public static boolean sendGetHearDateZone(String address) {
        if (BleConstants.bleConfiguration != null) {
            byte[] zoneQuery = null;
            byte[] startBytes = DataUtil.hexToByteArray("4339");
            zoneQuery = byteMergerAll(startBytes);
            return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, zoneQuery, false);
        }
        return false;
    }

    /**
     * Appends the configured userid, parsed as a decimal int and converted by
     * BaseDataUtil.intToBytesLittle, to the 3-byte header. A non-numeric or out-of-range userid
     * makes Integer.parseInt throw NumberFormatException, which is not caught here and reaches the
     * caller.
     */
    public static boolean sendUserId(String address) {
        if (BleConstants.bleConfiguration != null) {
            byte[] startBytes = DataUtil.hexToByteArray("43322B");
            byte[] b = BaseDataUtil.intToBytesLittle(Integer.parseInt(BleConstants.bleConfiguration.userid));
            byte[] userIdFrame = byteMergerAll(startBytes, b);
            Log.d(TAG, "sendUserId:" + Arrays.toString(userIdFrame));
            return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, userIdFrame, false);
        }
        return false;
    }

    /**
     * Derives the zone from the stored sport_base_heart value as low = base − 10 and high = base +
     * 20, so a base of 70 sends 60 and then 90 after the header. A missing key or an uninitialised
     * store gives a base of 0. Any exception while building or sending is printed and turns into
     * false.
     */
    public static boolean sendHearDateZone(String address) {
        byte[] hearZone = null;
        if (BleConstants.bleConfiguration != null) {
            try {
                byte[] startBytes = DataUtil.hexToByteArray("43382B");
                int heartRate = SharedPreferencesUtil.getIntValueFromSP("sport_base_heart");
                byte[] heart_l = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(heartRate - 10));
                byte[] heart_h = DataUtil.hexToByteArray(BaseDataUtil.toHexInt(heartRate + 20));

                hearZone = byteMergerAll(startBytes, heart_l, heart_h);
                Log.d(TAG, "sendHearDateZone:" + Arrays.toString(hearZone));

                return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, hearZone, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 设置WIFI用户名指令
     * 44322B <USER> <数据>
     * <USER>：传输数据长度。
     * <数据>：WIFI用户名的 ASILL 码。
     *
     * @param name
     */
    public static void setWifiName(String name, String address) {
        String temp = BaseDataUtil.convertStringToHex(name);
        // Each byte takes two hex characters, so length is the byte count. Values over 32 bytes
        // return without any send.
        int length = temp.length() / 2;
        if (length > 32) {
            //最多32个字节
            return;
        }

        // Over 16 bytes the value goes out in two frames: the first carries the total length and
        // bytes 0–15 (hex characters 0–31), the second a 00 length field and the rest. A 20-byte
        // name therefore sends length 20 with 16 bytes, then 00 with the last 4.
        if (length > 16) {
            //如果超过了16个字节
            String cmdStr1 = "44322B" + BaseDataUtil.lengthToInt(length) + temp.substring(0, 32);

            boolean suc1 = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, cmdStr1, false);
            Log.i(TAG, "设置wifi名称2指令发送:" + suc1);
            String cmdStr2 = "44322B00" + temp.substring(32, length * 2);

            // The 200 ms pause separates the two writes. Send results are only logged, and the
            // method returns nothing either way.
            SystemClock.sleep(200);
            boolean suc2 = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, cmdStr2, false);
            Log.i(TAG, "设置wifi名称2指令发送:" + suc2);
            SystemClock.sleep(200);
        } else {
            String cmd = "44322B" + BaseDataUtil.lengthToInt(length) + temp;
            boolean suc = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, cmd, false);
            Log.i(TAG, "设置wifi名称指令发送:" + suc);
            SystemClock.sleep(200);
        }
    }

    /**
     * 设置WIFI密码
     * 44342B <USER> <数据>
     * <USER>：传输数据长度。
     * <数据>：WIFI密码的 ASIIL 码。
     *
     * @param wifiPwd
     */
    public static void setWifiPassword(String address, String wifiPwd) {
        // Follows setWifiName step for step with a different header and the same 16- and 32-byte
        // limits; note the address is the first parameter here but the second in setWifiName.
        String temp = BaseDataUtil.convertStringToHex(wifiPwd);
        int length = temp.length() / 2;
        if (length > 32) {
            return;
        }

        if (length > 16) {
            String cmdStr1 = "44342B" + BaseDataUtil.lengthToInt(length) + temp.substring(0, 32);
            boolean suc1 = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, cmdStr1, false);
            Log.i(TAG, "设置wifi密码1指令发送:" + suc1);
            String cmdStr2 = "44342B00" + temp.substring(32, length * 2);
            SystemClock.sleep(200);
            boolean suc2 = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, cmdStr2, false);
            Log.i(TAG, "设置wifi密码2指令发送:" + suc2);
            SystemClock.sleep(200);
        } else {
            String cmd = "44342B" + BaseDataUtil.lengthToInt(length) + temp;
            boolean suc = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, cmd, false);
            Log.i(TAG, "设置wifi密码指令发送:" + suc);

            SystemClock.sleep(200);
        }
    }

    /**
     * 获取设备信息的命令：
     * 方案 1
     * 指令：
     * 4131
     */
    public static boolean sendDeviceInfo(String address) {
        // Passes the command as a hex string to the String overload of send, not as a byte array.
        boolean suc = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, "4131", false);
        Log.i(TAG, "获取主机信息指令发送:" + suc);
        return suc;
    }

    public static void queryWifi(String address) {
        String cmd = "4433";
        // The send result is only logged and not returned, so callers cannot see whether send
        // succeeded.
        boolean suc = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, cmd, false);
        Log.i(TAG, "查询wifi账号指令发送:" + suc);
    }

    public static void queryWifiPwd(String address) {
        String cmd = "4435";
        // Like queryWifi, only a different two-byte command, and the result is again only logged.
        boolean suc = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, cmd, false);
        Log.i(TAG, "查询wifi密码指令发送:" + suc);
    }

    //释放蓝牙
    public static boolean sendReleaseBle(String address) {
        byte[] releaseFrame = null;
        // Unlike the other frame builders, this sends without checking bleConfiguration.
        byte[] startBytes = DataUtil.hexToByteArray("413A");
        releaseFrame = byteMergerAll(startBytes);
        Log.d(TAG, "sendReleaseBle:" + Arrays.toString(releaseFrame));
        return BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, releaseFrame, false);
    }

    public static void sendOfflineOpen(String address, boolean open) {
        String cmd = "";
        // Appends a one-byte flag to the header: 01 when open is true, 00 otherwise.
        if (!open) {
            cmd = "44382B" + "00";
        } else {
            cmd = "44382B" + "01";
        }
        boolean suc = BleServiceProxy.getInstance().send(address, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_WRITE_CHAR_UUID, cmd, false);
        Log.i(TAG, "查询wifi密码指令发送:" + suc);
    }


    /**
     * Concatenates the arrays in argument order: the first pass sums their lengths, the second
     * copies each one at the running offset. Arrays of 3 and 4 bytes give 7 bytes, with the second
     * starting at index 3. With one argument it returns a copy with the same content, and a null
     * element throws NullPointerException.
     */
    private static byte[] byteMergerAll(byte[]... values) {
        int length_byte = 0;
        for (int i = 0; i < values.length; i++) {
            length_byte += values[i].length;
        }
        byte[] all_byte = new byte[length_byte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];
            System.arraycopy(b, 0, all_byte, countLength, b.length);
            countLength += b.length;
        }
        return all_byte;
    }
}
