/*
 * Sends the app's HTTP requests through one shared OkHttpClient whose cookie jar reads and writes
 * the persistor directly. The public request methods only build a Request and hand it to enqueue.
 * enqueue turns a non-2xx answer into an IOException and reads the body text on OkHttp's thread,
 * and both outcomes then reach the OkHttpCallback through mainHandler. A build error in the three
 * post methods, or a URL that getByAsyn cannot parse, is reported through the same onFailure path.
 * download uses its own callback, which streams the body to a file and reports progress.
 */
package com.alberia.marathon.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alberia.marathon.MPApp;
import com.alberia.marathon.entity.UserInfoEntity;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 网络请求：一个 OkHttpClient，会话 cookie 由 SharedPrefsCookiePersistor 保存。
 * OkHttpCallback is called on the main thread (callers touch views); OnDownloadListener is called
 * on the download's own thread.
 */
public class OkHttpManager {

    /**
     * Replaced by getInstance whenever the application context changes, and otherwise never reset.
     */
    private static OkHttpManager instance;

    private final Context context;
    private final OkHttpClient client;
    /**
     * Bound to the main looper, so every OkHttpCallback call runs on the UI thread, whichever
     * thread the request finished on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpManager(Context context) {
        this.context = context;
        // A connect that stalls for 15 s, a read that waits over 30 s or a write that waits over
        // 60 s fails the call, and each of these arrives as a failure.
        client = new OkHttpClient.Builder()
                .cookieJar(new PersistorCookieJar(new SharedPrefsCookiePersistor(context)))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * One manager per Application (Robolectric gives each test a new one, with its own
     * preferences, so the cookies follow it).
     */
    public static synchronized OkHttpManager getInstance() {
        Context app = MPApp.getAppContext();
        // Comparing against the current application context rebuilds the client when the
        // Application changes, so its cookie persistor reads that application's preferences.
        if (instance == null || instance.context != app) {
            instance = new OkHttpManager(app);
        }
        return instance;
    }

    /**
     * POST application/x-www-form-urlencoded, each value as String.valueOf(value).
     */
    public void postByAsyn(String url, Map<String, ?> params, OkHttpCallback callback) {
        try {
            FormBody.Builder body = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    // String.valueOf is applied to every value, so a null value is sent as the
                    // text "null"; a null map sends an empty form.
                    body.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            enqueue(new Request.Builder().url(url).post(body.build()).build(), callback);
        } catch (RuntimeException e) {
            // A URL the builder rejects, such as one without an http or https scheme, surfaces
            // here as an IllegalArgumentException and is reported through onFailure instead of
            // being thrown to the caller.
            deliverFailure(callback, new IOException(e));
        }
    }

    /**
     * GET with the params added to the query string (after '&' when the url already has a query).
     */
    public void getByAsyn(String url, Map<String, ?> params, OkHttpCallback callback) {
        // HttpUrl.parse returns null for anything it cannot read, and that becomes an onFailure
        // with the bad URL in its message.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            deliverFailure(callback, new IOException("bad url: " + url));
            return;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // addQueryParameter encodes keys and values: a url ending in ?a=1 with params {b:
                // 2} ends in ?a=1&b=2.
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        enqueue(new Request.Builder().url(builder.build()).get().build(), callback);
    }

    /**
     * POST multipart/form-data: the params as form fields, each file as a part named by its key
     * with the file's name as filename. Null files are left out.
     */
    public void postFiles(String url, Map<String, ?> params, Map<String, File> files, OkHttpCallback callback) {
        try {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    body.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    // Each file entry goes through addFilePart, so a null File is skipped without
                    // dropping the other parts.
                    addFilePart(body, entry.getKey(), entry.getValue());
                }
            }
            enqueue(new Request.Builder().url(url).post(body.build()).build(), callback);
        } catch (RuntimeException e) {
            // e.g. a body without any part
            deliverFailure(callback, new IOException(e));
        }
    }

    /**
     * POST multipart/form-data of the profile: the entity's public fields that are not null, under
     * their own names, except birthday and icon, which come from the arguments: birthday as given,
     * and the avatar as a file part "icon" when iconPath is an existing local file (otherwise
     * iconPath, when not empty, as the field "icon").
     */
    public void postUserInfo(String url, UserInfoEntity user, String birthday, String iconPath, OkHttpCallback callback) {
        try {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // getFields lists the public fields, inherited ones included; static ones are skipped
            // so that constants are not sent as form fields.
            for (Field field : UserInfoEntity.class.getFields()) {
                String name = field.getName();
                if (Modifier.isStatic(field.getModifiers()) || "birthday".equals(name) || "icon".equals(name)) {
                    continue;
                }
                // field.get can throw IllegalAccessException, which is caught below and reported
                // as onFailure.
                Object value = field.get(user);
                if (value != null) {
                    body.addFormDataPart(name, String.valueOf(value));
                }
            }
            // A null birthday leaves the field out of the form entirely.
            if (birthday != null) {
                body.addFormDataPart("birthday", birthday);
            }
            if (!TextUtils.isEmpty(iconPath)) {
                File icon = new File(iconPath);
                // Worked case: a path to an existing local image is uploaded as the file part
                // "icon". Any other non-empty text, such as a path that names no file here, is
                // sent as plain text.
                if (icon.isFile()) {
                    addFilePart(body, "icon", icon);
                } else {
                    body.addFormDataPart("icon", iconPath);
                }
            }
            enqueue(new Request.Builder().url(url).post(body.build()).build(), callback);
        } catch (IllegalAccessException | RuntimeException e) {
            deliverFailure(callback, new IOException(e));
        }
    }

    /**
     * GET url into dir/fileName. The listener is called on the download thread; a partly written
     * file is deleted on failure.
     */
    public void download(String url, String dir, String fileName, final OnDownloadListener listener) {
        final File folder = new File(dir);
        final File target = new File(folder, fileName);
        Request request;
        try {
            // A URL the builder rejects is reported right here, on the caller's thread, before any
            // request starts; only the later outcomes arrive on the download thread.
            request = new Request.Builder().url(url).get().build();
        } catch (RuntimeException e) {
            listener.onDownloadFailed(e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    ResponseBody body = response.body();
                    // contentLength is -1 when the server sends no length, and that turns progress
                    // reporting off for this download.
                    long total = body.contentLength();
                    // The target folder is created when needed; if it cannot be created, the
                    // download fails before anything is written.
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        throw new IOException("cannot create " + folder);
                    }
                    in = body.byteStream();
                    out = new FileOutputStream(target);
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int lastProgress = -1;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // Progress is reported only when the whole percent changes. With total
                            // 20000 and full 8192-byte reads, done goes 8192, 16384, 20000, giving
                            // 40, 81 and 100.
                            int progress = (int) (done * 100 / total);
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                listener.onDownloading(progress);
                            }
                        }
                    }
                    // Closing here, before onDownloadSuccess, flushes the file and lets a close
                    // error fail the download; setting out to null keeps finally from closing it a
                    // second time.
                    out.close();
                    out = null;
                    listener.onDownloadSuccess(target);
                } catch (Exception e) {
                    // The stream is closed before the delete, so the partly written file is no
                    // longer held open when it is removed.
                    closeQuietly(out);
                    out = null;
                    target.delete();
                    listener.onDownloadFailed(e);
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                    // Closing the response frees its connection on every path, success or failure.
                    response.close();
                }
            }
        });
    }

    private static void addFilePart(MultipartBody.Builder body, String name, File file) {
        if (file == null) {
            return;
        }
        // The content type is guessed from the file extension, so "a.png" gives image/png; an
        // unknown extension falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
        body.addFormDataPart(name, file.getName(), RequestBody.create(mediaType, file));
    }

    private void enqueue(Request request, final OkHttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, e);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // Any non-2xx status becomes an IOException, so onSuccess only sees the bodies
                    // of successful answers.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The body is read on OkHttp's thread because finally closes the response
                    // before the posted Runnable runs; only the text crosses to the main thread.
                    final String text = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(call, text);
                        }
                    });
                } catch (IOException e) {
                    deliverFailure(callback, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliverFailure(final OkHttpCallback callback, final IOException e) {
        // Posting even when already on the main thread means onFailure always runs after the
        // request method has returned, never inside it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Close errors are dropped because the outcome has already been decided by the time this runs.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Cookies live in the persistor only, read on every request, so clearing it elsewhere (logout)
     * takes effect at once. Expired cookies that a response sends remove the stored ones.
     */
    private static class PersistorCookieJar implements CookieJar {
        private final SharedPrefsCookiePersistor persistor;

        PersistorCookieJar(SharedPrefsCookiePersistor persistor) {
            this.persistor = persistor;
        }

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<Cookie> keep = new ArrayList<>();
            List<Cookie> expired = new ArrayList<>();
            long now = System.currentTimeMillis();
            // A cookie sent with a past expiry, as a server does to delete it, goes to the expired
            // list; for example, Max-Age=0 gives an expiresAt before now.
            for (Cookie cookie : cookies) {
                (cookie.expiresAt() < now ? expired : keep).add(cookie);
            }
            if (!expired.isEmpty()) {
                persistor.removeAll(expired);
            }
            if (!keep.isEmpty()) {
                persistor.saveAll(keep);
            }
        }

        /** The persistor drops expired cookies as it loads them. */
        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> matching = new ArrayList<>();
            for (Cookie cookie : persistor.loadAll()) {
                // matches checks the cookie's domain, path and secure flag against the request
                // URL, so only cookies valid for this host and path are sent.
                if (cookie.matches(url)) {
                    matching.add(cookie);
                }
            }
            return matching;
        }
    }

    public interface OkHttpCallback {
        /**
         * response is the body text of a 2xx answer, delivered on the main thread.
         */
        void onSuccess(Call call, String response);

        void onFailure(IOException e);
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        /**
         * @param progress 0-100; only called when the server gives the length
         */
        void onDownloading(int progress);

        /**
         * Receives the IOException of a network or HTTP failure, or any other exception thrown
         * while saving the file.
         */
        void onDownloadFailed(Exception e);
    }
}
