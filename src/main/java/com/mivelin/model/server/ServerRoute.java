/*
 * Carries one route as the server sends it, with duration left untyped. covertDistance pulls a
 * number out of the distance text.
 */
package com.mivelin.model.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerRoute {
    public String ownerId;
    public String activityId;
    public String status;
    public String name;
    public String startTime;
    public String privacy;
    public String startDistrict;
    public String avator;
    public String description;
    public String calories;
    public String pace;
    public String isEditorChoice;
    public String title;
    public String difficulty;
    public String tags;
    public String photo;
    public String distance;
    public String tagName;
    public String markers;
    public Object duration;
    public String endTime;
    public String lastUpdate;
    public String districts;
    public String elapsed;

    public Double covertDistance() {
        // Takes the first digits-dot-digits match, so "3.75km" gives 3.75. A distance without a
        // dot gives 0.0. A lone "." throws NumberFormatException, and a null distance also throws.
        Pattern pattern = Pattern.compile("[0-9]*\\.[0-9]*");
        Matcher matcher = pattern.matcher(this.distance);
        if(matcher.find())
            return Double.parseDouble(matcher.group(0));
        else
            return 0.0;
    }


}
