/*
 * Shows a photo grid for one of three sources, picked by intent extras: markers of a tracking
 * activity, incident photo URLs, or a route's points of interest. onCreateView reads the extras
 * and wires taps either to return the tapped position (cover-photo picking) or to open
 * PhotoActivity. onResume reloads the source list from App.me, and bindData rebuilds one PhotoRow
 * per entry and the top navigation bar. Between onStart and onStop it receives sticky EventBus
 * events that change or delete a marker in App.me.eventMarkers, and then posts a sticky
 * EventDetailActivity.EventMarkerUpdateEvent.
 */
package com.mivelin.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.app.App;
import com.mivelin.listrow.PhotoRow;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.Event;
import com.mivelin.model.EventMarker;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.TrackPoint;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PhotoAllFragment extends MiveLinRecyclerGridFragment {
    boolean isActivity;
    boolean isIncident;
    boolean createByMe;
    boolean isFromEventDetail;
    String target;
    ArrayList<String> incidentPhotos = new ArrayList<>();
    ArrayList<TrackPoint> trackPoints = new ArrayList<>();
    ArrayList<InterestPoint> interestPoints = new ArrayList<>();
    private boolean markerNeedRefresh;
    private Event event;
    private List<EventMarker> eventMarkers;

    boolean isCoverPhoto;
    String selctedCoverUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutRes = R.layout.fragment_photo_all;
        needPullToRefresh = false;
        // rootView and listAdapter, used later in this method, are not assigned here and come from
        // the superclass call.
        super.onCreateView(inflater, container, savedInstanceState);

        // The default is the field's current value, which is false on first creation.
        isActivity = getActivity().getIntent().getBooleanExtra("isActivity", isActivity);
        isIncident = getActivity().getIntent().getBooleanExtra("isIncident", false);
        isCoverPhoto = getActivity().getIntent().getBooleanExtra("isCoverPhoto", false);
        selctedCoverUrl = getActivity().getIntent().getStringExtra("selctedCoverUrl");
        isFromEventDetail = getActivity().getIntent().getBooleanExtra("isFromEventDetail", false);

        // event and eventMarkers are only forwarded unchanged to PhotoActivity when a photo is
        // tapped.
        event = (Event) getActivity().getIntent().getSerializableExtra("event");
        eventMarkers = EventMarker.toEventMarkers(getActivity().getIntent().getStringExtra("eventMarkers"));
        // From event detail, the markers arrive as JSON of a TrackPoint list and replace
        // App.me.eventMarkers, which onResume then takes as trackPoints.
        if (isFromEventDetail) {
            Gson g = new Gson();
            String json = getActivity().getIntent().getStringExtra("markersFromEvent");
            Type type = new TypeToken<ArrayList<TrackPoint>>() {
            }.getType();
            App.me.eventMarkers = g.fromJson(json, type);
        }

        createByMe = getActivity().getIntent().getBooleanExtra("createByMe", false);
        // incidentPhotos keeps its empty list when the extra is absent.
        if (isIncident)
            if (getActivity().getIntent().getStringArrayListExtra("incidentPhotos") != null)
                incidentPhotos = getActivity().getIntent().getStringArrayListExtra("incidentPhotos");

        // pos is the tapped grid index, which matches the index in the list built by bindData.
        listAdapter.event = (v, busObj, params) -> {
                        int pos = params.getInt("pos");

                        // In cover-photo mode the position goes back to the caller with RESULT_OK
                        // and the screen closes, so no viewer opens.
                        if (isCoverPhoto) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("pos", pos);
                            getActivity().setResult(Activity.RESULT_OK, returnIntent);
                            getActivity().finish();
                        } else {
                            Intent intent = new Intent(getActivity(), PhotoActivity.class);
                            intent.putExtra("isActivity", isActivity);
                            intent.putExtra("isIncident", isIncident);
                            intent.putExtra("event", this.event);
                            intent.putExtra("isFromEventDetail", isFromEventDetail);
                            intent.putExtra("eventMarkers", new Gson().toJson(this.eventMarkers));

                            // Activity mode sends the current trackPoints as JSON under
                            // markersFromEvent, incident mode sends the photo URLs under target,
                            // and route mode sends neither.
                            if (isActivity) {
                                if (!isFromEventDetail) {
                                    intent.putExtra("markersFromEvent", new Gson().toJson(this.trackPoints));
                                } else {
                                    intent.putExtra("markersFromEvent", new Gson().toJson(this.trackPoints));

                                }
                            } else if (isIncident)
                                intent.putExtra("target", incidentPhotos);
                            intent.putExtra("pos", pos);
                            startActivity(intent);
                        }
                    }
        ;
        return rootView;
    }

    @Override
    public void onReload() {
        super.onReload();
        showLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so marker events arrive only while started; sticky
        // ones posted meanwhile are delivered on the next register.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Clearing every sticky event first keeps this one from being delivered again on later
     * registrations. The index comes from trackPoints, which onResume sets to the same list as
     * App.me.eventMarkers when opened from event detail. markerNeedRefresh makes the next onResume
     * keep the current trackPoints.
     */
    @Subscribe(sticky = true)
    public void onMarkerUpdated(UpdateMarkerEvent event) {
        EventBus.getDefault().removeAllStickyEvents();
        TrackPoint marker = event.marker;
        App.me.eventMarkers.set(this.trackPoints.indexOf(marker), marker);
        this.markerNeedRefresh = true;
        EventBus.getDefault().postSticky(new EventDetailActivity.EventMarkerUpdateEvent());
    }

    /**
     * Same flow as onMarkerUpdated, but the marker is removed from App.me.eventMarkers by
     * equality.
     */
    @Subscribe(sticky = true)
    public void onMarkerDeleted(DeleteMarkerEvent event) {
        EventBus.getDefault().removeAllStickyEvents();
        TrackPoint marker = event.marker;
        App.me.eventMarkers.remove(marker);
        this.markerNeedRefresh = true;
        EventBus.getDefault().postSticky(new EventDetailActivity.EventMarkerUpdateEvent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Activity mode from event detail takes App.me.eventMarkers unless a marker event just set
        // the flag, in which case the flag is cleared and trackPoints kept; other activity mode
        // uses the browsed tracking activity's markers; every other mode, incident included, reads
        // the browsed route's interest points, which bindData ignores for incidents.
        if (isActivity) {
            if (isFromEventDetail) {
                if (this.markerNeedRefresh) {
                    this.markerNeedRefresh = false;
                } else {
                    this.trackPoints = App.me.eventMarkers;
                }
            } else
                trackPoints = App.me.currentBrowsingTrackingActivity.getMarkers();
        } else
            interestPoints = App.me.currentBrowsingRoute.interestPoints;
        bindData(rootView);
    }

    @Override
    protected void handleBroadcast(String action, String message) {
        super.handleBroadcast(action, message);
        // The grid is redrawn only when both action and message equal the upload constant.
        if (action.equals(App.BROADCAST_PHOTO_UPLOADED)) {
            if (message.equals(App.BROADCAST_PHOTO_UPLOADED)) listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onInitRowType(ArrayList<String> arrListRowTypes) {
        arrListRowTypes.add("PhotoRow");
    }

    public void bindData(View v) {
        rows.clear();


        // Title precedence: cover-photo text, then incident photos, then markers or points of
        // interest by isActivity; with isActivity and isCoverPhoto both true the cover-photo text
        // wins.
        final String sMarker = isActivity ? App.appContext.getString(R.string.TXT_MARKER_Markers) : App.appContext.getString(R.string.TXT_ROUTE_Point_Of_Interest);
        final String sPhoto = isIncident ? App.appContext.getString(R.string.TXT_TRACK_Photos) : sMarker;
        final String sTitle = isCoverPhoto ? App.appContext.getString(R.string.TXT_Cover_Photo_Select) : sPhoto;

        TopNavManager topNavManager = new TopNavManager(getActivity(), (LinearLayout) v.findViewById(R.id.layoutNavTop), sTitle, "", "",
                new TopNavManager.OnTopNavManagerCallBack() {
                    @Override
                    public void onTitleClicked() {

                    }

                    @Override
                    public void onLeftIconClicked() {

                    }

                    @Override
                    public void onRightIconClicked() {

                    }
                });


        topNavManager.addLeftItem((RelativeLayout) v.findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", v1 -> getActivity().finish());

        ArrayList<String> list = new ArrayList<>();

        // Every source item adds one string, with an empty string for a point not yet uploaded or
        // without a server image URL, so list index i always matches source item i.
        if (isActivity) {
            for (TrackPoint marker : trackPoints) {
                if (!marker.uploaded) {
                    list.add("");
                } else {
                    if (marker.markerImageServerUrl != null && marker.markerImageServerUrl.length() > 0) {
                        list.add(marker.getThumbImage());
                    } else {
                        list.add("");
                    }
                }
            }
        } else if (isIncident) {
            for (String p : incidentPhotos) {
                list.add(p);
            }
        } else {
            for (InterestPoint point : interestPoints) {
                if (!point.uploaded) {
                    list.add("");
                } else {
                    if (point.interestImageServerUrl != null && point.interestImageServerUrl.length() > 0) {
                        list.add(point.getThumbImage());
                    } else {
                        list.add("");
                    }
                }
            }
        }
        PhotoRow row;
        // From event detail, a marker with an owner id gets its ownership flag from a
        // case-insensitive match with the logged-in user's id; all other rows use createByMe, and
        // in cover-photo mode the row whose URL equals selctedCoverUrl is marked selected.
        for (int i = 0; i < list.size(); i++) {
            if (isFromEventDetail && this.trackPoints.get(i).ownerId != null) {
                boolean isMarkerFromMe = this.trackPoints.get(i).ownerId.equalsIgnoreCase(UserManager.getUser().userId);
                row = new PhotoRow(list.get(i), isMarkerFromMe);
                rows.add(row);
            } else {
                row = new PhotoRow(list.get(i), createByMe);
                if (isCoverPhoto) {
                    if (list.get(i).equals(selctedCoverUrl)) {
                        row.setIsSelected(true)
                                .setIsCoverPhoto(true);
                    }
                }
                rows.add(row);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Sticky event payload received by onMarkerUpdated.
     */
    public static class UpdateMarkerEvent {
        public TrackPoint marker;
        public UpdateMarkerEvent(TrackPoint marker) {
            this.marker = marker;
        }
    }

    /**
     * Sticky event payload received by onMarkerDeleted.
     */
    public static class DeleteMarkerEvent {
        public TrackPoint marker;
        public DeleteMarkerEvent(TrackPoint marker) {
            this.marker = marker;
        }
    }

}
