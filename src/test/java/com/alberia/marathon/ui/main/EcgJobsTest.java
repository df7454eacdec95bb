/*
 * Checks the band's ECG as the user sees it: the live heart rate and drawn trace at Home and on a
 * run's ECG screen. It also sends a run's ECG file to the backend, which the report's ECG screen
 * reads back. The trace is measured from pixels: peakMv draws an EcgView into a bitmap and turns
 * its highest trace pixel into millivolts. The file test writes a head and sample bytes into a
 * temporary file, then asserts the sample rate and duration the report derives from them.
 */
package com.alberia.marathon.ui.main;

import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.SeekBar;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.run.NewRunAct;
import com.alberia.marathon.ui.run.RunEcgAct;
import com.alberia.marathon.ui.run.RunReportAct;
import com.alberia.marathon.ui.run.RunReportEcgAct;
import com.alberia.marathon.view.EcgView;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The band's ECG: live at Home and during a run, and a run's ECG file read back for its report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgJobsTest {
    /**
     * A fresh temporary folder per test holds the ECG file, and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        AppDriver.freshPhoneWithBand();
    }

    /** How far (mV, at the paper's 10 squares a millivolt) the drawn trace rises above the baseline. */
    private static float peakMv(EcgView view) {
        // The view is drawn into an offscreen bitmap so the trace can be found by its colour.
        Bitmap paper = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(paper));
        int line = view.getResources().getColor(R.color.main_theme_color);
        int top = view.getHeight();
        // Rows are scanned from the top, and the outer loop stops after the first row that holds a
        // trace pixel, so top is the trace's highest point. With no trace pixel, top stays at the
        // view height.
        for (int y = 0; y < view.getHeight() && top == view.getHeight(); y++) {
            for (int x = 0; x < view.getWidth(); x++) {
                if (paper.getPixel(x, y) == line) {
                    top = y;
                }
            }
        }
        // The rise is measured from the vertical middle, taken as the baseline; dividing by the
        // grid square's size in pixels gives squares, and dividing by 10 gives millivolts. Height
        // 400, top 150 and 10-pixel squares give (200 - 150) / 10 / 10 = 0.5 mV.
        return (view.getHeight() / 2f - top) / view.getResources().getDimension(R.dimen.ecg_grid_size) / 10;
    }

    @Test
    public void liveEcgAtHomeAndDuringARun() {
        MainAct main = BandHost.signedIn("13916000007");
        main.findViewById(R.id.btn_real).performClick();   // no band yet: to the device screen
        assertEquals(BleDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        BandHost.bind(main);
        main.findViewById(R.id.btn_real).performClick();
        RealEcgAct live = AppDriver.next(main);
        AppDriver.idle(3);
        assertEquals("75", text(live, R.id.tv_hr));
        float peak = peakMv((EcgView) live.findViewById(R.id.ecgView));
        assertTrue("R waves of about 1 mV, filtered: " + peak, peak > 0.6 && peak < 1.1);

        // The run screen is built directly and must take its heart rate from the band connected by
        // the bind above.
        NewRunAct run = Robolectric.buildActivity(NewRunAct.class).setup().get();   // a run under way
        AppDriver.idle(2);
        assertEquals("75", text(run, R.id.tv_hr));
        run.findViewById(R.id.right_layer).performClick();
        RunEcgAct runEcg = AppDriver.next(run);
        AppDriver.idle(3);
        assertEquals("75", text(runEcg, R.id.tv_hr));
        peak = peakMv((EcgView) runEcg.findViewById(R.id.ecgView));
        assertTrue("R waves of about 1 mV, filtered: " + peak, peak > 0.6 && peak < 1.1);

        BandHost.bluetooth(false);                          // the band is gone
        assertEquals("--", text(runEcg, R.id.tv_hr));
    }

    @Test
    public void runEcgFileIsDownloadedAndParsedForTheReport() throws Exception {
        AppDriver.signedIn("13916000008", "run123456");
        File ecg = tmp.newFile("run.ecg");
        // The head records 250 samples a second; the appended zero bytes, 2 per sample, come to 12
        // × 250 × 2 = 6000 bytes, which is 12 s.
        FileWriteHelper.writeEcgFileHead(ecg, new FileWriteHelper.EcgFileHead(250, System.currentTimeMillis()));
        try (FileOutputStream out = new FileOutputStream(ecg, true)) {
            out.write(new byte[12 * 250 * 2]);               // 12 s at 250 samples a second
        }
        Map<String, Object> run = new HashMap<>();
        run.put("timestamp", System.currentTimeMillis());
        run.put("time", 600);
        run.put("distance", 2000);
        // The upload's answer carries the new run's id after errDesc; the regex keeps just those
        // digits for the report's intent.
        String id = AppDriver.request(callback -> OkHttpManager.getInstance().postFiles(HttpConstants.SPORT_ADD_URL, run,
                Collections.singletonMap("ecFile", ecg), callback)).replaceAll(".*\"errDesc\":\"?(\\d+).*", "$1");

        RunReportAct report = Robolectric.buildActivity(RunReportAct.class, new Intent().putExtra("id", id)).setup().get();
        // The report loads behind a dialog; its heart-rate button is tapped only once that dialog
        // has closed.
        AppDriver.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        report.findViewById(R.id.tv_hr_check).performClick();
        RunReportEcgAct ecgReport = AppDriver.next(report);
        // Waiting for the duration to read 00:12 means the file has been downloaded and parsed.
        // Its 250 Hz head sets the library's static oneSecondFrame, and the seek bar's maximum is
        // the length in seconds.
        AppDriver.until(() -> text(ecgReport, R.id.tv_ecg_protime).endsWith("/00:12"));
        assertEquals(250, BleConstants.oneSecondFrame);
        assertEquals(12, ((SeekBar) ecgReport.findViewById(R.id.sb_ecg_progress)).getMax());
        // oneSecondFrame is static, so without this line the value set by the parse would stay for
        // later tests in the same JVM.
        BleConstants.oneSecondFrame = 150;                  // the bands' rate, for tests after this one
    }
}
