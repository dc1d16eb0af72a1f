package com.mivelin.redsobase.util.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the result of one ServerTaskManager task on the main thread. ServerTaskManager sets
 * manager and taskId when the task starts, then sends a Message whose data holds the body as
 * "RESPONSE" and the HTTP status as "CODE". A 2xx body of "timeout" or "connectionError" means no
 * answer arrived.
 */
public abstract class ServerTaskListener extends Handler {
    protected ServerTaskManager manager;
    protected int taskId;

    public ServerTaskListener() {
        super(Looper.getMainLooper());
    }

    public abstract void onStart();

    public abstract void onSuccess(String response);

    public abstract void onError(String response, String code, String message);

    /**
     * A 2xx answer goes to onSuccess, but only while the task is alive; a killed task's answer is
     * dropped. Failures report code "901" with the sentinel or the body as response and message.
     */
    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        String response = bundle.getString("RESPONSE");
        int code = Integer.parseInt(bundle.getString("CODE"));
        if (code >= 200 && code < 300 && !response.equals("timeout") && !response.equals("connectionError")) {
            if (manager.isTaskAlive(taskId)) {
                onSuccess(response);
            }
        } else {
            onError(response, "901", response);
        }
    }
}
