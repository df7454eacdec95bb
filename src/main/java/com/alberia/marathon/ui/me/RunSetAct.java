/*
 * Running settings screen: loads each stored option from RunSetUtil into switches and item labels,
 * writes changes back through RunSetUtil as the user toggles them, and opens other screens for the
 * remaining choices. Data hint and map type are picked in SelectAct and come back through
 * onActivityResult keyed by their type. Heart-tip timing is edited in HeartTipsAct and re-read
 * from RunSetUtil on return, and the target heart rate is read from shared preferences in
 * onResume. initView must run before initData, because initData's setChecked calls fire the
 * listeners registered in initView, and those listeners need the runSetUtil that initData creates
 * before its first setChecked.
 */
package com.alberia.marathon.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.SelectEntity;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.main.SelectAct;
import com.alberia.marathon.utils.RunSetUtil;
import com.alberia.marathon.view.CommonItemView;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * 跑步配置
 */
public class RunSetAct extends BaseAct implements View.OnClickListener {

    private final String TAG = RunSetAct.class.getSimpleName();

    private Switch runSetHintOpenS;
    private Switch runSetHintAutoStopS;
    private Switch runSetHintAi;
    private CommonItemView mapLayer;
    private View soundLayer;

    private CommonItemView targetLayer;
    private CommonItemView dataLayer;
    private CommonItemView timeLayer;

    /**
     * Suppresses the "AI turned off" dialog for a listener call that reports unchecked while AI
     * was stored off at load; the next listener call of any kind sets it back to true.
     */
    private boolean isShowAIDialog = true;

    /**
     * Shares the request-code switch in onActivityResult with SelectAct.TYPE_DATA and
     * SelectAct.TYPE_MAP, so it has to stay distinct from both.
     */
    private static final int SELECT_TARGET_HEART = 1001;

    private RunSetUtil runSetUtil;

    /**
     * The current value of each option, passed to SelectAct as the preselected choice; the map
     * value is also what gets saved through RunSetUtil.
     */
    private String dataSelect;
    private String mapSelect;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_run_set);
        initView();
        initData();
    }

    private void initView() {

        //开启提示
        runSetHintOpenS = findViewById(R.id.runSetHintOpenS);
        runSetHintOpenS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The sound options show only while hints are on; this also runs when initData's
                // setChecked changes the switch, so the layer matches the stored state on open.
                soundLayer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                runSetUtil.setRunOpen(isChecked);
            }
        });

        soundLayer = findViewById(R.id.sound_layer);

        //数据提示
        dataLayer = findViewById(R.id.data_layer);
        dataLayer.setOnClickListener(this);

        //适合跑步心率
        targetLayer = findViewById(R.id.heart_layer);
        targetLayer.setOnClickListener(this);

        //心率提示
        timeLayer = findViewById(R.id.time_layer);
        timeLayer.setOnClickListener(this);

        //开启自动暂停跑步
        runSetHintAutoStopS = findViewById(R.id.runSetHintAutoStopS);
        runSetHintAutoStopS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runSetUtil.setRunAutoStop(isChecked);
            }
        });

        //开启AI跑步
        runSetHintAi = findViewById(R.id.runSetHintAi);
        runSetHintAi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runSetUtil.setRunAI(isChecked);

                // Switching AI off shows an explanatory hint, unless initData has cleared the
                // flag.
                if (!isChecked && isShowAIDialog) {
                    DialogHelper.showHintDialogNoNegative(RunSetAct.this, getString(R.string.run_set_txt_ai), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });
                }

                if (!isShowAIDialog) {
                    isShowAIDialog = true;
                }
            }
        });

        //地图类型
        mapLayer = findViewById(R.id.map_layer);
        mapLayer.setOnClickListener(this);
    }


    /**
     * 初始化配置项的值
     *
     */
    private void initData() {

        runSetUtil = new RunSetUtil();

        // Each setChecked that changes a switch fires its listener, which writes the same value
        // back through RunSetUtil.
        runSetHintOpenS.setChecked(runSetUtil.getRunOepn());
        runSetHintAutoStopS.setChecked(runSetUtil.getRunAutoStop());

        // Cleared before setChecked so that a listener call made while loading cannot pop the
        // dialog.
        if (!runSetUtil.getRunAI()) {
            isShowAIDialog = false;
        }

        runSetHintAi.setChecked(runSetUtil.getRunAI());

        //数据提示
        String data = runSetUtil.getDataWarm();
        if (TextUtils.isEmpty(data)) {
            dataLayer.setRightText(getString(R.string.run_set_null));
        } else {
            // The data hint is stored as SelectEntity JSON: its name goes on the label and its
            // value is kept in dataSelect for the next SelectAct visit.
            SelectEntity entity = gson.fromJson(data, new TypeToken<SelectEntity>() {
            }.getType());
            if (entity != null) {
                dataLayer.setRightText(entity.name);
                dataSelect = entity.value;
            }
        }

        //地图类型
        mapSelect = runSetUtil.getMapType();
        // A map type matching neither constant leaves the label as laid out.
        if (TextUtils.equals(mapSelect, Constants.MAP_TYPE_PING)) {
            mapLayer.setRightText(getString(R.string.map_item_1));
        } else if (TextUtils.equals(mapSelect, Constants.MAP_TYPE_WEI)) {
            mapLayer.setRightText(getString(R.string.map_item_2));
        }

        //心率提示
        boolean heartTime10 = runSetUtil.getHeartTime10();
        boolean heartTime5 = runSetUtil.getHeartTime5();
        // The two booleans map to four labels: both on, only the 10 flag, only the 5 flag, or
        // neither. onActivityResult repeats the same mapping.
        if (heartTime10 && heartTime5) {
            timeLayer.setRightText(getString(R.string.run_set_1_6));
        } else if (heartTime10 && !heartTime5) {
            timeLayer.setRightText(getString(R.string.run_set_1_5));
        } else if (!heartTime10 && heartTime5) {
            timeLayer.setRightText(getString(R.string.run_set_1_4));
        } else {
            timeLayer.setRightText(getString(R.string.run_set_null));
        }
    }


    /**
     * 跳转到选择页面
     *
     */
    private void gotoSelectAct(String title, String select, int type) {

        Intent intent = new Intent(this, SelectAct.class);
        intent.putExtra("title", title);
        intent.putExtra("select", select);
        intent.putExtra("type", type);
        // The type doubles as the request code, TYPE_DATA or TYPE_MAP, which is how
        // onActivityResult tells the two selections apart.
        startActivityForResult(intent, type);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.data_layer:
                gotoSelectAct(getString(R.string.run_set_3), dataSelect, SelectAct.TYPE_DATA);
                break;

            case R.id.heart_layer:
                // A stored value above 0 means a base heart rate already exists, so BaseHRAct
                // opens with it; otherwise the questionnaire in QuestionAct runs first.
                int heart = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART);
                if (heart > 0) {
                    Intent intent = new Intent(RunSetAct.this, BaseHRAct.class);
                    intent.putExtra("recommendHrv", heart);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(RunSetAct.this, QuestionAct.class));
                }
                break;

            case R.id.time_layer:
                // No data is read from HeartTipsAct's result; onActivityResult rebuilds the label
                // from RunSetUtil, and only when the result code is not RESULT_CANCELED.
                startActivityForResult(new Intent(RunSetAct.this, HeartTipsAct.class), SELECT_TARGET_HEART);
                break;

            case R.id.map_layer:
                gotoSelectAct(getString(R.string.run_set_6), mapSelect, SelectAct.TYPE_MAP);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        //更新适合跑步心率
        if (targetLayer != null) {
            // Read on every resume, so the label shows whatever is stored after returning from
            // BaseHRAct or QuestionAct; 0 or less shows the empty placeholder.
            int heart = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART);
            if (heart > 0) {
                targetLayer.setRightText(String.valueOf(heart));
            } else {
                targetLayer.setRightText(getString(R.string.run_set_null));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // RESULT_CANCELED leaves every setting unchanged. That includes the heart-tips label
        // refresh.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {

            case SelectAct.TYPE_DATA://数据提示

                if (data != null && data.hasExtra("entity")) {
                    // The entity arrives as a Parcelable and is re-serialised to JSON so initData
                    // can read it back on the next visit.
                    SelectEntity entity = data.getParcelableExtra("entity");
                    if (entity != null) {
                        dataSelect = entity.value;

                        String json = gson.toJson(entity);
                        dataLayer.setRightText(entity.name);

                        runSetUtil.setDataWarm(json);
                    }
                }

                break;

            case SelectAct.TYPE_MAP://地图

                if (data != null && data.hasExtra("entity")) {
                    SelectEntity entity = data.getParcelableExtra("entity");
                    if (entity != null) {
                        mapSelect = entity.value;

                        if (TextUtils.equals(mapSelect, Constants.MAP_TYPE_PING)) {
                            mapLayer.setRightText(getString(R.string.map_item_1));
                        } else if (TextUtils.equals(mapSelect, Constants.MAP_TYPE_WEI)) {
                            mapLayer.setRightText(getString(R.string.map_item_2));
                        }

                        // Overwrites the label chosen from the constants just above, so the
                        // entity's name is what stays shown.
                        mapLayer.setRightText(entity.name);

                        // Only the value is persisted for the map; initData later turns it back
                        // into a label through the two constants.
                        runSetUtil.setMapType(mapSelect);
                    }
                }

                break;

            case SELECT_TARGET_HEART:
                boolean heartTime10 = runSetUtil.getHeartTime10();
                boolean heartTime5 = runSetUtil.getHeartTime5();
                if (heartTime10 && heartTime5) {
                    timeLayer.setRightText(getString(R.string.run_set_1_6));
                } else if (heartTime10 && !heartTime5) {
                    timeLayer.setRightText(getString(R.string.run_set_1_5));
                } else if (!heartTime10 && heartTime5) {
                    timeLayer.setRightText(getString(R.string.run_set_1_4));
                } else {
                    timeLayer.setRightText(getString(R.string.run_set_null));
                }
                break;
        }


        super.onActivityResult(requestCode, resultCode, data);
    }
}
