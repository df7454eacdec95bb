package com.alberia.marathon.ui.history;

import static com.alberia.marathon.AppDriver.text;
import static com.alberia.marathon.ui.main.MainJobsTest.DAY;
import static com.alberia.marathon.ui.main.MainJobsTest.cacheRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.TestBackend;
import com.alberia.marathon.adapter.HistoryDateAdapter;
import com.alberia.marathon.entity.HistoryData;
import com.alberia.marathon.entity.HistoryDataItem;
import com.alberia.marathon.entity.HistoryDateItem;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.ui.main.HistoryFrag;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.ui.run.RunJXReportAct;
import com.alberia.marathon.utils.DateUtil;
import com.alberia.marathon.view.VProgressBarLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

/** The history tab's charts and the history list, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    @After
    public void close() {
        AppDriver.closeMain();
    }

    /** A tap on bar `index` of `count`, then the frame the chart draws (where it reports the tap). */
    static void tapBar(View page, int index, int count) {
        VProgressBarLayout chart = page.findViewById(R.id.mVProgressBarLayout);
        float density = chart.getResources().getDisplayMetrics().density;
        // Aims 40% of the way into the bar's slot, taking the chart width less 30 dp as split
        // evenly between the bars. For a 1030 px chart at density 1 with 7 bars, index 2 gives 2.4
        // × 1000 / 7 ≈ 342.9 px.
        float x = (index + 0.4f) * (chart.getWidth() - 30 * density) / count;
        // Down and up at the same point, 100 ms apart, make a tap with no movement.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, 100, 0));
        // Drawing into an off-screen bitmap runs the chart's draw pass without a window.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static List<Double> bars(View page) {
        return ((VProgressBarLayout) page.findViewById(R.id.mVProgressBarLayout)).getHistoryDataItem().getEverydayTotalDistance();
    }

    static HistoryDataItem chart(View page) {
        return ((VProgressBarLayout) page.findViewById(R.id.mVProgressBarLayout)).getHistoryDataItem();
    }

    /** The app's requests that send field=value answer late (AppDriver.holdAnswers). */
    static Runnable holdAnswers(String field, String value) {
        return AppDriver.holdAnswers(request -> {
            // Only form-encoded bodies can match; any other body, or none, lets the request be
            // answered at once.
            FormBody form = request.body() instanceof FormBody ? (FormBody) request.body() : null;
            for (int i = 0; form != null && i < form.size(); i++) {
                // A request is held if any one of its fields has both the given name and the given
                // value.
                if (form.name(i).equals(field) && form.value(i).equals(value)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The page the history tab shows (week, month or year). */
    static View page(MainAct main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFrag) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    // Returns the first child fragment of the given class. The result is null
                    // until the history fragment has created that child.
                    if (type.isInstance(child)) return child.getView();
                }
            }
        }
        return null;
    }

    /**
     * Job 3: the week, month and year charts hold the stored run on its day and month; a tap on its
     * bar fills the details; the left arrow steps back to a period without runs, whose chart is empty
     * and ignores taps, and the right arrow stops at the present.
     */
    @Test
    public void chartsShowTheRunsStepAndFillDetails() throws Exception {
        Activity login = AppDriver.signedIn("13912000003", "secret3");
        Calendar today = Calendar.getInstance();
        // A run stored one second ago with distance 5000, so it falls on today in every period.
        cacheRun(today.getTimeInMillis() - 1000, 5000, 1);
        MainAct main = AppDriver.main(login);
        main.findViewById(R.id.btn_his).performClick();
        AppDriver.until(() -> page(main, HistoryWeekFrag.class) != null && page(main, HistoryMonthFrag.class) != null);
        View week = page(main, HistoryWeekFrag.class);
        // Turns Calendar's Sunday-first day (1 to 7) into a Monday-first bar index: Monday (2)
        // gives 0, Saturday (7) gives 5 and Sunday (1) gives 6.
        int weekday = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Waits for the chart's seven daily totals, with today's run in its bar.
        AppDriver.until(() -> bars(week).size() == 7 && bars(week).get(weekday) == 5000);
        tapBar(week, weekday, 7);
        assertEquals(View.VISIBLE, week.findViewById(R.id.historyDetailView).getVisibility());
        assertEquals("5.00", text(week, R.id.historyDetailDistance));
        assertEquals("6'00''", text(week, R.id.historyDetailSpeed));
        assertEquals("150.0", text(week, R.id.historyDetailHrv));
        assertEquals(new SimpleDateFormat("MM月dd日", Locale.CHINA).format(today.getTime()), text(week, R.id.historyDetailDay));
        String thisWeek = text(week, R.id.tv_select);
        week.findViewById(R.id.iv_left).performClick();
        // Last week has no runs, so the bar for this weekday drops to 0.
        AppDriver.until(() -> bars(week).get(weekday) == 0);
        tapBar(week, weekday, 7);
        // A tap on an empty bar leaves the details hidden.
        assertEquals(View.GONE, week.findViewById(R.id.historyDetailView).getVisibility());
        week.findViewById(R.id.iv_right).performClick();
        // One step right from last week comes back to this week's label.
        assertEquals(thisWeek, text(week, R.id.tv_select));
        // A second step right would pass the present: a toast appears and the chart stays on this
        // week.
        week.findViewById(R.id.iv_right).performClick();
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
        AppDriver.until(() -> bars(week).get(weekday) == 5000);
        // Left and right again before last week's answer comes: that late answer is dropped, and a
        // tap meanwhile names the day of the bars shown.
        Runnable late = holdAnswers("week", String.valueOf(DateUtil.getWeekOfYear(DateUtil.getWeekDateMonday(-1))));
        week.findViewById(R.id.iv_left).performClick();
        tapBar(week, weekday, 7);
        // While last week's answer is held, this week's bars are still shown, so the tap names
        // today.
        assertEquals(new SimpleDateFormat("MM月dd日", Locale.CHINA).format(today.getTime()), text(week, R.id.historyDetailDay));
        // Keeps the chart's current data object, so the wait below can see it replaced.
        HistoryDataItem shown = chart(week);
        week.findViewById(R.id.iv_right).performClick();
        // The step right loads this week again and replaces the chart's data before the held
        // answer is released.
        AppDriver.until(() -> chart(week) != shown);
        // Releases last week's answer; the check that follows shows that the page ignored it and
        // kept this week's bars.
        late.run();
        assertEquals(5000, bars(week).get(weekday), 0);

        main.findViewById(R.id.tab2).performClick();
        View month = page(main, HistoryMonthFrag.class);
        int day = today.get(Calendar.DAY_OF_MONTH);
        // One bar per day of the current month, with the run on today's bar at index day − 1,
        // since bars start at 0.
        AppDriver.until(() -> bars(month).size() == today.getActualMaximum(Calendar.DAY_OF_MONTH) && bars(month).get(day - 1) == 5000);
        tapBar(month, day - 1, bars(month).size());
        assertEquals((today.get(Calendar.MONTH) + 1) + "月" + day + "日", text(month, R.id.historyDetailDay));
        Calendar before = (Calendar) today.clone();
        before.add(Calendar.MONTH, -1);
        // Month numbers in requests are 1-based, so Calendar's 0-based month is raised by one.
        Runnable lateMonth = holdAnswers("month", String.valueOf(before.get(Calendar.MONTH) + 1));
        month.findViewById(R.id.iv_left).performClick();
        HistoryDataItem shownMonth = chart(month);
        month.findViewById(R.id.iv_right).performClick();                     // back before its answer
        AppDriver.until(() -> chart(month) != shownMonth);
        // The late answer for last month is dropped, and the current month's run stays on the
        // chart.
        lateMonth.run();
        assertTrue(bars(month).contains(5000.0));
        month.findViewById(R.id.iv_left).performClick();
        assertEquals(new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(before.getTime()), text(month, R.id.tv_select));
        // Last month's chart has that month's number of days and no run in it.
        AppDriver.until(() -> bars(month).size() == before.getActualMaximum(Calendar.DAY_OF_MONTH) && !bars(month).contains(5000.0));

        main.findViewById(R.id.tab3).performClick();
        AppDriver.until(() -> page(main, HistoryYearFrag.class) != null);
        View year = page(main, HistoryYearFrag.class);
        int monthIndex = today.get(Calendar.MONTH);
        // Twelve monthly bars, with the run on this month's bar.
        AppDriver.until(() -> bars(year).size() == 12 && bars(year).get(monthIndex) == 5000);
        tapBar(year, monthIndex, 12);
        assertEquals((monthIndex + 1) + "月", text(year, R.id.historyDetailDay));
        assertEquals(today.get(Calendar.YEAR) + "年", text(year, R.id.historyDetailYear));
        year.findViewById(R.id.iv_left).performClick();
        assertEquals((today.get(Calendar.YEAR) - 1) + "年", text(year, R.id.tv_select));
        // The year before has no runs in any month.
        AppDriver.until(() -> bars(year).size() == 12 && !bars(year).contains(5000.0));
        tapBar(year, monthIndex, 12);
        assertEquals(View.GONE, year.findViewById(R.id.historyDetailView).getVisibility());
        // The year page is the third page of the pager, at index 2.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.mViewPager)).getCurrentItem());
    }

    /**
     * Job 4: the list opened from the history tab shows the runs under their dates; a tap opens the
     * report (the interval one for an interval run); picking a month in the date view shows that
     * month's runs; a long press asks, and on confirming the run is gone from the list and the server.
     */
    @Test
    public void listShowsRunsByMonthOpensAReportAndDeletesARun() throws Exception {
        Activity login = AppDriver.signedIn("13912000004", "secret4");
        long now = new Date().getTime();
        // Two runs, one today and one 40 days back, so they fall under different dates and
        // different months.
        cacheRun(now - 1000, 5000, 2);
        cacheRun(now - 40 * DAY, 3000, 1);
        MainAct main = AppDriver.main(login);
        // 5000 plus 3000 shows as 8.0 once both runs are uploaded.
        AppDriver.until(() -> "8.0".equals(text(main, R.id.tv_total_dis)));   // both uploaded
        assertEquals("6组", text(main, R.id.tv_last_dis));
        main.findViewById(R.id.btn_his).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tv_check).performClick();
        HistoryListAct list = AppDriver.next(main);
        ListView rows = list.findViewById(R.id.mExpandableListView);
        // Four rows: a date row and a run row for each of the two runs, newest first.
        AppDriver.until(() -> rows.getAdapter().getCount() == 4);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Row 0 is today's date row, and row 2 is the older run's date row.
        assertEquals(day.format(new Date(now)), ((HistoryData) rows.getAdapter().getItem(0)).groupTitle);
        assertEquals(day.format(new Date(now - 40 * DAY)), ((HistoryData) rows.getAdapter().getItem(2)).groupTitle);
        // Row 1 is today's run; opening it starts RunJXReportAct with the run's id as a string
        // extra.
        rows.performItemClick(null, 1, 1);
        Intent report = shadowOf(list).getNextStartedActivity();
        assertEquals(RunJXReportAct.class.getName(), report.getComponent().getClassName());
        int id = ((HistoryData) rows.getAdapter().getItem(1)).id;
        assertEquals(String.valueOf(id), report.getStringExtra("id"));

        list.findViewById(R.id.recordDateTv).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView months = list.findViewById(R.id.historyDateRV);
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // Waits until this month's entry in the date view reports data, then picks it; the entry's
        // index equals Calendar's 0-based month.
        AppDriver.until(() -> ((HistoryDateItem) ((HistoryDateAdapter) months.getAdapter()).getItem(month)).getHasData());
        months.findViewHolderForAdapterPosition(month).itemView.performClick();
        AppDriver.idle(0.6);                                                       // it reloads after 500 ms
        // This month holds only today's run, so two rows remain: its date row and the run itself.
        AppDriver.until(() -> rows.getAdapter().getCount() == 2);
        assertEquals(id, ((HistoryData) rows.getAdapter().getItem(1)).id);

        // A long press on the run row opens the confirmation that AppDriver.confirm accepts.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        AppDriver.confirm();
        AppDriver.until(() -> {
            // Idles inside the wait, so the delete request and the list reload both get to run.
            AppDriver.idle(0.1);
            return rows.getAdapter().getCount() == 0;
        });
        String left = AppDriver.post(HttpConstants.GET_SPORT_LIST, new HashMap<String, Object>());
        // The comma after the id keeps a longer id that starts with the same digits from matching.
        assertFalse(left.contains("\"id\":" + id + ","));
        // The older run is still on the server.
        assertTrue(left.contains("\"distance\":3000"));
    }

    /**
     * The list loads 20 runs a page as it is scrolled to the bottom; a page that fails (the server
     * cannot be reached) stops the spinner and comes on the next scroll to the bottom.
     */
    @Test
    public void aPageThatFailsComesOnTheNextScroll() throws Exception {
        AppDriver.signedIn("13912000005", "secret5");
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, -1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Stores 21 runs one minute apart, counting back from yesterday noon. They all fall under
        // one date and are one more than a page of 20.
        for (int i = 0; i < 21; i++) {
            HashMap<String, Object> run = new HashMap<>();
            run.put("timestamp", noon.getTimeInMillis() - i * 60000L);
            run.put("time", 1500);
            run.put("distance", 4200);
            // The runs are posted straight to the server, without the app's local cache.
            AppDriver.post(HttpConstants.SPORT_ADD_URL, run);
        }
        HistoryListAct list = Robolectric.buildActivity(HistoryListAct.class).setup().get();
        ListView rows = list.findViewById(R.id.mExpandableListView);
        SwipeRefreshLayout spinner = list.findViewById(R.id.mSwipeRefreshLayout);
        AppDriver.until(() -> rows.getAdapter().getCount() == 21);            // the date and 20 runs
        // Loads the server class through the system class loader, the copy the tests share, as
        // TestBackend does.
        Class<?> backend = Class.forName("stub.backend.BackendServer", true, ClassLoader.getSystemClassLoader());
        // Keeps the server's stored data aside, to put it back after the restart below.
        Object store = ReflectionHelpers.getStaticField(backend, "store");
        backend.getMethod("stop").invoke(null);
        try {
            // Scrolling to the last row asks for the next page, which now fails.
            rows.setSelection(20);
            AppDriver.until(() -> list.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(spinner.isRefreshing());
        } finally {
            // Restarts the server on the same port, since marathon.server is already set.
            TestBackend.url();
            // Puts the stored runs back into the restarted server.
            ReflectionHelpers.setStaticField(backend, "store", store);
        }
        // Leaving the bottom and coming back to it counts as the next scroll to the bottom.
        rows.setSelection(0);
        AppDriver.idle(0.1);
        rows.setSelection(20);
        // The date row and all 21 runs.
        AppDriver.until(() -> rows.getAdapter().getCount() == 22);
    }
}
