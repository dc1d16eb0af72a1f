/*
 * Builds a share screen for one tracking activity: a four-column grid whose row 0 is a header
 * preview, followed either by selectable photo tiles ("Marker" mode) or one record-info row
 * ("Record" mode). The activity comes either serialized in the intent or fetched from the server
 * by id, and its GPX track is then fetched and merged into it before bindData fills the rows.
 * Adapter events switch the mode, edit the title or pick a photo, and each one rebuilds all rows
 * through bindData. Sharing draws the chosen header sub-view into a square bitmap, writes it to
 * the app's external pictures directory and passes it to the system chooser as a FileProvider URI.
 */
package com.mivelin.activity.tracking;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.PhotoRow;
import com.mivelin.listrow.ShareHeaderRow;
import com.mivelin.listrow.ShareRecordInfoRow;
import com.mivelin.listrow.base.BaseRecyclerAdapter;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.manager.DialogManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.server.ServerRecord;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.util.Common;
import com.mivelin.util.gpx.GpxActivityParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TrackingShareActivity extends MiveLinActivity {
    /**
     * Null until loaded when only an id was passed; bindData and sharing dereference it, so they
     * may run only once it is set.
     */
    private TrackingActivity target;
    private String targetId;
    /**
     * Either "Marker" or "Record", compared with equals to choose the header content, the captured
     * view and the rows under the header.
     */
    private String mode = "Marker" ;

    /**
     * shareImageUrl is the full image shown in the header in Marker mode, taken from a tile's
     * orgUrl.
     */
    private String shareImageUrl ;
    private String shareTitle ;
    /**
     * Holds the picked tile's thumbnail URL, compared with each tile's thumbnail to mark it
     * selected; starting as "" keeps those equals calls from failing before the first bind.
     */
    private String selctedImageUrl = "" ;

    private RecyclerView recyclerView ;
    private BaseRecyclerAdapter listAdapter ;
    private ArrayList<BaseRecyclerRow> rows = new ArrayList<>() ;

    /**
     * Pixel size passed to getStaticPhotoSquare for the cover image in the header and first tile.
     */
    private final int IMAGE_SIZE = 300 ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_share);

        targetId = getIntent().getStringExtra("aid") ;
        target = (TrackingActivity) getIntent().getSerializableExtra ("target") ;

        if( target != null) {
            App.me.currentBrowsingTrackingActivity = (TrackingActivity)target.clone() ;
        }
        // Three start paths: with no target, fetch it by id, which later sets up views and loads
        // the GPX; with a server key, load the GPX, which binds; with a local target, bind at once
        // only if it has track points, otherwise the list stays empty.
        if( target == null) {
            loadActivity(targetId);
        } else {
            setupViews() ;
            if(!TextUtils.isEmpty(target.serverKey)) {
                loadActivity() ;
            }else {
                if( target.trackPoints != null) {
                    bindData();
                }

            }
        }
    }

    /**
     * Must run before bindData, which calls notifyDataSetChanged on the adapter created here.
     */
    void setupViews() {
        setupTopNav() ;
        setupRecyclerView() ;
    }

    private void setupTopNav() {
        TopNavManager topNavManager = new TopNavManager(me(), findViewById(R.id.layoutNavTop));
        topNavManager.addCenterItem(findViewById(R.id.layoutNavContent), 0, App.appContext.getString(R.string.TXT_BROWSE_Share), null);
        topNavManager.addLeftItem(findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", view -> onBackPressed());
        topNavManager.addRightItem(findViewById(R.id.layoutNavContent), R.drawable.as_btn_share, "", view -> {
            // Rows are empty until bindData has run, so there is no header to capture.
            if (rows.isEmpty()) return;
            // The header is re-bound without hints and the list scrolled to the top before the
            // capture, and the one-second delay gives the rebind and scroll time to finish so the
            // header holder is laid out.
            hideHeaderHints();
            recyclerView.scrollToPosition(0);
            showLoading();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                hideLoading();
                // Takes the holder at adapter position 0 as the header, since bindData always puts
                // ShareHeaderRow at position 0.
                ShareHeaderRow.ViewHolder headerViewHolder = (ShareHeaderRow.ViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                // A null holder means position 0 is not laid out; the share is then dropped.
                if (headerViewHolder == null) return;
                View shareView = mode.equals("Marker") ?  headerViewHolder.layoutShareMarker : headerViewHolder.layoutShareRecordInfo;
                File file = storeImage(getShareImage(shareView));
                if(file!=null){
                    shareImageUri(file);
                }
            }, 1000);
        });
    }

    private void setupRecyclerView () {
        recyclerView = findViewById(R.id.recyclerView);
        ArrayList<String> items = new ArrayList<>();

        items .add ("ShareHeaderRow") ;
        items .add ("PhotoRow") ;
        items .add ("ShareRecordInfoRow") ;

        listAdapter = new BaseRecyclerAdapter(rows, items);

        // Photo tiles take 1 of 4 spans, so four fit per grid row; header and info rows take the
        // full width.
        GridLayoutManager lm = new GridLayoutManager(this, 4);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(rows.get(position) instanceof PhotoRow)
                    return 1;

                return 4;
            }
        });
        recyclerView.setLayoutManager(lm);

        // Each action only changes state and then calls bindData, which rebuilds every row from
        // scratch.
        listAdapter.event = (view, item, data) -> {
            if(data != null) {
                String action = data.getString("action");
                if (TextUtils.isEmpty(action))
                    return;
                switch (action) {
                    case "ToMarker": {
                        mode = "Marker" ;
                        bindData();
                        break;
                    }
                    case "ToRecord": {
                        mode = "Record" ;
                        bindData();
                        break;
                    }
                    case "showShareTextDialog": {
                        showInputDialog();
                        break;
                    }
                    case "photoSelected": {
                        // The full image feeds the header preview, while the thumbnail URL is kept
                        // to mark the selected tile.
                        shareImageUrl = data.getString("orgUrl") ;
                        selctedImageUrl = data.getString("url") ;
                        bindData() ;
                        break ;
                    }
                }
            }
        };

        recyclerView.setAdapter(listAdapter);
    }

    /**
     * Requires rows to be non-empty with a ShareHeaderRow at index 0, as bindData builds it;
     * otherwise the get or the cast throws.
     */
    private void hideHeaderHints() {
        ((ShareHeaderRow)rows.get(0)).setHideHints(true);
        listAdapter.notifyItemChanged(0);
    }

    private void updateHeaderMarker(String url) {
        Log.e("url","url "+url);
        ((ShareHeaderRow)rows.get(0)).setUrl(url);
        listAdapter.notifyItemChanged(0);
    }

    /**
     * Fetches the GPX for target.serverKey and merges it into target. On error a message is shown
     * and the screen closes once it is dismissed.
     */
    private void loadActivity() {
        // Request for the activity's GPX, keyed by serverKey; the final argument to startTask is 1
        // here and 2 in the id lookup.
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<>());
        params.put("t", "gpx");
        params.put("type", "Activity");
        params.put("i", target.serverKey);

        // stm is created once and reused by both loaders.
        if (stm == null) stm = new ServerTaskManager();
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                hideLoading();
                GpxActivityParser parser = new GpxActivityParser();
                // The GPX is parsed into a separate activity and merged into target, so target
                // keeps its own fields.
                TrackingActivity track = parser.parseXMLString(result);
                target.updateActivityFromGPX(track);

                bindData();
            }

            @Override
            public void onError(String code, String errorMsg, String internalErrorMsg) {
                hideLoading();
                DialogManager.showMsgDialog(me(), getString(R.string.TXT_APP_No_Result), new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message inputMessage) {
                        finish();
                    }
                });
            }
        }, 1);
    }

    private void loadActivity(String aid) {

        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<>());
        // The shared "uid" parameter is taken out for this lookup by activity id.
        params.remove("uid");
        params.put("t", "searchActivities");
        params.put("type", "Activity");
        params.put("aid", aid);

        if (stm == null) stm = new ServerTaskManager();
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                Common.e(result) ;
                Type listType = new TypeToken<ArrayList<ServerRecord>>() {}.getType();
                Gson gson = new Gson();
                ArrayList<ServerRecord> serverRecordList = gson.fromJson(result, listType);
                // Each record overwrites target, so the last record wins; an empty list leaves
                // target null, which leads to the no-result dialog and finish.
                for (ServerRecord serverRecord : serverRecordList) {
                    target = TrackingActivity.createRecordFromServerRecord(serverRecord);
                }


                if (target != null) {
                    App.me.currentBrowsingTrackingActivity = (TrackingActivity)target.clone() ;
                    // Views are set up only now that target exists; the GPX load that follows then
                    // calls bindData.
                    setupViews() ;
                    loadActivity();
                } else {
                    DialogManager.showMsgDialog(me(), getString(R.string.TXT_APP_No_Result), new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message inputMessage) {
                            finish();
                        }
                    });
                    hideLoading();
                    return;
                }
            }

            @Override
            public void onError(String code, String errorMsg, String internalErrorMsg) {
                DialogManager.showMsgDialog(me(), getString(R.string.TXT_APP_No_Result), new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message inputMessage) {
                        finish();
                    }
                });
                hideLoading();
                return;
            }
        }, 2);
    }

    /**
     * Clears and rebuilds every row. Title and header image fall back to target only when empty,
     * so an edited title or a picked photo survives mode switches. In Record mode the header
     * always shows the cover image, whatever photo was picked.
     */
    private void bindData () {
        rows.clear() ;


        if( TextUtils.isEmpty(shareTitle)){
            shareTitle = target.title ;
        }
        if( TextUtils.isEmpty(shareImageUrl)){
            shareImageUrl = target.getStaticPhotoSquare(IMAGE_SIZE);
            selctedImageUrl = target.getStaticPhotoSquare(IMAGE_SIZE);
        }


        ShareHeaderRow row = new ShareHeaderRow (target) ;
        row.setUrl(mode.equals("Marker")  ?  shareImageUrl :target.getStaticPhotoSquare(IMAGE_SIZE)).setMode(mode).setTitle(shareTitle);
        rows.add (row) ;

        if(mode.equals("Marker")) {
            // The first tile is the cover image, with its orgUrl equal to its thumbnail; at the
            // first bind both URL fields are set to the cover URL, so this tile starts out
            // selected.
            BaseRecyclerRow photoRow = new PhotoRow(target.getStaticPhotoSquare(IMAGE_SIZE), false).setMargin(0).setSpanCount(4).setIsCoverPhoto(true).setOrgUrl(target.getStaticPhotoSquare(IMAGE_SIZE)).setIsSelected(selctedImageUrl.equals(target.getStaticPhotoSquare(IMAGE_SIZE)));
            rows .add (photoRow) ;

            // Only points with isMarker get a tile, showing the thumbnail and carrying the full
            // image as orgUrl for the header.
            for (TrackPoint point : target.getMarkers()) {
                if (point.isMarker) {
                    photoRow = new PhotoRow(point.getThumbImage(), false).setMargin(0).setSpanCount(4).setIsCoverPhoto(true).setOrgUrl(point.getImage()).setIsSelected(selctedImageUrl.equals(point.getThumbImage()));
                    rows.add (photoRow) ;
                }
            }
        } else {
            ShareRecordInfoRow infoRow = new ShareRecordInfoRow();
            rows.add (infoRow) ;
        }

        listAdapter .notifyDataSetChanged() ;
    }

    /**
     * Forces a square layout the width of the screen before drawing; on a 1080-pixel-wide screen
     * that is a 1080 by 1080 ARGB_8888 bitmap, about 4.7 MB.
     */
    private Bitmap getShareImage (View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(App.screenWidth(), App.screenWidth(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(returnedBitmap);
        view.layout(0, 0, App.screenWidth(), App.screenWidth());
        view.draw(c);
        return returnedBitmap;
    }

    /**
     * The name has minute resolution, so two shares in the same minute get the same path and the
     * second overwrites the first.
     */
    private  File getOutputMediaFile(){
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmm");
        String currentDateandTime = sdf.format(new Date());
        File mediaStorageDir = App.me.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // Returns null when the directory cannot be created; storeImage then logs and returns
            // null, which ends the share.
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // Create a media file name
        String timeStamp = currentDateandTime;
        File mediaFile;
        String mImageName="MI_"+ timeStamp +".jpg";
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }

    private File storeImage(Bitmap image) {
        File pictureFile = getOutputMediaFile();
        if (pictureFile == null) {
            Log.d("tag",
                    "Error creating media file, check storage permissions: ");
            return null;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality value 90 has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("tag", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("tag", "Error accessing file: " + e.getMessage());
        }
        // After a failed write the exception is only logged and the file is still returned;
        // shareImageUri's exists check decides whether the chooser opens.
        return pictureFile;
    }

    /**
     * The read-URI flag lets the receiving app open the content URI; subject and text carry the
     * title and a link built from serverKey.
     */
    private void shareImageUri(File file){
        Intent intent = new Intent(Intent.ACTION_SEND);

        if (file.exists()) {
            intent.setType("image/*");
            Uri uri = FileProvider.getUriForFile(TrackingShareActivity.this, "com.computancy.countrypark.fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            intent.putExtra(Intent.EXTRA_SUBJECT, target.title);
            intent.putExtra(Intent.EXTRA_TEXT, "https://www.hikeapp.example/app/?t=activities&aid="+target.serverKey);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, file.getName()));
        }
    }

    /**
     * The title is replaced and rows rebuilt only when the input is not empty; clearing the field
     * keeps the old title.
     */
    private void showInputDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share_input);

        EditText edt = dialog.findViewById(R.id.input);
        edt.setText(shareTitle);

        View delView = dialog.findViewById(R.id.btnYesView);
        delView.setOnClickListener(v -> {
            dialog.dismiss();
            if( !TextUtils.isEmpty(edt.getText().toString())){
                shareTitle = edt.getText().toString() ;
                bindData();
            }
        });
        View btnNo = dialog.findViewById(R.id.btnNoView);
        btnNo.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
