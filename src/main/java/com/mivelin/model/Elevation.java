/*
 * Holds an elevation profile as a list of distance and height samples.
 */
package com.mivelin.model;

import java.util.ArrayList;

public class Elevation {
    public ArrayList<ElevationProfile> elevationProfile;

    public static class ElevationProfile {
        public float distance;
        public float height;
    }
}
