package com.mivevex.trackfast.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.mivevex.trackfast.R;

/**
 * Shows the page of the extra "URL" under the title of the extra "Title".
 */
public class HelpWebView extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_web_view);
        WebView webView = (WebView) findViewById(R.id.help_web_view);
        setTitle(getIntent().getStringExtra("Title"));
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
