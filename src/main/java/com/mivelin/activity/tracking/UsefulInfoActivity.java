/*
 * Shows a fixed help screen: emergency phone numbers that open the dialer when tapped, and
 * first-aid topics that each open a tips dialog. Both lists are label/value pairs turned into
 * UsefulInfoView rows, with a separator under every row but the last. The activity is the dialog's
 * close callback and dismisses the most recently shown dialog, or the one restored under its tag.
 */
package com.mivelin.activity.tracking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.widget.LinearLayout;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.FirstAidType;
import com.mivelin.widget.FirstAidTipsDialog;
import com.mivelin.widget.UsefulInfoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UsefulInfoActivity extends MiveLinActivity implements FirstAidTipsDialog.Callback {
    
    private LinearLayout sosInfoContainer, firstAidTipsContainer;
    private List<Pair<String, String>> sosInfoList;
    private List<Pair<String, FirstAidType>> firstAidList;
    private ArrayList<UsefulInfoView> sosInfoViews, firstAidInfoViews;
    /**
     * The most recently shown tips dialog; onCloseButtonClick dismisses it.
     */
    private FirstAidTipsDialog firstAidTipsDialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_useful_info);
        
        sosInfoContainer = findViewById(R.id.sosInfoContainer);
        firstAidTipsContainer = findViewById(R.id.firstAidTipsContainer);

        TopNavManager topNavManager = new TopNavManager(me(), findViewById(R.id.layoutNavTop));
        // The title has a no-op click handler, and the right slot gets no icon and a no-op
        // handler.
        topNavManager.addCenterItem(findViewById(R.id.layoutNavContent), 0, getString(R.string.TXT_Useful_Info), view -> {});
        topNavManager.addLeftItem(findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", view -> onBackPressed());
        topNavManager.addRightItem(findViewById(R.id.layoutNavContent), 0, "", view -> {});

        sosInfoList = Arrays.asList(
                new Pair<>(getString(R.string.TXT_SOS_Emergency_HK_Label), getString(R.string.TXT_SOS_Emergency_Value_999)),
                new Pair<>(getString(R.string.TXT_SOS_Emergency_Label), getString(R.string.TXT_SOS_Emergency_Value_112)),
                new Pair<>(getString(R.string.TXT_SOS_Civil_Aid_Service_Label), getString(R.string.TXT_SOS_Civil_Aid_Service_Value)),
                new Pair<>(getString(R.string.TXT_SOS_Government_Hotline_Label), getString(R.string.TXT_SOS_Government_Hotline_Value)),
                new Pair<>(getString(R.string.TXT_SOS_Afcd_Hotline_Label), getString(R.string.TXT_SOS_Afcd_Hotline_Value)),
                new Pair<>(getString(R.string.TXT_SOS_Fsd_Ambulance_Label), getString(R.string.TXT_SOS_Fsd_Ambulance_Value)),
                new Pair<>(getString(R.string.TXT_SOS_St_John_Ambulance_Label), getString(R.string.TXT_SOS_St_John_Ambulance_Value)),
                new Pair<>(getString(R.string.TXT_SOS_Afcd_Fire_Control_Label), getString(R.string.TXT_SOS_Afcd_Fire_Control_Value)));

        firstAidList = Arrays.asList(
                new Pair<>(getString(R.string.TXT_Useful_Info_Heat_Stroke), FirstAidType.HEAT_STROKE_LOW_BLOOD_PRESSURE),
                new Pair<>(getString(R.string.TXT_Useful_Info_Sprains), FirstAidType.SPRAINS),
                new Pair<>(getString(R.string.TXT_Useful_Info_Cramps), FirstAidType.CRAMPS),
                new Pair<>(getString(R.string.TXT_Useful_Info_Blisters), FirstAidType.BLISTERS),
                new Pair<>(getString(R.string.TXT_Useful_Info_Bee_Stings), FirstAidType.BEE_STINGS),
                new Pair<>(getString(R.string.TXT_Useful_Info_Snake_Bites), FirstAidType.SNAKE_BITES));

        // The containers are emptied before rows are added, so the lists appear once even if the
        // layout already holds children.
        sosInfoContainer.removeAllViews();
        sosInfoViews = new ArrayList<>();
        for (int i = 0; i < sosInfoList.size(); ++i) {
            String title = sosInfoList.get(i).first;
            String info = sosInfoList.get(i).second;
            UsefulInfoView sosInfoView = new UsefulInfoView(this);
            sosInfoView.setTitle(title);
            sosInfoView.setInfo(info);
            sosInfoView.setShowIcon(false);
            // Only the last row gets no separator: with eight numbers, rows 0 to 6 get one and row
            // 7 does not.
            sosInfoView.setShowSeparator(i < sosInfoList.size() - 1);
            sosInfoView.setOnClickListener(v -> {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed; the value string is used as written in the resources.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + info));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });
            sosInfoViews.add(sosInfoView);
            sosInfoContainer.addView(sosInfoView);
        }

        firstAidTipsContainer.removeAllViews();
        firstAidInfoViews = new ArrayList<>();
        for (int i = 0; i < firstAidList.size(); ++i) {
            String title = firstAidList.get(i).first;
            FirstAidType firstAidType = firstAidList.get(i).second;
            UsefulInfoView firstAidInfoView = new UsefulInfoView(this);
            firstAidInfoView.setTitle(title);
            // First-aid rows carry no value text and show an icon.
            firstAidInfoView.setInfo(null);
            firstAidInfoView.setShowIcon(true);
            firstAidInfoView.setShowSeparator(i < firstAidList.size() - 1);
            firstAidInfoView.setOnClickListener(v -> {
                // Each tap makes a new dialog and replaces the field, so only the latest instance
                // is tracked for closing.
                firstAidTipsDialog = FirstAidTipsDialog.newInstance(firstAidType);
                firstAidTipsDialog.show(getSupportFragmentManager(), "FirstAidTipsDialog");
            });
            firstAidInfoViews.add(firstAidInfoView);
            firstAidTipsContainer.addView(firstAidInfoView);
        }
    }

    @Override
    public void onCloseButtonClick() {
        // Allowing state loss avoids an exception if the activity state has already been saved.
        // After recreation the field is empty, so the restored dialog is looked up by its tag.
        if (firstAidTipsDialog == null) {
            firstAidTipsDialog = (FirstAidTipsDialog) getSupportFragmentManager().findFragmentByTag("FirstAidTipsDialog");
        }
        firstAidTipsDialog.dismissAllowingStateLoss();
    }
}
