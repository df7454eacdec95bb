package com.alberia.marathon;

import stub.backend.BackendServer;

/**
 * Starts the backend stand-in once (per class loader, i.e. per Robolectric sandbox) on a free port
 * and points the app's setting marathon.server at it. Call url() before anything loads
 * request.HttpConstants (e.g. in @BeforeClass or a static initializer): its URLs are read once.
 */
public final class TestBackend {

    private static String url;

    private TestBackend() {
    }

    public static synchronized String url() {
        if (url == null) {
            url = "http://127.0.0.1:" + BackendServer.start(0) + "/";
            System.setProperty("marathon.server", url);
        }
        return url;
    }

    /** The SMS code the stand-in last "sent" to the phone and that is not used yet, or null. */
    public static String smsCode(String phone) {
        return BackendServer.lastSmsCode(phone);
    }
}
