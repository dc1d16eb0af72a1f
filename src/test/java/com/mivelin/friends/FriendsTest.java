/*
 * Runs the Friends tab end to end under Robolectric. Each test first builds accounts, friendships,
 * events and hikes straight on the server through postToServer, then launches the app, signs in
 * and reads or taps RecyclerView cards. It checks the Intents those taps start and the data the
 * server holds afterwards. The static helpers talk only to the server, while friendsTab,
 * friendsList and profile set up screens, and the first two store the launched HomeActivity in
 * home. card forces a layout so a position's ViewHolder exists; cards and tapCard build on it, and
 * tapCard reads started activities from home, so friendsTab or friendsList must run first.
 */
package com.mivelin.friends;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mivelin.AppTestSupport;
import com.mivelin.R;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.UserProfileActivity;
import com.mivelin.activity.newsfeed.NewsFeedArticleActivity;
import com.mivelin.activity.tracking.TrackingDetailActivity;
import com.mivelin.model.TrackingActivity;
import com.mivelin.app.ServerLink;
import com.mivelin.widget.MiveLinSearchView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Friends tab: news feed, friends list, hiker search, profiles and friend requests. */
public class FriendsTest extends AppTestSupport {

    /**
     * Set by friendsTab on each launch, and through it by friendsList; tapCard reads the next
     * started activity from it and tests look up tab views through it.
     */
    private HomeActivity home;

    /**
     * Each card type must start the screen for its own record, so the extras in every tapped
     * Intent are compared with ids taken from the server.
     */
    @Test
    public void newsFeedCardsOpenWhatTheyName() throws Exception {
        // account returns {userId, sessionId, email}, so [0] names a user to the server, [1] acts
        // as that user and [2] signs in on the app.
        String[] amy = account("Amy"), bob = account("Bob");
        // The request is sent through the server as the second account, so the first account's
        // feed gains a friend-request card before the app opens.
        postToServer("t", "friendRequest", "sid", bob[1], "friendId", amy[0]);
        String eid = event(bob, "Ridge at dawn", amy[0]);
        RecyclerView feed = friendsTab(amy[2]);
        // The feed is searched by text only after the adapter holds at least seven items, so the
        // first tapCard does not run on a half-filled list.
        waitFor(() -> feed.getAdapter().getItemCount() >= 7);

        assertEquals(bob[0], tapCard(feed, "Bob sent you a friend request").getStringExtra(UserProfileActivity.EXTRA_UID));
        assertEquals(eid, tapCard(feed, "Ridge at dawn").getStringExtra(EventDetailActivity.EXTRA_EVENT_ID));
        // Route and activity cards carry their record under "rid" and "aid"; recordId finds the
        // expected id by an exact title match among the server's public records.
        assertEquals(recordId("Route", "Waterfall Valley Trail"), tapCard(feed, "Waterfall Valley Trail").getStringExtra("rid"));
        assertEquals(recordId("Activity", "Dawn on the Reservoir Loop"), tapCard(feed, "recorded this activity").getStringExtra("aid"));
        // The article card's Intent is started as NewsFeedArticleActivity so the article body and
        // its web button can be checked.
        NewsFeedArticleActivity article = start(NewsFeedArticleActivity.class, tapCard(feed, "Read the terms of use"));
        assertTrue(visibleText(article.getWindow().getDecorView()).contains("Our terms of use explain"));
        article.findViewById(R.id.openWebPageView).performClick();
        // The button's Intent carries the page address as the server base joined with "/terms".
        assertEquals(ServerLink.SERVER_ + "/terms", shadowOf(article).getNextStartedActivity().getStringExtra("url"));
        // An article whose link is "null" has no button.
        article = start(NewsFeedArticleActivity.class, tapCard(feed, "Hiking in hot weather"));
        assertEquals(View.GONE, article.findViewById(R.id.openWebPageView).getVisibility());
        // Opening the feed marked Amy's notifications read.
        waitFor(() -> feedOf(amy).get(0).getAsJsonObject().get("status").getAsString().equals("READ"));
    }

    /**
     * The feed shows 20 items first and loads more only when scrolled to the end.
     */
    @Test
    public void newsFeedLoadsTheNextPageAtTheEnd() throws Exception {
        String[] amy = account("Amy"), bob = account("Bob");
        String eid = event(bob, "Weekly walk", amy[0]);
        // Seventeen more createEvent calls are made for the same eid with new titles; the test
        // relies only on the server feed then holding more than 20 items, which the next assertion
        // checks.
        for (int i = 0; i < 17; i++) {
            postToServer("t", "createEvent", "sid", bob[1], "eid", eid, "title", "Weekly walk " + i, "maxHikers", "5");
        }
        int total = feedOf(amy).size();
        assertTrue(total > 20);
        RecyclerView feed = friendsTab(amy[2]);
        // Waiting for exactly 20 shows that only the first page was loaded, even though the server
        // holds more.
        waitFor(() -> feed.getAdapter().getItemCount() == 20);
        // Scrolling far past the end reaches the last card, and the count must then grow to the
        // whole server feed.
        feed.scrollBy(0, 10000);
        waitFor(() -> feed.getAdapter().getItemCount() == total);
        // The last card after paging shows the terms article, so the second page has been added
        // after the first.
        assertTrue(visibleText(card(feed, total - 1).itemView).contains("Read the terms of use"));
    }

    /**
     * The list is a "My Friends (n)" header card followed by one card per friend, and it changes
     * only after a refresh.
     */
    @Test
    public void myFriendsListRefreshesOnPull() throws Exception {
        String[] amy = account("Amy"), bob = account("Bob"), cid = account("Cid");
        befriend(bob, amy);
        RecyclerView list = friendsList(amy[2]);
        // cards joins each card's visible text, each ending in a newline, so the whole list can be
        // compared as one string.
        waitFor(() -> cards(list).toString().equals("[My Friends (1)\n, Bob\n]"));
        // The second friendship is made on the server after the list has loaded, so only a refresh
        // can show it.
        befriend(cid, amy);
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeLayoutView);
        // The pull gesture is skipped by reading SwipeRefreshLayout's private mListener through
        // reflection and calling its onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> cards(list).toString().equals("[My Friends (2)\n, Bob\n, Cid\n]"));
        // Once the reload has finished, the refresh spinner must be off again.
        assertFalse(swipe.isRefreshing());
        assertEquals(cid[0], tapCard(list, "Cid").getStringExtra(UserProfileActivity.EXTRA_UID));
    }

    @Test
    public void findHikersByName() throws Exception {
        // This account is made before the viewer and is not a friend, so it can only appear
        // through search.
        account("Rita Wanderer");
        String[] amy = account("Amy"), sam = account("Sam Wanderer");
        RecyclerView list = friendsList(amy[2]);
        waitFor(() -> cards(list).toString().equals("[My Friends (0)\n]"));
        // MiveLinSearchView exposes its inner EditText; setting text there starts the search.
        EditText box = ((MiveLinSearchView) home.findViewById(R.id.searchView)).getSearchEditTextView();
        box.setText("wanderer");
        // The lowercase query must match both capitalised names, and the results replace the
        // header card in the same list.
        waitFor(() -> cards(list).toString().equals("[Rita Wanderer\n, Sam Wanderer\n]"));
        assertEquals(sam[0], tapCard(list, "Sam Wanderer").getStringExtra(UserProfileActivity.EXTRA_UID));
        // Clearing the box shows the friends again.
        box.setText("");
        // An empty query brings back the friends view, here the header alone with zero friends.
        waitFor(() -> cards(list).toString().equals("[My Friends (0)\n]"));
    }

    @Test
    public void friendSeesProfileTotalsAndRecentHikes() throws Exception {
        String[] amy = account("Amy"), bob = account("Bob");
        befriend(bob, amy);
        // Each hike is one hour and 2.5 km; they are placed 2, 1 and 0 days ago with the three
        // privacy levels.
        hike(bob, "Old trail", "PUBLIC", 2);
        hike(bob, "Friends walk", "FRIENDS", 1);
        hike(bob, "Secret spot", "PRIVATE", 0);
        RecyclerView list = friendsList(amy[2]);
        waitFor(() -> cards(list).size() == 2);
        UserProfileActivity profile = start(UserProfileActivity.class, tapCard(list, "Bob"));
        RecyclerView hikes = profile.findViewById(R.id.recyclerView);
        // Only two rows are listed because the private hike is left out of the list.
        waitFor(() -> hikes.getAdapter().getItemCount() == 2);
        // Worked totals: three hikes of 2.5 km give 7.50 km, three hours give 3.0, 7.5 / 3 gives a
        // pace of 2.5, and all three count as activities.
        String header = visibleText(profile.findViewById(R.id.appbar));
        // Totals computed from the stored hikes, private ones included; the list leaves those out.
        assertEquals("Bob\nFriends\nKilometres\n7.50\nHours\n3.0\nPace\n2.5\nMarkers\n0\nActivities\n3\nEvents\n0\n", header);
        // Newest first: the walk from 1 day ago comes before the one from 2 days ago.
        assertTrue(cards(hikes).toString(), cards(hikes).get(0).startsWith("Friends walk") && cards(hikes).get(1).startsWith("Old trail"));
        // Row 1 is the older walk; its content layout opens TrackingDetailActivity with the hike
        // as the serializable "target" extra.
        card(hikes, 1).itemView.findViewById(R.id.layoutContent).performClick();
        Intent detail = shadowOf(profile).getNextStartedActivity();
        assertEquals(TrackingDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Old trail", ((TrackingActivity) detail.getSerializableExtra("target")).title);
    }

    @Test
    public void strangerSeesFivePublicHikesAndAnAddButton() throws Exception {
        String[] amy = account("Amy"), bob = account("Bob");
        // The newest hike is friends-only, so a stranger must not see it.
        hike(bob, "Friends walk", "FRIENDS", 0);
        // Six public walks are placed 1 to 6 days ago, so Walk 1 is the newest.
        for (int i = 1; i <= 6; i++) hike(bob, "Walk " + i, "PUBLIC", i);
        UserProfileActivity profile = profile(amy, bob);
        RecyclerView hikes = profile.findViewById(R.id.recyclerView);
        // Six rows means five public walks plus one notice row; the sixth walk is not shown.
        waitFor(() -> hikes.getAdapter().getItemCount() == 6);
        List<String> rows = cards(hikes);
        assertTrue(rows.toString(), rows.get(0).startsWith("Walk 1") && rows.get(4).startsWith("Walk 5"));
        assertEquals("Add this hiker as a friend to see their activities.\n", rows.get(5));
        // With no relation between the two accounts, the panel offers only Add Friend.
        assertEquals("Add Friend\n", visibleText(profile.findViewById(R.id.friendActionPanel)));
    }

    @Test
    public void addFriendFromSearch() throws Exception {
        String[] amy = account("Amy"), tess = account("Tess Addison");
        RecyclerView list = friendsList(amy[2]);
        ((MiveLinSearchView) home.findViewById(R.id.searchView)).getSearchEditTextView().setText("addison");
        waitFor(() -> cards(list).toString().equals("[Tess Addison\n]"));
        // The Intent is kept so that the same profile can be opened a second time below.
        Intent open = tapCard(list, "Tess Addison");
        UserProfileActivity profile = start(UserProfileActivity.class, open);
        // The button is clicked only after the profile has shown it.
        waitFor(() -> profile.findViewById(R.id.addFriendBtn).isShown());
        profile.findViewById(R.id.addFriendBtn).performClick();
        waitFor(() -> visibleText(profile.findViewById(R.id.friendActionPanel)).equals("Request Sent\n"));
        // The request is stored: Tess is told in her feed, and the profile shows it when opened again.
        assertEquals("friend", feedOf(tess).get(0).getAsJsonObject().get("notificationType").getAsString());
        // Opening a second profile from the same Intent checks that "Request Sent" comes from what
        // the server stored, not from the first screen.
        UserProfileActivity again = start(UserProfileActivity.class, open);
        waitFor(() -> visibleText(again.findViewById(R.id.friendActionPanel)).equals("Request Sent\n"));
    }

    @Test
    public void acceptThenRemoveAFriend() throws Exception {
        String[] amy = account("Amy"), bob = account("Bob");
        // The request comes from the second account, so the first account receives it and sees
        // Accept and Ignore on the sender's profile.
        postToServer("t", "friendRequest", "sid", bob[1], "friendId", amy[0]);
        RecyclerView feed = friendsTab(amy[2]);
        waitFor(() -> feed.getAdapter().getItemCount() > 0);
        UserProfileActivity profile = start(UserProfileActivity.class, tapCard(feed, "Bob sent you a friend request"));
        View panel = profile.findViewById(R.id.friendActionPanel);
        waitFor(() -> visibleText(panel).equals("Accept\nIgnore\n"));
        profile.findViewById(R.id.acceptFriendBtn).performClick();
        waitFor(() -> visibleText(panel).equals("Friends\n"));

        // Bob is now on the friends list; from there, remove him again.
        profile.finish();
        // The same home is reused: switching to the Friends sub-tab and idling lets the list load
        // before it is read.
        home.findViewById(R.id.friendsTabView).performClick();
        idle();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        waitFor(() -> cards(list).toString().equals("[My Friends (1)\n, Bob\n]"));
        UserProfileActivity again = start(UserProfileActivity.class, tapCard(list, "Bob"));
        View buttons = again.findViewById(R.id.friendActionPanel);
        waitFor(() -> visibleText(buttons).equals("Friends\n"));
        // Tapping the Friends button asks for confirmation in a dialog, and its rightBtn confirms
        // the removal.
        again.findViewById(R.id.isFriendBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(visibleText(confirm.getWindow().getDecorView()).startsWith("Remove this friend?"));
        confirm.findViewById(R.id.rightBtn).performClick();
        waitFor(() -> visibleText(buttons).equals("Add Friend\n"));
        // The friends list behind was told to reload.
        waitFor(() -> cards(list).toString().equals("[My Friends (0)\n]"));
    }

    @Test
    public void ignoreAFriendRequest() throws Exception {
        String[] amy = account("Amy"), cid = account("Cid");
        postToServer("t", "friendRequest", "sid", cid[1], "friendId", amy[0]);
        UserProfileActivity profile = profile(amy, cid);
        View panel = profile.findViewById(R.id.friendActionPanel);
        waitFor(() -> visibleText(panel).equals("Accept\nIgnore\n"));
        profile.findViewById(R.id.ignoreFriendBtn).performClick();
        waitFor(() -> visibleText(panel).equals("Add Friend\n"));
        // The sender's own profile is read from the server; after the request is ignored its
        // friendRequests array must be empty.
        String stored = postToServer("t", "getUserProfile", "sid", cid[1]);
        assertEquals(0, JsonParser.parseString(stored).getAsJsonObject().getAsJsonObject("response").getAsJsonArray("friendRequests").size());
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** The other side creates an event and invites the user; returns its id. */
    static String event(String[] host, String title, String invitee) {
        // The event time is one day ahead in epoch seconds: currentTimeMillis / 1000 + 86400.
        // field reads the new event's "id" from the reply.
        String eid = field(postToServer("t", "createEvent", "sid", host[1], "title", title, "maxHikers", "5",
                "eventTime", "" + (System.currentTimeMillis() / 1000 + 86400), "privacy", "PUBLIC"), "id");
        // The invitee is given as a user id in "uids", so the invite reaches that user's feed.
        postToServer("t", "inviteUserToEvent", "sid", host[1], "eid", eid, "uids", invitee);
        return eid;
    }

    /** The first asks, the second accepts, both through the server directly. */
    static void befriend(String[] from, String[] to) {
        // The request goes out under from's session naming to's id, and the accept under to's
        // session naming from's id; reversing them would accept a request that does not exist.
        postToServer("t", "friendRequest", "sid", from[1], "friendId", to[0]);
        postToServer("t", "friendAccept", "sid", to[1], "friendId", from[0]);
    }

    /** A one-hour, 2.5 km hike recorded by the user the given number of days ago. */
    static void hike(String[] owner, String title, String privacy, int daysAgo) {
        // daysAgo is multiplied as a long, e.g. 2 days give 172,800,000 ms before now; an int
        // product would overflow after 24 days.
        long start = System.currentTimeMillis() - daysAgo * 86_400_000L;
        // End is start plus 3,600,000 ms, matching duration, and mDistance 2500 m gives the 2.5 km
        // the totals test counts on; the gpx is a two-point track.
        postToServer("t", "trackCreate", "sid", owner[1], "recType", "Activity", "aid", "0", "title", title, "privacy", privacy,
                "start", "" + start, "end", "" + (start + 3_600_000), "duration", "3600000", "mDistance", "2500", "calories", "150",
                "gpx", "<gpx><trk><trkseg><trkpt lat=\"22.36\" lon=\"114.14\"></trkpt><trkpt lat=\"22.37\" lon=\"114.15\"></trkpt></trkseg></trk></gpx>");
    }

    /** The feed as the server keeps it for the user. */
    static JsonArray feedOf(String[] user) {
        // Parses the getFeeds reply and returns its "feed" array in server order; tests read index
        // 0 as the latest entry.
        return JsonParser.parseString(postToServer("t", "getFeeds", "sid", user[1])).getAsJsonObject().getAsJsonArray("feed");
    }

    /** The id of the public record with this title, as the server stored it. */
    static String recordId(String type, String title) {
        // The keyword search may return other titles too, so only an exact title match counts and
        // the first such match wins.
        for (JsonElement e : JsonParser.parseString(postToServer("t", "searchActivities", "type", type, "keyword", title)).getAsJsonArray()) {
            if (e.getAsJsonObject().get("title").getAsString().equals(title)) return e.getAsJsonObject().get("activityId").getAsString();
        }
        // A missing record fails the test with the title as the message.
        throw new AssertionError(title);
    }

    /** Signs in on the launched app and opens the Friends tab from the bottom bar: its news feed. */
    private RecyclerView friendsTab(String email) {
        // home is replaced on every call, so screens from an earlier launch are no longer used.
        home = launch();
        signIn(email);
        // Taps the bottom-bar entry whose text contains "Friends"; the tab opens on its news feed.
        tapTextContaining(home.findViewById(R.id.layout_nav_bot), "Friends");
        return home.findViewById(R.id.recyclerView);
    }

    /** Signs the viewer in and opens the other's profile by id. */
    private UserProfileActivity profile(String[] viewer, String[] other) {
        // The launched activity is not kept, so home stays unset; the profile is started from a
        // new Intent naming the other user in EXTRA_UID.
        launch();
        signIn(viewer[2]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class);
        return start(UserProfileActivity.class, intent.putExtra(UserProfileActivity.EXTRA_UID, other[0]));
    }

    /** The Friends sub-tab of the Friends tab. */
    private RecyclerView friendsList(String email) {
        friendsTab(email);
        // Both sub-tabs use the same recyclerView id, so the view is looked up again after the
        // click and idle.
        home.findViewById(R.id.friendsTabView).performClick();
        idle();
        return home.findViewById(R.id.recyclerView);
    }

    /** Each card's text, scrolling the list to bind them all. */
    private static List<String> cards(RecyclerView list) {
        // An empty adapter gives an empty list; the count is read on every pass.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(visibleText(card(list, i).itemView));
        }
        return out;
    }

    private static RecyclerView.ViewHolder card(RecyclerView list, int i) {
        // Scrolling alone does not bind the holder in a test, so the list is measured and laid out
        // at its current size; without that, findViewHolderForAdapterPosition can return null for
        // a position off screen.
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(i);
    }

    /** Taps the first card that shows the text and returns the screen it starts. */
    private Intent tapCard(RecyclerView list, String text) {
        // Cards are checked in order and the first whose text contains the string is tapped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = card(list, i).itemView;
            if (visibleText(v).contains(text)) {
                v.performClick();
                idle();
                // Only activities started from home are seen here, so this works for the tab lists
                // but not for cards shown in other activities.
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no card shows " + text);
    }

    /** Registers an account and logs it in with the server directly: {userId, sessionId, email}. */
    static String[] account(String name) throws Exception {
        // newAccount returns the email, which is logged in with the shared PASSWORD; the reply
        // supplies userId and sessionId.
        String email = newAccount(name);
        String r = postToServer("t", "loginValidate", "email", email, "password", PASSWORD);
        return new String[]{field(r, "userId"), field(r, "sessionId"), email};
    }

    /**
     * Reads one top-level value as a string; if the key is missing, get returns null and the call
     * throws.
     */
    static String field(String json, String key) {
        return JsonParser.parseString(json).getAsJsonObject().get(key).getAsString();
    }
}
