/*
 * Builds a contact screen with a top bar whose back item finishes the activity, plus two tappable
 * rows added to a container layout. The first row opens a chooser to send an email to an address
 * from string resources. The second row opens a messaging deep link when the app package it checks
 * is installed and enabled, and a web page otherwise. That choice is made once, during onCreate,
 * not at tap time.
 */
package com.mivelin.activity.contactus;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.manager.TopNavManager;
import com.mivelin.widget.labels.InfoSelectionView;

public class ContactUsActivity extends MiveLinActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        // Back navigation comes from the listener passed to addLeftItem, which finishes the
        // activity; the title is the only text given, and the two other strings are empty.
        new TopNavManager(this,
                (LinearLayout) findViewById(R.id.layoutNavTop),
                getString(R.string.TXT_SETTING_Contact_Us),
                "",
                "",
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
                }).addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", v -> {
            finish();
        });

        LinearLayout containerLayout = findViewById(R.id.layoutContainer);

        InfoSelectionView itemEmailUs = new InfoSelectionView(containerLayout, getString(R.string.TXT_CONTACT_US_Email_Us));
        itemEmailUs.setIcon(R.drawable.as_btn_settings_arrow);
        itemEmailUs.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        itemEmailUs.getView().setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto URI keeps the chooser to apps that handle mailto links,
            // and fromParts places the address as the scheme-specific part with no fragment.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", getString(R.string.TXT_CONTACT_US_Email), null));

            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        });

        InfoSelectionView itemFacebookMessenger = new InfoSelectionView(containerLayout, getString(R.string.TXT_CONTACT_US_Facebook_Messenger));
        itemFacebookMessenger.setIcon(R.drawable.as_btn_settings_arrow);
        itemFacebookMessenger.setLabelColor(getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        // getApplicationInfo throws NameNotFoundException when the package is absent, and a
        // disabled package is pushed into the same catch by the IllegalStateException below, so
        // both cases end on the web fallback.
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://messaging/000000000000000"));

            ApplicationInfo ai = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            boolean appEnabled = ai.enabled;

            if(appEnabled) {
                itemFacebookMessenger.getView().setOnClickListener(v -> {
                    startActivity(appIntent);
                });
            } else {
                throw new IllegalStateException("app disabled");
            }
        } catch (Exception e) {
            // Facebook app not installed or disabled: fall back to the web page
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/examplepage"));
            // Only one of the two branches runs, so the row ends up with exactly one click
            // listener, either the app link or the web link.
            itemFacebookMessenger.getView().setOnClickListener(v -> {
                startActivity(webIntent);
            });
        }
    }
}
