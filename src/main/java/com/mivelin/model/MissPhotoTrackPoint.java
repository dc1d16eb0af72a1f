/*
 * Holds a photo file reference and its upload status as strings.
 */
package com.mivelin.model;

public class MissPhotoTrackPoint {
    public String photoFile;
    public String uploaded;
}
