/*
 * Holds an incident point as the server sends it, with every value a string. It has helpers that
 * split the comma-separated photo list and bucket the owner id by thousands.
 */
package com.mivelin.model;

import java.util.ArrayList;

public class IncidentPointServer {

    public String id;
    public String ownerId;
    public String lastUpdate;
    public String ticket;
    public String latitude;
    public String longitude;
    public String altitude;
    public String trackingCount;
    public String trackStatus;
    public String delegateAvator;
    public String delegateName;
    public String incidentTime;
    public String typeName;
    public String typeIcon;
    public String incidentTypeId;
    public String description;
    public String bearing;
    public String photo;
    public String status;
    public String trailId;
    public String trailName;
    public String photoList;

    public ArrayList<String> getPhotoList() {
        ArrayList<String> list = new ArrayList<>();
        if (this.photoList != null) {
            // Splits on commas and skips empty pieces, so "a,,b" yields [a, b]. A null photoList
            // yields an empty list.
            String arry[] = this.photoList.split(",");
            for (String str : arry) {
                if (str != null && str.replace(",", "").length() > 0)
                    list.add(str.replace(",", ""));
            }
        }
        return list;
    }

    public String getUserIdPer1000() {
        try {
            // Integer division groups owners by thousands and pads the result to four digits, so
            // ownerId "12345" gives "0012". A null or non-numeric id gives an empty string.
            return String.format("%04d", Integer.parseInt(ownerId) / 1000);
        } catch (Exception e) {
            return "";
        }
    }
}
