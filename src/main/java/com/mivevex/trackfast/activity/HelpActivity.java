/*
 * Shows the help screen: two rows open bundled HTML pages, a third starts an update check, and a
 * label shows the app name with the installed version. onCreate runs the TrackRInitialize steps in
 * a fixed order, so the row fields are filled by initWidget before initWidgetListener attaches
 * listeners to them. Both page rows pass an asset URL and the help title to HelpWebView through
 * intent extras. The update row opens the store listing only when Google Play services report
 * success. Otherwise it shows a dialog, and this activity's empty dialog onClick handles its
 * button.
 */
package com.mivevex.trackfast.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.common.TrackRInitialize;
import com.mivevex.trackfast.util.TrackLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class HelpActivity extends AppBaseActivity implements TrackRInitialize,DialogInterface.OnClickListener {

 private String LOG_TAG = "HelpActivity";
 private RelativeLayout rlhelp_use;
 private RelativeLayout rlhelp_privacity;
 /**
  * Bound to the rcheck_update view, so this field is the update-check row.
  */
 private RelativeLayout rluser_version;
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.help_activity);
  initWidget();
  initWidgetState();
  initWidgetListener();
  addWidgetListener();
  initDataSource();

 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  // Returns true without adding any items, so the menu has no entries.
  return true;
 }

 @Override
 public void initWidget() {
  rlhelp_use = (RelativeLayout)this.findViewById(R.id.rlhelp_use);
  rlhelp_privacity = (RelativeLayout)this.findViewById(R.id.rlhelp_privacity);
  rluser_version = (RelativeLayout)this.findViewById(R.id.rcheck_update);
  // Fallback used when the package lookup below fails, giving a label such as the app name
  // followed by 1.0.
  String versionName = "1.0";
  try {

   PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
   versionName = info.versionName;
  } catch (PackageManager.NameNotFoundException e) {
   TrackLog.e(LOG_TAG, "Version is not found for this app" + e.getMessage());
  }

  TextView textViewVersionDecalre = (TextView)findViewById(R.id.textViewVersionDecalre);

  // With versionName 2.3 the label reads the app name, a space, then 2.3.
  textViewVersionDecalre.setText(String.format("%s %s", getString(R.string.app_name), versionName));

 }

 @Override
 public void initWidgetState() {
   // onResume also calls this, so the title is set again each time the screen comes back to the
   // front.
   setTitle(this.getResources().getString(R.string.help_title));

 }

 @Override
 public void initWidgetListener() {

  rlhelp_use.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    Intent i = new Intent(HelpActivity.this,HelpWebView.class);
    // The keys URL and Title carry the page to HelpWebView. Both rows send the same help title,
    // and only the asset page differs.
    i.putExtra("URL", "file:///android_asset/thome1.html");
    i.putExtra("Title",HelpActivity.this.getString(R.string.help_title));
    startActivity(i);
   }
  });
  rlhelp_privacity.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    Intent i = new Intent(HelpActivity.this,HelpWebView.class);
    i.putExtra("URL", "file:///android_asset/tfprivacy.html");
    i.putExtra("Title",HelpActivity.this.getString(R.string.help_title));
    startActivity(i);
   }
  });

  rluser_version.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    tryCheckUpdate();
   }
  });
 }

 private void tryCheckUpdate(){


  try {
   GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
   // The null check short-circuits, so isGooglePlayServicesAvailable is never called on a null
   // instance. Any status other than SUCCESS, such as missing or outdated services, takes the
   // dialog path.
   boolean isSuccess = googleAPI != null
           && googleAPI.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;

   if(isSuccess) {
    Intent gotoMarket = null;
    String appPackageName = "com.mivevex.trackfast";
    // The market scheme is resolved by an installed store app. The package name is written out
    // here rather than read from getPackageName.
    Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
    gotoMarket = new Intent(Intent.ACTION_VIEW,marketUri);
    startActivity(gotoMarket);
    return;
   }
   else {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogStyle);
    builder.setTitle(R.string.check_update_fail);
    builder.setMessage(getString(R.string.check_update_fail_desc));
    // This activity is the listener, and its dialog onClick does nothing, so the button only
    // closes the dialog.
    builder.setNegativeButton(R.string.ok, this);
    builder.show();
   }
  }catch (Exception e){
   // Any failure, such as no app able to handle the market URI, is only printed, so the tap has no
   // visible effect.
   e.printStackTrace();
  }
 }

 /**
  * Part of the TrackRInitialize sequence. This screen adds no listeners at this step and loads no
  * data in initDataSource.
  */
 @Override
 public void addWidgetListener() {

 }

 @Override
 public void initDataSource() {

 }



 @Override
 protected void onResume() {
  super.onResume();
  initWidgetState();
 }

 @Override
 public void onClick(DialogInterface dialogInterface, int i) {

 }
}
