/*
 * Builds the settings screen by adding label, switch and selection rows to one container. Each row
 * is bound to settings held by App, such as the map config, language, privacy and Wi-Fi
 * preferences. Choice rows open SelectionActivity with a JSON-encoded SelectParam.
 * onActivityResult reads the chosen index back and uses the request code to decide which setting
 * to save and which row label to refresh. The screen also clears the osmdroid tile folder on a
 * worker thread, copies the database file into the cache directory to share it, and runs a
 * confirmed logout that returns to HomeActivity. init must run on a freshly inflated rootView, and
 * setView must run after every row exists, because it dereferences all the row fields.
 */
package com.mivelin.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.contactus.ContactUsActivity;
import com.mivelin.activity.home.BrowserActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.home.SelectionActivity;
import com.mivelin.activity.member.EditProfileActivity;
import com.mivelin.activity.setting.FaqActivity;
import com.mivelin.activity.setting.OfflineMapActivity;
import com.mivelin.app.App;
import com.mivelin.app.MarkerConstant;
import com.mivelin.database.DatabaseManager;
import com.mivelin.manager.TncManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.SelectParam;
import com.mivelin.util.PrefUtils;
import com.mivelin.widget.labels.InfoLabelView;
import com.mivelin.widget.labels.InfoSelectionView;
import com.mivelin.widget.labels.InfoSwitchView;
import com.mivelin.widget.labels.InfoVersionView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SettingFragment extends MiveLinFragment {
    /**
     * Row widgets on the settings screen. Each one is created in init against layoutContainer, so
     * they stay null until init has run, and setView and onActivityResult rely on init having
     * filled them.
     */
    InfoLabelView trackRouteLabel, prefrenceLabel1, prefrenceLabel2;
    InfoSwitchView useBrokenLineSwitch ;
    InfoSwitchView semiTransparentSwitch;
    InfoSelectionView lineWidthSelect;
    InfoSelectionView lineGapSelect;
    InfoSelectionView langSelect;
    InfoSelectionView defaultPrivacySelect;
    InfoSelectionView defaultMapSelect;
    InfoSelectionView mapSelect;
    InfoSelectionView faqSelect;
    InfoSelectionView contactUs;
    InfoSelectionView aboutSelect;
    InfoSelectionView offlineMapSelect;
    InfoSelectionView editProfileSelect;
    InfoSelectionView tacSelect;
    InfoSelectionView privacySelect;
    InfoSwitchView defaultWifiOnly;
    InfoSwitchView showLocationDuringEvent;
    LinearLayout layoutContainer;
    InfoLabelView clearCacheBtn, logoutBtn;
    InfoLabelView backupBtn;

    /**
     * Request codes go to startActivityForResult through SelectParam.requestCode and are matched
     * again in onActivityResult. Each must stay distinct, or one selection's result would be
     * applied to another setting.
     */
    public static int CODE_MAP=101;
    public static int CODE_LANG=102;
    public static int CODE_PRIVACY=103;
    public static int CODE_WIDTH=104;
    public static int CODE_GAP=105;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned before the superclass call and before init, because init looks up
        // the nav bar and the container from it.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        init(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from SelectionActivity or a browser screen, so
        // the screen view and the ViewSetting event are logged again each time.
        TrackingManager.logScreen("Setting");
        TrackingManager.logEvent("Setting", "ViewSetting", "");

    }

    public void init(View view) {
        // The nav bar only shows the settings title. All three tap callbacks are empty, so tapping
        // the title or either icon does nothing.
        TopNavManager navManager = new TopNavManager(getActivity(), (LinearLayout) view.findViewById(R.id.layoutNavTop), getString(R.string.TXT_MENU_Setting), "", "",
                new TopNavManager.OnTopNavManagerCallBack() {
                    @Override
                    public void onLeftIconClicked() {

                    }

                    @Override
                    public void onTitleClicked() {

                    }

                    @Override
                    public void onRightIconClicked() {

                    }
                });


        layoutContainer = (LinearLayout) view.findViewById(R.id.layoutContainer);
        // Section header for the route appearance group. Its label takes the full row width
        // (weight 1.0), since a header row shows no value.
        trackRouteLabel = new InfoLabelView(layoutContainer, getString(R.string.TXT_SETTING_Tracked_Route_Appearance));
        trackRouteLabel.setSection();
        trackRouteLabel.setTextColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        trackRouteLabel.setLabelWidthWeight(1.0f);

        useBrokenLineSwitch =new InfoSwitchView(layoutContainer, getString(R.string.TXT_SETTING_Use_Broken_Line));
        useBrokenLineSwitch.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));

        lineWidthSelect =new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Line_Width), true);
        lineWidthSelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        lineWidthSelect.setIcon(R.drawable.as_btn_settings_arrow);

        lineGapSelect =new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Line_Gap), true);
        lineGapSelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        lineGapSelect.setIcon(R.drawable.as_btn_settings_arrow);

        semiTransparentSwitch =new InfoSwitchView(layoutContainer, getString(R.string.TXT_SETTING_Semi_Transparent_Line));
        semiTransparentSwitch.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        semiTransparentSwitch.showSepLine(false);

        prefrenceLabel1= new InfoLabelView(layoutContainer, getString(R.string.TXT_SETTING_Peferences));
        prefrenceLabel1.setSection();
        prefrenceLabel1.setTextColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        editProfileSelect = new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Edit_Profile));
        editProfileSelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        editProfileSelect.setIcon(R.drawable.as_btn_settings_arrow);
        // Visibility is decided once, when the screen is built. If the login state changes while
        // this view exists, the row is not updated until init runs again.
        if(UserManager.isUserValid())
            editProfileSelect.setVisibility(View.VISIBLE);
        else
            editProfileSelect.setVisibility(View.GONE);

        langSelect= new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Language), true);
        langSelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        langSelect.setIcon(R.drawable.as_btn_settings_arrow);


        defaultMapSelect= new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Default_Map), true);
        defaultMapSelect.setIcon(R.drawable.as_btn_settings_arrow);
        defaultMapSelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));

        defaultPrivacySelect= new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Default_Activity_Record_Privacy), true);
        defaultPrivacySelect.setIcon(R.drawable.as_btn_settings_arrow);
        defaultPrivacySelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        defaultPrivacySelect.showSepLine(true);

        defaultWifiOnly= new InfoSwitchView(layoutContainer, getString(R.string.TXT_SETTING_Upload_Photos_Using_Wifi));
        defaultWifiOnly.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        defaultWifiOnly.showSepLine(true);

        showLocationDuringEvent = new InfoSwitchView(layoutContainer, getString(R.string.TXT_SETTING_Show_Location_During_Event));
        showLocationDuringEvent.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        showLocationDuringEvent.showSepLine(false);

        // A plain TextView is added straight to the container under the location switch to show
        // its hint. Padding is converted from dp with App.dpToPx, and the bottom padding separates
        // it from the next section.
        TextView showLocationDuringEventHint = new TextView(getActivity());
        showLocationDuringEventHint.setText(R.string.TXT_SETTING_Show_Location_During_Event_Hint);
        showLocationDuringEventHint.setTextColor(getResources().getColor(R.color.COLOR_Disable));
        showLocationDuringEventHint.setBackgroundColor(getResources().getColor(R.color.white));
        showLocationDuringEventHint.setPadding(App.dpToPx(16), 0, App.dpToPx(40), App.dpToPx(22));
        layoutContainer.addView(showLocationDuringEventHint);

        prefrenceLabel2= new InfoLabelView(layoutContainer, getString(R.string.TXT_SETTING_Others));
        prefrenceLabel2.setSection();
        prefrenceLabel2.setTextColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        faqSelect= new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_FAQ));
        faqSelect.setIcon(R.drawable.as_btn_settings_arrow);
        faqSelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));

        contactUs= new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Contact_Us));
        contactUs.setIcon(R.drawable.as_btn_settings_arrow);
        contactUs.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));

        tacSelect= new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Terms_And_Conditions));
        tacSelect.setIcon(R.drawable.as_btn_settings_arrow);
        tacSelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));

        privacySelect= new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Privacy_Policy));
        privacySelect.setIcon(R.drawable.as_btn_settings_arrow);
        privacySelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));

        mapSelect= new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Map_Credit));
        mapSelect.setIcon(R.drawable.as_btn_settings_arrow);
        mapSelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));

        aboutSelect= new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_About_MiveLin));
        aboutSelect.setIcon(R.drawable.as_btn_settings_arrow);
        aboutSelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));

        offlineMapSelect= new InfoSelectionView(layoutContainer, getString(R.string.TXT_SETTING_Offline_Map));
        offlineMapSelect.setIcon(R.drawable.as_btn_settings_arrow);
        offlineMapSelect.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));

        clearCacheBtn = new InfoLabelView(layoutContainer, getString(R.string.TXT_SETTING_Clear_Map_Cache));
        clearCacheBtn.setTextColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        // The activity is read on the UI thread before the worker starts. The worker and its UI
        // callback use that captured reference instead of calling getActivity() later, which can
        // return null once the fragment is detached.
        clearCacheBtn.getView().setOnClickListener(v->{
            final Activity activity = getActivity();
            ((MiveLinActivity) activity).showLoading();
            Thread thread=new Thread(()->{

                // Concatenating with "" turns the external storage root File into its path string,
                // so the osmdroid folder can be appended with a slash.
                String dir= Environment.getExternalStorageDirectory()+"";

                File file2 = new File(dir + "/osmdroid/");
                deleteRecursive(file2);
                // The toast and hideLoading touch the UI, so they are posted back to the UI
                // thread. The toast uses the App context, so it still shows if the activity has
                // been destroyed; the isDestroyed check only skips hiding the spinner in that
                // case.
                activity.runOnUiThread(()->{

                    Toast.makeText(App.me, activity.getString(R.string.TXT_SETTING_Cache_Cleared), Toast.LENGTH_SHORT).show();
                    if (!activity.isDestroyed()) ((MiveLinActivity) activity).hideLoading();
                });
            });
            thread.start();
        });


        backupBtn= new InfoLabelView(layoutContainer, getString(R.string.TXT_DB_Backup));
        backupBtn.setTextColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));

        // The copy runs directly on the UI thread inside the click, so a large database file
        // blocks the screen until the copy finishes.
        backupBtn.getView().setOnClickListener(v->     backupDb());


        logoutBtn = new InfoLabelView(layoutContainer, getString(R.string.TXT_SETTING_Logout));
        // Logout is hidden for users who are not valid. Like the edit profile row, this is decided
        // only once, in init.
        if(!UserManager.isUserValid())
            logoutBtn.setVisibility(View.GONE);
        logoutBtn.showSepLine(false);

        InfoVersionView version = new InfoVersionView(layoutContainer, getString(R.string.TXT_APP_Version));
        version.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Text));
        version.setLabel(getString(R.string.TXT_APP_Version)+": ");
        version.setValue("3.5.3.2024081511");

        // Must come after every row above is created, because setView reads and wires each of
        // these fields.
        setView();


    }

    // Copies the local database to the app's private cache and offers to send it by e-mail
    private void backupDb(){
        // Holds the DatabaseManager class monitor while copying, so any code synchronized on the
        // same monitor waits until the copy finishes.
        synchronized (DatabaseManager.class){
            try {

                // The copy is written to the app's own cache directory and shared through a
                // FileProvider URI. If that directory is not writable, nothing happens and the
                // user sees no message.
                File sd = getActivity().getCacheDir();
                File data = Environment.getDataDirectory();
                FileChannel source=null;
                FileChannel destination=null;
                System.out.println("getDataDirectory:"+data.getAbsolutePath());
                if (sd.canWrite()) {
                    // The path is resolved under Environment.getDataDirectory() by File(data,
                    // path), giving the data root followed by this package's databases folder.
                    String  currentDBPath = "/data/com.computancy.countrypark/databases/mivelin.db";
                    File currentDB = new File(data, currentDBPath);
                    File backupDB = new File(sd, "mivelin.db");

                    // If the database file does not exist, no copy is made and no chooser is
                    // shown.
                    if (currentDB.exists()) {
                        source = new FileInputStream(currentDB).getChannel();
                        destination = new FileOutputStream(backupDB).getChannel();
                        // Copies source.size() bytes starting at position 0 into the destination
                        // channel, which overwrites any earlier copy of the same name in the
                        // cache.
                        destination.transferFrom(source, 0, source.size());
                        source.close();
                        destination.close();
                        System.out.println("save to :"+backupDB.getAbsolutePath());
                        // The content URI must use the FileProvider authority configured for this
                        // file location. FLAG_GRANT_READ_URI_PERMISSION lets whichever app is
                        // picked in the chooser read the attachment.
                        Uri path = FileProvider.getUriForFile(getActivity(), "com.computancy.countrypark.fileprovider", backupDB);

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("vnd.android.cursor.dir/email");
                        String targets[] = {"info@app.example", "dev@vendor.example"};
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, targets);

                        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mivelin DB Backup");
                        // The chooser is given an empty title, so the user picks the sending app
                        // from an untitled list.
                        startActivity(Intent.createChooser(emailIntent, ""));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setView() {

        // Each switch gets its stored value before its listener is attached. This order keeps the
        // initial setChecked from firing the listener and writing the same value back or logging a
        // spurious event.
        useBrokenLineSwitch.getSwitchView().setChecked(App.getMapConfig().useBrokenLine);
        useBrokenLineSwitch.getSwitchView().setOnCheckedChangeListener((compoundButton, b) -> {
            // Updates the shared config object in place, then passes it back to App.setMapConfig
            // so the change is stored.
            App.getMapConfig().useBrokenLine=b;
            App.setMapConfig(App.getMapConfig());
        });


        semiTransparentSwitch.getSwitchView().setChecked(App.getMapConfig().useTransparentLine);
        semiTransparentSwitch.getSwitchView().setOnCheckedChangeListener((compoundButton, b) -> {
            App.getMapConfig().useTransparentLine=b;
            App.setMapConfig(App.getMapConfig());
        });

        defaultWifiOnly.getSwitchView().setChecked(App.me.isWifiOnly());
        defaultWifiOnly.getSwitchView().setOnCheckedChangeListener((compoundButton, b) -> {
            App.me.setUseWifiOnly(b);
            // Only this switch logs a tracking event, with the new state as "true" or "false".
            TrackingManager.logEvent("Setting", "UploadPhotosUsingWiFiOnly", String.valueOf(b));
        });
        showLocationDuringEvent.getSwitchView().setChecked(App.me.isShowLocationDuringEvent());
        showLocationDuringEvent.getSwitchView().setOnCheckedChangeListener((compoundButton, b) -> {
            App.me.setShowLocationDuringEvent(b);
        });

        // The option order must match the index that setMapLineWidthConfig expects: 0 is thin, 1
        // normal and 2 thick. For example, choosing Thick returns selectedOption 2, so
        // onActivityResult calls setMapLineWidthConfig(2) and refreshes this label.
        lineWidthSelect.setValue(getString(App.getMapConfig().getCurLineWidthLabel()));
        lineWidthSelect.getView().setOnClickListener(v->{
            SelectParam param=new SelectParam();
            param.name=getString(R.string.TXT_SETTING_Line_Width);
            param.optionLabels=new ArrayList<String>(Arrays.asList(getString(R.string.TXT_SETTING_Line_Width_Thin), getString(R.string.TXT_SETTING_Line_Width_Normal), getString(R.string.TXT_SETTING_Line_Width_Thick)));
            param.selectedOption=App.getMapConfig().getCurMapLineWidthMode();
            param.requestCode=CODE_WIDTH;
            goSelection(param);
        });

        // Gap options use the same index scheme, with 0 small, 1 normal and 2 large, handled by
        // setMapLineGapConfig.
        lineGapSelect.setValue(getString(App.getMapConfig().getCurLineGapLabel()));
        lineGapSelect.getView().setOnClickListener(v->{
            SelectParam param=new SelectParam();
            param.name=getString(R.string.TXT_SETTING_Line_Gap);
            param.optionLabels=new ArrayList<String>(Arrays.asList(getString(R.string.TXT_SETTING_Line_Gap_Small), getString(R.string.TXT_SETTING_Line_Gap_Normal), getString(R.string.TXT_SETTING_Line_Gap_Large)));
            param.selectedOption=App.getMapConfig().getCurMapLineGapMode();
            param.requestCode=CODE_GAP;
            goSelection(param);
        });


        // The four map labels are listed in the index order that setMapConfig takes. Inserting or
        // reordering one would change which map a stored index picks.
        defaultMapSelect.setValue(getString(App.getMapConfig().getCurMapConfigLabel()));
        defaultMapSelect.getView().setOnClickListener(v->{
            SelectParam param=new SelectParam();
            param.name=getString(R.string.TXT_SETTING_Default_Map);
            param.optionLabels=new ArrayList<String>(Arrays.asList(getString(R.string.TXT_MAP_Trail_Watch), getString(R.string.TXT_MAP_Trail_Watch_Terrian), getString(R.string.TXT_MAP_Open_Cycle), getString(R.string.TXT_MAP_Mapbox_Street)));
            param.selectedOption=App.getMapConfig().getCurMapConfigMode();
            param.requestCode=CODE_MAP;
            goSelection(param);
        });

        // Option order is English, Traditional Chinese, Simplified Chinese, matching cases 0, 1
        // and 2 of the CODE_LANG branch in onActivityResult.
        langSelect.setValue(App.me.getLanguageLabel());
        langSelect.getView().setOnClickListener(v->{
            SelectParam param=new SelectParam();
            param.name=getString(R.string.TXT_SETTING_Language);
            param.optionLabels=new ArrayList<String>(Arrays.asList(getString(R.string.TXT_APP_Eng), getString(R.string.TXT_APP_Hant),getString(R.string.TXT_APP_Hans)));
            param.selectedOption=App.me.getLanguageMode();
            param.requestCode=CODE_LANG;
            goSelection(param);
        });
        // Maps the stored privacy string to its label. Any value other than the three known ones
        // keeps the Public label set just above.
        String privacy = App.me.getPref(App.PREF_PRIVACY);
        String privacyLabel = getString(R.string.TXT_SETTING_Public);
        switch (privacy){
            case "public":
                privacyLabel = getString(R.string.TXT_SETTING_Public);
                break;
            case "friends":
                privacyLabel = getString(R.string.TXT_EVENT_Friends_Only);
                break;
            case "private":
                privacyLabel = getString(R.string.TXT_SETTING_Private);
                break;
        }
        defaultPrivacySelect.setValue(privacyLabel);
        defaultPrivacySelect.getView().setOnClickListener(v->{
            SelectParam param=new SelectParam();
            param.name=getString(R.string.TXT_SETTING_Default_Activity_Record_Privacy);
            param.optionLabels=new ArrayList<String>(Arrays.asList(getString(R.string.TXT_SETTING_Public), getString(R.string.TXT_EVENT_Friends_Only),getString(R.string.TXT_SETTING_Private)));
            // The preference is read again on each click, so a value saved by onActivityResult is
            // preselected without rebuilding the screen. "public" and any unknown value both
            // select index 0.
            String privacy1 = App.me.getPref(App.PREF_PRIVACY);
            switch (privacy1){
                case "public":
                default:
                    param.selectedOption = 0;
                    break;
                case "friends":
                    param.selectedOption = 1;
                    break;
                case "private":
                    param.selectedOption = 2;
                    break;
            }
            param.requestCode=CODE_PRIVACY;
            goSelection(param);
        });


        mapSelect.getView().setOnClickListener(v->{
            // Opens a bundled HTML page through goLocalBrowser, which passes the name under the
            // "file" key rather than a URL.
            goLocalBrowser("mapcredit.html", getString(R.string.TXT_SETTING_Map_Credit));
        });

        aboutSelect.getView().setOnClickListener(v->{

            // English opens aboutus.html and Simplified Chinese opens aboutus_sc.html. Every other
            // locale, Traditional Chinese included, falls through to aboutus_zh.html.
            if (App.me.getCurLang().equals(Locale.ENGLISH)) {
                goLocalBrowser("aboutus.html", getString(R.string.TXT_SETTING_About_MiveLin));
            }else if (App.me.getCurLang().equals(Locale.SIMPLIFIED_CHINESE)) {
                goLocalBrowser("aboutus_sc.html", getString(R.string.TXT_SETTING_About_MiveLin));
            } else {
                goLocalBrowser("aboutus_zh.html", getString(R.string.TXT_SETTING_About_MiveLin));
            }

        });
        tacSelect.getView().setOnClickListener(v->{
            // TncManager decides which terms file is shown, so this row has no locale branch of
            // its own.
            goLocalBrowser(TncManager.getTncFile(), getString(R.string.TXT_SETTING_Terms_And_Conditions));
        });

        privacySelect.getView().setOnClickListener(v->{
            // Same three-way locale choice as the About row, falling back to the _zh page for any
            // locale that is neither English nor Simplified Chinese.
            if (App.me.getCurLang().equals(Locale.ENGLISH)) {
                goLocalBrowser("privacy_2022.html", getString(R.string.TXT_SETTING_Privacy_Policy));
            } else if (App.me.getCurLang().equals(Locale.SIMPLIFIED_CHINESE)) {
                goLocalBrowser("privacy_2022_sc.html", getString(R.string.TXT_SETTING_Privacy_Policy));
            } else {
                goLocalBrowser("privacy_2022_zh.html", getString(R.string.TXT_SETTING_Privacy_Policy));
            }

        });
        faqSelect.getView().setOnClickListener(v->{
            goFaq();
        });
        contactUs.getView().setOnClickListener(v->{
            goContactUs();
        });

        editProfileSelect.getView().setOnClickListener(v->{
            startActivity(new Intent(getActivity(), EditProfileActivity.class));
        });
        offlineMapSelect.getView().setOnClickListener(v->{
            startActivity(new Intent(getActivity(), OfflineMapActivity.class));
        });

        logoutBtn.getView().setOnClickListener(view->{

            // A confirmation dialog with no title. Its btnDelete button starts the logout and
            // btnCancel only closes it.
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_logout);
            View btnCancel = dialog.findViewById(R.id.btnCancel);
            dialog.findViewById(R.id.btnDelete).setOnClickListener(view1 -> {
                dialog.dismiss();
                // The spinner is shown before the device update call and is hidden only inside the
                // Handler callback.
                showLoading();
                try {
                    // logout facebook
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // Facebook logout runs only when a current token exists and has not expired.
                    // Any SDK exception is printed and swallowed so the app logout still goes
                    // ahead.
                    if (accessToken != null && !accessToken.isExpired())
                        LoginManager.getInstance().logOut();
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // The Handler is bound to the main looper, so handleMessage runs on the UI thread.
                // It ignores the message content, so local logout proceeds whatever updateDevice
                // reports.
                UserManager.updateDevice(new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        // Clears app state and then user state before leaving the screen.
                        // HomeActivity is started with CLEAR_TOP and this activity is finished, so
                        // back navigation does not return to the logged-in settings.
                        App.me.logout();
                        UserManager.logout();
                        hideLoading();
                        Intent newIntent = new Intent(getActivity(), HomeActivity.class);
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(newIntent);
                        getActivity().finish();
                    }
                }, true);
            });
            btnCancel.setOnClickListener(view12 -> dialog.dismiss());
            dialog.show();


        });

    }


    /**
     * Sends BrowserActivity the asset name under "file" and the page title under "name". goBrowser
     * uses "url" for the same purpose.
     */
    public void goLocalBrowser(String file, String title) {

        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("file", file);
        bundle.putString("name", title);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);

    }

    public void goFaq() {
        Intent intent = new Intent(getActivity(), FaqActivity.class);
        getActivity().startActivity(intent);
    }

    public void goContactUs() {
        Intent intent = new Intent(getActivity(), ContactUsActivity.class);
        getActivity().startActivity(intent);
    }

    public void goBrowser(String url, String title) {

        // Same as goLocalBrowser but passes a web address under the "url" key.
        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("name", title);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);

    }
    /**
     * The whole SelectParam, including its option labels, current index and request code, is
     * serialized to JSON under "target". onActivityResult reads "target" back from the result to
     * get the chosen index.
     */
    public void goSelection(SelectParam param) {

        Intent intent = new Intent(getActivity(), SelectionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("target", new Gson().toJson(param));
        intent.putExtras(bundle);
        startActivityForResult(intent, param.requestCode);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. Any other result code, such as a cancelled selection, leaves
        // all settings and labels unchanged.
        if (resultCode == Activity.RESULT_OK ) {

            String target=data.getStringExtra("target");

            Gson gson=new Gson();

            // Each request code is tested with its own if. The SelectParam is decoded once and its
            // selectedOption is used as the chosen index.
            SelectParam param=gson.fromJson(target, new TypeToken<SelectParam>(){}.getType());

            int selectedindex=param.selectedOption;
            if(requestCode==CODE_LANG){


                // English stores lang "1" and both Chinese variants store "2", with deviceLang
                // telling them apart. An index outside 0 to 2 matches no case, but the code below
                // still re-initialises and restarts HomeActivity.
                switch(selectedindex){
                    case 0:
                        PrefUtils.savePref("lang", "1");
                        PrefUtils.savePref("deviceLang", "en");
                        App.me.saveCurLang(Locale.ENGLISH);
                        App.me.updateAppLanguage();
                        break;
                    case 1:
                        PrefUtils.savePref("lang", "2");
                        PrefUtils.savePref("deviceLang", "zh_tw");
                        App.me.saveCurLang(Locale.TRADITIONAL_CHINESE);
                        App.me.updateAppLanguage();
                        break;
                    case 2:
                        PrefUtils.savePref("lang", "2");
                        PrefUtils.savePref("deviceLang", "zh_cn");
                        App.me.saveCurLang(Locale.SIMPLIFIED_CHINESE);
                        App.me.updateAppLanguage();
                        break;

                }
                // These initialisers are called after the new locale is saved and applied, so they
                // run under the chosen language.
                MarkerConstant.initMarkerTypes();
                UserManager.initExpType();
                UserManager.initInterestType();
                langSelect.setValue(App.me.getLanguageLabel());
                // Starting HomeActivity with CLEAR_TOP removes activities above an existing
                // HomeActivity so the app continues under the new language.
                Intent newIntent = new Intent(getActivity(), HomeActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newIntent);

            }

            if(requestCode==CODE_MAP){
                // Stores the chosen map index, then reads the label back from the config instead
                // of from the returned option text.
                App.getMapConfig().setMapConfig(selectedindex);
                defaultMapSelect.setValue(getString(App.getMapConfig().getCurMapConfigLabel()));

            }
            if(requestCode==CODE_PRIVACY){
                String privacyLabel = getString(R.string.TXT_SETTING_Public);

                // Uses the same index-to-string mapping as the click handler in setView: 0 public,
                // 1 friends, 2 private. An unmatched index saves nothing and shows Public.
                switch (selectedindex){
                    case 0:
                        App.me.savePref(App.PREF_PRIVACY, "public");
                        privacyLabel = getString(R.string.TXT_SETTING_Public);
                        break;
                    case 1:
                        App.me.savePref(App.PREF_PRIVACY, "friends");
                        privacyLabel = getString(R.string.TXT_EVENT_Friends_Only);
                        break;
                    case 2:
                        App.me.savePref(App.PREF_PRIVACY, "private");
                        privacyLabel = getString(R.string.TXT_SETTING_Private);
                        break;
                }
                defaultPrivacySelect.setValue(privacyLabel);

            }
            if(requestCode==CODE_WIDTH){
                // Stores the width index, then reads the label back from the config so the row
                // shows what was actually stored.
                App.getMapConfig().setMapLineWidthConfig(selectedindex);
                lineWidthSelect.setValue(getString(App.getMapConfig().getCurLineWidthLabel()));
            }
            if(requestCode==CODE_GAP){
                // Same pattern as the width branch, for the dash gap index.
                App.getMapConfig().setMapLineGapConfig(selectedindex);
                lineGapSelect.setValue(getString(App.getMapConfig().getCurLineGapLabel()));
            }



        }

    }

    void deleteRecursive(File fileOrDirectory) {
        // Children are deleted depth-first before their parent, because File.delete fails on a
        // non-empty directory. For osmdroid/tiles/a.png the order is a.png, then tiles, then
        // osmdroid. Return values are ignored, so failed deletions are not reported.
        if (fileOrDirectory.isDirectory() && fileOrDirectory != null)
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

}
