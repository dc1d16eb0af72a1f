/* Stand-in for the Facebook SDK's CallbackManager (sign-in service not rebuilt): holds a screen's login callback. */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * Made by each screen that offers the sign-in; LoginManager keeps the screen's login callback in
 * it. The stand-in sign-in answers at once, so no activity result ever belongs to it.
 */
public class CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    /**
     * Always false: the stand-in sign-in starts no activity, so no result is its own.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Used by LoginManager.registerCallback.
     */
    public void setLoginCallback(FacebookCallback<LoginResult> loginCallback) {
        this.loginCallback = loginCallback;
    }

    /**
     * Used by LoginManager to answer a login.
     */
    public FacebookCallback<LoginResult> getLoginCallback() {
        return loginCallback;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
