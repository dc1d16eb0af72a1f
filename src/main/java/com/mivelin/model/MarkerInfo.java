/*
 * Describes one map marker type: its category, type string, display name, two drawable icons and a
 * server icon path. It also resolves a display name back to a predefined instance held in
 * MarkerConstant's incidentTypes and markerTypes collections. Equality depends on typeId,
 * markerCat and typeString only, so the name and icons never affect it.
 */
package com.mivelin.model;

import com.mivelin.app.MarkerConstant;

import java.io.Serializable;

public class MarkerInfo implements Serializable {
    public String typeId;
    public String markerCat;
    public String typeString;
    public String typeName;
    public int catIcon;
    public int mapIcon;
    public String serverIconPath;
    public String typeIcon;

    /**
     * Leaves typeId null, so instances built this way equal only others whose typeId is also null.
     */
    public MarkerInfo(String markerCat, String typeString, String typeName, int catIcon, int mapIcon, String serverIconPath) {
        this.markerCat = markerCat;
        this.typeString = typeString;
        this.typeName = typeName;
        this.catIcon = catIcon;
        this.mapIcon = mapIcon;
        this.serverIconPath = serverIconPath;
    }

    public MarkerInfo(String typeId, String markerCat, String typeString, String typeName, int catIcon, int mapIcon, String serverIconPath) {
        this.typeId = typeId;
        this.markerCat = markerCat;
        this.typeString = typeString;
        this.typeName = typeName;
        this.catIcon = catIcon;
        this.mapIcon = mapIcon;
        this.serverIconPath = serverIconPath;
    }


    /**
     * Returns the shared predefined instance, not a copy, matching the name case-insensitively.
     * incidentTypes are searched first, so a name present in both collections resolves to the
     * incident type. An unmatched or null name yields null.
     */
    public static MarkerInfo createMarkerFromTypeName(String typeName) {
        for (MarkerInfo markerInfo : MarkerConstant.incidentTypes) {
            if (markerInfo.typeName.equalsIgnoreCase(typeName)) {
                return markerInfo;
            }
        }
        for (MarkerInfo markerInfo : MarkerConstant.markerTypes) {
            if (markerInfo.typeName.equalsIgnoreCase(typeName)) {
                return markerInfo;
            }
        }
        return null;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MarkerInfo that = (MarkerInfo) o;

        if (typeId != null ? !typeId.equals(that.typeId) : that.typeId != null) return false;
        if (markerCat != null ? !markerCat.equals(that.markerCat) : that.markerCat != null) return false;
        return typeString != null ? typeString.equals(that.typeString) : that.typeString == null;

    }

    /**
     * Hashes only typeId and typeString, a subset of the fields equals compares, so equal objects
     * keep equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = typeId != null ? typeId.hashCode() : 0;
        result = 31 * result + (typeString != null ? typeString.hashCode() : 0);
        return result;
    }
}
