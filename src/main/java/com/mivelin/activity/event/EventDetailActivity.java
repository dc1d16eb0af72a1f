package com.mivelin.activity.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.friends.InviteFriendsActivity;
import com.mivelin.activity.tracking.TrackingLandingActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.Event;
import com.mivelin.model.EventMarker;
import com.mivelin.model.Route;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.User;
import com.mivelin.model.server.ServerRoute;
import com.mivelin.network.NetworkRepo;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.util.CollectionUtils;
import com.mivelin.util.gpx.GpxRouteParser;
import com.mivelin.widget.labels.InfoLabelView;
import com.mivelin.widget.map.MapMarkerPlannedRouteViewHolder;
import com.mivelin.widget.map.MapMarkerTrackingViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One event: its details, its route and the markers its hikers recorded, on a map and in a photo
 * grid, its participants, and the actions open to the viewer. The host edits the event (and
 * cancels it from the edit screen) and invites friends; an invited user joins or declines; a
 * member quits or hikes the event. Screens opened from here report back through the sticky events
 * below, which this screen removes once handled.
 */
public class EventDetailActivity extends MiveLinActivity {

    public static final String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";

    /**
     * The numColumns of markerGridView in activity_event_detail.
     */
    private static final int MARKER_COLUMNS = 4;

    /**
     * Posted by EditEventActivity once the event has been cancelled.
     */
    public static class EventCancelledEvent {
    }

    /**
     * Posted when a marker of the event has been edited or deleted.
     */
    public static class EventMarkerUpdateEvent {
    }

    /**
     * Posted by EditEventActivity with the saved event and the form's route.
     */
    public static class EventUpdatedEvent {
        public Event event;
        public Route route;

        public EventUpdatedEvent(Event event, Route route) {
            this.event = event;
            this.route = route;
        }
    }

    /**
     * Posted by AllParticipantsActivity after the host removed participants.
     */
    public static class EventUsersRemovedEvent {
    }

    /**
     * Posted by InviteFriendsActivity with the event's users, the new invitees included.
     */
    public static class FriendsInvitedEvent {
        public List<User> users;

        public FriendsInvitedEvent(List<User> users) {
            this.users = users;
        }
    }

    private String eventId;
    private Event event;
    private Route route;
    private List<User> eventUsers = new ArrayList<>();
    private List<EventMarker> eventMarkers = new ArrayList<>();
    /**
     * The event markers as track points of an activity with an empty owner. The photo screen reads
     * event markers through App.me.currentBrowsingTrackingActivity, and offers no editing for an
     * activity that is not the user's.
     */
    private TrackingActivity markerActivity;
    /**
     * Set once the event list has been fetched again from the server to find this event.
     */
    private boolean isReloadedFromServer;

    private TopNavManager topNavManager;
    private MapManager mapManager;
    private TextView titleView;
    private LinearLayout infoContainer;
    private TextView notesView;
    private TextView participantsView;
    private View inviteView;
    private View answerView;
    private View joinView;
    private View quitView;
    private View hikeView;
    private GridView markerGridView;

    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, EventDetailActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_event_detail);

        // Callers put the id as a String or as a Serializable String; both read back as a String.
        eventId = getIntent().getStringExtra(EXTRA_EVENT_ID);

        topNavManager = new TopNavManager(me(), (LinearLayout) findViewById(R.id.layoutNavTop));
        topNavManager.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", v -> onBackPressed());
        topNavManager.addCenterItem((RelativeLayout) findViewById(R.id.layoutNavContent), 0, getString(R.string.TXT_EVENT_Event_Detail), null);

        titleView = findViewById(R.id.titleView);
        infoContainer = findViewById(R.id.infoContainer);
        notesView = findViewById(R.id.notesView);
        participantsView = findViewById(R.id.participantsView);
        inviteView = findViewById(R.id.inviteView);
        answerView = findViewById(R.id.answerView);
        joinView = findViewById(R.id.joinView);
        quitView = findViewById(R.id.quitView);
        hikeView = findViewById(R.id.hikeView);
        markerGridView = findViewById(R.id.markerGridView);

        participantsView.setOnClickListener(v -> showAllParticipants());
        inviteView.setOnClickListener(v -> inviteFriends());
        joinView.setOnClickListener(v -> respond(NetworkRepo.ResponseToEventType.ACCEPTED));
        findViewById(R.id.declineView).setOnClickListener(v -> respond(NetworkRepo.ResponseToEventType.DECLINED));
        quitView.setOnClickListener(v -> respond(NetworkRepo.ResponseToEventType.QUITED));
        hikeView.setOnClickListener(v -> hikeEvent());

        mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {
            @Override
            public void onStartLoadMap() {}

            @Override
            public void onFinishLoadMap() {}

            @Override
            public void onMapUpdated() {}
        });

        loadEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sticky events posted while another screen was on top arrive here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Looks the event up in the user's event list. That list comes from the local table when it
     * has rows, so an event missing there is looked up once more in a list fetched from the server.
     */
    private void loadEvent() {
        showLoading();
        NetworkRepo.getInstance().getEvents(new NetworkRepo.EventCallback<List<Event>>() {
            @Override
            public void onSuccess(List<Event> events) {
                hideLoading();
                Event found = CollectionUtils.find(events, e -> TextUtils.equals(e.eventId, eventId));
                if (found == null && !isReloadedFromServer) {
                    isReloadedFromServer = true;
                    NetworkRepo.getInstance().setLoadFromServerNextTime(true);
                    loadEvent();
                } else if (found == null) {
                    showToast(getString(R.string.TXT_APP_No_Result));
                    finish();
                } else {
                    event = found;
                    markSeen();
                    bindEvent();
                    loadUsers();
                    loadMarkers();
                    if (route == null) {
                        loadRoute();
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                hideLoading();
                showToast(errorMsg);
            }
        });
    }

    /**
     * Opening the event counts as seeing its changes: the stored old copy, which puts the
     * "updated" dot on the event's row, is dropped and the event list is refreshed.
     */
    private void markSeen() {
        if (event.oldEventJson == null) {
            return;
        }
        event.oldEventJson = null;
        NetworkRepo.getInstance().getLocalSource().updateEvent(event,
                e -> EventBus.getDefault().postSticky(new DashboardFragment.EventListUpdatedEvent()));
    }

    private void bindEvent() {
        titleView.setText(event.title);
        infoContainer.removeAllViews();
        addInfo(R.string.TXT_EVENT_Host, event.name);
        addInfo(R.string.TXT_TRACK_Start_Time, event.getDetailDateTime());
        addInfo(R.string.TXT_EVENT_Meet_At, event.meetAt);
        addInfo(R.string.TXT_EVENT_Dismiss_At, event.dismissAt);
        addInfo(R.string.TXT_ROUTE_Route_Detail, event.routeTitle);
        addInfo(R.string.TXT_ROUTE_Districts, event.getDistricts());
        addInfo(R.string.TXT_PLAN_Privacy, event.getPrivacy(this));
        notesView.setText(event.getNotes());
        mapManager.checkTileSrcInHK(event.getDistricts());

        // A finished event only shows what happened.
        boolean isOpen = !event.isFinished();
        boolean isHost = event.isHost();
        if (isHost && isOpen) {
            topNavManager.addRightItem((RelativeLayout) findViewById(R.id.layoutNavContent), 0, getString(R.string.TXT_APP_Edit), v -> editEvent());
        }
        inviteView.setVisibility(isHost && isOpen ? View.VISIBLE : View.GONE);
        answerView.setVisibility(event.isInvited() && isOpen ? View.VISIBLE : View.GONE);
        // A full event takes no more hikers, but the invitation can still be declined.
        if (event.isFull()) {
            disableView(joinView);
        } else {
            enableView(joinView);
        }
        quitView.setVisibility(event.isJoined() && !isHost && isOpen ? View.VISIBLE : View.GONE);
        hikeView.setVisibility(event.isJoined() && isOpen ? View.VISIBLE : View.GONE);
        bindUsers();
    }

    private void addInfo(int labelRes, String value) {
        new InfoLabelView(infoContainer, getString(labelRes)).setValue(value);
    }

    private void loadUsers() {
        NetworkRepo.getInstance().getEventUsers(eventId, new NetworkRepo.EventCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                eventUsers = users;
                bindUsers();
            }

            @Override
            public void onError(String errorMsg) {
            }
        });
    }

    private void bindUsers() {
        if (event == null) {
            return;
        }
        int msgRes = event.isFinished() ? R.string.TXT_EVENT_ATTENDED_Msg : R.string.TXT_EVENT_GOING_Msg;
        participantsView.setText(String.format(getString(msgRes), String.valueOf(Event.getGoingUsers(eventUsers).size())));
    }

    private void loadMarkers() {
        NetworkRepo.getInstance().getEventMarkers(eventId, new NetworkRepo.EventCallback<List<EventMarker>>() {
            @Override
            public void onSuccess(List<EventMarker> markers) {
                eventMarkers = markers;
                bindMarkers();
            }

            @Override
            public void onError(String errorMsg) {
            }
        });
    }

    private void bindMarkers() {
        markerActivity = new TrackingActivity();
        markerActivity.ownerId = "";
        // The photo screen captions each marker "by <hiker> in <title>". A marker update posted
        // elsewhere can reload the markers before the event has loaded.
        markerActivity.title = event == null ? "" : event.title;
        markerActivity.trackPoints = new ArrayList<>(EventMarker.toTrackPoints(eventMarkers));
        markerGridView.setAdapter(new MarkerAdapter(this, eventMarkers, this::openPhoto));
        // A grid inside the scroll view does not size itself, so it is given the height of its
        // rows of square thumbnails.
        markerGridView.post(() -> {
            int rows = (eventMarkers.size() + MARKER_COLUMNS - 1) / MARKER_COLUMNS;
            markerGridView.getLayoutParams().height = rows * markerGridView.getWidth() / MARKER_COLUMNS;
            markerGridView.requestLayout();
        });
        drawMap();
    }

    /**
     * Finds the event's route by its id, then its full track, as the route screen does.
     */
    private void loadRoute() {
        if (TextUtils.isEmpty(event.routeId)) {
            return;
        }
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
        // Without uid the search is not limited to the viewer's own routes.
        params.remove("uid");
        params.put("t", "searchActivities");
        params.put("type", "Route");
        params.put("aid", event.routeId);
        if (stm == null)
            stm = new ServerTaskManager();
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String responseData) {
                ArrayList<ServerRoute> routes = new Gson().fromJson(responseData, new TypeToken<ArrayList<ServerRoute>>() {
                }.getType());
                if (routes != null && routes.size() > 0) {
                    route = Route.createRouteFromServerRoute(routes.get(routes.size() - 1));
                    loadRouteGpx();
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg, String errorDesc) {
            }
        }, 1);
    }

    private void loadRouteGpx() {
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
        params.put("t", "gpx");
        params.put("type", "Route");
        params.put("i", route.serverKey);
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String responseData) {
                Route gpxRoute = (Route) new GpxRouteParser().parseXMLString(responseData);
                route = Route.updateRouteFromGPX(route, gpxRoute.routePoints, gpxRoute.interestPoints, "");
                drawMap();
            }

            @Override
            public void onError(String errorCode, String errorMsg, String errorDesc) {
            }
        }, 1);
    }

    /**
     * Redraws everything: the route when it is loaded, then the markers on top. The camera fits
     * the route.
     */
    private void drawMap() {
        mapManager.clearAllOverLay();
        if (route != null && route.routePoints.size() > 0) {
            MapMarkerPlannedRouteViewHolder routeHolder = new MapMarkerPlannedRouteViewHolder();
            routeHolder.setEditable(false);
            routeHolder.drawRouteByLocationPoints(mapManager.getMap(), route.routePoints);
            routeHolder.drawRouteWithInfoByLocationPoints(mapManager.getMap(), route.getRoutePoints());
            routeHolder.drawStartEndPointsByLocationPoints(mapManager.getMap(), route.getRoutePoints());
            mapManager.moveTo(route.getBoundingBox());
        }
        if (markerActivity != null) {
            new MapMarkerTrackingViewHolder(markerActivity, trackPoint -> openPhoto(markerActivity.trackPoints.indexOf(trackPoint)))
                    .drawTrackingMarkerPoints(mapManager.getMap(), markerActivity.trackPoints);
        }
    }

    private void openPhoto(int position) {
        App.me.currentBrowsingTrackingActivity = markerActivity;
        Intent intent = new Intent(me(), PhotoActivity.class);
        intent.putExtra("isActivity", true);
        intent.putExtra("isFromEventDetail", true);
        intent.putExtra("eventMarkers", new Gson().toJson(eventMarkers));
        intent.putExtra("markersFromEvent", new Gson().toJson(markerActivity.trackPoints));
        intent.putExtra("pos", position);
        startActivity(intent);
    }

    private void showAllParticipants() {
        if (event == null) {
            return;
        }
        Intent intent = new Intent(me(), AllParticipantsActivity.class);
        intent.putExtra(AllParticipantsActivity.EXTRA_EVENT, event);
        intent.putExtra(AllParticipantsActivity.EXTRA_EVENT_USERS, new Gson().toJson(eventUsers));
        startActivity(intent);
    }

    private void inviteFriends() {
        Intent intent = new Intent(me(), InviteFriendsActivity.class);
        intent.putExtra(InviteFriendsActivity.EXTRA_EVENT_ID, eventId);
        intent.putExtra(InviteFriendsActivity.EXTRA_EVENT_USERS, new Gson().toJson(eventUsers));
        startActivity(intent);
    }

    /**
     * The edit form needs the route, which arrives after the event.
     */
    private void editEvent() {
        if (route == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(EditEventActivity.EXTRA_EVENT, event);
        bundle.putSerializable(EditEventActivity.EXTRA_ROUTE, route);
        EditEventActivity.start(me(), bundle);
    }

    /**
     * A join reloads the event from the server, where vacancy and the viewer's status changed. A
     * declined or quit event leaves the user's list, so the screen closes.
     */
    private void respond(NetworkRepo.ResponseToEventType type) {
        showLoading();
        NetworkRepo.getInstance().responseToEvent(type, event, new NetworkRepo.EventCallback<String>() {
            @Override
            public void onSuccess(String result) {
                hideLoading();
                EventBus.getDefault().postSticky(new DashboardFragment.EventListUpdatedEvent());
                if (type == NetworkRepo.ResponseToEventType.ACCEPTED) {
                    NetworkRepo.getInstance().setLoadFromServerNextTime(true);
                    loadEvent();
                } else {
                    finish();
                }
            }

            @Override
            public void onError(String errorMsg) {
                hideLoading();
                showToast(errorMsg);
            }
        });
    }

    /**
     * With its route loaded the event is hiked like a planned route. The record is tied to the
     * event by eid.
     */
    private void hikeEvent() {
        // Only one recording can run at a time.
        if (App.me.isTracking()) {
            showToast(getString(R.string.TXT_TRACK_You_are_Recording_an_Activity));
            return;
        }
        Intent intent = new Intent(me(), TrackingLandingActivity.class);
        if (route != null) {
            App.me.currentBrowsingRoute = (Route) route.clone();
            intent.putExtra("isFromPlan", true);
        }
        intent.putExtra("eid", eventId);
        intent.putExtra("privacy", event.privacy);
        startActivity(intent);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventCancelled(EventCancelledEvent e) {
        EventBus.getDefault().removeStickyEvent(e);
        // The cancelled event leaves the user's list.
        EventBus.getDefault().postSticky(new DashboardFragment.EventListUpdatedEvent());
        finish();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventUpdated(EventUpdatedEvent e) {
        EventBus.getDefault().removeStickyEvent(e);
        event = e.event;
        route = e.route;
        bindEvent();
        drawMap();
        // The form sets a newly picked route's id but not the route name and districts shown
        // here, so the saved event is read again from the server.
        NetworkRepo.getInstance().setLoadFromServerNextTime(true);
        loadEvent();
        EventBus.getDefault().postSticky(new DashboardFragment.EventListUpdatedEvent());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventUsersRemoved(EventUsersRemovedEvent e) {
        EventBus.getDefault().removeStickyEvent(e);
        loadUsers();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onFriendsInvited(FriendsInvitedEvent e) {
        EventBus.getDefault().removeStickyEvent(e);
        eventUsers = e.users;
        bindUsers();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMarkerUpdated(EventMarkerUpdateEvent e) {
        EventBus.getDefault().removeStickyEvent(e);
        loadMarkers();
    }
}
