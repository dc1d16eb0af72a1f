/*
 * Drives the hike record screens under Robolectric against the backend that post reaches over
 * HTTP. Each test seeds hikes on the server with seedHike or post, signs in, then taps through the
 * dashboard, record, full map, photo, edit, share and search screens. The private helpers chain
 * the common paths: openFromRecentRecords goes into the record screen, openMarkerPhoto goes from
 * its full map to the photo screen, and search goes from the dashboard into the search screen. To
 * make the app's next request fail, a test posts an updateDevice logout for the current session,
 * then signs in again for the retry. Results are checked through the visible text of window views
 * and through the server's own answers.
 */
package com.mivelin.tracking;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.browse.SearchActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.planning.MarkerInfoActivity;
import com.mivelin.activity.tracking.TrackingDetailActivity;
import com.mivelin.activity.tracking.TrackingDetailMapActivity;
import com.mivelin.activity.tracking.TrackingEditActivity;
import com.mivelin.activity.tracking.TrackingFinishActivity;
import com.mivelin.activity.tracking.TrackingShareActivity;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.widget.CommonDialog;
import com.mivelin.widget.InfoEditView;

import org.junit.Test;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recent hikes and failed uploads, a hike's record, edit, delete, photos, share, search. */
public class HikeRecordsTest extends HikeTestSupport {

    /**
     * Reads the text of the whole window, so dialogs in the activity's layout and every section of
     * the screen count, not just one view.
     */
    private static String shown(android.app.Activity screen) {
        return visibleText(screen.getWindow().getDecorView());
    }

    /** The dashboard's Recent records row of the hike, tapped, and the record screen once loaded. */
    private TrackingDetailActivity openFromRecentRecords(HomeActivity home, String title) {
        // The click goes to the row's layoutContent child, because the row view that row returns
        // is not itself the tap target.
        row(home.findViewById(R.id.recyclerView), title).findViewById(R.id.layoutContent).performClick();
        TrackingDetailActivity detail = startNextActivityOfType(home, TrackingDetailActivity.class);
        // Participants is used as the sign that the record finished loading; text asserted before
        // it appears would be missing.
        waitFor(() -> shown(detail).contains("Participants"));
        return detail;
    }

    /** A hike whose upload the server refused stays listed as not uploaded until the hiker retries. */
    @Test
    public void retryAFailedUpload() throws Exception {
        // Records a real hike through the tracking screens, so the upload comes from the app's own
        // service and not from seedHike.
        HomeActivity home = signedInHome("Hiker");
        TrackingFinishActivity summary = finishHike(startHike(home));
        // Ends the session on the server before Save, so the upload the save starts is refused.
        post("t=updateDevice&logout=true&sid=" + UserManager.getUser().sessionId);
        summary.saveBtnView.performClick();
        // Polled because the notice appears only after runServices has delivered the upload
        // service's start.
        waitFor(() -> uploadNotice().equals("Could not upload the activity."));
        signIn(email);
        // The dashboard is built from the intent the summary started, as it would be after Save.
        home = start(HomeActivity.class, shadowOf(summary).getNextStartedActivity());
        RecyclerView list = home.findViewById(R.id.recyclerView);
        View row = row(list, "Hike");
        // imgIndicatorView is the not-uploaded mark; the server check on the next line confirms it
        // holds no activity for the user.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgIndicatorView).getVisibility());
        assertEquals("[]", post("t=searchActivities&type=Activity&uid=" + UserManager.getUser().userId));

        row.findViewById(R.id.layoutContent).performClick();
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry instanceof CommonDialog);
        // right_btn is the retry choice of the CommonDialog that a tap on a not-uploaded row
        // opens.
        retry.findViewById(R.id.right_btn).performClick();
        // Kowloon is the district the server reports, so a row showing it is the uploaded record;
        // the indicator must then be gone.
        waitFor(() -> rowWith(list, "Kowloon") != null);
        assertEquals(View.GONE, rowWith(list, "Hike").findViewById(R.id.imgIndicatorView).getVisibility());
    }

    /** The text of the upload service's notification, once the app's service starts have run. */
    private String uploadNotice() {
        try {
            // Any checked exception is rethrown unchecked, so uploadNotice declares no throws
            // clause.
            runServices();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 101; before anything is posted it is null.
        Notification upload = shadowOf(notifications).getNotification(101);
        // An empty string while no notice exists lets a caller keep polling for a text instead of
        // failing with a null.
        return upload == null ? "" : String.valueOf(upload.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void viewAHikeRecord() throws Exception {
        // The numbers asserted below follow from seedHike: 1110 m gives 1.11km, 1200000 ms gives
        // 20 Mins, and 1.11 km over a third of an hour gives 3.33km/h.
        newHiker("Hiker");
        seedHike(email, "Ridge walk", "IMG_1.jpg");
        TrackingDetailActivity detail = openFromRecentRecords(signedInHome(), "Ridge walk");
        String text = shown(detail);
        // The line breaks fix the order in which the labels and values show on screen.
        assertTrue(text, text.contains("Ridge walk\nHiker\nStart Time\n"));
        assertTrue(text, text.contains("Distance\n1.11km\nAvg. Pace\n3.33km/h\nDuration\n20 Mins\nCalories\n88kcal\nDistricts\nKowloon\nPrivacy\nPublic"));
        // Edit shows because the record belongs to the signed-in hiker; viewOthersHikeById checks
        // the opposite.
        assertTrue(detail.findViewById(R.id.btnEditTrack).isShown());
        // The chart's caption gives the elevation's range, not the pace's.
        waitFor(() -> shown(detail).contains("Max. elevation: 340.00m Min. elevation: 120.00m"));

        // The full map shows the track and its marker, named as typed.
        detail.findViewById(R.id.zoomImgView).performClick();
        // The seeded trace has three points, so one polyline on the full map must carry exactly 3
        // points.
        TrackingDetailMapActivity map = startNextActivityOfType(detail, TrackingDetailMapActivity.class);
        PhotoActivity photo = openMarkerPhoto(map);
        assertTrue(overlays(map, Polyline.class).stream().anyMatch(line -> line.getActualPoints().size() == 3));
        // The description holds &, quotes and angle brackets, to check it shows as typed and not
        // escaped or cut.
        assertTrue(shown(photo), shown(photo).contains("Tea & \"buns\" <stall>"));
    }

    /** On the record's full map: the marker named as typed, tapped, and the photo screen its bubble opens. */
    private PhotoActivity openMarkerPhoto(TrackingDetailMapActivity map) {
        // Markers are added to the map after it opens, so the wait comes before the lookup, which
        // would otherwise throw on an empty Optional.
        waitFor(() -> overlays(map, Marker.class).stream().anyMatch(m -> "Landscape".equals(m.getTitle())));
        Marker marker = overlays(map, Marker.class).stream().filter(m -> "Landscape".equals(m.getTitle())).findFirst().get();
        // The info window has to be shown before its view exists to find imgPhoto in.
        marker.showInfoWindow();
        marker.getInfoWindow().getView().findViewById(R.id.imgPhoto).performClick();
        return startNextActivityOfType(map, PhotoActivity.class);
    }

    /** A marker delete that cannot reach the server, or that it refuses, keeps the marker; the retry deletes that one. */
    @Test
    public void deleteAMarkerAfterAFailedTry() throws Exception {
        newHiker("Hiker");
        // The aid is kept so the server can be asked at the end whether the marker is gone.
        String aid = seedHike(email, "Ridge walk", "IMG_1.jpg");
        TrackingDetailActivity detail = openFromRecentRecords(signedInHome(), "Ridge walk");
        detail.findViewById(R.id.zoomImgView).performClick();
        PhotoActivity photo = openMarkerPhoto(startNextActivityOfType(detail, TrackingDetailMapActivity.class));
        photo.findViewById(R.id.edit).performClick();
        MarkerInfoActivity info = startNextActivityOfType(photo, MarkerInfoActivity.class);

        // SERVER_PREFIX is static and shared, so the real prefix is saved and put back before post
        // is used again.
        String server = ServerLink.SERVER_PREFIX;
        // The test expects the connect-fail alert for requests to this address.
        ServerLink.SERVER_PREFIX = "http://localhost:1/";
        info.findViewById(R.id.textMarkerDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && info.getString(R.string.TXT_APP_Connect_Fail)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After a failed delete the marker screen must stay open, so the user can try again.
        assertFalse(info.isFinishing());
        // Restored here because post on the next line reads SERVER_PREFIX too.
        ServerLink.SERVER_PREFIX = server;
        // The server refuses the next try: the session has ended.
        post("t=updateDevice&logout=true&sid=" + UserManager.getUser().sessionId);
        info.findViewById(R.id.textMarkerDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        waitFor(() -> "Your session has expired. Please log in again."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(info.isFinishing());
        // A fresh session lets the third try through, and the screen then closes.
        signIn(email);
        info.findViewById(R.id.textMarkerDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        waitFor(info::isFinishing);
        // {} from getMarkers means the hike has no marker left.
        assertEquals("{}", post("t=getMarkers&i=" + aid));
    }

    /** Opened by id, as a shared link opens it: another hiker's record has no edit or delete; a gone one closes. */
    @Test
    public void viewOthersHikeById() throws Exception {
        String aid = seedHike(newAccount("Ann"), "Ann's ridge", null);
        newHiker("Hiker");
        signedInHome();
        // The extras t=activities and aid match the query of the link the share sheet gets in
        // shareAHikeAsAnImage.
        Intent byId = new Intent(app, TrackingDetailActivity.class).putExtra("t", "activities").putExtra("aid", aid);
        TrackingDetailActivity detail = start(TrackingDetailActivity.class, byId);
        waitFor(() -> shown(detail).contains("Ann's ridge"));
        // Another hiker's record offers Start Tracking, while Edit and Delete are absent.
        assertTrue(shown(detail).contains("Start Tracking"));
        assertFalse(shown(detail).contains("Edit"));
        assertFalse(shown(detail).contains("Delete"));

        // putExtra changes the same intent and returns it, so only aid differs from the first
        // launch.
        TrackingDetailActivity gone = start(TrackingDetailActivity.class, byId.putExtra("aid", "999999"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No result found."));
        // Dismissing the No result found. dialog must close the screen.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        assertTrue(gone.isFinishing());
    }

    @Test
    public void editAHike() throws Exception {
        newHiker("Hiker");
        String aid = seedHike(email, "Ridge walk", null);
        HomeActivity home = signedInHome();
        TrackingDetailActivity detail = openFromRecentRecords(home, "Ridge walk");
        detail.findViewById(R.id.btnEditTrack).performClick();
        TrackingEditActivity edit = startNextActivityOfType(detail, TrackingEditActivity.class);
        ((InfoEditView) edit.findViewById(R.id.title)).getEditView().setText("Ridge walk at dawn");
        ((InfoEditView) edit.findViewById(R.id.description)).getEditView().setText("Mist over the reservoir");
        // The waitFor that follows only proves the edit screen closed; the server answer then
        // proves the save.
        edit.findViewById(R.id.save_btn).performClick();
        waitFor(edit::isFinishing);

        String stored = post("t=searchActivities&type=Activity&aid=" + aid);
        assertTrue(stored, stored.contains("\"title\":\"Ridge walk at dawn\",\"description\":\"Mist over the reservoir\""));
        // The distance is unchanged, so the edit did not reset fields the form does not show.
        assertTrue(stored, stored.contains("\"distance\":\"1.11\""));
        // Back on the dashboard, the edited record is listed.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), null);
        detail.onBackPressed();
        // The record screen's result is forwarded to the dashboard the same way; the listed title
        // then shows that the dashboard reloaded.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, shadowOf(detail).getResultCode(), null);
        row(home.findViewById(R.id.recyclerView), "Ridge walk at dawn");
    }

    @Test
    public void deleteAHike() throws Exception {
        newHiker("Hiker");
        String aid = seedHike(email, "Ridge walk", null);
        TrackingDetailActivity detail = openFromRecentRecords(signedInHome(), "Ridge walk");
        detail.findViewById(R.id.delete).performClick();
        // The confirmation dialog is read right after the tap, so it must be the latest one shown.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(visibleText(confirm.getWindow().getDecorView()).contains("Delete this record?"));
        confirm.findViewById(R.id.btnDelete).performClick();
        waitFor(detail::isFinishing);
        // [] means the server no longer holds the activity under that aid.
        assertEquals("[]", post("t=searchActivities&type=Activity&aid=" + aid));
    }

    /** "Upload Again" sends the marker photos still on the device, and says so when none is. */
    @Test
    public void reuploadMissingPhotos() throws Exception {
        newHiker("Hiker");
        // The seeded marker names IMG_1.jpg, but no such file exists yet in the app's files dir,
        // so the first try finds nothing to send.
        String aid = seedHike(email, "Ridge walk", "IMG_1.jpg");
        TrackingDetailActivity detail = openFromRecentRecords(signedInHome(), "Ridge walk");
        detail.findViewById(R.id.reupload).performClick();
        Dialog none = ShadowDialog.getLatestDialog();
        assertTrue(visibleText(none.getWindow().getDecorView()).contains("no longer on this device"));
        none.findViewById(R.id.ok).performClick();

        // The file is written under mivelin_photo with the marker's photo name, to be found by the
        // second Upload Again.
        File photos = new File(app.getFilesDir(), "mivelin_photo");
        try (FileOutputStream photo = new FileOutputStream(new File(photos, "IMG_1.jpg"))) {
            // A 40 by 30 image, so its width can later tell the bitmap loaded back apart from the
            // placeholder.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        detail.findViewById(R.id.reupload).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The count in the question is 1, for the single marker photo now on the device.
        assertTrue(visibleText(ask.getWindow().getDecorView()).contains("1 photos have not been uploaded. Upload them again?"));
        ask.findViewById(R.id.yes).performClick();
        // The reupload button hides once nothing is left to send.
        waitFor(() -> !detail.findViewById(R.id.reupload).isShown());
        // The marker's uploaded flag is now yes on the server.
        assertEquals("{\"0\":{\"photoFile\":\"IMG_1.jpg\",\"uploaded\":\"yes\"}}", post("t=getMarkers&i=" + aid));
        // The marker's photo now shows, loaded from the server, where the "uploading" picture was.
        ImageView thumb = detail.findViewById(R.id.img1);
        waitFor(() -> {
            // The drawable may not be a bitmap while loading, so anything else counts as not shown
            // yet.
            Bitmap shown = thumb.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) thumb.getDrawable()).getBitmap() : null;
            return shown != null && shown.getWidth() == 40;
        });
    }

    /** Share writes the record card as a PNG and hands it, with the record's link, to the share sheet. */
    @Test
    public void shareAHikeAsAnImage() throws Exception {
        newHiker("Hiker");
        String aid = seedHike(email, "Ridge walk", null);
        TrackingDetailActivity detail = openFromRecentRecords(signedInHome(), "Ridge walk");
        // The share screen builds a card from the record; the title appearing means it has loaded.
        detail.findViewById(R.id.btnShareTrack).performClick();
        TrackingShareActivity share = startNextActivityOfType(detail, TrackingShareActivity.class);
        waitFor(() -> shown(share).contains("Ridge walk"));
        // The top bar's right button is found by its tag, not by id.
        share.findViewById(R.id.layoutNavContent).findViewWithTag("TopNavManager.right").performClick();
        // One second of main looper time lets the PNG be written and the chooser started before
        // its intent is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the record's link, carrying its aid.
        assertEquals("https://www.hikeapp.example/app/?t=activities&aid=" + aid, send.getStringExtra(Intent.EXTRA_TEXT));
        android.net.Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.computancy.countrypark.fileprovider", image.getAuthority());
        // The stream URI's last segment is the file name in the app's external pictures dir.
        File png = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), image.getLastPathSegment());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        // 0x89 followed by PNG is the start of the standard PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    /** The dashboard's search row searches the tab on show: records, plans or events. */
    @Test
    public void searchMyRecordsPlansAndEvents() throws Exception {
        newHiker("Hiker");
        seedHike(email, "Ridge walk", null);
        seedHike(email, "Harbour stroll", null);
        // Index 1 of session's answer is the sessionId the server calls need.
        String sid = session(email)[1];
        // A route with a two-point trace, URL-encoded GPX, so the Plans tab has something to find.
        post("t=trackCreate&recType=Route&aid=0&privacy=PUBLIC&title=Ridge+route&sid=" + sid
                + "&gpx=%3Cgpx%3E%3Ctrkpt+lat%3D%2222.3%22+lon%3D%22114.1%22%2F%3E%3Ctrkpt+lat%3D%2222.31%22+lon%3D%22114.1%22%2F%3E%3C%2Fgpx%3E");
        post("t=createEvent&title=Ridge+day&maxHikers=5&privacy=PUBLIC&status=PLANNED&sid=" + sid);
        HomeActivity home = signedInHome();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // Waits for the dashboard to list the seeded hikes before searching.
        row(list, "Harbour stroll");

        // Search is expected to ignore case: ridge finds Ridge walk and not Harbour stroll.
        assertFalse(shown(search(home, "ridge", "Ridge walk")).contains("Harbour stroll"));
        search(home, "lighthouse", "No results for \"lighthouse\"");
        // Changing the tab switches what the same search row searches.
        tap(list, "Plans");
        search(home, "ridge", "Ridge route");
        tap(list, "Events");
        search(home, "ridge", "Ridge day");
    }

    /** Taps the search row of the dashboard, searches the keyword and waits for the text to show. */
    private SearchActivity search(HomeActivity home, String keyword, String expected) {
        RecyclerView list = home.findViewById(R.id.recyclerView);
        View row = row(list, "Search your");
        // Goes down through first children until one has a click listener; each level is cast to
        // LinearLayout, so a deeper level of another type would throw.
        while (!row.hasOnClickListeners()) {
            row = ((LinearLayout) row).getChildAt(0);
        }
        row.performClick();
        SearchActivity search = startNextActivityOfType(home, SearchActivity.class);
        EditText box = search.findViewById(R.id.edit_search);
        box.setText(keyword);
        // The search runs on the keyboard's search action, as when the hiker presses search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shown(search).contains(expected));
        return search;
    }
}
