/*
 * Drives the run-preparation screen under Robolectric, from Home's start button to the activity
 * that records the run. Each test signs in with RunDriver.home, reaches RunReadyAct through
 * AppDriver.next, and then clicks views and advances time with AppDriver.idle or AppDriver.until.
 * The screen writes its choices into static flags in Constants and into SharedPreferencesUtil, and
 * the tests read those shared globals directly after each tap. The aerobic test takes the list
 * from RunDriver.cues before the last start click and checks it after the countdown.
 */
package com.alberia.marathon.ui.run;

import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.ui.me.BaseHRAct;
import com.alberia.marathon.ui.me.QuestionAct;
import com.alberia.marathon.ui.me.RunSetAct;
import com.alberia.marathon.view.BottomSelectDialog;
import com.alberia.marathon.view.PickerView;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** Getting ready (issue 13, jobs 1 and 2): from Home's start button to the run screen (configured as RunJobsTest, whose sandbox it shares). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"com.alberia.marathon.ui", "com.alberia.marathon.utils", "com.jalroto", "com.amap"})
public class RunReadyJobsTest {

    /** The map has room and the start button lies within the screen (issue 20). */
    private static void startOnScreen(RunReadyAct ready) {
        // Runs layout and posted tasks first; otherwise the heights and window positions read
        // below could still be zero.
        ShadowLooper.idleMainLooper();
        View start = ready.findViewById(R.id.runStartFL);
        int[] at = new int[2];
        // at[1] is the button's top edge in window coordinates, so top plus height gives its
        // bottom edge, which must not pass the decor view's height.
        start.getLocationInWindow(at);
        assertTrue(at[1] + start.getHeight() <= ready.getWindow().getDecorView().getHeight());
        // The container holding the map must get a non-zero height and not be squeezed out by the
        // rest of the layout.
        assertTrue(ready.findViewById(R.id.fragments).getHeight() > 0);
    }

    /** First start asks the questionnaire for a base heart rate; then the AI tip, settings, the tabs, and start counts 3, 2, 1 into NewRunAct. */
    @Test
    public void aerobicRunStartsAfterQuestionnaireAndCountdown() {
        MainAct main = RunDriver.home("13913000001");
        main.findViewById(R.id.btn_start).performClick();
        RunReadyAct ready = AppDriver.next(main);
        startOnScreen(ready);
        LatLng here = new LatLng(31.2304, 121.4737);        // standing still: the map marks and centres on the fix
        RunDriver.gps(here.latitude, here.longitude, 0f);
        AMap map = ((TextureMapView) ready.findViewById(R.id.gaodeMap)).getMap();
        // The camera target and the newest marker, which is the last entry in the screen-marker
        // list, must equal the fix exactly.
        assertEquals(here, map.getCameraPosition().target);
        assertEquals(here, map.getMapScreenMarkers().get(map.getMapScreenMarkers().size() - 1).getPosition());

        // This account has no base heart rate saved yet, so start opens QuestionAct instead of the
        // countdown.
        ready.findViewById(R.id.runStartFL).performClick();
        QuestionAct question = AppDriver.next(ready);
        // Answering no to all three questions leads on to BaseHRAct.
        question.findViewById(R.id.questionButNoL).performClick();
        question.findViewById(R.id.questionButNoLL).performClick();
        question.findViewById(R.id.questionButNoLLL).performClick();
        BaseHRAct baseHr = AppDriver.next(question);
        // The shown value is read before finishing so it can be compared with what was stored.
        String shown = text(baseHr, R.id.baseHrvTv);
        baseHr.findViewById(R.id.finishBut).performClick();
        AppDriver.until(baseHr::isFinishing);
        // The stored base heart rate must equal the figure displayed on BaseHRAct.
        assertEquals(Integer.parseInt(shown), SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART));

        ready.findViewById(R.id.ai).performClick();
        PopupWindow pop = shadowOf(ready.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // While the popup shows, the window is dimmed to alpha 0.4; dismissing it must set alpha
        // back to 1.
        assertEquals(0.4f, ready.getWindow().getAttributes().alpha, 0f);
        ViewFlipper tips = (ViewFlipper) pop.getContentView().findViewById(R.id.aiViewFlipper);
        assertEquals(3, tips.getChildCount());
        assertEquals(ready.getString(R.string.main_2_0_run_txt_ai, "跑者0001"),        // "welcome back": heart rate set
                text(tips.getChildAt(0), R.id.aiContentTv));
        pop.dismiss();
        assertEquals(1f, ready.getWindow().getAttributes().alpha, 0f);

        ready.findViewById(R.id.runSetIb).performClick();
        // Only the started intent is read, so RunSetAct is never actually created.
        assertEquals(RunSetAct.class.getName(), shadowOf(ready).getNextStartedActivity().getComponent().getClassName());
        // tab2 clears the static outdoor flag and hides the map's container; tab1 sets the flag
        // again, so the later start is an outdoor run.
        ready.findViewById(R.id.tab2).performClick();
        assertFalse(Constants.SPORT_IS_OURDOOR);
        assertEquals(View.GONE, ready.findViewById(R.id.fragments).getVisibility());
        ready.findViewById(R.id.tab1).performClick();
        assertTrue(Constants.SPORT_IS_OURDOOR);

        // The list is taken before the start click and read after the countdown: it must hold 3, 2
        // and 1, then 78.
        List<Integer> cues = RunDriver.cues();
        ready.findViewById(R.id.runStartFL).performClick();
        // RunReadyAct finishes as soon as the countdown starts.
        assertTrue(ready.isFinishing());
        RunTimeCountdownActivity countdown = AppDriver.next(ready);
        // One idle pass lets the countdown show its first number before any time is advanced.
        ShadowLooper.idleMainLooper();
        TextView count = (TextView) countdown.findViewById(R.id.tv_countdown_count);
        assertEquals("3", count.getText().toString());
        // Each idle(1) moves one second and the count drops by one; after the third second
        // NewRunAct is started and the countdown finishes.
        AppDriver.idle(1);
        assertEquals("2", count.getText().toString());
        AppDriver.idle(1);
        assertEquals("1", count.getText().toString());
        AppDriver.idle(1);
        assertEquals(Arrays.asList(3, 2, 1, 78), cues);
        Intent run = shadowOf(countdown).getNextStartedActivity();
        assertEquals(NewRunAct.class.getName(), run.getComponent().getClassName());
        assertTrue(countdown.isFinishing());
    }

    /** The interval page: the disclaimer once, the number of groups from the bottom picker, then the countdown into RunJXAct. */
    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void intervalRunShowsDisclaimerOnceAndTakesTheGroups() {
        MainAct main = RunDriver.home("13913000002");
        // Storing a base heart rate of 150 first means start skips the questionnaire and opens the
        // disclaimer.
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 150);
        main.findViewById(R.id.btn_start).performClick();
        RunReadyAct ready = AppDriver.next(main);
        // Paging writes the static interval flag: page 1 sets it and page 0 clears it. The test
        // ends on page 1.
        ViewPager pager = (ViewPager) ready.findViewById(R.id.runTypePager);
        pager.setCurrentItem(1);
        assertTrue(Constants.SPORT_IS_INTERNEL);
        pager.setCurrentItem(0);
        assertFalse(Constants.SPORT_IS_INTERNEL);
        pager.setCurrentItem(1);
        // The layout is checked at the screen size in this test's Config.
        startOnScreen(ready);

        ready.findViewById(R.id.runStartFL).performClick();
        DisclaimerActivity disclaimer = AppDriver.next(ready);
        disclaimer.findViewById(R.id.disclaimerBut1).performClick();
        IntervalTrainingSetActivity groups = AppDriver.next(disclaimer);
        groups.findViewById(R.id.changeIntervalTargetTv).performClick();
        BottomSelectDialog dialog = (BottomSelectDialog) ShadowDialog.getLatestDialog();
        PickerView wheel = (PickerView) dialog.getBody().getChildAt(0);
        // The wheel starts at "3"; the item at index 3 is 5, which shows as 5组 after the confirm.
        assertEquals("3", wheel.getCurrentSelected());
        wheel.setSelected(3);
        dialog.getConfirmButton().performClick();
        assertEquals("5组", text(groups, R.id.intervalTargetTv));
        groups.findViewById(R.id.disclaimerBut1).performClick();
        RunTimeCountdownActivity countdown = AppDriver.next(groups);
        // Four seconds cover the three counts and the hand-over; RunJXAct then gets the chosen 5
        // in the extra selectSetion.
        AppDriver.idle(4);
        Intent run = shadowOf(countdown).getNextStartedActivity();
        assertEquals(RunJXAct.class.getName(), run.getComponent().getClassName());
        assertEquals(5, run.getIntExtra("selectSetion", 0));

        // A second start from the same ready screen skips the disclaimer and opens the group
        // setting at once.
        ready.findViewById(R.id.runStartFL).performClick();
        assertEquals(IntervalTrainingSetActivity.class.getName(),
                shadowOf(ready).getNextStartedActivity().getComponent().getClassName());
    }
}
