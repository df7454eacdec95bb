/*
 * Runs OkHttpManager's form post and multipart post against a local JDK HttpServer. The server
 * records each request's content type, cookie and body under its path and answers every request
 * with the same JSON. The login answer sets a session cookie, and the later upload must carry it,
 * so the two calls in the test depend on their order. Each callback's result is read only after
 * the main looper has run until the callback filled its slot.
 */
package com.alberia.marathon.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alberia.marathon.AppDriver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
public class OkHttpManagerTest {

    private HttpServer server;
    private String base;
    /** path -> [Content-Type, Cookie, body] of the last request */
    private final Map<String, String[]> seen = new HashMap<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and the real port is read back to build the
        // base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Reads the whole body before answering, records it under the request path and replies 200
     * with the fixed JSON. A later request to the same path overwrites the earlier entry.
     */
    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
        }
        // The handler runs on the server's threads, not the test thread, so writes to the map are
        // locked.
        synchronized (seen) {
            seen.put(ex.getRequestURI().getPath(), new String[]{ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestHeaders().getFirst("Cookie"), body.toString("UTF-8")});
        }
        if (ex.getRequestURI().getPath().equals("/user/login")) {
            // Only the login answer sets the cookie, so a cookie on any later request shows that
            // the client kept it.
            ex.getResponseHeaders().add("Set-Cookie", "sid=s3cr3t; Path=/");
        }
        byte[] answer = "{\"ret\":200}".getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Runs the main looper until the callback has answered. */
    private static String await(String[] result) {
        AppDriver.until(() -> result[0] != null);
        return result[0];
    }

    private OkHttpManager.OkHttpCallback callback(final String[] result) {
        return new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                // A response delivered off the main thread is recorded as a different string. The
                // equality check in the test therefore also proves the callback ran on the main
                // looper.
                result[0] = Looper.myLooper() == Looper.getMainLooper() ? response : "not on the main thread";
            }

            @Override
            public void onFailure(IOException e) {
                result[0] = "failure " + e;
            }
        };
    }

    @Test
    public void formThenMultipartKeepTheSessionCookie() throws Exception {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("phone", "13800000000");
        // The space, the ampersand and the Chinese characters check that values are URL-encoded.
        // The integer checks that non-string values are sent as text.
        form.put("password", "跑 步&1");
        form.put("type", 1);
        String[] login = new String[1];
        OkHttpManager.getInstance().postByAsyn(base + "user/login", form, callback(login));
        assertEquals("{\"ret\":200}", await(login));
        String[] req = seen.get("/user/login");
        assertTrue(req[0].startsWith("application/x-www-form-urlencoded"));
        // After decoding, the fields come in the LinkedHashMap's insertion order, with the integer
        // 1 sent as "1".
        assertEquals("phone=13800000000&password=跑 步&1&type=1", URLDecoder.decode(req[2], "UTF-8"));

        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write("JPEGDATA".getBytes(StandardCharsets.UTF_8));
        }
        Map<String, File> files = new HashMap<>();
        files.put("picture", photo);
        Map<String, Object> params = new HashMap<>();
        params.put("uid", 7);
        String[] upload = new String[1];
        OkHttpManager.getInstance().postFiles(base + "upload/image", params, files, callback(upload));
        assertEquals("{\"ret\":200}", await(upload));
        req = seen.get("/upload/image");
        assertTrue(req[0].startsWith("multipart/form-data"));
        // The cookie from the login answer comes back on the upload.
        assertEquals("sid=s3cr3t", req[1]);
        // Each plain field is a part with its own length header; "7" is one byte, hence
        // Content-Length: 1.
        assertTrue(req[2].contains("name=\"uid\"\r\nContent-Length: 1\r\n\r\n7\r\n"));
        assertTrue(req[2].contains("name=\"picture\"; filename=\"" + photo.getName() + "\""));
        assertTrue(req[2].contains("\r\n\r\nJPEGDATA\r\n"));
    }
}
