package com.alberia.marathon;

import java.lang.reflect.Method;

/**
 * The backend stand-in for tests: one server for the whole test JVM, on the free port the build
 * reserves (surefire sets marathon.server to it, so every sandbox's HttpConstants points there).
 * The server is the copy of BackendServer in the JVM's own class loader, not a Robolectric
 * sandbox's, so all tests share it.
 */
public final class TestBackend {

    private TestBackend() {
    }

    private static Object call(String name, Class<?> type, Object arg) {
        try {
            Class<?> server = Class.forName("stub.backend.BackendServer", true, ClassLoader.getSystemClassLoader());
            Method method = server.getMethod(name, type);
            return method.invoke(null, arg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the server if it is not running and returns the base URL the app uses. */
    public static synchronized String url() {
        String url = System.getProperty("marathon.server");
        if (url == null) {
            url = "http://127.0.0.1:" + call("start", int.class, 0) + "/";
            System.setProperty("marathon.server", url);
        } else {
            call("start", int.class, Integer.parseInt(url.replaceAll(".*:(\\d+)/?$", "$1")));
        }
        return url;
    }

    /** The SMS code the stand-in last "sent" to the phone and that is not used yet, or null. */
    public static String smsCode(String phone) {
        return (String) call("lastSmsCode", String.class, phone);
    }
}
