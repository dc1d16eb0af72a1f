/*
 * Runs the intro screen: a four-page swipeable tutorial, a terms and privacy hint with two
 * tappable links, and buttons that lead home, to email login, to registration or to Facebook
 * sign-in. onCreate wires the buttons and the spanned hint, then calls initPager and initFB. The
 * Facebook button either starts the SDK login, whose result comes back through onActivityResult
 * into callbackManager and then the registered callback, or reuses a current unexpired token. Both
 * paths store fbAccessToken and call getProfile, whose Graph response sets fbEmail and calls
 * login. login sends the token to the server and, on a SUCCESS status, saves the user and closes
 * the screen.
 */
package com.mivelin.activity.member;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.User;
import com.mivelin.util.Common;
import com.mivelin.widget.NoLineClickSpan;
import com.mivelin.widget.PagerIndicator;

import java.util.HashMap;

import org.json.JSONException;

public class IntroActivity extends MiveLinActivity {

    View closeBtnView, registerBtnView, loginBtnView , facebookBtnView;
    /**
     * Number of tutorial pages; both the indicator size and the adapter count come from it, and
     * instantiateItem fills only positions 0 to 3, so any extra page keeps the layout's default
     * image and title.
     */
    int TUT_SIZE = 4;
    PagerIndicator pagerIndicatorView;
    /**
     * Set either by the SDK login callback or from the current unexpired token, then sent as
     * "fbtk" by login and handed to UserManager.setUser on success.
     */
    String fbAccessToken;
    /**
     * Filled from the Graph "email" field in getProfile and copied into the user on a successful
     * login; null when the Graph response had no email.
     */
    String fbEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.me.setFirstLoaded();
        setContentView(R.layout.activity_intro);

        closeBtnView = findViewById(R.id.closeBtnView);
        loginBtnView = findViewById(R.id.loginBtnView);
        registerBtnView = findViewById(R.id.registerBtnView);
        facebookBtnView = findViewById(R.id.facebookBtnView);
        txt_terms_hint = (TextView) findViewById(R.id.txt_terms_hint);

        // Goes to the home screen and finishes this one, so back from home does not return to the
        // intro.
        closeBtnView.setOnClickListener(v -> {
            startActivity(new Intent(me(), HomeActivity.class));
            finish();
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
        });

        // Login and register both finish this activity after starting theirs, so it is not left on
        // the back stack beneath them.
        loginBtnView.setOnClickListener(v -> {
            startActivity(new Intent(me(), LoginActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
        });

        registerBtnView.setOnClickListener(v -> {
            startActivity(new Intent(me(), RegisterActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
        });

        Spannable sBody = new SpannableString(getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " " + getString(R.string.TXT_MEMBER_Terms_Of_Service) + " " + getString(R.string.TXT_APP_And) + " " + getString(R.string.TXT_MEMBER_Privacy_Policy));
        // Terms link opens SERVER_ + "/terms" with ACTION_VIEW; the range starts after the
        // acceptance sentence and its space and ends after the terms title, exclusive at both
        // ends.
        sBody.setSpan(new NoLineClickSpan() {
            public void onClick(View widget) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerLink.SERVER_ + "/terms"));
                startActivity(browse);
            }
        }, (getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " ").length(), (getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " " + getString(R.string.TXT_MEMBER_Terms_Of_Service)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Privacy link opens SERVER_ + "/privacy" and covers everything after the "and" word and
        // its space up to the end of the text.
        sBody.setSpan(new NoLineClickSpan() {
            public void onClick(View widget) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerLink.SERVER_ + "/privacy"));
                startActivity(browse);
            }
        }, (getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " " + getString(R.string.TXT_MEMBER_Terms_Of_Service) + " " + getString(R.string.TXT_APP_And) + " ").length(), sBody.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The blue colour spans reuse exactly the two click ranges so the links look distinct from
        // the surrounding sentence.
        sBody.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.COLOR_Blue)),(getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " ").length(), (getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " " + getString(R.string.TXT_MEMBER_Terms_Of_Service)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sBody.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.COLOR_Blue)),(getString(R.string.TXT_MEMBER_Accept_TOS_And_PP) + " " + getString(R.string.TXT_MEMBER_Terms_Of_Service) + " " + getString(R.string.TXT_APP_And) + " ").length(), sBody.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what delivers taps to the click spans; without it the links would
        // be coloured but not clickable.
        txt_terms_hint.setMovementMethod(LinkMovementMethod.getInstance());
        txt_terms_hint.setText(sBody);

        initPager();
        // initFB creates callbackManager, which onActivityResult dereferences, so it must run here
        // before any activity result can arrive.
        initFB();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same exit animation as the close button.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
    }

    /**
     * Created in initFB and fed by onActivityResult; the SDK login result reaches the
     * FacebookCallback only through it.
     */
    CallbackManager callbackManager;
    TextView txt_terms_hint;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the Facebook login activity result to the SDK, which then calls onSuccess,
        // onCancel or onError registered in initFB.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    void initPager() {
        pagerIndicatorView = findViewById(R.id.pagerIndicatorView);
        ViewPager viewPager = findViewById(R.id.pagerView);
        // The indicator is set up with on and off layouts and TUT_SIZE dots, rebuilt with update,
        // and starts focused on the first dot to match the pager's initial page.
        pagerIndicatorView.setOnFocusView(R.layout.part_pager_indicator_on);
        pagerIndicatorView.setNotOnFocusView(R.layout.part_pager_indicator_off);
        pagerIndicatorView.setSize(TUT_SIZE);
        pagerIndicatorView.update();
        pagerIndicatorView.setFocus(0);

        viewPager.setAdapter(new FragmentAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the indicator dot in step with the selected page.
                pagerIndicatorView.setFocus(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }


    /**
     * Builds plain inflated views rather than fragments; instantiateItem returns the view itself
     * as the page key, which is why isViewFromObject compares identity and destroyItem casts the
     * key back to a View.
     */
    private class FragmentAdapter extends PagerAdapter {

        /**
         * Copied from TUT_SIZE when the adapter is created.
         */
        int NumberOfPages = TUT_SIZE;

        @Override
        public int getCount() {
            return NumberOfPages;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Inflated with no parent and then added to the container explicitly; destroyItem
            // removes the same view when the pager drops the page.
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.part_intro_fragment, null);
            ImageView imgView = (ImageView) view.findViewById(R.id.imgView);
            TextView textView = (TextView) view.findViewById(R.id.titleTextView);
            // Picks the image and title for each position; a position outside 0 to 3 keeps
            // whatever the layout defines.
            switch (position) {
                case 0: {
                    imgView.setImageResource(R.drawable.as_intro_01);
                    textView.setText(R.string.TXT_INTRO_Stunning_Trails_Just_A_Click_Away);
                    break;
                }
                case 1: {
                    imgView.setImageResource(R.drawable.as_intro_02);
                    textView.setText(R.string.TXT_INTRO_Keep_A_Full_Record_Of_Your_Hikes);
                    break;
                }
                case 2: {
                    imgView.setImageResource(R.drawable.as_intro_03);
                    textView.setText(R.string.TXT_INTRO_Plan_And_Share_Your_Routes_With_Ease);
                    break;
                }
                case 3: {
                    imgView.setImageResource(R.drawable.as_intro_04);
                    textView.setText(R.string.TXT_Guard_Our_Trails_And_Report_Eco);
                    break;
                }
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    void initFB() {
        callbackManager = CallbackManager.Factory.create();
        // Successful SDK login stores the new token and fetches the profile; cancel and error do
        // nothing, so the intro stays as it was.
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
            // Without a current token or with an expired one, the SDK login is started with
            // App.FACEBOOK_PERMISSION and its result returns via onActivityResult; otherwise the
            // existing token is reused and the login dialog is skipped.
            if (me == null || me.isExpired()) {
                LoginManager.getInstance().logInWithReadPermissions(me(), App.FACEBOOK_PERMISSION);
            } else {
                fbAccessToken = me.getToken();
                getProfile();
            }
        });
    }

    /**
     * Asks the Graph "me" endpoint for id, name and email asynchronously; the callback always ends
     * in login, even when the object is null or the email field is missing.
     */
    void getProfile() {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                (object, response) -> {
                    // Reset on every response so an email from an earlier attempt is never carried
                    // into this login; if getString throws on a missing field it stays null.
                    fbEmail = null;
                    try {
                        if (object != null) {
                            fbEmail = object.getString("email");
                            object.getString("name");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    login();
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Sends a loginValidate request carrying the Facebook token, with the other keys added to the
     * map from ServerLink.prepareParams; the listener shows loading on start and hides it on both
     * success and error.
     */
    private void login() {
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<>());
        params.put("t", "loginValidate");
        params.put("action", "r");
        params.put("mode", "o");
        params.put("fbtk", fbAccessToken);

        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                hideLoading();
                Common.d("result" + result);
                // The response is parsed as a User; a null result does nothing, a SUCCESS status
                // (any case) signs in, and any other status shows the server's response text if
                // present.
                User u = new Gson().fromJson(result, new TypeToken<User>() {
                }.getType());
                if (u != null) {
                    if (u.status.equalsIgnoreCase("SUCCESS")) {
                        // The server user's email is replaced by the Graph email, which may be
                        // null.
                        u.email = fbEmail;
                        // The user is stored with no password and the Facebook token, the device
                        // is updated, then the screen closes.
                        UserManager.setUser(u, null, fbAccessToken);
                        UserManager.updateDevice(null, false);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
                    } else if (u.response != null) {
                        Toast.makeText(App.me, u.getResponse(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(String code, String msg, String subMsg) {
                hideLoading();
            }

        }, 1);
    }
}
