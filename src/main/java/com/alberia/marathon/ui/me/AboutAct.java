/*
 * Shows the app's about page: the installed version name and four tappable rows, all routed
 * through a single click handler. Three rows start WebViewAct with a "title" extra from a string
 * resource and a "url" extra from HttpConstants, while zhuxiao_item starts LogoutAct with no
 * extras.
 */
package com.alberia.marathon.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.main.WebViewAct;
import com.alberia.marathon.utils.CommonUtil;

public class AboutAct extends BaseAct implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_about);
        findViewById(R.id.lianxi_item).setOnClickListener(this);
        findViewById(R.id.yinsi_item).setOnClickListener(this);
        findViewById(R.id.zhuxiao_item).setOnClickListener(this);
        findViewById(R.id.user_item).setOnClickListener(this);
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        String version = CommonUtil.getVersionName(this);
        // When CommonUtil returns an empty or null version name, the text view keeps whatever text
        // the layout gives it.
        if(!TextUtils.isEmpty(version)){
            tvVersion.setText(version);
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for any view id not listed below, so the null check at the end starts nothing
        // for such clicks; each matched case only builds the intent and leaves starting it to that
        // shared check.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.lianxi_item:
                intent = new Intent(this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.about_call_label));
                intent.putExtra("url", HttpConstants.COMPANY_URL);
                break;
            case R.id.user_item:
                intent = new Intent(this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.xieyi_label));
                intent.putExtra("url", HttpConstants.USER_URL);
                break;
            case R.id.yinsi_item:
                intent = new Intent(this, WebViewAct.class);
                intent.putExtra("title", getString(R.string.about_yinsi_label));
                intent.putExtra("url", HttpConstants.DISCLAIMER_URL);
                break;
            case R.id.zhuxiao_item:
                // This entry opens LogoutAct directly instead of the shared web page screen.
                intent = new Intent(this, LogoutAct.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }


}
