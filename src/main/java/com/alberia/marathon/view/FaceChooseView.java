/*
 * Lets the user pick one of three face ratings and, for the low rating only, mark any of seven
 * body-part labels spread over a two-page pager. Each label TextView carries its on/off state as a
 * Boolean tag. badClick reads that tag, and badViewClick flips it, swaps the top icon and adds or
 * removes the label code in selectBad. setSelect restores a saved state, taking the labels as a
 * JSON array string, while onClick handles taps on the faces. Callers read the result back through
 * getSelectFace and getSelectReason.
 */
package com.alberia.marathon.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FaceChooseView extends LinearLayout implements View.OnClickListener {

    /**
     * Label codes stored in selectBad and in the JSON given to setSelect; they must stay distinct,
     * since every lookup matches them by string equality.
     */
    public static final String BAD_TYPE_BREATH = "0";
    public static final String BAD_TYPE_HEART = "1";
    public static final String BAD_TYPE_KNEE = "2";
    public static final String BAD_TYPE_ADBOMEN = "3";
    public static final String BAD_TYPE_FEET = "4";
    public static final String BAD_TYPE_THIGH = "5";
    public static final String BAD_TYPE_XIAOTUI = "6";


    private LinearLayout mainLayer;
    private View badLayer;
    private ImageView ivFaceLow;
    private ImageView ivFaceMid;
    private ImageView ivFaceHigh;

    /**
     * Face codes accepted by setSelect and returned by getSelectFace; any other value passed to
     * setSelect leaves the view unchanged.
     */
    public static final int FACE_LOW = 1;
    public static final int FACE_MID = 2;
    public static final int FACE_HIGHT = 3;


    private TextView tvBreath;
    private TextView tvHeart;
    private TextView tvKnee;
    private TextView tvAdbomen;
    private TextView tvFeet;
    private TextView tvThigh;

    private TextView tvXiaotui;
    private View line;
    private View point1;
    private View point2;



    /**
     * Stays FACE_LOW until setSelect or a face tap changes it.
     */
    private int selectFace = FACE_LOW;
    /**
     * Codes of the labels currently marked, in the order they were marked; getSelectReason hands
     * out this very list.
     */
    private List<String> selectBad = new ArrayList<>();

    /**
     * Shared click handler for all seven labels; it maps the tapped view id to that label's icon
     * pair and code. The tag cast unboxes a Boolean, so each label must get setTag(false) before
     * it can be clicked, as initView does.
     */
    private View.OnClickListener badClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            boolean isSelect = (boolean) v.getTag();

            switch (v.getId()) {
                case R.id.tv_breath:
                    badViewClick(tvBreath, R.drawable.icon_huxi, R.drawable.icon_huxi2, BAD_TYPE_BREATH, isSelect);
                    break;
                case R.id.tv_heart:
                    badViewClick(tvHeart, R.drawable.icon_xinzang, R.drawable.icon_xinzang2, BAD_TYPE_HEART, isSelect);
                    break;
                case R.id.tv_knee:
                    badViewClick(tvKnee, R.drawable.icon_xigai, R.drawable.icon_xigai2, BAD_TYPE_KNEE, isSelect);
                    break;
                case R.id.tv_adbomen:
                    badViewClick(tvAdbomen, R.drawable.icon_fubu, R.drawable.icon_fubu2, BAD_TYPE_ADBOMEN, isSelect);
                    break;
                case R.id.tv_feet:
                    badViewClick(tvFeet, R.drawable.icon_jiaobu, R.drawable.icon_jiaobu2, BAD_TYPE_FEET, isSelect);
                    break;
                case R.id.tv_thigh:
                    badViewClick(tvThigh, R.drawable.icon_datui, R.drawable.icon_datui2, BAD_TYPE_THIGH, isSelect);
                    break;
                case R.id.tv_xiaotui:
                    badViewClick(tvXiaotui, R.drawable.icon_xiaotui, R.drawable.icon_xiaotui2, BAD_TYPE_XIAOTUI, isSelect);
                    break;
            }
        }
    };
    /**
     * Pager holding the two label pages; point1 and point2 show which page is visible.
     */
    private DynamicHeightViewPager vpBad;
    private ImagePagerAdapter adapter;
    /**
     * Pages built once in initView and handed to the adapter, which reuses these same instances
     * instead of inflating new ones.
     */
    private List<View> badViews = new ArrayList<>();




    public FaceChooseView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public FaceChooseView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FaceChooseView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {

        // With this as root the layout is attached directly under this LinearLayout, so the
        // returned view is this view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.v_run_record_face, this);
        mainLayer = (LinearLayout) view.findViewById(R.id.main_layer);

        ivFaceLow = (ImageView) view.findViewById(R.id.iv_face_l);
        ivFaceLow.setOnClickListener(this);
        ivFaceMid = (ImageView) view.findViewById(R.id.iv_face_m);
        ivFaceMid.setOnClickListener(this);
        ivFaceHigh = (ImageView) view.findViewById(R.id.iv_face_h);
        ivFaceHigh.setOnClickListener(this);



        badLayer = view.findViewById(R.id.bad_layer);

        line = view.findViewById(R.id.line);
        vpBad = (DynamicHeightViewPager) view.findViewById(R.id.vp_pager);
        point1 = view.findViewById(R.id.point1);
        point2 = view.findViewById(R.id.point2);

        // Label pages are inflated without a parent because the pager adapter attaches them later
        // in instantiateItem.
        View firstBadPage = LayoutInflater.from(context).inflate(R.layout.v_bad_page_1, null);
        tvBreath = (TextView) firstBadPage.findViewById(R.id.tv_breath);
        tvBreath.setTag(false);
        tvBreath.setOnClickListener(badClick);
        tvHeart = (TextView) firstBadPage.findViewById(R.id.tv_heart);
        tvHeart.setTag(false);
        tvHeart.setOnClickListener(badClick);
        tvKnee = (TextView) firstBadPage.findViewById(R.id.tv_knee);
        tvKnee.setTag(false);
        tvKnee.setOnClickListener(badClick);
        tvAdbomen = (TextView) firstBadPage.findViewById(R.id.tv_adbomen);
        tvAdbomen.setTag(false);
        tvAdbomen.setOnClickListener(badClick);
        tvFeet = (TextView) firstBadPage.findViewById(R.id.tv_feet);
        tvFeet.setTag(false);
        tvFeet.setOnClickListener(badClick);
        tvThigh = (TextView) firstBadPage.findViewById(R.id.tv_thigh);
        tvThigh.setTag(false);
        tvThigh.setOnClickListener(badClick);

        // Page order matters: index 0 holds six labels and index 1 holds tvXiaotui, matching the
        // dot logic in onPageSelected.
        badViews.add(firstBadPage);

        View secondBadPage = LayoutInflater.from(context).inflate(R.layout.v_bad_page_2, null);
        tvXiaotui = (TextView) secondBadPage.findViewById(R.id.tv_xiaotui);
        tvXiaotui.setTag(false);
        tvXiaotui.setOnClickListener(badClick);

        badViews.add(secondBadPage);

        adapter = new ImagePagerAdapter(badViews);
        vpBad.setAdapter(adapter);
        vpBad.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With two pages, position 0 lights point1 and any other position lights point2.
                if (position == 0) {
                    point1.setBackgroundResource(R.drawable.round_green);
                    point2.setBackgroundResource(R.drawable.round_gray);
                } else {
                    point1.setBackgroundResource(R.drawable.round_gray);
                    point2.setBackgroundResource(R.drawable.round_green);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    /**
     * Toggles one label from the state passed as selected. True turns it off with the unSelect
     * icon, sets the tag to false and removes the code from selectBad. False turns it on with the
     * select icon, sets the tag to true and appends the code. For example, tapping tvHeart while
     * its tag is false shows icon_xinzang, stores true and adds "1". Tag and list must change
     * together, or the next tap would read a stale state.
     */
    private void badViewClick(TextView tv, int select, int unSelect, String label, boolean selected) {
        if (selected) {
            setBadViewDrawable(tv, unSelect);
            tv.setTag(false);
            if (selectBad.contains(label)) {
                selectBad.remove(label);
            }
        } else {
            setBadViewDrawable(tv, select);
            tv.setTag(true);
            selectBad.add(label);
        }

    }

    /**
     * Replaces only the top compound drawable and clears the left, right and bottom ones to null;
     * it does nothing when the resource or the view is null.
     */
    private void setBadViewDrawable(TextView tv, int resId) {

        Drawable drawable = getContext().getResources().getDrawable(resId);
        if (drawable != null && tv != null) {

            /// 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv.setCompoundDrawables(null, drawable, null, null); //设置顶部图标
        }

    }

    //把JSON字符串解析成List
    private <T> List<T> getListFromSP(String spName, Type type) {

        // Parses spName itself as JSON text into a list of the given type; an empty or null string
        // yields null instead of a list.
        Gson gson = new Gson();
        List<T> list = null;

        if (!TextUtils.isEmpty(spName)) {
            list = gson.fromJson(spName, type);
        }
        return list;
    }

    /**
     * Restores a saved state. For FACE_LOW it shows the label area and marks each code in the JSON
     * array: for example, "[\"0\",\"6\"]" calls badViewClick with selected false for tvBreath and
     * tvXiaotui, turning both on and appending "0" and "6" to selectBad. Codes matching no
     * constant are ignored. FACE_MID and FACE_HIGHT hide the label area and leave selectBad as it
     * is.
     */
    public void setSelect(int face, String badSpName) {

        switch (face) {
            case FACE_LOW:
                badLayer.setVisibility(View.VISIBLE);
                selectFace = FACE_LOW;
                ivFaceLow.setImageResource(R.drawable.icon_face_l_s);
                ivFaceHigh.setImageResource(R.drawable.icon_face_h_d);
                ivFaceMid.setImageResource(R.drawable.icon_face_m_d);

                // Labels are restored only for a non-empty string, so getListFromSP is never
                // reached here with empty input.
                if (!TextUtils.isEmpty(badSpName)) {

                    List<String> list = getListFromSP(badSpName, new TypeToken<List<String>>() {
                    }.getType());
                    for (String select : list) {

                        if (TextUtils.equals(select, BAD_TYPE_BREATH)) {
                            badViewClick(tvBreath, R.drawable.icon_huxi, R.drawable.icon_huxi2, BAD_TYPE_BREATH, false);
                        }
                        if (TextUtils.equals(select, BAD_TYPE_HEART)) {
                            badViewClick(tvHeart, R.drawable.icon_xinzang, R.drawable.icon_xinzang2, BAD_TYPE_HEART, false);
                        }
                        if (TextUtils.equals(select, BAD_TYPE_ADBOMEN)) {
                            badViewClick(tvAdbomen, R.drawable.icon_fubu, R.drawable.icon_fubu2, BAD_TYPE_ADBOMEN, false);
                        }
                        if (TextUtils.equals(select, BAD_TYPE_FEET)) {
                            badViewClick(tvFeet, R.drawable.icon_jiaobu, R.drawable.icon_jiaobu2, BAD_TYPE_FEET, false);
                        }
                        if (TextUtils.equals(select, BAD_TYPE_KNEE)) {
                            badViewClick(tvKnee, R.drawable.icon_xigai, R.drawable.icon_xigai2, BAD_TYPE_KNEE, false);
                        }
                        if (TextUtils.equals(select, BAD_TYPE_THIGH)) {
                            badViewClick(tvThigh, R.drawable.icon_datui, R.drawable.icon_datui2, BAD_TYPE_THIGH, false);
                        }
                        if (TextUtils.equals(select, BAD_TYPE_XIAOTUI)) {
                            badViewClick(tvXiaotui, R.drawable.icon_xiaotui, R.drawable.icon_xiaotui2, BAD_TYPE_XIAOTUI, false);
                        }
                    }
                }


                break;
            case FACE_MID:
                badLayer.setVisibility(View.GONE);
                selectFace = FACE_MID;
                ivFaceLow.setImageResource(R.drawable.icon_face_l_d);
                ivFaceHigh.setImageResource(R.drawable.icon_face_h_d);
                ivFaceMid.setImageResource(R.drawable.icon_face_m_s);
                break;
            case FACE_HIGHT:
                badLayer.setVisibility(View.GONE);
                selectFace = FACE_HIGHT;
                ivFaceLow.setImageResource(R.drawable.icon_face_l_d);
                ivFaceHigh.setImageResource(R.drawable.icon_face_h_s);
                ivFaceMid.setImageResource(R.drawable.icon_face_m_d);
                break;
        }
    }

    /**
     * On a face tap, the low face shows both the label area and the divider line, while mid and
     * high hide both. The tapped face gets its _s icon and the other two their _d icon. selectBad
     * is not touched, so marked labels are kept when switching away from the low face.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_face_h:
                badLayer.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                selectFace = FACE_HIGHT;
                ivFaceLow.setImageResource(R.drawable.icon_face_l_d);
                ivFaceHigh.setImageResource(R.drawable.icon_face_h_s);
                ivFaceMid.setImageResource(R.drawable.icon_face_m_d);
                break;
            case R.id.iv_face_l:
                badLayer.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
                selectFace = FACE_LOW;
                ivFaceLow.setImageResource(R.drawable.icon_face_l_s);
                ivFaceHigh.setImageResource(R.drawable.icon_face_h_d);
                ivFaceMid.setImageResource(R.drawable.icon_face_m_d);
                break;
            case R.id.iv_face_m:
                badLayer.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                selectFace = FACE_MID;
                ivFaceLow.setImageResource(R.drawable.icon_face_l_d);
                ivFaceHigh.setImageResource(R.drawable.icon_face_h_d);
                ivFaceMid.setImageResource(R.drawable.icon_face_m_s);
                break;
        }
    }

    public int getSelectFace() {
        return selectFace;
    }

    /**
     * Returns selectBad itself, so later label taps change what the caller holds; it can still
     * hold codes while a non-low face is chosen.
     */
    public List<String> getSelectReason() {
        return selectBad;
    }


    /**
     * Serves the fixed list of prebuilt pages. instantiateItem attaches the page at that position
     * and returns that view as its key, so isViewFromObject is a plain identity check and
     * destroyItem detaches the same instance.
     */
    class ImagePagerAdapter extends PagerAdapter {

        private List<View> views;

        public ImagePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
