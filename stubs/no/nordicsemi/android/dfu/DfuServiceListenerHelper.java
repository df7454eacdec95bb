// Stand-in for the DFU library's DfuServiceListenerHelper (no.nordicsemi.android.dfu): keeps the registered
// progress listeners (for every device) and hands them what DfuBaseService reports, on the main thread.
package no.nordicsemi.android.dfu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DfuServiceListenerHelper {
    private static final List<DfuProgressListener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** One step of an update, told to a listener. */
    interface Event {
        void tell(DfuProgressListener listener);
    }

    private DfuServiceListenerHelper() {
    }

    public static void registerProgressListener(Context context, DfuProgressListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterProgressListener(Context context, DfuProgressListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener registered when the step runs on the main thread. */
    static void post(final Event event) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (DfuProgressListener l : listeners) {
                    event.tell(l);
                }
            }
        });
    }
}
