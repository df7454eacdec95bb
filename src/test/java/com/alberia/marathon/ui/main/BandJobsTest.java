/*
 * Drives the band's jobs through the app's screens, starting from setUp's fresh install. Each test
 * signs in through BandHost, feeds the phone scan results, Bluetooth switches and timed idling,
 * then checks toasts, dialog texts, list rows and what the band library persisted. The asserted
 * texts come from AppDriver.texts, which, as the expected strings show, puts '|' after each text
 * in view order. So a band row reads name, type and status, followed by the list footer's search
 * label. The idle times follow the band's link and bind steps, so changing a delay there moves
 * these checks.
 */
package com.alberia.marathon.ui.main;

import static com.alberia.marathon.AppDriver.text;
import static com.alberia.marathon.AppDriver.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.ble.ble.BleService;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.DeviceBindType;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The band: scan and bind, connection, device info and unbind. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BandJobsTest {

    @Before
    public void setUp() {
        AppDriver.freshPhoneWithBand();
    }

    @After
    public void tearDown() {
        // band.silent is a JVM-wide system property set by bindWithoutAnswerFailsAfterItsTimeout;
        // clearing it after every test keeps it from reaching tests run later in the same JVM.
        System.clearProperty("band.silent");
    }

    /**
     * String.valueOf turns a missing toast (null) into the text "null", so assertEquals reports a
     * plain text mismatch.
     */
    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The tests check only a suffix or a substring of these texts, so other texts in the dialog's
     * window do not affect them.
     */
    private static String dialogTexts() {
        return AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void scanListsBandsAndBindsOne() {
        MainAct main = BandHost.signedIn("13916000001");
        // With Bluetooth off, tapping the band icon must give the turn-Bluetooth-on toast.
        BandHost.bluetooth(false);
        main.findViewById(R.id.iv_connect).performClick();
        assertEquals("请先打开手机蓝牙", toast());

        BandHost.bluetooth(true);
        // The band is first bound by another account, so its scan row must show the
        // bound-by-others status and a tap on the row must refuse with that same text as a toast.
        BandHost.boundElsewhere();
        main.findViewById(R.id.iv_connect).performClick();
        BleDeviceActivity screen = AppDriver.next(main);
        BandHost.advertise();
        ListView list = screen.findViewById(R.id.lv_data);
        assertEquals("AMSU_R-0001|心电衣|已被他人绑定|搜索设备|", AppDriver.texts(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("已被他人绑定", toast());

        BleService.factoryReset();      // the other account let it go
        // Advertising again after the reset is what lets the list pick up the band's new, unbound
        // status.
        BandHost.advertise();
        assertEquals("AMSU_R-0001|心电衣|点击绑定|搜索设备|", AppDriver.texts(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(dialogTexts().endsWith("正在连接设备…|"));
        // The dialog object is kept so that its dismissal can still be checked after its texts
        // have moved on.
        Dialog bindDialog = ShadowDialog.getLatestDialog();
        // 0.51 s is just past the 0.5 s link time, so the dialog has moved on to binding; 0.1 s
        // more brings the band's answer, and 1.5 s more is how long the success text stays.
        AppDriver.idle(0.51);
        assertTrue(dialogTexts().endsWith("正在绑定，请稍候…|"));
        AppDriver.idle(0.1);
        assertTrue(dialogTexts().endsWith("绑定成功|"));
        AppDriver.idle(1.5);
        assertFalse(bindDialog.isShowing());
        // IN_BIND is a static flag of the band library and must be false again once the bind
        // dialog has closed.
        assertFalse(StatusConstants.IN_BIND);
        assertEquals("AMSU_R-0001|心电衣|已连接|搜索设备|", AppDriver.texts(list));
        // The bind is recorded on both sides: the app's device table keeps the band's MAC with a
        // phone bind type, and the band's advertising data reports a phone bind too.
        BleDevice kept = BleDeviceDataUtils.getInstance(main).getBleDeviceList().iterator().next();
        assertEquals(BleService.bandMac(), kept.getMac());
        assertEquals(DeviceBindType.bindByPhone, BleUtil.getBindByType(kept.getBindType()));
        assertEquals(DeviceBindType.bindByPhone, BleUtil.getBindType(BleService.advertisingData()));
    }

    @Test
    public void deviceListTakesItsFooterAViewBuiltAgainAndARefreshWithBluetoothOff() {
        MainAct main = BandHost.signedIn("13916000009");
        BleDeviceActivity screen = BandHost.bind(main);
        ListView list = screen.findViewById(R.id.lv_data);
        // Position 1 is the footer row; tapping it must start no activity, unlike a tap on a band
        // row.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));    // the footer row
        assertNull(shadowOf(screen).getNextStartedActivity());

        FragmentManager fragments = screen.getSupportFragmentManager();
        Fragment deviceList = fragments.findFragmentById(R.id.contentFl);
        // Detaching and attaching the fragment rebuilds its view, so the list is looked up again
        // and must still show the band as connected.
        fragments.beginTransaction().detach(deviceList).commitNow();
        fragments.beginTransaction().attach(deviceList).commitNow();
        AppDriver.idle(0.1);
        list = screen.findViewById(R.id.lv_data);
        assertEquals("AMSU_R-0001|心电衣|已连接|搜索设备|", AppDriver.texts(list));

        // A pull-to-refresh with Bluetooth off must toast, stop the spinner, leave the swipe
        // enabled and put the refresh label back to its search text.
        BandHost.bluetooth(false);
        ((SwipeRefreshLayout.OnRefreshListener) deviceList).onRefresh();      // the user swipes down
        assertEquals("蓝牙未开启，请先打开蓝牙", toast());
        SwipeRefreshLayout swipe = screen.findViewById(R.id.mSwipeRefreshLayout);
        assertFalse(swipe.isRefreshing());
        assertTrue(swipe.isEnabled());
        assertEquals("搜索设备", text(screen, R.id.tv_refresh_ble));
    }

    @Test
    public void bindWithoutAnswerFailsAfterItsTimeout() {
        // Set before signing in, so the bind below gets no answer and its dialog stays on the
        // binding text.
        System.setProperty("band.silent", "true");
        MainAct main = BandHost.signedIn("13916000002");
        BandHost.bind(main);
        assertTrue(dialogTexts().endsWith("正在绑定，请稍候…|"));
        // bind() already idled 2.5 s after the tap, so 28.5 s more puts the clock 31 s after it;
        // the bind timeout must fall inside that span.
        AppDriver.idle(28.5);
        assertTrue(dialogTexts().contains("绑定失败，请重试"));
        // A failed bind must clear the bind flag, close the link and leave nothing in the device
        // table.
        assertFalse(StatusConstants.IN_BIND);
        assertFalse(StatusConstants.BLE_CONNECT);                   // the link is closed
        assertTrue(BleDeviceDataUtils.getInstance(main).getBleDeviceList().isEmpty());
    }

    @Test
    public void boundBandConnectsOnStartAndAfterLinkLoss() {
        MainAct main = BandHost.signedIn("13916000003");
        BandHost.bind(main);
        // Closing MainAct and building a new one plays a cold start: the stored band shows as
        // disconnected until its advertising is heard.
        AppDriver.closeMain();          // the user leaves the app
        AppDriver.idle(1);

        main = Robolectric.buildActivity(MainAct.class).setup().get();
        View home = main.findViewById(R.id.iv_connect);
        assertEquals(R.drawable.ic_disconnect, icon(home));
        BandHost.advertise();
        AppDriver.idle(1);
        assertEquals("已连接", toast());
        assertEquals(R.drawable.ic_connected, icon(home));

        // Switching Bluetooth off must drop the link with a toast; switching it on plus one
        // advertisement must reconnect it with no action from the user.
        BandHost.bluetooth(false);
        assertEquals("设备已断开连接", toast());
        assertEquals(R.drawable.ic_disconnect, icon(home));
        BandHost.bluetooth(true);
        BandHost.advertise();
        AppDriver.idle(1);
        assertEquals("已连接", toast());
        assertEquals(R.drawable.ic_connected, icon(home));

        // offline mode: the switch tells the band, then the Wi-Fi it is to upload through
        home.performClick();
        BleDeviceActivity screen = AppDriver.next(main);
        ((Switch) screen.findViewById(R.id.offSwitch)).setChecked(true);
        // Turning the switch on must reach the band within 0.1 s and open the Wi-Fi dialog, whose
        // close button saves the name and password to the library's preferences.
        AppDriver.idle(0.1);
        assertTrue(BleService.offlineMode());
        View wifi = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) wifi.findViewById(R.id.offlineWifiEt)).setText("RunClub");
        ((EditText) wifi.findViewById(R.id.offlineWifiPwdEt)).setText("pace4min");
        wifi.findViewById(R.id.offlineIvClose).performClick();
        AppDriver.idle(1);
        assertEquals("RunClub", SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY));
        assertEquals("pace4min", SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY));
        AppDriver.idle(20);
        assertEquals("已连接", toast());  // no Wi-Fi timeout
    }

    @Test
    public void deviceInfoShowsTheBandAndUnbindForgetsIt() {
        MainAct main = BandHost.signedIn("13916000004");
        BleDeviceActivity screen = BandHost.bind(main);
        ListView list = screen.findViewById(R.id.lv_data);
        // Tapping the connected band's row opens its info screen for a result. The starting intent
        // is kept so that result can be handed back below, since Robolectric does not deliver it
        // by itself.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(screen).peekNextStartedActivityForResult().intent;
        DeviceInfoActivity info = AppDriver.next(screen);
        // Battery level, name, hardware and software versions are shown as the band reports them.
        assertEquals("80", text(info, R.id.tv_device_electric));
        assertEquals("AMSU_R-0001", text(info, R.id.tv_device_devicename));
        assertEquals("V1.2", text(info, R.id.tv_device_hardware));
        assertEquals("V1.1.0", text(info, R.id.tv_device_software));
        // Tapping the device name shows a dialog of further details, among them the model; its
        // positive button closes it before the unbind.
        info.findViewById(R.id.tv_device_devicename).performClick();
        AppDriver.idle(0.1);
        assertTrue(dialogTexts().contains("Model=HB-02"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Unbind asks first (AppDriver.confirm accepts). It must then toast, finish the info
        // screen, empty the device table and make the band advertise itself unbound.
        info.findViewById(R.id.tv_unbind).performClick();
        AppDriver.confirm();
        AppDriver.idle(0.1);
        assertTrue(ShadowToast.showedToast("已解除设备绑定"));
        assertTrue(info.isFinishing());
        assertTrue(BleDeviceDataUtils.getInstance(main).getBleDeviceList().isEmpty());
        assertEquals(DeviceBindType.bindByNO, BleUtil.getBindType(BleService.advertisingData()));

        // Hands the info screen's result to the device screen; after that the band must show up as
        // bindable again.
        shadowOf(screen).receiveResult(opened, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        BandHost.advertise();
        assertTrue(AppDriver.texts(list).startsWith("AMSU_R-0001|心电衣|点击绑定|"));
    }
}
