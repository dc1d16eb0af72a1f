/* Stand-in for the Facebook SDK's GraphRequest (sign-in service not rebuilt): answers profile requests from the local identity. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * A request for the signed-in identity's profile ("me"), answered from {@link LocalIdentity}.
 */
public class GraphRequest {

    /**
     * Receives the profile, or null when the request had no token.
     */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /**
     * A request for the profile of the token's account.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * "fields" is a comma list of the profile fields to return (id, name, email); without it the
     * profile has id and name.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread, after the caller's current work.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject object = accessToken == null ? null : profile();
            callback.onCompleted(object, new GraphResponse());
        });
    }

    private JSONObject profile() {
        String fields = parameters.getString("fields", "id,name");
        List<String> wanted = Arrays.asList(fields.replace(" ", "").split(","));
        JSONObject object = new JSONObject();
        try {
            if (wanted.contains("id")) object.put("id", accessToken.getUserId());
            if (wanted.contains("name")) object.put("name", LocalIdentity.name);
            if (wanted.contains("email")) object.put("email", LocalIdentity.email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
