/*
 * Serves as the shared parent of the app's activities. Its lifecycle overrides save resume, pause
 * and stop times through UtilActivity, except on splash and link-handling screens. When
 * UtilActivity reports a return from background on resume, it re-checks permissions and logs in
 * again from cache. Each resume also re-applies the language, calls App.me.checkAndStartService,
 * re-registers one local broadcast receiver and calls UploadManager.fire. Broadcasts go to
 * handleBroadcast, which subclasses override along with refresh, reload and initViews. The other
 * members are UI helpers: fragment swapping, input checks, alert and two-button dialogs, a single
 * loading dialog and swipe-refresh spinners.
 */
package com.mivelin.activity.base;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivelin.R;
import com.mivelin.activity.browse.SplashActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.home.LinkHandlingActivity;
import com.mivelin.app.App;
import com.mivelin.manager.UploadManager;
import com.mivelin.manager.UserManager;
import com.mivelin.redsobase.activity.BaseFragmentActivity;
import com.mivelin.util.Common;
import com.mivelin.util.UtilActivity;

import java.util.ArrayList;

/**
 * Base activity for the app's screens. It applies the app language to its context, records resume,
 * pause and stop times so the app can tell when it returns from background, and listens for
 * "MiveLinBroadcast" local broadcasts. It also provides helpers for dialogs, loading indicators
 * and permission requests.
 */
public class MiveLinActivity extends BaseFragmentActivity {
    //region Member Variables
    final int ACCESS_FINE_LOCATION = 1001;
    /**
     * Request codes for ActivityCompat.requestPermissions: requestLocationPermission sends 1001,
     * requestPermission sends 1002, and onRequestPermissionsResult switches only on 1001.
     */
    final int WRITE_EXTERNAL_STORAGE = 1002;

    /**
     * The one progress dialog this activity owns; showLoading replaces it and hideLoading nulls
     * it, so at most one is on screen at a time.
     */
    private ProgressDialog loading;
    /**
     * When false, onPause leaves the broadcast receiver registered, so handleBroadcast still fires
     * while paused; onDestroy then removes it.
     */
    public boolean cancelBoardcastUponPause = true;
    //endregion

    //region Override
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The base context can only be set here, so the wrapped context, not the raw one, has to
        // go to super; later resource lookups go through it.
        super.attachBaseContext(App.me.wrap(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app language whenever the activity handles a configuration change itself.
        App.me.updateAppLanguage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both onCreate overloads call initViews only after super returns, so an override sees
        // everything the base class set up; the default just hides the action bar.
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState, layoutResId);
        initViews();
    }

    @Override
    protected void onResume() {
        //1. Save activity Resume time (should be first row during onResume)
        if(needCheckFromBackground()){
            // needCheckFromBackground is false for splash and link-handling screens, so they never
            // write these times and never count toward background detection.
            UtilActivity.setActivityResumeTime();
        }

        //2. Force changing app langauge to current setting
        App.me.updateAppLanguage();

        //3. Start Background Monitoring service
        App.me.checkAndStartService();

        //4. Call inherited onResume
        super.onResume();

        //5. Check whether came from background and do another procedure
        if(needCheckFromBackground()){
            // Only when UtilActivity reports a return from background are permissions re-checked
            // and the cached login replayed.
            if(UtilActivity.isApplicationBroughtToBackground()){
                //1. Check Permission
                checkPermission();

                //2. Re-login
                UserManager.loginFromCache(this);
            }
        }

        //6. Register Broadcast for event
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Unregistering first keeps the receiver from being registered twice, which would
        // otherwise happen on resume when cancelBoardcastUponPause kept it registered through
        // onPause; unregistering a receiver that is not registered does nothing.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("MiveLinBroadcast"));

        //7. Retry Upload Manager
        UploadManager.fire();
    }

    @Override
    protected void onPause() {
        //1. Save activity Pause time (should be first row during onPause)
        if(needCheckFromBackground()){
            UtilActivity.setActivityPauseTime();
        }

        //2. Super onPause
        super.onPause();

        //3. Unregister for local broadcast
        if(cancelBoardcastUponPause){
            // Skipped when cancelBoardcastUponPause is false, leaving the receiver live until the
            // next onResume or onDestroy.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    protected void onStop() {
        //1. Save activity Stop time (should be first row during onStop)
        if(needCheckFromBackground()){
            UtilActivity.setActivityStopTime();
        }

        ///2. Super onStop
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed here unconditionally, so one kept across onPause does not
        // outlive the activity.
        super.onDestroy();

        //1. Unregister for local broadcast
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
    //endregion

    //region Base Function
    public void changeFragment(Fragment fragment) {
        System.gc();

        // Set before the transaction, so curFragment already names the new fragment even though
        // the replace is applied asynchronously.
        curFragment = fragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // Replace removes whatever fragment sits in fragment_container_home, so the calling
        // activity's layout must contain that container.
        fragmentTransaction.replace(R.id.fragment_container_home, fragment);
        // commitAllowingStateLoss can run after onSaveInstanceState without an
        // IllegalStateException, but the change may be lost if the activity is later restored from
        // saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public Fragment curFragment;
    protected void initViews() {
        try {
            // getSupportActionBar returns null for themes without an action bar; the exception
            // that follows is swallowed so those screens still start.
            getSupportActionBar().hide();
        }catch(Exception e){}
    }

    private boolean needCheckFromBackground(){
        // Returning false opts these screens out of all resume, pause and stop timing and out of
        // the return-from-background checks in onResume.
        if(me() instanceof SplashActivity
        || me() instanceof LinkHandlingActivity){
            return false;
        }
        return true;
    }

    protected void refresh(){
    }

    protected void reload(){
    }

    /**
     * Called by the receiver with the intent's type and message extras, either of which may be
     * null; empty by default.
     */
    protected void handleBroadcast(String type, String message){
    }

    /**
     * Finishing after starting HomeActivity drops this screen from the back stack, so Back on the
     * home screen does not return here.
     */
    public void toHome(){
        Intent intent = new Intent(me(), HomeActivity.class);
        startActivity(intent);
        finish();
    }

    public boolean checkInputValue(String str, int strResId) {
        // True means the check failed: null or "" shows the Input_Field text followed by the label
        // from strResId and returns true; any other text, even only spaces, returns false.
        if (str == null || str.equals("")) {
            this.showMsg(this.getString(R.string.TXT_MSG_Input_Field) + " " + this.getString(strResId));
            return true;
        }
        return false;
    }
    /**
     * Same check, but with warn false the result comes back without a message, for callers that
     * report the error themselves.
     */
    public boolean checkInputValue(String str, int strResId, boolean warn) {
        if (str == null || str.equals("")) {
            if(warn) {
                this.showMsg(this.getString(R.string.TXT_MSG_Input_Field) + " " + this.getString(strResId));
            }
            return true;
        }
        return false;
    }
    public void showMsg(String msg) {
        // Cancelable, with one back button that only dismisses; nothing is returned or called
        // back.
        AlertDialog.Builder builder = new AlertDialog.Builder(me());
        builder.setCancelable(true);
        builder.setMessage(msg);
        builder.setPositiveButton(this.getString(R.string.TXT_APP_Back), (dialog, which) -> {
            dialog.dismiss();
        });

        builder.show();
    }

    @Override
    public void showLoading(){
        // Any earlier dialog is dismissed first, so repeated calls never stack dialogs or lose the
        // reference to one.
        hideLoading();
        // Indeterminate and not cancelable, so Back cannot close it; only hideLoading removes it.
        loading = ProgressDialog.show(this, null, getString(R.string.TXT_APP_Loading), true, false);
    }

    @Override
    public void hideLoading(){
        if(loading != null){
            if(loading.isShowing()){
                loading.dismiss();
            }
        }
        // Cleared even when the dialog was not showing, so a second hideLoading does nothing.
        loading = null;
    }

    public void showDialog(Context context,
                               int drawable_id,
                               CharSequence title,
                               int left_btnTextRes,
                               DialogCallback left_btnCallback,
                               int right_btnTextRes,
                               DialogCallback right_btnCallback
    ){
        // Passes 0 for both button drawables, which the full overload reads as no icon.
        showDialog(context, drawable_id, title, left_btnTextRes, 0, left_btnCallback, right_btnTextRes, 0, right_btnCallback);
    }

    public void showDialog(Context context,
                           int drawable_id,
                           CharSequence title,
                           int left_btnTextRes,
                           int left_btnDrawable_id,
                           DialogCallback left_btnCallback,
                           int right_btnTextRes,
                           int right_btnDrawable_id,
                           DialogCallback right_btnCallback
    ){
        // Builds a fresh untitled dialog on view_common_dialog each call; the buttons never
        // dismiss it themselves, so each callback gets the dialog and must dismiss it when needed.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_common_dialog);

        ImageView picImageView = dialog.findViewById(R.id.imageView);
        picImageView.setImageResource(drawable_id);

        TextView titleTextView = dialog.findViewById(R.id.messageTextView);
        titleTextView.setText(title);

        LinearLayout leftBtn = dialog.findViewById(R.id.leftBtn);
        TextView leftTextView = dialog.findViewById(R.id.leftTextView);
        // 0 means no icon; any other id is drawn to the left of the label.
        if(left_btnDrawable_id!=0){
            leftTextView.setCompoundDrawablesWithIntrinsicBounds(left_btnDrawable_id, 0, 0, 0);
        }
        leftTextView.setText(left_btnTextRes);
        leftBtn.setOnClickListener(v -> {
            // Callbacks must not be null; a null one throws only when its button is tapped.
            left_btnCallback.onClicked(dialog, v);
        });

        LinearLayout rightBtn = dialog.findViewById(R.id.rightBtn);
        TextView rightTextView = dialog.findViewById(R.id.rightTextView);
        if(right_btnDrawable_id!=0) {
            rightTextView.setCompoundDrawablesWithIntrinsicBounds(right_btnDrawable_id, 0, 0, 0);
        }
        rightTextView.setText(right_btnTextRes);
        rightBtn.setOnClickListener(v -> {
            right_btnCallback.onClicked(dialog, v);
        });

        dialog.show();
    }

    public void disableView(View view) {
        view.setEnabled(false);
        // Dimmed to 0.7 alpha as a cue; enableView restores full opacity.
        view.setAlpha(0.7f);
    }

    public void enableView(View view) {
        view.setEnabled(true);
        view.setAlpha(1.0f);
    }

    public void showToast(CharSequence msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showRefreshing(SwipeRefreshLayout swipeRefreshLayout){
        // Posting defers the change to the view's message queue, so it also takes effect when
        // called before the first layout, e.g. during onCreate.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    public void hideRefreshing(SwipeRefreshLayout swipeRefreshLayout){
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
    //endregion

    //region Permission
    /*****************************************************************************
     * Permission
     *****************************************************************************/
    public boolean checkPermission() {
        // pass is set only in the else branch below, so it ends true only when location is granted
        // and storage is either not needed or granted.
        boolean pass = false;
        boolean locationPass;
        ArrayList<String> targetPermissions = new ArrayList<>();

        //Check Location Permission
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            targetPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            targetPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            locationPass = false;
        } else {
            locationPass = true;
        }

        //Check Write Permission (only needed up to API 29)
        if(Build.VERSION.SDK_INT <= 29
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            targetPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            pass = locationPass;
        }

        if(!pass) {
            // Whenever pass is false the list holds at least one permission, so no empty request
            // goes out; the request is asynchronous, so the returned value reflects the state
            // before the user answers.
            requestPermission(targetPermissions);
        }

        return pass;
    }

    /**
     * Uses code 1001, the only one onRequestPermissionsResult switches on.
     */
    public void requestLocationPermission(){
        //Location
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                ACCESS_FINE_LOCATION);
    }

    /**
     * Asks for all collected permissions in one prompt under code 1002, whatever they are.
     */
    public void requestPermission(ArrayList<String> targetPermissions){
        //Permission
        ActivityCompat.requestPermissions(this,
                targetPermissions.toArray(new String[targetPermissions.size()]),
                WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1001 is inspected, and only its first result, fine location; neither branch
        // acts on it.
        switch (requestCode) {
            case ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    //Failed to get Permission
                }
            }
        }
    }
    //endregion

    //region Receiver
    /*****************************************************************************
     * Receiver
     *****************************************************************************/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Only intents with action MiveLinBroadcast reach here, through the filter registered in
        // onResume; subclasses react by overriding handleBroadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String eventType = intent.getStringExtra("type");
            // Either extra is null if the sender left it out; both are passed on unchanged.
            String message = intent.getStringExtra("message");
            Common.d(eventType + ":" + message);
            handleBroadcast(eventType, message);
        }
    };

    //endregion

    //region Class
    public interface DialogCallback{
        /**
         * Gets the dialog as well as the tapped view, so the handler can dismiss it.
         */
        void onClicked(Dialog dialog, View v);
    }
    //endregion

}
