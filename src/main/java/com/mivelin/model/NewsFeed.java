/*
 * Models one item of the social feed or notification list, filled by Gson from the server's JSON
 * and serializable so it can be passed as a whole. getNewsFeeds is the entry point: it pulls the
 * "feed" value out of a response body and maps each element onto these public fields by name. The
 * other methods turn raw string fields into display values such as avatar URLs, formatted dates,
 * distance and duration text, difficulty icons and deduplicated district names, and classify the
 * item by notificationType.
 */
package com.mivelin.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.util.Common;
import com.mivelin.util.DateTimeFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NewsFeed implements Serializable {

    public String UID;
    public String MID;
    public String time;
    public String message;
    public String markers;

    public String content;
    public String createTime;
    public String title;
    public String picture;
    public String name;

    public String recordCreateTime;
    public String recordStartTime;
    public String senderId;
    public String status;
    public String notificationId;
    public String notificationType;
    public String avator;
    public String duration; // seconds
    public String distance; // km
    public String difficulty;
    public String districts;
    public ArrayList<User> eventMembers;
    public String eventTitle;
    public String eventCreateTime;
    public String eventMeetAt;
    public String eventDismissAt;
    public String eventPhoto;
    public String eventMaxHikers;
    public String eventOwnerId;
    public String referenceId;

    public String actionType;
    public String actionLink;
    public String actionLabel;


    /**
     * Parses the body generically, re-serializes only the "feed" value and parses that into typed
     * objects, so keys outside "feed" are ignored. Returns null when the body parses to nothing or
     * lacks a "feed" key, and an empty list when "feed" is JSON null.
     */
    public static List<NewsFeed> getNewsFeeds(String bodyMobi) {
        Map<String, Object> jsonParserMap = new Gson().fromJson(bodyMobi, Map.class);
        if (jsonParserMap != null
                && jsonParserMap.containsKey("feed")) {
            String feedJsonString = new Gson().toJson(jsonParserMap.get("feed"));
            List<NewsFeed> feeds = new Gson().fromJson(feedJsonString, new TypeToken<List<NewsFeed>>() {
            }.getType());
            return feeds == null ? Collections.emptyList() : feeds;
        }
        return null;
    }


    /**
     * Builds an absolute avatar URL on ServerLink.SERVER_. For example "./img/a.png" becomes
     * SERVER_ + "/img/a.png", while "/Photos/a.png" becomes SERVER_ + "/.screen/a.png". A null
     * avatar falls back to a fixed default image address.
     */
    public String getAvator() {
        if (avator == null) {
            return "https://www.hiking-app.example/images/avator/profile.png";
        }
        String serverAddress = ServerLink.SERVER_;
        // a leading "." marks a path relative to the server root
        if (avator.length() > 0 && avator.substring(0, 1).equalsIgnoreCase(".")) {
            serverAddress += avator.substring(1);
        } else {
            serverAddress += avator.replace("/Photos/", "/.screen/");
        }
        return serverAddress;
    }


    /**
     * Each is*Type check compares notificationType case-insensitively, so notificationType must be
     * non-null before any of them is called, or a NullPointerException is thrown.
     */
    public boolean isFeedType() {
        return notificationType.equalsIgnoreCase("feed");
    }

    public boolean isSentRequestType() {
        return notificationType.equalsIgnoreCase("friend");
    }

    public boolean isEventInviteType() {
        return notificationType.equalsIgnoreCase("EVENTINVITE");
    }

    public boolean isEventUpdateType() {
        return notificationType.equalsIgnoreCase("EVENTUPDATE");
    }

    public boolean isFeatureRouteType() {
        return notificationType.equalsIgnoreCase("FEATUREDROUTE");
    }

    public boolean isFeatureAcitvityType() {
        return notificationType.equalsIgnoreCase("FEATUREDACTIVITY");
    }

    /**
     * Treats the literal text "null" the same as a null or empty link.
     */
    public boolean hasActionLink() {
        if (TextUtils.isEmpty(actionLink) || "null".equals(actionLink)) {
            return false;
        }
        return true;
    }

    public boolean isAcceptRequestType() {
        return notificationType.equalsIgnoreCase("accept");
    }

    public String getCreateTime() {
        return DateTimeFormatUtils.format(recordCreateTime, "dd/MM/yyyy, EEE - h:mm a");
    }

    public String getStartTime() {
        return DateTimeFormatUtils.format(recordStartTime, "dd/MM/yyyy, EEE - h:mm a");
    }

    /**
     * Returns the field itself, which is null when the JSON had no eventMembers;
     * getNumOfGoingMembers maps that case to 0.
     */
    public List<User> getGoingMembers() {
        return eventMembers;
    }

    public int getNumOfGoingMembers() {
        return eventMembers == null ? 0 : eventMembers.size();
    }

    /**
     * Returns picture rather than eventPhoto.
     */
    public String getEventThumbPhoto() {
        return picture;
    }


    /**
     * Splits on commas, drops repeats while keeping first-seen order, rejoins with commas and
     * passes the result to Common.bindDistrict; for example "A,B,A" is reduced to "A,B". A null
     * field returns null, and any exception along the way returns an empty string.
     */
    public String getDistricts() {
        if (districts == null) {
            return null;
        }
        try {
            List<String> districtList = new ArrayList<>();
            for (String district : districts.split(",")) {
                if (districtList.contains(district.replace(",", ""))) {
                    continue;
                }
                districtList.add(district.replace(",", ""));
            }

            String temp = "";
            for (String s : districtList) {
                if (temp.equalsIgnoreCase("")) {
                    temp = s;
                } else {
                    if (districtList.indexOf(s) == districtList.size() - 1) {
                        temp += "," + s;
                    } else {
                        temp += "," + s;
                    }
                }
            }
            return Common.bindDistrict(temp);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps difficulty "1" to "5" onto the matching level icon; null or any other value falls back
     * to the level 1 icon.
     */
    public int getDifficultyDrawable() {
        if (difficulty == null) {
            return R.drawable.as_ic_browse_top_trail_difficulties_info_1;
        } else {
            if (difficulty.equalsIgnoreCase("1")) {
                return R.drawable.as_ic_browse_top_trail_difficulties_info_1;
            } else if (difficulty.equalsIgnoreCase("2")) {
                return R.drawable.as_ic_browse_top_trail_difficulties_info_2;
            } else if (difficulty.equalsIgnoreCase("3")) {
                return R.drawable.as_ic_browse_top_trail_difficulties_info_3;
            } else if (difficulty.equalsIgnoreCase("4")) {
                return R.drawable.as_ic_browse_top_trail_difficulties_info_4;
            } else if (difficulty.equalsIgnoreCase("5")) {
                return R.drawable.as_ic_browse_top_trail_difficulties_info_5;
            } else {
                return R.drawable.as_ic_browse_top_trail_difficulties_info_1;
            }
        }
    }

    /**
     * For example "3.5" yields App.me.formatDouble(3.5) followed by "km". Null or empty gives
     * "0km", while non-numeric text throws NumberFormatException.
     */
    public String getDistance() {
        if (!TextUtils.isEmpty(distance)) {
            String formattedDouble = App.me.formatDouble(Double.parseDouble(distance));
            return formattedDouble + "km";
        }
        return "0km";
    }

    /**
     * Converts the seconds in duration to milliseconds before formatting, so "90" is passed on as
     * 90000. A null or non-numeric duration throws NumberFormatException.
     */
    public String getDuration() {
        long time = Long.parseLong(duration) * 1000L;
        return App.me.formatRouteListDuration(time);
    }
}
