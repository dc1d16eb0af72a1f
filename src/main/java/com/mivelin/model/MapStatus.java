/*
 * Names three map display states: normal, location and compass.
 */
package com.mivelin.model;

public enum MapStatus {
    NORMAL,
    LOCATION,
    COMPASS;
}
