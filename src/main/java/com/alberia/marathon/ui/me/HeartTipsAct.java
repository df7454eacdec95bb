/*
 * Shows two switches that read and write heart-rate tip settings through RunSetUtil: sw_item_1 is
 * tied to the heartTime10 setting and sw_item_2 to heartTime5. Each toggle is written through at
 * once, and both ways of leaving the screen set result code 1 with an empty intent.
 */
package com.alberia.marathon.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.RunSetUtil;
import com.alberia.marathon.view.TopbarView;

public class HeartTipsAct extends BaseAct  {

    private Switch swItem1;
    private Switch swItem2;

    private RunSetUtil runSetUtil ;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_heart_tips);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(1,new Intent());
                finish();
            }
        });

        runSetUtil = new RunSetUtil();
        swItem1 = (Switch) findViewById(R.id.sw_item_1);
        swItem1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runSetUtil.setHeartTime10(isChecked);
            }
        });

        swItem2 = (Switch) findViewById(R.id.sw_item_2);
        swItem2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runSetUtil.setHeartTime5(isChecked);
            }
        });

        // Stored values are applied after the listeners are attached, so restoring a true value
        // fires the listener, which writes the same value back.
        swItem1.setChecked(runSetUtil.getHeartTime10());
        swItem2.setChecked(runSetUtil.getHeartTime5());
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed() finishes the activity, or the
        // caller would not receive it.
        setResult(1,new Intent());
        super.onBackPressed();
        finish();
    }
}
