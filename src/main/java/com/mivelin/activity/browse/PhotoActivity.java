/*
 * Shows marker photos in a full-screen pager, with one page per marker. Intent flags pick one of
 * three sources: track points of a tracking activity, a list of incident image URLs, or interest
 * points of a route. Each page loads its image with Picasso and adds a description, the marker
 * type, an underlined author and title line, and a date read from the image file name. The edit
 * button opens MarkerInfoActivity for a result, and on return the marker lists are re-read from
 * the App objects. A sticky UpdateMarkerEvent, received while the activity is registered with
 * EventBus between onStart and onStop, replaces an edited track point in place and forwards an
 * EventMarkerUpdateEvent.
 */
package com.mivelin.activity.browse;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.activity.planning.MarkerInfoActivity;
import com.mivelin.app.App;
import com.mivelin.app.MarkerConstant;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.EventMarker;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.Route;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.util.Common;
import com.mivelin.util.TimeFormatUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PhotoActivity extends MiveLinActivity {

	public static final int REQUEST_MARKER_UPDATED = 1001;
	ViewPager pager;	
	private PhotoPagerAdapter adapter;
 	TrackingActivity trackingActivity;
 	Route route;

 	/**
 	 * Only the list that matches the chosen mode is filled; the other two stay empty.
 	 */
 	ArrayList<TrackPoint> trackPointMarkers = new ArrayList<>();
 	ArrayList<InterestPoint> interestPointMarkers = new ArrayList<>();
 	ArrayList<String> incidentImages = new ArrayList<>();
 	
 	/**
 	 * isTrackingActivity takes precedence over isIncident, and route mode applies when neither
 	 * flag is set.
 	 */
 	boolean isTrackingActivity = false;
 	boolean isIncident = false;
 	int pos = 0;
 	private boolean isTrackFinished;
 	private boolean isCurrentTracking;
 	private boolean isPlanningRoute;
 	private boolean isFromEventDetail;
 	/**
 	 * Read at the same page index as trackPointMarkers when the screen is opened from an event
 	 * detail.
 	 */
 	private List<EventMarker> eventMarkers;
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isTrackingActivity = getIntent().getBooleanExtra("isActivity", false);
		isIncident = getIntent().getBooleanExtra("isIncident", false);
		isCurrentTracking = getIntent().getBooleanExtra("isCurrentTracking", false);
		isTrackFinished = getIntent().getBooleanExtra("isTrackFinished", false);
		isPlanningRoute = getIntent().getBooleanExtra("isPlanningRoute", false);
		isFromEventDetail = getIntent().getBooleanExtra("isFromEventDetail", false);
		eventMarkers = EventMarker.toEventMarkers(getIntent().getStringExtra("eventMarkers"));
		
		if (isTrackingActivity) {
			if (isCurrentTracking) {
				// A live recording uses the current tracking activity; any other case uses the one
				// being browsed.
				trackingActivity = App.me.currentTrackingActivity;
			} else {
				trackingActivity = App.me.currentBrowsingTrackingActivity;
			}
			
			if (isFromEventDetail) {
				Type type = new TypeToken<ArrayList<TrackPoint>>(){}.getType();
				// When opened from an event detail, the markers come from a JSON extra and not
				// from the activity's own list.
				trackPointMarkers = new Gson().fromJson(getIntent().getStringExtra("markersFromEvent"), type);
			} else {
				trackPointMarkers = trackingActivity.getMarkers();
			}
			
		} else if (isIncident) {
			// If the extra is missing, incidentImages stays an empty list and the pager shows no
			// pages.
			if (getIntent().getStringArrayListExtra("target") != null) {
				incidentImages = getIntent().getStringArrayListExtra("target");
			}

		} else {
			if (isPlanningRoute) {
				route = App.me.currentPlanningRoute;
			} else {
				route = App.me.currentBrowsingRoute;
			}
			
			// Falls back to the serialized route extra when the App holds no current route for
			// this mode.
			if (route == null) {
				route = (Route) getIntent().getSerializableExtra("route");
			}
			interestPointMarkers = route.interestPoints;
		}

		// Read before init() so that initPager() can jump to this page.
		pos = getIntent().getIntExtra("pos", 0);
		setContentView(R.layout.activity_photos);
		init();
	}

	
 
	

	@Override
	protected void onStart() {
		super.onStart();
		// Because the subscriber is sticky, a pending UpdateMarkerEvent is delivered as soon as
		// the activity registers.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
 
	@Subscribe(sticky = true)
	public void onMarkerUpdated(UpdateMarkerEvent event) {
		// Removed first so the same event is not delivered again at the next registration.
		EventBus.getDefault().removeStickyEvent(event);
		TrackPoint updatePoint = event.marker;
		// The slot is found with indexOf, which compares by equals, and the updated marker is
		// written over it. notifyDataSetChanged then rebuilds every page because getItemPosition
		// returns POSITION_NONE.
		trackPointMarkers.set(trackPointMarkers.indexOf(updatePoint), updatePoint);
		adapter.notifyDataSetChanged(); 
		EventBus.getDefault().postSticky(new EventDetailActivity.EventMarkerUpdateEvent());
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}
 
	public void init(){
		((ImageView)findViewById(R.id.img_back)).setOnClickListener(v -> {
			finish();
		});
		pager = (ViewPager) findViewById(R.id.pager);
 
		initPager();
	}

	void initPager(){

		adapter = new PhotoPagerAdapter();
		pager.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Called after the adapter is set, so the starting page exists when the pager moves to it.
		pager.setCurrentItem(pos);

	}
 
	// When the marker is updated, we return back to PhotoActivity to update the marker as well
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_MARKER_UPDATED) {
			if(isCurrentTracking){
				trackPointMarkers = App.me.currentTrackingActivity.getMarkers();   
				 
			}else if (isPlanningRoute) {
				interestPointMarkers = App.me.currentPlanningRoute.interestPoints;
				 
			} else {
				// Lists that came from an event detail were passed in as JSON, so they are kept as
				// they are.
				if(!isFromEventDetail)
					trackPointMarkers = App.me.currentBrowsingTrackingActivity.getMarkers(); 
			}
			
			// If the marker was deleted, this screen closes and a sticky update event is posted
			// for the event detail screen.
			if (data != null && data.getBooleanExtra("deleteMarker", false)) {
				finish();
				EventBus.getDefault().postSticky(new EventDetailActivity.EventMarkerUpdateEvent());
			}
		}
	}
	
	class PhotoPagerAdapter extends PagerAdapter { 
		
    	public PhotoPagerAdapter() {
		} 
		 
        @Override
        public int getCount() { 
        	 
    		// A null marker list still gives one page, and the incident list is never null here.
    		if (isTrackingActivity) {
    			if (trackPointMarkers == null)
    				return 1;
    				else return trackPointMarkers.size();
    			
    		} else if (isIncident) {
    			return incidentImages.size();
    		}
    		if (interestPointMarkers == null)
    			return 1;
    			
    		return interestPointMarkers.size();
        } 
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) { 
 
			View photoView = LayoutInflater.from(me()).inflate(R.layout.fragment_photo, null);
			
			// With no valid user the id is an empty string, so owner comparisons match only an
			// empty owner id.
			String userId = UserManager.isUserValid() ? UserManager.getUser().userId : "";
			 
			boolean isEditable = true;
			String markerType = "";
			View editView = photoView.findViewById(R.id.edit);
			if (isTrackingActivity) {
				TrackPoint marker = trackPointMarkers.get(position);
				// A page is editable during a live recording or when ownerName is empty. Otherwise
				// ownership is checked against the marker's ownerId if the screen came from an
				// event detail and that id is set, and against the activity's ownerId if not. For
				// example, ownerName "Ann", ownerId "u2" and user "u1" give false.
				isEditable = !isCurrentTracking && !TextUtils.isEmpty(trackingActivity.ownerName) ? (isFromEventDetail && marker.ownerId != null ? marker.ownerId
						.equalsIgnoreCase(userId) : trackingActivity.ownerId.equalsIgnoreCase(userId)) : true;
				markerType = marker.markerIconType;
			} else if (isIncident) {
				markerType = "";
				isEditable = false;
			} else {
				InterestPoint point = interestPointMarkers.get(position);
				markerType = point.interestIconType;
				// A route with no ownerId is editable by anyone; otherwise the owner must match,
				// ignoring case.
				isEditable = !TextUtils.isEmpty(route.ownerId) ? route.ownerId.equalsIgnoreCase(userId) : true;
			}

			
			// Only tracking pages can show the edit button. It is also hidden for incident-type
			// markers, for non-editable pages, for activities that are not the user's, and for
			// event markers owned by someone else.
			if (MarkerConstant.isIncidentType(markerType) || !isEditable || !isTrackingActivity) {
				editView.setVisibility(View.GONE);
			} else if(isTrackingActivity){
				if ((trackingActivity != null && !trackingActivity.isMyActivity()) 
						|| (eventMarkers != null && !eventMarkers.get(position).ownerId.equals(userId))) {
					editView.setVisibility(View.GONE);
				}
			}
			 
			editView.setOnClickListener(v -> {
				Intent intent = new Intent(me(), MarkerInfoActivity.class);
				Bundle bundle = new Bundle();
				
				TrackPoint marker = trackPointMarkers.get(position);
				if (isTrackingActivity) {
					bundle.putSerializable("marker", marker);
					bundle.putString("point", new Gson().toJson(marker));
				} else if (!isIncident) {
					InterestPoint marker2 = interestPointMarkers.get(position);
					bundle.putSerializable("marker", marker2);
					bundle.putString("point", new Gson().toJson(marker2));
				}
				// Here position indexes the event's marker list, so the marker's index in the
				// browsed activity's list is found with indexOf and sent as "pos".
				if (isFromEventDetail) {
					int realIndex = App.me.currentBrowsingTrackingActivity.getMarkers().indexOf(marker);
					bundle.putInt("pos", realIndex);
				} else {
					bundle.putInt("pos", position);
				}
				bundle.putBoolean("isCurrentTracking", isCurrentTracking);
				bundle.putBoolean("isTrackFinished", isTrackFinished);
				bundle.putBoolean("isEditPoint", true);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_MARKER_UPDATED);
			});

			bindData(photoView, position, isEditable);
			container.addView(photoView);
			return photoView;
		}
		public void bindData(View photoView, final int position, boolean isEditable) {
			ImageView img = (ImageView) photoView.findViewById(R.id.img);
			final ProgressBar loadingView = (ProgressBar) photoView.findViewById(R.id.loadingView);
			TextView desc = (TextView) photoView.findViewById(R.id.marker_title);
			ImageView imgViewType = (ImageView) photoView.findViewById(R.id.marker_type_image);
			TextView typeText = (TextView) photoView.findViewById(R.id.marker_type_text);
			TextView author = (TextView) photoView.findViewById(R.id.marker_desc);
			TextView created_date = (TextView) photoView.findViewById(R.id.marker_date);
			String url = "";
			
			// A URL is chosen only for uploaded markers. The server screen image wins when the
			// server URL is set and the screen image is neither empty nor equal to
			// ServerLink.SERVER_; otherwise the local URI is used. A marker that is not uploaded
			// keeps an empty URL and gets a placeholder.
			if (isTrackingActivity) {
				TrackPoint trackPointMarker = trackPointMarkers.get(position);
				if(trackPointMarker.uploaded){
					if(trackPointMarkers.size() > position && 
							!TextUtils.isEmpty(trackPointMarker.markerImageServerUrl) &&
									trackPointMarker.getScreenImage().length() > 0&&
									!trackPointMarker.getScreenImage().equals(ServerLink.SERVER_)	)
							url = trackPointMarker.getScreenImage();
						else if (trackPointMarker.markerImageLocalUri != null && trackPointMarker.markerImageLocalUri.length() > 0)
							url = trackPointMarker.markerImageLocalUri;
				}
				
				desc.setText(trackPointMarker.markerDesc);
				typeText.setText(MarkerConstant.getMarkerInfo(trackPointMarker).typeString);
				imgViewType.setImageResource(MarkerConstant.getMarkerInfo(trackPointMarker).catIcon);
				String trackingTitle = "";
				String name = "";
				// The author name comes from the event marker at the same index when opened from
				// an event detail, and from the activity owner otherwise.
				if (isFromEventDetail) {
					name = eventMarkers.get(position).userName;
				} else {
					name = trackingActivity.ownerName;
			  	}
		    	
				if(trackingActivity!=null && !isCurrentTracking && !TextUtils.isEmpty(name)){
					trackingTitle =  String.format(getString(R.string.TXT_BROWSE_PHOTO_by),name, trackingActivity.title);
					if(!TextUtils.isEmpty(trackingTitle)){
						SpannableString spanText = new SpannableString(trackingTitle);
						// Each underline covers the first place where the name, and then the
						// title, appears in the formatted text.
						spanText.setSpan(new UnderlineSpan(), trackingTitle.indexOf(name),  
								trackingTitle.indexOf(name)+name.length(), 0);
						spanText.setSpan(new UnderlineSpan(), 
								trackingTitle.indexOf(trackingActivity.title),
								trackingTitle.indexOf(trackingActivity.title)+trackingActivity.title.length(), 0);
						author.setText(spanText);
					}
				}
				
			
				String imgServerUrl = trackPointMarker.markerImageServerUrl;
				String imgLocalUrl = trackPointMarker.markerImageLocalUri;
				
				// A date is shown only when the marker has a server or local image path to read it
				// from.
				if (!TextUtils.isEmpty(imgServerUrl) || !TextUtils.isEmpty(imgLocalUrl)) {
					setMarkerDate(created_date, imgServerUrl, imgLocalUrl);
				}
			} else if (isIncident) {
				// Incident pages show only the image: the URL is turned into its screen-size form
				// and the text areas are hidden.
				url = Common.convertToScreenImage(incidentImages.get(position));
				photoView.findViewById(R.id.layout_content).setVisibility(View.GONE);
				photoView.findViewById(R.id.marker_title).setVisibility(View.GONE);
			} else {
				InterestPoint interestPointMarker = interestPointMarkers.get(position);
				if(interestPointMarker.uploaded){
					// An uploaded interest point uses its server screen image when a server URL is
					// set, and its local URI otherwise.
					if(!TextUtils.isEmpty(interestPointMarker.interestImageServerUrl) && interestPointMarkers.size() > position)
					    url = interestPointMarker.getScreenImage();
					else url = interestPointMarker.interestImageLocalUri;
				}
				
				desc.setText(interestPointMarker.interestrDesc);
				imgViewType.setImageResource(MarkerConstant.getMarkerInfo(interestPointMarker).catIcon);
				typeText.setText(MarkerConstant.getMarkerInfo(interestPointMarker).typeString);
				String trackingTitle = "";
				if(route !=null && !TextUtils.isEmpty(route.ownerName)){
					trackingTitle =  String.format(getString(R.string.TXT_BROWSE_PHOTO_by), route.ownerName, route.title);
					if(!TextUtils.isEmpty(trackingTitle)){
						SpannableString spanText = new SpannableString(trackingTitle);
						spanText.setSpan(new UnderlineSpan(), trackingTitle.indexOf(route.ownerName),  
								trackingTitle.indexOf(route.ownerName)+route.ownerName.length(), 0);
						spanText.setSpan(new UnderlineSpan(), 
								trackingTitle.indexOf(route.title),
								trackingTitle.indexOf(route.title)+route.title.length(), 0);
						author.setText(spanText);
					}
				}
				
				String imgServerUrl = interestPointMarker.interestImageServerUrl;
				String imgLocalUrl = interestPointMarker.interestImageLocalUri;
				
				if (!TextUtils.isEmpty(imgServerUrl) || !TextUtils.isEmpty(imgLocalUrl)) {
					setMarkerDate(created_date, imgServerUrl, imgLocalUrl);
				}
			}
			
			// The spinner shows while Picasso loads and is hidden on both success and error.
			if (url != null && url.length() > 0) {
				loadingView.setVisibility(View.VISIBLE);
				Picasso.with(me()).load(url).into(img,new Callback() { 
					
					@Override
					public void onSuccess() {
						loadingView.setVisibility(View.GONE);
					}
					@Override
					public void onError() {
						loadingView.setVisibility(View.GONE);
					}
				});
			} else {
				// With no URL the image is cleared, then an uploading slide is shown for editable
				// pages and a failed slide for the rest.
				img.setTag(null);
				img.setImageDrawable(null);
				if (isEditable) {
					img.setImageResource(R.drawable.as_uploading_slide);
				} else {
					img.setImageResource(R.drawable.as_failed_slide);
				}
				
				loadingView.setVisibility(View.GONE);
			}
        	
		}


		// The file name of the image starts with its date, e.g. "yyyyMMdd_..."
		private void setMarkerDate(TextView created_date, String imgServerUrl, String imgLocalUrl) {
			try {
				
				// The server URL is preferred, and the local one is used only when the server URL
				// is null. The last path segment is split at the first underscore, parsed as
				// yyyyMMdd, and shown as dd/MM/yyyy. Any failure is caught, and the date is left
				// unset.
				String source = imgServerUrl == null ? imgLocalUrl : imgServerUrl;
				
				String[] path = source.split("/");
				String name = path[path.length-1];
				
				String date = name.split("_")[0];
				String d = TimeFormatUtils.format(
						String.valueOf(TimeFormatUtils.toDate(date, "yyyyMMdd").getTime()), "dd/MM/yyyy");
				created_date.setText(d);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        @Override
    	public void destroyItem(ViewGroup container, int position, Object object) {
        	container.removeView((View) object);
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so an
            // edited marker shows up at once.
            return POSITION_NONE;
        }
    }
	
	/**
	 * Posted as a sticky event carrying the edited track point and consumed by onMarkerUpdated.
	 */
	public static class UpdateMarkerEvent{
		public TrackPoint marker;
		public UpdateMarkerEvent(TrackPoint marker){
			this.marker = marker;
		}
	}
	 
}
