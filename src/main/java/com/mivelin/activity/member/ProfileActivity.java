/*
 * Shows the signed-in user's avatar, name, about text and three info rows for experience, years
 * hiking and interests, all read from UserManager.getUser. init looks up the views, builds the
 * rows inside layout_container, wires the back and edit buttons and fills everything through
 * updateView. handleBroadcast refills the views when a profile-updated server broadcast arrives.
 */
package com.mivelin.activity.member;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.app.App;
import com.mivelin.manager.UserManager;
import com.mivelin.model.User;
import com.mivelin.widget.labels.InfoProfileView;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ProfileActivity extends MiveLinActivity {

    ImageView img_user, btn_back;
    TextView txt_user_name, txt_user_desc;
    View btn_edit_profile;
    LinearLayout layout_container;
    InfoProfileView expInfo, yearsInfo, interestInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_profile);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void updateView() {
        // Any exception while reading the user is printed and stops filling, leaving the remaining
        // views as they were.
        try {
            User me = UserManager.getUser();
            if (me.isAvatorAvailable()) {
                // Available avatars are loaded with Picasso and cropped to a circle; otherwise a
                // placeholder drawable is shown.
                Picasso.with(me())
                        .load(me.getAvator())
                        .transform(new CropCircleTransformation())
                        .into(img_user);
            } else {
                img_user.setImageResource(R.drawable.as_ic_profile_no_profile_picture);
            }
            txt_user_name.setText(me.name);
            // Concatenating with an empty string makes a null aboutMe display as the text "null".
            txt_user_desc.setText(me.aboutMe + "");

            if (me.expLevel != null && me.expLevel.length() != 0) {
                // The stored level is mapped through UserManager.Exp_Type for display; a null or
                // empty level shows N/A.
                expInfo.setValue(UserManager.Exp_Type.get(me.expLevel));
            } else {
                expInfo.setValue(getString(R.string.TXT_APP_NA));
            }

            if (me.hikeYears != null && me.hikeYears.length() != 0) {
                // Only exactly "1" takes the singular word: "1" becomes 1 plus the singular year
                // text, "3" becomes 3 plus the plural years text.
                if (me.hikeYears.equalsIgnoreCase("1")) {
                    yearsInfo.setValue(me.hikeYears + " " + getString(R.string.TXT_MEMBER_Year));
                } else {
                    yearsInfo.setValue(me.hikeYears + " " + getString(R.string.TXT_MEMBER_Years));
                }
            } else {
                yearsInfo.setValue(getString(R.string.TXT_APP_NA));
            }

            if (me.getInterestInDisplay() != null && me.getInterestInDisplay().length() != 0) {
                interestInfo.setValue(me.getInterestInDisplay());
            } else {
                interestInfo.setValue(getString(R.string.TXT_APP_NA));
            }
            yearsInfo.getView().setBackgroundColor(getResources().getColor(R.color.COLOR_White));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void init() {
        img_user = (ImageView) findViewById(R.id.img_user);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        txt_user_name = (TextView) findViewById(R.id.txt_user_name);
        txt_user_desc = (TextView) findViewById(R.id.txt_user_desc);
        btn_edit_profile = findViewById(R.id.btn_edit_profile);
        layout_container = (LinearLayout) findViewById(R.id.layout_container);

        // Each row gets the container, a title and an icon.
        expInfo = new InfoProfileView(me(), layout_container, getString(R.string.TXT_MEMBER_Level_Hiking_Experience), R.drawable.as_ic_profile_experience);
        yearsInfo = new InfoProfileView(me(), layout_container, getString(R.string.TXT_MEMBER_Year_Hiking), R.drawable.as_ic_profile_years);
        interestInfo = new InfoProfileView(me(), layout_container, getString(R.string.TXT_MEMBER_Interest), R.drawable.as_ic_profile_interests1);

        btn_back.setOnClickListener(v -> onBackPressed());
        btn_edit_profile.setOnClickListener(v -> startActivity(new Intent(me(), EditProfileActivity.class)));

        // Fills the views once at creation; later refreshes come from handleBroadcast.
        updateView();
    }

    @Override
    protected void handleBroadcast(String type, String msg) {
        super.handleBroadcast(type, msg);
        // Only server broadcasts whose message is the profile-updated value trigger a refill,
        // after the base class has handled the broadcast.
        if (type.equals(App.BROADCAST_ACTION_SERVER)) {
            if (msg.equals(App.BROADCAST_MSG_PROFILE_UPDATED)) {
                updateView();
            }
        }
    }
}
