/*
 * Shows the interval-training disclaimer, with the title filled with the stored user's name.
 * Accepting records the acceptance in shared preferences and moves on to the interval set screen,
 * while declining just closes.
 */
package com.alberia.marathon.ui.run;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.UserUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

/**
 * 间歇训练免责声明
 */
public class DisclaimerActivity extends BaseAct {

    private TextView disclaimerTitleTv;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_disclaimer);

        disclaimerTitleTv = (TextView) findViewById(R.id.disclaimerTitleTv);
        UserInfoEntity user = UserUtil.getUser();
        if(user!=null){
            // The title stays as laid out when no user is stored.
            disclaimerTitleTv.setText(String.format(getString(R.string.main_2_0_run_txt_8),user.username));
        }


        findViewById(R.id.disclaimerBut1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is stored as the string "true", not a boolean. This screen is
                // finished after opening the set screen, so going back skips it.
                SharedPreferencesUtil.putStringValueFromSP(Constants.NTERVAL_DISCLAIMER_KEY,"true");
                startActivity(new Intent(DisclaimerActivity.this,IntervalTrainingSetActivity.class));
                finish();
            }
        });
        findViewById(R.id.disclaimerBut2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining stores nothing, so acceptance is still unrecorded.
                finish();
            }
        });
    }
}
