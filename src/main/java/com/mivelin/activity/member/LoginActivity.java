/*
 * Signs a user in either with email and password or through Facebook. A shared text watcher
 * restyles the login button as the fields change, and a tap validates with alerts before calling
 * login(false). The Facebook path mirrors the intro screen: the SDK result arrives through
 * onActivityResult into callbackManager, or a current token is reused, and getProfile fills the
 * email field then calls login(true). On a SUCCESS status the user is saved, the device updated
 * and the friend list loaded into App.me, and the screen finishes only once that friend request
 * succeeds.
 */
package com.mivelin.activity.member;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.friends.UserRepo;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.User;
import com.mivelin.util.Common;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class LoginActivity extends MiveLinActivity {

    View closeBtnView, btnVisiblePw;
    EditText emailInputView, passwordInputView;
    TextView forgetPasswordBtnView, loginBtnView;
    CallbackManager callbackManager;
    /**
     * Holds the Facebook token from the SDK callback or the reused current token; only sent when
     * login runs with isFromFB true.
     */
    String fbAccessToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_login);
        closeBtnView = findViewById(R.id.closeBtnView);
        emailInputView = findViewById(R.id.emailInputView);
        // Both fields share one watcher, so the button style follows whichever field changes.
        emailInputView.addTextChangedListener(textWatcher);
        passwordInputView = findViewById(R.id.passwordInputView);
        passwordInputView.addTextChangedListener(textWatcher);
        loginBtnView = findViewById(R.id.loginBtnView);
        forgetPasswordBtnView = findViewById(R.id.forgetPasswordBtnView);
        btnVisiblePw = findViewById(R.id.btnVisiblePw);

        btnVisiblePw.setOnClickListener(v -> {
            // The selected state flips on each tap and picks the input type: selected uses the
            // password variation alone, unselected combines it with TYPE_CLASS_TEXT.
            btnVisiblePw.setSelected(!btnVisiblePw.isSelected());
            if(btnVisiblePw.isSelected()) {
                passwordInputView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else{
                passwordInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        loginBtnView.setOnClickListener(v -> {
            // Validation here shows alerts, unlike the watcher; only when both fields pass are the
            // typed email and password sent.
            if (!isFieldValidate(true)) {
                return;
            }
            login(false);
        });
        // Opens password recovery on top of this screen without finishing it.
        forgetPasswordBtnView.setOnClickListener(v -> startActivity(new Intent(me(), ForgetPasswordActivity.class)));
        closeBtnView.setOnClickListener(v -> {
            finish();
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
        });
        initFB();
    }

    void initFB() {
        callbackManager = CallbackManager.Factory.create();
        // Success stores the token and fetches the profile; cancel and error leave the screen
        // unchanged.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fbAccessToken = loginResult.getAccessToken().getToken();
                getProfile();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        (findViewById(R.id.facebookBtnView)).setOnClickListener(v -> {
            AccessToken me = AccessToken.getCurrentAccessToken();
            // An absent or expired token starts the SDK login whose result comes back through
            // onActivityResult; otherwise the current token is reused directly.
            if (me == null || me.isExpired()) {
                LoginManager.getInstance().logInWithReadPermissions(me(), App.FACEBOOK_PERMISSION);
            } else {
                fbAccessToken = me.getToken();
                getProfile();
            }
        });
    }

    /**
     * Requests id, name and email from the Graph "me" endpoint and always continues with
     * login(true) afterwards.
     */
    void getProfile() {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                (object, response) -> {
                    String email = "";
                    try {
                        if (object != null) {
                            email = object.getString("email");
                            // The email is written into the input field because login's success
                            // handler reads it back from there for Facebook sign-ins; a null
                            // object or missing email leaves the field unchanged.
                            emailInputView.setText(email);
                            object.getString("name");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    login(true);
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login result never reaches the callback registered
        // in initFB.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isFieldValidate(false)) {
                findViewById(R.id.loginBtnView).setBackgroundResource(R.drawable.btn_blue);
                ((TextView) findViewById(R.id.loginBtnView)).setTextColor(getResources().getColor(R.color.COLOR_White));
            } else {
                findViewById(R.id.loginBtnView).setBackgroundResource(R.drawable.btn_blue_light);
                ((TextView) findViewById(R.id.loginBtnView)).setTextColor(getResources().getColor(R.color.COLOR_Blue_Text));
            }
        }
    };

    /**
     * Returns false as soon as checkInputValue reports the email, then the password, so the
     * password is not checked while the email fails; hasAlert is passed through to decide whether
     * an alert is shown.
     */
    private boolean isFieldValidate(boolean hasAlert) {
        if (checkInputValue(emailInputView.getText().toString(), R.string.TXT_MEMBER_Email, hasAlert))
            return false;
        if (checkInputValue(passwordInputView.getText().toString(), R.string.TXT_MEMBER_Password, hasAlert))
            return false;
        return true;
    }

    private void login(boolean isFromFB) {
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<>());
        params.put("t", "loginValidate");
        params.put("action", "r");
        params.put("mode", "o");
        // The Facebook path sends only the token; the form path sends the typed email and
        // password.
        if (isFromFB) {
            params.put("fbtk", fbAccessToken);
        } else {
            params.put("email", emailInputView.getText().toString());
            params.put("password", passwordInputView.getText().toString());
        }
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                hideLoading();
                Common.d("result" + result);
                User u = new Gson().fromJson(result, new TypeToken<User>() {
                }.getType());
                if (u != null) {
                    if (u.status.equalsIgnoreCase("SUCCESS")) {
                        // For Facebook the email comes from the input field filled by getProfile;
                        // for the form it is the email that was sent.
                        u.email = isFromFB ? emailInputView.getText().toString() : params.get("email");
                        // Stores the password field's text and no token, so a Facebook sign-in
                        // stores whatever the password field holds, possibly empty.
                        UserManager.setUser(u, passwordInputView.getText().toString(), null);
                        UserManager.updateDevice(null, false);
                        // The screen finishes only after the friend list loads and is stored in
                        // App.me; if that request fails nothing happens and the user stays here.
                        UserRepo.getInstance().getFriends(new UserRepo.UserCallback<List<User>>() {
                            @Override
                            public void onSuccess(List<User> result) {
                                App.me.setFriends(result);
                                LoginActivity.this.finish();
                                LoginActivity.this.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
                            }

                            @Override
                            public void onError(String errorMsg) {

                            }
                        });
                    } else if (u.response != null) {
                        Toast.makeText(App.me, u.getResponse(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(String code, String msg, String subMsg) {
                // Server errors only hide the loading indicator.
                hideLoading();
            }

        }, 1);
    }
}
