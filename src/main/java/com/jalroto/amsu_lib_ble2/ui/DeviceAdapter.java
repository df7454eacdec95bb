/*
 * Fills a list view with BLE devices, showing each row's name, a type label chosen by name prefix,
 * and a status line. The status line shows "connected" only for the device matching
 * BleMainProxy.BLE_CUR_CONNECT while StatusConstants.BLE_CONNECT is true. Otherwise it is derived
 * from the device's stored bind type. Row views are reused through a ViewHolder kept in each
 * view's tag.
 */
package com.jalroto.amsu_lib_ble2.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.BleUtil;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied, so changes to the caller's list appear after the adapter is
     * refreshed.
     */
    private List<BleDevice> datas;

    public DeviceAdapter(Context context, List<BleDevice> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // New rows inflate the layout and cache their TextViews in the tag. Recycled rows reuse
        // the cached holder, so findViewById runs only once per view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.v_device_item, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_device_type);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String macConnect = "";
        // A connected MAC is picked up only while BLE_CONNECT is true and a current device exists,
        // so no row shows as connected otherwise.
        if (StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null) {
            macConnect = BleMainProxy.BLE_CUR_CONNECT.getMac();
        }
        BleDevice device = datas.get(position);
        String name = device.getLEName();
        holder.tvName.setText(device.getLEName());
        // For example, a name starting with "AMSU_R" gets the ecgDevice_2 label, and any other
        // name gets ecgDevice_1.
        if (name.startsWith(BleConstants.ecgDevice)) {
            holder.tvType.setText(context.getString(R.string.ecgDevice_2));
        } else {
            holder.tvType.setText(context.getString(R.string.ecgDevice_1));
        }
        // Turns the int bind type stored by BleScanProxy back into the enum.
        StatusConstants.DeviceBindType bindType = BleUtil.getBindByType(device.getBindType());
        // The connected check comes first, so the connected device shows as connected in the main
        // color even if its bind type is bindByOther.
        if (TextUtils.equals(device.getMac(), macConnect)) {
            holder.tvStatus.setText(context.getString(R.string.connected));
            holder.tvStatus.setTextColor(context.getResources().getColor(R.color.main_color));
        } else {
            holder.tvStatus.setTextColor(context.getResources().getColor(R.color.text_color_gray));
            // For rows that are not connected, bindByOther is checked first, then types accepted
            // by BleUtil.deviceSupport, and any other type falls through to the bind prompt.
            if (bindType == StatusConstants.DeviceBindType.bindByOther) {
                holder.tvStatus.setText(context.getString(R.string.isOtherBind));
            } else if (BleUtil.deviceSupport(bindType)) {
                holder.tvStatus.setText(context.getString(R.string.unconnected));
            } else {
                holder.tvStatus.setText(context.getString(R.string.click_bind));
            }
        }
        return convertView;
    }

    /**
     * Caches a row's three TextViews in the view's tag so recycled rows skip the lookups.
     */
    class ViewHolder {
        TextView tvName;
        TextView tvType;
        TextView tvStatus;
    }
}
