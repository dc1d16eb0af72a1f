/*
 * Builds a scrolling list of 19 questions and answers from string resources, one FaqView per
 * entry, added to the container in list order. Every entry gets the same callback, which opens the
 * web tutorial in the in-app browser. The path language is zh for the two Chinese modes and en
 * otherwise.
 */
package com.mivelin.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.home.BrowserActivity;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.Faq;
import com.mivelin.widget.FaqView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaqActivity extends MiveLinActivity {
	LinearLayout layout_container;
	ArrayList<FaqView> faqViews;
	List<Faq> faqs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_faq);

		layout_container = (LinearLayout)findViewById(R.id.layout_container);

		TopNavManager topNav = new TopNavManager(me(), (LinearLayout)findViewById(R.id.layoutNavTop));
		topNav.addCenterItem((RelativeLayout)findViewById(R.id.layoutNavContent), 0, getString(R.string.TXT_SETTING_FAQ), v -> {

		});
		topNav.addLeftItem((RelativeLayout)findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "",
				v -> onBackPressed());
		// A right-hand nav item with no icon, label or action.
		topNav.addRightItem((RelativeLayout)findViewById(R.id.layoutNavContent), 0, "", v -> {

		});

		// Arrays.asList gives a fixed-size list. Its order is the display order, and each position
		// becomes the index passed to setFaq.
		faqs = Arrays.asList(
				new Faq(getString(R.string.TXT_FAQ_Question_1), getString(R.string.TXT_FAQ_Answer_1)),
				new Faq(getString(R.string.TXT_FAQ_Question_2), getString(R.string.TXT_FAQ_Answer_2)),
				new Faq(getString(R.string.TXT_FAQ_Question_3), getString(R.string.TXT_FAQ_Answer_3)),
				new Faq(getString(R.string.TXT_FAQ_Question_4), getString(R.string.TXT_FAQ_Answer_4)),
				new Faq(getString(R.string.TXT_FAQ_Question_5), getString(R.string.TXT_FAQ_Answer_5)),
				new Faq(getString(R.string.TXT_FAQ_Question_6), getString(R.string.TXT_FAQ_Answer_6)),
				new Faq(getString(R.string.TXT_FAQ_Question_7), getString(R.string.TXT_FAQ_Answer_7)),
				new Faq(getString(R.string.TXT_FAQ_Question_8), getString(R.string.TXT_FAQ_Answer_8)),
				new Faq(getString(R.string.TXT_FAQ_Question_9), getString(R.string.TXT_FAQ_Answer_9)),
				new Faq(getString(R.string.TXT_FAQ_Question_10), getString(R.string.TXT_FAQ_Answer_10)),
				new Faq(getString(R.string.TXT_FAQ_Question_11), getString(R.string.TXT_FAQ_Answer_11)),
				new Faq(getString(R.string.TXT_FAQ_Question_12), getString(R.string.TXT_FAQ_Answer_12)),
				new Faq(getString(R.string.TXT_FAQ_Question_13), getString(R.string.TXT_FAQ_Answer_13)),
				new Faq(getString(R.string.TXT_FAQ_Question_14), getString(R.string.TXT_FAQ_Answer_14)),
				new Faq(getString(R.string.TXT_FAQ_Question_15), getString(R.string.TXT_FAQ_Answer_15)),
				new Faq(getString(R.string.TXT_FAQ_Question_16), getString(R.string.TXT_FAQ_Answer_16)),
				new Faq(getString(R.string.TXT_FAQ_Question_17), getString(R.string.TXT_FAQ_Answer_17)),
				new Faq(getString(R.string.TXT_FAQ_Question_18), getString(R.string.TXT_FAQ_Answer_18)),
				new Faq(getString(R.string.TXT_FAQ_Question_19), getString(R.string.TXT_FAQ_Answer_19))
		);

		// Clears the container before adding, so only the FaqViews built below are shown.
		layout_container.removeAllViews();
		faqViews = new ArrayList<>();
		for (int i = 0; i < faqs.size(); i++) {
			final FaqView faqView = new FaqView(this);
			faqView.setFaq(faqs.get(i), i);
			// Draws a separator under every entry but the last: with 19 entries, indices 0 to 17
			// get one and 18 does not.
			faqView.setShowSeparator(i < faqs.size() - 1);
			faqView.setCallback(() -> {
				goBrowser(ServerLink.SERVER_ + "/" + getWebTutorialLang() + "/tutorial", "");
			});
			faqViews.add(faqView);
			layout_container.addView(faqView);
		}


	}

	/**
	 * LANG_HANT and LANG_HANS give zh. LANG_ENG and any other mode fall through to en.
	 */
	private String getWebTutorialLang() {
		if (App.me.getLanguageMode() != App.LANG_ENG) {
			if (App.me.getLanguageMode() == App.LANG_HANT || App.me.getLanguageMode() == App.LANG_HANS) {
				return "zh";
			}
		}
		return "en";
	}

	/**
	 * Passes the link and title as the url and name extras; the tutorial callback sends an empty
	 * title.
	 */
	private void goBrowser(String urlLink, String title) {
		Intent intent = new Intent(me(), BrowserActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", urlLink);
		bundle.putString("name", title);
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
