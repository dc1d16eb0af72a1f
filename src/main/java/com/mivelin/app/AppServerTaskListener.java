/*
 * Turns the result message of a network task into onSuccess or onError calls on the subclass.
 * handleMessage reads the RESPONSE and CODE strings from the message bundle. Codes outside 2xx and
 * the timeout or connectionError markers count as failures. Any other 2xx reply is parsed with
 * Gson into the json map, a status other than SUCCESS is reported as error 900, and then onSuccess
 * gets the raw text. Results reach the subclass only while the manager still reports this task as
 * alive.
 */
package com.mivelin.app;

import android.os.Bundle;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.model.server.ServerResponse;
import com.mivelin.redsobase.util.Common;
import com.mivelin.redsobase.util.network.ServerTaskListener;

import java.util.HashMap;
import java.util.Map;

public abstract class AppServerTaskListener extends ServerTaskListener {
    /**
     * The parsed reply body as a raw map, set before onSuccess runs so a subclass can read it
     * there; meta is not assigned in this class.
     */
    protected Map json;
    protected Map meta;

    @Override
    public void handleMessage(Message msg) {
        try {
            Bundle bundle = msg.getData();
            String aResult = bundle.getString("RESPONSE");
            // A missing or non-numeric CODE throws here, and the outer catch turns that into error
            // 900.
            int aCode = Integer.parseInt(bundle.getString("CODE"));

            if (aCode >= 200 && aCode < 300) {
                // A 2xx code can still come with a transport marker instead of a body, and both
                // markers map to error 901.
                if (aResult.equals("timeout")) {
                    onError(aResult, "901", App.appContext.getString(R.string.TXT_APP_Connect_Fail));
                } else if (aResult.equals("connectionError")) {
                    onError(aResult, "901", App.appContext.getString(R.string.TXT_APP_Connect_Fail));
                } else {
                    // Once the task is no longer alive, neither callback is called for this reply.
                    if (manager.isTaskAlive(taskId)) {
                        try {
                            json = new Gson().fromJson(aResult, HashMap.class);

                            //check if got error code
                            ServerResponse serverResponse = new Gson().fromJson(aResult, new TypeToken<ServerResponse>() {
                            }.getType());
                            // A null status skips the check; any status other than SUCCESS (case
                            // ignored) reports error 900 with the server's message, or with the
                            // generic text when there is none.
                            if (serverResponse.status != null) {
                                if (!serverResponse.status.equalsIgnoreCase("SUCCESS")) {
                                    if (serverResponse.message != null) {
                                        onError("", "900", serverResponse.message);
                                    } else {
                                        onError("", "900", App.appContext.getString(R.string.TXT_APP_Connect_Fail));
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }

                        // Runs whether or not parsing worked and whether or not onError was just
                        // called, so one reply can produce onError followed by onSuccess.
                        Common.d("result: " + aResult);
                        onSuccess(aResult);
                    }
                }
            } else {
                // Any code outside 200–299, for example 404 or 500, reports error 901.
                onError("", "901", App.appContext.getString(R.string.TXT_APP_Connect_Fail));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This also catches a null RESPONSE, because aResult.equals then throws
            // NullPointerException.
            if (manager.isTaskAlive(taskId)) {
                String errorMessage = e.toString();
                Common.d("Network Fail: " + errorMessage);
                onError("", "900", App.appContext.getString(R.string.TXT_APP_Connect_Fail));
            }
        }
    }
}
