/*
 * Lets the user write a post-run note, prefilled from the "feel" extra, and hands it back to the
 * caller. Pressing send always finishes the screen; only non-empty text comes back, under "feel"
 * with result code 1, and otherwise no result is set.
 */
package com.alberia.marathon.ui.run;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseAct;

/**
 * 跑后感受编辑界面
 */

public class RunFeelEditAct extends BaseAct {

    private EditText etInput;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_feel_edit);
        etInput=(EditText)findViewById(R.id.feedback_content_edit);
        findViewById(R.id.sentBt).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                String feel=etInput.getText().toString();
              if(!TextUtils.isEmpty(feel)){

                  Intent data = new Intent();
                  data.putExtra("feel",feel);
                  // Uses result code 1 rather than RESULT_OK (-1), so the caller must test for 1.
                  setResult(1,data);
              }
               finish();

            }
        });

        //回显之前填的笔记数据
        String content = getIntent().getStringExtra("feel");
        if(!TextUtils.isEmpty(content) && content.length() > 0){
            etInput.setText(content);
            // Puts the cursor after the restored text so typing continues at the end.
            etInput.setSelection(content.length());
        }

    }
}
