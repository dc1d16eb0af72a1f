/*
 * A user profile whose statistics are kept as strings. Static helpers turn JSON text into users or
 * activity lists through Gson. Display getters parse those strings and fall back to "", "0" or
 * "0.0" on bad input. updateProfileByTrackingActivities fills the totals that getTotalHour,
 * getDistance and getPace later read. Equality and hashing use userId alone.
 */
package com.mivelin.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.server.ServerRecord;
import com.mivelin.model.server.ServerResponse;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class User extends ServerResponse implements Cloneable,Serializable {

    public String label;
    public String email;
    public String password;
    public String userId;
    public String id;
    public String name;
    public String role;
    public String firstName;
    public String lastName;
    public String totalActivities;
    public String totalDistance;
    public String totalRecords;
    public String totalEvents;
    public String totalMarkers;
    public String totalCalories;
    public String totalHours;
    public String duration;
    public String interests;
    public String hikeYears;
    public String sessionId;
    public String interest;
    public String expLevel;
    public String aboutMe;
    public String plannedActivities;
    public String avator;
    public String fbtk;

    public List<User.FriendRequests> friendRequests;

    /**
     * Gson returns null for empty input, and that is mapped to an immutable empty list.
     */
    public static List<User> getUsers(String contentString) {
        List<User> result = new Gson().fromJson(contentString, new TypeToken<List<User>>() {
        }.getType());
        return result == null ? Collections.emptyList() : result;
    }
    public static List<User> getSearchUsers(String contentString) {
        Map<?, ?> responseMap = new Gson().fromJson(contentString, Map.class);
        String response = new Gson().toJson(responseMap.values().toArray());
        List<User> result = new Gson().fromJson(response, new TypeToken<List<User>>() {
        }.getType());
        return result == null ? Collections.emptyList() : result;
    }
    /**
     * Each ServerRecord is converted by TrackingActivity.createRecordFromServerRecord. Null input
     * yields an empty, mutable list.
     */
    public static List<TrackingActivity> getUserActivities(String contentString) {
        List<ServerRecord> result = new Gson().fromJson(contentString, new TypeToken<ArrayList<ServerRecord>>() {
        }.getType());
        List<TrackingActivity> returnRecords = new ArrayList<>();
        if (result == null)
            return returnRecords;
        for(ServerRecord sr : result)
            returnRecords.add(TrackingActivity.createRecordFromServerRecord(sr));

        return returnRecords;
    }
    /**
     * Unwraps the "response" member. If it is absent, toJson writes "null" and the method returns
     * null.
     */
    public static User getUserProfile(String contentString) {
        Map<?, ?> responseMap = new Gson().fromJson(contentString, Map.class);
        String response = new Gson().toJson(responseMap.get("response"));
        return new Gson().fromJson(response, User.class);
    }

    /**
     * For example, userId "12345" gives 12, which is padded to "0012". A null or non-numeric id
     * gives "".
     */
    public String getUserIdPer1000(){
        try{
            return String.format("%04d", Integer.parseInt(userId) / 1000);
        }catch (Exception e){
            return "";
        }
    }
    /**
     * totalHours holds seconds. "5400" gives 1.5 hours, formatted as "1.5". Bad input gives "".
     */
    public String getTotalHour(){
        String hours = "";
        try{
            double hour = Integer.parseInt(totalHours) / 60.0 / 60.0;
            DecimalFormat df = new DecimalFormat("0.0");
            hours += df.format(hour);
        }catch (Exception e){}

        return hours;
    }
    /**
     * A null or unparseable distance gives "0.0".
     */
    public String getDistance(){
        if(totalDistance != null) {
            try {
                return "" +  App.me.formatDouble(Double.parseDouble(totalDistance));
            }catch (Exception e){}
            return "0.0";
        }
        return "0.0";
    }
    /**
     * Divides distance by the one-decimal hour string from getTotalHour. For example "12" over
     * "1.5" gives "8.0". A zero distance or zero hours gives "0". A parse failure, such as the ""
     * that getTotalHour returns on bad input, leaves "0.0".
     */
    public String getPace(){
        String pace = "0.0";
        try{
            if(Double.parseDouble(totalDistance) != 0 && Double.parseDouble(getTotalHour()) != 0)
                pace = new DecimalFormat("0.0").format(Double.parseDouble(totalDistance) / Double.parseDouble(getTotalHour()));
            else
                pace = "0";
        }catch (Exception e){}

        return pace;
    }

    /**
     * Falls back to label when name is null or empty.
     */
    public String getName(){
        if(!TextUtils.isEmpty(name))    return name;
        return label;
    }

    /**
     * A null avatar gives a fixed default image URL. A leading "." is stripped with no folder
     * rewrite. Any other path has "/Photos/" swapped for "/.screen/".
     */
    public String getAvator(){
        if(avator == null) return "https://www.hikerapp.example/images/avator/profile.png";
        if (avator.length() >0 && avator.substring(0,1).equalsIgnoreCase("."))
            return ServerLink.SERVER_ + avator.substring(1);
        else
            return  ServerLink.SERVER_  + avator.replace("/Photos/",  "/.screen/");
    }

    /**
     * A null or whitespace-only avatar counts as unavailable.
     */
    public boolean isAvatorAvailable(){
        if (avator == null || avator.trim().length() == 0)
                return false;
        if(getAvator().equalsIgnoreCase("https://www.hikerapp.example./images/avator/profile.png"))
                return false;
        return true;
    }

    /**
     * Splitting on commas, trimming and dropping blanks turns "a, b,,c" into [a, b, c].
     */
    public ArrayList<String> getInterest(){
        ArrayList<String> strList = new ArrayList<>();
        if(interests == null)
            return strList;
        String interes[] = interests.split(",");
        for (String z: interes) {
            if((z.replace(",","").trim().length()) >0)
                strList.add(z.replace(",","").trim());
        }
        return strList;
    }

    /**
     * Parts are not trimmed before lookup, unlike getInterest, so " b" misses a key "b". Unknown
     * keys are skipped, and the known labels are joined with ", ".
     */
    public String getInterestInDisplay(){
        if(interests == null)
            return "";
        String txt = "";
        String interes[] = interests.split(",");
        for (String z: interes) {
            if((z.replace(",","").length()) >0 && UserManager.Interest_Type.containsKey(z.replace(",",""))) {
                if (txt.length() == 0)
                    txt = UserManager.Interest_Type.get(z.replace(",", ""));
                else
                    txt += ", " + UserManager.Interest_Type.get(z.replace(",", ""));
            }
        }
        return txt;
    }
    /**
     * The list must be non-null. An empty list gives "0", formatDouble(0) and "0".
     */
    public void updateProfileByTrackingActivities(ArrayList<TrackingActivity> activies){
        totalActivities =  "" + activies.size();
        double distance = 0;
        // This local shadows the duration field, so the field is not updated here.
        double duration = 0;
        double calories = 0;
        for (TrackingActivity item: activies) {

                if (item.distance >0)
                    distance += item.distance;
                if (item.duration > 0)
                    duration += item.duration;
                // Calories use every item's distance, including non-positive ones that the
                // distance total skips.
                calories += item.distance * 80;
        }
        // Rounds the summed duration to a long, then does integer division by 1000. For example
        // 5400999 gives 5400, which getTotalHour reads as seconds.
        totalHours = "" + (Math.round(duration) / 1000);
        totalDistance = "" + App.me.formatDouble(distance);
        totalCalories = "" + Math.round(calories);
    }
    /**
     * The stored seconds are multiplied by 1000 before formatting. A non-numeric value throws
     * NumberFormatException, which is not caught.
     */
    public String getDuration(){
        if(duration == null)
            return null;
        return App.me.formatTrackingListDuration(Long.parseLong(duration) * 1000);
    }


    /**
     * The copy is shallow, so friendRequests is shared. If cloning is refused, this same instance
     * is returned instead of a copy.
     */
    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException ex) {
            System.out.println("Cloning not allowed.");
            return this;
        }

        return obj;
    }
    /**
     * Two users of the same class, both with a null userId, compare equal. hashCode keeps this
     * consistent by returning 0 for null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        return Objects.equals(userId, user.userId);
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }

    public static class FriendRequests{
        public String avator;
        public String userId;
        public String name;
        public String request;
    }
}
