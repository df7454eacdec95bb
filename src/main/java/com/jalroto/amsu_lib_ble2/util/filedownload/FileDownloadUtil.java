/*
 * Downloads one URL asynchronously through a single OkHttpClient shared by every instance and
 * streams the response body into a file, reporting each outcome to a listener through a Handler on
 * the main looper. fileDownloadFile builds the request and enqueues it. Its callback checks the
 * status, copies the bytes, posts progress and then success. Every error path goes through failed,
 * which removes whatever file was begun before it posts the failure. Because progress and failed
 * both post through mainHandler, listener calls arrive in the order they were posted.
 */
package com.jalroto.amsu_lib_ble2.util.filedownload;

import android.content.Context;
import android.os.Handler;

import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file (a firmware package) with OkHttp on its background thread, into dir/name. url is
 * a full URL or, as DeviceUpdateAct gives it, the file's path on the app's server (the setting
 * marathon.server that HttpConstants.BASE_URL reads). The listener hears on the main thread: progress as the bytes arrive (percent 0..100, bytes so far,
 * total bytes; total is -1 and percent 0 when the server gives no length), then success or
 * failure. An HTTP status other than 2xx is a failure; a failed download leaves no file.
 */
public class FileDownloadUtil {
    private static final String TAG = "FileDownloadUtil";
    /**
     * Created lazily and kept for the life of the process, so the 15 s connect and 30 s read
     * timeouts apply to every download.
     */
    private static OkHttpClient client;
    private final Handler mainHandler;

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloadProgress(long percent, long current, long total);

        void onDownloadFailure();
    }

    public FileDownloadUtil(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Synchronized so that two downloads starting together build only one client.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public void fileDownloadFile(String url, final String dir, final String name, final OnDownloadListener listener) {
        Request request;
        try {
            HttpUrl full = HttpUrl.parse(url);
            if (full == null) {
                full = HttpUrl.get(System.getProperty("marathon.server", "http://127.0.0.1:8080/")).resolve(url);
            }
            request = new Request.Builder().url(full).build();
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "bad url " + url);
            failed(listener, null);
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "download failed: " + e);
                failed(listener, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Declared before the try so the catch can delete a file that was only partly
                // written.
                File file = new File(dir, name);
                ResponseBody body = response.body();
                try {
                    // A non-2xx status or a missing body is thrown as an IOException so it takes
                    // the same failure path as a read or write error.
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    File folder = new File(dir);
                    if (!folder.exists() && !folder.mkdirs()) {
                        throw new IOException("cannot make " + dir);
                    }
                    // contentLength is -1 when the server sends no length.
                    long total = body.contentLength();
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        long current = 0;
                        // Starting at -1 makes the first chunk always report, even at 0%.
                        long lastPercent = -1;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            current += n;
                            // With total 20000 the chunks give 8192*100/20000 = 40, then 81, then
                            // 100.
                            long percent = total > 0 ? current * 100 / total : 0;
                            // With a known length a progress post happens only when the whole
                            // percent changes, so there are at most 101 posts. With no length,
                            // every chunk posts with percent 0.
                            if (percent != lastPercent || total <= 0) {
                                lastPercent = percent;
                                progress(listener, percent, current, total);
                            }
                        }
                    } finally {
                        // Closed before success is posted, so the file is complete when the
                        // listener hears it. After a read or write error it is still closed before
                        // the catch deletes the file.
                        out.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onDownloadSuccess();
                        }
                    });
                } catch (IOException e) {
                    LogUtil.e(TAG, "download failed: " + e);
                    // Deletes the partial file, or the empty file if the error came before the
                    // copy.
                    failed(listener, file);
                } finally {
                    // Runs on every path and releases the body and its connection.
                    response.close();
                }
            }
        });
    }

    private void progress(final OnDownloadListener listener, final long percent, final long current, final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDownloadProgress(percent, current, total);
            }
        });
    }

    private void failed(final OnDownloadListener listener, File partial) {
        if (partial != null && partial.exists()) {
            partial.delete();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDownloadFailure();
            }
        });
    }
}
