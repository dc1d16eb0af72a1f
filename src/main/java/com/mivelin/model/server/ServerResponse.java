/*
 * Generic server reply with a status and a message; the getters return an empty string in place of
 * null.
 */
package com.mivelin.model.server;

public class ServerResponse {
    public Object response;
    public String message;
    public String status;
    public static String SUCCESS = "SUCCESS";

    /**
     * Any response object is rendered with its own toString.
     */
    public String getResponse() {
        if (response != null)
            return response.toString();
        return "";
    }

    public String getMessage() {
        if (message != null)
            return message;

        return "";
    }
}
