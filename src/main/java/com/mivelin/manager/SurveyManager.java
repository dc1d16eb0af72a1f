/*
 * Decides whether to prompt the user with each survey type and records which surveys are done,
 * keeping all state in static maps keyed by SurveyType. init restores the completed set from
 * preferences, then sets every chance to 0.0 and applies TncManager's cached configuration.
 * shouldPromptSurvey combines completion, the per-session after-hiking flag and a random draw
 * against the chance. markSurveyCompleted updates the map and rewrites the stored list. Until init
 * runs, every chance stays at the default of 50.
 */
package com.mivelin.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.model.SurveyType;
import com.mivelin.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyManager {
    private static final String TAG = "SurveyManager";

    private static final String HASH_FLURRY_SURVEY_PERCENTAGE_GENERAL = "GMDVT95";
    private static final String HASH_FLURRY_SURVEY_PERCENTAGE_AFTER_HIKING = "L5P9SVV";
    private static final String HASH_FLURRY_SURVEY_PERCENTAGE_ROUTE_INFO = "GX5BSD7";
    private static final String HASH_FLURRY_SURVEY_PERCENTAGE_EVENT_FEATURE = "G3NQLHX";
    private static final String HASH_FLURRY_SURVEY_PERCENTAGE_MY_ACTIVITY = "GBXKN65";


    private static final String KEY_FLURRY_SURVEY_PERCENTAGE_GENERAL = "survey_percentage_general";
    private static final String KEY_FLURRY_SURVEY_PERCENTAGE_AFTER_HIKING = "survey_percentage_after_hiking";
    private static final String KEY_FLURRY_SURVEY_PERCENTAGE_ROUTE_INFO = "survey_percentage_route_info";
    private static final String KEY_FLURRY_SURVEY_PERCENTAGE_EVENT_FEATURE = "survey_percentage_event_feature";
    private static final String KEY_FLURRY_SURVEY_PERCENTAGE_MY_ACTIVITY = "survey_percentage_my_activity";

    /**
     * Its values cover all five survey types. applyCachedConfig uses it only to walk over those
     * types.
     */
    private static final Map<String, SurveyType> keyMappings = new HashMap<String, SurveyType>() {{
        put(KEY_FLURRY_SURVEY_PERCENTAGE_GENERAL, SurveyType.GENERAL);
        put(KEY_FLURRY_SURVEY_PERCENTAGE_AFTER_HIKING, SurveyType.AFTER_HIKING);
        put(KEY_FLURRY_SURVEY_PERCENTAGE_ROUTE_INFO, SurveyType.ROUTE_INFO);
        put(KEY_FLURRY_SURVEY_PERCENTAGE_EVENT_FEATURE, SurveyType.EVENT_FEATURE);
        put(KEY_FLURRY_SURVEY_PERCENTAGE_MY_ACTIVITY, SurveyType.MY_ACTIVITY);
    }};

    private static final double DEFAULT_PERCENTAGE_FOR_SURVEY = 50;
    /**
     * Public and not set in this class. While it is true, shouldPromptSurvey refuses the
     * after-hiking survey.
     */
    public static boolean isAfterHikingSurveyShownInCurrentSession = false;

    private static Map<SurveyType, String> surveyHashes = new HashMap<SurveyType, String>() {{
        put(SurveyType.GENERAL, HASH_FLURRY_SURVEY_PERCENTAGE_GENERAL);
        put(SurveyType.AFTER_HIKING, HASH_FLURRY_SURVEY_PERCENTAGE_AFTER_HIKING);
        put(SurveyType.ROUTE_INFO, HASH_FLURRY_SURVEY_PERCENTAGE_ROUTE_INFO);
        put(SurveyType.EVENT_FEATURE, HASH_FLURRY_SURVEY_PERCENTAGE_EVENT_FEATURE);
        put(SurveyType.MY_ACTIVITY, HASH_FLURRY_SURVEY_PERCENTAGE_MY_ACTIVITY);
    }};

    /**
     * Percent chance, from 0 to 100, that shouldPromptSurvey says yes for each type.
     */
    private static Map<SurveyType, Double> surveyChances = new HashMap<SurveyType, Double>() {{
        put(SurveyType.GENERAL, DEFAULT_PERCENTAGE_FOR_SURVEY);
        put(SurveyType.AFTER_HIKING, DEFAULT_PERCENTAGE_FOR_SURVEY);
        put(SurveyType.ROUTE_INFO, DEFAULT_PERCENTAGE_FOR_SURVEY);
        put(SurveyType.EVENT_FEATURE, DEFAULT_PERCENTAGE_FOR_SURVEY);
        put(SurveyType.MY_ACTIVITY, DEFAULT_PERCENTAGE_FOR_SURVEY);

    }};

    private static Map<SurveyType, Boolean> surveyCompleteStatuses = new HashMap<SurveyType, Boolean>() {{
        put(SurveyType.GENERAL, false);
        put(SurveyType.AFTER_HIKING, false);
        put(SurveyType.ROUTE_INFO, false);
        put(SurveyType.EVENT_FEATURE, false);
        put(SurveyType.MY_ACTIVITY, false);
    }};


    /**
     * applyPref must run before anything reads surveyCompleteStatuses, so previously finished
     * surveys are honoured.
     */
    public static void init() {
        applyPref();
        applyCachedConfig();
    }

    private static void applyPref() {
        String prefCompletedSurvey = PrefUtils.getPref("COMPLETED_SURVEY");
        if (!TextUtils.isEmpty(prefCompletedSurvey)) {
            Gson gson = new Gson();
            // The stored value is a JSON array of SurveyType names, as written by
            // markSurveyCompleted, for example ["GENERAL"].
            List<String> completedSurveys = gson.fromJson(prefCompletedSurvey, new TypeToken<ArrayList<String>>() {
                    }.getType());

            for (String surveyTypeName : completedSurveys) {
                // valueOf throws IllegalArgumentException for an unknown name, and nothing here
                // catches it.
                SurveyType surveyType = SurveyType.valueOf(surveyTypeName);
                surveyCompleteStatuses.put(surveyType, true);
            }

        }
    }

    private static void applyCachedConfig() {
        for (Map.Entry<String, SurveyType> entry : keyMappings.entrySet()) {
            SurveyType type = entry.getValue();
            // Every type is set to 0.0, so after init shouldPromptSurvey returns false for all
            // types, because no draw is below 0.
            surveyChances.put(type, 0.0);
        }
        TncManager.applyCachedConfig();
    }

    public static String getSurveyHash(SurveyType surveyType) {
        return surveyHashes.get(surveyType);
    }

    /**
     * Falls back to 0.0 for a type with no entry, such as null.
     */
    public static double getSurveyChance(SurveyType surveyType) {
        Double percentage = surveyChances.get(surveyType);
        return percentage != null ? percentage : 0.0;
    }

    public static boolean isSurveyCompleted(SurveyType surveyType) {
        Boolean isSurveyCompletedValue = surveyCompleteStatuses.get(surveyType);
        return isSurveyCompletedValue != null ? isSurveyCompletedValue : false;
    }

    /**
     * Order of checks: this survey done, then the general survey done, which blocks every type,
     * then the after-hiking session flag, and only then the chance.
     */
    public static boolean shouldPromptSurvey(SurveyType surveyType) {
        boolean isAfterHiking = surveyType == SurveyType.AFTER_HIKING;

        double surveyChance = getSurveyChance(surveyType);
        boolean isComplete = isSurveyCompleted(surveyType);
        boolean isGeneralCompleted = isSurveyCompleted(SurveyType.GENERAL);

        if (isComplete) return false;
        if (isGeneralCompleted) return false;
        if (isAfterHiking && isAfterHikingSurveyShownInCurrentSession) {
            return false;
        }

        if (surveyChance >= 100.0) return true;

        // The draw is in [0, 100). With a chance of 50, a prompt happens when the draw is below
        // 50, about half the time.
        double random = Math.random() * 100;
        return random < surveyChance;
    }

    /**
     * Rebuilds the whole list from the map rather than appending, so a type appears at most once.
     * The order follows HashMap iteration.
     */
    public static void markSurveyCompleted(SurveyType surveyType) {
        surveyCompleteStatuses.put(surveyType, true);
        List<String> completedSurveys = new ArrayList<>();
        for (Map.Entry<SurveyType, Boolean> entry : surveyCompleteStatuses.entrySet()) {

            SurveyType type = entry.getKey();
            Boolean isCompleted = entry.getValue();

            if (isCompleted) {
                completedSurveys.add(type.name());
            }
        }

        PrefUtils.remove("COMPLETED_SURVEY");
        Gson gson = new Gson();
        String completedSurveysStr = gson.toJson(completedSurveys);
        PrefUtils.savePref("COMPLETED_SURVEY", completedSurveysStr);
    }
}
