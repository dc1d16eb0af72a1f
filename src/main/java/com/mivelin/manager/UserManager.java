/*
 * Keeps the signed-in user in one static field, persists it to preferences as Gson JSON, and wraps
 * the server calls tied to that user (profile refresh, bookmarks, route tags, device registration
 * and cached re-login). setUser and loadUser are the entry points that fill the field; both end in
 * updateAppData, which resets App.me.objCache and refetches bookmarks and route tags. Bookmark
 * flags live in App.me.objCache under "route_<id>" keys, so isBookmark and setBookmark only see
 * data put there since the last reset. Server replies arrive in listener callbacks after the
 * calling method has returned. The two label maps feed pickers for experience level and interests.
 */
package com.mivelin.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.friends.UserRepo;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.LoginActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.model.RouteTag;
import com.mivelin.model.User;
import com.mivelin.model.server.ServerRoute;
import com.mivelin.push.AppFirebaseMessagingService;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.util.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserManager {

    /**
     * Insertion-ordered server code to localized label map, so getExpTypeKeys and getExpTypeValues
     * produce lists that line up index by index; Interest_Type below follows the same rule.
     */
    public static LinkedHashMap<String, String> Exp_Type = new LinkedHashMap<>();
    public static LinkedHashMap<String, String> Interest_Type = new LinkedHashMap<>();

    static {
        // Runs when the class is first loaded and reads App.appContext, so that context must
        // already be set before any UserManager member is touched.
        initExpType();
        initInterestType();
    }

    public static void initExpType() {
        Exp_Type.clear();
        Exp_Type.put("CASUAL", App.appContext.getString(R.string.TXT_MEMBER_EXP_Casual));
        Exp_Type.put("EXPERIENCED", App.appContext.getString(R.string.TXT_MEMBER_EXP_Experienced));
        Exp_Type.put("VETERAN", App.appContext.getString(R.string.TXT_MEMBER_EXP_Veteran));
        Exp_Type.put("EXPLORER", App.appContext.getString(R.string.TXT_MEMBER_EXP_Nature_Explorer));
        Exp_Type.put("", App.appContext.getString(R.string.TXT_MEMBER_EXP_Nature_Explorer));
    }

    /**
     * Rebuilds the map before reading it, so the labels are fetched from the resources again on
     * every call instead of reusing those cached at class load.
     */
    public static ArrayList<String> getExpTypeValues() {
        initExpType();
        ArrayList<String> values = new ArrayList<>();
        for(Map.Entry<String, String> e : Exp_Type.entrySet()) {
            values.add(e.getValue());
        }
        return values;
    }

    /**
     * Same rebuild and order as getExpTypeValues; element i here is the server code for label i
     * there.
     */
    public static ArrayList<String> getExpTypeKeys() {
        initExpType();
        ArrayList<String> keys = new ArrayList<>();
        for(Map.Entry<String, String> e : Exp_Type.entrySet()) {
            keys.add(e.getKey());
        }
        return keys;
    }

    /**
     * Clears first so that repeated calls rebuild the map rather than leave stale labels in it.
     */
    public static void initInterestType() {
        Interest_Type.clear();
        Interest_Type.put("ANIMAL", App.appContext.getString(R.string.TXT_MEMBER_INTEREST_Animal));
        Interest_Type.put("FLOWER", App.appContext.getString(R.string.TXT_MEMBER_INTEREST_Flower));
        Interest_Type.put("INSECTS", App.appContext.getString(R.string.TXT_MEMBER_INTEREST_Insects));
        Interest_Type.put("PLANTS", App.appContext.getString(R.string.TXT_MEMBER_INTEREST_Plants));
        Interest_Type.put("SCENERY", App.appContext.getString(R.string.TXT_MEMBER_INTEREST_Scenry));
        Interest_Type.put("CONSERVATION", App.appContext.getString(R.string.TXT_MEMBER_INTEREST_Conservation));
        Interest_Type.put("GEOLOGY", App.appContext.getString(R.string.TXT_MEMBER_INTEREST_Geology));
        Interest_Type.put("PHOTOGRAPHY", App.appContext.getString(R.string.TXT_MEMBER_INTEREST_Photography));
    }

    public static ArrayList<String> getInterestTypeValues() {
        initInterestType();
        ArrayList<String> values = new ArrayList<>();
        for(Map.Entry<String, String> e : Interest_Type.entrySet()) {
            values.add(e.getValue());
        }
        return values;
    }

    public static ArrayList<String> getInterestTypeKeys() {
        initInterestType();
        ArrayList<String> keys = new ArrayList<>();
        for(Map.Entry<String, String> e : Interest_Type.entrySet()) {
            keys.add(e.getKey());
        }
        return keys;
    }

    /**
     * The one in-memory session; null means nobody is signed in, and every server helper below
     * reads it through getUser or isUserValid.
     */
    static User user;

    /**
     * Passes false, so this path also calls TncManager.markPopupShown.
     */
    public static void setUser(User user, String email, String auth_key) {
        setUser(user, email, auth_key, false);
    }

    /**
     * Merges credentials from the previous user into the incoming object, then replaces the
     * session, saves it as JSON under "user", resets app data and reloads recent markers. An
     * exception during the merge is only printed, and the incoming user is still stored.
     */
    public static void setUser(User user, String email, String auth_key, boolean bSkipCheckTnCPopup) {
        try {
            // Only the cached re-login in loginFromCache passes true and skips this call.
            if (bSkipCheckTnCPopup == false) {
                TncManager.markPopupShown();
            }
            if (email != null) {
                user.password = email;
            }else{
                if (UserManager.user != null) {
                    user.password = UserManager.user.password;
                }
            }
            // A null auth_key keeps the fbtk of the user being replaced, so refreshes that pass
            // null do not lose the Facebook token used by loginFromCache.
            if (auth_key != null) {
                user.fbtk = auth_key;
            }else{
                if (UserManager.user != null) {
                    user.fbtk = UserManager.user.fbtk;
                }
            }
            // The old email is kept only when the old one is non-empty and the new object has
            // none; an empty string in the new object is not replaced.
            if (getUser() != null) {
                if (getUser().email != null && getUser().email.length() > 0) {
                    if (user.email == null) {
                        user.email = getUser().email;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Assigned outside the try so the session is replaced even when the merge above throws.
        UserManager.user = user;
        App.me.savePref("user", new Gson().toJson(UserManager.user));
        updateAppData();
        App.me.getRecentMarkersFromSharePreference();
    }

    public static User getUser() {
        return user;
    }

    /**
     * Clears the session before reading, so an empty saved value leaves it null; updateAppData
     * then runs either way and its bookmark fetch quits early when no user was restored.
     */
    public static void loadUser() {
        user = null;

        String user_in_json = App.me.getPref("user");
        // logout saves the empty value tested here, so after a logout this branch is skipped.
        if (!user_in_json.equals("")) {
            user = new Gson().fromJson(user_in_json, new TypeToken<User>() {
            }.getType());
        }
        updateAppData();
    }

    /**
     * The cache is replaced, not cleared, so bookmark flags set by setBookmark are lost until
     * getBookmarkList's reply fills the new map again.
     */
    public static void updateAppData(){
        App.me.objCache = new HashMap<>();
        getBookmarkList();
        getFeatureCategory();
    }

    /**
     * Counts as signed in only when the user object, its userId and its sessionId are all
     * non-null; no server check is made.
     */
    public static boolean isUserValid() {
        if (user == null || user.userId == null || user.sessionId == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns at once; when no one is signed in it shows the login dialog and returns false
     * without waiting for the choice. The handler argument is not used.
     */
    public static boolean isUserValidWithLoginPopup(Activity act, Handler handler) {
        if (UserManager.isUserValid() == true) {
            return true;
        }else{
            final Dialog dialog = new Dialog(act);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_login);
            View btnNoView = dialog.findViewById(R.id.btnNoView);
            View btnYes = dialog.findViewById(R.id.btnYesView);
            btnYes.setOnClickListener(view -> {
                dialog.dismiss();
                act.startActivity(new Intent(act, LoginActivity.class));
                act.overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
            });
            btnNoView.setOnClickListener(view -> dialog.dismiss());
            dialog.show();
        }
        return false;
    }

    /**
     * Clears memory and the saved JSON but leaves App.me.objCache as it is.
     */
    public static void logout() {
        user = null;
        App.me.savePref("user", "");
    }

    /**
     * Requires a current user, since getUser() is dereferenced directly. Only the listed profile
     * fields are copied; the session id, userId, email and tokens of the current object stay as
     * they are.
     */
    public static void updateProfile(User newUser) {
        getUser().name = newUser.name;
        getUser().avator = newUser.avator;
        getUser().totalDistance = newUser.totalDistance;
        getUser().totalCalories = newUser.totalCalories;
        getUser().totalActivities = newUser.totalActivities;
        getUser().totalHours = newUser.totalHours;
        getUser().aboutMe = newUser.aboutMe;
        getUser().interests = newUser.interests;
        getUser().expLevel = newUser.expLevel;
        getUser().hikeYears = newUser.hikeYears;
        getUser().firstName = newUser.firstName;
        getUser().lastName = newUser.lastName;
        // Sends the same object back through setUser so it is saved and app data refreshed; the
        // null arguments keep its own password and fbtk.
        setUser(getUser(), null, null);
    }

    /**
     * Does nothing when no one is signed in. A reply with a userId is applied through
     * updateProfile and announced as BROADCAST_MSG_PROFILE_UPDATED; a reply without one, and any
     * error, changes nothing.
     */
    public static void getProfile() {

        if (UserManager.isUserValid() == false) {
            return;
        }

        ServerTaskManager stm = new ServerTaskManager();
        HashMap<String, String> params = new HashMap<>();
        params = ServerLink.prepareParams(params);
        params.put("t", "getUserProfile");
        params.put("action", "r");
        params.put("mode", "o");
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<>(), new AppServerTaskListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String result) {
                // the listener's parsed response object
                String inner_json = new Gson().toJson(json.get("response"));
                User newUser = new Gson().fromJson(inner_json, new TypeToken<User>() {
                }.getType());

                // Gson yields null for an empty reply, so this check stops updateProfile from
                // running on no data.
                if (newUser != null) {
                    if (newUser.userId != null) {
                        updateProfile(newUser);
                        App.me.sendBroadcast(App.BROADCAST_ACTION_SERVER, App.BROADCAST_MSG_PROFILE_UPDATED);
                    }else{
                        // failed
                        Object response = newUser.response;
                    }
                }
            }

            @Override
            public void onError(String errMsg, String error_code, String trace_id) {
            }
        }, 1);
    }

    /**
     * The reply is read as a JSON object keyed by route id, and only the keys are used: keys "12"
     * and "40" become objCache entries "route_12" and "route_40", both with the value "1".
     */
    public static void getBookmarkList() {

        if (UserManager.isUserValid() == false) {
            return;
        }

        ServerTaskManager stm = new ServerTaskManager();
        HashMap<String, String> params = new HashMap<>();
        params = ServerLink.prepareParams(params);
        params.put("t", "getBookmarkedRoutes");
        params.put("action", "r");
        params.put("mode", "o");
        params.put("type", "Route");
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<>(), new AppServerTaskListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String json) {
                // Nothing is removed here, so entries set to "0" by setBookmark are overwritten
                // only for routes that appear in this reply.
                HashMap<String, ServerRoute> hash = new Gson().fromJson(json, new TypeToken<HashMap<String, ServerRoute>>() {
                }.getType());

                if (hash != null) {
                    ArrayList<String> keys = new ArrayList<>();
                    for (Map.Entry<String, ServerRoute> e : hash.entrySet()) {
                        keys.add(e.getKey());
                    }
                    for (int i = 0; i < keys.size(); i++) {
                        App.me.objCache.put("route_" + keys.get(i), "1");
                    }
                }
            }

            @Override
            public void onError(String errMsg, String error_code, String trace_id) {
            }
        }, 1);
    }

    /**
     * True only for an entry of exactly "1"; a missing entry or "0" gives false.
     */
    public static boolean isBookmark(String routeId) {
        if (App.me.objCache.get("route_" + routeId) == null) {
            return false;
        }
        return App.me.objCache.get("route_" + routeId).equals("1");
    }

    /**
     * Changes only the local cache; the next updateAppData replaces it with the server list.
     */
    public static void setBookmark(String routeId, boolean bIsBookmark) {
        App.me.objCache.put("route_" + routeId, (bIsBookmark ? "1" : "0"));
    }

    /**
     * Runs whether or not anyone is signed in, and its reply replaces App.me.routeTags wholesale.
     */
    public static void getFeatureCategory() {
        ServerTaskManager stm = new ServerTaskManager();
        HashMap<String, String> params = new HashMap<>();
        params = ServerLink.prepareParams(params);
        params.put("t", "getRouteTags");
        params.put("action", "r");
        params.put("mode", "o");
        Locale lang = App.me.getCurLang();
        // Language code sent as "l": English gives 1, Traditional or Simplified Chinese gives 2,
        // and any other locale, for example Japanese, also stays at 1.
        int nLang = 1;
        if (!lang.equals(Locale.ENGLISH)) {
            if (lang.equals(Locale.TRADITIONAL_CHINESE) || lang.equals(Locale.SIMPLIFIED_CHINESE)){
                nLang = 2;
            }
        }
        params.put("l", String.valueOf(nLang));
        // Drops any uid that prepareParams added, so this request does not carry the user id.
        params.remove("uid");
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<>()
                , new AppServerTaskListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String json) {

                // Cleared before parsing, so the list holds only this reply's tags.
                App.me.routeTags.clear();
                HashMap<String, RouteTag> hash = new Gson().fromJson(json, new TypeToken<HashMap<String, RouteTag>>() {}.getType());
                for(Map.Entry<String, RouteTag> value : hash.entrySet()) {
                    RouteTag tag = value.getValue();
                    tag.categoryName = tag.tagDesc;
                    // Records where the quoted description first appears in the raw reply text,
                    // which keeps the server's order available after the map parse; String.indexOf
                    // gives -1 when it is not found.
                    tag.server_result_pos = json.indexOf("\"" + tag.categoryName + "\"");
                    App.me.routeTags.add(tag);
                }

                Collections.sort(App.me.routeTags, RouteTag.newRouteTagComparator());
            }

            @Override
            public void onError(String errMsg, String error_code, String trace_id) {
            }
        }, 2);


    }

    /**
     * Sends message 0 to the handler on every way out (not signed in, no push registration id,
     * success, error), so a caller can wait for it to continue. The logout flag adds
     * "logout"="true" to the request.
     */
    public static void updateDevice(Handler handler, boolean logout) {

        // Local copy that shadows the static field; it is read for sid and uid only after the
        // validity check.
        User user = getUser();

        if (UserManager.isUserValid() == false) {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            return;
        }

        // Without a push registration id there is nothing to register, so the call ends without a
        // request.
        if (AppFirebaseMessagingService.getRegistrationId().isEmpty()) {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            return;
        }
        Common.e("updateDevice ");

        // Parameters are built by hand here rather than through prepareParams, with sid and uid
        // taken from the session.
        ServerTaskManager stm = new ServerTaskManager();
        HashMap<String, String> params = new HashMap<>();
        params.put("t", "updateDevice");
        params.put("action", "w");
        params.put("mode", "o");
        params.put("platform", "Android");
        params.put("os", android.os.Build.VERSION.RELEASE);
        params.put("sid", user.sessionId);
        params.put("uid", user.userId);
        params.put("rid", AppFirebaseMessagingService.getRegistrationId());
        params.put("appVersion", "3.5.3.2024081511");
        params.put("version", "3.0.1");

        params.put("did", android.provider.Settings.Secure.getString(App.me.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));

        if (logout) {
            params.put("logout", "true");
        }

        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String json) {
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                Common.e("updateDevice onSuccess" + json);
            }

            @Override
            public void onError(String errMsg, String error_code, String trace_id) {
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                Common.e("updateDevice onError" + errMsg);
            }
        }, 1);
    }

    /**
     * Revalidates the saved session with the server, using the Facebook token when present and
     * otherwise the saved email and password. On success the session is replaced without the terms
     * popup mark, the device is re-registered and the friend list refreshed; on a non-success
     * status a dialog offers retry or logout.
     */
    public static void loginFromCache(Activity act) {

        if (UserManager.isUserValid() == false) {
            return;
        }

        ServerTaskManager stm = new ServerTaskManager();
        HashMap<String, String> params = new HashMap<>();
        params = ServerLink.prepareParams(params);
        params.put("t", "loginValidate");
        params.put("action", "r");
        params.put("mode", "o");
        // A non-empty fbtk wins, and the email branch is then not checked at all.
        if (getUser().fbtk != null && getUser().fbtk.length() > 0) {
            params.put("fbtk", getUser().fbtk);
        }else{
            // An email that is empty or the literal text "null", or a missing password, stops the
            // call before any request.
            if (getUser().email == null || getUser().email.length() == 0 || getUser().email.equalsIgnoreCase("null") || getUser().password == null || getUser().password.length() == 0) {
                return;
            }
            params.put("email", getUser().email);
            params.put("password", getUser().password);
        }
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<>(), new AppServerTaskListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String json) {

                // A null status, such as a reply with no status field, is ignored with no dialog.
                User user = new Gson().fromJson(json, new TypeToken<User>() {
                }.getType());

                if (user != null) {
                    if (user.status == null) {
                        return;
                    }
                    // Passes true so this background re-login does not call
                    // TncManager.markPopupShown, and the null arguments keep the stored password
                    // and fbtk.
                    if (user.status.equalsIgnoreCase("SUCCESS")) {
                        UserManager.setUser(user, null, null, true);
                        UserManager.updateDevice(null, false);
                        UserRepo.getInstance().getFriends(new UserRepo.UserCallback<List<User>>() {
                            @Override
                            public void onSuccess(List<User> users) {
                                App.me.setFriends(users);
                            }

                            @Override
                            public void onError(String error) {
                                // No need to handle.
                            }
                        });
                    }else{
                        (new AlertDialog.Builder(act))
                                .setMessage(App.appContext.getString(R.string.TXT_MSG_Please_Relogin))
                                .setNegativeButton(App.appContext.getString(R.string.TXT_APP_Retry), (dialog, which) -> {
                                    // Retry calls this method again, which builds a new request
                                    // and can show this dialog again on another failure.
                                    dialog.dismiss();
                                    loginFromCache(act);
                                }).setPositiveButton(App.appContext.getString(R.string.TXT_SETTING_Logout), (dialog, which) -> {
                                    // Ends the Facebook session when a token is present and not
                                    // expired, logs out at app level, returns to HomeActivity with
                                    // FLAG_ACTIVITY_CLEAR_TOP, finishes the current activity, then
                                    // clears the saved user.
                                    dialog.dismiss();
                                    try {
                                        // log out of Facebook
                                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                        // An expired token needs no Facebook logout; any exception
                                        // from the SDK is only printed so the app logout still
                                        // goes ahead.
                                        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                                        if (isLoggedIn == true) {
                                            LoginManager.getInstance().logOut();
                                        }
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // App.me.logout runs before UserManager.logout, so at that
                                    // point the session stored here is still present.
                                    App.me.logout();
                                    Intent intent = new Intent(act, HomeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    act.startActivity(intent);
                                    act.finish();
                                    UserManager.logout();
                                }).setCancelable(false).show();
                    }
                }
            }

            @Override
            public void onError(String errMsg, String error_code, String trace_id) {
            }
        }, 1);
    }
}
