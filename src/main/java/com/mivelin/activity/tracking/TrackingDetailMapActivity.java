/*
 * Shows one tracking activity's recorded route, photo markers and start and end points on a
 * full-screen map. The activity comes from App.me.currentBrowsingTrackingActivity first, then from
 * the intent extra, and the screen closes if neither is set. An activity with a non-empty server
 * key has its GPX downloaded and merged into it before the map is redrawn; otherwise its local
 * track points are drawn. onResume redraws through bindData, showTrack and updateMap, and finish
 * hands isMapChanged back to the caller as the result.
 */
package com.mivelin.activity.tracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinCompassActivity;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.service.TrackingService;
import com.mivelin.util.gpx.GpxActivityParser;
import com.mivelin.widget.map.MapMarkerLocateViewHolder;
import com.mivelin.widget.map.MapMarkerTrackingViewHolder;
import com.mivelin.widget.map.MapPanelViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

public class TrackingDetailMapActivity extends MiveLinCompassActivity implements MapEventsReceiver{
	
	public static final String EXTRA_SELECTED_TRACKING_ACTIVITY = "EXTRA_SELECTED_TRACKING_ACTIVITY";
	MapManager mapManager;
	View zoomImgView;
	TrackingActivity target;
	MapPanelViewHolder mapPanelViewHolder;
	MapMarkerTrackingViewHolder trackingMapRouteHolder;
	private boolean isTrackFinished;
	boolean isMapChanged=false;
	LinearLayout layout_container;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking_map_detail);		
		
		TrackingActivity selectedActivity = (TrackingActivity) getIntent().getSerializableExtra(
				EXTRA_SELECTED_TRACKING_ACTIVITY);
		// The shared browsing activity wins over the intent extra; with neither there is nothing
		// to draw, so the screen closes before any view is wired up.
		if (App.me.currentBrowsingTrackingActivity != null) {
			target = App.me.currentBrowsingTrackingActivity;
		} else if (selectedActivity != null) {
			target = selectedActivity;
		} else {
			finish();
			return;
		}
		
		// Starting from the caller's value keeps an earlier map change, which finish then returns
		// again.
		isMapChanged = getIntent().getBooleanExtra("isMapChanged", false);
		
		isTrackFinished = getIntent().getBooleanExtra("isTrackFinished", false);
		
		zoomImgView = findViewById(R.id.zoomImgView);
		zoomImgView.setSelected(true);
		
		// The zoom button closes the map, and the finish override below still reports
		// isMapChanged.
		zoomImgView.setOnClickListener((v)->{
			finish();
		});
		
		mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {
			@Override
			public void onFinishLoadMap() {
			}

			@Override
			public void onStartLoadMap() {
			}

			@Override
			public void onMapUpdated() {
				// mapPanelViewHolder is assigned only after this callback is registered, so the
				// null check covers updates that arrive before then.
				if (mapPanelViewHolder != null) {
					mapPanelViewHolder.showZoom();
					mapPanelViewHolder.onMapUpdate(mapManager);
					mapPanelViewHolder.onZoomLevelUpdate(mapManager);
				}
			}

		});
		
		mapManager.setMapEvent(this);
		mapManager.checkTileSrcInHK(target.getDistricts());
		
		
		
		MapMarkerLocateViewHolder locateViewHolder = new MapMarkerLocateViewHolder();
		mapPanelViewHolder = new MapPanelViewHolder(me(), mapManager, new MapPanelViewHolder.Callback() {
			@Override
			public void onLocateBtnClicked() {
				// The last location is read again on each tap, and nothing is drawn while the
				// service has none.
				if (TrackingService.getLastLocation() != null) {
					locateViewHolder.drawCurrentPoint(mapManager.getMap(), new GeoPoint(TrackingService.getLastLocation().getLatitude(),TrackingService.getLastLocation().getLongitude()));
				}
			}
			@Override
			public void onUsefulInfoClicked(){ }
			@Override
			public void onMapChangeClicked() {
				isMapChanged = true;
			}
		});
		mapPanelViewHolder.disableSOSAndLocaleMe();
		
		
		
		// A tapped marker opens PhotoActivity at that marker's index in target.getMarkers();
		// indexOf gives -1 if the marker is not in that list.
		trackingMapRouteHolder = new MapMarkerTrackingViewHolder(target,(marker) ->{
			
			int pos = target.getMarkers().indexOf(marker);
			
			Intent intent = new Intent(me(), PhotoActivity.class);
			intent.putExtra("isActivity", true);
			intent.putExtra("isTrackFinished", isTrackFinished);
			intent.putExtra("pos",pos);
			startActivity(intent);
			
		});
		trackingMapRouteHolder.setIsActivity(true);
		
		// A null or empty server key means a local-only activity, so its own points are drawn;
		// onResume draws again through bindData in both cases.
		if (target.serverKey != null && !target.serverKey.equalsIgnoreCase("")) {
			loadActivity();
		} else if (target.trackPoints != null) {
			showTrack();
		}
		layout_container =(LinearLayout) findViewById(R.id.layout_container);
		
		TopNavManager topnav = new TopNavManager(me(), (LinearLayout) findViewById(R.id.layoutNavTop));
		topnav.addCenterItem((RelativeLayout) findViewById(R.id.layoutNavContent), 0,getString(R.string.TXT_TRACK_Track_Detail), (v)->{});
		topnav.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", (v)->{
			onBackPressed();
		});
		topnav.addRightItem((RelativeLayout) findViewById(R.id.layoutNavContent), 0, "",(v)->{
		});		
	}
	
	@Override
	public void finish() {
		// The result is always RESULT_OK, whether the screen closes by back, by zoom button or
		// because no activity was found.
		Intent intent = new Intent();
		intent.putExtra("isMapChanged", isMapChanged);
		setResult(RESULT_OK, intent);
		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		bindData();
	}
	
	@Override
	public void adjustArrow() {
		if (mapPanelViewHolder != null) {

			// Both angles are negated so the arrow turns against the heading, pivoting on its own
			// centre; the new azimuth is kept as the start angle of the next animation.
			Animation an = new RotateAnimation(-currectAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			currectAzimuth = azimuth;

			an.setDuration(100);
			an.setRepeatCount(0);
			an.setFillAfter(true);
			mapPanelViewHolder.adjustArrow(an);
		}
	}
	
	public void loadActivity() {
		// The GPX is requested with t=gpx, type=Activity and i set to the activity's server key;
		// stm is created on first use and then reused.
		HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
		params.put("t", "gpx");
		params.put("type", "Activity");
		params.put("i", target.serverKey);
		if (stm == null) {
			stm = new ServerTaskManager();
		}
		stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(String response) {
				// The downloaded GPX is parsed and merged into target before redrawing; onError
				// only hides loading, so the local points stay on the map.
				GpxActivityParser parser = new GpxActivityParser();

				TrackingActivity activity = parser.parseXMLString(response);

				target.updateActivityFromGPX(activity);
				bindData();
			}

			@Override
			public void onError(String response, String errorCode, String subErrorCode) {
				hideLoading();
			}
		}, 1);
	}
	
	void bindData() {
		showTrack();
	}

	/**
	 * The track is drawn once before the camera moves to the activity's bounding box and once
	 * after it; if moveTo throws, the first drawing stays.
	 */
	void showTrack() {
		updateMap();
		try {
			mapManager.moveTo(target.getBoundingBox());
			updateMap();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Does nothing while target or its trackPoints is null. An empty list draws nothing.
	 */
	public void updateMap() {
		
		if(target != null && target.trackPoints != null) {
				ArrayList<LocationPoint> routes = new ArrayList<>();
				for(int i=0;i<target.trackPoints.size();i++) {
					LocationPoint point = (LocationPoint) target.trackPoints.get(i);
					routes.add(point);
				}
				// Drawing needs at least one point: the route line first, then the photo markers,
				// then the start and end points.
				if(target.trackPoints.size()>0) {
					trackingMapRouteHolder.drawFinishedRouteByTrackPoints(mapManager.getMap(), target.trackPoints);
					trackingMapRouteHolder.drawTrackingMarkerPoints(mapManager.getMap(), target.getMarkers());
					trackingMapRouteHolder.drawStartEndPointsByTrackPoints(mapManager.getMap(), target.trackPoints);
				}
		}
	
	}
	/**
	 * A single tap only brings back the zoom controls; returning false leaves the event
	 * unconsumed.
	 */
	@Override
	public boolean singleTapConfirmedHelper(GeoPoint p) {
		if(mapPanelViewHolder != null){
			mapPanelViewHolder.showZoom();
		}
		return false;
	}
	@Override
	public boolean longPressHelper(GeoPoint p) {
		return false;
	}







}
