/* Stand-in for the SurveyMonkey Android SDK's SurveyMonkey (not served by any registry; the survey service is not rebuilt): makes survey fragments. */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Entry point for showing a survey.
 */
public class SurveyMonkey {

    /**
     * A fragment for the survey with the given hash, with the custom variables passed to the
     * survey. Its host activity must implement {@link SMFeedbackFragmentListener}.
     */
    public static SMFeedbackFragment newSMFeedbackFragmentInstance(String surveyHash, JSONObject customVariables) {
        Bundle args = new Bundle();
        args.putString(SMFeedbackFragment.ARG_SURVEY_HASH, surveyHash);
        args.putString(SMFeedbackFragment.ARG_CUSTOM_VARIABLES, customVariables == null ? null : customVariables.toString());
        SMFeedbackFragment fragment = new SMFeedbackFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
