/*
 * Shows one news item that arrives with the launching intent. onCreate inflates the layout, then
 * init wires up the views, the top bar and the button listener, and reads the NewsFeed extra.
 * bindInfo then fills in the image, title and message. The open-web-page button sends the item's
 * action link to BrowserActivity.
 */
package com.mivelin.activity.newsfeed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.home.BrowserActivity;
import com.mivelin.model.NewsFeed;
import com.mivelin.widget.TopNavBar;

import mehdi.sakout.fancybuttons.FancyButton;

public class NewsFeedArticleActivity extends MiveLinActivity {
    public static final String EXTRA_NEWSFEED = "EXTRA_NEWSFEED";

    private NewsFeed newsFeed;
    private ImageView imageView;
    private TextView titleView;
    private TextView descpView;
    private RelativeLayout topnavbarView;
    private FancyButton openWebPageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeed_article);
        // init must run before bindInfo, because bindInfo reads newsFeed and init is what assigns
        // it from the intent.
        init();
        bindInfo();
    }

    private void init(){
        imageView = findViewById(R.id.imageView);
        titleView = findViewById(R.id.titleView);
        descpView = findViewById(R.id.descpView);
        openWebPageView = findViewById(R.id.openWebPageView);
        // The lambda reads newsFeed when the button is clicked, not when the listener is
        // registered, so the assignment later in init still reaches it. The browser page gets an
        // empty name.
        openWebPageView.setOnClickListener(v -> {
            goBrowser(newsFeed.actionLink,"");
        });

        TopNavBar topNavBar = TopNavBar.create(this, R.id.topnavbarView);
        topNavBar.setLeftIcon(R.drawable.as_btn_top_back_white);
        topNavBar.setTitle(R.string.TXT_NEWS_News);
        topNavBar.setBackgroundColor(R.color.COLOR_Blue);
        topNavBar.getLeftIconView().setOnClickListener(v -> {
            finish();
        });
        // NewsFeedFragment.goToArticlePage puts this extra as a Serializable NewsFeed under
        // EXTRA_NEWSFEED.
        newsFeed = (NewsFeed) getIntent().getSerializableExtra(EXTRA_NEWSFEED);
    }

    private void bindInfo() {
        // fit() scales the loaded picture to the view's measured size. Without a picture URL, no
        // image is loaded and the view gets a grey background instead.
        if (!TextUtils.isEmpty(newsFeed.picture)) {
            Picasso.with(this).load(newsFeed.picture).fit().into(imageView);
        } else {
            imageView.setBackgroundColor(getColor(R.color.grey33));
        }
        // An empty title or message leaves the text view showing whatever the layout set.
        if (!TextUtils.isEmpty(newsFeed.title)) {
            titleView.setText(newsFeed.title);
        }
        if (!TextUtils.isEmpty(newsFeed.message)) {
            descpView.setText(newsFeed.message);
        }
        // When hasActionLink is false, GONE takes the button out of the layout rather than only
        // hiding it.
        if (newsFeed.hasActionLink()) {
            openWebPageView.setVisibility(View.VISIBLE);
        } else {
            openWebPageView.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the url and name to the browser as Bundle strings under the keys url and name.
     */
    private void goBrowser(String url, String name) {
        Intent intent = new Intent(me(), BrowserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("name", name);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openWebPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(newsFeed.actionLink));
        startActivity(intent);
    }
}
