/*
 * Holds a queued photo row (local image URI, type, retry count) for ORMLite and packs the
 * unpersisted nextRetryTimeStamp into the extraJson column. Call prepareToSave before writing a
 * row and processFromDatabase after reading one, or the timestamp is lost.
 */
package com.mivelin.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;

import java.util.HashMap;

public class DBPhoto {
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    public String localImageUri;

    @DatabaseField
    public String type;

    @DatabaseField
    public Integer retry = 0;

    @DatabaseField
    public String extraJson;
    public long nextRetryTimeStamp;

    public void processFromDatabase() {
        Gson gson = new Gson();
        // Expects extraJson to be a JSON object with a nextRetryTimeStamp key. Gson reads that
        // number into the Object map as a Double, so it is written back to JSON and parsed again
        // as a Long.
        HashMap<String, Object> map = gson.fromJson(extraJson, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        String json = gson.toJson(map.get("nextRetryTimeStamp"));
        nextRetryTimeStamp = gson.fromJson(json, new TypeToken<Long>() {
        }.getType());
    }

    public void prepareToSave() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("nextRetryTimeStamp", nextRetryTimeStamp);
        Gson gson = new Gson();
        extraJson = gson.toJson(map);
    }
}
