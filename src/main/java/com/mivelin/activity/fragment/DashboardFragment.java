/*
 * Shows the signed-in user's dashboard as a recycler list: a profile row, a tab row and (except on
 * the incidents tab) a search row, followed by content rows for the selected tab, which are
 * recorded activities, saved plans, events or reported incidents. Tab clicks, reloads and resumes
 * set currentTab first and then clear or rebuild the rows; each loader fetches from the local
 * database through a main-looper Handler, from NetworkRepo or from a server task, and drops its
 * result if the user has since switched tabs. Sticky EventBus events from other screens, received
 * between onStart and onStop, patch single rows or trigger a reload. App broadcasts re-run the
 * loaders, and while a tracking session is active a one-second ticker refreshes the duration
 * panel. A Facebook login path exchanges the SDK token for a server login.
 */
package com.mivelin.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.browse.SearchActivity;
import com.mivelin.activity.event.CreateEventActivity;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoBrowseActivity;
import com.mivelin.activity.member.LoginActivity;
import com.mivelin.activity.member.ProfileActivity;
import com.mivelin.activity.member.RegisterActivity;
import com.mivelin.activity.setting.SettingActivity;
import com.mivelin.activity.survey.SurveyActivity;
import com.mivelin.activity.tracking.TrackingDetailActivity;
import com.mivelin.activity.tracking.TrackingLandingActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.CreateEventRow;
import com.mivelin.listrow.DashBoardMeRow;
import com.mivelin.listrow.DashboardRouteTabRow;
import com.mivelin.listrow.DashboardSearchRow;
import com.mivelin.listrow.EmptyEventMsgRow;
import com.mivelin.listrow.EmptyRecordMsgRow;
import com.mivelin.listrow.EmptyRouteMsgRow;
import com.mivelin.listrow.EventRow;
import com.mivelin.listrow.MyIncidentRow;
import com.mivelin.listrow.PadRow;
import com.mivelin.listrow.RouteRow;
import com.mivelin.listrow.SurveyPromptRow;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.manager.SurveyManager;
import com.mivelin.manager.TncManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.Event;
import com.mivelin.model.IncidentPointServer;
import com.mivelin.model.Route;
import com.mivelin.model.SurveyType;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.User;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.network.NetworkRepo;
import com.mivelin.util.ActivityUtils;
import com.mivelin.util.CollectionUtils;
import com.mivelin.util.Common;
import com.mivelin.widget.SurveyPromptDialog;
import com.mivelin.widget.SurveyPromptView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

public class DashboardFragment extends MiveLinRecyclerListFragment {

	/**
	 * SharedPreferences key, scoped to the host activity, that counts how many times this fragment
	 * was opened with the shouldReviewSheetPrompt argument.
	 */
	public final String KEY_trailCompletedTimes = "trailCompletedTimes";

	/**
	 * Selects which content follows the header rows. It also sets the header size: 2 rows (profile
	 * and tab) on MY_INCIDENT, which has no search row, and 3 rows on every other tab.
	 */
	private enum Tab {
		RECENT_RECORDS,
		MY_PLANS,
		EVENTS,
		MY_INCIDENT,
	}

	private static final int CODE_ROUTE = 101;
	/**
	 * Read in onResume to trigger a full reload; reload() sets it back to false.
	 */
	public static boolean forceRefresh;

	/**
	 * When set and the Recent Records tab is showing, onResume replaces only the row of
	 * currentBrowsingTrackingActivity instead of reloading; updateSingleRecordRow() clears it.
	 */
	public static boolean updateSingleRecordRow;

	private Tab currentTab = Tab.RECENT_RECORDS;

	private DashboardRouteTabRow tabRow;
	private DashboardSearchRow searchRow;

	/**
	 * Activities from the last loadRecentRecords run, in the same order as their RouteRows.
	 * updateSingleRecordRow uses it to map an activity to a row index, and it stays null until the
	 * first load.
	 */
	private ArrayList<TrackingActivity> userAllActivities;

	/**
	 * Set from the Facebook login result or from an existing unexpired token, and sent as fbtk by
	 * login().
	 */
	String fbAccessToken;

	View preLoginLayoutView;

	View postLoginLayoutView;

	View loginBtnView;

	View registerBtnView;

	View browseRoutesBtnView;

	View trackBtnView;

	LinearLayout trackingInfoView;

	View trackBallView;

	private TextView backToTrackingView;

	CallbackManager callbackManager;

	TextView trackDurationView;

	View syncLoadingView;

	/**
	 * Copy of the plans from the last non-empty database load.
	 */
	private final ArrayList<Route> routes = new ArrayList<>();

	SurveyPromptView eventFeatureSurveyPromptView;

	/**
	 * Exists only while a tracking session is active. onResume creates it, and onPause shuts it
	 * down and clears it.
	 */
	ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

	/**
	 * The host activity, cast in onAttach. It stays null if the host does not implement Callback,
	 * and then the browse button does nothing.
	 */
	private Callback callback;

	/**
	 * Request codes for the detail screens. onActivityResult reloads on any RESULT_OK that is not
	 * a survey result, so these codes need no case of their own.
	 */
	int CODE_TRACKING_DETAIL = 102;
	int CODE_PLAN_DETAIL = 103;

	/**
	 * Created once per fragment instance. Its texts and callbacks are set in onCreateView.
	 */
	SurveyPromptDialog afterHikingSurveyPromptDialog = new SurveyPromptDialog();

	/**
	 * Every event type below is posted sticky, so one sent while this fragment is stopped is
	 * delivered when onStart registers. Each handler removes its sticky event so it is handled
	 * only once.
	 */
	public static class TrackingFinishedEvent {

	}

	public static class EventListUpdatedEvent {

	}

	public static class UpdateMyPlanListEvent {

	}

	/**
	 * pos is the adapter row index of the EventRow to update.
	 */
	public static class EventUpdatedEvent {
		public Event event;
		public int pos;

		public EventUpdatedEvent(Event event, int pos) {
			this.event = event;
			this.pos = pos;
		}
	}

	public static class EventCancelledEvent {

		public int pos;

		public EventCancelledEvent(int pos) {
			this.pos = pos;
		}
	}

	public static class ProfilePicUpdated {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// layoutRes must be set before super.onCreateView inflates the layout into rootView, and
		// init() needs that rootView.
		this.layoutRes = R.layout.fragment_dashboard;
		super.onCreateView(inflater, container, savedInstanceState);
		init(rootView);

		loginBtnView.setOnClickListener((View v) -> {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
		});

		registerBtnView.setOnClickListener((View v) -> {
			Intent intent = new Intent(getActivity(), RegisterActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
		});

		browseRoutesBtnView.setOnClickListener((View v) -> {
			if (callback != null) {
				callback.onGoBrowse();
			}
		});

		trackBtnView.setOnClickListener((View v) -> {
			TrackingManager.logEvent("Tracking", "StartActivity", "");

			// The permission check runs first and the login check second. Either one can stop here
			// without starting tracking.
			if (!((MiveLinActivity) getActivity()).checkPermission()) {
				return;
			}

			if (!UserManager.isUserValidWithLoginPopup(getActivity(), null)) {
				return;
			}

			Intent intent = new Intent(getActivity(), TrackingLandingActivity.class);
			// The privacy extra is derived from the saved privacy preference.
			intent.putExtra("privacy", TrackingActivity.getPrivacyFor(App.me, App.me.getPref(App.PREF_PRIVACY)));
			startActivity(intent);
		});

		// The track ball and the back-to-tracking label both reopen the tracking screen, without
		// the privacy extra.
		View.OnClickListener l = (View v) -> {
			Intent intent = new Intent(getActivity(), TrackingLandingActivity.class);
			startActivity(intent);
		};
		trackBallView.setOnClickListener(l);
		backToTrackingView.setOnClickListener(l);

		eventFeatureSurveyPromptView.setCallback(() -> {
			SurveyActivity.startForResult(this, SurveyType.EVENT_FEATURE, App.DO_SURVEY);
			TrackingManager.logEvent("Survey", "ClickSurvey", "e");
		});

		afterHikingSurveyPromptDialog.setCoverImage(ContextCompat.getDrawable(App.appContext, R.drawable.img_survey_c));
		afterHikingSurveyPromptDialog.setTitle(getString(R.string.TXT_SURVEY_Title_After_Hiking));
		afterHikingSurveyPromptDialog.setDescription(getString(R.string.TXT_SURVEY_Desc_After_Hiking));
		afterHikingSurveyPromptDialog.setPositiveBtnTitle(getString(R.string.TXT_SURVEY_Participate));
		afterHikingSurveyPromptDialog.setNegativeBtnTitle(getString(R.string.TXT_APP_Back));
		afterHikingSurveyPromptDialog.setCallback(new SurveyPromptDialog.Callback() {
			@Override
			public void onPositiveButtonClick() {
				SurveyActivity.startForResult(DashboardFragment.this, SurveyType.AFTER_HIKING, App.DO_SURVEY);
				TrackingManager.logEvent("Survey", "ClickSurvey", "c");
			}

			@Override
			public void onNegativeButtonClick() {
				afterHikingSurveyPromptDialog.dismissAllowingStateLoss();
			}
		});

		// Every row reports clicks as a Bundle holding an "action" key. The checks are separate
		// ifs, but the action names differ, so at most one branch runs. goRouteDetail and reUpload
		// are matched ignoring case and the others exactly.
		listAdapter.event = (View v, BaseRecyclerRow baseRow, Bundle b) -> {
			String action = b.getString("action");
			if (action == null) {
				return;
			}
			if (action.equals("goProfile")) {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				startActivity(intent);
			}
			if (action.equals("goToSettingsPage")) {
				ActivityUtils.startActivity(getActivity(), SettingActivity.class);
			}
			if (action.equals("goDashboardSearch")) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				// MY_INCIDENT puts no search type extra on the intent.
				switch (currentTab) {
				case MY_PLANS:
					intent.putExtra("EXTRA_SEARCH_TYPE", SearchActivity.SearchType.MY_ROUTE);
					break;
				case RECENT_RECORDS:
					intent.putExtra("EXTRA_SEARCH_TYPE", SearchActivity.SearchType.MY_ACTIVITY);
					break;
				case EVENTS:
					intent.putExtra("EXTRA_SEARCH_TYPE", SearchActivity.SearchType.MY_EVENT);
					break;
				case MY_INCIDENT:
				default:
					break;
				}
				startActivity(intent);
			}
			if (action.equals("goTrackDetail")) {
				Intent intent = new Intent(getActivity(), TrackingDetailActivity.class);
				// The whole row bundle is forwarded, so every key the row put in reaches the
				// detail screen.
				intent.putExtras(b);
				startActivityForResult(intent, CODE_TRACKING_DETAIL);
			}
			if (action.equalsIgnoreCase("goRouteDetail")) {
				Intent i = new Intent(getActivity(), RouteDetailActivity.class);
				i.putExtras(b);
				startActivityForResult(i, CODE_PLAN_DETAIL);
			}
			if (action.equals("goIncidentDetail")) {
				Intent intent = new Intent(rootView.getContext(), IncidentMarkerInfoBrowseActivity.class);
				// The point object is passed to the incident screen as a JSON string extra.
				intent.putExtra("point", new Gson().toJson(b.get("point")));
				startActivity(intent);
			}

			if (action.equalsIgnoreCase("reUpload")) {
				String targetId = b.getString("targetId");
				// The activity is looked up by its generated id, and the result arrives in msg.obj
				// on the main looper. A null result means nothing was found and the handler stops.
				App.me.getActivityByGeneratedIdFromDatabase(targetId, new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						TrackingActivity activity = (TrackingActivity) msg.obj;

						if (activity == null) {
							return;
						}

						// Only activities in READY_TO_UPLOAD state are reset. Any exception is
						// printed and swallowed, so a failed reset leaves the list unchanged.
						if (activity.status.equalsIgnoreCase(Route.STATUS_READY_TO_UPLOAD)) {
							try {
								activity.processFromDatabase();

								// Reset the retry state so the upload is retried now
								activity.retry = 0;
								activity.nextRetryTimeStamp = (new Date()).getTime();

								App.me.saveTrackingActivityWithoutMeta(activity, null);

								Common.logReUploadToServer(activity);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		};

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Counts dashboard openings flagged for a review prompt, and asks the host for an in-app
		// review on chosen counts.
		if (getArguments() != null && getArguments().getBoolean("shouldReviewSheetPrompt", false)) {
			SharedPreferences sharedPref = requireActivity().getPreferences(Context.MODE_PRIVATE);
			// A missing key reads as 0, so the first flagged opening stores 1. Example: a stored 3
			// becomes 4, which is in the list, so the review is shown.
			int trailCompletedTimes = sharedPref.getInt(KEY_trailCompletedTimes, 0) + 1;

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(KEY_trailCompletedTimes, trailCompletedTimes);
			editor.apply();

			// show at 1st, 4th, 11th
			Integer[] showAtTrailCompletedTimes = new Integer[]{1, 4, 11};
			// contains() compares Integer values; the autoboxed count matches 1, 4 or 11. The
			// review is requested only when the host is a HomeActivity.
			List<Integer> showAtTrailCompletedTimesList = Arrays.asList(showAtTrailCompletedTimes);
			if (showAtTrailCompletedTimesList.contains(trailCompletedTimes) && getActivity() instanceof HomeActivity) {
				((HomeActivity)getActivity()).showInAppReview();
			}
		}
	}

	public void init(View rootView) {
		preLoginLayoutView = rootView.findViewById(R.id.preLoginLayoutView);
		postLoginLayoutView = rootView.findViewById(R.id.postLoginLayoutView);
		loginBtnView = rootView.findViewById(R.id.loginBtnView);
		registerBtnView = rootView.findViewById(R.id.registerBtnView);
		browseRoutesBtnView = rootView.findViewById(R.id.browseRoutesBtnView);
		trackBtnView = rootView.findViewById(R.id.trackBtnView);
		trackingInfoView = rootView.findViewById(R.id.tracking_info_panel);
		// The ball, the back label and the duration text are looked up inside the tracking panel,
		// not the whole root view.
		trackBallView = trackingInfoView.findViewById(R.id.track_ball);
		backToTrackingView = trackingInfoView.findViewById(R.id.back_to_tracking);
		trackDurationView = trackingInfoView.findViewById(R.id.track_time);
		syncLoadingView = rootView.findViewById(R.id.syncLoadingView);
		eventFeatureSurveyPromptView = rootView.findViewById(R.id.eventFeatureSurveyPromptView);

		// initFB finds the Facebook button through rootView, so it has to run after
		// super.onCreateView has set rootView.
		initFB();

		ImageView settingView = preLoginLayoutView.findViewById(R.id.settingView);
		settingView.setOnClickListener((View v) -> {
			ActivityUtils.startActivity(getActivity(), SettingActivity.class);
		});

		// Each tab callback ignores a click on the tab already selected. It sets currentTab before
		// updateSearchHeader and clearRowsExceptProfileHeader, because both read it. Example,
		// going from incidents (2 header rows) to plans: the search row is inserted at index 2 and
		// 3 rows are kept. Going to incidents: nothing is inserted and only 2 rows are kept, which
		// drops the search row.
		tabRow = new DashboardRouteTabRow(new DashboardRouteTabRow.Callbacks() {
			@Override
			public void onRecentRecordsTabClicked() {
				if (currentTab != Tab.RECENT_RECORDS) {
					currentTab = Tab.RECENT_RECORDS;
					eventFeatureSurveyPromptView.setVisibility(View.GONE);
					trackBtnView.setVisibility(View.VISIBLE);

					updateSearchHeader();
					clearRowsExceptProfileHeader();
					loadRecentRecords(false);
				}
			}

			@Override
			public void onMyPlanTabClicked() {
				if (currentTab != Tab.MY_PLANS) {
					currentTab = Tab.MY_PLANS;
					eventFeatureSurveyPromptView.setVisibility(View.GONE);
					trackBtnView.setVisibility(View.VISIBLE);

					updateSearchHeader();
					clearRowsExceptProfileHeader();
					loadMyPlansFromDB();
					// The database copy is shown right away. The server sync then ends in a
					// MY_ROUTES_SYNCED broadcast, and handleBroadcast reloads from the database.
					loadMyPlanFromServer();
				}
			}

			@Override
			public void onEventsTabClicked() {
				if (currentTab != Tab.EVENTS) {
					currentTab = Tab.EVENTS;

					if (SurveyManager.shouldPromptSurvey(SurveyType.EVENT_FEATURE)) {
						eventFeatureSurveyPromptView.setVisibility(View.VISIBLE);
						TrackingManager.logEvent("Survey", "DisplaySurvey", "e");
					}

					// The Events and incidents tabs hide the track button; the two other tabs show
					// it.
					trackBtnView.setVisibility(View.GONE);
					updateSearchHeader();
					clearRowsExceptProfileHeader();
					loadEvents();

					// The first loadEvents uses whatever NetworkRepo serves by default. The second
					// runs after its load-from-server flag is set, and each successful result
					// rebuilds the event rows again.
					NetworkRepo.getInstance().setLoadFromServerNextTime(true);
					loadEvents();

					TrackingManager.logScreen("Dashboard");
					TrackingManager.logEvent("Event", "ViewMyEvents", "");
				}
			}

			@Override
			public void onMyIncidentClicked() {
				if (currentTab != Tab.MY_INCIDENT) {
					currentTab = Tab.MY_INCIDENT;
					eventFeatureSurveyPromptView.setVisibility(View.GONE);
					trackBtnView.setVisibility(View.GONE);

					updateSearchHeader();
					clearRowsExceptProfileHeader();
					loadMyIncident();

					TrackingManager.logScreen("Dashboard");
					TrackingManager.logEvent("Event", "ViewMyIncident", "");
				}
			}
		});
		// One search row is reused for every tab; updateSearchHeader changes only its hint.
		searchRow = new DashboardSearchRow(getString(R.string.TXT_DASHBOARD_Search_Your_Records));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means sticky events posted while the
		// fragment is stopped are delivered on the next start.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Subscribe(sticky = true)
	public void onEventListUpdated(EventListUpdatedEvent e) {
		EventBus.getDefault().removeStickyEvent(e);
		reload();
	}

	@Subscribe(sticky = true)
	public void onEventCancelledEvent(EventCancelledEvent e) {
		EventBus.getDefault().removeStickyEvent(e);
		// Removes the row only on the Events tab and only when pos is inside the list.
		if (currentTab == Tab.EVENTS && rows.size() > e.pos) {
			rows.remove(e.pos);
			listAdapter.notifyItemRemoved(e.pos);
		}
	}

	@Subscribe(sticky = true)
	public void onUpdateMyPlanList(UpdateMyPlanListEvent e) {
		EventBus.getDefault().removeStickyEvent(e);
		// Index 1 is the plans tab, matching showProfileHeader. loadMyPlansFromDB clears and
		// rebuilds the rows itself.
		tabRow.select(1);
		currentTab = Tab.MY_PLANS;
		loadMyPlansFromDB();
	}

	@Subscribe(sticky = true)
	public void onEventUpdated(EventUpdatedEvent e) {
		EventBus.getDefault().removeStickyEvent(e);
		((EventRow) rows.get(e.pos)).updateData(e.event);
		listAdapter.notifyItemChanged(e.pos);
	}

	@Subscribe(sticky = true)
	public void onProfileUpdated(ProfilePicUpdated event) {
		EventBus.getDefault().removeStickyEvent(event);
		// Refreshes row 0 only when it is the profile row.
		if (rows.size() > 0 && rows.get(0) instanceof DashBoardMeRow) {
			listAdapter.notifyItemChanged(0);
		}
	}

	@Subscribe(sticky = true)
	public void onTrackingFinished(TrackingFinishedEvent event) {
		EventBus.getDefault().removeStickyEvent(event);

		if (SurveyManager.shouldPromptSurvey(SurveyType.AFTER_HIKING)) {
			// Marks the after-hiking survey as already shown in this session before the dialog
			// appears.
			SurveyManager.isAfterHikingSurveyShownInCurrentSession = true;
			afterHikingSurveyPromptDialog.show(getChildFragmentManager(), "SurveyPromptDialog");
			TrackingManager.logEvent("Survey", "DisplaySurvey", "c");
		}
	}

	@Override
	public void onAttach(Activity mActivity) {
		super.onAttach(mActivity);

		try {
			// A host that does not implement Callback throws ClassCastException, which is caught,
			// and callback stays null.
			callback = (Callback) mActivity;
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A single-row update takes precedence over a full reload. In that case forceRefresh stays
		// set until a later resume.
		if (updateSingleRecordRow && currentTab == Tab.RECENT_RECORDS) {
			updateSingleRecordRow();
		}
		else if (forceRefresh) {
			reload();
		}

		if (UserManager.isUserValid()) {
			// Terms handling runs on every resume for a logged-in user, and the pre- and
			// post-login layouts are toggled here.
			TncManager.handleTnc(getActivity());
			preLoginLayoutView.setVisibility(View.GONE);
			postLoginLayoutView.setVisibility(View.VISIBLE);
		}
		else {
			preLoginLayoutView.setVisibility(View.VISIBLE);
			postLoginLayoutView.setVisibility(View.GONE);
		}

		if (App.me.currentTrackingActivity != null) {
			trackBtnView.setVisibility(View.GONE);
			trackingInfoView.setVisibility(View.VISIBLE);
			refresh();

			// A new single-thread ticker is created on each resume while tracking runs. Each tick
			// posts refresh to the UI thread because it touches views.
			scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
			scheduledThreadPoolExecutor.scheduleAtFixedRate(() -> getActivity().runOnUiThread(this::refresh), 0, 1,
							TimeUnit.SECONDS);
		}
		else {
			trackBtnView.setVisibility(View.VISIBLE);
			trackingInfoView.setVisibility(View.GONE);
		}

		// The header rows plus one. Example: on Records, the profile, tab and search rows plus an
		// empty-message row make 4, so the list counts as empty and is reloaded.
		int numOfBaseRows = 0;
		switch (currentTab) {
		case MY_PLANS:
		case RECENT_RECORDS:
		case EVENTS:
			numOfBaseRows = 4;
			break;
		case MY_INCIDENT:
			numOfBaseRows = 3;
			break;
		}
		if (rows.size() <= numOfBaseRows) {
			if (UserManager.isUserValid()) {
				// The user profile is fetched again only when the list counts as empty and the
				// user is valid.
				UserManager.getProfile();
			}
			if (currentTab.equals(Tab.RECENT_RECORDS)) {
				loadRecentRecords(false);
			}
			if (currentTab.equals(Tab.MY_PLANS)) {
				loadMyPlansFromDB();
			}
		}

		// Runs after the tracking block, so the Events tab hides the track button even if that
		// block showed it.
		if (currentTab.equals(Tab.EVENTS)) {
			trackBtnView.setVisibility(View.GONE);
		}

		TrackingManager.logScreen("Dashboard");
		TrackingManager.logEvent("Dashboard", "ViewDashboard", "");
	}

	/**
	 * The flag is cleared first, so the next resume does not repeat this update, even when nothing
	 * matches.
	 */
	private void updateSingleRecordRow() {
		updateSingleRecordRow = false;

		if (userAllActivities == null) {
			return;
		}

		int pos = -1;
		for (int i = 0; i < userAllActivities.size(); i++) {
			// Matches on serverKey ignoring case. currentBrowsingTrackingActivity and every
			// serverKey in the list must be non-null.
			if (userAllActivities.get(i).serverKey.equalsIgnoreCase(App.me.currentBrowsingTrackingActivity.serverKey)) {
				pos = i;
				break;
			}
		}

		if (pos != -1) {
			// Counts only the header rows: profile, tab and search rows, or profile and tab rows
			// on incidents.
			int numOfBaseRows = 0;
			switch (currentTab) {
			case MY_PLANS:
			case RECENT_RECORDS:
			case EVENTS:
				numOfBaseRows = 3;
				break;
			case MY_INCIDENT:
				numOfBaseRows = 2;
				break;
			}
			if (rows.size() > numOfBaseRows) {
				int rowPos = numOfBaseRows + pos;
				// The survey prompt sits at route index 5 and shifts later records down by one. If
				// it appears at or before the target, rowPos is bumped. Example: pos 7 gives
				// rowPos 10; a prompt at row 8 makes it 11.
				for (int i = numOfBaseRows; i <= rowPos && i < rows.size(); i++) {
					if (rows.get(i) instanceof SurveyPromptRow) {
						rowPos++;
						break;
					}
				}
				// A new RouteRow replaces the old one, so the row shows the updated activity.
				rows.set(rowPos, new RouteRow(App.me.currentBrowsingTrackingActivity));
				listAdapter.notifyItemChanged(rowPos);
			}
		}

	}

	@Override
	public void reload() {
		// The flag is cleared before the base reload, so onResume will not trigger a second
		// reload.
		forceRefresh = false;
		super.reload();
	}

	@Override
	public void onReload() {
		super.onReload();

		// showLoading returns early when the spinner is already visible, so hiding it first makes
		// the animation restart.
		super.hideLoading();
		showLoading();

		if (App.isNetworkAvailable()) {
			// The profile header rows are appended in both branches.
			showProfileHeader();
		}
		else {
			showProfileHeader();
		}

		if (currentTab == Tab.RECENT_RECORDS) {
			// The records sync ends in an ACTIVITIES_SYNCED broadcast, and that broadcast rebuilds
			// the rows.
			App.me.syncServerActivities();
		}
		else if (currentTab == Tab.MY_PLANS) {
			loadMyPlanFromServer();
		}
		else if (currentTab == Tab.EVENTS) {
			NetworkRepo.getInstance().setLoadFromServerNextTime(true);
			loadEvents();
		}
		else if (currentTab == Tab.MY_INCIDENT) {
			loadMyIncident();
		}
	}

	@Override
	protected void handleBroadcast(String action, String msg) {
		super.handleBroadcast(action, msg);

		if (action.equals(App.BROADCAST_ACTION_SERVER)) {
			if (msg.equals(App.BROADCAST_MSG_PROFILE_UPDATED)) {
				if (currentTab.equals(Tab.RECENT_RECORDS)) {
					// A profile update starts a resync only for the tab that shows server-backed
					// data.
					App.me.syncServerActivities();
				}
				if (currentTab.equals(Tab.MY_PLANS)) {
					loadMyPlanFromServer();
				}
			}
			if (msg.equals(App.BROADCAST_MSG_ACTIVITIES_SYNCED) && currentTab.equals(Tab.RECENT_RECORDS)) {
				// Passing true makes loadRecentRecords hide the spinner after the rows are
				// rebuilt.
				loadRecentRecords(true);
			}
			if (msg.equals(App.BROADCAST_MSG_MY_ROUTES_SYNCED) && currentTab.equals(Tab.MY_PLANS)) {
				loadMyPlansFromDB();
			}
		}
		if (action.equals(App.BROADCAST_ACTION_TRACKING)) {
			// Same as refresh(), but guarded for a session that has already ended.
			if (App.me.currentTrackingActivity != null) {
				App.me.currentTrackingActivity.updateMeta();
				trackDurationView.setText(App.me.currentTrackingActivity.trackingDuration());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For a completed survey, the survey type extra picks which prompt to remove. data must be
		// non-null here.
		if (requestCode == App.DO_SURVEY && resultCode == Activity.RESULT_OK) {
			SurveyType surveyType = (SurveyType)data.getSerializableExtra("EXTRA_SURVEY_TYPE");
			switch (surveyType) {
				case AFTER_HIKING:
					afterHikingSurveyPromptDialog.dismissAllowingStateLoss();
					break;
				case EVENT_FEATURE:
					eventFeatureSurveyPromptView.setVisibility(View.GONE);
					break;
				case MY_ACTIVITY:
					int pos = -1;

					// Finds the first SurveyPromptRow. The records list inserts at most one.
					for (BaseRecyclerRow row : rows) {
						if (row instanceof SurveyPromptRow) {
							pos = rows.indexOf(row);
							break;
						}
					}

					if (pos != -1) {
						rows.remove(pos);
						listAdapter.notifyItemRemoved(pos);
					}
					break;
			}

		}
		else if (resultCode == Activity.RESULT_OK) {
			reload();
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the Facebook SDK can deliver its login result to the callback registered in
		// initFB.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requires currentTrackingActivity to be non-null; onResume starts the ticker only in that
	 * case.
	 */
	public void refresh() {
		App.me.currentTrackingActivity.updateMeta();
		trackDurationView.setText(App.me.currentTrackingActivity.trackingDuration());
	}

	/**
	 * Appends the header rows: the profile row, the tab row with the current tab selected, and the
	 * search row except on incidents. Callers clear the list before calling. MY_INCIDENT makes no
	 * select call, so the tab row keeps its own state.
	 */
	public void showProfileHeader() {
		rows.add(new DashBoardMeRow());

		if (currentTab == Tab.RECENT_RECORDS) {
			tabRow.select(0);
		}
		else if (currentTab == Tab.MY_PLANS) {
			tabRow.select(1);
		}
		else if (currentTab == Tab.EVENTS) {
			tabRow.select(2);
		}

		rows.add(tabRow);
		if (currentTab != Tab.MY_INCIDENT) {
			rows.add(searchRow);
		}
	}

	/**
	 * Placed directly after the header, before any event rows.
	 */
	private void addCreateEventRow() {
		CreateEventRow createEventRow = new CreateEventRow(() -> {
			CreateEventActivity.start(getContext());
			TrackingManager.logEvent("Event", "CreateEvent", "");
		});
		rows.add(createEventRow);
		listAdapter.notifyDataSetChanged();
	}

	private void loadEvents() {
		NetworkRepo.getInstance().getEvents(new NetworkRepo.EventCallback<List<Event>>() {
			@Override
			public void onSuccess(@NonNull List<Event> dbEvents) {
				// Results that arrive after the user has left the Events tab are dropped.
				if (currentTab != Tab.EVENTS) {
					return;
				}

				updateSearchHeader();
				clearRowsExceptProfileHeader();
				// The list is cleared again on each success, so the two loadEvents calls in the
				// Events tab callback do not stack duplicate rows.
				addCreateEventRow();

				// Keeps only events that are joined, invited or finished.
				List<Event> events = (List<Event>) CollectionUtils.filter(dbEvents, event -> {
					// Joined Events | Invited Events | Finished Events
					return event.isJoined() || event.isInvited() || event.isFinished();
				});

				// When no event passes the filter, the create row stays and an empty message is
				// added after it.
				if (events.size() <= 0) {
					rows.add(new EmptyEventMsgRow());
					listAdapter.notifyDataSetChanged();
					hideLoading();
					return;
				}

				for (Event event : events) {
					// The detail screen gets the event id and the row position in its bundle.
					EventRow eventRow = new EventRow(event, (clickedEvent, position) -> {
						Bundle bundle = new Bundle();
						bundle.putSerializable("EXTRA_EVENT_ID", clickedEvent.eventId);
						bundle.putInt("EXTRA_EVENT_POS", position);
						EventDetailActivity.start(getActivity(), bundle);
					});
					rows.add(eventRow);
				}
				// An 8dp pad row closes the list.
				rows.add(new PadRow(App.dpToPx(8)));
				listAdapter.notifyDataSetChanged();

				hideLoading();
			}

			@Override
			public void onError(String error) {
				hideLoading();
			}
		});
	}

	private void loadMyIncident() {
		HashMap<String, String> params = new HashMap<>();
		// prepareParams supplies the base fields and the task-specific fields are added after it.
		// An empty start with pageSize 100 asks for one page of up to 100 incidents.
		params = ServerLink.prepareParams(params);
		params.put("t", "getMyIncidents");
		params.put("a", "r");
		params.put("m", "o");
		params.put("start", "");
		params.put("pageSize", "100");
		params.put("appVersion", "3");

		HashMap<String, String> headers = new HashMap<>();

		stm.startTask(ServerLink.SERVER_PREFIX, params, headers, new AppServerTaskListener() {

			@Override
			public void onStart() {
				((MiveLinActivity) getActivity()).showLoading();
			}
			@Override
			public void onSuccess(String result) {
				// The response is parsed twice. It is first read as a generic map to pull out
				// "data", and that part is re-serialized and parsed as a map of
				// IncidentPointServer values. The map keys are ignored, and each value's ticket is
				// copied into id before conversion.
				Map<String, Object> resultMap = new Gson().fromJson(result, Map.class);
				List<IncidentPoint> points = new ArrayList<>();
				HashMap<String, IncidentPointServer> incidentPoints = new Gson().fromJson(new Gson().toJson(resultMap.get("data")), new TypeToken<HashMap<String, IncidentPointServer>>(){}.getType());
				for (Map.Entry<String, IncidentPointServer> mapElement : incidentPoints.entrySet()) {
					IncidentPointServer incidentPoint = mapElement.getValue();
					incidentPoint.id = incidentPoint.ticket;
					points.add(IncidentPoint.createFromIncidentPoint(incidentPoint));
				}
				// The sort puts the largest numeric serverKey first and points without a key last.
				Collections.sort(points, new IncidentPointComparator());


				if (getActivity() != null) {
					((MiveLinActivity) getActivity()).hideLoading();
				}

				// Results for a tab that is no longer current are dropped. Rows are not cleared
				// here; callers clear them before loading.
				if (currentTab != Tab.MY_INCIDENT) {
					hideLoading();
					return;
				}

				if (points.size() <= 0) {
					// The empty-event message row is also used when there are no incidents.
					rows.add(new EmptyEventMsgRow());
					listAdapter.notifyDataSetChanged();
					hideLoading();
					return;
				}

				for (IncidentPoint point : points) {
					MyIncidentRow myIncidentRow = new MyIncidentRow(point, (IncidentPoint incidentPoint, int position) -> {
					});
					rows.add(myIncidentRow);
				}

				rows.add(new PadRow(App.dpToPx(8)));

				listAdapter.notifyDataSetChanged();

				hideLoading();
			}

			@Override
			public void onError(String errorCode, String errorMessage, String nouse) {
				if (getActivity() != null) {
					((MiveLinActivity) getActivity()).hideLoading();
				}
			}
		}, 2);
	}

	/**
	 * Loads the recorded activities from the database on the main looper and rebuilds the whole
	 * list. FromServer is true after a sync broadcast and lets this method hide the spinner.
	 */
	private void loadRecentRecords(boolean FromServer) {
		App.me.getAllActivitiesFromDatabase(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (currentTab != Tab.RECENT_RECORDS) {
						hideLoading();
						return;
					}

					List<TrackingActivity> activities = (List<TrackingActivity>) msg.obj;

					// A fresh copy is kept for updateSingleRecordRow.
					userAllActivities = new ArrayList<>();
					userAllActivities.addAll(activities);

					if (UserManager.isUserValid()) {
						// For a valid user, profile totals are recomputed from the loaded
						// activities.
						UserManager.getUser().updateProfileByTrackingActivities(userAllActivities);
					}

					Common.i("[DashBoardFragment] loadRecentRecords " + activities.size());

					// The whole list is cleared here and the header rebuilt, unlike the tab-switch
					// path, which keeps the header rows.
					rows.clear();
					showProfileHeader();
					if (activities.size() <= 0) {
						rows.add(new EmptyRecordMsgRow());
					}
					else {
						List<BaseRecyclerRow> routeRows = new ArrayList<>();
						for (TrackingActivity activity : activities) {
							routeRows.add(new RouteRow(activity));
						}

						// The survey prompt goes after the first five records and only when there
						// are at least five. Example: with exactly 5 records, add(5) appends at
						// the end, which is valid because the index equals the size.
						if (activities.size() >= 5 && SurveyManager.shouldPromptSurvey(SurveyType.MY_ACTIVITY)) {
							routeRows.add(5, new SurveyPromptRow( //
											ContextCompat.getDrawable(App.appContext, R.drawable.survey_question), //
											getString(R.string.TXT_SURVEY_Title_My_Activity), //
											getString(R.string.TXT_SURVEY_Reply), //
											() -> {
												SurveyActivity.startForResult(DashboardFragment.this, SurveyType.MY_ACTIVITY, App.DO_SURVEY);
												TrackingManager.logEvent("Survey", "ClickSurvey", "f");
											}));
							TrackingManager.logEvent("Survey", "DisplaySurvey", "f");
						}
						rows.addAll(routeRows);
						// A 64dp pad closes the list.
						rows.add(new PadRow(App.dpToPx(64)));
					}
					listAdapter.notifyDataSetChanged();
					if (FromServer) {
						hideLoading();
					}

					// When offline no sync will finish, so the spinner is hidden here.
					if (!App.isNetworkAvailable()) {
						hideLoading();
					}

					// Any record not yet a server record shows the spinner again and overrides the
					// hides above. showLoading ignores repeat calls.
					for (TrackingActivity activity : activities) {
						if (!activity.status.equalsIgnoreCase(TrackingActivity.STATUS_SERVER_RECORD)) {
							showLoading();
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Only starts the sync. The rows are rebuilt when the MY_ROUTES_SYNCED broadcast arrives.
	 */
	private void loadMyPlanFromServer() {
		App.me.syncServerMyRoute();
	}

	private void loadMyPlansFromDB() {
		App.me.getMyRouteFromDatabase(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (currentTab != Tab.MY_PLANS) {
						hideLoading();
						return;
					}

					// Clears the shared need-update flag, since the list now reflects the
					// database.
					App.me.isMyRouteNeedUpdate = false;

					rows.clear();
					showProfileHeader();

					List<Route> plans = (List<Route>) msg.obj;

					if (plans.size() <= 0) {
						rows.add(new EmptyRouteMsgRow());
					}
					else {
						// The routes cache is replaced only when the database returned plans.
						routes.clear();
						routes.addAll(plans);

						for (Route route : routes) {
							rows.add(new RouteRow(route));
						}
						rows.add(new PadRow(App.dpToPx(32)));
					}
					listAdapter.notifyDataSetChanged();
					hideLoading();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Removes every row after the header. Example: 10 rows on Records; index 3 is removed 7 times,
	 * leaving 3 rows.
	 */
	private void clearRowsExceptProfileHeader() {
		int profileHeaderSize = 0;
		switch (currentTab) {
		case RECENT_RECORDS:
		case MY_PLANS:
		case EVENTS:
			profileHeaderSize = 3;
			break;
		case MY_INCIDENT:
			profileHeaderSize = 2;
			break;
		}
		while (rows.size() > profileHeaderSize) {
			rows.remove(profileHeaderSize);
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the search row at index 2 with a hint for the current tab. With 2 or fewer rows it is
	 * inserted. If another row sits at index 2, the search row is inserted before it and the rest
	 * shift down. Otherwise only the hint is refreshed.
	 */
	private void updateSearchHeader() {
		if (currentTab == Tab.MY_INCIDENT) {
			return;
		}
		String hint = "";
		switch (currentTab) {
		case RECENT_RECORDS:
			hint = getString(R.string.TXT_DASHBOARD_Search_Your_Records);
			break;
		case MY_PLANS:
			hint = getString(R.string.TXT_DASHBOARD_Search_Your_Plans);
			break;
		case EVENTS:
			hint = getString(R.string.TXT_DASHBOARD_Search_Your_Events);
			break;
		case MY_INCIDENT:
			break;
		}
		searchRow.setHint(hint);

		if (rows.size() <= 2) {
			rows.add(2, searchRow);
			listAdapter.notifyItemInserted(2);
		}
		else if (!(rows.get(2) instanceof DashboardSearchRow)) {
			rows.add(2, searchRow);
			listAdapter.notifyItemChanged(2);
		}
		else {
			listAdapter.notifyItemChanged(2);
		}
	}

	/**
	 * Sends the Facebook token to the server. On a SUCCESS status it stores the user, updates the
	 * device, restarts HomeActivity with CLEAR_TOP and finishes the current host. On any other
	 * status it shows the response message.
	 */
	private void login() {
		HashMap<String, String> params = new HashMap<>();
		params = ServerLink.prepareParams(params);
		params.put("t", "loginValidate");
		params.put("action", "r");
		params.put("mode", "o");
		params.put("fbtk", fbAccessToken);

		HashMap<String, String> headers = new HashMap<>();

		AppServerTaskListener listener = new AppServerTaskListener() {
			@Override
			public void onStart() {
				if (getActivity() != null) {
					((MiveLinActivity) getActivity()).showLoading();
				}
			}

			@Override
			public void onSuccess(String result) {
				if (getActivity() != null) {
					((MiveLinActivity) getActivity()).hideLoading();
				}
				Common.d("result" + result);
				// A null parse result ends the handler without any message.
				final User user = new Gson().fromJson(result, new TypeToken<User>() {
				}.getType());

				if (user == null) {
					return;
				}

				if (user.status.equalsIgnoreCase("SUCCESS")) {
					UserManager.setUser(user, null, fbAccessToken);
					UserManager.updateDevice(null, false);
					Intent intent = new Intent(getActivity(), HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					getActivity().finish();
				}
				else {
					if (user.response != null) {
						Toast.makeText(App.me, user.getResponse(), Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(String errorCode, String errorMessage, String breakSecond) {
				if (getActivity() != null) {
					((MiveLinActivity) getActivity()).hideLoading();
					listAdapter.notifyDataSetChanged();
				}
			}
		};
		stm.startTask(ServerLink.SERVER_PREFIX, params, headers, listener, 1);
	}

	private void initFB() {
		// The manager must receive onActivityResult, which happens in this fragment's
		// onActivityResult, or the SDK callback never fires.
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				fbAccessToken = loginResult.getAccessToken().getToken();
				getProfile();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
			}
		});

		rootView.findViewById(R.id.facebookBtnView).setOnClickListener((View v) -> {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			// An unexpired token skips the login dialog and goes straight to the profile request.
			if (accessToken == null || accessToken.isExpired()) {
				LoginManager.getInstance().logInWithReadPermissions(me(), App.FACEBOOK_PERMISSION);
			}
			else {
				fbAccessToken = accessToken.getToken();
				getProfile();
			}
		});
	}

	private void getProfile() {
		// Requests id, name and email. The values are read without being stored, and login() runs
		// whether or not reading them fails.
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) -> {
			try {
				if (object != null) {
					object.getString("email");
					object.getString("name");
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			login();
		});

		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	@Override
	public void showLoading() {
		if (rootView == null) {
			return;
		}

		// Looked up lazily if it is still null.
		if (syncLoadingView == null)
			syncLoadingView = rootView.findViewById(R.id.syncLoadingView);

		// Returning here keeps a running spinner from being restarted by repeat calls.
		if (syncLoadingView.getVisibility() == View.VISIBLE) {
			return;
		}

		// Rotates about the view's centre, repeating every 2 seconds without end until hideLoading
		// clears it.
		RotateAnimation animation = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(2000);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		animation.setRepeatCount(Animation.INFINITE);

		syncLoadingView.setAnimation(animation);
		animation.start();
		syncLoadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideLoading() {
		if (rootView == null) {
			return;
		}

		if (syncLoadingView == null)
			syncLoadingView = rootView.findViewById(R.id.syncLoadingView);
		// INVISIBLE keeps the spinner's layout space, and clearAnimation stops the rotation.
		syncLoadingView.setVisibility(View.INVISIBLE);
		syncLoadingView.clearAnimation();
	}

	@Override
	public void onInitRowType(ArrayList<String> rowTypes) {
		// Registers the class names of the row types this list can hold.
		rowTypes.add("RouteRow");
		rowTypes.add("DashBoardMeRow");
		rowTypes.add("DashboardRouteTabRow");
		rowTypes.add("DashboardSearchRow");
		rowTypes.add("TextRow");
		rowTypes.add("NoResultRow");
		rowTypes.add("CreateEventRow");
		rowTypes.add("EmptyEventMsgRow");
		rowTypes.add("EmptyRecordMsgRow");
		rowTypes.add("EmptyRouteMsgRow");
		rowTypes.add("EventRow");
		rowTypes.add("MyIncidentRow");
		rowTypes.add("PadRow");
		rowTypes.add("SurveyPromptRow");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Setting the field to null lets the next resume create a fresh ticker.
		if (scheduledThreadPoolExecutor != null) {
			scheduledThreadPoolExecutor.shutdownNow();
			scheduledThreadPoolExecutor = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the ticker if it is still present at detach.
		if (scheduledThreadPoolExecutor != null) {
			scheduledThreadPoolExecutor.shutdownNow();
		}
	}

	public interface Callback {
		void onGoBrowse();
	}

	/**
	 * Orders incidents by serverKey parsed as an int, largest first, with null keys after all
	 * others. Non-null keys must be decimal integers or parseInt throws. Example: lhs "12", rhs
	 * "9" gives Integer.compare(9, 12) = -1, so "12" comes first.
	 */
	public class IncidentPointComparator implements Comparator<IncidentPoint> {
		@Override
		public int compare(IncidentPoint lhs, IncidentPoint rhs) {
			if(lhs.serverKey != null && rhs.serverKey != null){
				return Integer.compare(Integer.parseInt(rhs.serverKey), Integer.parseInt(lhs.serverKey));
			}
			if (lhs.serverKey == null && rhs.serverKey == null) {
				return 0;
			}
			return lhs.serverKey == null ? 1 : -1;
		}
	}

}
