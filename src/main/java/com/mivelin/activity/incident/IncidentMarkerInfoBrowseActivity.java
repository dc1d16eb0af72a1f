/*
 * Shows a read-only view of one incident point that arrives as JSON in the "point" extra, with its
 * date, type, title, description, reporter, status label and a list of image rows. onCreate
 * decodes the point into a static field, then init builds the nav bar and field widgets,
 * initMarkerInfo looks up two layouts, and bindInfo fills everything from the point. bindInfo
 * needs the views that init creates, so the order matters. The edit, updates, location and share
 * actions each pass the point onward: as JSON, as its server key, or as its image URL list. Coming
 * back from the edit screen with RESULT_OK closes this screen.
 */
package com.mivelin.activity.incident;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinRecyclerActivity;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.app.App;
import com.mivelin.app.MarkerConstant;
import com.mivelin.listrow.IncidentImageRow;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.MarkerInfo;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.util.NRichText;
import com.mivelin.widget.labels.InfoInputHorizontalView;
import com.mivelin.widget.labels.InfoInputVerticalView;
import com.mivelin.widget.labels.InfoLabelEditView;
import com.mivelin.widget.labels.InfoSelectionView;

import java.util.ArrayList;
import java.util.Map;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class IncidentMarkerInfoBrowseActivity extends MiveLinRecyclerActivity {
    View btnEdit;
    View layoutMarkerInfo;
    LinearLayout layoutMarkerContent, layoutMarkerCatContent;
    InfoInputHorizontalView timeInput;
    InfoInputVerticalView titleInput, descriptionInput;

    InfoLabelEditView incidentSubCatInfo;
    InfoSelectionView viewLocationView;

    View updateStatView;
    ImageView reportByAvatarView;
    TextView reportByNameView;

    TextView numUpdateTextView;
    TextView reportStatusView;

    /**
     * Request code for the edit screen, checked in onActivityResult to tell its result apart from
     * others.
     */
    int CODE_UPDATE = 101;

    /**
     * Static, so it is shared by every instance and read through getIncidentPoint; it holds
     * whatever the most recently created instance decoded.
     */
    static IncidentPoint incidentPoint;

    /**
     * Default read from the application context when the field is set up; init replaces it with
     * the first incident category when that list is not empty.
     */
    String markerCat = App.appContext.getString(R.string.TXT_INCIDENT_Incident);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place when the base setup
        // runs.
        isVertical = false;
        super.onCreate(savedInstanceState, R.layout.activity_browse_incident);
        swipeLayoutView.setEnabled(false);
        // Cleared first because the field is static and would otherwise keep the previous screen's
        // point; the rest of onCreate needs a decodable "point" extra.
        incidentPoint = null;
        String pointJsonString = getIntent().getStringExtra("point");
        if (pointJsonString != null) {
            try {
                // The anonymous TypeToken subclass carries the target type to Gson; a parse error
                // is only printed and leaves the field null.
                incidentPoint = new Gson().fromJson(pointJsonString, new TypeToken<IncidentPoint>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        init();
        initMarkerInfo();
        bindInfo();
        // The tapped position is passed on as the starting index, so a repeated URL opens at the
        // copy that was tapped. For example, with [a, b, a], tapping position 2 opens
        // PhotoActivity at 2.
        listAdapter.event = (view, sender, data) -> {
            String action = (String) data.get("action");
            int pos = (int) data.get("pos");
            String url = incidentPoint.getIncidentImageServerUrlList().get(pos);
            Intent it2 = new Intent(me(), PhotoActivity.class);
            it2.putExtra("isIncident", true);
            // The whole URL list goes along with the index, so the photo screen can page through
            // all the images.
            it2.putExtra("target", incidentPoint.getIncidentImageServerUrlList());
            it2.putExtra("pos", pos);
            startActivity(it2);
        };
    }

    @Override
    public void onInitRowType(ArrayList<String> types) {
        // IncidentImageRow is the only row type this list uses, so it is the only one registered.
        types.add(IncidentImageRow.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The point here was decoded before the edit, so a successful edit closes this screen
        // instead of leaving the older copy showing.
        if (requestCode == CODE_UPDATE && resultCode == Activity.RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    public static IncidentPoint getIncidentPoint() {
        return incidentPoint;
    }

    @Override
    public void onLoadSuccess(Map params, Map result) {
    }

    //=====HELPERS START=====

    void init() {
        btnEdit = findViewById(R.id.btnEdit);
        // Opens the edit screen for a result, so onActivityResult can match CODE_UPDATE when it
        // returns.
        btnEdit.setOnClickListener(v -> {
            Intent it1 = new Intent(me(), IncidentMarkerInfoUpdateActivity.class);
            String jsonString = new Gson().toJson(incidentPoint);
            it1.putExtra("point", jsonString);
            startActivityForResult(it1, CODE_UPDATE);
        });

        //Nav start
        String title = getString(R.string.TXT_INCIDENT_Incident);
        // All three callbacks are empty; the working back and share buttons are added separately
        // with addLeftItem and addRightItem.
        TopNavManager topNavManager = new TopNavManager(this, (LinearLayout) findViewById(R.id.layoutNavTop), title, R.drawable.as_btn_share, 0, new TopNavManager.OnTopNavManagerCallBack() {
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

        topNavManager.addRightItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_share, "", v -> {
            Intent it1 = new Intent();
            it1.setAction(Intent.ACTION_SEND);
            // The shared text is a link built from the point's serverKey and sent as plain text
            // through ACTION_SEND.
            String link = "https://www.share-host.example/?t=incidents&i=" + incidentPoint.serverKey;
            it1.putExtra(Intent.EXTRA_TEXT, link);
            it1.setType("text/plain");
            startActivity(it1);
        });

        topNavManager.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", v -> onBackPressed());

        layoutMarkerContent = findViewById(R.id.layoutMarkerContent);
        timeInput = new InfoInputHorizontalView(layoutMarkerContent, getString(R.string.TXT_INCIDENT_Date), "");
        MarkerInfo markerInfo = MarkerConstant.getMarkerInfo(incidentPoint);
        incidentSubCatInfo = new InfoLabelEditView(layoutMarkerContent, getString(R.string.TXT_APP_Type));
        incidentSubCatInfo.setIconEnabled(false);
        // The type row shows the category icon taken from the point's marker info, placed 2 dp
        // from the text.
        incidentSubCatInfo.setTextLeftIcon(markerInfo.catIcon, App.dpToPx(2));
        // An empty listener still makes the row clickable, so taps on it are taken here and do
        // nothing.
        incidentSubCatInfo.getRootView().setOnClickListener(v -> {
        });
        titleInput = new InfoInputVerticalView(layoutMarkerContent, getString(R.string.TXT_MARKER_Title), getString(R.string.TXT_MARKER_Title));
        titleInput.setMargin(App.dpToPx(16));
        descriptionInput = new InfoInputVerticalView(layoutMarkerContent, getString(R.string.TXT_MARKER_Description), getString(R.string.TXT_TRACK_Description_Hint));
        descriptionInput.setMargin(App.dpToPx(16));
        descriptionInput.setPadEnabled(true);
        viewLocationView = new InfoSelectionView(layoutMarkerContent, getString(R.string.TXT_Incident_Point_View_Location), true);
        viewLocationView.setIcon(R.drawable.as_btn_settings_arrow);
        viewLocationView.setLabelColor(getResources().getColor(R.color.COLOR_Blue_Text_Dark));
        viewLocationView.showSepLine(false);

        // markerCat becomes the first category in the list; an empty list keeps the default read
        // when the field was set up.
        ArrayList<String> catArray = MarkerConstant.getIncidentCatList();
        if (catArray.size() > 0) markerCat = catArray.get(0);
        numUpdateTextView = findViewById(R.id.numUpdateTextView);
        updateStatView = findViewById(R.id.updateStatView);
        reportByAvatarView = findViewById(R.id.reportByAvatarView);
        reportByNameView = findViewById(R.id.reportByNameView);
        reportStatusView = findViewById(R.id.statusView);

        viewLocationView.getView().setOnClickListener(v -> goViewLocation());
    }

    void initMarkerInfo() {
        layoutMarkerInfo = findViewById(R.id.layoutMarkerInfo);
        layoutMarkerCatContent = findViewById(R.id.layoutMarkerCatContent);
    }

    void bindInfo() {
        // The count row shows only when trackingCount is above zero, with the singular string for
        // 1 and the plural otherwise, for example "1 Update" or "3 Updates".
        if (incidentPoint.trackingCount > 0) {
            updateStatView.setVisibility(View.VISIBLE);
            if (incidentPoint.trackingCount > 1)
                numUpdateTextView.setText(incidentPoint.trackingCount + " " + App.appContext.getString(R.string.TXT_INCIDENT_Updates));
            else
                numUpdateTextView.setText(incidentPoint.trackingCount + " " + App.appContext.getString(R.string.TXT_INCIDENT_Update));
            // Tapping the count opens the updates list, which gets the point as JSON and loads the
            // trackings itself.
            updateStatView.setOnClickListener(v -> {
                Intent intent = new Intent(me(), IncidentMarkerInfoBrowseUpdateActivity.class);
                String jsonString = new Gson().toJson(incidentPoint);
                intent.putExtra("point", jsonString);
                startActivity(intent);
            });
        } else {
            updateStatView.setVisibility(View.GONE);
        }

        // Adds one row per URL in list order, so a row's position matches the index that the
        // adapter event reads back from the URL list.
        for (String url : incidentPoint.getIncidentImageServerUrlList()) {
            addImageGrid(url);
        }
        timeInput.getInputView().setText(incidentPoint.getIncidentTime());
        descriptionInput.getInputView().setText(incidentPoint.incidentrDesc);
        // Not focusable, so the title and description fields display text but cannot be edited.
        descriptionInput.getInputView().setFocusable(false);
        titleInput.getInputView().setText(incidentPoint.incidentTitle);
        titleInput.getInputView().setFocusable(false);
        MarkerInfo markerInfo = MarkerConstant.getMarkerInfo(incidentPoint);
        if (markerInfo != null) {
            incidentSubCatInfo.setValue(markerInfo.typeString);
        }

        // The reporter avatar is loaded by Picasso and cropped to a circle.
        Picasso.with(this).load(incidentPoint.getAvator()).transform(new CropCircleTransformation()).into(reportByAvatarView);

        // delegateName is put into the "reported by" template with String.format, and the result
        // is wrapped as rich text.
        NRichText nRich = NRichText.create(this, String.format(getString(R.string.TXT_INCIDENT_Reported_By), incidentPoint.delegateName));
        reportByNameView.setText(nRich);

        // Matching ignores case; "update" and "updated" share one label, and any status outside
        // the four cases leaves the status view as the layout set it.
        if (incidentPoint.trackStatus.equalsIgnoreCase("received")) {
            bindReportStatusInfo(R.string.TXT_INCIDENT_Reported_Status_New, R.color.COLOR_Blue_Text_Light, R.drawable.as_ic_incident_new);
        } else if (incidentPoint.trackStatus.equalsIgnoreCase("delegated")) {
            bindReportStatusInfo(R.string.TXT_INCIDENT_Reported_Status_Delegated, R.color.COLOR_Red_Dark, R.drawable.as_ic_incident_delegated);
        } else if (incidentPoint.trackStatus.equalsIgnoreCase("update") || incidentPoint.trackStatus.equalsIgnoreCase("updated")) {
            bindReportStatusInfo(R.string.TXT_INCIDENT_Reported_Status_Updated, R.color.COLOR_Orange, R.drawable.as_ic_incident_updated);
        } else if (incidentPoint.trackStatus.equalsIgnoreCase("closed")) {
            bindReportStatusInfo(R.string.TXT_INCIDENT_Reported_Status_Closed, R.color.COLOR_Green_Closed, R.drawable.as_ic_incident_closed);
        }
    }

    /**
     * Sets the status text, its color and a left-side icon in one call, so each status branch
     * stays to a single line.
     */
    private void bindReportStatusInfo(int reported_status_txt, int color, int drawable) {
        reportStatusView.setText(reported_status_txt);
        reportStatusView.setTextColor(getResources().getColor(color));
        reportStatusView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
    }

    void addImageGrid(String url) {
        String imgUrl = url;
        IncidentImageRow row = new IncidentImageRow(incidentPoint, imgUrl, false);
        row.setHideEdit(true);
        rows.add(row);
        // Each added row triggers a full adapter refresh, so bindInfo refreshes once per image.
        listAdapter.notifyDataSetChanged();
    }

    private void goViewLocation() {
        // The map screen gets the whole point as JSON, the same way the edit and updates screens
        // do.
        Intent it1 = new Intent(me(), IncidentDetailMapActivity.class);
        String jsonString = new Gson().toJson(incidentPoint);
        it1.putExtra("point", jsonString);
        startActivity(it1);
    }

    //=====HELPERS END=====
}
