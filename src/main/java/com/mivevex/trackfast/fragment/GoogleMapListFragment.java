/*
 * Builds one text row per saved tracker, made of its name, where it was lost and when. The rows
 * are rebuilt on every resume and whenever the page's tab is selected. mMacs holds the addresses
 * in the same order as the rows, so a tapped position maps back to its tracker.
 */
package com.mivevex.trackfast.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.util.LocUtils;
import com.mivevex.trackfast.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The locations page: each tracker with the place and time it was last lost. A tap opens its map.
 */
public class GoogleMapListFragment extends MainFragmentBase implements AdapterView.OnItemClickListener {

    private ListView mListView;
    /**
     * Kept parallel to the adapter's rows. An address is added only together with its row.
     */
    private final List<String> mMacs = new ArrayList<String>();

    public static GoogleMapListFragment newInstance(Activity activity) {
        return new GoogleMapListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getContext());
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
    }

    private void updateData() {
        PrefsManager prefs = PrefsManager.singleInstance(getContext());
        String[] typeNames = getResources().getStringArray(R.array.default_type_names);
        List<String> rows = new ArrayList<String>();
        mMacs.clear();
        // Rows follow the iteration order of the id set, not any sorted order. An address with no
        // saved tracker adds neither a row nor an entry.
        for (String mac : prefs.getTrackIds()) {
            TrackR track = prefs.getTrack(mac);
            if (track == null) {
                continue;
            }
            // A tracker with an empty name shows its type's default name.
            String name = track.getTrackName().isEmpty() ? typeNames[track.getTrackType()] : track.getTrackName();
            Location place = prefs.getLastLostLocation(mac);
            long time = prefs.getLastLostTime(mac);
            String where;
            // No saved place shows the "no data" text. A place with a non-empty address shows the
            // address. Otherwise the coordinates are shown to five decimals with a dot, so
            // 52.520008, 13.404954 becomes "52.52001, 13.40495".
            if (place == null) {
                where = getString(R.string.no_location_data);
            } else if (track.getLostLocation().getAddress() != null && !track.getLostLocation().getAddress().isEmpty()) {
                where = track.getLostLocation().getAddress();
            } else {
                where = String.format(Locale.US, "%.5f, %.5f", place.getLatitude(), place.getLongitude());
            }
            // -1 means no lost time is saved, so the time line is left out.
            if (time != -1) {
                where += "\n" + getString(R.string.lost_at, Utils.convertTimeStampToLiteral(time));
            }
            rows.add(name + "\n" + where);
            mMacs.add(mac);
        }
        mListView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match mMacs because both lists were filled in the same loop.
        LocUtils.viewLocation(getActivity(), mMacs.get(position));
    }

    @Override
    public void OnPageTabSelected(boolean is_selected) {
        // Skipped until onCreateView has made the list.
        if (is_selected && mListView != null) {
            updateData();
        }
    }
}
