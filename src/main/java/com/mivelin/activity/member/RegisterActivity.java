/*
 * Runs the sign-up screen, which collects an email, a confirmation email, a password and a display
 * name, plus an optional profile picture. Every edit re-runs validation without messages to
 * restyle the register button. A tap runs it again with toasts and then sends a registerAccount
 * request. If a picture was picked, success is followed by an upload and then a profileEdit
 * request carrying the uploaded path. The Facebook button instead gets a token, fills both email
 * fields from the Graph profile and sends loginValidate. Each successful path ends on
 * RegisterFinishActivity.
 */
package com.mivelin.activity.member;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.mivelin.activity.home.BrowserActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.ImportImageManager;
import com.mivelin.manager.LoadImageManager;
import com.mivelin.manager.TncManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.User;
import com.mivelin.model.server.ServerResponse;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.util.Common;
import com.mivelin.widget.NoLineClickSpan;

import java.util.HashMap;

import org.json.JSONException;

public class RegisterActivity extends MiveLinActivity {
    View closeBtnView;
    View btnVisiblePw;
    ImageView userImgView;
    EditText emailInputView;
    EditText passwordInputView;
    EditText displayNameInputView;
    EditText emailConfirmInputView;
    View registerBtnView;
    TextView txt_terms_hint;
    /**
     * Set from the Facebook login result or from the current unexpired token, then sent by login()
     * as the "fbtk" parameter.
     */
    String fbAccessToken;
    /**
     * Picked image Uri; onImageLoaded sets it together with needUploadPic, and onImageDelete
     * clears both.
     */
    Uri profilePic;
    ImportImageManager importImageManager;
    CallbackManager callbackManager;
    /**
     * Decides whether a successful registerAccount goes through uploadPhoto and editProfile or
     * straight to toLogin; uploadPhoto clears it once the upload succeeds.
     */
    boolean needUploadPic = false;
    /**
     * Server-side path of the uploaded photo; it starts empty, so register() omits it unless an
     * earlier upload has set it.
     */
    String avator = "";

    /**
     * One watcher is shared by all four inputs, so an edit in any field re-evaluates the whole
     * form.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Passing false keeps typing from raising toasts; only the button's look changes, and
            // a tap still validates again with messages.
            if (isFieldValidate(false)) {
                findViewById(R.id.registerBtnView).setBackgroundResource(R.drawable.btn_blue);
                ((TextView)findViewById(R.id.registerBtnView)).setTextColor(getResources().getColor(R.color.COLOR_White));
            } else {
                findViewById(R.id.registerBtnView).setBackgroundResource(R.drawable.btn_blue_light);
                ((TextView)findViewById(R.id.registerBtnView)).setTextColor(getResources().getColor(R.color.COLOR_Blue_Text));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or they would all return
        // null.
        setContentView(R.layout.activity_register);

        closeBtnView = findViewById(R.id.closeBtnView);

        userImgView = findViewById(R.id.userImgView);
        userImgView.setOnClickListener(v -> {
        });

        emailInputView = findViewById(R.id.emailInputView);
        emailInputView.addTextChangedListener(textWatcher);

        passwordInputView = findViewById(R.id.passwordInputView);
        passwordInputView.addTextChangedListener(textWatcher);

        btnVisiblePw = findViewById(R.id.btnVisiblePw);

        displayNameInputView = findViewById(R.id.displayNameInputView);
        displayNameInputView.addTextChangedListener(textWatcher);

        emailConfirmInputView = findViewById(R.id.emailConfirmInputView);
        emailConfirmInputView.addTextChangedListener(textWatcher);

        registerBtnView = findViewById(R.id.registerBtnView);
        txt_terms_hint = findViewById(R.id.txt_terms_hint);

        btnVisiblePw.setOnClickListener(v -> {
            btnVisiblePw.setSelected(!btnVisiblePw.isSelected());

            // The selected state flips on every tap and picks which of the two input-type values
            // the password field gets.
            if (btnVisiblePw.isSelected()) {
                passwordInputView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                passwordInputView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
        });

        registerBtnView.setOnClickListener(v -> {
            // Validation stops at the first failing check and shows only that one toast, so
            // register() only ever sees a complete form.
            if (!isFieldValidate(true)) {
                return;
            }

            register();
        });

        closeBtnView.setOnClickListener(v -> {
            finish();
            // Uses the same exit animation as onBackPressed, so both ways of leaving look the
            // same.
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
        });

        // Terms of service and privacy policy parts of the hint are clickable links
        Spannable spannable = new SpannableString(
                getString(R.string.TXT_MEMBER_Accept_TOS_And_PP)
                        + " "
                        + getString(R.string.TXT_MEMBER_Terms_Of_Service)
                        + " "
                        + getString(R.string.TXT_APP_And)
                        + " "
                        + getString(R.string.TXT_MEMBER_Privacy_Policy)
        );
        // The offsets are recomputed from the same resources and single spaces used to build the
        // text; for example, a 10-char accept string and a 16-char terms string give a span over
        // [11, 27).
        spannable.setSpan(new NoLineClickSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(TncManager.getTncLink()));
                startActivity(i);
            }
        }, (getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " ").length(), (getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " " + getString(R.string.TXT_MEMBER_Terms_Of_Service)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Continuing the example, a 3-char "and" starts this span at 27 + 1 + 3 + 1 = 32, and it
        // runs to the end of the text.
        spannable.setSpan(new NoLineClickSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(ServerLink.SERVER_+"/?t=privacy"));
                startActivity(i);
            }
        }, (getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " " + getString(R.string.TXT_MEMBER_Terms_Of_Service) + " " + getString(R.string.TXT_APP_And) + " ").length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The colour spans reuse exactly the two click ranges, so only the linked words turn blue.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.COLOR_Blue)), (getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " ").length(), (getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " " + getString(R.string.TXT_MEMBER_Terms_Of_Service)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.COLOR_Blue)), (getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " " + getString(R.string.TXT_MEMBER_Terms_Of_Service) + " " + getString(R.string.TXT_APP_And) + " ").length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView does not send taps to the click spans.
        txt_terms_hint.setMovementMethod(LinkMovementMethod.getInstance());
        txt_terms_hint.setText(spannable);

        importImageManager = new ImportImageManager(me(), new ImportImageManager.ImportImageCallback() {
            @Override
            public void onImageLoaded(Uri imageUri) {
                // Storing the Uri and flagging the upload defers sending the picture until
                // registration succeeds.
                profilePic = imageUri;
                needUploadPic = true;
                LoadImageManager.loadImage(imageUri, userImgView, true);
            }

            @Override
            public void onImageDelete() {
                // Resets all three picture fields, so a later register() neither uploads nor sends
                // an old avator path.
                userImgView.setImageResource(R.drawable.as_ic_browse_no_profile_pic);
                profilePic = null;
                avator = "";
                needUploadPic = false;
            }

            @Override
            public void onImageError() {

            }
        });
        importImageManager.setActivity(me());
        importImageManager.setIsCirleImage(true);
        importImageManager.setDialogTitle(getString(R.string.TXT_MEMBER_Profile_Picture));

        // initFB creates callbackManager, which onActivityResult uses, so it has to run here in
        // onCreate.
        initFB();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both consumers: the Facebook login result and the image picker's
        // result both come back through here.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        importImageManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
    }

    void initFB() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A fresh login follows the same path as an existing token, so both end in
                        // getProfile.
                        fbAccessToken = loginResult.getAccessToken().getToken();
                        getProfile();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                    }
                }
        );
        findViewById(R.id.facebookBtnView).setOnClickListener(v -> {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            // A current unexpired token skips the login dialog; otherwise the result comes back
            // through onActivityResult into the callback registered above.
            if (accessToken != null && !accessToken.isExpired()) {
                fbAccessToken = accessToken.getToken();
                getProfile();
            } else {
                LoginManager.getInstance().logInWithReadPermissions(me(), App.FACEBOOK_PERMISSION);
            }
        });
    }

    /**
     * The Graph /me request asks only for id, name and email, and uses the SDK's current token
     * rather than fbAccessToken.
     */
    void getProfile() {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(), (object, response) -> {
            try {
                if (object != null) {
                    // getString throws JSONException when email is absent; the fields then stay
                    // unfilled, but login() below still runs.
                    String email = object.getString("email");
                    emailInputView.setText(email);
                    // Filling both fields with the same value lets the confirmation check pass
                    // without retyping.
                    emailConfirmInputView.setText(email);

                    object.getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs whether or not the profile read succeeded, so the server validation always
            // follows the Graph call.
            login();
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Null or empty input returns false before matching; otherwise Android's email pattern must
     * match the whole string.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Checks run in a fixed order and return at the first failure: email empty, confirmation
     * empty, mismatch, password empty, name empty, then email format.
     */
    private boolean isFieldValidate(boolean showMessage) {

        if (emailInputView.getText().length() == 0) {
            if (showMessage) {
                Toast.makeText(App.me, getString(R.string.TXT_MEMBER_Input_Email), Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        if (emailConfirmInputView.getText().length() == 0) {
            if (showMessage) {
                Toast.makeText(App.me, getString(R.string.TXT_MEMBER_Input_Email), Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        if (!emailConfirmInputView.getText().toString().equalsIgnoreCase(emailInputView.getText().toString())) {
            if (showMessage) {
                Toast.makeText(App.me, getString(R.string.TXT_MEMBER_Email_not_Match), Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        if (passwordInputView.getText().length() == 0) {
            if (showMessage) {
                Toast.makeText(App.me, getString(R.string.TXT_MEMBER_Input_Password), Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        if (displayNameInputView.getText().length() == 0) {
            if (showMessage) {
                Toast.makeText(App.me, getString(R.string.TXT_MEMBER_Input_Name), Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        // Only the confirmation field is format-checked; after the match check above, that also
        // covers the main field up to letter case.
        if (!isValidEmail(emailConfirmInputView.getText().toString())) {
            if (showMessage) {
                Toast.makeText(App.me, getString(R.string.TXT_MEMBER_Not_valid_email), Toast.LENGTH_SHORT).show();
            }
            return false;
        }


        return true;
    }

    private void register() {
        // prepareParams supplies the base parameters, and the task type and fields are added on
        // top of them.
        final HashMap<String, String> reqData = ServerLink.prepareParams(new HashMap<>());
        reqData.put("t", "registerAccount");
        reqData.put("action", "w");
        reqData.put("mode", "o");
        reqData.put("nickName", displayNameInputView.getText().toString());
        reqData.put("email", emailInputView.getText().toString());
        reqData.put("password1", passwordInputView.getText().toString());
        // The single password field fills both password1 and password2.
        reqData.put("password2", passwordInputView.getText().toString());
        if (avator != null && avator.length() > 0) {
            reqData.put("avator", avator);
        }

        // showLoading runs on start, and both onSuccess and onError hide it again.
        stm.startTask(ServerLink.SERVER_PREFIX, reqData, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                hideLoading();
                ServerResponse response = (new Gson()).fromJson(result, new TypeToken<User>() {
                }.getType());
                if (response != null) {
                    // On success a pending picture is uploaded first; the handler is bound to the
                    // main looper, so editProfile runs on the UI thread whatever thread the upload
                    // callback uses.
                    if (response.status.equalsIgnoreCase(ServerResponse.SUCCESS)) {
                        if (needUploadPic) {
                            uploadPhoto(profilePic, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    avator = (String) msg.obj;
                                    editProfile();
                                }
                            });
                        } else {
                            toLogin();
                        }
                    } else if (response.response != null) {
                        Toast.makeText(App.me, response.getResponse(), Toast.LENGTH_SHORT).show();
                    } else if (response.message != null) {
                        Toast.makeText(App.me, response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(String type, String message, String reason) {
                hideLoading();
            }
        }, 1);
    }

    /**
     * Sends the uploaded avator path together with fixed role, lang and i values; on success it
     * refreshes the profile through UserManager and opens the finish screen.
     */
    public void editProfile() {
        final HashMap<String, String> reqData = ServerLink.prepareParams(new HashMap<>());
        reqData.put("t", "profileEdit");
        reqData.put("action", "w");
        reqData.put("mode", "o");
        // firstName is sent only when the current user has a non-empty one.
        if (UserManager.getUser().firstName != null && UserManager.getUser().firstName.length() > 0) {
            reqData.put("firstName", UserManager.getUser().firstName);
        }
        reqData.put("avator", avator);
        reqData.put("role", "10");
        reqData.put("lang", "1");
        reqData.put("i", "0");
        // Creates the task manager on demand, since this method is public and may run without one.
        if (stm == null)
            stm = new ServerTaskManager();
        stm.startTask(ServerLink.SERVER_PREFIX, reqData, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                hideLoading();
                Common.d("result" + result);
                User response = (new Gson()).fromJson(result, new TypeToken<User>() {
                }.getType());
                if (response != null) {
                    if (response.status.equalsIgnoreCase("SUCCESS")) {
                        UserManager.getProfile();
                        toLogin();
                        finish();
                    } else if (response.message != null){
                        Toast.makeText(App.me, response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(String type, String message, String reason) {
                hideLoading();
            }
        }, 1);
    }

    /**
     * Asks the server to validate the Facebook token; success moves to the finish screen, and a
     * failure shows the server's response text if there is one.
     */
    private void login() {
        final HashMap<String, String> reqData = ServerLink.prepareParams(new HashMap<>());

        reqData.put("t", "loginValidate");
        reqData.put("action", "r");
        reqData.put("mode", "o");
        reqData.put("fbtk", fbAccessToken);

        stm.startTask(ServerLink.SERVER_PREFIX, reqData, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                hideLoading();
                Common.d("result" + result);
                User response = (new Gson()).fromJson(result, new TypeToken<User>() {
                }.getType());
                if (response != null) {
                    if (response.status.equalsIgnoreCase("SUCCESS")) {
                        toLogin();
                    } else if (response.response != null){
                        Toast.makeText(App.me, response.getResponse(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(String type, String message, String reason) {
                hideLoading();
            }
        }, 1);
    }

    /**
     * Uploads the image under the "photo" file parameter; on success it builds the stored path
     * itself instead of reading it from the result.
     */
    void uploadPhoto(Uri uri, Handler handler) {
        Common.d("[UploadManager] uploadPhoto " + uri);

        final HashMap<String, String> reqData = ServerLink.prepareParams(new HashMap<>());
        reqData.put("t", "photoUpload");
        reqData.put("action", "w");
        reqData.put("mode", "o");
        Common.d("uri" + uri);
        reqData.put("file_para", "photo");

        if (stm == null)
            stm = new ServerTaskManager();
        stm.startUploadPhotoTask(ServerLink.SERVER_PREFIX, reqData, uri, new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                // Cleared before the path is posted, so a repeated registration success does not
                // upload the same picture again.
                needUploadPic = false;
                // The path has the form
                // /uploads/users/<getUserIdPer1000()>/<userId>/upload/GPX/Photos/<last segment of
                // the Uri>.
                String mFileName = "/uploads/users/" + UserManager.getUser().getUserIdPer1000() + "/" + UserManager.getUser().userId + "/upload/GPX/Photos/" + uri.getLastPathSegment();
                Message m = handler.obtainMessage();
                m.obj = mFileName;
                handler.sendMessage(m);
            }

            @Override
            public void onError(String type, String message, String reason) {
                // Errors only hide the loading indicator; the handler gets no message, so
                // editProfile does not run.
                hideLoading();
            }
        });
    }

    /**
     * Opens the finish screen and removes this activity, so pressing back does not return to the
     * form.
     */
    private void toLogin() {
        startActivity(new Intent(me(), RegisterFinishActivity.class));
        finish();
    }

    /**
     * The URL and title go to BrowserActivity as the "url" and "name" extras.
     */
    public void goBrowser(String url, String name) {
        Intent toBrowser = new Intent(me(), BrowserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("name", name);
        toBrowser.putExtras(bundle);
        startActivity(toBrowser);
    }
}
