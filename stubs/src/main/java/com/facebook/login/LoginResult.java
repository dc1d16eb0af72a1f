/* Stand-in for the Facebook SDK's LoginResult (sign-in service not rebuilt): a successful sign-in. */
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * What a successful sign-in gives: the new token.
 */
public class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
