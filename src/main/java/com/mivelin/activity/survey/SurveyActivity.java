/*
 * Shows a hosted survey for the SurveyType passed as an intent extra, filling the window with the
 * survey SDK's feedback fragment and sending the app language as a survey variable. The SDK
 * reports back through the listener methods: a successful respondent fetch marks that survey
 * completed and returns RESULT_OK with the type, while a failure just finishes with no result set.
 * Callers start it through either startForResult overload and read the outcome in their own
 * onActivityResult.
 */
package com.mivelin.activity.survey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragmentListener;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;
import com.mivelin.app.App;
import com.mivelin.manager.SurveyManager;
import com.mivelin.model.SurveyType;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyActivity extends FragmentActivity implements SMFeedbackFragmentListener {
    public static final String EXTRA_SURVEY_TYPE = "EXTRA_SURVEY_TYPE";
    private static final String TAG = "SurveyActivity";

    private SurveyType surveyType;

    /**
     * The type travels as a Serializable extra and is read back in onCreate under the same key.
     */
    public static void startForResult(Activity activity, SurveyType surveyType, int requestCode) {
        Intent i = new Intent(activity, SurveyActivity.class);
        i.putExtra(SurveyActivity.EXTRA_SURVEY_TYPE, surveyType);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Same as the Activity overload, but the result is delivered to the fragment instead.
     */
    public static void startForResult(Fragment fragment, SurveyType surveyType, int requestCode) {
        Intent i = new Intent(fragment.requireContext(), SurveyActivity.class);
        i.putExtra(SurveyActivity.EXTRA_SURVEY_TYPE, surveyType);
        fragment.startActivityForResult(i, requestCode);
    }

    private String getSurveyLang(){
        // English maps to "en", both Chinese modes to "zh-tw", and any other mode to an empty
        // string.
        if (App.me.getLanguageMode() == App.LANG_ENG) {
            return "en";
        } else if (App.me.getLanguageMode() == App.LANG_HANT || App.me.getLanguageMode() == App.LANG_HANS) {
            return "zh-tw";
        } else {
            return "";
        }
    }

    private JSONObject getSurveyVariables() {
        JSONObject variables = new JSONObject();
        try {
            // START: Change language
            variables.put("lang", getSurveyLang());
            // END: Change language
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return variables;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra no fragment is added, and the result handlers later skip marking any
        // survey.
        this.surveyType = (SurveyType) getIntent().getSerializableExtra(EXTRA_SURVEY_TYPE);
        if (this.surveyType != null) {
            String surveyHash = SurveyManager.getSurveyHash(this.surveyType);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replacing android.R.id.content puts the survey over the whole window without a
            // layout of its own.
            fragmentTransaction.replace(android.R.id.content,
                    SurveyMonkey.newSMFeedbackFragmentInstance(surveyHash, getSurveyVariables()),
                    SMFeedbackFragment.TAG);

            // Commits even if instance state was already saved, avoiding IllegalStateException at
            // the cost of the transaction possibly being lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onFetchRespondentSuccess(JSONObject data) {
        //Fetching survey was successful, meaning we can now access the data we have saved for this respondent.
        Log.d(TAG, data.toString());
        // With no type the activity still finishes but sets no result, so the caller sees
        // RESULT_CANCELED.
        if(this.surveyType != null) {
            SurveyManager.markSurveyCompleted(this.surveyType);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_SURVEY_TYPE, this.surveyType);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onFetchRespondentFailure(SMError error) {
        // Couldn't fetch survey.
        Log.e(TAG, error.getDescription());
        // No result is set here, so the caller receives RESULT_CANCELED.
        finish();
    }

}
