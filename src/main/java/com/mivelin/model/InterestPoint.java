/*
 * Describes a map point of interest by extending LocationPoint with category, icon, description
 * and image fields, plus upload retry state. Three getters build server URLs from
 * interestImageServerUrl: a screen-size image, a thumbnail and the full image. A leading dot in
 * the stored path is dropped before SERVER_ is prepended. A factory copies a marker TrackPoint
 * into a new point with its own generated clientId.
 */
package com.mivelin.model;

import com.mivelin.app.ServerLink;

import java.io.Serializable;
import java.util.UUID;

public class InterestPoint extends LocationPoint implements Cloneable, Serializable {

    public String clientId;
    public String interestCategoryType;
    public String interestIconType;
    public String interestIconPath;
    public String interestImageServerThumbUrl;
    public String interestImageServerUrl;
    public String interestImageLocalUri;
    public String interestrDesc;
    /**
     * The Boolean stays null until it is set, unlike the primitive uploaded flag.
     */
    public Boolean needFacebookUpload;
    public Integer retry = 0;
    public long nextRetryTimeStamp = 0;
    public boolean uploaded = false;

    /**
     * Only this constructor assigns a random UUID to clientId. The two below leave it null.
     */
    public InterestPoint() {
        clientId = String.valueOf(UUID.randomUUID());
    }

    public InterestPoint(String interestIconType, String interestIconPath) {
        this.interestIconPath = interestIconPath;
        this.interestIconType = interestIconType;
    }

    public InterestPoint(String interestCategoryType, String interestIconType, String interestIconPath) {
        this.interestCategoryType = interestCategoryType;
        this.interestIconType = interestIconType;
        this.interestIconPath = interestIconPath;
    }

    public String getScreenImage() {

        // The leading dot is dropped and /Photos/ becomes /.screen/, so "./Photos/p.jpg" gives
        // SERVER_ + "/.screen/p.jpg". An empty URL gives SERVER_ alone, and null gives an empty
        // string.
        if (interestImageServerUrl != null) {
            if (interestImageServerUrl.length() > 0) {
                if (interestImageServerUrl.substring(0, 1).equalsIgnoreCase(".")) {
                    return ServerLink.SERVER_ + interestImageServerUrl.substring(1).replace("/Photos/", "/.screen/");
                } else {
                    return ServerLink.SERVER_ + interestImageServerUrl.replace("/Photos/", "/.screen/");
                }
            } else {
                return ServerLink.SERVER_ + interestImageServerUrl.replace("/Photos/", "/.screen/");
            }
        }
        return "";
    }

    public String getThumbImage() {

        // Follows the same rules as getScreenImage but uses the /.thumbs/ directory.
        if (interestImageServerUrl != null) {
            if (interestImageServerUrl.length() > 0) {
                if (interestImageServerUrl.substring(0, 1).equalsIgnoreCase(".")) {
                    return ServerLink.SERVER_ + interestImageServerUrl.substring(1).replace("/Photos/", "/.thumbs/");
                } else {
                    return ServerLink.SERVER_ + interestImageServerUrl.replace("/Photos/", "/.thumbs/");
                }
            } else {
                return ServerLink.SERVER_ + interestImageServerUrl.replace("/Photos/", "/.thumbs/");
            }
        }
        return "";
    }

    public String getImage() {
        // For the full image only the leading dot is removed, and the path is kept as stored.
        if (interestImageServerUrl != null) {
            if (interestImageServerUrl.length() > 0) {
                if (interestImageServerUrl.substring(0, 1).equalsIgnoreCase(".")) {
                    return ServerLink.SERVER_ + interestImageServerUrl.substring(1);
                } else {
                    return ServerLink.SERVER_ + interestImageServerUrl;
                }
            } else {
                return ServerLink.SERVER_ + interestImageServerUrl;
            }
        }
        return "";
    }

    public static InterestPoint createInterestPointFromTrackPointMarker(TrackPoint trackPoint) {
        // The no-argument constructor gives the copy a fresh clientId. The marker's name,
        // position, category, server and local image and icon type are copied. Icon path and
        // description are not.
        InterestPoint interestPoint = new InterestPoint();
        interestPoint.name = trackPoint.name;
        interestPoint.latitude = trackPoint.latitude;
        interestPoint.longitude = trackPoint.longitude;
        interestPoint.interestCategoryType = trackPoint.markerCategoryType;
        interestPoint.interestImageServerUrl = trackPoint.markerImageServerUrl;
        interestPoint.interestIconType = trackPoint.markerIconType;
        interestPoint.interestImageLocalUri = trackPoint.markerImageLocalUri;
        return interestPoint;
    }

    @Override
    public Object clone() {
        // Delegates the copy to LocationPoint's clone.
        return super.clone();
    }
}
