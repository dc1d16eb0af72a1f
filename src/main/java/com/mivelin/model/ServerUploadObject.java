package com.mivelin.model;

import com.j256.ormlite.field.DatabaseField;

public class ServerUploadObject {
    //used for retry mechanism if failed to upload

    @DatabaseField
    public Integer retry = 0;

    /**
     * Not a database column; Route persists it through extraJson.
     */
    public long nextRetryTimeStamp = 0;

}
