package com.mivevex.trackfast.activity;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of the extra "URL" under the title of the extra "Title".
 */
public class HelpWebView extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("Title"));
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
