/*
 * Queues a photo for a Facebook album as an ORMLite row, tracking its status, caption, retry count
 * and owning activity.
 */
package com.mivelin.model;

import com.j256.ormlite.field.DatabaseField;

public class FacebookPhotos {
    public static String MODE_ACTIVE = "ACTIVE";
    public static String MODE_UPLOADED = "UPLOADED";

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String status;
    @DatabaseField
    public String albumName;
    @DatabaseField
    public String caption;
    @DatabaseField
    public String serverUri;
    @DatabaseField
    public String albumId;
    @DatabaseField
    public Integer retry;
    @DatabaseField
    public String activityServerKey;

    public FacebookPhotos(){
        // New rows start as ACTIVE. MODE_UPLOADED is the other status value.
        this.status = MODE_ACTIVE;
    }
}
