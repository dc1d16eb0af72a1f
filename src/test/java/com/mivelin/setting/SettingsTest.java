/*
 * Checks Settings from the user's side: the language choice, preferences that are kept, and the
 * database backup. Each test reaches Settings through openSettings and changes values by their
 * visible labels with choose and switchOf. To check what was kept, a test starts a fresh
 * SettingActivity from a new intent, so the values are read back from storage rather than from the
 * screen just edited. Screen text comes as one line per visible label, which is why the checks
 * join labels and values with newlines.
 */
package com.mivelin.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.mivelin.R;
import com.mivelin.activity.home.BrowserActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.setting.FaqActivity;
import com.mivelin.activity.setting.SettingActivity;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends SettingTestSupport {

    @Test
    public void changeLanguageRestartsHomeInIt() {
        SettingActivity settings = openSettings();

        // Choosing a language makes Settings start Home again; that restart intent is checked
        // next.
        choose(settings, "Language", "繁體中文");

        Intent restart = next(settings);
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        HomeActivity home = start(HomeActivity.class, restart);
        // Home's own tab labels are already in the chosen language after the restart.
        assertTrue(screenText(home).contains("瀏覽\n開始記錄"));
        home.findViewById(R.id.settingView).performClick();
        String shown = screenText(start(SettingActivity.class, next(home)));
        assertTrue(shown, shown.startsWith("設定\n已記錄路線的外觀\n"));
        assertTrue(shown.contains("語言\n繁體中文\n"));
    }

    /** Simplified Chinese picks the _sc asset pages and the zh web tutorial. */
    @Test
    public void simplifiedChinesePagesFollowTheChoice() {
        SettingActivity settings = openSettings();
        choose(settings, "Language", "简体中文");
        // Instead of following the restart to Home, a new Settings screen is started directly,
        // which is enough to read the saved language back.
        settings = start(SettingActivity.class, new Intent(settings, SettingActivity.class));
        assertTrue(screenText(settings).contains("语言\n简体中文\n"));

        tap(settings, "关于 MiveLin");
        BrowserActivity about = start(BrowserActivity.class, next(settings));
        // The page appears after a short delay, so the main looper is run ahead 200 ms before the
        // screen is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(screenText(about).startsWith("关于 MiveLin"));
        WebView page = about.findViewById(R.id.browserView);
        // The page is loaded as data with a base URL rather than from a URL, so the check looks at
        // its HTML content.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>关于 MiveLin</h1>"));

        tap(settings, "常见问题");
        FaqActivity faq = start(FaqActivity.class, next(settings));
        // Expanding the first question reveals the link to the tutorial.
        tap(faq, "1. MiveLin 能做什么？");
        tap(faq, "阅读使用教程");
        // The tutorial address is the server base followed by the path for the chosen language.
        assertEquals(ServerLink.SERVER_ + "/zh/tutorial", next(faq).getStringExtra("url"));
    }

    @Test
    public void preferencesAreKept() {
        SettingActivity settings = openSettings();

        // A click flips each switch, so the read-back below shows their defaults: Broken Line and
        // My Location start on, and the other two start off.
        switchOf(settings, "Use Broken Line").performClick();
        switchOf(settings, "Semi-transparent Line").performClick();
        switchOf(settings, "Upload Photos over Wi-Fi Only").performClick();
        switchOf(settings, "Show My Location During Events").performClick();
        choose(settings, "Line Width", "Thick");
        choose(settings, "Line Gap", "Large");
        choose(settings, "Default Map", "OpenCycleMap");
        choose(settings, "Default Activity Record Privacy", "Friends Only");

        // A new screen reads every value back from storage.
        settings = start(SettingActivity.class, new Intent(settings, SettingActivity.class));
        String shown = screenText(settings);
        assertTrue(shown, shown.contains("Line Width\nThick\nLine Gap\nLarge\n"));
        assertTrue(shown.contains("Default Map\nOpenCycleMap\nDefault Activity Record Privacy\nFriends Only\n"));
        assertFalse(switchOf(settings, "Use Broken Line").isChecked());
        assertTrue(switchOf(settings, "Semi-transparent Line").isChecked());
        assertTrue(switchOf(settings, "Upload Photos over Wi-Fi Only").isChecked());
        assertFalse(switchOf(settings, "Show My Location During Events").isChecked());
        // The preference stores a code for the privacy choice rather than its label.
        assertEquals("friends", App.me.getPref(App.PREF_PRIVACY));
    }

    /**
     * The backup copies the database from the data directory under the package name the code
     * names; that file is not there, so the tap opens no mail chooser and says nothing.
     */
    @Test
    public void backUpDatabaseAndSeeVersion() {
        SettingActivity settings = openSettings();
        // The version is the last line on the screen, directly under the backup row.
        assertTrue(screenText(settings).endsWith("Back Up Database\nVersion: \n3.5.3.2024081511\n"));
        // Clearing the recorded intents makes a null from next mean the backup started nothing.
        shadowOf(settings).clearNextStartedActivities();

        tap(settings, "Back Up Database");

        assertNull(next(settings));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(settings.isFinishing());
    }

    /** A backup is kept in the app's own cache and handed to the mail app by a granted content link. */
    @Test
    public void backUpDatabaseStaysPrivate() throws Exception {
        SettingActivity settings = openSettings();
        // A database file with known bytes is written where the backup reads it; the finally block
        // removes it so that no other test sees it.
        File db = new File(Environment.getDataDirectory(), "/data/com.computancy.countrypark/databases/mivelin.db");
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), "rows".getBytes());
        shadowOf(settings).clearNextStartedActivities();

        try {
            tap(settings, "Back Up Database");
        } finally {
            db.delete();
        }

        // The backup starts a chooser, and the mail send intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent send = next(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The copy goes to the app's cache rather than to shared storage, and it keeps the exact
        // bytes that were written.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "mivelin.db").exists());
        assertEquals("rows", new String(Files.readAllBytes(new File(settings.getCacheDir(), "mivelin.db").toPath())));
    }
}
