/*
 * Edits the title, description, privacy or participants, and cover photo of
 * App.me.currentBrowsingTrackingActivity. On save the form is copied into that shared activity and
 * exported as GPX, and a trackCreate request is sent. Its success triggers a setCover request, and
 * either outcome of that request saves the activity locally and closes the screen. The cover is a
 * marker index: -1 means the activity's thumb photo, and other values index into getMarkers().
 */
package com.mivelin.activity.tracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.browse.PhotoAllActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.GPXManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.redsobase.util.network.ServerTaskListener;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.widget.InfoEditView;
import com.mivelin.widget.ParticipantsDialog;
import com.mivelin.widget.PrivacyDialog;

import java.net.URLEncoder;
import java.util.HashMap;

public class TrackingEditActivity extends MiveLinActivity {
	
	/**
	 * Request code for the cover photo picker, matched in onActivityResult.
	 */
	static int CODE_COVER_PHOTO = 106;
	
	private LinearLayout privacyContainerForNormal;
	private TextView privacyTextView;
	private LinearLayout privacyContainerForEvent;
	private TextView participantsTextView;
	private LinearLayout saveBtn;
	private LinearLayout coverPhotoLayout;
	private ImageView coverPhotoImage;
	private InfoEditView titleInput,descptionInput;
	/**
	 * -1 means no marker was chosen, so the cover falls back to the activity's thumb photo.
	 */
	private int coverPhotoPos = -1;
	/**
	 * Default privacy from the user preference; init replaces it with the activity's own privacy
	 * unless the activity was created from an event.
	 */
	private String privacyCode = TrackingActivity.getPrivacyCodeFor(App.me.getPref(App.PREF_PRIVACY));
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking_edit);
		init();
	}
	
	private void init() {

		TopNavManager topnav = new TopNavManager(me(), (LinearLayout) findViewById(R.id.layoutNavTop));
		String edit ="";
		edit= getResources().getString(R.string.TXT_TRACK_Trail_Edit_Record);
		topnav.addCenterItem((RelativeLayout) findViewById(R.id.layoutNavContent), 0, edit, (v)->{});
		topnav.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_cancel_white, "", (v)->{
			finish();
		});
		
		titleInput = (InfoEditView) findViewById(R.id.title);
		titleInput.getEditView().setSingleLine();
		// Title and description come from the shared activity; setSelection(length) puts the
		// cursor at the end, and calling length() needs both strings to be non-null.
		String title = App.me.currentBrowsingTrackingActivity.title;
		titleInput.getEditView().setText(title);
		titleInput.getEditView().setSelection(title.length());
		
        descptionInput = (InfoEditView) findViewById(R.id.description);
	    String description = App.me.currentBrowsingTrackingActivity.description;
	    descptionInput.getEditView().setText(App.me.currentBrowsingTrackingActivity.description);
	    descptionInput.getEditView().setSelection(description.length());
	    
	    
		coverPhotoLayout = (LinearLayout) findViewById(R.id.coverPhotoLayout);
		// The cover row is shown only when there is at least one marker to pick from.
		if (App.me.currentBrowsingTrackingActivity.getMarkers() != null && App.me.currentBrowsingTrackingActivity.getMarkers().size() > 0) {
			coverPhotoLayout.setVisibility(View.VISIBLE);
		} else {
			coverPhotoLayout.setVisibility(View.GONE);
		}
		coverPhotoLayout.setOnClickListener((view) -> {
			Intent intent = new Intent(me(), PhotoAllActivity.class);
			intent.putExtra("isCoverPhoto",  true);
			intent.putExtra("isActivity",  true);
			// The current cover URL is passed on so the picker gets the present selection.
			intent.putExtra("selctedCoverUrl",  getCoverPhotoUrl(coverPhotoPos));
			startActivityForResult(intent, CODE_COVER_PHOTO);
		});
		coverPhotoImage = (ImageView) findViewById(R.id.coverPhotoImage);
		updateCoverPhoto(-1);
		privacyContainerForNormal = (LinearLayout) findViewById(R.id.privacyContainerForNormal);
		privacyTextView = (TextView) findViewById(R.id.privacyTextView);
		privacyTextView.setOnClickListener((v)->{
			showPrivacyDialog();
		});
		privacyContainerForEvent= (LinearLayout) findViewById(R.id.privacyContainerForEvent);
		// Event activities show the event container and keep the preference-based privacyCode;
		// other activities show the privacy selector, loaded with their stored label and code.
		if (App.me.currentBrowsingTrackingActivity.isCraeteFromEvent()) {
			privacyContainerForEvent.setVisibility(View.VISIBLE);
		}else {
			privacyContainerForNormal.setVisibility(View.VISIBLE);
			privacyTextView.setText(App.me.currentBrowsingTrackingActivity.getPrivacyLabel());
			privacyCode = App.me.currentBrowsingTrackingActivity.privacy;
		}
		
		
		participantsTextView = (TextView) findViewById(R.id.participantsTextView);
		participantsTextView.setOnClickListener((v)->{
			showParticipantsDialog();
		});
		participantsTextView.setText(App.me.currentBrowsingTrackingActivity.getParticipantsLabel());
		
		
		saveBtn = (LinearLayout) findViewById(R.id.save_btn);
		saveBtn.setOnClickListener((view) -> {
			// getInfo must run first, because the GPX export and save both read the shared
			// activity it writes.
			showLoading();
			getInfo();
			String exportTraceWithTrackPoint = GPXManager.exportTraceWithTrackPoint(App.me.currentBrowsingTrackingActivity.trackPoints, App.me.currentBrowsingTrackingActivity.getMarkers(), true);
			save(App.me.currentBrowsingTrackingActivity, exportTraceWithTrackPoint);
		});
	}
	
	
	private void showPrivacyDialog() {
		PrivacyDialog privacyDialog = PrivacyDialog.create(this,privacyCode);
		privacyDialog.setCallback((code, label) -> {
			privacyCode = code;
			privacyTextView.setText(label);
		});
		privacyDialog.show();
	}
	
	private void showParticipantsDialog() {
        // The dialog starts from the label now shown; getInfo later turns that label back into a
        // participants value through getParticipantsFor.
        ParticipantsDialog dialog = ParticipantsDialog.create(this, participantsTextView.getText().toString());
        dialog.setCallback((code, label) -> {
        	participantsTextView.setText(label);
        });
        dialog.show();
    }
	
	private void getInfo() {
		App.me.currentBrowsingTrackingActivity.title = titleInput.getInput();
		App.me.currentBrowsingTrackingActivity.description = descptionInput.getInput();
		App.me.currentBrowsingTrackingActivity.privacy = privacyCode;
		App.me.currentBrowsingTrackingActivity.participants = TrackingActivity
				.getParticipantsFor(this, participantsTextView.getText().toString());
	}
	
	private void save(TrackingActivity activity, String gpxFileContent) {
		HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
		params.put("t", "trackCreate");
		params.put("action", "w");
		params.put("mode", "o");
		params.put("lang", "1");
		params.put("type", "HIKING");
		params.put("start", activity.startTime);
		try {
			// end is start plus duration, for example 1000 and 60 give "1060"; if startTime is not
			// a number, end is left out.
			long start = Long.parseLong(activity.startTime);
			params.put("end", (start + activity.duration) + "");
		} catch (Exception e) {
		}
		// Without a planned route key the trail is "0"; with one, the key is sent both as trail
		// and as parentTrail.
		if (activity.plannedRoute == null || activity.plannedRoute.serverKey == null || activity.plannedRoute.serverKey.length() == 0) {
			params.put("trail", "0");
		} else {
			params.put("trail", activity.plannedRoute.serverKey);
		}

		params.put("title", activity.title);
		params.put("description", activity.description);

		// Distance is scaled by 1000, so 2.5 is sent as "2500.0".
		params.put("mDistance", (activity.distance * 1000.0) + ""); // m
		params.put("duration", activity.duration + "");
		params.put("calories", activity.calories + "");

		params.put("privacy", activity.privacy);
		params.put("participants", activity.participants);

		if (activity.plannedRoute != null && activity.plannedRoute.serverKey != null && activity.plannedRoute.serverKey.length() > 0) {
			params.put("parentTrail", activity.plannedRoute.serverKey);
		}

		params.put("categoryId", "1");
		params.put("aid", App.me.currentBrowsingTrackingActivity.serverKey);

		params.put("recType", "Activity"); // used for API trackCreate
		// The GPX text is URL-encoded before it is added to the parameters.
		params.put("gpx", URLEncoder.encode(gpxFileContent));

		new ServerTaskManager().startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new ServerTaskListener() {
			public void onStart() {
				showLoading();
			}

			public void onSuccess(String response) {
				// trackCreate success chains the cover request with the chosen index; on error
				// loading is hidden and the form stays open.
				updateServerCoverPhoto(coverPhotoPos);
			}

			public void onError(String jsonResponse, String errorCode, String subErrorCode) {
				hideLoading();
			}
		}, 1);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_COVER_PHOTO && resultCode == RESULT_OK) {
			// The picker returns the chosen marker index under "pos"; a missing value gives -1,
			// which means the thumb photo.
			coverPhotoPos = data.getIntExtra("pos", -1);
			updateCoverPhoto(coverPhotoPos);
		}
	}
	
	private String getCoverPhotoUrl(int coverPhotoPos) {
		String url = "";
		if (coverPhotoPos == -1) {
			url = App.me.currentBrowsingTrackingActivity.getThumbPhoto();
		} else {
			// Any index other than -1 must be valid in getMarkers().
			url = App.me.currentBrowsingTrackingActivity.getMarkers().get(coverPhotoPos).getThumbImage();
		}
		return url;
	}
	
	private void updateCoverPhoto(int coverPhotoPos) {
		this.coverPhotoPos = coverPhotoPos;
		String url = getCoverPhotoUrl(coverPhotoPos);
		Picasso.with(this).load(url).into(coverPhotoImage);
	}
	
	private void updateServerCoverPhoto(int coverPhotoPos) {
		HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
		params.put("t", "setCover");
		params.put("action", "w");
		params.put("mode", "o");
		params.put("lang", "1");
		params.put("type", "HIKING");
		params.put("aid", App.me.currentBrowsingTrackingActivity.serverKey);
		
		// A photo file name is sent only for a chosen marker; with -1 the request goes out without
		// one.
		if (coverPhotoPos >= 0) {
			TrackPoint markerPoint = App.me.currentBrowsingTrackingActivity.getMarkers().get(coverPhotoPos);
			params.put("photo", markerPoint.getMarkerFileName());
		}
		
		new ServerTaskManager().startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new ServerTaskListener() {
			public void onStart() {
				showLoading();
			}

			public void onSuccess(String response) {
				// Once the cover is set, the activity is saved locally, and only then does the
				// screen return RESULT_OK and close.
				App.me.saveTrackingActivityWithoutMeta(App.me.currentBrowsingTrackingActivity, () -> {
					hideLoading();
					setResult(RESULT_OK);
					finish();
				});
			}

			public void onError(String jsonResponse, String errorCode, String subErrorCode) {
				// On failure the dashboard is flagged to refresh this record's row, and the
				// activity is still saved locally; finish is called without setResult, so the
				// caller gets the default RESULT_CANCELED.
				DashboardFragment.updateSingleRecordRow = true;
				App.me.saveTrackingActivityWithoutMeta(App.me.currentBrowsingTrackingActivity, () -> {
					hideLoading();
					finish();
				});
			}
		}, 1);
	}

}
