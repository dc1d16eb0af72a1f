package com.mivelin.model;

/**
 * Adds nothing to LocationPoint; it exists only as a separate type.
 */
public class RoutePoint extends LocationPoint{
    // just a wrap of locationPoint
}
