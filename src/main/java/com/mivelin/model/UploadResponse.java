/*
 * Carries an upload reply: a status string plus missing photos, event and aid.
 */
package com.mivelin.model;

import java.util.List;

public class UploadResponse {

    public String status;
    public Response response;

    public static class Response {
        public List<?> missingPhotos;
        public String event;
        public String aid;
    }
}
