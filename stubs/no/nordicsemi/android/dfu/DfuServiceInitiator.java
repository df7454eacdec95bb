// Stand-in for the DFU library's DfuServiceInitiator (no.nordicsemi.android.dfu): collects the device and the
// firmware file and starts the app's DfuBaseService subclass with them in the intent.
package no.nordicsemi.android.dfu;

import android.content.Context;
import android.content.Intent;

public final class DfuServiceInitiator {
    private final String deviceAddress;
    private String filePath;

    public DfuServiceInitiator(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /** No effect: the stand-in's service shows no notification either way. */
    public DfuServiceInitiator setDisableNotification(boolean disableNotification) {
        return this;
    }

    /** The firmware package (a .zip) by its path on the device. */
    public DfuServiceInitiator setZip(String path) {
        this.filePath = path;
        return this;
    }

    public void start(Context context, Class<? extends DfuBaseService> service) {
        Intent intent = new Intent(context, service);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        intent.putExtra(DfuBaseService.EXTRA_FILE_PATH, filePath);
        context.startService(intent);
    }
}
