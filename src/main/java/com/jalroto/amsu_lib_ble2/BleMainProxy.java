/*
 * Coordinates BLE scanning, connection and device binding through one shared instance. init must
 * run first: it loads the stored devices, binds BleService, starts scanning, and registers a
 * receiver for the per-minute time tick and for Bluetooth on/off changes. Connection state lives
 * in static fields, StatusConstants and BLE_CUR_CONNECT. The public methods and the service
 * callbacks in bleCallbackImp both read and update that state. Outcomes are posted as events
 * through BleBusPostUtil.
 */
package com.jalroto.amsu_lib_ble2;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.DeviceBindType;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.BleBusPostUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.ble.ble.BleService;

import java.util.List;
import java.util.Set;

public class BleMainProxy {
    public final String TAG = BleMainProxy.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept in this static field afterwards.
     */
    private static BleMainProxy mInstance;
    private Set<BleDevice> bleDevices;
    /**
     * Device chosen for the current or pending connection. While it is non-null, connectDBDevice
     * does nothing. onServiceConnected checks its name to choose the BLE flag.
     */
    public static BleDevice BLE_CUR_CONNECT;
    /**
     * The Activity given to init, used for binding, receiver registration and toasts. unBindAll
     * does nothing while it is null.
     */
    private Context context;
    private BleDeviceDataUtils bleDeviceDataUtils;
    private BleServiceProxy bleServiceProxy;
    private BleScanProxy bleScanProxy;
    /**
     * True when the pending connection came from a stored device through connectDBDevice. In that
     * case connectError clears BLE_CUR_CONNECT so later stored-device attempts are not blocked.
     */
    private boolean isConnectInDB = false;

    public static BleMainProxy getInstance() {
        if (mInstance == null)
            mInstance = new BleMainProxy();
        return mInstance;
    }

    /**
     * 注册监听
     */
    public void init(final Activity mContext, final BleConfiguration bleConfiguration) {
        context= mContext;
        BleConstants.bleConfiguration = bleConfiguration;
        this.bleDeviceDataUtils = BleDeviceDataUtils.getInstance(mContext);
        if (bleDeviceDataUtils != null) {
            bleDeviceDataUtils.findAllBleDevice();
            bleDevices = bleDeviceDataUtils.getBleDeviceList();
        }
        bleServiceProxy = BleServiceProxy.getInstance();
        // Binding is asynchronous: the service reaches bleServiceProxy only later, when
        // onServiceConnected runs, not during init.
        mContext.bindService(new Intent(mContext,BleService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        bleScanProxy = new BleScanProxy(mContext, bleDeviceDataUtils);
        bleScanProxy.startScanBle();

        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK arrives once a minute, and only to receivers registered in code like
        // this one. It drives the service liveness check.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(receiver, filter);
        LogUtil.d(TAG, "init BleMainProxy");
    }


    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null )
                return;

            if (action.equals(Intent.ACTION_TIME_TICK)) {
                Log.i(TAG, "Intent.ACTION_TIME_TICK");
                isRestartService(context);
            }else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Defaults to 0 when the extra is missing, which matches neither case below.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "STATE_ON");
                        // Scanning resumes only if no device is connected.
                        if (!StatusConstants.BLE_CONNECT)
                            bleScanProxy.startScanBle();
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "STATE_OFF");
                        // Only a connected state is torn down. bleDisconnected clears the status
                        // fields and posts a disconnected event.
                        if (StatusConstants.BLE_CONNECT) {
                            bleScanProxy.stopScanBle();
                            bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * 判断服务是否被回收，被回收则重新绑定
     */
    private void isRestartService(Context context){
        try{
            // If BleService is no longer running, the connection state is reset, scanning restarts
            // and the service is bound again. The new onServiceConnected then hands it to
            // bleServiceProxy.
            boolean isServiceLive = isServiceExisted(context);
            LogUtil.d(TAG, "service is live:" + isServiceLive);
            if (!isServiceLive) {
                this.bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
                bleScanProxy.startScanBle();
                context.bindService(new Intent(context,BleService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /***
     * 判断服务是否被回收
     */
    private boolean isServiceExisted(Context context){
        try{
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // On newer Android versions this lists only the caller's own services.
            List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);

            for (int i = 0; i < serviceList.size(); i++) {
                // Matches on the fully qualified class name. Any exception in the lookup falls
                // through to false, so it counts as not running.
                if ((serviceList.get(i).service.getClassName() ).equals("com.ble.ble.BleService")) {
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e(TAG,e.toString());
        }
        return false;
    }

    /**
     * Undoes init: stops scanning, disconnects a connected device, unbinds the service and
     * unregisters the receiver.
     */
    public void unBindAll(){
        if(context!=null){
            bleScanProxy.stopScanBle();
            if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC))
                BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
            context.unbindService(mServiceConnection);
            context.unregisterReceiver(receiver);
        }
    }

    public void scanBle() {
        // Does nothing until init has created bleScanProxy.
        if (bleScanProxy != null)
            bleScanProxy.startScanBle();
    }

    public void stopScanBle() {
        if (bleScanProxy != null)
            bleScanProxy.stopScanBle();
    }

    /**
     * 链接数据库设备
     */
    public void connectDBDevice(BleDevice bleDevice) {
        // Skipped while a device is connected or while another connection is pending through
        // BLE_CUR_CONNECT.
        if (StatusConstants.BLE_CONNECT || BLE_CUR_CONNECT != null) {
            return;
        }

        // Re-reads the stored list so devices saved since init are included.
        bleDevices = bleDeviceDataUtils.getBleDeviceList();
        if (bleDevices != null && bleDevices.size() > 0) {
            for (BleDevice device : bleDevices) {
                String bound_mac = bleDevice.getMac();
                DeviceBindType scannedBindType = BleUtil.getBindByType(bleDevice.getBindType());
                DeviceBindType storedBindType = BleUtil.getBindByType(device.getBindType());
                // A stored device qualifies only if its MAC equals the given device's MAC, its
                // stored bind type is supported, and both bind types map to the same
                // DeviceBindType. The first match wins. For example, equal MACs with differing
                // bind types give no connection.
                if (TextUtils.equals(device.getMac(), bound_mac) && BleUtil.deviceSupport(storedBindType) && scannedBindType==storedBindType) {
                    //绑定设备
                    isConnectInDB = true;
                    // The stored record, not the passed object, becomes the current device.
                    BLE_CUR_CONNECT = device;
                    bleScanProxy.connectDevice(bound_mac);
                    break;
                }
            }
        }
    }

    /**
     * 连接设备
     */
    public void connectDevice(BleDevice bleDevice) {
        // Any existing connection is dropped first, so this call switches devices.
        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC))
            BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);

        if (bleDevice != null) {
            // Set before the checks so that each early return can clear it again.
            BLE_CUR_CONNECT = bleDevice ;

            String bound_leName = bleDevice.getLEName();
            String bound_mac = bleDevice.getMac();
            DeviceBindType bindType = BleUtil.getBindByType(bleDevice.getBindType());
            // A device bound by someone else is rejected. State is cleared, a toast is shown, a
            // BIND_OTHER bind event is posted, and the link to that MAC is dropped.
            if(bindType == DeviceBindType.bindByOther){
                Log.e(TAG, "设备已经被其他人绑定：" + bound_leName);
                BLE_CUR_CONNECT = null ;
                StatusConstants.BLE_CONNECT = false;
                StatusConstants.CUR_DEVICE_MAC = "" ;

                AppToastUtil.showShortToast(context, context.getString(R.string.device_hint));
                BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Bind, StatusConstants.BIND_OTHER, bound_mac);
                BleServiceProxy.getInstance().disconnect(bound_mac);
                return;
            }

            // 绑定 30秒 超时
            if ( StatusConstants.IN_BIND && (System.currentTimeMillis() - StatusConstants.BIND_START_TIME)>StatusConstants.BIND_TIMEOUT) {
                Log.e(TAG, "设备绑定超时：" + bound_leName);
                BLE_CUR_CONNECT = null;
                StatusConstants.BLE_CONNECT = false;
                StatusConstants.CUR_DEVICE_MAC = "";
                BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Connect, StatusConstants.CONNECT_TYPE_TIMEOUT, bound_mac);
                StatusConstants.BIND_START_TIME = 0 ;
                return;
            }

            // Supported bind types and unbound devices are connected. isConnectInDB is cleared so
            // a later connectError leaves BLE_CUR_CONNECT set.
            if ( BleUtil.deviceSupport(bindType) || bindType== DeviceBindType.bindByNO) {
                isConnectInDB=false;
                bleScanProxy.connectDevice(bound_mac);
            }
        }

    }

    public void reConnectDevice(){
        if(!TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)){
            try {
                BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
                // Blocks the calling thread for two seconds between the disconnect and the
                // reconnect to the same MAC.
                Thread.sleep(2000);
                isConnectInDB = false;
                StatusConstants.BLE_CONNECT_ING = false;
                bleScanProxy.connectDevice(StatusConstants.CUR_DEVICE_MAC);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "reConnectDevice:" + e.toString());
            }
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i(TAG, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.i(TAG, "onServiceConnected");
            boolean isBLE = false;
            // For example, a current device named "BLE01" gives true. No current device, no name,
            // or a name without that prefix gives false.
            if (BLE_CUR_CONNECT != null && BLE_CUR_CONNECT.getLEName() != null && BLE_CUR_CONNECT.getLEName().startsWith("BLE")) {
                isBLE = true;
            }
            // Passes the binder and bleCallbackImp to bleServiceProxy. Connection outcomes come
            // back through that callback.
            bleServiceProxy.setBleService(service, isBLE, bleCallbackImp);
        }
    };


    /******************************业务逻辑处理 start*********************************/

    public void bleDisconnected(String mac) {
        // State is cleared before the disconnect call, and the event below is posted even when
        // that call throws, so listeners always see a disconnected status.
        StatusConstants.CUR_DEVICE_MAC = "";
        StatusConstants.BLE_CONNECT = false;
        StatusConstants.BLE_CONNECT_ING = false;
        try{
            BleServiceProxy.getInstance().disconnect(mac);
        }catch (Exception e){
            LogUtil.e(TAG,e.toString());
            e.printStackTrace();
        }
        BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Connect, StatusConstants.CONNECT_TYPE_DISCONNECTED, mac);
    }


    public void delDeviceInDB(String bleMac){
        // Acts only when a current device exists, and deletes that device rather than one looked
        // up by bleMac. bleMac is used only in the release event. The stored WiFi name and
        // password are blanked as well.
        if(BLE_CUR_CONNECT != null){
            bleDeviceDataUtils.deleteBleDevice(BLE_CUR_CONNECT);
            BLE_CUR_CONNECT = null;
            StatusConstants.BLE_CONNECT = false ;
            StatusConstants.CUR_DEVICE_MAC = "" ;
            SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY,"");
            SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY,"");
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_RELEASE, bleMac);
        }
    }

    /**
     * Receives connection outcomes from bleServiceProxy and keeps the static status fields in
     * step. Scanning stops on connect and restarts on disconnect.
     */
    private BleCallbackImp bleCallbackImp = new BleCallbackImp(){
        @Override
        public void connectSuccess(String mac) {
            StatusConstants.CUR_DEVICE_MAC = mac ;
            StatusConstants.BLE_CONNECT = true ;
            StatusConstants.BLE_CONNECT_ING = false;
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Connect, StatusConstants.CONNECT_TYPE_CONNECTED, mac);
            bleScanProxy.stopScanBle();
        }

        @Override
        public void disconnect(String mac) {
            bleDisconnected(mac);
            bleScanProxy.startScanBle();
        }

        @Override
        public void connectError(String mac) {
            StatusConstants.BLE_CONNECT_ING = false;
            // Only a stored-device attempt clears BLE_CUR_CONNECT, which lets connectDBDevice try
            // again. A target chosen through connectDevice stays set, as it also does after
            // connectTimeout.
            if (isConnectInDB){
                BLE_CUR_CONNECT=null;
            }
        }

        @Override
        public void connectTimeout(String mac) {
            StatusConstants.BLE_CONNECT_ING = false;
        }

        @Override
        public void saveBleDevice(BleDevice bleDevice) {
            // Fetched here when init never set it.
            if (bleDeviceDataUtils == null)
                bleDeviceDataUtils = BleDeviceDataUtils.getInstance(context);
            if (bleDeviceDataUtils != null && bleDevice != null)
                bleDeviceDataUtils.saveBleDevice(bleDevice);
        }
    };

    /**
     * 检查设备是不是在数据库中
     */
    public void checkDeviceInDB() {
        //是否存在数据库中
        if (BLE_CUR_CONNECT != null) {
            // Fetched here when init never set it. Nothing happens without a current device.
            if (bleDeviceDataUtils == null)
                bleDeviceDataUtils = BleDeviceDataUtils.getInstance(context);
            if (bleDeviceDataUtils != null)
                bleDeviceDataUtils.checkBleInDB(BLE_CUR_CONNECT);
        }
    }

}
