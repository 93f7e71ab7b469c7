/*
 * Inflates three buttons and forwards each click to the hosting activity, provided it implements
 * OnFragmentInteractionListener. The host is picked up in onAttach, told through onFragementInited
 * once the buttons exist, and dropped in onDetach. Clicks that arrive while no host is attached
 * are ignored.
 */
package com.mivevex.trackfast.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.mivevex.trackfast.R;

/**
 * The tracker screen's first page: ring, location and photo buttons, handed to the host.
 */
public class TrackRFirstFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    /**
     * Public so the host can change these buttons after onFragementInited.
     */
    public ImageButton mRingButton;
    public ImageButton mPhotoButton;

    public static TrackRFirstFragment newInstance() {
        return new TrackRFirstFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_track_1, container, false);
        mRingButton = (ImageButton) v.findViewById(R.id.ring_button);
        mRingButton.setOnClickListener(this);
        mPhotoButton = (ImageButton) v.findViewById(R.id.photo_button);
        mPhotoButton.setOnClickListener(this);
        v.findViewById(R.id.location_button).setOnClickListener(this);
        // onAttach runs before onCreateView, so the listener is already known here. This call
        // comes after the buttons have been assigned.
        if (mListener != null) {
            mListener.onFragementInited();
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null, and its clicks do
        // nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onRingClick(View view);
        void onLocationClick(View view);
        void onPhotoClick(View view);
        void onFragementInited();
    }

    @Override
    public void onClick(View v) {
        // The click is sent to the handler whose id matches. Any other id is ignored.
        if (mListener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.ring_button) {
            mListener.onRingClick(v);
        } else if (id == R.id.location_button) {
            mListener.onLocationClick(v);
        } else if (id == R.id.photo_button) {
            mListener.onPhotoClick(v);
        }
    }
}
