package com.jalroto.amsu_lib_ble2.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.DeviceBindType;

import java.util.Arrays;

/**
 * Bluetooth state and the bind state bands advertise.
 *
 * A band's advertising record carries manufacturer data (AD type 0xFF) of company 0xFFFF:
 * [bind state] [4 id bytes]. Bind state 0 = not bound; 1..4 = bound through the login way
 * phone / WeiXin / Email / Facebook (the last byte of the bind frame); the id bytes are the first 4
 * of the bound user's AesEncodeUtil id. A band bound with the current user's id is bindBy<way>; with
 * another id, bindByOther; any other state, or no such data, devideNOSupport.
 *
 * The int form kept in BleDevice.bindType: 0 bindByNO, 1 bindByPhone, 2 bindByWeiXin,
 * 3 bindByEmail, 4 bindByFacebook, 5 bindByOther, 6 devideNOSupport.
 */
public class BleUtil {
    public static final int REQUEST_ENABLE_BT = 66;
    static final int COMPANY_ID = 0xFFFF;
    private static final String ECG_CLOTH = "AMSU_E";

    /**
     * True when Bluetooth is on. When it is off, asks the user to switch it on with the system
     * dialog (result to the activity, request code 66) and returns false; false too without a
     * Bluetooth adapter.
     */
    public static boolean checkBluetoothiSOpen(Activity activity) {
        if (activity == null) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return false;
        }
        if (adapter.isEnabled()) {
            return true;
        }
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        return false;
    }

    /** Bound to the current user through a login way the module knows: the app may connect. */
    public static boolean deviceSupport(DeviceBindType type) {
        return type == DeviceBindType.bindByPhone || type == DeviceBindType.bindByWeiXin
                || type == DeviceBindType.bindByEmail || type == DeviceBindType.bindByFacebook;
    }

    public static DeviceBindType getBindType(byte[] scanRecord) {
        byte[] data = manufacturerData(scanRecord);
        if (data == null || data.length < 5) {
            return DeviceBindType.devideNOSupport;
        }
        int state = data[0] & 0xFF;
        if (state == 0) {
            return DeviceBindType.bindByNO;
        }
        if (state > 4) {
            return DeviceBindType.devideNOSupport;
        }
        byte[] mine = null;
        if (BleConstants.bleConfiguration != null) {
            mine = AesEncodeUtil.encryptReturnBytes(BleConstants.bleConfiguration.userid);
        }
        if (mine == null || mine.length < 4 || !Arrays.equals(Arrays.copyOfRange(data, 1, 5), Arrays.copyOf(mine, 4))) {
            return DeviceBindType.bindByOther;
        }
        return getBindByType(state);
    }

    /** The bind type a band bound by this user through this login way advertises. */
    public static DeviceBindType getBindByLoginWay(StatusConstants.LoginWay way) {
        if (way == StatusConstants.LoginWay.WeiXin) return DeviceBindType.bindByWeiXin;
        if (way == StatusConstants.LoginWay.Email) return DeviceBindType.bindByEmail;
        if (way == StatusConstants.LoginWay.Facebook) return DeviceBindType.bindByFacebook;
        return DeviceBindType.bindByPhone;
    }

    public static DeviceBindType getBindByType(int type) {
        switch (type) {
            case 0:
                return DeviceBindType.bindByNO;
            case 1:
                return DeviceBindType.bindByPhone;
            case 2:
                return DeviceBindType.bindByWeiXin;
            case 3:
                return DeviceBindType.bindByEmail;
            case 4:
                return DeviceBindType.bindByFacebook;
            case 5:
                return DeviceBindType.bindByOther;
            default:
                return DeviceBindType.devideNOSupport;
        }
    }

    public static int getTypeByBind(DeviceBindType type) {
        if (type == null) {
            return 6;
        }
        switch (type) {
            case bindByNO:
                return 0;
            case bindByPhone:
                return 1;
            case bindByWeiXin:
                return 2;
            case bindByEmail:
                return 3;
            case bindByFacebook:
                return 4;
            case bindByOther:
                return 5;
            default:
                return 6;
        }
    }

    /** The bands that bind by hardware: the ECG band (BleConstants.ecgDevice) and the ECG cloth. */
    public static boolean isSupportBindByHardware(String name) {
        return !TextUtils.isEmpty(name) && (name.startsWith(BleConstants.ecgDevice) || name.startsWith(ECG_CLOTH));
    }

    /** The payload after the company id of the record's manufacturer data of COMPANY_ID, or null. */
    static byte[] manufacturerData(byte[] record) {
        if (record == null) {
            return null;
        }
        int i = 0;
        while (i < record.length) {
            int len = record[i] & 0xFF;
            if (len == 0 || i + 1 + len > record.length) {
                break;
            }
            int type = record[i + 1] & 0xFF;
            if (type == 0xFF && len >= 3) {
                int company = (record[i + 2] & 0xFF) | ((record[i + 3] & 0xFF) << 8);
                if (company == COMPANY_ID) {
                    return Arrays.copyOfRange(record, i + 4, i + 1 + len);
                }
            }
            i += 1 + len;
        }
        return null;
    }
}
