/*
 * Carries one activity record as the server sends it, with most values kept as strings.
 * covertDistance pulls a number out of the distance text.
 */
package com.mivelin.model.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerRecord {
    public String distance;
    public Long duration;
    public String avator;
    public String calories;
    public String activityId;
    public String districts;
    public String privacy;
    public String startTime;
    public String participants;
    public String description;
    public String endTime;
    public String pace;
    public String name;
    public String isEditorChoice;
    public String status;
    public String markers;
    public String difficulty;
    public String lastUpdate;
    public String startDistrict;
    public String tags;
    public String ownerId;
    public String photo;
    public String eventId;
    public String title;
    public String elapsed;

    public Double covertDistance() {
        // Matches digits, a dot, then digits, and parses the first match. "12.5 km" gives 12.5.
        // "12 km" has no dot, so it gives 0.0. A bare "." matches and throws
        // NumberFormatException, and a null distance throws as well.
        Pattern pattern = Pattern.compile("[0-9]*\\.[0-9]*");
        Matcher matcher = pattern.matcher(this.distance);
        if(matcher.find())
            return Double.parseDouble(matcher.group(0));
        else
            return 0.0;
    }
}
