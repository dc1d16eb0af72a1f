/*
 * Shows one location search result in a RecyclerView list: onCreateViewHolder inflates the row
 * layout, and bindViewHolderData fills it with the location's display text, its distance from the
 * user's position, and an icon marking it as a recent or a nearby result. A tap on the row sends
 * the location back through the BaseRecyclerEvent under the key "target", and the list owner
 * decides what to do with it.
 */
package com.mivelin.listrow;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.server.OpenStreetLocation;

public class SearchLocationRow extends BaseRecyclerRow {


    OpenStreetLocation target;
    /**
     * User's current position; when null, the distance text is left empty.
     */
    Location myLocation;
    /**
     * Picks the indicator icon: true shows the most-recent icon, false shows the nearest icon.
     */
    boolean isRecent;

    public SearchLocationRow(OpenStreetLocation target, Location myLocation, boolean isRecent) {
        this.target = target;
        this.myLocation = myLocation;
        this.isRecent = isRecent;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View mainView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_search_location, parent, false);
        return new SearchLocationRow.ViewHolder(mainView);
    }

    /**
     * The holder must be the ViewHolder built by onCreateViewHolder, otherwise the cast throws
     * ClassCastException.
     */
    public void bindViewHolderData(RecyclerView.ViewHolder holder, int position, BaseRecyclerEvent event) {
        ViewHolder viewHolder = ((ViewHolder) holder);
        viewHolder.textTitle.setText(target.getDisplay());
        if (myLocation == null) {
            viewHolder.textDistance.setText("");
        } else {
            // Any exception while computing or formatting the distance is swallowed, and the field
            // is cleared.
            try {
                viewHolder.textDistance.setText(App.me.formatDouble(target.getDistanceInKM(myLocation))+" Km");
            } catch (Exception ignored) {
                viewHolder.textDistance.setText("");
            }
        }
        if (isRecent) {
            viewHolder.imgIndicatorView.setImageResource(R.drawable.as_ic_search_bar_most_recent);
        } else {
            viewHolder.imgIndicatorView.setImageResource(R.drawable.as_ic_search_bar_nearest);
        }

        // The listener is replaced on each bind, so a recycled holder always reports the location
        // of the row last bound to it.
        viewHolder.layoutMainContent.setOnClickListener(v -> {
            Bundle info = new Bundle();
            info.putSerializable("target", target);
            event.onRowBtnClick(v, SearchLocationRow.this, info);
        });
    }





    /**
     * Looks up the four views once per inflated layout, so each bind only sets values and skips
     * findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle,textDistance;
        View layoutMainContent;
        ImageView imgIndicatorView;

        public ViewHolder(View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.textTitle);
            textDistance = itemView.findViewById(R.id.textDistance);
            layoutMainContent = itemView.findViewById(R.id.layoutMainContent);
            imgIndicatorView = itemView.findViewById(R.id.imgIndicatorView);
        }
    }





}
