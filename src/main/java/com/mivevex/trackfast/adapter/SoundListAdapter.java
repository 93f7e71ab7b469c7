/*
 * Shows ten alert-tone names from string resources as a single-choice list of radio buttons. Which
 * row is checked is read from the tone index saved in PrefsManager on each bind, not kept in the
 * adapter. Tapping a radio button saves its position as the new index, stops any alert that is
 * playing and plays the chosen tone file through AlertPlayer. It then rebinds all rows, so only
 * the new choice stays checked.
 */
package com.mivevex.trackfast.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.AlertPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoundListAdapter extends BaseAdapter {

    private List<String> soundNameList;
    private LayoutInflater mInflater;
    private Context mContext;
    HashMap<String, Boolean> states = new HashMap<String, Boolean>();
    private PrefsManager mPrefMgr;

    public SoundListAdapter(Activity ctx, PrefsManager prefmgr) {
        mContext = ctx;
        mPrefMgr = prefmgr;
        mInflater = ctx.getLayoutInflater();
        // Positions 0 to 9 in this list are the tone indexes saved through PrefsManager.
        soundNameList = new ArrayList<String>(10);
        soundNameList.add(ctx.getString(R.string.app_sound_name0));
        soundNameList.add(ctx.getString(R.string.app_sound_name1));
        soundNameList.add(ctx.getString(R.string.app_sound_name2));
        soundNameList.add(ctx.getString(R.string.app_sound_name3));
        soundNameList.add(ctx.getString(R.string.app_sound_name4));
        soundNameList.add(ctx.getString(R.string.app_sound_name5));
        soundNameList.add(ctx.getString(R.string.app_sound_name6));
        soundNameList.add(ctx.getString(R.string.app_sound_name7));
        soundNameList.add(ctx.getString(R.string.app_sound_name8));
        soundNameList.add(ctx.getString(R.string.app_sound_name9));
    }

    @Override
    public int getCount() {
        return soundNameList.size();
    }

    @Override
    public Object getItem(int position) {
        return soundNameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches row views across recycling. rdBtn is looked up on every bind, while background and
     * soundName are looked up only when the row is inflated.
     */
    static class ViewHolder {
        LinearLayout background;
        TextView soundName;
        RadioButton rdBtn;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater
                    .inflate(R.layout.sound_cell_layout, parent, false);
            holder = new ViewHolder();
            holder.background = (LinearLayout) convertView
                    .findViewById(R.id.sound_music_list_item);

            holder.soundName = (TextView) convertView
                    .findViewById(R.id.txtViewSoundName);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        holder.rdBtn = (RadioButton) convertView
                .findViewById(R.id.radio_sound_btn);
        // The position stored in the tag is what the click handler saves as the tone index.
        holder.rdBtn.setTag(position);
        holder.soundName.setText(soundNameList.get(position));
        // A new listener replaces the old one on each bind, and it reads the index from the tag,
        // so a recycled button reports the row it now shows.
        holder.rdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idx = (Integer) v.getTag();
                if ((idx > 9) && (idx < 0)) {
                    idx = 0;
                }
                // Tapping the tone already chosen saves and plays nothing; only the refresh runs.
                // If the saved index is 2 and row 5 is tapped, 5 is saved, the current alert
                // stops, and the file for index 5 starts playing.
                if (mPrefMgr.getAlertToneIndex() != idx) {
                    mPrefMgr.saveAlertToneIndex(idx);
                    AlertPlayer devAlarmer = AlertPlayer.singleInstance(mContext);
                    devAlarmer.stopPlay();
                    devAlarmer.playAlertSound(5, mPrefMgr.getAlertToneFileName(idx));
                }
                // Rebinding every row clears the previous row's check, because each row takes its
                // checked state from the saved index.
                notifyDataSetChanged();
            }
        });
        if (mPrefMgr.getAlertToneIndex() == position) {
            holder.rdBtn.setChecked(true);
        } else {
            holder.rdBtn.setChecked(false);
        }
        return convertView;
    }
}
