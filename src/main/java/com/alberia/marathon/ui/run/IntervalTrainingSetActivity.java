/*
 * Lets the user pick how many interval sets to run and shows a heart-rate band for the work
 * phases, then launches the countdown screen in interval mode with the chosen count. The set count
 * is kept in selectSetion and mirrored into shared preferences on every confirmed choice. The band
 * is the stored sport heart rate, or the user's recommended rate when none is stored, plus 10 to
 * plus 20.
 */
package com.alberia.marathon.ui.run;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.DataUtil;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.BottomSelectDialog;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.util.ArrayList;

/**
 * 间歇训练设置组数
 */
public class IntervalTrainingSetActivity extends BaseAct {

    private TextView intervalTargetTv;
    private TextView hrvTv;

    /**
     * Number of sets passed to the countdown screen. Valid values from the picker are 2 to 10.
     */
    private int selectSetion = 3;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_interval_training_set);
        // This writes 3 before the stored value is read, so each opening of the screen starts at 3
        // whatever was chosen earlier.
        SharedPreferencesUtil.putIntValueFromSP(Constants.INTERVAL_PACKET_KEY, 3);
        findViewById(R.id.disclaimerBut1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown screen is told it is interval mode via isJX "Y" and gets the
                // current set count. This screen then finishes.
                Intent intent = new Intent(IntervalTrainingSetActivity.this,RunTimeCountdownActivity.class);
                intent.putExtra("isJX","Y");
                intent.putExtra("selectSetion",selectSetion);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.disclaimerBut2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.changeIntervalTargetTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSetCountDialog();
            }
        });

        intervalTargetTv = (TextView) findViewById(R.id.intervalTargetTv);
        selectSetion= SharedPreferencesUtil.getIntValueFromSP(Constants.INTERVAL_PACKET_KEY);
        // A zero or negative stored count falls back to 3.
        if(selectSetion<=0){
            selectSetion = 3;
        }
        intervalTargetTv.setText(String.format(getString(R.string.main_2_0_interval_training_set_v7),String.valueOf(selectSetion))); // 设置默认个数 3

        // Falls back to the user's recommended heart rate only when the stored value is not
        // positive and a non-empty recommendation exists.
        int score = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_HEART);
        if(score<=0){
            UserInfoEntity user = UserUtil.getUser();
            if(user!=null){
                String recommendHeartRate = user.recommendHeartRate;
                if(!TextUtils.isEmpty(recommendHeartRate)){
                    score = DataUtil.parseIntValue(recommendHeartRate);
                }

            }
        }
        // The band is the base rate plus 10 to plus 20: a base of 140 shows 150 to 160.
        int min = score+10;
        int max = score+20;

        hrvTv = (TextView) findViewById(R.id.hrvTv);
        hrvTv.setText(String.format(getString(R.string.main_2_0_interval_training_set_v4),String.valueOf(min),String.valueOf(max)));

    }


    /**
     * Width and gravity are set after show(), through the dialog's window attributes, so the sheet
     * spans the screen width and sits at the bottom.
     */
    private void showSelectDialog(String title,int selectIndex,ArrayList<String> data ,BottomSelectDialog.IBottomDialogInteface iBottomDialogInteface) {
        final BottomSelectDialog bottomDialog = new BottomSelectDialog(this, R.style.BottomDialog);
        bottomDialog.initData(title, data,selectIndex, iBottomDialogInteface);
        bottomDialog.show();

        WindowManager.LayoutParams lp = bottomDialog.getWindow().getAttributes();
        lp.width = CommonUtil.getScreenWidth(this);

        bottomDialog.getWindow().setAttributes(lp);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);

    }


    /**
     * Builds the choices "2" through "10", nine entries. The preselected index is found where the
     * count equals 3: that happens on the second pass, when selectIndex is 2, giving index 1. The
     * default is always 3, not the current selectSetion.
     */
    private void chooseSetCountDialog() {
        int defaultSetCount = 3;
        ArrayList<String> setCounts = new ArrayList<>();

        int sectionCount = 2;
        int selectIndex=0;
        int defaultSelectIndex = 0;
        while (sectionCount<=10) {
            selectIndex++;
            if(defaultSetCount==sectionCount){
                defaultSelectIndex = selectIndex-1;
            }
            setCounts.add(""+sectionCount);
            sectionCount++;
        }
        showSelectDialog(getString(R.string.choose_train_count), defaultSelectIndex,setCounts, new BottomSelectDialog.IBottomDialogInteface() {
                    @Override
                    public void confirmClick(String data) {
                        // The label, field and preference are updated together, so the next launch
                        // sends the confirmed count. A parse error is caught and only printed.
                        try{
                            intervalTargetTv.setText(String.format(getString(R.string.main_2_0_interval_training_set_v7),data));
                            selectSetion = DataUtil.parseIntValue(data);
                            SharedPreferencesUtil.putIntValueFromSP(Constants.INTERVAL_PACKET_KEY, selectSetion);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void cancelClick() {

                    }
                }
        );
    }

}
