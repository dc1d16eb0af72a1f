/* Stand-in for the Facebook SDK's LoginManager (sign-in service not rebuilt): signs the local identity in at once. */
package com.facebook.login;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalIdentity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Signs {@link LocalIdentity} in without asking anyone: a login makes a new current token and
 * tells the asking screen's callback at once.
 */
public class LoginManager {

    private static LoginManager instance;

    /**
     * Screens' callback managers, oldest first. Weak, so a closed screen's manager can go.
     */
    private final ArrayList<WeakReference<CallbackManager>> managers = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callback is told of logins asked for by the screen that registered it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
        managers.add(new WeakReference<>(callbackManager));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(fragment);
    }

    /**
     * Clears the current token.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Makes a new token for the local identity, makes it current and tells the caller's callback.
     * The token is "<identity id>.<random>", so the backend replacement can tell whose it is.
     */
    private void logIn(Object caller) {
        String token = LocalIdentity.userId + "." + UUID.randomUUID().toString().replace("-", "");
        AccessToken accessToken = new AccessToken(token, LocalIdentity.userId);
        AccessToken.setCurrentAccessToken(accessToken);
        FacebookCallback<LoginResult> callback = callbackOf(caller);
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
    }

    /**
     * The newest callback written in the caller's class (screens register their own inner-class
     * callbacks), else the newest callback of all.
     */
    private FacebookCallback<LoginResult> callbackOf(Object caller) {
        FacebookCallback<LoginResult> newest = null;
        for (int i = managers.size() - 1; i >= 0; i--) {
            CallbackManager manager = managers.get(i).get();
            if (manager == null) {
                managers.remove(i);
                continue;
            }
            FacebookCallback<LoginResult> callback = manager.getLoginCallback();
            Class<?> owner = callback.getClass().getEnclosingClass();
            if (owner != null && owner.isInstance(caller)) {
                return callback;
            }
            if (newest == null) {
                newest = callback;
            }
        }
        return newest;
    }
}
