package com.jalroto.amsu_lib_ble2.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writing ECG samples to files.
 */
public class IOUtil {
    private static final String TAG = "IOUtil";

    public interface WriteReadDataToFileStrategy {
        void writeArrayDataToBinaryFile(int[] data);

        void closeArrayDataStreamResource();
    }

    /**
     * Appends samples to a binary file, each as a signed 16-bit value, low byte first (values
     * outside the 16-bit range are clipped). The file is opened by the constructor (created with
     * its folder when missing; emptied first unless append) and stays open until
     * closeArrayDataStreamResource. Write errors are logged, not thrown.
     */
    public static class WriteReadDataToBinaryFile implements WriteReadDataToFileStrategy {
        private OutputStream out;

        public WriteReadDataToBinaryFile(String path, boolean append) {
            try {
                File file = new File(path);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                out = new BufferedOutputStream(new FileOutputStream(file, append));
            } catch (IOException e) {
                LogUtil.e(TAG, "open " + path + ": " + e);
            }
        }

        @Override
        public synchronized void writeArrayDataToBinaryFile(int[] data) {
            if (out == null || data == null) {
                return;
            }
            byte[] bytes = new byte[data.length * 2];
            for (int i = 0; i < data.length; i++) {
                int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, data[i]));
                bytes[2 * i] = (byte) v;
                bytes[2 * i + 1] = (byte) (v >> 8);
            }
            try {
                out.write(bytes);
            } catch (IOException e) {
                LogUtil.e(TAG, "write: " + e);
            }
        }

        @Override
        public synchronized void closeArrayDataStreamResource() {
            if (out == null) {
                return;
            }
            try {
                out.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close: " + e);
            }
            out = null;
        }
    }
}
