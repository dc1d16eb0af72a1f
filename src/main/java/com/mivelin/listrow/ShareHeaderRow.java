/*
 * Builds the header of a share screen for a recorded activity, showing the record's duration,
 * distance and title over a cover, plus two tabs that switch between a marker image panel and a
 * record info panel. Fluent setters configure the row before it is shown, and bindViewHolderData
 * then reads the row's fields, wires the clicks and picks the panel from mode. Clicks on the title
 * and on the tabs hide the hint views and report an "action" string through BaseRecyclerEvent. A
 * tap on the cover toggles the row between a white and a green colour scheme without notifying
 * anyone.
 */
package com.mivelin.listrow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.TrackingActivity;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

public class ShareHeaderRow extends BaseRecyclerRow implements MapEventsReceiver {
    /**
     * Record whose duration, distance, title and description fill the header.
     */
    TrackingActivity target;
    /**
     * Custom title; when it is empty or null, bind falls back to target.title.
     */
    String title = "";
    /**
     * Image URL loaded with Picasso when a panel is shown; when it is empty or null, no image is
     * loaded.
     */
    String markerUrl = null;
    /**
     * Panel chosen on bind: exactly "Marker" shows the marker panel, and any other string shows
     * the record info panel.
     */
    String mode ="Marker";
    /**
     * Scale type applied to imageMarker before an image is loaded.
     */
    ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    /**
     * Current colour scheme; it starts as white, so the first cover tap switches to green.
     */
    boolean isWhiteMode = true;
    /**
     * When true, bind hides both hint views straight away.
     */
    boolean isHideHints =false;
    public ShareHeaderRow(TrackingActivity target) {
        this.target = target;
    }


    /**
     * Each setter returns this so calls can be chained, e.g. new
     * ShareHeaderRow(record).setMode("Marker").setUrl(url).
     */
    public ShareHeaderRow setUrl(String markerUrl) {
        this.markerUrl = markerUrl;
        return this;
    }

    public ShareHeaderRow setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public ShareHeaderRow setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public ShareHeaderRow setTitle(String title) {
        this.title = title;
        return this;
    }
    public ShareHeaderRow setHideHints(boolean hide) {
         isHideHints = hide;
        return this;
    }
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View mainView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_share_header, parent, false);
        return new ViewHolder(mainView);
    }

    public void bindViewHolderData(RecyclerView.ViewHolder holder, int position, BaseRecyclerEvent event) {
        ViewHolder viewHolder = ((ViewHolder) holder);
        viewHolder.textDuration.setText(target.trackingDuration());
        // The distance text is the record's tracking distance, a space, and then the localized km
        // label from resources.
        viewHolder.textDistance.setText(target.trackingDistance() + " " + App.appContext.getString(R.string.TXT_APP_Km));
       if(TextUtils.isEmpty(title)){
           viewHolder.textInputTitle.setText(target.title);
       }else{
           viewHolder.textInputTitle.setText(title);
       }

        // Tapping the title does not edit it here; it asks the event handler, through the action
        // "showShareTextDialog", to open a dialog.
        viewHolder.textInputTitle.setOnClickListener(v -> {
            hideHints(viewHolder);
            Bundle info = new Bundle();
            info.putString("action", "showShareTextDialog");
            event.onRowBtnClick(v, ShareHeaderRow.this, info);
        });
        // Tab taps switch panels locally at once and then tell the handler with "ToMarker" or
        // "ToRecord". They do not change mode, so a later bind shows the panel chosen by mode
        // again.
        viewHolder.tabMarkers.setOnClickListener(v -> {
            hideHints(viewHolder);
            showMarkerLayout(v.getContext(), viewHolder);
            Bundle info = new Bundle();
            info.putString("action", "ToMarker");
            event.onRowBtnClick(v, ShareHeaderRow.this, info);
        });
        viewHolder.tabRecordInfo.setOnClickListener(v -> {
            hideHints(viewHolder);
            showRecordInfoLayout(v.getContext(), viewHolder);
            Bundle info = new Bundle();
            info.putString("action", "ToRecord");
            event.onRowBtnClick(v, ShareHeaderRow.this, info);
        });
        // Cover taps only change the row's colours and raise no event.
        viewHolder.layoutShareCover.setOnClickListener(v -> {
            hideHints(viewHolder);
            toggleColor(v.getContext(), viewHolder);
        });
        // Runs after the listeners are wired and replaces the marker panel that the ViewHolder
        // constructor shows by default when mode asks for record info.
        if(mode.equals("Marker")){
            showMarkerLayout(viewHolder.layoutShareMarker.getContext(), viewHolder);
        }else{
            showRecordInfoLayout(viewHolder.layoutShareRecordInfo.getContext(), viewHolder);
        }
        // Bind only ever hides the hints and never makes them visible, so hints hidden on a holder
        // stay hidden when that holder is reused.
        if(isHideHints){
            hideHints(viewHolder);
        }

    }

    /**
     * Returns false without using the point, so a single tap on the map is reported as not
     * handled.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    /**
     * Highlights the record info tab in blue, greys the marker tab, swaps which panel is visible,
     * and fills the info panel with the record's title and description.
     */
    private void showRecordInfoLayout(Context context, ViewHolder viewHolder) {
        viewHolder.tabRecordInfo.setTextColor(context.getResources().getColor(R.color.COLOR_Blue));
        viewHolder.tabMarkers.setTextColor(context.getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        viewHolder.layoutShareMarker.setVisibility(View.GONE);
        viewHolder.layoutShareRecordInfo.setVisibility(View.VISIBLE);
        viewHolder.textMapInfo.setText(target.title);
        viewHolder.textMapDescription.setText(target.description);
        if(!TextUtils.isEmpty(markerUrl)){
            viewHolder.imageMarker.setScaleType(scaleType);
            Picasso.with(viewHolder.imageMarker.getContext()).load(markerUrl).into(viewHolder.imageMap);
        }

    }

    /**
     * Mirror of showRecordInfoLayout for the marker panel: blue marker tab, grey info tab and a
     * visible marker panel, with the image loaded only when markerUrl is non-empty.
     */
    private void showMarkerLayout(Context context, ViewHolder viewHolder) {
        viewHolder.tabMarkers.setTextColor(context.getResources().getColor(R.color.COLOR_Blue));
        viewHolder.tabRecordInfo.setTextColor(context.getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        viewHolder.layoutShareMarker.setVisibility(View.VISIBLE);
        viewHolder.layoutShareRecordInfo.setVisibility(View.GONE);
        if(!TextUtils.isEmpty(markerUrl)){

            viewHolder.imageMarker.setScaleType(scaleType);
            Picasso.with(viewHolder.imageMarker.getContext()).load(markerUrl).into(viewHolder.imageMarker);

        }
    }

    /**
     * Hides both hint overlays; every click handler calls it, so the hints disappear on the first
     * interaction.
     */
    private void hideHints(ViewHolder viewHolder) {
        viewHolder.hints1View.setVisibility(View.GONE);
        viewHolder.hints2View.setVisibility(View.GONE);
    }

    /**
     * XOR with true flips the flag, so true becomes false and the green set is applied. Each
     * branch sets the logo, the three text colours and the left icons of duration and distance
     * together, so they always match one scheme.
     */
    private void toggleColor(Context context, ViewHolder viewHolder) {
        isWhiteMode ^= true;

        if (isWhiteMode) {
            viewHolder.imgLogo.setImageResource(R.drawable.ic_share_logo_white);
            viewHolder.textInputTitle.setTextColor(context.getResources().getColor(R.color.COLOR_White));
            viewHolder.textDistance.setTextColor(context.getResources().getColor(R.color.COLOR_White));
            viewHolder.textDuration.setTextColor(context.getResources().getColor(R.color.COLOR_White));
            viewHolder.textDuration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_time_white, 0 , 0, 0);
            viewHolder.textDistance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_distance_white, 0 , 0, 0);
        } else {
            viewHolder.imgLogo.setImageResource(R.drawable.ic_share_logo_green);
            viewHolder.textInputTitle.setTextColor(context.getResources().getColor(R.color.COLOR_Green));
            viewHolder.textDistance.setTextColor(context.getResources().getColor(R.color.COLOR_Green));
            viewHolder.textDuration.setTextColor(context.getResources().getColor(R.color.COLOR_Green));
            viewHolder.textDuration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_time_green, 0 , 0, 0);
            viewHolder.textDistance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_distance_green, 0 , 0, 0);
        }
    }

    private void updateMap(ViewHolder viewHolder) {

    }


    /**
     * An inner class, so its constructor can call the row's showMarkerLayout and use the row's
     * markerUrl and scaleType.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View rootView,layoutShareContainer,layoutShareMarker,layoutShareRecordInfo;
        ImageView imgLogo;
        View layoutShareCover;
        TextView textDuration,textDistance;
        TextView textInputTitle,tabMarkers,tabRecordInfo;
        ImageView imageMarker,imageMap;
        TextView textMapInfo,textMapDescription;
        View hints1View,hints2View;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            layoutShareContainer = rootView.findViewById(R.id.layout_map_container);
            layoutShareMarker = rootView.findViewById(R.id.layoutShareMarker);
            layoutShareRecordInfo = rootView.findViewById(R.id.layoutShareRecordInfo);
            // Sets the container height to App.screenWidth(), so the share area's height follows
            // the screen width; the params object is changed in place before the first layout
            // pass.
            layoutShareContainer.getLayoutParams().height = App.screenWidth();
            layoutShareCover = rootView.findViewById(R.id.layoutShareCover);
            imgLogo = rootView.findViewById(R.id.imgLogo);
            textDuration = rootView.findViewById(R.id.textDuration);
            textDistance = rootView.findViewById(R.id.textDistance);
            textInputTitle = rootView.findViewById(R.id.textInputTitle);
            tabMarkers = rootView.findViewById(R.id.tabMarkers);
            tabRecordInfo = rootView.findViewById(R.id.tabRecordInfo);
            imageMarker = rootView.findViewById(R.id.imageMarker);
            imageMap = rootView.findViewById(R.id.imageMap);
            textMapInfo = rootView.findViewById(R.id.textMapInfo);
            textMapDescription = rootView.findViewById(R.id.textMapDescription);
            hints1View = rootView.findViewById(R.id.hints1View);
            hints2View = rootView.findViewById(R.id.hints2View);

            // Starts every new holder on the marker panel; bind switches it later if mode asks for
            // the other panel.
            showMarkerLayout(rootView.getContext(), this);
        }

        private void setupMap(View layoutMapContainer) {

        }
    }
}
