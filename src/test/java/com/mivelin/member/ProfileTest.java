/*
 * Checks the profile as a signed-in user sees it: totals on home that come from a track created
 * directly on the service, the profile screen's defaults, a full edit through pickers with an
 * avatar taken from the album, and the refusal of an empty display name. signedInHome creates an
 * account, launches home, signs in and brings home back to the front, and the first two tests
 * start from that state. openProfile opens the profile from home's avatar, and text reads a view's
 * text or gives null when the activity has no view with that id.
 */
package com.mivelin.member;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.EditProfileActivity;
import com.mivelin.activity.member.ProfileActivity;
import com.mivelin.manager.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends MemberTestSupport {

    @Test
    public void seeMyProfileAndTotals() throws Exception {
        HomeActivity home = signedInHome("Pia");
        // A 5.23 km hike of two hours (418 kcal, as the app reckons them), recorded on another device.
        postToServer("t", "trackCreate", "sid", UserManager.getUser().sessionId, "recType", "Activity", "gpx", "",
                "mDistance", "5230", "duration", "7200000", "calories", "418", "title", "Ridge walk");
        // Home is brought back to the front after the track exists, then the distance is polled
        // until it shows.
        returnTo(home);
        waitFor(() -> "5.23".equals(text(home, R.id.totalDistanceView)));
        assertEquals("418", text(home, R.id.caloriesView));
        assertEquals("1", text(home, R.id.countView));
        // Each shown value follows from the posted track: 7200000 ms is 2.0 hours, 5230 m is 5.23
        // km, and a pace of 2.6 is 5.23 km over 2 hours, 2.615 km/h, shown to one decimal.
        assertEquals("2.0", text(home, R.id.durationView));
        assertEquals("2.6", text(home, R.id.paceView));

        ProfileActivity profile = openProfile(home);
        String shown = screenText(profile);
        assertTrue(shown, shown.contains("Pia\n"));
        assertTrue(shown, shown.contains("Hiking Experience\nN/A\n"));
    }

    @Test
    public void editMyProfile() throws Exception {
        ProfileActivity profile = openProfile(signedInHome("Eve"));
        tap(profile, "Edit Profile");
        EditProfileActivity edit = startNextActivity(profile, EditProfileActivity.class);
        View form = decorView(edit);
        type(form, "First Name", "Eva");
        type(form, "Last Name", "Stone");
        type(form, "Display Name", "Evie");
        type(form, "Years of Hiking", "5");
        ((EditText) edit.findViewById(R.id.edit_intro)).setText("Ridges at dawn.");
        tap(form, "Hiking Experience");
        choose(edit, "Veteran Hiker");
        tap(form, "Interests");
        choose(edit, "Flowers", "Geology");

        // The avatar, picked from the album as the system's picker hands it over.
        tap(form, "Add Profile Picture");
        // Item 1 of the photo source alert is the album choice, which starts a GET_CONTENT request
        // for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult album = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        // The shadow content resolver returns the JPEG bytes for the picked URI, so the screen
        // reads a real image when it handles the result.
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo.toByteArray()));
        shadowOf(edit).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));

        tap(form, "Save Changes");
        waitFor(edit::isFinishing);
        // The edit screen finishes first and the profile behind it updates later, so the test
        // waits for the picked experience before reading the rest of the screen.
        waitFor(() -> screenText(profile).contains("Veteran Hiker"));
        String shown = screenText(profile);
        assertTrue(shown, shown.contains("Evie\nRidges at dawn.\n"));
        assertTrue(shown, shown.contains("5 years") && shown.contains("Flowers, Geology"));
        assertEquals("Eva Stone", UserManager.getUser().firstName + " " + UserManager.getUser().lastName);
        // The service keeps the picture where the app shows it from.
        try (InputStream in = new URL(UserManager.getUser().getAvator()).openStream()) {
            // Comparing the bytes shows the uploaded avatar came back unchanged from the URL the
            // app uses.
            assertArrayEquals(photo.toByteArray(), in.readAllBytes());
        }
    }

    /** A profile without a display name is not saved. */
    @Test
    public void editRefusesEmptyDisplayName() throws Exception {
        signIn(newAccount("Ned"));
        EditProfileActivity edit = start(EditProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class));
        // Only the display name is cleared; the other fields keep what the new account already
        // had.
        type(decorView(edit), "Display Name", "");
        tap(edit, "Save Changes");
        waitForAlert("Please enter Display Name");
        assertFalse(edit.isFinishing());
    }

    private HomeActivity signedInHome(String name) throws Exception {
        String email = newAccount(name);
        HomeActivity home = launch();
        signIn(email);
        returnTo(home);
        return home;
    }

    private ProfileActivity openProfile(HomeActivity home) {
        home.findViewById(R.id.userImgView).performClick();
        return startNextActivity(home, ProfileActivity.class);
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view gives null, so assertEquals on it fails with a clear mismatch instead of
        // a NullPointerException.
        return view == null ? null : view.getText().toString();
    }
}
