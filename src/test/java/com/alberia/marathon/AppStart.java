/*
 * Boots LaunchAct, runs the main looper's clock forward, and reports the state it reached: the
 * activity and whether it is finishing, its visible texts, any showing dialog, the last toast and
 * the next activity it started. It then paints the window into a bitmap. If a dialog is showing,
 * it dims the screen and draws the dialog centred over it before writing the PNG.
 */
package com.alberia.marathon;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alberia.marathon.ui.main.LaunchAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): starts the backend stand-in, launches the manifest's launcher activity
 * under Robolectric, lets it run for three seconds, then prints what the screen shows and saves it
 * as target/screen.png. Not a test of its own: surefire runs it only when asked (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Called before the activity is built, so the backend is up before the launch screen sends
        // any request.
        System.out.println("Backend stand-in: " + TestBackend.url());
        Activity activity = Robolectric.buildActivity(LaunchAct.class).setup().get();
        // Runs the posts that are delayed within 3 s, such as the launch screen's routing.
        AppDriver.idle(3);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only one still showing is reported and
        // drawn.
        boolean dialogShown = dialog != null && dialog.isShowing();
        System.out.println("Activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("Texts: " + AppDriver.texts(activity.getWindow().getDecorView()));
        if (dialogShown) {
            System.out.println("Dialog: " + AppDriver.texts(dialog.getWindow().getDecorView()));
        }
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        // peek leaves the intent queued, unlike getNextStartedActivity.
        android.content.Intent next = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("Started: " + next.getComponent().getClassName());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialogShown) {
            View window = dialog.getWindow().getDecorView();
            // Alpha 0x80 is a half-transparent black over the whole screen, like the backdrop
            // behind a dialog.
            canvas.drawARGB(0x80, 0, 0, 0);
            // Centres the dialog. For a 480×800 screen and a 400×300 dialog the offset is (40,
            // 250).
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The relative path resolves from the working directory, and the target folder must
        // already exist or the stream fails to open.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }
}
