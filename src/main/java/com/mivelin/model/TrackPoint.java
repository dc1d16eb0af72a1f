/*
 * A location point that can also carry marker data (icon, description, category, local and server
 * image paths) and upload bookkeeping (owner, retry count, next retry time, uploaded flag,
 * Facebook flag). Marker data is filled from another TrackPoint or from an IncidentPoint. The
 * image getters build full URLs from the stored server path by prefixing ServerLink.SERVER_,
 * dropping a leading "." and swapping a folder segment for a screen-size or thumbnail variant.
 */
package com.mivelin.model;

import android.text.TextUtils;

import com.mivelin.app.ServerLink;
import com.mivelin.model.server.IncidentPoint;

import java.io.Serializable;

public class TrackPoint extends LocationPoint implements Cloneable,Serializable {

    public String markerIconType;
    public String markerIconPath;
    public String markerDesc;
    public String markerImageLocalUri;
    public String markerImageServerUrl;
    public Long timestamp;

    public Integer retry = 0;
    public String ownerId;
    public long nextRetryTimeStamp = 0;
    public boolean uploaded = false;
    public Boolean needFacebookUpload;
    public Boolean isMarker;
    public String markerImageServerThumbUrl;

    public String markerCategoryType;

    /**
     * Copies only the six marker and image fields. Timestamp, retry state, owner, flags, category
     * and anything held by LocationPoint keep their current values.
     */
    public void copy(TrackPoint tp){
        markerIconType = tp.markerIconType;
        markerIconPath = tp.markerIconPath;
        markerDesc = tp.markerDesc;
        markerImageLocalUri = tp.markerImageLocalUri;
        markerImageServerThumbUrl = tp.markerImageServerThumbUrl;
        markerImageServerUrl = tp.markerImageServerUrl;
    }

    /**
     * Only the first entry of each image list is used, and the full and thumbnail server URLs both
     * get that same entry. A null or empty list leaves the matching fields unchanged. Any
     * exception, including a null ip, is printed and swallowed, so fields assigned before the
     * failure stay set.
     */
    public void copy(IncidentPoint ip){
        try{
            markerIconType = ip.incidentIconType;
            markerIconPath = ip.incidentIconPath;
            markerDesc = ip.incidentTitle;

            if (ip.incidentImageLocalUriList != null && ip.incidentImageLocalUriList.size() >0) markerImageLocalUri =  ip.incidentImageLocalUriList.get(0);
            if (ip.incidentImageServerUrlList != null && ip.incidentImageServerUrlList.size() >0){
                markerImageServerUrl =  ip.incidentImageServerUrlList.get(0);
                markerImageServerThumbUrl =ip.incidentImageServerUrlList.get(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * "/Photos/" is checked before ".thumbs". For example "./Photos/a.jpg" becomes SERVER_ +
     * "/.screen/a.jpg".
     */
    public String getScreenImage(){
        if(markerImageServerUrl != null) {
            if (markerImageServerUrl.length() >0 && markerImageServerUrl.substring(0,1).equalsIgnoreCase(".")) {
                if (markerImageServerUrl.contains("/Photos/"))
                    return ServerLink.SERVER_ + markerImageServerUrl.substring(1).replace("/Photos/", "/.screen/");
                else if(markerImageServerUrl.contains(".thumbs"))
                    return ServerLink.SERVER_ + markerImageServerUrl.substring(1).replace(".thumbs", ".screen");

            } else {
                if (markerImageServerUrl.contains("/Photos/"))
                    return ServerLink.SERVER_ + markerImageServerUrl.replace("/Photos/", "/.screen/");
                else if(markerImageServerUrl.contains(".thumbs"))
                    return ServerLink.SERVER_ + markerImageServerUrl.replace(".thumbs", ".screen");

            }
        }
        // Returned when the URL is null, and also when it holds neither "/Photos/" nor ".thumbs".
        return "";
    }
    /**
     * Unlike the other getters, this one does no folder rewrite. An empty path yields SERVER_
     * alone.
     */
    public String getImage(){
        if(markerImageServerUrl != null) {
            if (markerImageServerUrl.length() >0 && markerImageServerUrl.substring(0,1).equalsIgnoreCase("."))
                return ServerLink.SERVER_ + markerImageServerUrl.substring(1);
            else
                return ServerLink.SERVER_ + markerImageServerUrl;
        }
        return "";
    }
    /**
     * Unlike getScreenImage, this always returns a URL for a non-null path, even when it has no
     * "/Photos/" to replace.
     */
    public String getThumbImage(){
        if(markerImageServerUrl != null) {
            if (markerImageServerUrl.length() >0 && markerImageServerUrl.substring(0,1).equalsIgnoreCase(".")) {
                return ServerLink.SERVER_ + markerImageServerUrl.substring(1).replace("/Photos/", "/.thumbs/");
            } else {
                return ServerLink.SERVER_ + markerImageServerUrl.replace("/Photos/", "/.thumbs/");
            }
        }
        return "";
    }

    /**
     * Prefers the server thumbnail and falls back to the local URI. TextUtils.isEmpty treats null
     * and "" alike.
     */
    public String getMarkerImage() {
        if (!TextUtils.isEmpty(markerImageServerUrl)) {
            return getThumbImage();
        }
        if (!TextUtils.isEmpty(markerImageLocalUri)) {
            return markerImageLocalUri;
        }
        return "";
    }
    public String getMarkerFileName(){
        if(markerImageServerUrl == null) return "";
        // String.split drops trailing empty parts, so "a/b/" gives "b" and "/" gives an empty
        // array, which leads to the "" below.
        String path[] = markerImageServerUrl.split("/");
        if(path.length > 0)
            return path[path.length-1];
        return "";
    }

    /**
     * The copy is shallow. Null is returned only if super.clone throws, and the exception is
     * printed.
     */
    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }
}
