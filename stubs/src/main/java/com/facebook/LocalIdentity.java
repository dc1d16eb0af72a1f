/* Stand-in settings for the Facebook SDK (not served here; the sign-in service is not rebuilt): the local identity that signs in. */
package com.facebook;

/**
 * The identity that the stand-in sign-in logs in at once. Tests may set these before a login.
 */
public class LocalIdentity {

    /** Account id of the identity, given with each access token and as "id" of the profile. */
    public static String userId = System.getProperty("facebook.local.userId", "1000000000000001");

    /** Profile "name". */
    public static String name = System.getProperty("facebook.local.name", "Local Hiker");

    /** Profile "email". */
    public static String email = System.getProperty("facebook.local.email", "hiker@localhost");
}
