/*
 * Holds one update posted on an incident ticket, with its remark, status, poster details and a
 * comma-separated photo list. Its helpers turn the epoch-second createTime into a day/month/year
 * label. They also turn the photo paths into server thumbnail URLs, which can be paged by offset
 * and limit, and build the poster's avatar URL.
 */
package com.mivelin.model;

import com.mivelin.app.ServerLink;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class IncidentUpdate implements Serializable {
    public String createTime;
    public String lastUpdate;
    public String ticket;
    public String ownerId;
    public String name;
    public String avator;
    public String trackId;
    public String remark;
    public String photoList;
    public String status;
    public int isAdmin;

    /**
     * Returns createTime unscaled, or 0 when it is null or empty. A non-numeric value throws.
     */
    public long getCreateTimeLong() {
        if (createTime != null && createTime.length() > 0) {
            return Long.parseLong(this.createTime);
        } else {
            return 0;
        }
    }

    public String getUpdateTime() {
        Calendar cal = Calendar.getInstance();
        // createTime holds seconds and must be numeric. The label uses the device's default time
        // zone, and the d/M/yyyy pattern drops leading zeros.
        cal.setTimeInMillis(Long.parseLong(createTime) * 1000);

        SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy");
        return sdf.format(new Date(cal.getTimeInMillis()));
    }

    public ArrayList<String> getPhotoList() {
        ArrayList<String> list = new ArrayList<>();
        if (this.photoList != null) {
            // Uses the same split as IncidentPointServer: empty pieces are skipped, and null gives
            // an empty list.
            String arry[] = this.photoList.split(",");
            for (String str : arry) {
                if (str != null && str.replace(",", "").length() > 0)
                    list.add(str.replace(",", ""));
            }
        }
        return list;
    }

    public ArrayList<String> getIncidentImageServerUrlList() {
        ArrayList<String> incidentImageServerUrlList = new ArrayList<>();
        ArrayList<String> urlList = getPhotoList();

        for (String url : urlList) {

            // A leading dot is dropped before joining to SERVER_, so "./Photos/x.jpg" and
            // "/Photos/x.jpg" give the same URL. Empty pieces never reach here because
            // getPhotoList skips them.
            if (url.length() > 0 && url.substring(0, 1).equalsIgnoreCase(".")) {
                incidentImageServerUrlList.add(ServerLink.SERVER_ + url.substring(1));
            } else {
                incidentImageServerUrlList.add(ServerLink.SERVER_ + url);
            }
        }

        // A second pass swaps /Photos/ for /.thumbs/, so every URL points at the thumbnail copy.
        for (int i = 0; i < incidentImageServerUrlList.size(); ++i) {
            String regularUrl = incidentImageServerUrlList.get(i);
            String thumbUrl = regularUrl.replace("/Photos/", "/.thumbs/");
            incidentImageServerUrlList.set(i, thumbUrl);
        }
        return incidentImageServerUrlList;
    }

    public ArrayList<String> getIncidentImageServerUrlListByOffset(int limit, int offset) {
        ArrayList<String> incidentImageServerUrlListByOffset = new ArrayList<>();
        ArrayList<String> incidentImageServerUrlList = getIncidentImageServerUrlList();

        // Takes at most limit URLs starting at offset and skips indexes past the end. With six
        // URLs, limit 3 and offset 4 return items 4 and 5. A limit of zero or less returns an
        // empty list.
        for (int i = offset; i < limit + offset; ++i) {
            if (incidentImageServerUrlList.size() > i) {
                incidentImageServerUrlListByOffset.add(incidentImageServerUrlList.get(i));
            }
        }

        return incidentImageServerUrlListByOffset;
    }

    public String getAvator() {
        // A dot-prefixed avatar loses the dot but keeps its path. Other avatars have /Photos/
        // switched to /.screen/. A null avatar gives SERVER_ alone.
        if (avator != null) {
            if (avator.length() > 0) {
                if (avator.substring(0, 1).equalsIgnoreCase(".")) {
                    return ServerLink.SERVER_ + avator.substring(1);
                }
            }

            return ServerLink.SERVER_ + avator.replace("/Photos/", "/.screen/");
        }
        return ServerLink.SERVER_;
    }
}
