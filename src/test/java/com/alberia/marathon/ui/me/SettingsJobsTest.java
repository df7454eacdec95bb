/*
 * Robolectric tests of the run settings screen. They check that switches, data tips, map type and
 * heart tips are stored and read back by both a new settings screen and NewRunAct. The heart-rate
 * questionnaire's result must be stored, sent to a connected band as a zone and uploaded, or
 * marked and uploaded later by MainAct when it was saved offline. A last test checks answer undo
 * and the age score. runSettings keeps the MainAct it opens so later steps can drive it.
 */
package com.alberia.marathon.ui.me;

import static com.alberia.marathon.AppDriver.text;
import static com.alberia.marathon.AppDriver.right;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.ui.run.NewRunAct;
import com.alberia.marathon.utils.DataUtil;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.BottomSelectDialog;
import com.alberia.marathon.view.PickerView;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.ble.ble.BleService;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.util.Calendar;
import java.util.HashMap;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Set by runSettings; tests use it to answer MainAct's permission request and to resume it
     * after going back online.
     */
    private MainAct main;

    /** Signs in, opens the Me tab and the run settings row. */
    private RunSetAct runSettings(String phone) {
        main = AppDriver.next(AppDriver.signedIn(phone, "pass1234"));
        return AppDriver.meRow(main, R.id.setting_layer);
    }

    /** Opens the select list of a row, taps its item, and hands the pick back. */
    private static void pick(RunSetAct set, int row, int item) {
        set.findViewById(row).performClick();
        // peek keeps the request so its result can be handed back after the select screen
        // finishes.
        Intent request = shadowOf(set).peekNextStartedActivityForResult().intent;
        Activity select = AppDriver.next(set);
        ShadowLooper.idleMainLooper();
        ((RecyclerView) select.findViewById(R.id.rv_index)).getChildAt(item).performClick();
        assertTrue(select.isFinishing());
        shadowOf(set).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Switches, data tips, map type and heart tips are kept and read back by the run. */
    @Test
    public void runSettingsAreKeptAndReadByTheRun() {
        RunSetAct set = runSettings("13915000011");
        Switch voice = set.findViewById(R.id.runSetHintOpenS);
        // Voice prompts start on for a new user; switching them off hides the sound row.
        assertTrue(voice.isChecked());                               // MainAct's defaults for a new user
        voice.performClick();
        assertEquals(View.GONE, set.findViewById(R.id.sound_layer).getVisibility());
        set.<Switch>findViewById(R.id.runSetHintAutoStopS).performClick();
        set.<Switch>findViewById(R.id.runSetHintAi).performClick();
        ShadowLooper.idleMainLooper();
        // Turning the AI switch off shows a dialog at once.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());      // the AI-off hint

        // Items count from 0, so item 2 shows data_item_3 and map item 1 shows map_item_2.
        pick(set, R.id.data_layer, 2);
        assertEquals(set.getString(R.string.data_item_3), right(set, R.id.data_layer));
        pick(set, R.id.map_layer, 1);
        assertEquals(set.getString(R.string.map_item_2), right(set, R.id.map_layer));

        set.findViewById(R.id.time_layer).performClick();
        Intent request = shadowOf(set).peekNextStartedActivityForResult().intent;
        HeartTipsAct tips = AppDriver.next(set);
        tips.findViewById(R.id.sw_item_1).performClick();
        // Leaving the tips screen through its back button is what sets the result returned to
        // RunSetAct.
        tips.findViewById(R.id.left_layer).performClick();
        shadowOf(set).receiveResult(request, shadowOf(tips).getResultCode(), shadowOf(tips).getResultIntent());
        assertEquals(set.getString(R.string.run_set_1_4), right(set, R.id.time_layer));

        // A fresh RunSetAct has only stored settings to read, so this proves the choices
        // persisted.
        RunSetAct again = Robolectric.buildActivity(RunSetAct.class).setup().get();
        assertFalse(again.<Switch>findViewById(R.id.runSetHintOpenS).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.sound_layer).getVisibility());
        assertTrue(again.<Switch>findViewById(R.id.runSetHintAutoStopS).isChecked());
        assertFalse(again.<Switch>findViewById(R.id.runSetHintAi).isChecked());
        assertEquals(set.getString(R.string.data_item_3), right(again, R.id.data_layer));
        assertEquals(set.getString(R.string.map_item_2), right(again, R.id.map_layer));
        assertEquals(set.getString(R.string.run_set_1_4), right(again, R.id.time_layer));

        NewRunAct run = Robolectric.buildActivity(NewRunAct.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The run reads the stored choices: the data tip chosen above gives soundPlayDis 2000,
        // heart tips give low off and high on, and the map is satellite.
        assertEquals(2000f, (float) ReflectionHelpers.getField(run, "soundPlayDis"), 0);
        assertFalse((boolean) ReflectionHelpers.getField(run, "isOpenLow"));
        assertTrue((boolean) ReflectionHelpers.getField(run, "isOpenHigh"));
        assertEquals(AMap.MAP_TYPE_SATELLITE, run.<TextureMapView>findViewById(R.id.gaodeMap).getMap().getMapType());
    }

    /** Answers the questionnaire (first answer yes or no, then no, yes) and returns the base heart-rate screen. */
    private static BaseHRAct questionnaire(RunSetAct set, boolean heartDisease) {
        set.findViewById(R.id.heart_layer).performClick();
        QuestionAct question = AppDriver.next(set);
        question.findViewById(heartDisease ? R.id.questionButYesL : R.id.questionButNoL).performClick();
        question.findViewById(R.id.questionButNoLL).performClick();
        question.findViewById(R.id.questionButYesLLL).performClick();
        return AppDriver.next(question);
    }

    private static String uploadedHeartRate() throws Exception {
        // The user info comes back with its fields as a JSON string inside errDesc. optString
        // gives "" if recommendHeartRate is absent.
        String info = AppDriver.post(HttpConstants.GET_INFO_URL, new HashMap<String, Object>());
        return new JSONObject(new JSONObject(info).getString("errDesc")).optString("recommendHeartRate");
    }

    /** The questionnaire's heart rate is stored, sent to the connected band as its zone and uploaded. */
    @Test
    public void questionnaireHeartRateIsStoredSentToTheBandAndUploaded() throws Exception {
        AppDriver.freshPhoneWithBand();
        // Location is denied first so that MainAct asks for it on start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);   // MainAct asks
        RunSetAct set = runSettings("13915000012");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();   // the user answers: BLE starts
        // A new int array is all zeros, which is PERMISSION_GRANTED, so this answers every
        // requested permission as granted and BLE starts.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ShadowLooper.idleMainLooper();
        AppDriver.connectBand();

        BaseHRAct base = questionnaire(set, true);
        int age = UserUtil.getUser().age;
        // The last test shows that all-no answers give 180 − age + age score. Here the first yes
        // takes 10 and the third yes adds 5; for age 30 that is 180 − 10 + 5 − 30 + 5 = 150.
        int hr = 180 - 10 + 5 - age + 5;                                 // age 21..51 scores 5
        assertEquals(String.valueOf(hr), text(base, R.id.baseHrvTv));
        base.findViewById(R.id.finishBut).performClick();
        AppDriver.until(base::isFinishing);
        // Gives the band command and upload a moment to go out before they are checked.
        AppDriver.idle(0.1);

        assertEquals(hr, SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART));
        // The band zone is two bytes, hr − 10 and hr + 20; for 150 that is {140, 170}.
        assertArrayEquals(new byte[]{(byte) (hr - 10), (byte) (hr + 20)}, ReflectionHelpers.getStaticField(BleService.class, "hrZone"));
        assertEquals(String.valueOf(hr), uploadedHeartRate());
        set = Robolectric.buildActivity(RunSetAct.class).setup().get();
        assertEquals(String.valueOf(hr), right(set, R.id.heart_layer));

        // Releases the band so later tests can connect to it.
        DeviceCmdUtil.sendReleaseBle(BleService.bandMac());              // leave the band free
        AppDriver.idle(1);
    }

    /** Offline a base heart rate picked on the wheel is kept and marked; MainAct uploads it once the network is back. */
    @Test
    public void offlineHeartRateIsUploadedLaterByMainAct() throws Exception {
        RunSetAct set = runSettings("13915000013");
        ConnectivityManager network = set.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored; setting it to null makes the app see
        // no network.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        BaseHRAct base = questionnaire(set, false);
        int suggested = DataUtil.parseIntValue(text(base, R.id.baseHrvTv));
        base.findViewById(R.id.customHrv).performClick();
        BottomSelectDialog wheel = (BottomSelectDialog) ShadowDialog.getLatestDialog();
        PickerView picker = (PickerView) wheel.getBody().getChildAt(0);
        // The wheel starts on the suggestion and steps by one, so six rows on gives suggested + 6.
        picker.setSelected(picker.getSelectedIndex() + 6);                // the wheel starts on the suggestion
        int hr = suggested + 6;
        assertEquals(String.valueOf(hr), picker.getCurrentSelected());
        wheel.getConfirmButton().performClick();
        assertTrue(base.isFinishing());
        assertEquals(hr, SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART));
        // "yes" marks a base heart rate saved while offline and not yet uploaded.
        assertEquals("yes", SharedPreferencesUtil.getStringValueFromSP(Constants.HAS_SAVE_BASE));

        shadowOf(network).setActiveNetworkInfo(online);
        // Resuming MainAct with the network back triggers the upload, which clears the mark to
        // empty.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);   // back on the main screen
        AppDriver.until(() -> SharedPreferencesUtil.getStringValueFromSP(Constants.HAS_SAVE_BASE).isEmpty());
        assertEquals(String.valueOf(hr), uploadedHeartRate());
    }

    /** Going back in the questionnaire undoes that answer; age adds 10 up to 20, 5 up to 51, nothing above. */
    @Test
    public void backUndoesAnAnswerAndAgeScores() {
        // Pairs of age and expected score at the edges: 20 scores 10, 21 and 51 score 5, 52 scores
        // 0.
        int[][] ageScores = {{20, 10}, {21, 5}, {51, 5}, {52, 0}};
        for (int[] ageScore : ageScores) {
            UserInfoEntity user = new UserInfoEntity();
            Calendar birth = Calendar.getInstance();
            // Birthday is set exactly that many years before now, so the age comes out as
            // ageScore[0].
            birth.add(Calendar.YEAR, -ageScore[0]);
            user.birthday = birth.getTimeInMillis();
            UserUtil.saveUser(user, "13915000014");
            QuestionAct question = Robolectric.buildActivity(QuestionAct.class).setup().get();
            // Yes is undone by the back button and replaced by no. Yes on the second question is
            // undone by onBackPressed and replaced by no. With a third no, every answer is no.
            question.findViewById(R.id.questionButYesL).performClick();
            question.findViewById(R.id.left_layer).performClick();
            question.findViewById(R.id.questionButNoL).performClick();
            question.findViewById(R.id.questionButYesLL).performClick();
            question.onBackPressed();
            question.findViewById(R.id.questionButNoLL).performClick();
            question.findViewById(R.id.questionButNoLLL).performClick();
            Intent next = shadowOf(question).getNextStartedActivity();
            // With all answers no, only age counts: 20 gives 170, 21 gives 164, 51 gives 134 and
            // 52 gives 128.
            assertEquals(180 - ageScore[0] + ageScore[1], next.getIntExtra("recommendHrv", 0));
        }
    }
}
