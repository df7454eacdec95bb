/*
 * Drives BindDialog through connect and its outcomes on a Robolectric activity, counting
 * onBindOver calls in a shared one-element array. One test expects a success to close the dialog
 * by itself within two seconds of main-looper time, a later failure to be ignored, and a further
 * dismiss not to report again. The other expects a disconnect to show the disconnected text and a
 * visible close button that closes the dialog.
 */
package com.jalroto.amsu_lib_ble2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindDialogTest {
    /**
     * A one-element array so the anonymous listener can increment it; JUnit builds a new test
     * instance per test, so each count starts at zero.
     */
    private final int[] over = new int[1];

    private BindDialog open(Activity activity) {
        BindDialog dialog = new BindDialog(activity);
        dialog.setOnBindListener(new BindDialog.OnBindOverListener() {
            public void onBindOver() {
                over[0]++;
            }
        });
        return dialog;
    }

    /** Success closes the dialog by itself; a late failure changes nothing; the end is reported once. */
    @Test
    public void successClosesAndReportsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BindDialog dialog = open(activity);
        assertTrue(dialog.isShow());
        dialog.connect();
        dialog.bindSuccess();
        dialog.bindFail();
        // Advances the paused main looper by two seconds so that work the dialog posted with a
        // delay, such as the self-close after success, runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShow());
        // A dismiss after the self-close must not report the end a second time, so the count stays
        // at one.
        dialog.dismiss();
        assertEquals(1, over[0]);
    }

    /** A lost link fails the bind: the dialog says so and stays until closed. */
    @Test
    public void disconnectShowsFailureUntilClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BindDialog dialog = open(activity);
        dialog.connect();
        dialog.disconnect();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.bind_dlg_disconnected),
                ((TextView) shown.findViewById(R.id.bind_dlg_status)).getText().toString());
        View close = shown.findViewById(R.id.bind_dlg_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Runs what the click posted to the main looper before checking that the dialog is closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShow());
        assertEquals(1, over[0]);
    }
}
