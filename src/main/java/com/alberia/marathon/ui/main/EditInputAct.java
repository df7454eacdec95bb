/*
 * Edits one text value: the title and initial text come from intent extras, typing is limited to
 * letters, digits, CJK ideographs and underscore with a 40-character cap, and Save returns the
 * trimmed text under "input" with result code 1.
 */
package com.alberia.marathon.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditInputAct extends BaseAct {

    private EditText etInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_input);

        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = etInput.getText().toString().trim();

                Intent intent = new Intent();
                intent.putExtra("input", value);
                setResult(1, intent);
                finish();

            }
        });

        etInput = (EditText) findViewById(R.id.et_input);
        String title = getIntent().getStringExtra("title");
        topbarView.setTitle(title);

        String value = getIntent().getStringExtra("value");
        etInput.setText(value);
        // The cursor goes after the existing text so typing continues at the end.
        if (!TextUtils.isEmpty(value) && value.length() > 0) {
            etInput.setSelection(value.length());
        }
        // The character filter runs before the length cap, so a disallowed chunk is dropped before
        // length counting applies.
        etInput.setFilters(new InputFilter[]{inputFilter, new InputFilter.LengthFilter(40)});//限制输入数量
    }

    /**
     * 输入过滤特殊字符
     */
    InputFilter inputFilter = new InputFilter() {
        // Matches any character outside the allowed set; one bad character drops the whole
        // inserted chunk, so pasting "ab-c" inserts nothing.
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9\\u4E00-\\u9FA5_]");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher matcher = pattern.matcher(source);
            if (!matcher.find()) {
                // Returning null keeps the source text unchanged.
                return null;
            } else {
                AppToastUtil.showShortToast(EditInputAct.this, "只能输入40个汉字,英文，数字");
                return "";// 已过滤特殊字符
            }
        }
    };

}
