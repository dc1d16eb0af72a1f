/*
 * Shows the screen that follows a completed sign-up and marks the terms popup as shown through
 * TncManager. Its one button opens HomeActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears any
 * activities above an existing HomeActivity in the task.
 */
package com.mivelin.activity.member;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.manager.TncManager;

public class RegisterFinishActivity extends MiveLinActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState, R.layout.activity_reg_finish);

        TncManager.markPopupShown();

        init();
    }

    void init() {
        ((TextView)findViewById(R.id.btn_back)).setOnClickListener((v) -> {
            Intent i = new Intent(me(), HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
    }
}
