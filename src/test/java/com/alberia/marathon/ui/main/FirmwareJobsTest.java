/*
 * Checks the firmware path from bind to band: after BandHost binds, the version check shows an
 * update offer, and accepting it opens DeviceUpdateAct. Its release button downloads the backend's
 * firmware and scans for the band's bootloader. Once the bootloader is heard, the file goes to
 * DfuService, whose start the test drives by hand. The band's reported software version is set per
 * test through the band.software system property, which decides whether the offer is optional or
 * forced. The failing cases cut the network or point the screen at another firmware path, then
 * check the texts the screen shows.
 */
package com.alberia.marathon.ui.main;

import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.service.DfuService;
import com.ble.ble.BleService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The band's firmware: the version check after a bind offers the backend's newer firmware,
 * DeviceUpdateAct downloads it and hands it to the DFU service (the app's DfuService on the DFU
 * stand-in), which sends it to the band's bootloader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareJobsTest {

    @Before
    public void setUp() {
        AppDriver.freshPhoneWithBand();
    }

    @After
    public void tearDown() {
        // band.software is a JVM-wide property; clearing it returns later binds to the band's
        // default V1.1.0.
        System.clearProperty("band.software");
    }

    /** The bind's version check brings up BaseAct's offer (texts of its window). */
    private static AlertDialog offer() {
        // Waiting for the dialog type skips any dialogs shown earlier; the offer's texts must then
        // begin with its new-version title.
        AppDriver.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).startsWith("发现新版本|"));
        return (AlertDialog) dialog;
    }

    @Test
    public void newerFirmwareIsOfferedDownloadedAndSentToTheBand() {
        MainAct main = BandHost.signedIn("13916000005");
        BleDeviceActivity screen = BandHost.bind(main);     // the band runs V1.1.0, the backend has V1.2.0
        AlertDialog offer = offer();
        assertEquals(View.VISIBLE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());   // later
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        DeviceUpdateAct update = AppDriver.next(screen);
        assertEquals("发现新固件版本：V1.2.0", text(update, R.id.tv_msg_1));
        assertEquals(View.VISIBLE, update.findViewById(R.id.btn_back).getVisibility());

        update.findViewById(R.id.tv_release).performClick();
        assertEquals("正在升级…", text(update, R.id.tv_release));
        // The scan callback is registered once the download is done and the phone starts looking
        // for the bootloader, which is why the progress already reads 100% here.
        AppDriver.until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals("100%", text(update, R.id.pb_text));  // downloaded
        BandHost.advertise(BleService.DFU_NAME);           // the band rebooted into its bootloader
        // Robolectric records started services without running them, so the last recorded intent
        // must be DfuService's, and the service is built and started from it by hand.
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent dfu = started.get(started.size() - 1);
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        // Success must show the full progress and then report the band's firmware as current.
        AppDriver.until(() -> text(update, R.id.tv_tips_title).equals("升级成功"));
        assertEquals("100%", text(update, R.id.pb_text));
        assertEquals("设备固件已是最新版本", text(update, R.id.tv_msg_1));

        // Once more, and the user leaves while the phone looks for the bootloader: the scan stops.
        AppDriver.connectBand();
        // A second update on a new screen built from the same intent, with the band connected
        // again, checks that leaving during the bootloader scan unregisters the scan callback.
        ActivityController<DeviceUpdateAct> again = Robolectric.buildActivity(DeviceUpdateAct.class, update.getIntent()).setup();
        again.get().findViewById(R.id.tv_release).performClick();
        AppDriver.until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        again.get().findViewById(R.id.btn_back).performClick();
        again.pause().stop().destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    /** A band on a two-digit patch (V1.1.10) is still offered the backend's V1.2.0. */
    @Test
    public void twoDigitPatchIsOfferedTheNextMinor() {
        // V1.1.10 must count as older than V1.2.0; the test passes only if offer() sees the
        // dialog.
        System.setProperty("band.software", "V1.1.10");
        BandHost.bind(BandHost.signedIn("13916000028"));
        offer();
    }

    @Test
    public void forcedUpdateHasNoWayBackAndAFailedDownloadSaysSo() {
        System.setProperty("band.software", "V0.9.0");     // older than the forced V1.0.0
        MainAct main = BandHost.signedIn("13916000006");
        BleDeviceActivity screen = BandHost.bind(main);
        AlertDialog offer = offer();
        // A forced update hides the later button and, on the update screen, the back button, so
        // the user cannot leave it.
        assertFalse(offer.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        DeviceUpdateAct update = AppDriver.next(screen);
        assertEquals(View.GONE, update.findViewById(R.id.btn_back).getVisibility());
        // The active network is removed so the release tap finds none, and the update must fail at
        // once while leaving the button enabled for a retry. The saved network info is then put
        // back so later screens can go online.
        ConnectivityManager network = update.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        update.findViewById(R.id.tv_release).performClick();      // offline: the update says it failed
        assertEquals("升级失败", text(update, R.id.tv_msg_1));
        assertTrue(update.findViewById(R.id.tv_release).isEnabled());
        shadowOf(network).setActiveNetworkInfo(online);

        // A screen started directly with update extras and a firmware path whose download fails
        // must show the fail text and change its button to the confirm text.
        Intent gone = new Intent(screen, DeviceUpdateAct.class).putExtra("isNeedUpdate", true)
                .putExtra("newFirmware", "V1.2.0").putExtra("newFirmwarePath", HttpConstants.BASE_URL + "files/gone.zip");
        DeviceUpdateAct failing = Robolectric.buildActivity(DeviceUpdateAct.class, gone).setup().get();
        failing.findViewById(R.id.tv_release).performClick();
        AppDriver.until(() -> text(failing, R.id.tv_msg_1).equals("升级失败"));
        assertEquals("确定", text(failing, R.id.tv_release));
    }
}
