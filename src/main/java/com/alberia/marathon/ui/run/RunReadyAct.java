/*
 * Pre-run screen where the user picks outdoor or indoor and the run type, then starts. The choices
 * are not kept in the activity; they go into the static Constants.SPORT_IS_OURDOOR and
 * SPORT_IS_INTERNEL flags, which onCreate resets and gotoRun reads. The outdoor tab shows a
 * MapFrag added by initMap and the indoor tab shows an image. The AI button opens a popup of three
 * tips over a faded window. gotoRun picks the next screen from the stored base heart rate and the
 * interval flag.
 */
package com.alberia.marathon.ui.run;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alberia.marathon.R;
import com.alberia.marathon.adapter.FragmentAdapter;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.base.BaseFrag;
import com.alberia.marathon.ui.me.QuestionAct;
import com.alberia.marathon.ui.me.RunSetAct;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.IndicateView;
import com.alberia.marathon.view.WrapContentHeightViewPager;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 准备开跑界面
 */
public class RunReadyAct extends BaseAct implements View.OnClickListener {

    private View mainLayer;

    private TextView tabOutdoor, tabIndoor;
    private View outdoorView;
    private ImageView aiBtn;
    private View indoorView;
    private WrapContentHeightViewPager runTypePager;
    private IndicateView runTypeIndicate;
    private MapFrag mapFrag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws because content has already been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a_run_ready);
        initView();
        // Resets flags left by an earlier visit to outdoor and non-interval, which matches the
        // pager's first page.
        Constants.SPORT_IS_OURDOOR = true;
        Constants.SPORT_IS_INTERNEL = false;
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        //左上角X点击事件
        findViewById(R.id.left_layer).setOnClickListener(this);
        //设置按钮点击事件
        findViewById(R.id.runSetIb).setOnClickListener(this);
        //开始点击图标点击事件
        findViewById(R.id.runStartFL).setOnClickListener(this);

        mainLayer = findViewById(R.id.main_layer);

        tabOutdoor = (TextView) findViewById(R.id.tab1);
        tabOutdoor.setOnClickListener(this);
        outdoorView = findViewById(R.id.fragments);

        tabIndoor = (TextView) findViewById(R.id.tab2);
        tabIndoor.setOnClickListener(this);
        indoorView = findViewById(R.id.iv_indoor);

        aiBtn = (ImageView) findViewById(R.id.ai);
        aiBtn.setOnClickListener(this);

        //初始化运动类型Tab
        initRunModePager();
        //初始化地图
        initMap();
    }

    private void initRunModePager() {
        runTypePager = (WrapContentHeightViewPager) findViewById(R.id.runTypePager);
        runTypeIndicate = (IndicateView) findViewById(R.id.runTypeIndicate);
        List<BaseFrag> baseFrags = new ArrayList<>();
        baseFrags.add(RunModel1Frag.newInstance());
        baseFrags.add(RunModel2Frag.newInstance());
        FragmentAdapter mAdapter = new FragmentAdapter(getSupportFragmentManager(), baseFrags);
        runTypePager.setAdapter(mAdapter);

        // One indicator dot per page, so two here.
        runTypeIndicate.initIndicate(baseFrags.size());
        runTypePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                runTypeIndicate.setSelectIndex(position);
                // Page 1 (interval) sets the flag and page 0 clears it; swiping is the only way
                // this screen changes it after onCreate.
                Constants.SPORT_IS_INTERNEL = (position == 1 ? true : false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Fills the flipper with three copies of the same layout. The first text greets the user by
     * name with one of two strings, chosen by a per-user SPORT_GUIDE flag whose key is the
     * constant followed by the user id. With no user, that text keeps its layout default.
     */
    private void initAiViewFlipper(ViewFlipper aiViewFlipper) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view1 = inflater.inflate(R.layout.include_scroll_txt, null);
        View view2 = inflater.inflate(R.layout.include_scroll_txt, null);
        View view3 = inflater.inflate(R.layout.include_scroll_txt, null);

        aiViewFlipper.addView(view1);
        aiViewFlipper.addView(view2);
        aiViewFlipper.addView(view3);

        TextView aiContextText1 = (TextView) view1.findViewById(R.id.aiContentTv);
        TextView aiContextText2 = (TextView) view2.findViewById(R.id.aiContentTv);
        TextView aiContextText3 = (TextView) view3.findViewById(R.id.aiContentTv);

        UserInfoEntity userInfo = UserUtil.getUser();

        if (userInfo != null) {
            if (SharedPreferencesUtil.getBooleanValueFromSP(Constants.SPORT_GUIDE + userInfo.id)) {
                aiContextText1.setText(String.format(getString(R.string.main_2_0_run_txt_ai), userInfo.username));
            } else {
                aiContextText1.setText(String.format(getString(R.string.main_2_0_run_txt_ai_3), userInfo.username));
            }
        }
        aiContextText2.setText(getString(R.string.main_2_0_run_txt_ai_1));
        aiContextText3.setText(getString(R.string.main_2_0_run_txt_ai_2));
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        mapFrag = new MapFrag();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_start_location", true);
        bundle.putBoolean("show_current_key", true);
        mapFrag.setArguments(bundle);
        // The map goes into the outdoor container (R.id.fragments), so hiding the outdoor view
        // hides the map too.
        ft.add(R.id.fragments, mapFrag);
        ft.commit();
    }

    /**
     * ai图片点击弹出气泡
     */
    private void showAIPop() {
        switchAIBtn(true);
        // 设置背景颜色变暗
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Makes the whole activity window 40% opaque while the popup is shown; onDismiss restores
        // 1.0.
        lp.alpha = 0.4f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);

        View pop = LayoutInflater.from(this).inflate(R.layout.v_ai_pop, null);

        ViewFlipper aiViewFlipper = (ViewFlipper) pop.findViewById(R.id.aiViewFlipper);
        initAiViewFlipper(aiViewFlipper);
        final PopupWindow popWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popWindow.setContentView(pop);

        popWindow.setFocusable(true);
        popWindow.setTouchable(true);
        popWindow.setOutsideTouchable(false);

        int[] position = new int[2];

        aiBtn.getLocationOnScreen(position);

        // Measuring with unspecified size specs gives the popup's natural height before it is
        // shown, which the placement below needs.
        pop.measure(0, 0);
        int height = pop.getMeasuredHeight();

        // Puts the popup's top-left 15 px left of the button, with its bottom 30 px above the
        // button's top. For example, a button at (100, 800) and a popup 200 px tall give (85,
        // 570).
        popWindow.showAtLocation(aiBtn, Gravity.NO_GRAVITY, position[0] - 15, position[1] - height - 30);

        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the AI icon and full opacity; FLAG_DIM_BEHIND stays set on the window.
                switchAIBtn(false);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setAttributes(lp);
            }
        });

    }

    /**
     * 切换Ai图标状态
     */
    private void switchAIBtn(boolean selected) {
        aiBtn.setImageResource(selected ? R.drawable.ok : R.drawable.ai);
    }

    /**
     * 根据基础心率和运动类型跳转到对应界面
     */
    private void gotoRun() {

        int heart = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART);
        // A stored base heart rate of 0 sends the user to QuestionAct, and this screen stays open
        // under it.
        if (heart == 0) {
            startActivity(new Intent(this, QuestionAct.class));
        } else {
            // The interval flow opens the disclaimer until text is stored under
            // NTERVAL_DISCLAIMER_KEY, then opens the interval setup; both keep this screen. A
            // normal run opens the countdown and finishes here, so back does not return to this
            // screen.
            if (Constants.SPORT_IS_INTERNEL) {
                String content = SharedPreferencesUtil.getStringValueFromSP(Constants.NTERVAL_DISCLAIMER_KEY);
                if (TextUtils.isEmpty(content)) {
                    startActivity(new Intent(this, DisclaimerActivity.class));
                } else {
                    startActivity(new Intent(this, IntervalTrainingSetActivity.class));
                }
            } else {
                startActivity(new Intent(this, RunTimeCountdownActivity.class));
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layer:
                finish();
                break;
            case R.id.runSetIb:
                startActivity(new Intent(this, RunSetAct.class));
                break;
            case R.id.runStartFL:
                gotoRun();
                break;
            case R.id.tab1:
                // Outdoor tab: highlights the left tab, shows the map container and hides the
                // indoor image.
                Constants.SPORT_IS_OURDOOR = true;
                tabOutdoor.setBackgroundResource(R.drawable.history_left_select);
                tabOutdoor.setTextColor(getResources().getColor(R.color.main_theme_color));
                tabIndoor.setBackgroundResource(R.drawable.history_right_default);
                tabIndoor.setTextColor(getResources().getColor(R.color.white));
                outdoorView.setVisibility(View.VISIBLE);
                indoorView.setVisibility(View.GONE);
                break;
            case R.id.tab2:
                // Indoor tab: mirror of the outdoor case, with the flag set to false.
                Constants.SPORT_IS_OURDOOR = false;
                tabOutdoor.setBackgroundResource(R.drawable.history_left_default);
                tabOutdoor.setTextColor(getResources().getColor(R.color.white));
                tabIndoor.setBackgroundResource(R.drawable.history_right_select);
                tabIndoor.setTextColor(getResources().getColor(R.color.main_theme_color));
                outdoorView.setVisibility(View.GONE);
                indoorView.setVisibility(View.VISIBLE);
                break;
            case R.id.ai:
                showAIPop();

                break;
            default:
                break;
        }

    }
}
