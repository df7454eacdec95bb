/*
 * Downloads an ECG recording into an ecg folder under external storage, or reuses an existing copy
 * when its size matches the length the server reports, and then decodes it. Decoding reads a
 * header for the sample rate and stores it in the shared BleConstants.oneSecondFrame. That rate
 * initialises the singleton filter, and each two-byte sample then runs through the high-pass and
 * then the low-pass stage. readEcgComplete runs on whichever thread did the parsing, while
 * download failures are posted to the activity's UI thread.
 */
package com.alberia.marathon.utils;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.alberia.marathon.request.OkHttpManager;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.util.BaseDataUtil;
import com.jalroto.amsu_lib_ble2.util.EcgFilterUtil;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EcgParseManager {
    private final String TAG = "EcgParseManager";
    private Activity context;
    private EcgFilterUtil ecgFilterUtil;
    private ParseCallback parseCallback;

    public EcgParseManager(Activity context) {
        // Without a callback the samples are parsed but never delivered.
        this.context = context;
        ecgFilterUtil = EcgFilterUtil.getInstance();
    }

    public EcgParseManager(Activity context , ParseCallback parseCallback) {
        this.context = context;
        this.parseCallback = parseCallback;
        ecgFilterUtil = EcgFilterUtil.getInstance();
    }


    private FileInputStream fileInputStream = null;
    private DataInputStream dataInputStream = null;

    /**
     * Each stream field gets its own close attempt, even if the other close fails.
     */
    public void closeReadFile() {
        try {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("EcgAct", e.toString());
        }

        try {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("EcgAct", e.toString());
        }
    }

    public void parseReplayEcg(String ecgUrl) {
        // Both directories are created before the URL is checked, so even an empty URL leaves them
        // in place.
        File hxDir = new File(Environment.getExternalStorageDirectory(), "hx");
        if (!hxDir.exists()) {
            hxDir.mkdir();
        }

        final File hxFile = new File(hxDir, "ecg");
        if (!hxFile.exists()) {
            hxFile.mkdir();
        }

        // An empty URL or the literal text "null" returns silently; neither callback fires.
        if (TextUtils.isEmpty(ecgUrl) || TextUtils.equals("null", ecgUrl)) {
            return;
        }

        // The local name is the last path segment: ".../records/a1.ecg" is stored as ecg/a1.ecg.
        String ecgName = ecgUrl.substring(ecgUrl.lastIndexOf("/") + 1);
        final File eFile = new File(hxFile.getPath() + "/" + ecgName);
        if (eFile.exists()) {
            //后台服务器的文件和本地的文件对比，大小是否一致
            //一致则不重新下载，
            //不一致，则重新下载新的
            try {
                URL url = new URL(ecgUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // getContentLength makes a request on the calling thread. On any exception here
                // the local copy is parsed as it is.
                int httpFileSize = conn.getContentLength();
                // getContentLength returns -1 when the server sends no length, and that never
                // equals a file size, so the file is downloaded again.
                if (httpFileSize != (int) eFile.length()) {
                    OkHttpManager.getInstance().download(ecgUrl, hxFile.getPath(), ecgName, new OkHttpManager.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            // Parses the fixed local path rather than the file handed back by the
                            // download.
                            parseRealEcgReplayFile(eFile.getAbsolutePath());
                        }

                        @Override
                        public void onDownloading(int progress) {

                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            e.printStackTrace();
                            if (parseCallback != null) {
                                // runOnUiThread keeps the failure callback on the main thread even
                                // if the listener is called on another thread.
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseCallback.ecgReadFailed();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    parseRealEcgReplayFile(eFile.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
                parseRealEcgReplayFile(eFile.getAbsolutePath());
            }
        } else {
            OkHttpManager.getInstance().download(ecgUrl, hxFile.getPath(), ecgName, new OkHttpManager.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    parseRealEcgReplayFile(eFile.getAbsolutePath());
                }

                @Override
                public void onDownloading(int progress) {

                }

                @Override
                public void onDownloadFailed(Exception e) {
                    e.printStackTrace();
                    if (parseCallback != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parseCallback.ecgReadFailed();
                            }
                        });
                    }
                }
            });
        }
    }

    public void parseRealEcgReplayFile(String ecgPath) {
        List<Integer> ecgsData = new ArrayList<>();
        // A missing or empty path skips reading, and readEcgComplete then receives an empty list.
        if (!TextUtils.isEmpty(ecgPath) && new File(ecgPath).exists()) {
            DataInputStream dataInputStream = null;
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(new File(ecgPath));
                dataInputStream = new DataInputStream(fileInputStream);
                // The header must be read first: it supplies the sample rate the filter is
                // initialised with and leaves the stream at the first sample.
                BleConstants.oneSecondFrame = FileWriteHelper.readEcgFileHead(dataInputStream).sampleFre;
                ecgFilterUtil.Initfilter(BleConstants.oneSecondFrame);

                byte[] buffer = new byte[dataInputStream.available()];
                dataInputStream.read(buffer);
                // Samples are taken two bytes at a time. An odd trailing byte throws inside the
                // try, and the catch keeps the samples already added.
                for (int i = 0; i < buffer.length; i += 2) {
                    short signed = BaseDataUtil.getShortByTwoBytes(buffer[i], buffer[i + 1]);
                    // The high-pass output feeds the low-pass stage.
                    int ecg = ecgFilterUtil.miniEcgFilterLp(ecgFilterUtil.miniEcgFilterHp(signed));
                    ecgsData.add(ecg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Called after every attempt, whether the read succeeded, stopped part-way or never
        // started.
        if (parseCallback != null) {
            parseCallback.readEcgComplete(ecgsData);
        }
    }

    /**
     * ecgReadFailed signals that the download failed.
     */
    public interface ParseCallback {
        /**
         * Receives filtered samples in file order; the list can be empty.
         */
        void readEcgComplete(List<Integer> ecgs);

        void ecgReadFailed();
    }
}
