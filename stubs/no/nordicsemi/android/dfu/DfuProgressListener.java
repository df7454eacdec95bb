// Stand-in for the DFU library's DfuProgressListener (no.nordicsemi.android.dfu): the steps of a firmware update
// as DfuBaseService reports them through DfuServiceListenerHelper, on the main thread.
package no.nordicsemi.android.dfu;

public interface DfuProgressListener {
    void onDeviceConnecting(String deviceAddress);

    void onDeviceConnected(String deviceAddress);

    void onDfuProcessStarting(String deviceAddress);

    void onDfuProcessStarted(String deviceAddress);

    void onEnablingDfuMode(String deviceAddress);

    /**
     * percent of the file sent (0..100); speed and avgSpeed in bytes per millisecond (last step and whole
     * transfer); the stand-in sends one part, so currentPart and partsTotal are 1.
     */
    void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void onFirmwareValidating(String deviceAddress);

    void onDeviceDisconnecting(String deviceAddress);

    void onDeviceDisconnected(String deviceAddress);

    void onDfuCompleted(String deviceAddress);

    void onDfuAborted(String deviceAddress);

    /** error is one of DfuBaseService.ERROR_*, errorType DfuBaseService.ERROR_TYPE_*. */
    void onError(String deviceAddress, int error, int errorType, String message);
}
