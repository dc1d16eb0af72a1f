/*
 * Lets the user add, edit or delete one map marker: an interest point on a route being planned, a
 * marker on the track being recorded, or a marker on a saved track being browsed. Intent extras
 * pick the mode and may carry the point as JSON, which is placed in App.interestPoint or
 * App.trackPoint; init then builds the views and bindInfo fills them. Category, icon, description
 * and photo are gathered into markerInfo, the description input and ImportImageManager. On save or
 * delete, planning and tracking change in-memory objects in App and return a result. Browsing
 * rebuilds the track's GPX and uploads it, closing only when the server accepts.
 */
package com.mivelin.activity.planning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.fragment.PhotoAllFragment;
import com.mivelin.app.App;
import com.mivelin.app.MarkerConstant;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.CategoryIconAdapter;
import com.mivelin.manager.GPXManager;
import com.mivelin.manager.ImportImageManager;
import com.mivelin.manager.LoadImageManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.MarkerInfo;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.server.ServerResponse;
import com.mivelin.redsobase.util.network.ServerTaskListener;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.util.AppImageLoader;
import com.mivelin.util.Common;
import com.mivelin.widget.PlanCategoryDialog;
import com.mivelin.widget.labels.InfoInputVerticalView;
import com.mivelin.widget.labels.InfoLabelEditView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Also serves as the PlanCategoryDialog callback, so a category chosen in planning mode comes back
 * through onPlanCategorySelect.
 */
public class MarkerInfoActivity extends MiveLinActivity implements PlanCategoryDialog.Callback {

    ImageView imgMarker;
    InfoInputVerticalView descriptionInput;
    InfoLabelEditView markerCatInfo;
    InfoLabelEditView markerSubCatInfo;
    ImportImageManager importImageManager;
    View layoutMarkerEdit;
    View textMarkerDone;
    View textMarkerDelete;
    View textMarkerAdd;
    View layoutMarkerAdd;
    /**
     * Category name picked in the non-planning flow; showMarkerIcon uses it to list the icons for
     * that category.
     */
    String markerCat;
    /**
     * Mode flags read once from the intent. isPlanningRoute is checked first in doneEdit, then
     * isCurrentTracking; when neither is set the browsing branch runs.
     */
    boolean isPlanningRoute;
    boolean isCurrentTracking;
    /**
     * The current category/icon selection; validInput rejects a save while it is null.
     */
    MarkerInfo markerInfo;
    private boolean isEditPoint;
    private boolean isTrackFinished;
    /**
     * Index of the marker in its owner's marker list, or -1 when the intent has no "pos" extra.
     */
    private int markerPos;
    /**
     * Marker removed by deleteMarkerFromServer and its index in trackPoints, kept so onError can
     * put it back if the upload fails.
     */
    private TrackPoint deletedMarker;
    private int deletedMarkerAt;
    /**
     * Coordinates for a newly added point: doneEdit copies x into latitude and y into longitude.
     */
    double x;
    double y;
    private LinearLayout editMarkerLayout;
    private ImageView editMarkerImgView;
    /**
     * Image handed in by the caller, used as the marker photo when nothing is imported here.
     */
    Uri uri;
    LinearLayout recentUsedMarkersLayout;
    LinearLayout recentUsedMarkersContainer;
    LinearLayout layoutMarkerContent;
    PlanCategoryDialog planCategoryDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        App.me.updateAppLanguage();
        super.onCreate(savedInstanceState, R.layout.activity_add_marker);
        // After a configuration change the fragment manager restores the dialog under this tag, so
        // the field must point at it again for onPlanCategorySelect and onCancelButtonClick to
        // dismiss it.
        planCategoryDialog = (PlanCategoryDialog) getSupportFragmentManager().findFragmentByTag("PlanCategoryDialog");
        // Both shared points are cleared first, so a point left from an earlier screen can't make
        // bindInfo take edit mode.
        App.interestPoint = null;
        App.trackPoint = null;
        isPlanningRoute = getIntent().getBooleanExtra("isPlanningRoute", false);
        isCurrentTracking = getIntent().getBooleanExtra("isCurrentTracking", false);
        isTrackFinished = getIntent().getBooleanExtra("isTrackFinished", false);
        isEditPoint = getIntent().getBooleanExtra("isEditPoint", false);
        markerPos = getIntent().getIntExtra("pos", -1);
        x = getIntent().getDoubleExtra("x", 0);
        y = getIntent().getDoubleExtra("y", 0);

        String sUri = getIntent().getStringExtra("uri");
        if(sUri != null) {
            uri = Uri.parse(sUri);
        }

        // The JSON goes to exactly one shared slot: planning expects an InterestPoint, every other
        // mode a TrackPoint.
        String point = getIntent().getStringExtra("point");
        if (point != null) {
            if (isPlanningRoute) {
                App.interestPoint = new Gson().fromJson(point, new TypeToken<InterestPoint>(){}.getType());
            } else {
                App.trackPoint = new Gson().fromJson(point, new TypeToken<TrackPoint>(){}.getType());
            }
        }

        // init must run before bindInfo, which writes into the views init creates.
        init();
        bindInfo();
    }

    private void init() {
        textMarkerDone = findViewById(R.id.textMarkerDone);

        // In edit mode the done button becomes a save button with its own label and icon.
        if (isEditPoint) {
            ((TextView) findViewById(R.id.btnMarkerDone)).setText(getResources().getString(R.string.TXT_MEMBER_Save_Change));
            ((TextView) findViewById(R.id.btnMarkerDone)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.as_ic_button_save, 0, 0, 0);
        }

        // The edit-layout button saves over the existing point (isEdit true), while
        // layoutMarkerAdd below creates a new one (isEdit false).
        textMarkerDone.setOnClickListener(v -> doneEdit(true));

        textMarkerDelete = findViewById(R.id.textMarkerDelete);
        // Delete asks for confirmation in a title-less dialog whose subtitle names an interest
        // point in planning mode and a marker otherwise.
        textMarkerDelete.setOnClickListener(v -> {
            final Dialog dialog = new Dialog(me());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_plan_route_delete);

            View btnCancel = dialog.findViewById(R.id.btnCancel);
            View btnDelete = dialog.findViewById(R.id.btnDelete);
            TextView textTitle = dialog.findViewById(R.id.textTitle);
            TextView textSubTitle = dialog.findViewById(R.id.textSubTitle);

            textTitle.setVisibility(View.GONE);

            if (isPlanningRoute) {
                textSubTitle.setText(getString(R.string.TXT_PLAN_Delete_Point_of_Interest));
            } else if (isCurrentTracking) {
                textSubTitle.setText(getString(R.string.TXT_TRACK_Delete_Marker));
            } else {
                textSubTitle.setText(getString(R.string.TXT_TRACK_Delete_Marker));
            }

            btnDelete.setOnClickListener(v1 -> {
                dialog.dismiss();

                // Recording or finished tracks and planned routes are changed in memory and closed
                // at once. Recording and finished tracks return "deleteMarker", planned routes
                // return "isDelete", so the caller must check the key for its mode.
                if (isCurrentTracking || isTrackFinished) {
                    App.me.currentTrackingActivity.removeMarker(markerPos);
                    Intent intent = new Intent();
                    intent.putExtra("deleteMarker", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    if (isPlanningRoute) {
                        App.me.currentPlanningRoute.removeMarker(markerPos);
                        Intent intent = new Intent();
                        intent.putExtra("isDelete", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        // A browsed track is stored on the server, so this path stays open until
                        // the upload callback finishes or reports an error.
                        deleteMarkerFromServer();
                    }
                }
            });
            btnCancel.setOnClickListener(v12 -> dialog.dismiss());
            dialog.show();
        });

        textMarkerAdd = findViewById(R.id.textMarkerAdd);

        // In planning mode the layout's own text stays on the add button.
        if (!isPlanningRoute) {
            ((TextView)textMarkerAdd).setText(getString(R.string.TXT_MARKER_Add_This_Marker));
        }

        layoutMarkerEdit = findViewById(R.id.layoutMarkerEdit);
        layoutMarkerAdd = findViewById(R.id.layoutMarkerAdd);
        layoutMarkerAdd.setOnClickListener(v -> doneEdit(false));

        // A passed interest point gives the interest-point title. Otherwise isEditPoint decides
        // between the edit and add titles.
        String title;
        if (App.interestPoint != null) {
            title = getString(R.string.TXT_PLAN_Edit_Interest_Point);
        } else if (isEditPoint) {
            title = getString(R.string.TXT_MARKER_Edit_Marker);
        } else {
            title = getString(R.string.TXT_MARKER_Add_Marker);
        }

        // All three callbacks do nothing; cancelling goes through the left item added below, which
        // acts like the back button.
        TopNavManager topNavManager = new TopNavManager(this, (LinearLayout) findViewById(R.id.layoutNavTop), title, R.drawable.as_ic_button_cancel, 0, new TopNavManager.OnTopNavManagerCallBack() {
            @Override
            public void onLeftIconClicked() {
            }

            @Override
            public void onRightIconClicked() {

            }

            @Override
            public void onTitleClicked() {

            }
        });
        topNavManager.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_ic_button_cancel, "", v -> onBackPressed());

        imgMarker = findViewById(R.id.imgMarker);
        // Planning offers the image choice dialog, while the tracking and browsing modes go
        // straight to the camera.
        imgMarker.setOnClickListener(v -> {
            if (isPlanningRoute) {
                importImageManager.showAddImageDialog(false);
            } else {
                importImageManager.importFromCam();
            }
        });

        layoutMarkerContent = findViewById(R.id.layoutMarkerContent);

        markerCatInfo = new InfoLabelEditView(layoutMarkerContent, getString(R.string.TXT_APP_Category));
        TextView tvValue = markerCatInfo.getRootView().findViewById(R.id.tv_value);
        tvValue.setHintTextColor(ContextCompat.getColor(this, R.color.COLOR_Gray_Text));
        tvValue.setHint(getString(R.string.TXT_TRACK_Select));
        // Planning picks category and icon in one PlanCategoryDialog. The other modes pick a
        // category from a list, then an icon in a second row.
        markerCatInfo.getRootView().setOnClickListener(v -> {
            if (isPlanningRoute) {
                showPlanCategoryDialog();
            } else {
                showMarkerCategoryDialog();
            }
        });

        // The icon row exists only outside planning mode, which is why later code checks
        // markerSubCatInfo for null.
        if (!isPlanningRoute) {
            markerSubCatInfo = new InfoLabelEditView(layoutMarkerContent, getString(R.string.TXT_APP_Icon));
            markerSubCatInfo.getRootView().setOnClickListener(v -> showMarkerIcon(markerCat));
        }


        descriptionInput = new InfoInputVerticalView(layoutMarkerContent,
                getString(R.string.TXT_TRACK_Description),
                getString(R.string.TXT_TRACK_Description_Hint));
        // Input is created before initImportImageManager, whose initial image load needs
        // imgMarker, which was found above.
        descriptionInput.setMargin(App.dpToPx(16));
        descriptionInput.setPadEnabled(false);
        initImportImageManager();

        editMarkerLayout = findViewById(R.id.edit_layout);
        editMarkerImgView = findViewById(R.id.edit_marker);

        recentUsedMarkersContainer = findViewById(R.id.recentUsedMarkersContainer);
        recentUsedMarkersLayout = findViewById(R.id.recentUsedMarkersLayout);
    }

    void showPlanCategoryDialog() {
        // A fresh dialog is built for each opening and given the current selection.
        planCategoryDialog = PlanCategoryDialog.newInstance(markerInfo);
        planCategoryDialog.show(getSupportFragmentManager(), "PlanCategoryDialog");
    }

    /**
     * Lists the category names from MarkerConstant as a single-choice list.
     */
    void showMarkerCategoryDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me());
        alertDialogBuilder.setTitle(getString(R.string.TXT_APP_Category));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(me(), R.layout.dialog_list_singlechoice);
        final ArrayList<String> typeList = MarkerConstant.getMarkerCatList();
        for (String typeName : typeList) {
            arrayAdapter.add(typeName);
        }

        // Choosing a category also resets the icon to that category's first marker, so a category
        // and icon from different groups can't be saved together.
        alertDialogBuilder.setAdapter(arrayAdapter, (dialog, which) -> {
            markerCat = typeList.get(which);
            markerCatInfo.setValue(typeList.get(which));
            if (markerSubCatInfo != null) {
                markerInfo = getFirstMarkerByCat(markerCat);
                markerSubCatInfo.setValue(markerInfo.typeString);
                markerSubCatInfo.setTextLeftIcon(markerInfo.catIcon,App.dpToPx(2));
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.TXT_APP_Cancel, (dialog, which) -> dialog.dismiss());
        alertDialogBuilder.show();
    }

    /**
     * Builds the icon list for the given category by turning each of its interest points into a
     * MarkerInfo.
     */
    void showMarkerIcon(String cat) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me());

        ArrayList<InterestPoint> subCats = MarkerConstant.getInterestPointByCat(cat);
        final ArrayList<MarkerInfo> markerList = new ArrayList<>();
        for ( int i = 0; i < subCats.size(); i++) {
            InterestPoint interestPoint = subCats.get(i);
            markerList.add(MarkerConstant.getMarkerInfo(interestPoint));
        }

        alertDialogBuilder.setNegativeButton(R.string.TXT_APP_Cancel, (dialog, which) -> dialog.dismiss());
        alertDialogBuilder.setTitle(getString(R.string.TXT_APP_Icon));

        // The adapter can also report a pick by posting a Message whose obj is a MarkerInfo. The
        // handler runs on the main looper, so it may touch the views. This path updates the
        // selection but leaves the dialog open.
        CategoryIconAdapter categoryIconAdapter = new CategoryIconAdapter(me(), markerList, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                MarkerInfo markerInfo = (MarkerInfo) msg.obj;
                MarkerInfoActivity.this.markerInfo = markerInfo;
                if (markerSubCatInfo != null) {
                    markerSubCatInfo.setValue(MarkerInfoActivity.this.markerInfo.typeString);
                    markerSubCatInfo.setTextLeftIcon(MarkerInfoActivity.this.markerInfo.catIcon,App.dpToPx(2));
                }
            }
        });
        // A row click updates the selection the same way and closes the dialog.
        alertDialogBuilder.setAdapter(categoryIconAdapter, (dialog, which) -> {
            markerInfo = markerList.get(which);
            if (markerSubCatInfo != null) {
                markerSubCatInfo.setValue(markerInfo.typeString);
                markerSubCatInfo.setTextLeftIcon(markerInfo.catIcon,App.dpToPx(2));
            }
            dialog.dismiss();
        });

        alertDialogBuilder.show();
    }

    /**
     * Only a category/icon selection is required; description and photo may be empty. The warning
     * names both category and icon outside planning mode, where both rows are shown.
     */
    boolean validInput() {
        if (markerInfo == null) {
            if (isPlanningRoute) {
                Toast.makeText(App.me, getString(R.string.TXT_MARKER_Please_Select_Category), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(App.me, getString(R.string.TXT_MARKER_Please_Select_Category_And_Icon), Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Fills the form from the shared point, if any, then falls back to recent markers, then sets
     * which buttons and image views are visible.
     */
    void bindInfo() {
        boolean isEdit = false;
        if (App.interestPoint != null) {
            isEdit = true;
            descriptionInput.getInputView().setText(App.interestPoint.interestrDesc);
            // A local image is preferred over the server copy of the point's photo.
            if (App.interestPoint.interestImageLocalUri != null) {
                LoadImageManager.loadImage(Uri.parse(App.interestPoint.interestImageLocalUri), imgMarker, false);
            } else if (App.interestPoint.interestImageServerUrl != null) {
                AppImageLoader.loadImg(App.interestPoint.getScreenImage(), imgMarker);
            }
            markerInfo = MarkerConstant.getMarkerInfo(App.interestPoint);
        } else if (App.trackPoint != null) {
            isEdit = true;
            descriptionInput.getInputView().setText(App.trackPoint.markerDesc);
            // Places the cursor after the loaded description so typing continues the existing
            // text.
            descriptionInput.getInputView().setSelection(descriptionInput.getInput().length());
            if (App.trackPoint.markerImageLocalUri != null) {
                LoadImageManager.loadImage(Uri.parse(App.trackPoint.markerImageLocalUri), imgMarker, false);
            } else if (App.trackPoint.markerImageServerUrl != null) {
                AppImageLoader.loadImg(App.trackPoint.getScreenImage(), imgMarker);
            }
            markerInfo = MarkerConstant.getMarkerInfo(App.trackPoint);
        }

        // With no point to edit and no selection yet, the non-planning modes preselect the first
        // recent marker and show a row of quick-pick buttons.
        if (!isPlanningRoute && markerInfo == null && App.me.recentMarkers.size() > 0) {
            List<MarkerInfo> recentList = App.me.getLatestMarkers(5);

            markerInfo = recentList.get(0);

            for (int i = 0; i < recentList.size(); i++) {
                MarkerInfo recentMarker = recentList.get(i);
                try {
                    // Each recent entry gets its icon refreshed from its type name before the
                    // button is built.
                    MarkerInfo markerInfoFromRecent = MarkerInfo.createMarkerFromTypeName(recentMarker.typeName);
                    recentMarker.catIcon = markerInfoFromRecent.catIcon;
                    String catIcon = String.valueOf(recentMarker.catIcon);
                    // Entries whose icon string resolves to no drawable id (getIdentifier returns
                    // 0) get no button.
                    if (0 == getResources().getIdentifier(catIcon, "drawable", getPackageName()))
                        continue;
                    TextView btn = new TextView(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, App.dpToPx(8), 0);
                    btn.setLayoutParams(params);
                    btn.setCompoundDrawablesWithIntrinsicBounds(recentMarker.catIcon,0,0,0);
                    btn.setCompoundDrawablePadding(App.dpToPx(2));
                    btn.setText(recentMarker.typeString);
                    btn.setGravity(Gravity.CENTER);
                    // The tag carries the MarkerInfo, so the shared click handler knows which
                    // entry was tapped.
                    btn.setTag(recentMarker);
                    btn.setOnClickListener(v1 -> {
                        MarkerInfo selectedMarker = (MarkerInfo) v1.getTag();
                        markerCatInfo.setValue(selectedMarker.markerCat);
                        if (markerSubCatInfo != null) {
                            markerSubCatInfo.setValue(selectedMarker.typeString);
                            markerSubCatInfo.setTextLeftIcon(selectedMarker.catIcon,App.dpToPx(2));
                        }
                        markerInfo = selectedMarker;
                        markerCat = markerInfo.markerCat;
                    });
                    recentUsedMarkersContainer.addView(btn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            recentUsedMarkersLayout.setVisibility(View.VISIBLE);
        }

        if (markerInfo != null) {
            // The selection passes through MarkerConstant.updateMarker before it is shown.
            markerInfo = MarkerConstant.updateMarker(markerInfo);
            // Planning shows the marker type and icon in the single category row. Other modes show
            // the category name there and the type and icon in the icon row.
            if (isPlanningRoute) {
                markerCatInfo.setValue(markerInfo.typeString);
                markerCatInfo.setTextLeftIcon(markerInfo.catIcon,App.dpToPx(2));
            } else {
                markerCat = markerInfo.markerCat;
                markerCatInfo.setValue(markerInfo.markerCat);
            }
            if (markerSubCatInfo != null) {
                markerSubCatInfo.setValue(markerInfo.typeString);
                markerSubCatInfo.setTextLeftIcon(markerInfo.catIcon,App.dpToPx(2));
            }
        }

        // Editing hides the add button and the photo placeholders and stops the photo from being
        // tapped. Adding shows the add button, with the placeholder shown only when the caller
        // gave no image.
        if (isEdit) {
            layoutMarkerEdit.setVisibility(View.VISIBLE);
            layoutMarkerAdd.setVisibility(View.GONE);
            imgMarker.setEnabled(false);
            editMarkerLayout.setVisibility(View.GONE);
            editMarkerImgView.setVisibility(View.GONE);
        } else {
            layoutMarkerEdit.setVisibility(View.GONE);
            layoutMarkerAdd.setVisibility(View.VISIBLE);
            editMarkerLayout.setVisibility(uri != null ? View.GONE : View.VISIBLE);
            editMarkerImgView.setVisibility(uri != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * isEdit reports which button was pressed. For planning and tracking it decides whether the
     * shared point is updated or a new one is created at x/y.
     */
    private void doneEdit(boolean isEdit) {
        if (!validInput()) {
            return;
        }

        if (isPlanningRoute) {
            if (!isEdit) {
                App.interestPoint = new InterestPoint();
                App.interestPoint.latitude = x;
                App.interestPoint.longitude = y;
            }
            // Always true here after validInput; the check stays symmetric with the tracking
            // branch.
            if (markerInfo != null) {
                App.interestPoint.interestIconType = markerInfo.typeName;
                App.interestPoint.interestIconPath = markerInfo.serverIconPath;
            }
            App.interestPoint.interestrDesc = descriptionInput.getInput();
            // An image imported on this screen wins over the caller's uri. If neither is set, an
            // edited point keeps its earlier image.
            if (importImageManager.getOriUri() != null) {
                App.interestPoint.interestImageLocalUri = importImageManager.getOriUri().toString();
            } else if(uri != null) {
                App.interestPoint.interestImageLocalUri = uri.toString();
            }
            setResult(Activity.RESULT_OK, new Intent());

        } else if (isCurrentTracking) {
            if (!isEdit) {
                App.trackPoint = new TrackPoint();
                App.trackPoint.latitude = x;
                App.trackPoint.longitude = y;
            }
            // Tracking also records the selection as a recent marker, which feeds the quick-pick
            // row on later opens.
            if (markerInfo != null) {
                App.trackPoint.markerIconType = markerInfo.typeName;
                App.trackPoint.markerIconPath = markerInfo.serverIconPath;
                App.me.addRecentMarker(markerInfo);
            }
            App.trackPoint.markerDesc = descriptionInput.getInput();
            if (importImageManager.getOriUri() != null) {
                App.trackPoint.markerImageLocalUri = importImageManager.getOriUri().toString();
            } else if(uri != null) {
                App.trackPoint.markerImageLocalUri = uri.toString();
            }
            // The edited or new point is written back into the recording track before the screen
            // returns RESULT_OK.
            App.me.currentTrackingActivity.updateMarker(App.trackPoint);
            App.me.currentTrackingActivity.updateMeta();
            setResult(Activity.RESULT_OK, new Intent());

        } else {
            // Browsing edits the TrackPoint passed as the "marker" extra. markerInfo is non-null
            // here because validInput passed.
            TrackPoint trackPoint = (TrackPoint) getIntent().getSerializableExtra("marker");
            ArrayList<TrackPoint> markers = App.me.currentBrowsingTrackingActivity.getMarkers();
            trackPoint.markerIconType = markerInfo.typeName;
            trackPoint.markerIconPath = markerInfo.serverIconPath;
            trackPoint.markerDesc = descriptionInput.getInput();

            // The edited marker replaces the one at markerPos before the GPX is rebuilt from the
            // track points and this marker list.
            markers.set(markerPos, trackPoint);
            App.me.currentBrowsingTrackingActivity.updateMarker(trackPoint);
            String gpx = GPXManager.exportTraceWithTrackPoint(App.me.currentBrowsingTrackingActivity.trackPoints, markers);
            updateMarkerToServer(App.me.currentBrowsingTrackingActivity, gpx, trackPoint);

            // Photo screens are told of the change through sticky events, so they receive it even
            // if they register later. These events go out before the server answers.
            EventBus.getDefault().postSticky(new PhotoActivity.UpdateMarkerEvent(trackPoint));
            EventBus.getDefault().postSticky(new PhotoAllFragment.UpdateMarkerEvent(trackPoint));
            return;
        }

        // The browsing branch returns above and finishes once the upload succeeds.
        finish();
    }

    /**
     * Wires image import: each loaded image is shown in imgMarker and replaces the placeholder,
     * which comes back only if the callback gets a null uri.
     */
    void initImportImageManager() {
        importImageManager = new ImportImageManager(this,
                new ImportImageManager.ImportImageCallback() {
                    @Override
                    public void onImageLoaded(Uri oriUri) {
                        Common.e("oriUri1 "+oriUri);
                        Common.e("oriUri2 "+importImageManager.getOriUri());
                        LoadImageManager.loadImage(oriUri, imgMarker, false);
                        boolean hasUri = oriUri != null ;
                        editMarkerLayout.setVisibility(hasUri ? View.GONE : View.VISIBLE);
                        editMarkerImgView.setVisibility(hasUri ? View.VISIBLE : View.GONE);
                        Common.e("oriUri3 "+oriUri);
                        Common.e("oriUri4 "+importImageManager.getOriUri());
                    }

                    @Override
                    public void onImageError() {
                    }

                    @Override
                    public void onImageDelete() {
                    }
                });

        importImageManager.setActivity(this);

        // An image passed in by the caller is shown at once, before any import.
        if(uri != null) {
            LoadImageManager.loadImage(uri, imgMarker, false);
        }
    }

    /**
     * Removes the marker at markerPos from the browsed track, rebuilds the GPX without it and
     * uploads that.
     */
    private void deleteMarkerFromServer() {
        ArrayList<TrackPoint> markers = App.me.currentBrowsingTrackingActivity.getMarkers();
        TrackPoint remove = markers.remove(markerPos);
        deletedMarker = remove;
        // The removed object's index in trackPoints is saved before removeMarker runs, so a failed
        // upload can reinsert it at the same place.
        deletedMarkerAt = App.me.currentBrowsingTrackingActivity.trackPoints.indexOf(remove);
        App.me.currentBrowsingTrackingActivity.removeMarker(markerPos);
        String gpx = GPXManager.exportTraceWithTrackPoint(App.me.currentBrowsingTrackingActivity.trackPoints, markers);
        // A null trackPoint marks this upload as a delete, which onError uses to decide whether to
        // restore.
        updateMarkerToServer(App.me.currentBrowsingTrackingActivity, gpx, null);

        EventBus.getDefault().postSticky(new EventDetailActivity.EventMarkerUpdateEvent());
        EventBus.getDefault().postSticky(new PhotoAllFragment.DeleteMarkerEvent(remove));
    }

    /**
     * Re-sends the whole browsed activity with its new GPX as a track write, reusing the stored
     * serverKey as "aid" so the server updates that record.
     */
    private void updateMarkerToServer(TrackingActivity trackingActivity, String gpx, TrackPoint trackPoint) {
        HashMap<String, String> param = ServerLink.prepareParams(new HashMap<String, String>());
        param.put("t", "trackCreate");
        param.put("action", "w");
        param.put("mode", "o");
        param.put("lang", "1");
        param.put("type", "HIKING");
        param.put("start", trackingActivity.startTime);
        // End is start plus duration; a start of "1000" and a duration of 60 send "1060".
        param.put("end", (Long.parseLong(trackingActivity.startTime) + trackingActivity.duration)+"");
        // The planned route's server key is sent when present and non-empty; otherwise trail is
        // "0" and parentTrail is left out.
        if (trackingActivity.plannedRoute != null && trackingActivity.plannedRoute.serverKey != null && trackingActivity.plannedRoute.serverKey.length() != 0) {
            param.put("trail", trackingActivity.plannedRoute.serverKey);
        } else {
            param.put("trail", "0");
        }
        param.put("title", trackingActivity.title);
        param.put("description", trackingActivity.description);
        // Distance is scaled by 1000 and sent as a double string; 2.5 becomes "2500.0".
        param.put("mDistance", (trackingActivity.distance * 1000.0)+"");
        param.put("duration", trackingActivity.duration+"");
        param.put("calories", trackingActivity.calories+"");
        param.put("privacy", trackingActivity.privacy);
        if (trackingActivity.plannedRoute != null && trackingActivity.plannedRoute.serverKey != null && trackingActivity.plannedRoute.serverKey.length() > 0) {
            param.put("parentTrail", trackingActivity.plannedRoute.serverKey);
        }

        param.put("categoryId", "1");
        param.put("aid", App.me.currentBrowsingTrackingActivity.serverKey);

        param.put("recType", "Activity");
        // The GPX is URL-encoded with URLEncoder.encode before it joins the request parameters.
        param.put("gpx", URLEncoder.encode(gpx));

        ServerTaskManager sm = new ServerTaskManager();
        sm.startTask(ServerLink.SERVER_PREFIX, param, new HashMap<String, String>(), new ServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String message) {
                // On success the server's reply is parsed as a ServerResponse.
                ServerResponse serverResponse = (new Gson()).fromJson(message, new TypeToken<ServerResponse>() {}.getType());
                // A refusal carries no record, and is reported as a failure.
                if (!"SUCCESS".equalsIgnoreCase(serverResponse.status)) {
                    onError(message, "900", serverResponse.getMessage());
                    return;
                }
                // Gson reads untyped JSON numbers as Double, so aid is rounded back to a
                // whole-number string; 12345.0 becomes "12345".
                HashMap<String, Object> response = (new Gson()).fromJson(serverResponse.getResponse(), new TypeToken<HashMap>() {}.getType());
                Double aid_double = (Double) response.get("aid");
                double doubleValue = aid_double.doubleValue();
                trackingActivity.serverKey = Math.round(doubleValue)+"";
                trackingActivity.markers = trackingActivity.getMarkers().size()+"";

                // Flags the dashboard to refresh this record's row.
                DashboardFragment.updateSingleRecordRow = true;

                // The activity is marked as a server record, server activities are synced and the
                // local copy is saved without meta, before the screen closes.
                trackingActivity.status = TrackingActivity.STATUS_SERVER_RECORD;
                App.me.syncServerActivities();
                trackingActivity.prepareToSaveWithoutMeta();
                App.me.saveTrackingActivityWithoutMeta(trackingActivity, null);

                hideLoading();

                // Both edit and delete uploads return RESULT_OK with this same extra.
                Intent intent = new Intent();
                intent.putExtra("deleteMarker", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(String errorCode, String errorDescription, String errorDebugDescription) {
                hideLoading();
                // A failed delete puts the marker back, so that a retry removes the same one.
                if (trackPoint == null) trackingActivity.trackPoints.add(deletedMarkerAt, deletedMarker);
                showMsg("900".equals(errorDescription) ? errorDebugDescription : getString(R.string.TXT_APP_Connect_Fail));
            }
        }, 1);

    }


    /**
     * Results from the camera or gallery are passed to ImportImageManager, which then calls
     * onImageLoaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (importImageManager != null) {
            importImageManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drops the marker image and releases the import manager before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        imgMarker.setImageDrawable(null);
        if(importImageManager != null) {
            importImageManager.release();
        }
        super.onDestroy();
    }

    /**
     * Requires the category to have at least one interest point, since the first one is read
     * directly.
     */
    public MarkerInfo getFirstMarkerByCat(String category) {
        return MarkerConstant.getMarkerInfo(MarkerConstant.getInterestPointByCat(category).get(0));
    }

    /**
     * A null selection clears the category row and its icon. dismissAllowingStateLoss lets the
     * dialog close even after the activity's state was saved.
     */
    @Override
    public void onPlanCategorySelect(MarkerInfo markerInfo) {
        this.markerInfo = markerInfo;
        if (markerInfo != null) {
            markerCatInfo.setValue(markerInfo.typeString);
            markerCatInfo.setTextLeftIcon(markerInfo.catIcon, App.dpToPx(2));
        } else {
            markerCatInfo.setValue("");
            markerCatInfo.setTextLeftIcon(android.R.color.transparent, 0);
        }
        planCategoryDialog.dismissAllowingStateLoss();
    }

    /**
     * Cancelling closes the dialog and leaves the current selection unchanged.
     */
    @Override
    public void onCancelButtonClick() {
        planCategoryDialog.dismissAllowingStateLoss();
    }
}
