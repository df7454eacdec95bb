/*
 * Shows a list of BLE devices made of the stored (bound) devices plus scan results, with the
 * connected device placed at the top when it is found. initData and searchClick fill bindDatas
 * from BleDeviceDataUtils, and DeviceAdapter draws that same list. Scan, connect and bind messages
 * arrive through EventBus in onMessageEvent, change bindDatas in place, then redraw it. Tapping a
 * row either calls the detail listener or starts a connection through BleMainProxy, and a
 * BindDialog follows the bind messages. Which device counts as connected is read from the shared
 * static state in StatusConstants and BleMainProxy.BLE_CUR_CONNECT.
 */
package com.jalroto.amsu_lib_ble2.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.DeviceBindType;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.view.BindDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 蓝牙设备列表
 */
public class DeviceListFrag extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public final String TAG = DeviceListFrag.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The latest set read from the database, loaded again by both initData and searchClick.
     */
    private Set<BleDevice> bleDevices;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView lvBind;
    /**
     * This exact list instance is handed to DeviceAdapter, so every change made here appears only
     * after notifyBleAdapter. Where the connected device is found, it is inserted at index 0.
     */
    private List<BleDevice> bindDatas = new ArrayList<>();

    private DeviceAdapter bindAdapter;
    private TextView tvRefresh;

    /**
     * Scan window in milliseconds. When it ends, the refresh state is always cleared, but the scan
     * is stopped only if a device is connected.
     */
    private static final long SCAN_DURATION = 3000;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; it runs the delayed end-of-scan task.
     */
    private final Handler mHandler = new Handler();

    /**
     * Non-null while a bind dialog is in progress. The onBindOver callback set in startBind resets
     * it to null, and every bind or connect event checks for null before forwarding to it.
     */
    private BindDialog bindDialog = null;

    /**
     * 连接后设备详情的监听
     */
    public interface OnDeviceDetailClickListener {
        /**
         * Called when the tapped row is the device that is already connected, instead of
         * connecting again.
         */
        void onDeviceClick();
    }

    private OnDeviceDetailClickListener onDeviceDetailClickListener;

    public void setOnDeviceDetailClickListener(OnDeviceDetailClickListener onDeviceDetailClickListener) {
        this.onDeviceDetailClickListener = onDeviceDetailClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_device_list, null);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so bindAdapter already exists and notifyBleAdapter really
        // redraws the loaded rows.
        initData();

        // Events arrive on the main thread, so list changes from scan and connect messages never
        // race the adapter. The registration made here is released only in onDestroy, so a view
        // built again (the fragment detached and attached) keeps the first one.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the registration made in onActivityCreated; the isRegistered check there keeps
        // the two calls paired.
        EventBus.getDefault().unregister(this);
    }


    private void initView(View view) {
        mSwipeRefreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.main_color));
        mSwipeRefreshLayout.setOnRefreshListener(this);

        lvBind = view.findViewById(R.id.lv_data);
        bindAdapter = new DeviceAdapter(getActivity(), bindDatas);
        lvBind.setAdapter(bindAdapter);
        lvBind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's own item: the footer row has none, and onDeviceClick ignores null.
                onDeviceClick((BleDevice) parent.getItemAtPosition(position));
            }
        });


        // ListView添加底部view
        View footView = LayoutInflater.from(getContext()).inflate(R.layout.v_list_foot, null);
        tvRefresh = footView.findViewById(R.id.tv_refresh_ble);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openBle()) {
                    // 先搜索一下
                    searchClick();
                }
            }
        });
        // Because of the footer, the list has one more position than bindDatas; tapping the footer
        // gives a null item, which onDeviceClick drops.
        lvBind.addFooterView(footView);
    }

    /**
     * 初始化蓝牙适配器并加载已绑定设备列表，当前连接的设备排在最前
     */
    private void initData() {
        // The adapter is fetched once. It stays null when the system gives no BluetoothManager; in
        // that case openBle skips the enable request and searchClick shows the not-open toast.
        if (mBluetoothAdapter == null) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }

        BleDevice curDevcie = null;
        // A view built again loads the list again
        bindDatas.clear();
        // 检查已绑定设备列表
        bleDevices = BleDeviceDataUtils.getInstance(getContext()).getBleDeviceList();
        if (bleDevices != null && bleDevices.size() > 0) {
            for (BleDevice device : bleDevices) {
                // Marks every stored row as known only from the database, and onDeviceClick
                // ignores such rows. The flag is cleared only by the connected-device check below,
                // by a scan result or by a connect event.
                device.setIsDB(true);
                // Example: stored devices A, B and C, with B connected. A and C are appended, then
                // B is inserted at index 0, giving B, A, C.
                if (StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null
                        && TextUtils.equals(device.getMac(), BleMainProxy.BLE_CUR_CONNECT.getMac())) {
                    device.setIsDB(false);
                    curDevcie = device;
                } else {
                    bindDatas.add(device);
                }
            }

            if (curDevcie != null) {
                bindDatas.add(0, curDevcie);
            }

            notifyBleAdapter();
        }
    }

    /**
     * 点击设备检查状态
     */
    private void onDeviceClick(BleDevice device) {
        if (device == null) {
            return;
        }

        // Rows that carry only the database flag have not been seen in a scan or connection yet,
        // so a tap does nothing.
        if (device.getIsDB()) {
            return;
        }

        // The stored bind type is turned into a DeviceBindType. A supported type either opens
        // details or connects, and each other type is handled in the else branch.
        DeviceBindType deviceType = BleUtil.getBindByType(device.getBindType());
        if (BleUtil.deviceSupport(deviceType)) {
            // 没有连接,直接连接 如果已经连接 跳转
            if (StatusConstants.BLE_CONNECT && TextUtils.equals(StatusConstants.CUR_DEVICE_MAC, device.getMac())) {
                if (onDeviceDetailClickListener != null) {
                    onDeviceDetailClickListener.onDeviceClick();
                }
            } else {
                connectNewDevice(device);
            }
        } else {
            // An unbound device takes the same connect path as a supported one. Both the
            // not-supported type and any unknown type show the same no_support toast.
            if (deviceType == DeviceBindType.bindByOther) {
                // 跟别的设备绑定了
                AppToastUtil.showShortToast(getActivity(), getString(R.string.isOtherBind));
            } else if (deviceType == DeviceBindType.bindByNO) {
                // 没有绑定， 直接连接 进入绑定的流程
                connectNewDevice(device);
            } else if (deviceType == DeviceBindType.devideNOSupport) {
                AppToastUtil.showShortToast(getActivity(), getString(R.string.no_support));
            } else {
                AppToastUtil.showShortToast(getActivity(), getString(R.string.no_support));
            }
        }
    }

    private void connectNewDevice(BleDevice device) {
        // Stamps the start time and resets the update-dialog flag in shared static state before
        // the connect request is made. The device-change flag is set after the request.
        StatusConstants.CONNECT_START_TIME = System.currentTimeMillis();
        StatusConstants.isShowUpdateDialog = false;
        BleMainProxy.getInstance().connectDevice(device);
        StatusConstants.isChangerDevice = true;

        // 判断是否是新设备，新设备前端匹配
        if (device.getBindType() == 0) {
            startBind(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        int singleValue = event.singleValue; // 消息的值

        switch (event.messageType) { // 消息的分类
            // A device found by the scan is merged into the list by addDevice.
            case msgType_Device: // 设备消息
                addDevice(event.bleDevice);
                break;
            case msgType_Connect: // 连接消息
                if (singleValue == StatusConstants.CONNECT_TYPE_CONNECTED) {
                    LogUtil.i(TAG, "连接成功");
                    // On connection, the connected device is moved into the list first, then the
                    // open dialog, if any, is told.
                    addConnectDevice();

                    if (bindDialog != null) {
                        bindDialog.connect();
                    }
                } else if (singleValue == StatusConstants.CONNECT_TYPE_DISCONNECTED) {
                    // On disconnection, no row is removed; the list is only redrawn and the
                    // dialog, if any, is told.
                    notifyBleAdapter();
                    LogUtil.i(TAG, "设备断开");

                    if (bindDialog != null) {
                        bindDialog.disconnect();
                    }
                }
                break;
            case msgType_Bind: // 绑定信息
                String address = event.address;
                if (singleValue == StatusConstants.BIND_RELIEVE) {
                    // 解绑
                    bindRelese(address);
                    LogUtil.i(TAG, "解除绑定");
                } else if (singleValue == StatusConstants.BIND_SUCCESS) {
                    // 绑定成功
                    if (bindDialog != null) {
                        bindDialog.bindSuccess();
                    }
                } else if (singleValue == StatusConstants.BIND_FAIL) {
                    // 绑定失败

                    if (bindDialog != null) {
                        bindDialog.bindFail();
                    }
                } else if (singleValue == StatusConstants.BIND_START) {
                    // 没有绑定， 弹出弹窗

                    if (bindDialog == null || (!bindDialog.isShow())) {
                        startBind(getActivity());
                        bindDialog.bindProgress(BindDialog.BindProgress.BIND_CONNECTED);
                        bindDialog.bindProgress(BindDialog.BindProgress.BIND_START);
                    }

                } else if (singleValue == StatusConstants.BIND_OTHER) {
                    LogUtil.i(TAG, "已经被绑定");
                    if (bindDialog != null) {
                        bindDialog.dismiss();
                    }
                }
                break;
        }

    }

    @Override
    public void onRefresh() {
        searchClick();
    }

    private void startBind(Activity activity) {
        // Replaces any earlier dialog reference. The callback clears the field so that later bind
        // events are dropped once binding is over.
        bindDialog = new BindDialog(activity);
        bindDialog.setOnBindListener(new BindDialog.OnBindOverListener() {
            @Override
            public void onBindOver() {
                bindDialog = null;
            }
        });
    }

    /**
     * 新搜索到的设备添加到列表，如果设备已经在列表中只更新它的状态
     */
    private void addDevice(BleDevice newDevice) {

        try {
            // A null name is rejected here, and an empty name falls through the isEmpty check
            // below, so neither ever adds a row.
            if (newDevice == null || newDevice.getLEName() == null) {
                return;
            }

            String leName = newDevice.getLEName();
            if (!TextUtils.isEmpty(leName)) {
                // 不支持的硬件不显示

                if (!BleUtil.isSupportBindByHardware(leName)) {
                    return;
                }

                // Rows are matched by LE name, not by MAC, and only the first match is updated.
                // Example: a stored row X with MAC M1 and a scan reporting X with MAC M2 gives the
                // row M2, and it is saved to the database.
                boolean exist = false;
                int len = bindDatas.size();
                for (int i = 0; i < len; i++) {
                    BleDevice device = bindDatas.get(i);
                    if (device.getLEName().equals(newDevice.getLEName())) {
                        exist = true;
                        bindDatas.get(i).setIsDB(false);
                        if (device.getBindType() != newDevice.getBindType()) {
                            bindDatas.get(i).setBindType(newDevice.getBindType());
                        }
                        if (!device.getMac().equals(newDevice.getMac())) {
                            // 更新mac
                            device.setMac(newDevice.getMac());
                            BleDeviceDataUtils.getInstance(getContext()).updateBleDevice(device);
                        }
                        notifyBleAdapter();
                        break;
                    }
                }
                // An unseen device is put at index 0 if it is the connected one; otherwise it is
                // appended.
                if (!exist) {
                    newDevice.setIsDB(false);
                    // 去掉是数据库的标识
                    newDevice.setIsDB(false);
                    if (StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null
                            && TextUtils.equals(newDevice.getMac(), BleMainProxy.BLE_CUR_CONNECT.getMac())) {
                        bindDatas.add(0, newDevice);
                    } else {
                        bindDatas.add(newDevice);
                    }
                    notifyBleAdapter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "disposeScanReceive error:" + e.toString());
        }
    }

    /**
     * contains relies on BleDevice's equals. When the device is already listed, it is neither
     * moved to the top nor has its flag changed; the list is only redrawn.
     */
    private void addConnectDevice() {
        if (StatusConstants.BLE_CONNECT) {
            BleDevice connetDevice = BleMainProxy.BLE_CUR_CONNECT;
            if (!bindDatas.contains(connetDevice)) {
                connetDevice.setIsDB(false);

                if (StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null
                        && TextUtils.equals(connetDevice.getMac(), BleMainProxy.BLE_CUR_CONNECT.getMac())) {
                    bindDatas.add(0, connetDevice);
                } else {
                    bindDatas.add(connetDevice);
                }
            }

            notifyBleAdapter();
        }
    }

    private void notifyBleAdapter() {
        // Guards calls made before initView has created the adapter.
        if (bindAdapter != null) {
            bindAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 解除绑定的时候，把该设备的绑定状态修改为没有绑定
     */
    private void bindRelese(String address) {
        // The loop does not stop at the first match, so the last row with this MAC is the one
        // changed. With no match, the list is only redrawn.
        BleDevice unBindDevice = null;
        for (BleDevice device : bindDatas) {
            if (device.getMac().equals(address)) {
                unBindDevice = device;
            }
        }
        if (unBindDevice != null) {
            // The bind type is stored as the number that BleUtil maps from bindByNO, so
            // onDeviceClick later treats the row as unbound.
            unBindDevice.setBindType(BleUtil.getTypeByBind(DeviceBindType.bindByNO));
        }
        notifyBleAdapter();
    }

    /**
     * 检查蓝牙是否开启
     */
    private boolean openBle() {
        // Without a context or the BLE system feature, no search can run, so the method shows a
        // toast and returns false.
        if (getContext() == null
                || !getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AppToastUtil.showShortToast(getContext(), getString(R.string.updated_tips7));
            return false;
        }
        // When the adapter is off, the system enable screen is started with REQUEST_ENABLE_BT and
        // false is returned, so the search waits for another tap. A null adapter returns true
        // here.
        if (mBluetoothAdapter != null && (!mBluetoothAdapter.isEnabled()) && getActivity() != null) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getActivity().startActivityForResult(enableBtIntent, BleUtil.REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }

    private void searchClick() {
        // The list is emptied and redrawn first, so rows return only from the database and from
        // new scan events.
        refreshing(true);
        bindDatas.clear();
        notifyBleAdapter();

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            bleDevices = BleDeviceDataUtils.getInstance(getContext()).getBleDeviceList();
            if (bleDevices != null && bleDevices.size() > 0) {
                // 加入已绑定设备，当前连接的设备去掉数据库标识
                for (BleDevice device : bleDevices) {
                    // Only the connected device's database flag is cleared here. Other stored rows
                    // keep whatever flag their objects already carry.
                    if (StatusConstants.BLE_CONNECT && TextUtils.equals(BleMainProxy.BLE_CUR_CONNECT.getMac(), device.getMac())) {
                        device.setIsDB(false);
                    }
                    bindDatas.add(device);
                }
            }
            BleMainProxy.getInstance().scanBle();

            // The delayed task is not cancelled when the fragment goes away; refreshing relies on
            // its isAdded check for that case.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (StatusConstants.BLE_CONNECT) {
                        BleMainProxy.getInstance().stopScanBle();
                    }
                    refreshing(false);
                }
            }, SCAN_DURATION);
        } else {
            AppToastUtil.showShortToast(getContext(), getString(R.string.ble_no_open));
            LogUtil.d(TAG, "蓝牙未连接");
            refreshing(false);
        }

    }

    /**
     * 修改刷新状态
     */
    private void refreshing(boolean flag) {
        // Guards the delayed call from searchClick, which can run after the fragment has been
        // detached from its activity.
        if (!isAdded()) {
            return;
        }
        try {
            mSwipeRefreshLayout.setRefreshing(flag);
            // Pull-to-refresh and the footer button are both disabled while a scan runs, so no
            // second search can start until the scan window ends.
            mSwipeRefreshLayout.setEnabled(!flag);
            if (flag) {
                tvRefresh.setEnabled(false);
                tvRefresh.setText(getString(R.string.device_search_label));
            } else {
                tvRefresh.setEnabled(true);
                tvRefresh.setText(getString(R.string.search_device));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Public entry that runs the same clear, reload and scan sequence as a pull-to-refresh.
     */
    public void releaseDevice() {
        searchClick();
    }
}
