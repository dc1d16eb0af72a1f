/*
 * Holds a route summary that Gson parses from JSON, matching the snake_case keys to these fields;
 * from builds one from a JSON string.
 */
package com.mivelin.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RouteSummary implements Serializable {

    @SerializedName("start_point")
    public String startPoint;

    @SerializedName("end_point")
    public String endPoint;

    @SerializedName("total_distance")
    public int totalDistance;

    @SerializedName("total_time")
    public int totalTime;


    public static RouteSummary from(String json ) {
        return new Gson().fromJson(json, RouteSummary.class);
    }
}
