/*
 * Lets the user review, name and save the route held in App.me.currentPlanningRoute, or discard
 * it. onCreate reads a RouteSummary from the intent, draws the route on the map, centres the map
 * on it, and fills the duration, distance, title, description and privacy fields. The privacy
 * choice lives only in the privacyCode field until saving. saveRoute then copies the inputs onto
 * the shared route, stores it, clears currentPlanningRoute, posts a sticky event for the dashboard
 * and finishes with RESULT_OK. Delete finishes with the same result code after a confirmation
 * dialog, without changing the route.
 */
package com.mivelin.activity.planning;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.browse.RouteDetailMapActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.app.App;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.model.Route;
import com.mivelin.model.RouteSummary;
import com.mivelin.model.TrackingActivity;
import com.mivelin.util.Common;
import com.mivelin.widget.PrivacyDialog;
import com.mivelin.widget.labels.InfoInputVerticalView;
import com.mivelin.widget.map.MapMarkerInterestPointViewHolder;
import com.mivelin.widget.map.MapMarkerPlannedRouteViewHolder;

import org.greenrobot.eventbus.EventBus;

public class PlanFinishActivity extends MiveLinActivity {

	public static final String EXTRA_ROUTE_SUMMARY = "EXTRA_ROUTE_SUMMARY";
	RouteSummary routeSummary;

	MapManager mapManager;
	MapMarkerPlannedRouteViewHolder plannedRouteHolder;
	MapMarkerInterestPointViewHolder interestPointViewHolder;

	public InfoInputVerticalView titleInputView, descInputView;

	public TextView estDurationView;
	public TextView routeDistanceView;
	public View saveBtnView;
	public View deleteBtnView;

	/**
	 * Starts from the privacy preference when the instance is built. The dialog may replace it,
	 * and it is written to the route only in saveRoute.
	 */
	private String privacyCode = TrackingActivity.getPrivacyCodeFor(App.me.getPref(App.PREF_PRIVACY));
	private TextView privacyTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_finish);

		// Used only for the duration text.
		routeSummary = (RouteSummary) getIntent().getSerializableExtra(EXTRA_ROUTE_SUMMARY);

		mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {

			@Override
			public void onStartLoadMap() {
			}

			@Override
			public void onFinishLoadMap() {
			}

			@Override
			public void onMapUpdated() {
			}
		});

		TextView mapContributeTextView = (TextView) findViewById(R.id.mapContributeTextView);
		mapContributeTextView.setText(Common.getMapContributeText(mapManager.getMapSrc()));

		plannedRouteHolder = new MapMarkerPlannedRouteViewHolder();
		interestPointViewHolder = new MapMarkerInterestPointViewHolder();

		// Drawing happens here, before the camera move below, so the layers are already on the map
		// when it is positioned.
		loadPlannedRoute();
		setTopBar();

		// Any exception from the bounding box or the move is swallowed, so a route that cannot be
		// framed still gets the rest of the screen set up.
		try {
			mapManager.moveTo(App.me.currentPlanningRoute.getBoundingBox());
		} catch (Exception e) {
		}


		estDurationView = (TextView)findViewById(R.id.estDurationView);
		routeDistanceView = (TextView)findViewById(R.id.routeDistanceView);
		// The null check is on estDuration, but the text comes from routeSummary.totalTime times
		// 1000, so 90 becomes 90000. The long literal keeps the product in long arithmetic.
		if (App.me.currentPlanningRoute.estDuration != null) {
			estDurationView.setText(App.me.formatDuration(routeSummary.totalTime * 1000L));
		}
		if (App.me.currentPlanningRoute.distance != null) {
			routeDistanceView.setText(App.me.formatDistance(App.me.currentPlanningRoute.distance.doubleValue()));
		}

		ImageView zoomImgView = (ImageView)findViewById(R.id.zoomImgView);
		// Shared by the zoom icon and the cover layout. It hands the detail map a clone in
		// currentBrowsingRoute instead of the planning route object.
		View.OnClickListener listener = view -> {
			Intent intent = new Intent(me(), RouteDetailMapActivity.class);
			App.me.currentBrowsingRoute = (Route) App.me.currentPlanningRoute.clone();
			startActivity(intent);
		};

		zoomImgView.setOnClickListener(listener);
		findViewById(R.id.layout_cover).setOnClickListener(listener);

		LinearLayout layoutRouteContent = (LinearLayout)findViewById(R.id.layoutRouteContent);

		titleInputView = new InfoInputVerticalView(layoutRouteContent, this.getString(R.string.TXT_TRACK_Title),
				this.getString(R.string.TXT_TRACK_Title));
		titleInputView.setMargin(App.dpToPx(8));
		titleInputView.setPadMargin(0);
		titleInputView.getInputView().setSingleLine();
		if (App.me.currentPlanningRoute.title != null) {
			titleInputView.getInputView().setText(App.me.currentPlanningRoute.title);
		}

		descInputView = new InfoInputVerticalView(layoutRouteContent, this.getString(R.string.TXT_TRACK_Description),
				this.getString(R.string.TXT_TRACK_Description_Hint));
		descInputView.setMargin(App.dpToPx(8));
		descInputView.setPadMargin(0);
		descInputView.setMinHeight(App.dpToPx(80));
		if (App.me.currentPlanningRoute.description != null) {
			descInputView.getInputView().setText(App.me.currentPlanningRoute.description);
		}

		privacyTextView = (TextView)findViewById(R.id.privacyTextView);
		privacyTextView.setOnClickListener(view -> {
			showPrivacyDialog();
		});

		// Only the exact codes PRIVATE and FRIENDS get their own labels; any other code shows as
		// Public.
		if (privacyCode.equals("PRIVATE")) {
			privacyTextView.setText(getString(R.string.TXT_SETTING_Private));
		}
		else if (privacyCode.equals("FRIENDS")) {
			privacyTextView.setText(getString(R.string.TXT_EVENT_Friends_Only));
		}
		else {
			privacyTextView.setText(getString(R.string.TXT_SETTING_Public));
		}

		deleteBtnView = findViewById(R.id.deleteBtnView);
		saveBtnView = findViewById(R.id.saveBtnView);

		// Confirming returns RESULT_OK, the same code that saveRoute sets, and leaves
		// currentPlanningRoute untouched.
		deleteBtnView.setOnClickListener(view -> {
			final Dialog dialog = new Dialog(me());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_plan_route_delete);
			View btnCancel = dialog.findViewById(R.id.btnCancel);
			View btnDelete = dialog.findViewById(R.id.btnDelete);

			TextView textTitle = (TextView)dialog.findViewById(R.id.textTitle);
			TextView textSubTitle = (TextView)dialog.findViewById(R.id.textSubTitle);

			textTitle.setVisibility(View.GONE);
			textSubTitle.setText(getString(R.string.TXT_PLAN_Delete_this_Route));

			btnDelete.setOnClickListener(view1 -> {
				dialog.dismiss();
				setResult(RESULT_OK);
				finish();
			});

			btnCancel.setOnClickListener(view12 -> dialog.dismiss());
			dialog.show();
		});

		saveBtnView.setOnClickListener(view -> {
			saveRoute();
			TrackingManager.logEvent("Route", "SaveRoute", "");
		});
	}

	private void showPrivacyDialog() {
		PrivacyDialog privacyDialog = PrivacyDialog.create(this, privacyCode);
		// Updates the field and the label only; the route picks up the code when it is saved.
		privacyDialog.setCallback((String privacyCode, String privacyTitle) -> {
			this.privacyCode = privacyCode;
			privacyTextView.setText(privacyTitle);

		});
		privacyDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reapplies the tile source from the current map config each time the screen returns, and
		// refreshes the attribution text to match.
		if (mapManager != null) {
			mapManager.setTileSrc(App.getMapConfig().mapSrc);

			TextView mapContributeTextView = (TextView)findViewById(R.id.mapContributeTextView);
			mapContributeTextView.setText(Common.getMapContributeText(mapManager.getMapSrc()));
		}
	}

	/**
	 * Does nothing when no route is being planned. Otherwise it draws the info line, the plain
	 * line, any interest points, then the start and end markers, in that order.
	 */
	public void updateMap() {
		if (App.me.currentPlanningRoute != null) {
			plannedRouteHolder.drawRouteWithInfoByLocationPoints(mapManager.getMap(),
					App.me.currentPlanningRoute.getRoutePoints());
			plannedRouteHolder.drawRouteByLocationPoints(mapManager.getMap(), App.me.currentPlanningRoute.routePoints);
			if (App.me.currentPlanningRoute.interestPoints != null) {
				interestPointViewHolder.drawPOIPoints(mapManager.getMap(), App.me.currentPlanningRoute.interestPoints);
			}
			plannedRouteHolder.drawStartEndPointsByLocationPoints(mapManager.getMap(),
					App.me.currentPlanningRoute.getRoutePoints());
		}
	}

	public void loadPlannedRoute() {
		updateMap();
	}

	public void updateTrackingInfo() {

	}

	public void setTopBar() {
		TopNavManager topNav = new TopNavManager(me(), (LinearLayout) findViewById(R.id.layoutNavTop));
		topNav.addCenterItem((RelativeLayout) findViewById(R.id.layoutNavContent), 0, getString(R.string.TXT_ROUTE_Route_Detail), v -> {

		});
		topNav.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "",
				v -> onBackPressed());
	}

	/**
	 * A null or empty title shows a toast and returns before the route is changed.
	 */
	private void saveRoute() {
		if (TextUtils.isEmpty(titleInputView.getInput())) {
			showToast(getString(R.string.TXT_MSG_Input_Field) + " " + getString(R.string.TXT_TRACK_Title));
			return;
		}

		Route route = App.me.currentPlanningRoute;
		route.title = titleInputView.getInput();
		route.description = descInputView.getInput();
		route.privacy = privacyCode;

		// The fields are set before setStatusForUpload and saveMyRoute, so the stored route
		// carries the new title, description and privacy.
		route.setStatusForUpload();

		App.me.saveMyRoute(route);
		// Clearing the shared route marks planning as over for other screens.
		App.me.currentPlanningRoute = null;

		setResult(RESULT_OK);

		// A sticky post stays available to a subscriber that registers after this activity has
		// finished.
		EventBus.getDefault().postSticky(new DashboardFragment.UpdateMyPlanListEvent());
		finish();

		// Uses the application context, because this activity has already called finish.
		Toast.makeText(App.me, getString(R.string.TXT_PLAN_Route_Saved), Toast.LENGTH_SHORT).show();
	}

}
