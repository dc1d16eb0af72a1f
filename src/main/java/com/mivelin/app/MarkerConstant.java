/*
 * Holds the app's fixed catalogue of map marker types in three static lists: point-of-interest
 * markers, incident and collaboration types, and route-planning categories. It answers lookups
 * against those lists. The static initializer fills the lists once through initMarkerTypes and
 * reads every label from App.appContext, so that context must be non-null before the class is
 * first touched. Lookups compare typeName, markerCat or typeId ignoring case, scan the lists in a
 * fixed order per method and return the first hit. Several fall back to an entry chosen purely by
 * list position, so the order of the add calls is part of how the lookups behave.
 */
package com.mivelin.app;

import com.mivelin.R;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.MarkerInfo;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.server.IncidentPoint;

import java.util.ArrayList;

/**
 * Every member is static, so the three public, mutable lists are process-wide shared state that
 * any caller can read or change directly.
 */
public class MarkerConstant {
    /**
     * Point-of-interest marker types, added in four blocks that each end with an Others row:
     * scenic 12, facility 10, nature 15 and comment 8. That makes 45 entries, and index 44, the
     * CO_OTHERS row, is the size() - 1 default of several lookups.
     */
    public static ArrayList<MarkerInfo> markerTypes        = new ArrayList<MarkerInfo>();
    /**
     * Incident and collaboration types, 12 rows in all, each built with a string id; matching by
     * id happens only in getMarkerInfo(IncidentPoint).
     */
    public static ArrayList<MarkerInfo> incidentTypes      = new ArrayList<MarkerInfo>();
    /**
     * Route-planning category rows, 14 in all: one scenic, ten facility, one nature and two
     * path-condition rows. Index 0, RT_SC_SCENIC, is the fallback of convertMarkerToCategory.
     */
    public static ArrayList<MarkerInfo> categoryTypes      = new ArrayList<MarkerInfo>();

    static {
        // Runs once at class initialization, so the lists are full before any static method can
        // read them. If App.appContext is null here, getString throws, class initialization fails,
        // and every later use of the class fails too.
        initMarkerTypes();
    }

    /**
     * Builds a new list on each call and reads the strings at call time, so they follow the
     * current locale. The four entries are the same string resources that head the four blocks of
     * markerTypes, in the same order.
     */
    public static ArrayList<String> getMarkerCatList() {
        ArrayList<String> markerCat = new ArrayList<String>();
        markerCat.add(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic));
        markerCat.add(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility));
        markerCat.add(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature));
        markerCat.add(App.appContext.getString(R.string.TXT_MARKER_Cat_Comment));
        return markerCat;
    }

    /**
     * Two strings, incident then collaboration, the same resources used to group the rows of
     * incidentTypes. Passing one of them to getIncidentPointByCat filters the rows; passing null
     * returns all of them.
     */
    public static ArrayList<String> getIncidentCatList() {
        ArrayList<String> incidentCat = new ArrayList<String>();
        incidentCat.add(App.appContext.getString(R.string.TXT_INCIDENT_Incident));
        incidentCat.add(App.appContext.getString(R.string.TXT_INCIDENT_Collaboration));
        return incidentCat;
    }

    /**
     * Same as getMarkerCatList, except that the fourth entry is the path-condition category
     * instead of comment. This mirrors the category resources used to build categoryTypes rather
     * than markerTypes.
     */
    public static ArrayList<String> getRouteCatList() {
        ArrayList<String> routeCat = new ArrayList<String>();
        routeCat.add(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic));
        routeCat.add(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility));
        routeCat.add(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature));
        routeCat.add(App.appContext.getString(R.string.TXT_MARKER_Cat_Path_Condition));
        return routeCat;
    }

    /*
     * Interested Point
     */
    public static ArrayList<InterestPoint> getInterestPointByCat(String category) {
        // Wraps every markerTypes row whose markerCat equals category, ignoring case, in a new
        // InterestPoint, keeping list order; incidentTypes and categoryTypes are not consulted. A
        // null or unknown category gives an empty list rather than an exception, because
        // String.equalsIgnoreCase(null) returns false.
        ArrayList<InterestPoint> interestPointList = new ArrayList<InterestPoint>();
        for (MarkerInfo marker : markerTypes) {
            if (marker.markerCat.equalsIgnoreCase(category))
                interestPointList.add(new InterestPoint(marker.markerCat, marker.typeName, marker.typeIcon));
        }
        return interestPointList;
    }

    /*
     * Incident Point
     */
    public static ArrayList<IncidentPoint> getIncidentPointByCat(String category) {
        // Unlike getInterestPointByCat, a null category here means no filter at all: every
        // incident and collaboration row is returned, 12 points in list order.
        ArrayList<IncidentPoint> incidentsList = new ArrayList<IncidentPoint>();

        if (category == null) {
            for (MarkerInfo incident : incidentTypes) {
                incidentsList.add(new IncidentPoint(incident.typeName, incident.typeIcon));
            }
        } else {
            // A non-null category keeps only rows whose markerCat matches ignoring case; an
            // unknown category yields an empty list.
            for (MarkerInfo incident : incidentTypes) {
                if (incident.markerCat.equalsIgnoreCase(category))
                    incidentsList.add(new IncidentPoint(incident.typeName, incident.typeIcon));
            }
        }

        return incidentsList;
    }

    /**
     * Resolves a MarkerInfo to the registry's own instance with the same typeName, searching
     * markerTypes, then incidentTypes, then categoryTypes. The argument is never modified, so
     * callers must use the returned object. A null argument throws NullPointerException at
     * markerInfo.typeName.
     */
    public static MarkerInfo updateMarker(MarkerInfo markerInfo) {
        // List order settles ties: if a typeName appears in more than one list, the markerTypes
        // row is returned before any incident or category row is checked.
        for (MarkerInfo marker : markerTypes) {
            if (marker.typeName.equalsIgnoreCase(markerInfo.typeName))
                return marker;

        }

        for (MarkerInfo marker : incidentTypes) {
            if (marker.typeName.equalsIgnoreCase(markerInfo.typeName))
                return marker;

        }

        for (MarkerInfo marker : categoryTypes) {
            if (marker.typeName.equalsIgnoreCase(markerInfo.typeName))
                return marker;

        }
        // Unlike the getMarkerInfo overloads, which fall back to a default row, this method
        // reports no match as null, so callers must check for it.
        return null;
    }

    /**
     * Returns the first categoryTypes row whose markerCat matches, so when several rows share a
     * category the earliest one added wins. The fallback is taken from markerTypes, not
     * categoryTypes: an unmatched or null category gets markerTypes.get(45 - 1), the CO_OTHERS
     * row.
     */
    public static MarkerInfo getCategoryInfo(String category) {
        for (MarkerInfo marker : categoryTypes) {
            if (marker.markerCat.equalsIgnoreCase(category))
                return marker;
        }
        // If not found return other
        return markerTypes.get(markerTypes.size() - 1);
    }

    /**
     * Looks up a name as a typeName in markerTypes, then in categoryTypes; incidentTypes is not
     * searched, so an incident name falls through to the default. The default is the last
     * markerTypes row, CO_OTHERS, so a null, unknown or misspelled name still returns an entry
     * rather than null.
     */
    public static MarkerInfo getMarkerInfo(String markerName) {
        for (MarkerInfo marker : markerTypes) {
            if (marker.typeName.equalsIgnoreCase(markerName))
                return marker;
        }
        for (MarkerInfo marker : categoryTypes) {
            if (marker.typeName.equalsIgnoreCase(markerName))
                return marker;
        }
        // If not found return other
        return markerTypes.get(markerTypes.size() - 1);
    }

    /**
     * Same search order and default as getMarkerInfo(String), keyed on
     * interestPoint.interestIconType. A null interestPoint throws NullPointerException, while a
     * null interestIconType just reaches the CO_OTHERS default.
     */
    public static MarkerInfo getMarkerInfo(InterestPoint interestPoint) {
        for (MarkerInfo marker : markerTypes) {
            if (marker.typeName.equalsIgnoreCase(interestPoint.interestIconType))
                return marker;
        }
        for (MarkerInfo marker : categoryTypes) {
            if (marker.typeName.equalsIgnoreCase(interestPoint.interestIconType))
                return marker;
        }
        // If not found return other
        return markerTypes.get(markerTypes.size() - 1);
    }

    /**
     * Keyed on trackPoint.markerIconType, but this overload searches markerTypes then
     * incidentTypes and skips categoryTypes. An incident name is therefore found, while a
     * route-category name resolves to the CO_OTHERS default.
     */
    public static MarkerInfo getMarkerInfo(TrackPoint trackPoint) {
        for (MarkerInfo marker : markerTypes) {
            if (marker.typeName.equalsIgnoreCase(trackPoint.markerIconType))
                return marker;
        }
        for (MarkerInfo marker : incidentTypes) {
            if (marker.typeName.equalsIgnoreCase(trackPoint.markerIconType))
                return marker;
        }
        // If not found return other
        return markerTypes.get(markerTypes.size() - 1);
    }

    /**
     * Decides each row in a single pass. A row whose typeId equals incidentTypeId, ignoring case,
     * is returned at once. Icon names are compared only when the point has no incidentTypeId at
     * all, so a point carrying an id that no row holds is never matched by name and ends at the
     * default. A null incidentPoint throws NullPointerException.
     */
    public static MarkerInfo getMarkerInfo(IncidentPoint incidentPoint) {
        for (MarkerInfo incident : incidentTypes) {
            // Rows with a null typeId never match by id; the check guards that case before
            // equalsIgnoreCase. For example, a point with id "508" returns the IN_OTHERS row.
            if (incident.typeId != null && incident.typeId.equalsIgnoreCase(incidentPoint.incidentTypeId))
                return incident;
            else if (incidentPoint.incidentTypeId == null) { // if incidentTypeId missing, compare by icon name
                // Either name field may match: typeName is tried first, then typeString, and the
                // first row satisfying either one is returned.
                if (incident.typeName.equalsIgnoreCase(incidentPoint.incidentIconType) ||
                        incident.typeString.equalsIgnoreCase(incidentPoint.incidentIconType)) {
                    return incident;
                }

            }
        }
        // If not found return the incident Others type, fourth from the end of the list
        return incidentTypes.get(incidentTypes.size() - 4);
    }

    /**
     * Maps a marker name to a route category. A markerTypes hit is translated through
     * getCategoryInfo using that marker's markerCat; a categoryTypes hit is returned unchanged;
     * anything else gets the first categoryTypes row. Because getCategoryInfo has its own
     * fallback, a marker whose markerCat has no categoryTypes row comes back as the CO_OTHERS
     * marker row rather than a category row.
     */
    public static MarkerInfo convertMarkerToCategory(String markerName) {
        for (MarkerInfo marker : markerTypes) {
            if (marker.typeName.equalsIgnoreCase(markerName))
                return getCategoryInfo(marker.markerCat);
        }

        for (MarkerInfo marker : categoryTypes) {
            if (marker.typeName.equalsIgnoreCase(markerName))
                return marker;
        }

        // This default, RT_SC_SCENIC at index 0, differs from the other lookups, which fall back
        // to the last markerTypes row.
        return (categoryTypes.get(0));
    }

    /**
     * True only if incidentName equals, ignoring case, the typeName of some incidentTypes row. Ids
     * and typeString are not checked, and a null name gives false.
     */
    public static boolean isIncidentType(String incidentName) {
        for (MarkerInfo marker : incidentTypes) {
            if (marker.typeName.equalsIgnoreCase(incidentName))
                return true;
        }

        return false;
    }

    /**
     * Rebuilds all three lists in place from the current string resources. Clearing them first
     * means a repeated call replaces the entries instead of appending duplicates. The list objects
     * themselves are kept, so references held elsewhere see the new contents. MarkerInfo objects
     * handed out before a rebuild are no longer in the lists, so identity comparisons against them
     * fail afterwards. Lookups must not run during a rebuild: on an emptied list the size() - 1
     * and size() - 4 defaults throw IndexOutOfBoundsException, and on a partly filled list they
     * point at the wrong row.
     */
    public static void initMarkerTypes() {
        markerTypes.clear();
        incidentTypes.clear();
        categoryTypes.clear();

        // Each marker row takes a category string resource, a type string resource, a fixed
        // upper-case code, two drawable ids and an image file name. The codes and file names are
        // literals and do not change with locale, unlike the two strings. The order of rows here
        // is the order getInterestPointByCat returns them in.
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_Landscape), "SC_LANDSCAPE", R.drawable.as_ic_category_marker_landscape, R.drawable.as_ic_marker_landscape, "marker_sc_landscape.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_Heritage), "SC_HERITAGE", R.drawable.as_ic_category_marker_heritage, R.drawable.as_ic_marker_heritage, "marker_sc_heritage.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_Religious), "SC_RELIGIOUS", R.drawable.ic_track_religious, R.drawable.ic_track_religious_pin, "marker_sc_religious.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_Sky), "SC_SKY", R.drawable.as_ic_category_marker_sky, R.drawable.as_ic_marker_sky, "marker_sc_sky.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_Sunset), "SC_SUNSET", R.drawable.as_ic_category_marker_sunset, R.drawable.as_ic_marker_sunset, "marker_sc_sunset.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_Hill), "SC_HILL", R.drawable.as_ic_category_marker_hill, R.drawable.as_ic_marker_hill, "marker_sc_hill.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_Sea), "SC_SEA", R.drawable.as_ic_category_marker_sea, R.drawable.as_ic_marker_sea, "marker_sc_sea.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_River), "SC_RIVER", R.drawable.as_ic_category_marker_river, R.drawable.as_ic_marker_river, "marker_sc_river.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_Reservoir), "SC_RESERVOIR", R.drawable.as_ic_category_marker_reservoir, R.drawable.as_ic_marker_reservoir, "marker_sc_reservior.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_Waterfall), "SC_WATERFALL", R.drawable.as_ic_category_marker_waterfall, R.drawable.as_ic_marker_waterfall, "marker_sc_waterfall.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic_Rock), "SC_ROCK", R.drawable.as_ic_category_marker_rock, R.drawable.as_ic_marker_rock, "marker_sc_rock.png"));
        // The four Others rows of the marker blocks are all built from
        // TXT_MARKER_Cat_Comment_Others. If that string is their typeName, a name lookup always
        // stops at this scenic row, the first one added.
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Others), "SC_OTHERS", R.drawable.as_ic_category_marker_others, R.drawable.as_ic_marker_others, "marker_sc_others.png"));

        // Facility block, ten rows, from road sign through its own Others row.
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Road_Sign), "FA_ROADSIGN", R.drawable.as_ic_category_marker_road_sign, R.drawable.as_ic_marker_road_sign, "marker_fa_roadsign.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Rest), "FA_RESTSPOT", R.drawable.as_ic_category_marker_rest_spot, R.drawable.as_ic_marker_rest_spot, "marker_fa_restspot.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Supplies), "FA_SUPPLIES", R.drawable.as_ic_category_marker_supplies, R.drawable.as_ic_marker_supplies, "marker_fa_supplies.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Drinking_Fountain), "FA_FOUNTAIN", R.drawable.ic_track_drinking, R.drawable.ic_track_drinking_pin, "marker_fa_fountain.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Rest_Wheelchair_Friendly), "FA_RESTSPOT_WF", R.drawable.ic_track_restw, R.drawable.ic_track_restw_pin, "marker_fa_restspot_wf.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Toilet_Wheelchair_Friendly), "FA_TOILET_WF", R.drawable.ic_track_toiletw, R.drawable.ic_track_toiletw_pin, "marker_fa_toilet_wf.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Transport), "FA_TRANSPORT", R.drawable.as_ic_category_marker_transport, R.drawable.as_ic_marker_transport, "marker_fa_transport.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Toilet), "FA_TOILET", R.drawable.as_ic_category_marker_toilet, R.drawable.as_ic_marker_toilet, "marker_fa_toilet.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Water), "FA_WATERSUPPLIES", R.drawable.as_ic_category_marker_water_supplies, R.drawable.as_ic_marker_water_supplies, "marker_fa_watersupplies.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Others), "FA_OTHERS", R.drawable.as_ic_category_marker_others, R.drawable.as_ic_marker_others, "marker_fa_others.png"));

        // Nature block, fifteen rows; it is the largest of the four.
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Flowers), "NA_FLOWER", R.drawable.as_ic_category_marker_flower, R.drawable.as_ic_marker_flower, "marker_na_flower.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Plants), "NA_PLANTS", R.drawable.as_ic_category_marker_plants, R.drawable.as_ic_marker_plants, "marker_na_plants.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Wild_Fruits), "NA_WILDFRUITS", R.drawable.as_ic_category_marker_wild_fruits, R.drawable.as_ic_marker_wild_fruits, "marker_na_wildfruits.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Tree), "NA_TREE", R.drawable.as_ic_category_marker_tree, R.drawable.as_ic_marker_tree, "marker_na_tree.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Fern), "NA_FERN", R.drawable.ic_track_fern, R.drawable.ic_track_fern_pin, "marker_na_fern.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Fungi), "NA_FUNGI", R.drawable.as_ic_category_marker_fungi, R.drawable.as_ic_marker_fungi, "marker_na_fungi.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Mangroves), "NA_MANGROVES", R.drawable.as_ic_category_marker_mangroves, R.drawable.as_ic_marker_mangroves, "marker_na_mangroves.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Animals), "NA_ANIMALS", R.drawable.as_ic_category_marker_animals, R.drawable.as_ic_marker_animals, "marker_na_animals.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Spiders), "NA_SPIDERS", R.drawable.as_ic_category_marker_spiders, R.drawable.as_ic_marker_spiders, "marker_na_spiders.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Butterflies), "NA_BUTTERFLIES", R.drawable.as_ic_category_marker_butterflies, R.drawable.as_ic_marker_butterflies, "marker_na_butterflies.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Dragonflies), "NA_DRAGONFLIES", R.drawable.as_ic_category_marker_dragonflies, R.drawable.as_ic_marker_dragonflies, "marker_na_dragonflies.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Insects), "NA_INSECTS", R.drawable.as_ic_category_marker_insects, R.drawable.as_ic_marker_insects, "marker_na_insects.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Birds), "NA_BIRD", R.drawable.as_ic_category_marker_bird, R.drawable.as_ic_marker_bird, "marker_na_bird.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature_Reptiles_And_Amphibians), "NA_REPTILEAMPHIBIAN", R.drawable.ic_track_reptile, R.drawable.ic_track_reptile_pin, "marker_na_reptileamphibian.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Others), "NA_OTHERS", R.drawable.as_ic_category_marker_others, R.drawable.as_ic_marker_others, "marker_na_others.png"));

        // Comment block, eight rows; its Others row ends markerTypes.
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Comment), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Alert), "CO_ALERT", R.drawable.as_ic_category_marker_alert, R.drawable.as_ic_marker_alert, "marker_co_alert.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Comment), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Path_Condition), "CO_PATHCONDITION", R.drawable.ic_track_path, R.drawable.ic_track_path_pin, "marker_co_pathcondition.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Comment), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Challenging), "CO_CHALLENGING", R.drawable.as_ic_category_marker_challenging, R.drawable.as_ic_marker_challenging, "marker_co_challenging.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Comment), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Protection), "CO_PROTECTION", R.drawable.as_ic_category_marker_requires_protection, R.drawable.as_ic_marker_requires_protection, "marker_co_protection.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Comment), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Recommend), "CO_RECOMMEND", R.drawable.as_ic_category_marker_recommend, R.drawable.as_ic_marker_recommend, "marker_co_recommend.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Comment), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Dislike), "CO_DISLIKE", R.drawable.as_ic_category_marker_dislike, R.drawable.as_ic_marker_dislike, "marker_co_dislike.png"));
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Comment), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Bloackage), "CO_BLOCKAGE", R.drawable.as_ic_category_marker_blockage, R.drawable.as_ic_marker_blockage, "marker_co_blockage.png"));
        // CO_OTHERS must stay the last row added to markerTypes. It is the size() - 1 default of
        // getCategoryInfo and of the three getMarkerInfo overloads that search markerTypes, so
        // appending any row after it changes all of those defaults.
        markerTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Comment), App.appContext.getString(R.string.TXT_MARKER_Cat_Comment_Others), "CO_OTHERS", R.drawable.as_ic_category_marker_others, R.drawable.as_ic_marker_others, "marker_co_others.png"));

        // Incident and collaboration types carry a string id as the first argument, used by
        // getMarkerInfo(IncidentPoint). Ids are compared as strings and are not in list order. The
        // list position of each entry still matters for the size() - 4 default.
        incidentTypes.add(new MarkerInfo("502", App.appContext.getString(R.string.TXT_INCIDENT_Incident), App.appContext.getString(R.string.TXT_INCIDENT_Destruction), "IN_DESTRUCTION", R.drawable.as_ic_category_incident_destruction, R.drawable.as_ic_incident_destruction, "marker_in_destruction.png"));
        incidentTypes.add(new MarkerInfo("511", App.appContext.getString(R.string.TXT_INCIDENT_Incident), App.appContext.getString(R.string.TXT_INCIDENT_Fly_Tipping), "IN_FLYTIPPING", R.drawable.ic_track_fly, R.drawable.ic_track_fly_pin, "marker_in_flytipping.png"));
        incidentTypes.add(new MarkerInfo("504", App.appContext.getString(R.string.TXT_INCIDENT_Incident), App.appContext.getString(R.string.TXT_INCIDENT_Waste), "IN_WASTE", R.drawable.as_ic_category_incident_waste_dumping, R.drawable.as_ic_incident_waste_dumping, "marker_in_waste.png"));
        incidentTypes.add(new MarkerInfo("512", App.appContext.getString(R.string.TXT_INCIDENT_Incident), App.appContext.getString(R.string.TXT_INCIDENT_Water_Pollution), "IN_WATERPOLLUTION", R.drawable.as_ic_category_incident_water_pollution, R.drawable.as_ic_incident_water_pollution, "marker_in_waterpollution.png"));
        incidentTypes.add(new MarkerInfo("506", App.appContext.getString(R.string.TXT_INCIDENT_Incident), App.appContext.getString(R.string.TXT_INCIDENT_Carcass), "IN_CARCASS", R.drawable.as_ic_category_incident_carcass, R.drawable.as_ic_incident_carcass, "marker_in_carcass.png"));
        incidentTypes.add(new MarkerInfo("507", App.appContext.getString(R.string.TXT_INCIDENT_Incident), App.appContext.getString(R.string.TXT_INCIDENT_Traps), "IN_TRAPS", R.drawable.as_ic_category_incident_animal_traps, R.drawable.as_ic_incident_animal_traps, "marker_in_traps.png"));
        incidentTypes.add(new MarkerInfo("505", App.appContext.getString(R.string.TXT_INCIDENT_Incident), App.appContext.getString(R.string.TXT_INCIDENT_Suspicious), "IN_SUSPICIOUS", R.drawable.as_ic_category_incident_suspicious, R.drawable.as_ic_incident_suspicious, "marker_in_suspicious.png"));
        incidentTypes.add(new MarkerInfo("509", App.appContext.getString(R.string.TXT_INCIDENT_Incident), App.appContext.getString(R.string.TXT_INCIDENT_Danger), "IN_DANGER", R.drawable.as_ic_category_incident_danger, R.drawable.as_ic_incident_danger, "marker_in_danger.png"));
        // IN_OTHERS is index 8 of 12, which is size() - 4, the default of
        // getMarkerInfo(IncidentPoint). Adding or removing any of the three rows after it moves
        // that default to a different row.
        incidentTypes.add(new MarkerInfo("508", App.appContext.getString(R.string.TXT_INCIDENT_Incident), App.appContext.getString(R.string.TXT_INCIDENT_Others), "IN_OTHERS", R.drawable.as_ic_category_incident_others, R.drawable.as_ic_incident_others, "marker_in_others.png"));
        // The last three rows are added with the collaboration category string. IN_FELLING, with
        // id 503, is among them despite its IN_ code, and no lookup here reads a code prefix or an
        // id range.
        incidentTypes.add(new MarkerInfo("602", App.appContext.getString(R.string.TXT_INCIDENT_Collaboration), App.appContext.getString(R.string.TXT_INCIDENT_Collaboration_Concrete_Path), "CL_CONCRETEPATH", R.drawable.as_ic_category_incident_concrete_path, R.drawable.as_ic_incident_concrete_path, "marker_cl_concretepath.png"));
        incidentTypes.add(new MarkerInfo("601", App.appContext.getString(R.string.TXT_INCIDENT_Collaboration), App.appContext.getString(R.string.TXT_INCIDENT_Collaboration_Marine_Litter), "CL_MARINELITTER", R.drawable.as_ic_category_incident_marine_litter, R.drawable.as_ic_incident_marine_litter, "marker_cl_marinelitter.png"));
        incidentTypes.add(new MarkerInfo("503", App.appContext.getString(R.string.TXT_INCIDENT_Collaboration), App.appContext.getString(R.string.TXT_INCIDENT_Collaboration_Tree_Felling), "IN_FELLING", R.drawable.as_ic_category_incident_felling_of_plants, R.drawable.as_ic_incident_tree_felling, "marker_in_felling.png"));

        // Route category rows: scenic and nature each get one generic row, facility gets ten
        // specific rows and path condition gets two. Their RT_ codes and rt_ file names set them
        // apart from the marker rows even where the type string resource is the same, as for road
        // sign.
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), App.appContext.getString(R.string.TXT_MARKER_Cat_Scenic), "RT_SC_SCENIC", R.drawable.ic_plan_scenic, R.drawable.ic_plan_scenic_pin, "rt_sc_scenic.png"));

        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Road_Sign), "RT_FA_ROADSIGN", R.drawable.ic_plan_sign, R.drawable.ic_plan_sign_pin, "rt_fa_roadsign.png"));
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Rest), "RT_FA_RESTSPOT", R.drawable.ic_plan_rest, R.drawable.ic_plan_rest_pin, "rt_fa_restspot.png"));
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Rest_Wheelchair_Friendly), "RT_FA_RESTSPOT_WF", R.drawable.ic_plan_restw, R.drawable.ic_plan_restw_pin, "rt_fa_restspot_wf.png"));
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Supplies), "RT_FA_SUPPLIES", R.drawable.ic_plan_supplies, R.drawable.ic_plan_supplies_pin, "rt_fa_supplies.png"));
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Transport), "RT_FA_TRANSPORT", R.drawable.ic_plan_transport, R.drawable.ic_plan_transport_pin, "rt_fa_transport.png"));
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Toilet), "RT_FA_TOILET", R.drawable.ic_plan_toilet, R.drawable.ic_plan_toilet_pin, "rt_fa_toilet.png"));
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Toilet_Wheelchair_Friendly), "RT_FA_TOILET_WF", R.drawable.ic_plan_toiletw, R.drawable.ic_plan_toiletw_pin, "rt_fa_toilet_wf.png"));
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Water), "RT_FA_WATERSOURCE", R.drawable.ic_plan_water, R.drawable.ic_plan_water_pin, "rt_fa_watersource.png"));
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Drinking_Fountain), "RT_FA_DRINKINGFOUNTAIN", R.drawable.ic_plan_drinking, R.drawable.ic_plan_drinking_pin, "rt_fa_drinkingfountain.png"));
        // RT_FA_OTHERS uses TXT_MARKER_Cat_Facility_Others, a different resource from the marker
        // Others rows, and shares its two drawables with RT_PC_OTHERS.
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Facility), App.appContext.getString(R.string.TXT_MARKER_Cat_Facility_Others), "RT_FA_OTHERS", R.drawable.ic_plan_others, R.drawable.ic_plan_others_pin, "rt_fa_others.png"));

        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), App.appContext.getString(R.string.TXT_MARKER_Cat_Nature), "RT_BI_BIODIVERSITY", R.drawable.ic_plan_bio, R.drawable.ic_plan_bio_pin, "rt_bi_biodiversity.png"));

        // Path-condition rows exist only in categoryTypes, matching the fourth entry of
        // getRouteCatList. A markerTypes lookup never returns them.
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Path_Condition), App.appContext.getString(R.string.TXT_MARKER_Cat_Path_Condition_Challenging), "RT_PC_CHALLENGING", R.drawable.ic_plan_challenge, R.drawable.ic_plan_challenge_pin, "rt_pc_challenging.png"));
        categoryTypes.add(new MarkerInfo(App.appContext.getString(R.string.TXT_MARKER_Cat_Path_Condition), App.appContext.getString(R.string.TXT_MARKER_Cat_Path_Condition_Others), "RT_PC_OTHERS", R.drawable.ic_plan_others, R.drawable.ic_plan_others_pin, "rt_pc_others.png"));
    }
}
