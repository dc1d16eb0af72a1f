/* Stand-in for the SurveyMonkey Android SDK's SMFeedbackFragmentListener (not served by any registry): how a survey fragment reports back. */
package com.surveymonkey.surveymonkeyandroidsdk;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

/**
 * Implemented by the activity that hosts an {@link SMFeedbackFragment}.
 */
public interface SMFeedbackFragmentListener {

    /**
     * The respondent's answers were fetched.
     */
    void onFetchRespondentSuccess(JSONObject data);

    /**
     * The survey could not be shown or its answers could not be fetched.
     */
    void onFetchRespondentFailure(SMError error);
}
