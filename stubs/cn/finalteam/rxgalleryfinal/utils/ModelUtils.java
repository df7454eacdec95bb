/*
 * Stand-in for RxGalleryFinal's ModelUtils (not served here): the debug switch; when on, the
 * picker logs what it loads and returns.
 */
package cn.finalteam.rxgalleryfinal.utils;

public class ModelUtils {

    private static boolean debug;

    public static void setDebugModel(boolean debug) {
        ModelUtils.debug = debug;
    }

    public static boolean isDebugModel() {
        return debug;
    }
}
