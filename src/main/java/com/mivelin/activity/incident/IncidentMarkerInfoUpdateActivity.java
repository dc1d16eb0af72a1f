/*
 * Lets the user add a text update and photos to an existing incident point passed in as JSON, then
 * stores the point for upload. onCreate reads x, y, an optional image uri and the static
 * incidentPoint from the intent, and init builds the top bar, the update text field and the
 * ImportImageManager, which seeds the list with a placeholder row and any image from the intent.
 * Row taps arrive through listAdapter.event: "add" and the dialog's camera option call
 * importFromCam, whose result comes back through onActivityResult to onImageLoaded, while
 * set-cover and delete edit the rows in place. The done button runs doneEdit, which validates,
 * copies new image URIs and the text into incidentPoint and calls save, which hands the point to
 * App and UploadManager and closes the screen.
 */
package com.mivelin.activity.incident;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinRecyclerActivity;
import com.mivelin.app.App;
import com.mivelin.app.MarkerConstant;
import com.mivelin.listrow.IncidentImageRow;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.manager.ImportImageManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.UploadManager;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.util.Common;
import com.mivelin.widget.labels.InfoInputVerticalView;

import java.util.ArrayList;
import java.util.Map;

public class IncidentMarkerInfoUpdateActivity extends MiveLinRecyclerActivity {

    LinearLayout layoutMarkerContent;
    LinearLayout layoutMarkerCatContent;
    InfoInputVerticalView updateInput;
    View layoutMarkerInfo;
    View layoutMarkerAdd;

    double x, y;
    Uri uri;

    String markerCat = App.appContext.getString(R.string.TXT_INCIDENT_Incident);

    /**
     * Static so getIncidentPoint can expose it without an instance; reset to null at the start of
     * every onCreate, and left null when the "point" extra is missing or fails to parse, since a
     * parse failure is only logged.
     */
    static IncidentPoint incidentPoint;

    ImportImageManager importImageManager;
    /**
     * Adapter position of the row last opened with "edit"; onImageDelete uses it to choose the row
     * to remove.
     */
    int selectedPos = 0;
    boolean isUpdateImage = false;
    ImageView selectedImageView;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        isVertical = false;
        super.onCreate(savedInstanceState, R.layout.activity_update_incident);
        swipeLayoutView.setEnabled(false);

        incidentPoint = null;

        this.x = this.getIntent().getDoubleExtra("x", 0);
        this.y = this.getIntent().getDoubleExtra("y", 0);
        String incidentPointPram = this.getIntent().getStringExtra("uri");
        if (incidentPointPram != null) {
            this.uri = Uri.parse(incidentPointPram);
        }

        String ip = this.getIntent().getStringExtra("point");
        if (ip != null) {
            Gson g = new Gson();
            try {
                incidentPoint = g.fromJson(ip, new TypeToken<IncidentPoint>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // init must run before the event handler is set: it creates importImageManager and adds
        // the placeholder row at index 0 plus any image from the "uri" extra, so the first real
        // image sits at position 1.
        init();
        initMarkerInfo();
        bindInfo();

        listAdapter.event = (view, row, map) -> {

            String action = (String) map.get("action");
            int pos = (int) map.get("pos");
            if (action.equalsIgnoreCase("edit")) {
                selectedPos = pos;
                final AlertDialog.Builder builder = new AlertDialog.Builder(me());

                // Position 1 is the cover image, because index 0 is always the placeholder added
                // by addFirstImage.
                if(pos == 1)
                    builder.setTitle(App.appContext.getString(R.string.TXT_INCIDENT_Edit_Cover));
                else
                    builder.setTitle(App.appContext.getString(R.string.TXT_INCIDENT_Edit_Image));


                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(me(), android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add(App.appContext.getString(R.string.TXT_IMPORT_Camera));
                // The cover row gets no set-cover option, so its menu is camera then delete, and
                // the which values below mean different things: which 1 is set-cover for other
                // rows but delete for the cover.
                if(pos != 1) {
                    arrayAdapter.add(App.appContext.getString(R.string.TXT_INCIDENT_Cover_Image));
                }
                arrayAdapter.add(App.appContext.getString(R.string.TXT_APP_Delete));

                builder.setAdapter(arrayAdapter, (dialog, which) -> {
                    if (which == 0) {
                        isUpdateImage = true;
                        dialog.dismiss();
                        importImageManager.importFromCam();
                    }

                    if (which == 1) {
                        if(pos != 1) {
                            if (row instanceof IncidentImageRow) {
                                // Clears the flag on every image row first so only one row is the
                                // cover.
                                for(BaseRecyclerRow cRow : rows){
                                    if(cRow instanceof IncidentImageRow)
                                        ((IncidentImageRow) cRow).setCover(false);
                                }

                                ((IncidentImageRow)row).setCover(true);

                                // Moves the new cover to index 1, right after the placeholder;
                                // e.g. choosing the row at index 3 of [placeholder, A, B, C] gives
                                // [placeholder, C, A, B].
                                int setCoverPos = rows.indexOf(row);
                                rows.remove(setCoverPos);
                                rows.add(1, row);
                                listAdapter.notifyDataSetChanged();
                            }
                            dialog.dismiss();
                        }
                        else {
                            dialog.dismiss();
                            // Marks the row at index 2 as the new cover before onImageDelete
                            // removes a row.
                            if(rows.size() > 2) ((IncidentImageRow)rows.get(2)).setCover(true);
                            importImageManager.importImageCallback.onImageDelete();
                        }
                    }

                    if (which == 2) {
                        dialog.dismiss();
                        if(pos == 1 && rows.size() > 2) ((IncidentImageRow)rows.get(2)).setCover(true);
                        importImageManager.importImageCallback.onImageDelete();
                    }
                });
                builder.setNegativeButton(R.string.TXT_APP_Cancel, (dialog, which) -> dialog.dismiss());
                builder.show();
            }

            // Adding an image clears isUpdateImage, while the dialog's camera option sets it.
            if (action.equalsIgnoreCase("add")) {
                isUpdateImage = false;
                importImageManager.importFromCam();
            }
        };

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        // Camera results go to importImageManager first, which reports them through the callbacks
        // set in initImportImageManager.
        if(importImageManager != null) {
            importImageManager.onActivityResult(requestCode, resultCode, returnedIntent);
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onInitRowType(final ArrayList<String> array) {
        // Registers the only row type this list shows.
        array.add("IncidentImageRow");
    }

    @Override
    public void onLoadSuccess(Map params, Map extra) {

    }

    /**
     * Returns the point of the most recently created instance of this screen, or null.
     */
    public static IncidentPoint getIncidentPoint(){
        return incidentPoint;
    }

    void init() {

        layoutMarkerAdd = findViewById(R.id.layoutMarkerAdd);
        layoutMarkerAdd.setOnClickListener((v) -> {
            doneEdit(true);
        });

        String buttonTitle = getString(R.string.TXT_INCIDENT_Update_Incident);

        LinearLayout navLayout = (LinearLayout) findViewById(R.id.layoutNavTop);
        RelativeLayout navLayout2 = (RelativeLayout) findViewById(R.id.layoutNavContent);

        TopNavManager navManager = new TopNavManager(this, navLayout, buttonTitle, R.drawable.as_ic_button_cancel, 0,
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
        // Cancel leaves through onBackPressed without saving, since only doneEdit calls save.
        navManager.addLeftItem(navLayout2, R.drawable.as_ic_button_cancel, "", v -> {
            onBackPressed();
        });

        layoutMarkerContent = (LinearLayout) findViewById(R.id.layoutMarkerContent);
        updateInput = new InfoInputVerticalView(layoutMarkerContent, getString(R.string.TXT_INCIDENT_Update), getString(R.string.TXT_INCIDENT_Update_Hints));
        updateInput.setMargin(App.dpToPx(16));
        updateInput.setPadEnabled(false);


        initImportImageManager();
        // markerCat keeps the string-resource default when the category list is empty.
        ArrayList<String> incidentCatList = MarkerConstant.getIncidentCatList();
        if (incidentCatList.size() > 0)
            markerCat = incidentCatList.get(0);

    }

    void addFirstImage(){

        // Placeholder row with a null uri; doneEdit skips it because only rows with a uri are
        // saved.
        IncidentImageRow row = new IncidentImageRow(incidentPoint, null, false);
        row.setEdit(true);
        rows.add(row);
        listAdapter.notifyDataSetChanged();
    }

    void addImageGrid(final String uri) {

        IncidentImageRow row = new IncidentImageRow(incidentPoint, uri, false);
        row.setEdit(true);
        // Only the first image added after the placeholder becomes the cover: with rows
        // [placeholder] the size is 1, so the new row at index 1 is the cover.
        if(rows.size() <= 1) row.setCover(true);
        rows.add(row);
        listAdapter.notifyDataSetChanged();
    }

    void initMarkerInfo() {

        layoutMarkerInfo = findViewById(R.id.layoutMarkerInfo);

        layoutMarkerCatContent = (LinearLayout) findViewById(R.id.layoutMarkerCatContent);

    }

    boolean validInput() {
        // An empty update text blocks saving and shows a toast.
        if (updateInput.getInput().length() == 0) {
            Toast.makeText(App.me, getString(R.string.TXT_INCIDENT_Please_Input_Update), Toast.LENGTH_SHORT).show();
            return false;
        }


        return true;
    }

    void bindInfo(){

        if(incidentPoint != null){
            int imgCount = 1;
            if(incidentPoint.incidentUpdateLocalList != null)
                imgCount = imgCount + incidentPoint.incidentUpdateLocalList.size();

            ArrayList<String> image = incidentPoint.incidentImageServerUrlList;
            if(image != null) imgCount = imgCount + image.size();


        }
    }

    /**
     * Expects incidentPoint to have been parsed from the "point" extra; new URIs are appended
     * after any entries already in the local list.
     */
    void doneEdit(final boolean closeAfter) {
        if (!validInput()) return;

        if (incidentPoint.incidentImageLocalUriList == null)
            incidentPoint.incidentImageLocalUriList = new ArrayList<>();

        if (incidentPoint.incidentImageServerUrlList == null)
            incidentPoint.incidentImageServerUrlList = new ArrayList<>();

        for (BaseRecyclerRow row : rows) {
            if (row instanceof IncidentImageRow) {
                IncidentImageRow ir = (IncidentImageRow) row;
                // Each row here is created with setEdit(true), so this keeps every image row
                // except the placeholder, whose uri is null.
                if (ir.getUri() != null && ir.getEdit()) {
                    incidentPoint.incidentImageLocalUriList.add(ir.getUri());
                }
            }

        }

        incidentPoint.update = updateInput.getInput();

        save();
    }


    void initImportImageManager() {
        importImageManager = new ImportImageManager(this, new ImportImageManager.ImportImageCallback() {
            @Override
            public void onImageLoaded(final Uri uri) {
                addImageGrid(uri.toString());
                Common.e("onImageLoaded " + uri);

            }

            @Override
            public void onImageError() {
            }

            @Override
            public void onImageDelete() {

                // Maps the selected adapter position to a row index using the server image count;
                // e.g. selectedPos 3 with one server URL gives index 3, and an index past the end
                // removes nothing but still refreshes the list.
                int imageDelPos = selectedPos + incidentPoint.getIncidentImageServerUrlList().size() - 1;

                if(imageDelPos < rows.size())
                    rows.remove(selectedPos + incidentPoint.getIncidentImageServerUrlList().size() - 1);
                listAdapter.notifyDataSetChanged();
            }
        });

        importImageManager.setActivity(this);
        // The placeholder goes in before the intent image so that image lands at index 1 and
        // becomes the cover.
        addFirstImage();

        if (uri != null) {
            addImageGrid(uri.toString());
        }
    }

    public void save() {

        // Server URLs are dropped first, so prepareToSave and the stored point see an empty server
        // URL list.
        incidentPoint.incidentImageServerUrlList.clear();
        incidentPoint.prepareToSave();
        incidentPoint.setUploadReady();

        App.me.saveIncidentPointInline(incidentPoint);
        // Starts uploading only after the point is stored, then closes the screen.
        UploadManager.fire();
        finish();
    }

}
