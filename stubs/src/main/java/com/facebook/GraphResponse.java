/* Stand-in for the Facebook SDK's GraphResponse (sign-in service not rebuilt): the answer to a profile request. */
package com.facebook;

/**
 * The answer to a {@link GraphRequest}; the profile itself is handed to the callback beside it.
 */
public class GraphResponse {

    GraphResponse() {
    }
}
