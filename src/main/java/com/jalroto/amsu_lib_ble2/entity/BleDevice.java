package com.jalroto.amsu_lib_ble2.entity;

/**
 * A band, as scanned and as kept in BleDeviceDataUtils. Two devices are the same device when their
 * MAC addresses are equal (it lives in a Set). bindType is BleUtil's int form of
 * StatusConstants.DeviceBindType (0 = not bound). isDB marks a stored device not seen by the
 * current scan; it is screen state and is not stored.
 */
public class BleDevice {
    private String name;
    private String state;
    private String mac;
    private String LEName;
    private int deviceType;
    private int rssi;
    private int bindType;
    private int clothDeviceType;
    private String hardWareVersion;
    private String softWareVersion;
    private String modelNumber;
    private transient boolean isDB;

    public BleDevice(String name, String state, String mac, String LEName, int deviceType, int rssi) {
        this.name = name;
        this.state = state;
        this.mac = mac;
        this.LEName = LEName;
        this.deviceType = deviceType;
        this.rssi = rssi;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLEName() {
        return LEName;
    }

    public int getBindType() {
        return bindType;
    }

    public void setBindType(int bindType) {
        this.bindType = bindType;
    }

    public boolean getIsDB() {
        return isDB;
    }

    public void setIsDB(boolean isDB) {
        this.isDB = isDB;
    }

    public void setClothDeviceType(int clothDeviceType) {
        this.clothDeviceType = clothDeviceType;
    }

    public String getHardWareVersion() {
        return hardWareVersion;
    }

    public void setHardWareVersion(String hardWareVersion) {
        this.hardWareVersion = hardWareVersion;
    }

    public String getSoftWareVersion() {
        return softWareVersion;
    }

    public void setSoftWareVersion(String softWareVersion) {
        this.softWareVersion = softWareVersion;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BleDevice)) return false;
        String other = ((BleDevice) o).mac;
        return mac == null ? other == null : mac.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return mac == null ? 0 : mac.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return "BleDevice{" + LEName + ", mac=" + mac + ", bindType=" + bindType + '}';
    }
}
