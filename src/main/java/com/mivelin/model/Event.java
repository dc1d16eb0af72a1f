/*
 * Represents a hiking event that is stored as an ORMLite row and parsed from server JSON, with
 * nearly every value kept as a string. The static parsers pull the events, users or markers array
 * out of a response envelope and return an empty list when that array is absent. Instance getters
 * turn the raw strings into display text through the date, duration, district and URL helpers.
 * Equality and hashing use only eventId, while compareTo puts the larger lastUpdate first.
 */
package com.mivelin.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.util.CollectionUtils;
import com.mivelin.util.Common;
import com.mivelin.util.DateTimeFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "event")
public class Event implements Serializable, Cloneable, Comparable<Event> {
    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField(index = true)
    public String eventId;
    @DatabaseField
    public String activityId;
    @DatabaseField
    public String ownerId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String name;
    @DatabaseField
    public String avator;
    @DatabaseField
    public String eventTime;
    @DatabaseField
    public String maxHikers;
    @DatabaseField
    public String vacancy;
    @DatabaseField
    public String participants;
    @DatabaseField
    public String memberStatus;
    @DatabaseField
    public String privacy;
    @DatabaseField
    public String notes;
    @DatabaseField
    public String isFeatured;
    @DatabaseField
    public String photo;
    @DatabaseField
    public String lastUpdate;
    @DatabaseField
    public String routeId;
    @DatabaseField
    public String markers;
    @DatabaseField
    public String routeDescription;
    @DatabaseField
    public String routeTitle;
    @DatabaseField
    public String routeDifficulty;
    @DatabaseField
    public String meetAt;
    @DatabaseField
    public String status;
    @DatabaseField
    public String dismissAt;
    @DatabaseField
    public String districts;
    @DatabaseField
    public String distance;
    @DatabaseField
    public String duration;
    @DatabaseField
    public String createTime;
    @DatabaseField
    public String oldEventJson;
    @DatabaseField(canBeNull = true)
    public String tags;

    /**
     * Splits districts on commas, drops repeats while keeping first-seen order, rejoins the rest
     * with commas and hands the result to Common.bindDistrict; for example, "A,B,A" becomes "A,B".
     * Any exception on this path gives an empty string.
     */
    public String getDistricts() {
        if (districts == null)
            return null;
        try {
            ArrayList<String> districtList = new ArrayList<>();
            String arry[] = districts.split(",");
            for (String str : arry) {
                if (!districtList.contains(str.replace(",", ""))) {
                    districtList.add(str.replace(",", ""));
                }
            }

            String s = "";
            for (String str : districtList) {
                if (s.equalsIgnoreCase("")) {
                    s = str;
                } else if (districtList.indexOf(str) == districtList.size() - 1) {
                    s = s + "," + str;
                } else {
                    s = s + "," + str;
                }
            }
            return Common.bindDistrict(s);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The four getters below each format eventTime with a fixed pattern through
     * DateTimeFormatUtils.
     */
    public String getDetailDateTime() {
        return DateTimeFormatUtils.format(eventTime, "dd/MM/yyyy, EEE - h:mm a");
    }

    public String getDateTime() {
        return DateTimeFormatUtils.format(eventTime, "EEE, MMM dd - h:mm a");
    }

    public String getDate() {
        return DateTimeFormatUtils.format(eventTime, "EEE, MMM dd");
    }

    public String getTime() {
        return DateTimeFormatUtils.format(eventTime, "h:mm a");
    }

    public String getPrivacy(Context context) {
        // Any value other than "public", in any case, is labelled friends-only. privacy must be
        // non-null.
        if (privacy.equalsIgnoreCase("public"))
            return context.getResources().getString(R.string.TXT_SETTING_Public);
        else
            return context.getResources().getString(R.string.TXT_EVENT_Friends_Only);
    }

    public String getDuration() {
        if (duration == null)
            return null;
        // The string is multiplied by 1000 before formatting, so "90" is passed as 90000. A
        // non-numeric value throws.
        return App.me.formatRouteListDuration(Long.parseLong(duration) * 1000);
    }

    public String getNotes() {
        // Null or empty notes show the localized not-available text.
        if (!TextUtils.isEmpty(notes))
            return notes;
        else
            return App.appContext.getString(R.string.TXT_APP_NA);
    }
    public String getThumbPhoto() {
        // Photos already on the static image host are returned unchanged. Other paths are joined
        // to ServerLink.SERVER_ with a leading dot dropped and /Photos/ switched to /.screen/, so
        // "./Photos/a.jpg" becomes SERVER_ + "/.screen/a.jpg". With no photo, a route image 100 dp
        // high for routeId is requested.
        if (photo != null && photo.length() > 0) {
            if (this.photo.contains("http://static.hikeapp.example/static/"))
                return photo;
            if (photo.length() > 0 && photo.substring(0, 1).equalsIgnoreCase("."))
                return ServerLink.SERVER_ + photo.substring(1).replace("/Photos/", "/.screen/");
            return ServerLink.SERVER_ + photo.replace("/Photos/", "/.screen/");
        } else
            return "http://static.hikeapp.example/static/?height=" + App.dpToPx(100) + "&type=Route&aid=" + routeId;
    }

    /**
     * These predicates compare raw server strings (isFull and isHost exactly, the rest ignoring
     * case) and need their fields to be non-null. isHost compares against the signed-in user from
     * UserManager.
     */
    public boolean isFriendsOnly() {
        return privacy.equalsIgnoreCase("friends");
    }

    public boolean isFull() {
        return vacancy.equals("0");
    }

    public boolean isHost() {
        return ownerId.equals(UserManager.getUser().userId);
    }

    public boolean isJoined() {
        return memberStatus.equalsIgnoreCase("accepted");
    }

    public boolean isInvited() {
        return memberStatus.equalsIgnoreCase("invited");
    }

    public boolean isKicked() {
        return memberStatus.equalsIgnoreCase("kicked");
    }

    public boolean isFinished() {
        return status.equalsIgnoreCase("finished");
    }

    public boolean isPlanned() {
        return status.equalsIgnoreCase("planned");
    }

    public static List<Event> getEvents(String jsonString) {
        // The response is read as a generic map, the events array is written back to JSON and then
        // bound to typed Event objects. A missing array gives an immutable empty list.
        Map<String, Object> eventMap = new Gson().fromJson(jsonString, Map.class);
        String eventsString = new Gson().toJson(eventMap.get("events"));
        List<Event> list = new Gson().fromJson(eventsString, new TypeToken<List<Event>>() {
        }.getType());
        if (list == null)
            list = Collections.emptyList();
        return list;
    }

    public static List<User> getEventUsers(String jsonString) {
        // Unpacks the envelope the same way as getEvents, using the users key.
        Map<String, Object> eventMap = new Gson().fromJson(jsonString, Map.class);
        String eventUsersString = new Gson().toJson(eventMap.get("users"));
        List<User> userList = new Gson().fromJson(eventUsersString, new TypeToken<List<User>>() {
        }.getType());
        if (userList == null)
            userList = Collections.emptyList();
        return userList;
    }

    public static List<User> getGoingUsers(List<User> users) {
        // Keeps users whose status is accepted in any case. getInvitedUsers below does the same
        // for invited.
        return (List<User>) CollectionUtils.filter(users, user -> user.status.equalsIgnoreCase("accepted"));
    }

    public static List<User> getInvitedUsers(List<User> users) {
        return (List<User>) CollectionUtils.filter(users, user -> user.status.equalsIgnoreCase("invited"));
    }

    public static List<EventMarker> getEventMarkers(String jsonString) {
        // Unpacks the envelope the same way as getEvents, using the markers key.
        Map<String, Object> eventMap = new Gson().fromJson(jsonString, Map.class);
        String eventsString = new Gson().toJson(eventMap.get("markers"));
        List<EventMarker> markers = new Gson().fromJson(eventsString, new TypeToken<List<EventMarker>>() {
        }.getType());
        if (markers == null)
            markers = Collections.emptyList();
        return markers;
    }

    @Override
    public Object clone() {
        Object o = null;
        try {
            // Makes a shallow field copy, so the clone shares its String values. It returns null
            // if cloning throws.
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        // Two events match when their eventId values match, with two nulls counting as equal. Rows
        // with different local ids but the same server id are therefore equal.
        return eventId != null ? eventId.equals(event.eventId) : event.eventId == null;
    }

    @Override
    public int hashCode() {
        return eventId != null ? eventId.hashCode() : 0;
    }

    @Override
    public int compareTo(final Event event) {
        // Compares the other event's lastUpdate with this one's, which reverses the order so
        // larger values sort first; for example, 200 sorts before 100. Both values must parse as
        // longs.
        return Long.valueOf(Long.parseLong(event.lastUpdate)).compareTo(Long.valueOf(lastUpdate));
    }
}
