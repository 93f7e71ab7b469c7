package com.mivevex.trackfast.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.util.Utils;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TrackRSecondFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TrackRSecondFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TrackRSecondFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    /**
     * Set in onAttach only when the host implements the interface; while it is null, clicks and
     * checkbox changes are ignored.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Keys both alert preferences and the connection check. newInstance leaves it null, so the
     * host assigns it before the view is created.
     */
    public String mDeviceAddress;

    public Button mFirstButton;
    public Button mSecondButton;
    public Button mThridButton;

    public CheckBox mPhoneAlertChkBox;
    public CheckBox mDevAlertChkBox;

    public TrackRSecondFragment() {
        // Required empty public constructor
    }

    public static TrackRSecondFragment newInstance() {
        TrackRSecondFragment fragment = new TrackRSecondFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_track_2, container, false);
        // Each box is checked before its listener is attached, so restoring the saved state never
        // calls back into the host.
        PrefsManager prefsManager = PrefsManager.singleInstance(getContext());
        boolean phoneAlertConfig = prefsManager.isPhoneAlert(mDeviceAddress);
        mPhoneAlertChkBox = (CheckBox)v.findViewById(R.id.phone_alert_checkbox);
        mPhoneAlertChkBox.setChecked(phoneAlertConfig);
        mPhoneAlertChkBox.setOnCheckedChangeListener(this);

        boolean deviceAlertConfig = prefsManager.getDeviceDisconnAlertCfg(mDeviceAddress);
        mDevAlertChkBox = (CheckBox)v.findViewById(R.id.track_disconn_alert_checkbox);
        mDevAlertChkBox.setChecked(deviceAlertConfig);
        mDevAlertChkBox.setOnCheckedChangeListener(this);

        mFirstButton = (Button)v.findViewById(R.id.declared_lost);
        mFirstButton.setOnClickListener(this);
        mSecondButton = (Button)v.findViewById(R.id.unbindTrackR);
        mSecondButton.setOnClickListener(this);

        mThridButton = (Button)v.findViewById(R.id.btnSettings);
        mThridButton.setOnClickListener(this);

        // Runs last, after every public view field is bound, so the host can use them from this
        // callback.
        mListener.onFragementInited();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other context leaves mListener null rather than failing the attach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the activity after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFirstButtonClick(View view);
        void onSecondButtonClick(View view);
        void onThirdButtonClick(View view);
        BluetoothLeService getBleSrv();
        boolean onPhoneAlertSwitch(boolean checkOrNot);
        boolean getPhoneAlertStatus();
        boolean onDeviceAlertSwitch(boolean checkOrNot);
        void onFragementInited();
    }

    @Override
    public void onClick(View v) {
        if(null == mListener){
            return;
        }

        // Callbacks follow the view id rather than the field names: unbind goes to
        // onThirdButtonClick and settings to onSecondButtonClick.
        switch (v.getId()){
            case R.id.declared_lost:
                mListener.onFirstButtonClick(v);
                break;
            case R.id.unbindTrackR:
                mListener.onThirdButtonClick(v);
                break;
            case R.id.btnSettings:
                mListener.onSecondButtonClick(v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Since checkbox state will be changed when onResume is called
        // Here make sure the checkbox state is changed by user, so add following call
        if(!buttonView.isPressed()){
            return;
        }

        if(null != mListener) {
            if(buttonView.getId() == R.id.phone_alert_checkbox) {
                mListener.onPhoneAlertSwitch(isChecked);
            }else if(buttonView.getId() == R.id.track_disconn_alert_checkbox){
                // With no service the connection check is skipped and the switch goes ahead.
                BluetoothLeService bleService = mListener.getBleSrv();
                if(null != bleService) {
                    // The disconnect alarm can only be changed while the tracker is connected;
                    // otherwise the box goes back to its old state.
                    if(!bleService.isTrackConnected(mDeviceAddress)){
                        Utils.toastShow(getContext(), getString(R.string.disconnect_not_allowed_action));
                        mDevAlertChkBox.setChecked(!isChecked);
                        return;
                    }
                }
                // Turning the alarm on needs confirmation in a dialog; turning it off is applied
                // at once.
                if(isChecked) {
                    makeShureAlertSwitch(isChecked);
                }else{
                    // A false return means the host did not apply the change, so the box is put
                    // back.
                    if(!mListener.onDeviceAlertSwitch(isChecked)){
                        mDevAlertChkBox.setChecked(!isChecked);
                    }
                }
            }
        }
    }

    /**
     * The box already shows the new state while the dialog is open; Cancel, back or a tap outside
     * reverts it, and OK applies it through the host, reverting if the host returns false.
     */
    public void makeShureAlertSwitch(boolean isChecked){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.AppDialogStyle);
        dialog.setTitle(R.string.CONFIRM_DLG_TITLE);
        dialog.setMessage(getString(R.string.DEVICE_DISCONN_ALARM_HINT));
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDevAlertChkBox.setChecked(!isChecked);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDevAlertChkBox.setChecked(!isChecked);
            }
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!mListener.onDeviceAlertSwitch(isChecked)){
                    mDevAlertChkBox.setChecked(!isChecked);
                }
            }
        });
        dialog.show();
    }
}
