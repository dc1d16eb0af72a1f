/*
 * Describes one server request by link, parameters, headers and type, and tracks its progress as a
 * status code: 0 started, 1 finished, 2 failed.
 */
package com.mivelin.model.server;

import java.util.HashMap;

public class ServerTask {
    public String serverLink;
    public HashMap<String, String> params = new HashMap<String, String>();
    public HashMap<String, String> headerParams = new HashMap<String, String>();
    public int type;

    int status;
    int retry;

    public int getStatus() {
        return status;
    }

    public void setFinished() {
        status = 1;
    }

    public void setStarted() {
        status = 0;
    }

    public void setFailed() {
        status = 2;
    }

    public void addRetry() {
        // The fourth call raises retry to 4 and marks the task failed.
        retry++;
        if (retry > 3)
            setFailed();
    }

    public int getRetry() {
        return retry;
    }
}
