/*
 * Stand-in for RxGalleryFinal's RxBusResultDisposable (not served here): the subscriber that
 * receives the gallery's result. The gallery stand-in calls deliver() on the main thread.
 */
package cn.finalteam.rxgalleryfinal.rxbus;

import android.util.Log;

public abstract class RxBusResultDisposable<T> {

    protected abstract void onEvent(T t) throws Exception;

    /** Hands the event to onEvent; an exception it throws is logged, as a bus would. */
    public final void deliver(T t) {
        try {
            onEvent(t);
        } catch (Exception e) {
            Log.e("RxBusResultDisposable", "onEvent failed", e);
        }
    }
}
