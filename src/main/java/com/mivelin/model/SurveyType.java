/*
 * Names the five kinds of survey, such as after hiking or route info.
 */
package com.mivelin.model;

public enum SurveyType {
    GENERAL,
    AFTER_HIKING,
    ROUTE_INFO,
    EVENT_FEATURE,
    MY_ACTIVITY
}
