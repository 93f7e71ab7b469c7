/*
 * Shows the first-run layout, and its start button replaces this screen with LoginActivity.
 */
package com.mivevex.trackfast.loginfisrt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.activity.AppBaseActivity;
import com.mivevex.trackfast.activity.LoginActivity;

/**
 * The first-run screen of a new or updated app; its button goes on to LoginActivity.
 */
public class ScrollLayoutActivity extends AppBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scroll_layout);
        findViewById(R.id.first_run_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // finish() removes this screen, so Back from the login screen does not return to it.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
