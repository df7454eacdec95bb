package com.jalroto.amsu_lib_ble2.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The head of a raw ECG file (what BleServiceProxy.startRecording writes). File layout:
 * head, 16 bytes, big-endian as DataOutputStream writes them:
 *   int  magic      0x45434731, "ECG1"
 *   int  sampleFre  samples per second
 *   long startTime  when the recording started, ms since 1970
 * then the raw samples, each a signed 16-bit value, low byte first, until the end of the file
 * (read them with BaseDataUtil.getShortByTwoBytes).
 */
public class FileWriteHelper {
    public static final int ECG_FILE_MAGIC = 0x45434731;
    public static final int ECG_FILE_HEAD_SIZE = 16;

    public static class EcgFileHead {
        public int sampleFre;
        public long startTime;

        public EcgFileHead(int sampleFre, long startTime) {
            this.sampleFre = sampleFre;
            this.startTime = startTime;
        }
    }

    /** Reads the head; the stream is then at the first sample. Throws IOException for a file without the head. */
    public static EcgFileHead readEcgFileHead(DataInputStream in) throws IOException {
        int magic = in.readInt();
        if (magic != ECG_FILE_MAGIC) {
            throw new IOException("not an ECG file (head " + Integer.toHexString(magic) + ")");
        }
        int sampleFre = in.readInt();
        long startTime = in.readLong();
        return new EcgFileHead(sampleFre, startTime);
    }

    /** Creates (or truncates) file with only the head; the samples are appended after it. */
    public static void writeEcgFileHead(File file, EcgFileHead head) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file, false));
        try {
            out.writeInt(ECG_FILE_MAGIC);
            out.writeInt(head.sampleFre);
            out.writeLong(head.startTime);
        } finally {
            out.close();
        }
    }
}
