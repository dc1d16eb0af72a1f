/*
 * Lets the user report a new incident at a map point, or edit one passed in as JSON, by collecting
 * photo rows, a type, a title and a description, then saving the point and starting upload.
 * onCreate reads the intent extras. init builds the inputs and the image manager, which adds the
 * add-tile row and any photo passed in. bindInfo then fills the fields and server images from an
 * existing point. The adapter's event callback and the image manager callbacks share selectedPos
 * and isUpdateImage to decide which row a camera result or delete acts on. doneEdit validates,
 * merges the rows back into the point, and save stores it and finishes.
 */
package com.mivelin.activity.incident;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinRecyclerActivity;
import com.mivelin.app.App;
import com.mivelin.app.MarkerConstant;
import com.mivelin.listrow.CategoryIconAdapter;
import com.mivelin.listrow.IncidentImageRow;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.manager.ImportImageManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.UploadManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.MarkerInfo;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.util.Common;
import com.mivelin.widget.labels.InfoInputHorizontalView;
import com.mivelin.widget.labels.InfoInputVerticalView;
import com.mivelin.widget.labels.InfoLabelEditView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class IncidentMarkerInfoAddActivity  extends MiveLinRecyclerActivity {
    LinearLayout layoutMarkerContent;
    InfoInputHorizontalView timeInput;
    InfoInputVerticalView titleInput;
    InfoInputVerticalView descriptionInput;
    InfoLabelEditView incidentSubCatInfo;
    TextView textMarkerAdd;
    TextView textMarkerDelete;
    View layoutMarkerInfo;
    LinearLayout layoutMarkerCatContent;
    MarkerInfo markerInfo;
    /**
     * Holds a fallback label until init replaces it with the first incident category, if that list
     * is not empty.
     */
    String markerCat = App.appContext.getString(R.string.TXT_INCIDENT_Incident);

    @Override
    public void onInitRowType(ArrayList<String> rowTypes) {
        // Registers IncidentImageRow as the single row type this list uses.
        rowTypes.add("IncidentImageRow");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        App.me.updateAppLanguage();
        // Set before super.onCreate, which receives the layout.
        isVertical = false;
        super.onCreate(savedInstanceState, R.layout.activity_add_incident);
        // The swipe layout is turned off because this screen loads nothing into the list itself.
        swipeLayoutView.setEnabled(false);

        // The field is static and outlives earlier instances, so it is cleared here. Otherwise a
        // point left by a previous screen would put this one in edit mode when no "point" extra is
        // given.
        incidentPoint = null;
        // Both default to 0 when the extras are missing. doneEdit copies them to latitude and
        // longitude only for a new report.
        x = getIntent().getDoubleExtra("x", 0);
        y = getIntent().getDoubleExtra("y", 0);
        String uriString = getIntent().getStringExtra("uri");
        if (uriString != null) {
            uri = Uri.parse(uriString);
        }
        String incidentPointString = getIntent().getStringExtra("point");
        if (incidentPointString != null) {
            // A parse failure leaves incidentPoint null, so the screen falls back to add mode.
            try {
                Gson gson = new Gson();
                incidentPoint = gson.fromJson(incidentPointString, new TypeToken<IncidentPoint>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Order matters: init finds the views and creates the add-tile row, and bindInfo depends
        // on both when it shows the edit layout and appends server images after that tile.
        init();
        initMarkerInfo();
        bindInfo();
        listAdapter.event = (type,row,data) -> {
            String action = (String) data.get("action");
            // The tapped row's position is kept in selectedPos so that the later camera result or
            // onImageDelete acts on this same row.
            int pos = (int) data.get("pos");
            if (action.equalsIgnoreCase("edit")) {
                selectedPos = pos;
                AlertDialog.Builder builder = new AlertDialog.Builder(me());
                // Position 1 is the cover slot.
                if(pos==1){
                    builder.setTitle(App.appContext.getString(R.string.TXT_INCIDENT_Edit_Cover));
                }else {
                    builder.setTitle(App.appContext.getString(R.string.TXT_INCIDENT_Edit_Image));
                }
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(me(), android.R.layout.select_dialog_singlechoice);
                adapter.add(App.appContext.getString(R.string.TXT_IMPORT_Camera));
                // The option indexes depend on pos. Cover row: 0 Camera, 1 Delete. Any other row:
                // 0 Camera, 1 Set as cover, 2 Delete.
                if(pos!=1){
                    adapter.add(App.appContext.getString(R.string.TXT_INCIDENT_Cover_Image));
                }
                adapter.add(App.appContext.getString(R.string.TXT_APP_Delete));
                builder.setAdapter(adapter, (dialog, which) -> {
                    if(which==0){
                        // With isUpdateImage true, onImageLoaded replaces the uri of the row at
                        // selectedPos instead of appending a new row.
                        isUpdateImage = true;
                        dialog.dismiss();
                        importImageManager.importFromCam();
                    }
                    if(which==1){
                        //set as cover
                        if(pos!=1){
                            if(row instanceof IncidentImageRow){
                                // Clears the cover flag on every image row, then moves the chosen
                                // row into slot 1. Example: [add, A(cover), B, C], choosing C
                                // gives [add, C(cover), A, B].
                                for(BaseRecyclerRow _row: rows){
                                    if(_row instanceof IncidentImageRow){
                                        ((IncidentImageRow) _row).setCover(false);
                                    }
                                }
                                ((IncidentImageRow) row).setCover(true);
                                rows.remove(rows.indexOf(row));
                                rows.add(1,row);
                                listAdapter.notifyDataSetChanged();
                            }
                            dialog.dismiss();
                        }else  {
                            //delete
                            dialog.dismiss();
                            // Here pos is 1, so option 1 means Delete. When another image follows,
                            // row 2 is flagged as cover first. After onImageDelete removes row 1,
                            // that image shifts into slot 1.
                            if(rows.size()>2){
                                ((IncidentImageRow)rows.get(2)).setCover(true);
                            }
                            importImageManager.importImageCallback.onImageDelete();
                        }
                    }
                    if(which ==2){
                        dialog.dismiss();
                        // Index 2 exists only in the three-option list, so this deletes a
                        // non-cover row.
                        if(pos==1 && rows.size()>2){
                            ((IncidentImageRow)rows.get(2)).setCover(true);
                        }
                        importImageManager.importImageCallback.onImageDelete();
                    }
                });
                builder.setNegativeButton(R.string.TXT_APP_Cancel, (dialog, which) -> dialog.dismiss());
                builder.show();
            }
            // Opens the camera to append a new photo rather than replace one.
            if (action.equalsIgnoreCase("add")) {
                isUpdateImage = false;
                importImageManager.importFromCam();
            }
        };
    }

    TextView textMarkerDone;
    View layoutMarkerEdit;
    View layoutMarkerAdd;

    int selectedPos = 0;
    /**
     * Static so getIncidentPoint can return the point being edited or the one just saved without
     * an activity instance.
     */
    static IncidentPoint incidentPoint;
    public static IncidentPoint getIncidentPoint(){
        return incidentPoint;
    }

    /**
     * Chooses between replacing and appending in onImageLoaded. Only the edit and add actions set
     * it.
     */
    boolean isUpdateImage = false;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first so camera results reach the image manager, which then calls
        // onImageLoaded.
        if(importImageManager!=null)importImageManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    void init() {
        textMarkerDone = findViewById(R.id.textMarkerDone);
        textMarkerDone.setOnClickListener(v -> {
            // Done belongs to the edit layout, so the rows and inputs are written into the
            // existing point.
            doneEdit(true);
        });
        textMarkerDelete = findViewById(R.id.textMarkerDelete);
        textMarkerDelete.setOnClickListener(v -> {
            // Only reports back with isDelete set; the caller is left to remove the point.
            Intent intent = new Intent();
            intent.putExtra("isDelete",true);
            setResult(RESULT_OK,intent);
            finish();
        });
        textMarkerAdd = findViewById(R.id.textMarkerAdd);
        layoutMarkerEdit = findViewById(R.id.layoutMarkerEdit);
        layoutMarkerAdd = findViewById(R.id.layoutMarkerAdd);
        layoutMarkerAdd.setOnClickListener(v -> {
        // The add layout's button makes doneEdit build a new point at x, y.
        doneEdit(false);
        });

        String title = getString(R.string.TXT_INCIDENT_Report_Incident);
        if(incidentPoint!=null){
            title = getString(R.string.TXT_INCIDENT_Report_Incident);
        }
        TopNavManager mgr = new TopNavManager(this, findViewById(R.id.layoutNavTop), title, R.drawable.as_ic_button_cancel, 0, new TopNavManager.OnTopNavManagerCallBack() {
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
        // The cancel icon behaves like the back key, leaving without a result.
        mgr.addLeftItem(findViewById(R.id.layoutNavContent), R.drawable.as_ic_button_cancel, "", v -> onBackPressed());
        layoutMarkerContent = findViewById(R.id.layoutMarkerContent);

        timeInput = new InfoInputHorizontalView(layoutMarkerContent, getString(R.string.TXT_INCIDENT_Date),"");
        // Not focusable, so the date cannot be typed. It shows today's date as a four-digit year,
        // month and day joined by slashes.
        timeInput.getInputView().setFocusable(false);
        timeInput.getInputView().setFocusable(false);
        try {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

            Calendar cal = Calendar.getInstance();

            Date date = new Date(cal.getTimeInMillis());
            timeInput.getInputView().setText(formatter.format(date));
        } catch (Exception e) {
            timeInput.getInputView().setText(getString(R.string.TXT_APP_NA));
        }

        incidentSubCatInfo = new InfoLabelEditView(layoutMarkerContent, getString(R.string.TXT_APP_Type));
        // Tapping the type row opens the picker, which sets markerInfo.
        incidentSubCatInfo.getRootView().setOnClickListener(v -> {
            showMarkerIcon();
        });

        titleInput = new InfoInputVerticalView(layoutMarkerContent, getString(R.string.TXT_MARKER_Title), getString(R.string.TXT_MARKER_Title));
        titleInput.setMargin(App.dpToPx(16));

        descriptionInput = new InfoInputVerticalView(layoutMarkerContent, getString(R.string.TXT_MARKER_Description), getString(R.string.TXT_TRACK_Description_Hint));
        descriptionInput.setMargin(App.dpToPx(16));
        descriptionInput.setPadEnabled(false);

        // Must run before bindInfo, because it adds the add-tile row at index 0 that server images
        // are appended after.
        initImportImageManager();


        ArrayList<String> catList = MarkerConstant.getIncidentCatList();
        if (catList.size() > 0) {
            markerCat = catList.get(0);
        }


    }


    void addFirstImage() {
        // Built without a uri, so it acts as the add tile and is skipped by doneEdit's uri check.
        IncidentImageRow imageRow = new IncidentImageRow(incidentPoint,null,false);
        imageRow.setEdit(true);
        rows.add(imageRow);
        listAdapter.notifyDataSetChanged();
    }

    void addImageGrid(String uriPath) {
        IncidentImageRow imageRow = new IncidentImageRow(incidentPoint,uriPath,false);
        imageRow.setEdit(true);
        // A size of 1 or less means only the add tile exists, so this first real photo becomes the
        // cover. Example: [add] then an image gives [add, img(cover)].
        if(rows.size()<=1)imageRow.setCover(true);
        rows.add(imageRow);

        listAdapter.notifyDataSetChanged();
    }



    void initMarkerInfo() {
        layoutMarkerInfo = findViewById(R.id.layoutMarkerInfo);
        layoutMarkerCatContent = findViewById(R.id.layoutMarkerCatContent);

    }

    @Override
    public void onLoadSuccess(Map data, Map info) {

    }



    void showMarkerIcon() {
        AlertDialog.Builder builder = new AlertDialog.Builder(me());
        // A null category asks for incident points of every category, and each one is turned into
        // a MarkerInfo for the list.
        ArrayList<IncidentPoint> markers = MarkerConstant.getIncidentPointByCat(null);
        ArrayList<MarkerInfo> markerTypes = new ArrayList<MarkerInfo>();

        for (IncidentPoint point : markers) {
            markerTypes.add(MarkerConstant.getMarkerInfo(point));
        }

        builder.setNegativeButton(R.string.TXT_APP_Cancel, (dialog, which) -> dialog.dismiss());
        builder.setTitle(getString(R.string.TXT_APP_Type));
        // A message from the adapter sets markerInfo and the label text but not the icon, and it
        // leaves the dialog open.
        CategoryIconAdapter catListAdapter = new CategoryIconAdapter(me(), markerTypes, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                MarkerInfo markerTypeInfo = (MarkerInfo) msg.obj;
                markerInfo = markerTypeInfo;
                incidentSubCatInfo.setValue(markerInfo.typeString);
            }


        });
        // A row click sets the type, label and icon from the same list the adapter shows, then
        // closes the dialog.
        builder.setAdapter(catListAdapter, (dialog, which) -> {
            markerInfo = markerTypes.get(which);
            incidentSubCatInfo.setValue(markerInfo.typeString);
            incidentSubCatInfo.setTextLeftIcon(markerInfo.catIcon, App.dpToPx(2));
            dialog.dismiss();
        });
        builder.show();
    }


    boolean validInput(){
        // Row 0 is the add tile, so a size of 1 or less means no photo has been added.
        if(rows.size()<=1){
            Toast.makeText(App.me,getString(R.string.TXT_INCIDENT_Please_Add_Photo), Toast.LENGTH_SHORT).show();
            return false;
        }
        // A pick in showMarkerIcon or the existing type loaded by bindInfo sets this field.
        if(markerInfo == null){
            Toast.makeText(App.me,getString(R.string.TXT_INCIDENT_Please_Select_Marker_Type), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    void bindInfo() {
        if (incidentPoint != null) {
            descriptionInput.getInputView().setText(incidentPoint.incidentrDesc);
            titleInput.getInputView().setText(incidentPoint.incidentTitle);
            int amount = 0;
            if(incidentPoint.incidentUpdateLocalList!=null){
                amount =  incidentPoint.incidentUpdateLocalList.size();
            }

            if(incidentPoint.incidentImageServerUrlList!=null){
                // indexOf returns the first match, so duplicate URLs resolve to the same position
                // and the same displayed image.
                for(String imageUrl: incidentPoint.incidentImageServerUrlList){
                    int i = incidentPoint.incidentImageServerUrlList.indexOf(imageUrl);
                    String url = incidentPoint.getImageByPos(i);
                    addImageGrid(url);
                }
            }

            // Sets the markerInfo field and fills the label.
            markerInfo = MarkerConstant.getMarkerInfo(incidentPoint);
            if(markerInfo!=null){
                incidentSubCatInfo.setValue(markerInfo.typeString);
                incidentSubCatInfo.setTextLeftIcon(markerInfo.catIcon, App.dpToPx(2));
            }

            // Edit mode shows Done and Delete; add mode shows only the add button.
            layoutMarkerEdit.setVisibility(View.VISIBLE);
            layoutMarkerAdd.setVisibility(View.GONE);

        } else {
            layoutMarkerEdit.setVisibility(View.GONE);
            layoutMarkerAdd.setVisibility(View.VISIBLE);
        }
    }
    double x = 0;
    double y = 0;
    Uri uri;
    ImportImageManager importImageManager;

    /**
     * isEdit true writes into the existing incidentPoint; false replaces it with a new point at x,
     * y. Returns early, with a toast, when validation fails.
     */
    void doneEdit(boolean isEdit) {
        if(!validInput()){
            return;
        }

        if (!isEdit) {
            incidentPoint = new IncidentPoint();
            incidentPoint.latitude = x;
            incidentPoint.longitude = y;
        }
        if (markerInfo != null) {
            // typeName is stored, while the label shows typeString.
            incidentPoint.incidentIconType = markerInfo.typeName;
        }

        // Both lists are created when missing so the loop below can append to and index them.
        if(incidentPoint.incidentImageLocalUriList==null){
            incidentPoint.incidentImageLocalUriList = new ArrayList<String>();
        }
        if(incidentPoint.incidentImageServerUrlList==null){
            incidentPoint.incidentImageServerUrlList = new ArrayList<String>();
        }
        // Rows showing a server image keep it, in row order; the other rows are new photos.
        ArrayList<String> keptServerUrls = new ArrayList<String>();
        // The index found in this list is used to read incidentImageServerUrlList at the same
        // position, so the two are read as parallel. Example: shown [s0, s1, s2] with rows holding
        // s2 then s0 gives kept [entry 2, entry 0], and s1 is dropped.
        ArrayList<String> shownServerUrls = incidentPoint.getIncidentImageServerUrlList();
        for(BaseRecyclerRow row: rows){
            if(row instanceof IncidentImageRow && ((IncidentImageRow) row).getUri()!=null){
                String rowUri = ((IncidentImageRow) row).getUri();
                int serverPos = shownServerUrls.indexOf(rowUri);
                // A row whose uri matches no server image is appended to the local list, and
                // entries already in that list stay.
                if (serverPos >= 0) keptServerUrls.add(incidentPoint.incidentImageServerUrlList.get(serverPos));
                else incidentPoint.incidentImageLocalUriList.add(rowUri);
            }
        }
        // Replacing the list drops server images whose rows were deleted and follows the current
        // row order.
        incidentPoint.incidentImageServerUrlList = keptServerUrls;

        incidentPoint.incidentTitle = titleInput.getInput();
        incidentPoint.incidentrDesc = descriptionInput.getInput();
        save();
    }

    public void save(){
        // Marks the point as received with the current user as delegate before preparing it for
        // upload.
        incidentPoint.trackStatus = "RECEIVED";
        incidentPoint.delegateName = UserManager.getUser().getName();
        incidentPoint.delegateAvator = UserManager.getUser().avator;
        incidentPoint.prepareToSave();
        incidentPoint.setUploadReady();

        // Saves the point before UploadManager.fire, so the upload run can find it.
        App.me.saveIncidentPointInline(incidentPoint);

        UploadManager.fire();
        // RESULT_OK without isDelete tells the caller that a save happened rather than a delete.
        setResult(RESULT_OK);
        finish();
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    void initImportImageManager() {
        importImageManager = new ImportImageManager(this, new ImportImageManager.ImportImageCallback() {
            @Override
            public void onImageLoaded(Uri u) {
                // An append goes through addImageGrid, which makes the photo the cover when it is
                // the first one.
                if(!isUpdateImage)addImageGrid(u.toString());
                else{
                    IncidentImageRow row = (IncidentImageRow) rows.get(selectedPos);
                    row.setUri(u.toString());
                    listAdapter.notifyDataSetChanged();
                }
                Common.e("onImageLoaded " + u);
            }

            @Override
            public void onImageError() {

            }

            @Override
            public void onImageDelete() {
                // Removes the row chosen in the edit dialog. Any cover promotion happens in that
                // dialog before this call.
                rows.remove(selectedPos);
                listAdapter.notifyDataSetChanged();
            }

        });
        importImageManager.setActivity(this);

        // The add tile is added first so it sits at index 0, ahead of every photo row.
        addFirstImage();

        if(uri!=null){
            // A photo passed in through the "uri" extra is added right after the tile, so it
            // becomes the cover.
            addImageGrid(uri.toString());
        }

    }

}
