/*
 * Hosts week, month and year history pages in a pager that is switched through three tabs. Each
 * tab press restyles all three tabs and selects the page with the same index, so the order of
 * fragmentList must match tab1, tab2 and tab3. A RunAddEvent from EventBus makes every created
 * page reload its data. The check link opens the full history list.
 */
package com.alberia.marathon.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.adapter.FragmentAdapter;
import com.alberia.marathon.entity.RunAddEvent;
import com.alberia.marathon.ui.base.BaseFrag;
import com.alberia.marathon.ui.history.HistoryListAct;
import com.alberia.marathon.ui.history.HistoryMonthFrag;
import com.alberia.marathon.ui.history.HistoryWeekFrag;
import com.alberia.marathon.ui.history.HistoryYearFrag;
import com.alberia.marathon.view.BanSlidingViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryFrag extends BaseFrag implements View.OnClickListener {
    public final String TAG = HistoryFrag.class.getSimpleName();

    private TextView tabWeek, tabMonth, tabYear;
    private BanSlidingViewPager mViewPager;
    private List<Fragment> fragmentList = new ArrayList<>();
    private HistoryWeekFrag weekFrag;
    private HistoryMonthFrag monthFrag;
    private HistoryYearFrag yearFrag;

    public static HistoryFrag newInstance() {
        return new HistoryFrag();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here and is returned for the
        // fragment to use.
        View view = inflater.inflate(R.layout.f_index_his, null);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so run events are received only in
        // between.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRunLockEvent(RunAddEvent event) {
        // Pages are reloaded only while the host activity exists and is not finishing, and only
        // pages already created.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (weekFrag != null)
                weekFrag.loadData();
            if (monthFrag != null)
                monthFrag.loadData();
            if (yearFrag != null)
                yearFrag.loadData();
        }
    }

    private void initView(View view) {
        tabWeek = (TextView) view.findViewById(R.id.tab1);
        tabWeek.setOnClickListener(this);

        tabMonth = (TextView) view.findViewById(R.id.tab2);
        tabMonth.setOnClickListener(this);

        tabYear = (TextView) view.findViewById(R.id.tab3);
        tabYear.setOnClickListener(this);

        view.findViewById(R.id.tv_check).setOnClickListener(this);
        initViewPager(view);
    }

    private void initViewPager(View view) {
        mViewPager = (BanSlidingViewPager) view.findViewById(R.id.mViewPager);
        // The pager is configured with setScanScroll(false), and the pages are changed through
        // setCurrentItem calls in onClick.
        mViewPager.setScanScroll(false);
        weekFrag = HistoryWeekFrag.newInstance();
        fragmentList.add(weekFrag);
        monthFrag = HistoryMonthFrag.newInstance();
        fragmentList.add(monthFrag);
        yearFrag = HistoryYearFrag.newInstance();
        // The list order week, month, year gives indexes 0, 1 and 2, which the tab cases pass to
        // setCurrentItem.
        fragmentList.add(yearFrag);

        // The child fragment manager is used because the pages are nested inside this fragment.
        FragmentAdapter mFragmentAdapter = new FragmentAdapter(getChildFragmentManager(), fragmentList);
        mViewPager.setAdapter(mFragmentAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab1:
                // The pressed tab gets its selected drawable and theme color, while the other two
                // are reset to default drawables and white text, so only one tab looks active.
                tabWeek.setBackgroundResource(R.drawable.history_left_select);
                tabWeek.setTextColor(getResources().getColor(R.color.main_theme_color));
                tabMonth.setBackgroundResource(R.drawable.history_mid_default);
                tabMonth.setTextColor(getResources().getColor(R.color.white));
                tabYear.setBackgroundResource(R.drawable.history_right_default);
                tabYear.setTextColor(getResources().getColor(R.color.white));
                mViewPager.setCurrentItem(0);
                break;

            case R.id.tab2:
                tabWeek.setBackgroundResource(R.drawable.history_left_default);
                tabWeek.setTextColor(getResources().getColor(R.color.white));
                tabMonth.setBackgroundResource(R.drawable.history_mid_select);
                tabMonth.setTextColor(getResources().getColor(R.color.main_theme_color));
                tabYear.setBackgroundResource(R.drawable.history_right_default);
                tabYear.setTextColor(getResources().getColor(R.color.white));
                mViewPager.setCurrentItem(1);
                break;

            case R.id.tab3:
                tabWeek.setBackgroundResource(R.drawable.history_left_default);
                tabWeek.setTextColor(getResources().getColor(R.color.white));
                tabMonth.setBackgroundResource(R.drawable.history_mid_default);
                tabMonth.setTextColor(getResources().getColor(R.color.white));
                tabYear.setBackgroundResource(R.drawable.history_right_select);
                tabYear.setTextColor(getResources().getColor(R.color.main_theme_color));
                mViewPager.setCurrentItem(2);
                break;

            case R.id.tv_check:
                // Opens the full history list as a separate activity, leaving the current pager
                // page unchanged.
                startActivity(new Intent(getContext(), HistoryListAct.class));
                break;
        }
    }
}
