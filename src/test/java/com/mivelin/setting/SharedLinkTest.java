/*
 * Follows shared web links into the app. follow starts LinkHandlingActivity with a VIEW intent and
 * lets the splash it starts run to the end. It then hands the splash's result back and returns
 * what the link screen started next, in the order it started them. idOf asks the test server
 * directly for a public item's id, so each link points at real data. The tests check which screens
 * open, depending on the link's t, rid and aid parameters.
 */
package com.mivelin.setting;

import android.content.Intent;
import android.net.Uri;

import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.browse.SplashActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.home.LinkHandlingActivity;
import com.mivelin.activity.tracking.TrackingDetailActivity;
import com.mivelin.app.ServerLink;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharedLinkTest extends SettingTestSupport {

    @Test
    public void openSharedRecordAndRouteLinks() throws Exception {
        // A route link carries the route's id in rid.
        String rid = idOf("Route", "Waterfall Valley Trail");
        List<Intent> started = follow("https://www.hikeshare.example/app/?t=activities&rid=" + rid);
        // Home is started first and the route detail second, so the detail sits on top of Home.
        assertEquals(HomeActivity.class.getName(), started.get(0).getComponent().getClassName());
        RouteDetailActivity route = start(RouteDetailActivity.class, started.get(1));
        waitFor(() -> screenText(route).contains("Waterfall Valley Trail"));

        String aid = idOf("Activity", "Dawn on the Reservoir Loop");
        // The same path also works on a second host, with aid naming an activity record.
        started = follow("https://www.hikeapp.example/app/?t=activities&aid=" + aid);
        // Home and then the record's detail, with nothing else started.
        assertEquals(2, started.size());
        TrackingDetailActivity record = start(TrackingDetailActivity.class, started.get(1));
        waitFor(() -> screenText(record).contains("Dawn on the Reservoir Loop"));
    }

    /** A link without "t" starts the app as usual; one without aid or rid opens only Home. */
    @Test
    public void linksWithoutRecordOrRoute() {
        // With no t parameter, the link starts only the splash in its usual mode, with noAction
        // false.
        List<Intent> started = follow("https://www.share-host.example/");
        assertEquals(1, started.size());
        assertEquals(SplashActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertFalse(started.get(0).getBooleanExtra("noAction", false));

        // A t parameter without aid or rid opens Home alone.
        started = follow("https://www.share-host.example/?t=incidents&i=T1");
        assertEquals(1, started.size());
        assertEquals(HomeActivity.class.getName(), started.get(0).getComponent().getClassName());
    }

    /** Opens the link as a browser would, lets the splash run, and returns the screens started after it. */
    private List<Intent> follow(String url) {
        LinkHandlingActivity link = start(LinkHandlingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Intent splashIntent = next(link);
        // The link screen runs the splash with noAction set, so the splash does not open Home by
        // itself.
        assertTrue(splashIntent.getBooleanExtra("noAction", false));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // The splash waits before it finishes; four seconds of main looper time lets that wait
        // pass.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        assertEquals(null, next(splash));
        // The splash's result code is handed back by hand, and the link screen then starts its own
        // screens and finishes.
        shadowOf(link).receiveResult(splashIntent, shadowOf(splash).getResultCode(), null);
        idle();
        assertTrue(link.isFinishing());
        List<Intent> started = new ArrayList<>();
        // next returns the newest screen first, so inserting each one at index 0 puts the list in
        // the order the screens were started.
        for (Intent i = next(link); i != null; i = next(link)) {
            started.add(0, i);
        }
        return started;
    }

    /** The server id of a public record or route, found by its title. */
    private static String idOf(String type, String title) throws Exception {
        // The query goes straight to the server endpoint, outside the app, so the test can learn
        // ids before following a link.
        HttpURLConnection http = (HttpURLConnection) new URL(ServerLink.SERVER_PREFIX).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            // Spaces in the title become '+', as form encoding writes them.
            out.write(("t=searchActivities&type=" + type + "&keyword=" + title.replace(' ', '+')).getBytes(StandardCharsets.UTF_8));
        }
        // The first activityId in the answer is taken; the assertion fails the test when the
        // search finds nothing.
        Matcher m = Pattern.compile("\"activityId\":\"(\\d+)\"").matcher(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(m.find());
        return m.group(1);
    }
}
