/* Stand-in for the Facebook SDK's AccessToken (sign-in service not rebuilt): the token of a signed-in identity. */
package com.facebook;

/**
 * A sign-in token, the account it belongs to and when it expires. One token at a time is current.
 */
public class AccessToken {

    /** Tokens made by the stand-in sign-in last 60 days. */
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final long expires;

    /**
     * A token for the given account that expires LIFETIME_MS from now.
     */
    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
        this.expires = System.currentTimeMillis() + LIFETIME_MS;
    }

    /**
     * The token of the signed-in identity, or null when no one is signed in.
     */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Makes the token current; null signs out.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
