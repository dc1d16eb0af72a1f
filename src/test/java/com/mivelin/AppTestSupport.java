package com.mivelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivelin.activity.browse.SplashActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.LoginActivity;
import com.mivelin.app.ServerLink;
import com.mivelin.stubserver.StubServer;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.mivelin.app.App;
import com.mivelin.app.MarkerConstant;
import com.mivelin.service.TrackingService;
import com.mivelin.util.UtilActivity;

import com.mivelin.manager.MapManager;
import com.mivelin.manager.UploadManager;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Starts the backend replacement once, points the app's ServerLink at it, and launches the app as
 * the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static final String PASSWORD = "secret1";

    private static StubServer server;
    private static int accounts;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            // The static map images' http hosts go through the replacement as a proxy (loopback is not proxied).
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        Map<String, String> urls = server.serverLinkUrls();
        ServerLink.SERVER_PREFIX = urls.get("SERVER_PREFIX");
        ServerLink.SERVER_ = urls.get("SERVER_");
        ServerLink.SERVER_ELEVATION = urls.get("SERVER_ELEVATION");
        ServerLink.GET_MIVELIN_ROUTE = urls.get("GET_MIVELIN_ROUTE");
        ServerLink.SEARCH_NAME_BY_LOCATION = urls.get("SEARCH_NAME_BY_LOCATION");
        ServerLink.SEARCH_LOCATION_BY_NAME = urls.get("SEARCH_LOCATION_BY_NAME");
        for (int i = 0; i < MapManager.TILE_HOSTS.length; i++) {
            MapManager.TILE_HOSTS[i] = server.baseUrl() + "/tiles/" + i + "/";
        }
        MarkerConstant.initMarkerTypes();
    }

    /**
     * Each test gets a new App, but static state outlives it: App.onCreate sets Picasso's
     * singleton once, the event buses would still hold the last test's screens, FileProvider keeps
     * folders of the last test's directory, the tracking service its location manager, the
     * lifecycle times would make the next screen look back from background, and a hike or upload
     * left running would stop the next test's location updates and uploads. (MarkerConstant's
     * names, kept in the language of the test that first used them, are read anew before each.)
     */
    @After
    public void releaseStaticState() throws Exception {
        clear(Picasso.class, "singleton");
        clear(EventBus.class, "defaultInstance");
        clear(LocalBroadcastManager.class, "mInstance");
        clear(TrackingService.class, "locationManager");
        clear(TrackingService.class, "mLastLocation");
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field pause = UtilActivity.class.getDeclaredField("pauseTime");
        pause.setAccessible(true);
        pause.set(null, 0L);
        Field stop = UtilActivity.class.getDeclaredField("stopTime");
        stop.setAccessible(true);
        stop.set(null, 0L);
        AccessToken.setCurrentAccessToken(null);
        TrackingService.isTracking = false;
        TrackingService.isGpsConnected = false;
        App.isNetworkAvailable = true;
        Field uploading = UploadManager.class.getDeclaredField("isRunning");
        uploading.setAccessible(true);
        uploading.set(null, false);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The user leaves the app from this screen and later comes back to it. */
    protected static void leaveAndReturn(Activity activity) {
        lifecycle(activity, "performPause");
        // The system stops the screen a moment after pausing it: the app tells the two apart by time.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        lifecycle(activity, "performStop", from(boolean.class, false), from(String.class, "leave"));
        lifecycle(activity, "performRestart", from(boolean.class, true));
        lifecycle(activity, "performResume", from(boolean.class, false), from(String.class, "return"));
    }

    /** Runs one of the activity's lifecycle steps as the system does, fragments included. */
    protected static void lifecycle(Activity activity, String step, ReflectionHelpers.ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, step, args);
        idle();
    }

    /** The MAIN/LAUNCHER intent to SplashActivity, run until the splash opens the home screen. */
    protected HomeActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        return start(HomeActivity.class, next);
    }

    /** Registers an account with the backend replacement itself and returns its email. */
    protected static String newAccount(String nickName) throws IOException {
        String email = nickName.toLowerCase() + "." + (++accounts) + "." + System.nanoTime() + "@example.com";
        postToServer("t", "registerAccount", "password1", PASSWORD, "password2", PASSWORD, "email", email, "nickName", nickName);
        return email;
    }

    /** Posts one request to the backend replacement, as another device would, as name, value pairs; returns its answer. */
    protected static String postToServer(String... namesAndValues) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(ServerLink.SERVER_PREFIX).openConnection();
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Signs in on the login screen as a person would, and waits until it closes. */
    protected LoginActivity signIn(String email) {
        LoginActivity login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.emailInputView)).setText(email);
        ((EditText) login.findViewById(R.id.passwordInputView)).setText(PASSWORD);
        login.findViewById(R.id.loginBtnView).performClick();
        waitFor(login::isFinishing);
        return login;
    }

    /** Starts the activity an Intent names, as the system would. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Starts the screen that the activity asked for last, which must be of this type, as the system would. */
    protected <T extends Activity> T startNextActivity(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** Starts the newest screen of this type that the activity asked for (passing newer ones of other types). */
    protected <T extends Activity> T startNextActivityOfType(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return start(type, intent);
    }

    /** The controllers of the screens that start() opened, to move them through their lifecycle. */
    protected final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while requests to the server finish. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of every shown TextView under the view, one a line. */
    public static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    protected static View decorView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The text of every shown TextView of the screen, one a line. */
    protected static String screenText(Activity activity) {
        return visibleText(decorView(activity));
    }

    /** The first shown TextView under the view that passes the test. */
    protected static View findView(View view, Predicate<TextView> shows) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && shows.test((TextView) view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), shows);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view whose whole text is the text. */
    protected static View findViewShowing(View root, String text) {
        return findView(root, view -> text.contentEquals(view.getText()));
    }

    /** The first shown view whose text contains the text. */
    protected static View findViewContaining(View root, String text) {
        return findView(root, view -> view.getText().toString().contains(text));
    }

    /** The view or its nearest clickable parent: the one that takes a finger's tap. */
    protected static View clickableAround(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the shown view with this text (or the clickable view around it) and lets the screen settle. */
    protected static void tap(View root, String text) {
        tapAround(findViewShowing(root, text), text);
    }

    /** Taps the text on the screen, and returns the screen. */
    protected static <T extends Activity> T tap(T screen, String text) {
        tap(decorView(screen), text);
        return screen;
    }

    /** Taps the first shown view whose text contains the text (or the clickable view around it). */
    protected static void tapTextContaining(View root, String text) {
        tapAround(findViewContaining(root, text), text);
    }

    protected static void tapTextContaining(Activity screen, String text) {
        tapTextContaining(decorView(screen), text);
    }

    private static void tapAround(View found, String text) {
        assertNotNull("no view shows " + text, found);
        clickableAround(found).performClick();
        idle();
    }
}
