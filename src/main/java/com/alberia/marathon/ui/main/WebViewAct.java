/*
 * Loads the url extra in a WebView under the title extra. When the intent carries an isNew extra,
 * whatever its value, the back arrow is hidden. In that case both the complete button and the back
 * key open MainAct before finishing. Otherwise back just finishes.
 */
package com.alberia.marathon.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.view.TopbarView;

public class WebViewAct extends BaseAct {

    /**
     * Set from the intent in onCreate and read again by onBackPressed.
     */
    private boolean isNew = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_common_webview);
        TopbarView topbarView = (TopbarView) findViewById(R.id.topbar);
        String title = getIntent().getStringExtra("title");
        topbarView.setTitle(title);
        isNew = getIntent().hasExtra("isNew");
        if (isNew){
            topbarView.isShowBack(false);
            topbarView.setRightTitle(getString(R.string.complete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(WebViewAct.this, MainAct.class));
                    finish();
                }
            });
        }
        String url = getIntent().getStringExtra("url");
        WebView webView = (WebView) findViewById(R.id.wb_asset_web);
        // JavaScript is enabled for every page this view loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 使用自带webview跳转
                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 使用自带webview跳转
                return false;
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // super is never called. Both branches finish, and only the isNew branch opens MainAct
        // first.
        if (isNew){
            startActivity(new Intent(this, MainAct.class));
            finish();
        }else {
            finish();
        }
    }
}
