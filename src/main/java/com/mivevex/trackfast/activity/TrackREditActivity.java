/*
 * Loads the tracker named by the intent's address, then lets the user rename it, change its type
 * and choose a photo. A type change updates mTrack and the picture at once, but the name and type
 * are written only when Save is pressed. A picked photo is stored immediately under the tracker's
 * picture file name. An unknown address closes the screen.
 */
package com.mivevex.trackfast.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.util.CsstSHImageData;
import com.mivevex.trackfast.util.TrackLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Edits a tracker's name, type (whose default picture shows while it has no photo of its own) and
 * photo.
 */
public class TrackREditActivity extends AppBaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private static final String LOG_TAG = "TrackREditActivity";
    public static final int REQUEST_PICK_PHOTO = 31;

    private PrefsManager mPrefs;
    private TrackR mTrack;
    private EditText mNameView;
    private Spinner mTypeView;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PrefsManager.singleInstance(this);
        mTrack = mPrefs.getTrack(getIntent().getStringExtra(TrackRMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY));
        // Finishes before any view is set up, so no other method runs with a null mTrack.
        if (mTrack == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_track_edit);
        setTitle(R.string.edit_track);
        mNameView = (EditText) findViewById(R.id.edit_name);
        mNameView.setText(mTrack.getTrackName());
        mTypeView = (Spinner) findViewById(R.id.edit_type);
        mTypeView.setSelection(mTrack.getTrackType());
        mTypeView.setOnItemSelectedListener(this);
        mImageView = (ImageView) findViewById(R.id.edit_image);
        findViewById(R.id.edit_photo).setOnClickListener(this);
        findViewById(R.id.edit_save).setOnClickListener(this);
        showPicture();
    }

    private void showPicture() {
        // A saved photo takes priority. Only when none can be loaded does the drawable for the
        // current type show, so changing the type changes the picture only for trackers without a
        // photo.
        Bitmap bitmap = CsstSHImageData.shareInstance().getIconBitmap(mTrack.getPicFileName());
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        } else {
            mImageView.setImageResource(mTrack.getDefaultTrackDrawID());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_photo) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        } else if (v.getId() == R.id.edit_save) {
            // The name is trimmed, and saveTrack writes it together with the type chosen in the
            // spinner.
            mTrack.setTrackName(mNameView.getText().toString().trim());
            mPrefs.saveTrack(mTrack);
            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is used directly as the type number.
        mTrack.setTrackType(position);
        showPicture();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancelled picks, and results that carry no content URI.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Nothing changes when the stream cannot be decoded as an image or the icon cannot be
            // saved. try-with-resources closes the stream in every case.
            if (bitmap != null && CsstSHImageData.shareInstance().saveIcon(mTrack.getPicFileName(), bitmap)) {
                showPicture();
            }
        } catch (IOException e) {
            TrackLog.e(LOG_TAG, "read photo failed: " + e.getMessage());
        }
    }
}
