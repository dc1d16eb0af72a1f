/* Stand-in for the Facebook SDK's FacebookException (sign-in service not rebuilt): a failed sign-in. */
package com.facebook;

/**
 * Why a sign-in failed.
 */
public class FacebookException extends RuntimeException {
}
