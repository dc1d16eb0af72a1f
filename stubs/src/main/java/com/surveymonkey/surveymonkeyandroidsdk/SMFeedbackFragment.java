/* Stand-in for the SurveyMonkey Android SDK's SMFeedbackFragment (not served by any registry; the survey service is not rebuilt): reports that no survey can be shown. */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

/**
 * Survey fragment made by {@link SurveyMonkey#newSMFeedbackFragmentInstance}. The survey service
 * is not available here, so once attached it reports a respondent failure to its host activity,
 * which implements {@link SMFeedbackFragmentListener}.
 */
public class SMFeedbackFragment extends Fragment {

    /** Tag under which the fragment is added. */
    public static final String TAG = "SMFeedbackFragment";

    static final String ARG_SURVEY_HASH = "survey_hash";
    static final String ARG_CUSTOM_VARIABLES = "custom_variables";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof SMFeedbackFragmentListener) {
            ((SMFeedbackFragmentListener) context).onFetchRespondentFailure(
                    new SMError("survey service not available"));
        }
    }
}
