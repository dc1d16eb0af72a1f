package com.mivelin.setting;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SurveyManager sets every survey chance to 0, so the Browse tab's prompt, the way to a survey,
 * never shows.
 */
public class SurveyTest extends SettingTestSupport {

    @Test
    public void surveyPromptStaysHidden() {
        HomeActivity home = launch();
        home.findViewById(R.id.browseRoutesBtnView).performClick();
        idle();
        assertTrue(home.findViewById(R.id.generalSurveyPromptView) != null);
        assertFalse(home.findViewById(R.id.generalSurveyPromptView).isShown());
    }
}
