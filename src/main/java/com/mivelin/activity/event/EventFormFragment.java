/*
 * Builds the form for creating or editing an event tied to a route. Arguments from newInstance
 * seed the route and an optional existing event, and onViewCreated wires the views before binding
 * either one, since binding writes to those views. Binding a route fetches its GPX track from the
 * server and draws it on the map when the reply arrives. A route can be picked or replaced through
 * PickRouteActivity, whose result comes back in onActivityResult. Date and time come from a date
 * dialog followed by a time dialog, which store epoch seconds in eventTimestampInSec. The host
 * calls validate before makeEvent or updateEvent, which read the fields back.
 */
package com.mivelin.activity.event;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailMapActivity;
import com.mivelin.activity.fragment.MiveLinFragment;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.MapManager;
import com.mivelin.model.Event;
import com.mivelin.model.Route;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.util.gpx.GpxRouteParser;
import com.mivelin.widget.InfoEditView;
import com.mivelin.widget.InfoSwitchView;
import com.mivelin.widget.map.MapMarkerInterestPointViewHolder;
import com.mivelin.widget.map.MapMarkerPlannedRouteViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class EventFormFragment extends MiveLinFragment
{

	/**
	 * Request code passed to startActivityForResult when opening PickRouteActivity;
	 * onActivityResult acts only on results carrying this code.
	 */
	private static final int RESULT_PICK_ROUTE = 0;

	// header
	private LinearLayout routeDetailPanel;
	private TextView routeTitleView;
	private TextView routeLocationView;
	private TextView routeMarkerNumView;
	private TextView routeDistanceView;
	private TextView routeDurationView;
	private ImageView routeStarNumView;

	// map
	private View mapLayoutCoverView;
	private ImageView routeZoomView;

	// map control bar
	private LinearLayout pickAnotherRouteView;
	private TextView pickRouteView;

	private View rootView;

	private View firstFormDivider;
	private InfoEditView eventTitleView;
	private InfoEditView eventDateTimeView;
	private InfoEditView eventMeetAtView;
	private InfoEditView eventMaxHikersView;

	private InfoEditView eventDismissAtView;
	private InfoEditView eventNotesView;

	private MapManager mapManager;

	private InfoSwitchView eventPrivateSwitchView;

	private Route route;
	private SimpleDateFormat dateTimeFormatter;
	private FrameLayout dateTimeViewContainer;

	/**
	 * Chosen event time in epoch seconds, -1 until set. It is filled from an existing event's
	 * eventTime or by the time picker, and getDateTimeStampInSec returns it only while the date
	 * field's text still parses.
	 */
	private long eventTimestampInSec = -1;

	/**
	 * Event being edited, when one was passed in; updateEvent writes into this same object, so it
	 * must be non-null there.
	 */
	private Event event;

	//INSTANCE METHODS
	public static EventFormFragment newInstance(Event event, Route route)
	{
		EventFormFragment fragment = new EventFormFragment();
		// Both values travel as serializable arguments under the keys read back in onViewCreated;
		// either may be null.
		Bundle args = new Bundle();
		args.putSerializable("EXTRA_EVENT", event);
		args.putSerializable("EXTRA_ROUTE", route);
		fragment.setArguments(args);
		return fragment;
	}

	//LIFE CYCLE
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_event_form, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{

		super.onViewCreated(view, savedInstanceState);

		// Must run before the binding below, because bindPickedRoute and bindEventInfo write to
		// the views and mapManager that init sets up.
		init(view);

		Bundle bundle = getArguments();
		if (bundle != null)
		{
			route = (Route) bundle.getSerializable("EXTRA_ROUTE");
			event = (Event) bundle.getSerializable("EXTRA_EVENT");
			// eventTime is read as a decimal seconds string; Long.parseLong throws
			// NumberFormatException for anything else.
			if (event != null)
				eventTimestampInSec = Long.parseLong(event.eventTime);

			if (route != null)
				bindPickedRoute();

			if (event != null)
				bindEventInfo();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick never reaches this block, so the current route and map stay as they
		// were.
		if (requestCode == RESULT_PICK_ROUTE && resultCode == Activity.RESULT_OK)
		{
			route = (Route) data.getSerializableExtra(PickRouteActivity.RESULT_PICKED_ROUTE);

			if (route != null)
				bindPickedRoute();
		}
	}

	//UI
	private void init(View view)
	{
		routeDetailPanel = (LinearLayout) view.findViewById(R.id.routeDetailPanel);
		routeTitleView = (TextView) view.findViewById(R.id.routeTitleView);
		routeLocationView = (TextView) view.findViewById(R.id.routeLocationView);
		routeMarkerNumView = (TextView) view.findViewById(R.id.routeMarkerNumView);
		routeDistanceView = (TextView) view.findViewById(R.id.routeDistanceView);
		routeDurationView = (TextView) view.findViewById(R.id.routeDurationView);
		routeStarNumView = (ImageView) view.findViewById(R.id.routeStarNumView);

		routeZoomView = (ImageView) view.findViewById(R.id.routeMapZoomView);
		mapLayoutCoverView = view.findViewById(R.id.layoutCover);

		pickAnotherRouteView = (LinearLayout) view.findViewById(R.id.pickAnotherRouteView);
		pickRouteView = (TextView) view.findViewById(R.id.pickRouteView);

		firstFormDivider = view.findViewById(R.id.firstFormDivider);
		eventTitleView = (InfoEditView) view.findViewById(R.id.titleView);
		dateTimeViewContainer = (FrameLayout)view.findViewById(R.id.dateTimeViewContainer);
		eventDateTimeView = (InfoEditView) view.findViewById(R.id.dateTimeView);
		eventMeetAtView = (InfoEditView) view.findViewById(R.id.meetAtView);
		eventDismissAtView = (InfoEditView) view.findViewById(R.id.dismissAtView);
		eventMaxHikersView = (InfoEditView) view.findViewById(R.id.maxHikersView);
		eventNotesView = (InfoEditView) view.findViewById(R.id.notesView);
		eventPrivateSwitchView = (InfoSwitchView) view.findViewById(R.id.privateSwitchView);

		// One listener serves both the initial pick prompt and the pick-another control, which
		// bindPickedRoute swaps between.
		View.OnClickListener pickRouteClick = new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(view.getContext(), PickRouteActivity.class);
				startActivityForResult(intent, RESULT_PICK_ROUTE);
			}
		};

		pickRouteView.setOnClickListener(pickRouteClick);
		pickAnotherRouteView.setOnClickListener(pickRouteClick);

		View.OnClickListener chooseDateTimeClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showDateTimeDialog();
			}
		};

		dateTimeViewContainer.setOnClickListener(chooseDateTimeClick);
		// With focus disabled the keyboard never opens for this field, so its text changes only
		// through the dialogs started on click.
		eventDateTimeView.getEditView().setFocusable(false);
		eventDateTimeView.getEditView().setOnClickListener(chooseDateTimeClick);

		eventMaxHikersView.getEditView().setInputType(InputType.TYPE_CLASS_NUMBER);
		eventNotesView.getEditView().setSingleLine(false);

		// The pattern has no year, so parsing the text back in getDateTimeStampInSec only checks
		// its shape; the real value comes from eventTimestampInSec.
		dateTimeFormatter = new SimpleDateFormat("EEE, MMM dd - h:mm a", App.me.getDeviceCurLocale());
		initMapManager();
	}

	private void initMapManager()
	{
		// All three load callbacks do nothing; the manager is built against rootView, which
		// onCreateView must already have set.
		mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack()
		{
			@Override
			public void onFinishLoadMap()
			{

			}

			@Override
			public void onStartLoadMap()
			{

			}

			@Override
			public void onMapUpdated()
			{

			}
		}, rootView);
	}

	/**
	 * The date text comes from event.getDateTime rather than from dateTimeFormatter, so validate
	 * accepts an untouched date only if that text parses with the formatter's pattern.
	 */
	private void bindEventInfo(){

		eventTitleView.getEditView().setText(event.title);
		eventDateTimeView.getEditView().setText(event.getDateTime());
		eventMeetAtView.getEditView().setText(event.meetAt);
		eventMaxHikersView.getEditView().setText(event.maxHikers);
		eventDismissAtView.getEditView().setText(event.dismissAt);
		eventNotesView.getEditView().setText(event.getNotes());

		// On means friends-only, the same mapping getPrivacy uses when it turns a checked switch
		// into "FRIENDS".
		eventPrivateSwitchView.getSwitchView().setChecked(event.isFriendsOnly());

	}

	private void showDateTimeDialog()
	{

		// The current date and time serve only as the pickers' starting values; the chosen moment
		// is collected separately in dateTime.
		final Calendar calendar = Calendar.getInstance();
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		final Calendar dateTime = Calendar.getInstance();

		// Runs second, after the date is set. Seconds and milliseconds in dateTime stay as they
		// were when the dialog opened; the millisecond time is divided by 1000 to store seconds,
		// then multiplied back by 1000 for formatting.
		final TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				dateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				dateTime.set(Calendar.MINUTE, minute);
				long timeStampInSec = dateTime.getTimeInMillis() / 1000;
				eventTimestampInSec = timeStampInSec;
				String date = dateTimeFormatter.format(timeStampInSec * 1000);
				eventDateTimeView.getEditView().setText(date);
			}
		};

		// false selects the 12-hour clock, matching the h:mm a part of the display pattern.
		final TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), timePickerListener, hour, minute, false);

		// The date dialog opens first, and its callback writes year, month and day before opening
		// the time dialog, so the timestamp changes only after both picks. Cancelling either
		// dialog keeps the previous value.
		final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				dateTime.set(Calendar.YEAR, year);
				dateTime.set(Calendar.MONTH, monthOfYear);
				dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				timePickerDialog.show();
			}
		}, year, month, day);
		datePickerDialog.show();
	}

	private void bindPickedRoute()
	{

		// The GPX request is asynchronous: the map is drawn later from its success callback, while
		// the text fields below are filled at once from the route as passed.
		updateRouteWithGPX();

		routeTitleView.setText(route.title);

		// An empty or null districts value falls back to the "not available" string.
		if (!TextUtils.isEmpty(route.districts))
			routeLocationView.setText(route.getDistricts());
		else
			routeLocationView.setText(App.appContext.getString(R.string.TXT_APP_NA));

		routeDistanceView.setText(route.getDistance());
		routeDurationView.setText(App.me.formatRouteListDuration(route.estDuration));
		routeMarkerNumView.setText(route.markers);
		routeStarNumView.setImageResource(route.getDifficultyDrawable(0));


		// Once a route is bound, the header appears, the first-time pick prompt gives way to the
		// pick-another control, and the first divider is hidden.
		routeDetailPanel.setVisibility(View.VISIBLE);
		pickRouteView.setVisibility(View.GONE);
		pickAnotherRouteView.setVisibility(View.VISIBLE);

		firstFormDivider.setVisibility(View.GONE);
	}

	/**
	 * Posts a request for the route's GPX, identified by route.serverKey, and shows a loading
	 * state until it succeeds or fails.
	 */
	private void updateRouteWithGPX()
	{
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams = ServerLink.prepareParams(postParams);
		postParams.put("t", "gpx");
		postParams.put("type", "Route");
		postParams.put("i", route.serverKey);
		// stm is created lazily on first use and reused for later requests.
		if (stm == null)
		{
			stm = new ServerTaskManager();
		}
		AppServerTaskListener listener = new AppServerTaskListener()
		{
			@Override
			public void onStart()
			{
				showLoading();
			}

			@Override
			public void onSuccess(String responseXml)
			{
				// parse the GPX response into a route
				GpxRouteParser gpxRoutParser = new GpxRouteParser();
				Route gpxRoute = gpxRoutParser.parseXMLString(responseXml);
				// Replaces route with one merged from the parsed track and interest points, so the
				// map and later submissions use the merged route.
				route = Route.updateRouteFromGPX(route, gpxRoute.routePoints, gpxRoute.interestPoints, "");
				hideLoading();
				bindRouteMap();
			}

			@Override
			public void onError(String errCode, String errMsg, String serverURL)
			{
				// On error only the loading state is cleared; route keeps its previous points and
				// the map is not redrawn.
				hideLoading();
			}
		};

		// The request carries no file parts.
		HashMap<String, String> files = new HashMap<String, String>();
		stm.startTask(ServerLink.SERVER_PREFIX, postParams, files, listener, 1);
	}

	private void bindRouteMap()
	{
		// Clearing first keeps a newly picked route from being drawn over the previous route's
		// overlays.
		mapManager.clearAllOverLay();

		mapManager.checkTileSrcInHK(route.getDistricts());


		// Tapping either the zoom icon or the map cover opens the full map for the route as it is
		// at tap time.
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), RouteDetailMapActivity.class);
				intent.putExtra("EXTRA_SELECTED_ROUTE", route);
				startActivity(intent);
			}
		};

		routeZoomView.setOnClickListener(listener);
		mapLayoutCoverView.setOnClickListener(listener);

		MapMarkerPlannedRouteViewHolder plannedRouteHolder = new MapMarkerPlannedRouteViewHolder();
		plannedRouteHolder.setEditable(false);
		plannedRouteHolder.drawRouteByLocationPoints(mapManager.getMap(), route.routePoints);
		plannedRouteHolder.drawRouteWithInfoByLocationPoints(mapManager.getMap(), route.getRoutePoints());

		MapMarkerInterestPointViewHolder poiHolder = new MapMarkerInterestPointViewHolder(null);
		poiHolder.setEditable(false);
		poiHolder.setThumb(true);
		// Interest points can be null, in which case no POI markers are drawn.
		if (route.interestPoints != null)
		{
			poiHolder.drawPOIPoints(mapManager.getMap(), route.interestPoints);
		}

		plannedRouteHolder.drawStartEndPointsByLocationPoints(mapManager.getMap(), route.getRoutePoints());
		// The camera moves to the route's bounding box only after all layers are drawn.
		mapManager.moveTo(route.getBoundingBox());
	}

	/**
	 * Builds a new PLANNED event from the current form; call validate first, since a null route or
	 * blank max-hikers field makes this throw.
	 */
	public Event makeEvent()
	{
		Event event = new Event();
		event.routeId = getRoute().serverKey;
		event.title = getTitle();
		event.eventTime = getDateTimeStampInSec()+"";
		event.meetAt = getMeetAt();
		event.dismissAt = getDismissAt();
		event.maxHikers = getMaxHikers();
		// New events start fully vacant. parseInt also normalises the text, so "007" gives a
		// vacancy of "7" while maxHikers keeps "007".
		event.vacancy = Integer.parseInt(event.maxHikers)+"";
		event.notes = getNote();
		event.privacy = getPrivacy();
		event.status = "PLANNED";

		return event;
	}

	/**
	 * Writes the form values into the existing event and keeps its status. Vacancy is max hikers
	 * minus participants, floored at zero: 10 with 4 participants gives "6", 3 with 5 gives "0".
	 */
	public Event updateEvent(){

		event.routeId = getRoute().serverKey;
		event.title = getTitle();
		event.eventTime = getDateTimeStampInSec()+"";
		event.meetAt = getMeetAt();
		event.dismissAt = getDismissAt();
		event.maxHikers = getMaxHikers();
		event.vacancy = Math.max(0, Integer.parseInt(event.maxHikers) - Integer.parseInt(event.participants)) + "";
		event.notes = getNote();
		event.privacy = getPrivacy();

		return event;
	}

	/**
	 * Checks run in a fixed order and the first failure throws an Exception carrying a localized
	 * message.
	 */
	public void validate()
		throws Exception
	{
		if (getRoute() == null)
		{
			throw new Exception(getString(R.string.TXT_EVENT_Error_Require_Pick_Route));
		}

		if (TextUtils.isEmpty(getTitle()))
		{
			throw new Exception(getString(R.string.TXT_EVENT_Error_Require_Title));
		}

		if (TextUtils.isEmpty(getDateTime()))
		{
			throw new Exception(getString(R.string.TXT_EVENT_Error_Require_Date_Time));
		}

		Date curTime = new Date();
		// The comparison is in whole seconds, so a time equal to the current second still passes.
		boolean isChosenDateTimeAfterCurrentTime = getDateTimeStampInSec() >= curTime.getTime() / 1000;

		// -1 covers both no time picked and date text that no longer parses.
		if (getDateTimeStampInSec() == -1 || !isChosenDateTimeAfterCurrentTime)
		{
			throw new Exception(getString(R.string.TXT_EVENT_Error_Invalid_Date_Time));
		}

		if (TextUtils.isEmpty(getMeetAt()))
		{
			throw new Exception(getString(R.string.TXT_EVENT_Error_Require_Meet_At));
		}

		if (TextUtils.isEmpty(getDismissAt()))
		{
			throw new Exception(getString(R.string.TXT_EVENT_Error_Require_Dismiss_At));
		}

		if (TextUtils.isEmpty(getNote()))
		{
			throw new Exception(getString(R.string.TXT_EVENT_Error_Require_Notes));
		}

		// getMaxHikers returns null for an empty field, so a blank entry is caught here before
		// parseInt. The field takes only digits, then anything below 2, such as "1", is rejected;
		// a number too large for int makes parseInt throw NumberFormatException out of validate.
		if (getMaxHikers() == null)
		{
			throw new Exception(getString(R.string.TXT_EVENT_Error_Require_Max_Hikers));
		}

		if (Integer.parseInt(getMaxHikers()) < 2)
		{
			throw new Exception(getString(R.string.TXT_EVENT_Error_Invalid_Max_Hikers));
		}
	}

	public Route getRoute()
	{
		return route;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public String getTitle()
	{
		return eventTitleView.getInput();
	}

	public String getDateTime()
	{
		return eventDateTimeView.getInput();
	}

	/**
	 * The parse only checks the shown text; any parse failure, such as an empty field, gives -1,
	 * otherwise the stored timestamp is returned unchanged.
	 */
	public long getDateTimeStampInSec()
	{

		try
		{
			dateTimeFormatter.parse(eventDateTimeView.getInput());
		}
		catch (ParseException e)
		{
			return -1;
		}
		return eventTimestampInSec;
	}

	public String getMeetAt()
	{
		return eventMeetAtView.getInput();
	}

	public String getDismissAt()
	{
		return eventDismissAtView.getInput();
	}

	/**
	 * Returns null rather than an empty string, which validate relies on to detect a missing
	 * value.
	 */
	public String getMaxHikers()
	{
		if (TextUtils.isEmpty(eventMaxHikersView.getInput()))
		{
			return null;
		}

		return eventMaxHikersView.getInput();
	}

	public String getNote()
	{
		return eventNotesView.getInput();
	}

	public String getPrivacy(){
		return eventPrivateSwitchView.getSwitchView().isChecked() ? "FRIENDS" : "PUBLIC";
	}
}
