/*
 * Sets up an event hike through direct server calls, then checks that live positions are exchanged
 * while tracking. The host creates a public event, invites the second hiker and posts her start
 * position. The hiker is the one signed into the app; they accept, open the event, start tracking
 * and get a fix. The map must then show the host's avatar marker at her posted position, and the
 * host's friends query must return the hiker's position.
 */
package com.mivelin.tracking;


import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.tracking.TrackingLandingActivity;
import com.mivelin.activity.tracking.TrackingMainActivity;
import com.mivelin.widget.map.UserIconMapMarkerOverlay;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** During an event hike the hikers of the event see each other on the map. */
public class EventHikeTest extends HikeTestSupport {

    @Test
    public void shareMyLivePositionWithTheEventGroup() throws Exception {
        // session returns the user id at index 0 and the session id at index 1; the host's calls
        // use the session id.
        String[] host = session(newAccount("Ann"));
        post("t=profileEdit&avator=/images/avatars/ann.png&sid=" + host[1]);
        newHiker("Hiker");
        String[] me = session(email);
        // The event time is an hour from now, in seconds since the epoch, so the event is still
        // planned.
        String eid = new JSONObject(post("t=createEvent&title=Dawn+hike&maxHikers=5&privacy=PUBLIC&status=PLANNED&eventTime="
                + (System.currentTimeMillis() / 1000 + 3600) + "&sid=" + host[1])).getString("id");
        post("t=inviteUserToEvent&eid=" + eid + "&uids=" + me[0] + "&sid=" + host[1]);
        // The invited hiker answers the invitation with their own session.
        post("t=responseToEvent&eid=" + eid + "&response=1&sid=" + me[1]);
        // The host's start position is what the marker's position is compared with later.
        post("t=friends&eventId=" + eid + "&lat=22.31&lon=114.18&type=START&sid=" + host[1]);

        HomeActivity home = signedInHome();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        tap(list, "Events");
        tap(row(list, "Dawn hike"), "Dawn hike");
        EventDetailActivity event = startNextActivityOfType(home, EventDetailActivity.class);
        waitFor(() -> event.findViewById(R.id.hikeView).isShown());
        event.findViewById(R.id.hikeView).performClick();
        TrackingLandingActivity landing = startNextActivityOfType(event, TrackingLandingActivity.class);
        runServices();
        // The fix is fed in before the tracking screen starts, so the hiker has a position to
        // send.
        fix(22.3000, 114.1700);
        TrackingMainActivity track = startNextActivityOfType(landing, TrackingMainActivity.class);

        // Ann's avatar shows where she is, and she gets my position.
        waitFor(() -> overlays(track, UserIconMapMarkerOverlay.class).size() == 1);
        assertEquals(new GeoPoint(22.31, 114.18), overlays(track, UserIconMapMarkerOverlay.class).get(0).getPosition());
        String seenByAnn = post("t=friends&eventId=" + eid + "&sid=" + host[1]);
        // The hiker has no avatar, and the fix of 22.3000, 114.1700 comes back as "22.3" and
        // "114.17".
        assertTrue(seenByAnn, seenByAnn.contains("\"name\":\"Hiker\",\"avator\":\"\",\"lastLat\":\"22.3\",\"lastLon\":\"114.17\""));
    }
}
