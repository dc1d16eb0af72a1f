/* Stand-in for the SurveyMonkey Android SDK's SMError (not served by any registry): why a survey failed. */
package com.surveymonkey.surveymonkeyandroidsdk.utils;

/**
 * A survey failure and its description.
 */
public class SMError {

    private final String description;

    public SMError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
