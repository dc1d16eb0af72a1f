/*
 * Lists six first-aid topics as enum constants.
 */
package com.mivelin.model;

public enum FirstAidType {
    HEAT_STROKE_LOW_BLOOD_PRESSURE,
    SPRAINS,
    CRAMPS,
    BLISTERS,
    BEE_STINGS,
    SNAKE_BITES;
}
