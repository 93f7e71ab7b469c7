/*
 * Shows a list whose adapter is given the shared PrefsManager. Leaving the screen stops whatever
 * tone AlertPlayer is playing.
 */
package com.mivevex.trackfast.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.adapter.SoundListAdapter;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.AlertPlayer;

/**
 * Lists the alert tones; picking one saves and previews it.
 */
public class SoundSelActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.alert_tone);
        setContentView(R.layout.activity_list);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new SoundListAdapter(this, PrefsManager.singleInstance(this)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any previewed tone when the screen loses the foreground, so it does not keep
        // sounding after the user leaves.
        AlertPlayer.singleInstance(this).stopPlay();
    }
}
