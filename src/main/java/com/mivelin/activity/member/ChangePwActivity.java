/*
 * Screen for changing the signed-in user's password: the top bar's OK icon calls send, which
 * checks the fields locally and then posts a passwordChange request through stm. The checks run in
 * order: both new-password fields must pass checkInputValue, they must match each other, and the
 * current field must equal the stored password when one is stored. Only a server result containing
 * "SUCCESS" stores the new password in UserManager, shows a toast and closes the screen; any other
 * result or an error just hides the loading indicator and leaves the screen open.
 */
package com.mivelin.activity.member;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.UserManager;

import java.util.HashMap;

public class ChangePwActivity extends MiveLinActivity {

    LinearLayout layout_container;

    EditText curPwInfo;
    EditText newPwInfo;
    EditText confirmPwInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.activity_change_pw);
        init();
        setView();
    }

    void init() {

        LinearLayout navLayout = (LinearLayout)findViewById(R.id.layoutNavTop);
        RelativeLayout navLayout2 = (RelativeLayout)findViewById(R.id.layoutNavContent);
        TopNavManager navManager = new TopNavManager(me(), navLayout);
        navManager.addCenterItem(navLayout2, 0, this.getString(R.string.TXT_MEMBER_Change_Password),
                v -> {

                });

        navManager.addLeftItem(navLayout2, R.drawable.as_btn_top_cancel_white,"", v -> {
            onBackPressed();
        });
        navManager.addRightItem(navLayout2, R.drawable.as_btn_top_ok_white, "", v -> {
            send();
        });

        layout_container = (LinearLayout)findViewById(R.id.layout_container);
        curPwInfo = (EditText) findViewById(R.id.curPwInfo);
        newPwInfo = (EditText) findViewById(R.id.newPwInfo);
        confirmPwInfo = (EditText) findViewById(R.id.confirmPwInfo);

    }

    void setView(){


    }

    void send() {
        // A true result from checkInputValue aborts the send; the current-password field is not
        // passed through it.
        if(checkInputValue(newPwInfo.getText().toString(), R.string.TXT_MEMBER_Password))return;
        if(checkInputValue(confirmPwInfo.getText().toString(), R.string.TXT_MEMBER_Password))return;

        if(!newPwInfo.getText().toString().equals(confirmPwInfo.getText().toString())){
            showMsg(getString(R.string.TXT_MEMBER_Password_not_Match));
            return;
        }
        // The current password must match the one this device signed in with.
        String curPw = UserManager.getUser().password;
        // When no password is stored, the current-password field is not checked at all.
        if(curPw != null && !curPw.equals(curPwInfo.getText().toString())){
            showMsg(getString(R.string.TXT_MEMBER_Current_Password_Wrong));
            return;
        }

        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<>());
        params.put("t", "passwordChange");
        params.put("action", "w");
        params.put("mode", "o");
        params.put("firstPass", newPwInfo.getText().toString());
        // Both fields carry the new password; the confirmation was already proven equal above.
        params.put("secondPass", newPwInfo.getText().toString());

        // The account is identified by the stored email; the current password is not sent.
        params.put("email", UserManager.getUser().email);
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                hideLoading();

                if(result.contains("SUCCESS")){
                    // Stores the new password so the current-password check above matches it on
                    // the next change.
                    UserManager.setUser(UserManager.getUser(), newPwInfo.getText().toString(), null, true);
                    Toast.makeText(App.me, getString(R.string.TXT_APP_Completed), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onError(String result, String errType, String errBody) {
                hideLoading();
            }
        }, 1);
    }

}
