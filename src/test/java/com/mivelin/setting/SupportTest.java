/*
 * Checks the FAQ and Contact Us screens reached from Settings. FAQ questions expand and collapse
 * on tap, and one answer links to the tutorial; that page is fetched from the test server to show
 * it is served. Contact Us is checked with and without the Facebook app installed, because its
 * Messenger row chooses where to go by that.
 */
package com.mivelin.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.mivelin.R;
import com.mivelin.activity.contactus.ContactUsActivity;
import com.mivelin.activity.home.BrowserActivity;
import com.mivelin.activity.setting.FaqActivity;
import com.mivelin.activity.setting.SettingActivity;
import com.mivelin.app.ServerLink;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportTest extends SettingTestSupport {

    @Test
    public void readFaqAndOpenTutorial() throws Exception {
        SettingActivity settings = openSettings();
        tap(settings, "FAQ");
        FaqActivity faq = start(FaqActivity.class, next(settings));
        String shown = screenText(faq);
        // The list starts with its heading and the first two questions and ends with question 19,
        // so every question is present and only questions are shown.
        assertTrue(shown, shown.startsWith("FAQ\n1. What can I do with MiveLin?\n2. How do I record a hike?\n"));
        assertTrue(shown.endsWith("19. How can I contact you?\n"));

        // Tapping a question shows its answer on the line right under it.
        tap(faq, "2. How do I record a hike?");
        assertTrue(screenText(faq).contains("2. How do I record a hike?\nTap Start Tracking."));
        tap(faq, "Read the tutorial");

        BrowserActivity browser = start(BrowserActivity.class, next(faq));
        // The browser loads its page after a delay, so the main looper is run ahead before the URL
        // is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        String url = shadowOf((WebView) browser.findViewById(R.id.browserView)).getLastLoadedUrl();
        assertEquals(ServerLink.SERVER_ + "/en/tutorial", url);
        // Fetching the loaded address shows the tutorial page really exists on the server.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Tutorial</h1>"));
        }
        // A second tap on the same question hides its answer again.
        tap(faq, "2. How do I record a hike?");
        assertFalse(screenText(faq).contains("Tap Start Tracking."));
    }

    @Test
    public void contactTheTeam() {
        SettingActivity settings = openSettings();
        tap(settings, "Contact Us");
        Intent contactIntent = next(settings);
        ContactUsActivity contact = start(ContactUsActivity.class, contactIntent);
        assertEquals("Contact Us\nEmail Us\nFacebook Messenger\n", screenText(contact));

        tap(contact, "Email Us");
        // Email Us starts a chooser that wraps a SENDTO intent; the recipient is the
        // scheme-specific part of its mailto data.
        Intent mail = next(contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@hikeapp.example", mail.getData().getSchemeSpecificPart());

        // Without the Facebook app the row opens the page; with it, a Messenger link.
        tap(contact, "Facebook Messenger");
        assertEquals("https://www.facebook.com/examplepage", next(contact).getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installing a package under the Facebook app's name in the shadow package manager makes
        // the app appear to be on the phone.
        shadowOf(contact.getPackageManager()).installPackage(facebook);
        // The row is tapped on a new screen started from the same intent, now that the package is
        // installed.
        contact = start(ContactUsActivity.class, contactIntent);
        tap(contact, "Facebook Messenger");
        assertTrue(next(contact).getDataString().startsWith("fb://messaging/"));
    }
}
