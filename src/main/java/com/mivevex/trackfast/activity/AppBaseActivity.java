/*
 * Base screen for the app's activities. In onCreate it sets up an overlay action bar with an up
 * arrow and, from KitKat on, a translucent navigation bar. onStart and onStop report the activity
 * to AppBackgroundRecord, and so does each user interaction. Both the back key and the up arrow
 * close the screen.
 */
package com.mivevex.trackfast.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.mivevex.trackfast.util.wheelview.AppBackgroundRecord;

public class AppBaseActivity extends AppCompatActivity {
    protected ActionBar mActionBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before any content is set. A subclass must therefore call
        // super.onCreate before its own setContentView, as CfgBgRunActivity does.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Null when the theme provides no support action bar. The settings below are skipped in
        // that case.
        this.mActionBar = AppBaseActivity.this.getSupportActionBar();
        if (this.mActionBar != null) {
            this.mActionBar.setElevation(1);
            this.mActionBar.setDisplayHomeAsUpEnabled(true);
            this.mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // pushForeground here and popForeground in onStop form a pair for each activity instance.
        AppBackgroundRecord.shareInstance(this).pushForeground(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AppBackgroundRecord.shareInstance(this).popForeground(this);
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        AppBackgroundRecord.shareInstance(this).OnUserInteraction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity. Every other key, volume among them, gets its default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow finishes this screen instead of navigating to a declared parent.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }
}
