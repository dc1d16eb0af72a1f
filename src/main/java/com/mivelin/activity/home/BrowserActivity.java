/*
 * Shows a web page or a local file in a BrowserView with a top bar, set up entirely from the
 * Intent extras url, file, name and action. Without an action, it is a plain viewer with a back
 * button and an open-externally button. With an action, it becomes a blocking page whose action
 * button sends the terms acceptance through UserRepo.updateTnc, marks the popup shown and closes;
 * the back key is ignored until then.
 */
package com.mivelin.activity.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.friends.UserRepo;
import com.mivelin.manager.TncManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.widget.BrowserView;

public class BrowserActivity extends MiveLinActivity {
    BrowserView browserView;
    LinearLayout layout_container;
    String url;
    String name;
    String file;
    String action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_base_container);

        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        browserView = new BrowserView(me(), layout_container);

        url = getIntent().getStringExtra("url");
        file = getIntent().getStringExtra("file");
        name = getIntent().getStringExtra("name");
        action = getIntent().getStringExtra("action");

        TopNavManager topNavManager = new TopNavManager(me(), (LinearLayout) findViewById(R.id.layoutNavTop));
        // The title falls back to an empty string when there is no name extra; the empty listener
        // makes the title inert.
        String navName = name == null ? "" : name;
        topNavManager.addCenterItem((RelativeLayout) findViewById(R.id.layoutNavContent), 0, navName, v -> {

        });
        if (TextUtils.isEmpty(action)) {
            topNavManager.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", v -> onBackPressed());
            // Icon id 0 is passed when there is no url, and the click handler checks url too, so
            // the button does nothing in that case.
            topNavManager.addRightItem((RelativeLayout) findViewById(R.id.layoutNavContent), url != null ? R.drawable.btn_nav_browser_android : 0, "", v -> {
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    // resolveActivity checks for an app that can open the URI; if none exists, a
                    // toast is shown instead of calling startActivity.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(me(), getString(R.string.TXT_ERR_Invalid_Url), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            browserView.setAction(action, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Success and error are handled the same way: the popup is marked shown and
                    // the page closes either way, so a network failure does not keep the user
                    // here.
                    UserRepo.getInstance().updateTnc(new UserRepo.UserCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            TncManager.markPopupShown();
                            BrowserActivity.this.finish();
                        }

                        @Override
                        public void onError(String error) {
                            TncManager.markPopupShown();
                            BrowserActivity.this.finish();
                        }
                    });
                }
            });
        }

        if (url != null) {
            browserView.setWebView(url);
        }
        // The two checks are independent; when both extras are present, setWebView runs first and
        // setWebViewLocal second.
        if (file != null) {
            browserView.setWebViewLocal(file);
        }
    }

    @Override
    public void onBackPressed() {
        // In action mode, back does nothing, which leaves the action button as the only way out.
        if (!TextUtils.isEmpty(action)) {
            return;
        }
        super.onBackPressed();
    }
}
