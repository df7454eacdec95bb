/*
 * Shows one finished workout (user name and avatar, date, distance, time, pace, calories, indoor
 * or outdoor) and turns that card into a shareable image. loadData fills the text views from the
 * SportData intent extra, parses the stored track into mLatLngList and calls initMap, which hosts
 * a MapFrag holding that path. When MapFrag hands back a bitmap through its listener, share()
 * swaps the live map for that still image, waits 500 ms, then draws shareLayer into shareBimap and
 * starts two chained animations. The two share buttons pass shareBimap to WxShareUtils, so it
 * stays null until that delayed task has run.
 */
package com.alberia.marathon.ui.run;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.MyLocation;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.DataUtil;
import com.alberia.marathon.utils.DateUtil;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.RunUtil;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.utils.WxShareUtils;
import com.alberia.marathon.view.CircleImageView;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ShareAct extends BaseAct{

    private TextView tvName,tvDate,tvDis,tvTime,tvSpeed,tvCal,tvType;
    private CircleImageView ivHead;
    public final String TAG = "ShareAct";
    /**
     * Track points handed to MapFrag under "path_key". This is null until loadData parses a track,
     * and loadData replaces it with an empty list when nothing was parsed.
     */
    private ArrayList<LatLng> mLatLngList;
    private View mapView, shareLayer, shareFl, BottomLayer;
    private ImageView mapIv, resultIv;
    /**
     * Snapshot of shareLayer made in share()'s delayed task. shotScrollView sends whatever this
     * holds at the moment of the tap.
     */
    private Bitmap shareBimap;
    /**
     * Read from the intent in loadData. share() does nothing while this is null.
     */
    private SportData sportData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_share_sport);
        initView();
        loadData();
        // loadDialogUtils is assigned only after loadData and initMap have run. share() uses it
        // and is reached only through MapFrag's getBitmap callback, and the commit() in initMap
        // only schedules the fragment.
        loadDialogUtils = new LoadDialogUtils(this);
    }

    private void initView() {
        shareLayer = findViewById(R.id.share_layer);
        ivHead = (CircleImageView) findViewById(R.id.iv_head);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvDis = (TextView) findViewById(R.id.tv_dis);
        tvType = (TextView) findViewById(R.id.tv_type);
        tvTime = (TextView) findViewById(R.id.tv_sport_time);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
        tvCal = (TextView) findViewById(R.id.tv_cal);
        mapView = findViewById(R.id.fragments);

        // Both share buttons run the same path and differ only in the type passed on: 0 here, 1
        // for view_pyq. WxShareUtils decides what each type means.
        findViewById(R.id.view_hy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shotScrollView(0);
            }
        });

        findViewById(R.id.view_pyq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shotScrollView(1);
            }
        });

        // The names cross over: shareFl holds R.id.layer3 and is what startShareViewAnimation
        // slides up, while BottomLayer holds R.id.shareFl and is hidden after a share call.
        shareFl = findViewById(R.id.layer3);
        BottomLayer = findViewById(R.id.shareFl);
        mapIv = (ImageView) findViewById(R.id.mapIv);
        resultIv = (ImageView) findViewById(R.id.resultIv);
    }

    private void loadData() {
        UserInfoEntity userInfo = UserUtil.getUser();
        // With no stored user, the name and avatar keep whatever the layout shows.
        if (userInfo != null) {
            tvName.setText(userInfo.username);
            if (!TextUtils.isEmpty(userInfo.icon)) {
                Glide.with(this).load(userInfo.icon).into(ivHead);
            }
        }

        // Without sportData nothing below runs, including initMap, so no map bitmap arrives and
        // shareBimap is never built.
        sportData = getIntent().getParcelableExtra("sportData");
        if (sportData != null) {
            final String timeFormat = DateUtil.getTimeFormat(sportData.timestamp, "yyyy年MM月dd日 HH:mm");
            tvDate.setText(timeFormat);
            // Distance is divided by 1000 and kept to two decimals through DataUtil.getFloatValue
            // before display.
            float kmFloat = DataUtil.getFloatValue(sportData.distance / 1000.0F, 2);
            tvDis.setText(String.valueOf(kmFloat));

            tvTime.setText(RunUtil.INSTANCE.formatMiss(sportData.time));
            tvCal.setText(String.valueOf(sportData.calorie));
            String speedStr = "";
            // aae has two reserved values. 0 shows a zero pace and -1 shows the null_value
            // placeholder; any other value is formatted by RunUtil.secondTime.
            if (sportData.aae == 0) {
                speedStr = "00'00''";
            } else if (sportData.aae == -1) {
                speedStr = getString(R.string.null_value);
            } else {
                speedStr = RunUtil.INSTANCE.secondTime(sportData.aae);
            }
            tvSpeed.setText(speedStr);

            // Indoor sessions get the second type label and skip track parsing, so mLatLngList
            // stays null until the fallback below.
            if (sportData.state == Constants.SPORT_TYPE_INDOOR) {
                tvType.setText(R.string.share_run_type_2);
            }else {
                tvType.setText(R.string.share_run_type_1);
                if (!TextUtils.isEmpty(sportData.latitudeLongitude)){
                    // Two stored track formats are accepted. Text containing "latitude" is read by
                    // Gson as a list of objects mapped onto LatLng's fields; anything else is read
                    // as nested [lat, lng] arrays.
                    if (sportData.latitudeLongitude.contains("latitude")){
                        Gson gson = new Gson();
                        mLatLngList = gson.fromJson(sportData.latitudeLongitude, new TypeToken<List<LatLng>>(){}.getType());
                    }else {
                        // track stored as [[lat, lng], ...]
                        mLatLngList = new ArrayList();
                        try {
                            JSONArray jsonArray = new JSONArray(sportData.latitudeLongitude);
                            for (int i = 0; i < jsonArray.length(); i++){
                                // Entries that are not arrays are skipped, so [[30.1,120.2],"x"]
                                // yields one point.
                                if(jsonArray.opt(i) instanceof JSONArray){
                                    JSONArray obj = (JSONArray) jsonArray.opt(i);
                                    double latitude = obj.getDouble(0);
                                    double longitude= obj.getDouble(1);
                                    mLatLngList.add(new LatLng(latitude,longitude));
                                }
                            }
                        } catch (Exception e) {
                            // On malformed JSON, the points added before the failure are kept and
                            // the screen continues with a partial track.
                            e.printStackTrace();
                        }
                    }
                }

            }

            // Indoor runs, an empty track string or a null Gson result all end up here, so MapFrag
            // always receives a non-null list.
            if (mLatLngList == null) {
                mLatLngList = new ArrayList<>();
            }
            initMap();

        }
    }

    private void initMap() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MapFrag mapFrag = new MapFrag();
        Bundle bundle = new Bundle();
        // MapFrag is set up only through these argument keys; the track goes under "path_key".
        bundle.putBoolean("is_start_location", false);
        bundle.putBoolean("get_bitmap_key", true);
        bundle.putParcelableArrayList("path_key", mLatLngList);
        mapFrag.setArguments(bundle);

        mapFrag.setOnLocationEventListener(new MapFrag.OnLocationEventListener() {
            @Override
            public void onLocationChange(MyLocation location) {

            }

            @Override
            public void getBitmap(Bitmap bitmap) {
                // A null bitmap is ignored, which leaves the live map on screen and shareBimap
                // unset.
                if (bitmap != null) {
                    share(bitmap);
                }
            }
        });
        transaction.add(R.id.fragments, mapFrag);
        transaction.commit();
    }

    /**
     * Called by both share buttons. BottomLayer is hidden only when sharePicture returns without
     * throwing; any exception is logged and the layer stays visible.
     */
    public void shotScrollView(int type) {
        try {
            WxShareUtils.sharePicture(this, shareBimap, type);
            BottomLayer.setVisibility(View.GONE);

        }
        catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "screenShort error:" + e.toString());
        }
    }

    private void share(final Bitmap bitmap) {
        if (sportData == null) {
            return;
        }

        // The live map container is hidden and the still bitmap shown in mapIv, so the later draw
        // of shareLayer captures the map as a plain image.
        mapView.setVisibility(View.GONE);
        mapIv.setVisibility(View.VISIBLE);
        mapIv.setImageBitmap(bitmap);
        loadDialogUtils.startLoading("");

        // The cast requires shareLayer's parent to be a RelativeLayout; any other parent makes
        // getLayoutParams fail with ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shareLayer.getLayoutParams();
        layoutParams.bottomMargin = 0;
        shareLayer.setLayoutParams(layoutParams);

        // The 500 ms wait, covered by the loading dialog, gives the visibility and margin changes
        // a chance to lay out before shareLayer is measured and drawn.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDialogUtils.closeDialog();
                // The snapshot is taken while shareLayer is still visible, and only then hidden,
                // so resultIv shows the frozen copy in its place.
                shareBimap = createViewBitmap(shareLayer);
                resultIv.setImageBitmap(shareBimap);
                shareLayer.setVisibility(View.GONE);
                startAnimation();
            }
        }, 500);

    }

    /**
     * First stage of the reveal: resultIv rises 25 dp and shrinks to 65 % over 500 ms, then
     * onAnimationEnd starts the share panel slide.
     */
    private void startAnimation() {
        int moveHeight = CommonUtil.dip2px(this, 25);
        AnimatorSet animatorSet = new AnimatorSet();
        // translationY is given only an end value, so it animates from the view's current
        // translation to -25 dp, while both scales run from 1 to 0.65.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(resultIv,"translationY", new float[]{-moveHeight}),
                ObjectAnimator.ofFloat(resultIv, "scaleX", new float[]{1f, 0.65f}),
                ObjectAnimator.ofFloat(resultIv, "scaleY", new float[]{1f, 0.65f}));

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startShareViewAnimation(500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // This single duration applies to all three animators in the set.
        animatorSet.setDuration(500).start();
    }

    /**
     * Slides shareFl from its resting position up by 100 dp, converted with CommonUtil.dip2px,
     * over the given duration.
     */
    private void startShareViewAnimation(long duration) {
        int moveHeight = CommonUtil.dip2px(this, 100);
        ObjectAnimator animator = ObjectAnimator.ofFloat(shareFl,"translationY", new float[]{0, -moveHeight});
        animator.setDuration(duration).start();
    }

    /**
     * Draws the view at its current laid-out size into a new ARGB_8888 bitmap. A view with zero
     * width or height makes Bitmap.createBitmap throw IllegalArgumentException, so it must already
     * be laid out.
     */
    private Bitmap createViewBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

}
