/*
 * Shows one Event as a list row: title, districts, date, duration, a status badge, an update
 * marker and a thumbnail loaded through Picasso. The row holds its own Event, and updateData swaps
 * it for the result of data.clone(). A tap goes to Callback with the event and the bound position.
 * The BaseRecyclerEvent passed to bind is not used for taps.
 */
package com.mivelin.listrow;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.manager.UserManager;
import com.mivelin.model.Event;

public class EventRow extends BaseRecyclerRow {

    private Event event;
    private Context context;

    /**
     * Receives row taps in place of the shared row event.
     */
    private Callback callback;

    public interface Callback {
        void onEventRowClicked(Event event, int position);
    }

    public EventRow(Event event, Callback callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        context = parent.getContext();
        View rowView = LayoutInflater.from(context).inflate(R.layout.row_event, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder baseViewHolder, final int position, BaseRecyclerEvent event) {
        final ViewHolder holder = (ViewHolder) baseViewHolder;

        holder.titleView.setText(this.event.title);

        // An empty or null districts value is written as "" rather than skipped, so a recycled
        // holder does not keep the previous row's location.
        if (!TextUtils.isEmpty(this.event.getDistricts())) {
            holder.locationView.setText(this.event.getDistricts());
        } else {
            holder.locationView.setText("");
        }

        holder.dateView.setText(this.event.getDetailDateTime());

        if (!TextUtils.isEmpty(this.event.getDuration())) {
            holder.durationView.setText(this.event.getDuration());
        } else {
            holder.durationView.setText("");
        }

        // Status is checked in priority order: finished before joined, joined before invited. When
        // none holds, the status view is cleared.
        if (this.event.isFinished()) {
            holder.eventStatusView.setText(R.string.TXT_EVENT_FINISHED);
            holder.eventStatusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.as_ic_event_tick, 0, 0, 0);
            holder.eventStatusView.setBackgroundResource(R.color.COLOR_Grey_Finish);
        } else if (this.event.isJoined()) {
            holder.eventStatusView.setText(R.string.TXT_EVENT_GOING);
            holder.eventStatusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.as_ic_event_tick, 0, 0, 0);
            holder.eventStatusView.setBackgroundResource(R.color.COLOR_Green_Going);
        } else if (this.event.isInvited()) {
            holder.eventStatusView.setText(R.string.TXT_EVENT_NEW);
            holder.eventStatusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.as_ic_event_new, 0, 0, 0);
            holder.eventStatusView.setBackgroundResource(R.color.COLOR_Orange);
        } else {
            // Text, icon and background are all cleared so a recycled holder loses the previous
            // row's badge.
            holder.eventStatusView.setText(null);
            holder.eventStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.eventStatusView.setBackgroundResource(0);
        }

        // The marker shows only when all three hold: an old JSON snapshot exists, the user is not
        // the host, and the event is not finished. For example, if oldEventJson is set, the user
        // is not the host and the event is not finished, the marker is VISIBLE; if any one of
        // these fails, it is GONE.
        if (this.event.oldEventJson == null || this.event.isHost() || this.event.isFinished()) {
            holder.hasUpdateView.setVisibility(View.GONE);
        } else {
            holder.hasUpdateView.setVisibility(View.VISIBLE);
        }

        // Reset on every bind because onError below may have left this recycled ImageView at
        // CENTER.
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (this.event.routeId != null) {
            Picasso.with(holder.imageView.getContext()).load(this.event.getThumbPhoto()).into(holder.imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // No need to do anything.
                }

                @Override
                public void onError() {
                    // On a failed load the owner sees the uploading placeholder and everyone else
                    // sees the failed thumbnail. The ids are compared ignoring case.
                    if (EventRow.this.event.ownerId.equalsIgnoreCase(UserManager.getUser().userId)) {
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                        holder.imageView.setImageResource(R.drawable.as_uploading_slide);
                    } else {
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                        holder.imageView.setImageResource(R.drawable.as_failed_thumbnail);
                    }
                }
            });
        } else {
            // Cancelling any pending load for this recycled view stops an earlier request from
            // later replacing the no-map placeholder.
            Picasso.with(holder.imageView.getContext()).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.as_ic_browse_no_map);
        }

        // The position passed is the one from this bind, captured in the lambda.
        holder.rootView.setOnClickListener(view -> {
            callback.onEventRowClicked(EventRow.this.event, position);
        });
    }

    public void updateData(Event data) {
        // The new data shows only on the next bind.
        event = (Event) data.clone();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView imageView;
        TextView titleView;
        TextView locationView;
        TextView dateView;
        TextView durationView;
        ImageView hasUpdateView;
        TextView eventStatusView;

        public ViewHolder(View rowView) {
            super(rowView);
            rootView = rowView;
            imageView = rowView.findViewById(R.id.imageView);
            titleView = rowView.findViewById(R.id.titleView);
            locationView = rowView.findViewById(R.id.locationView);
            dateView = rowView.findViewById(R.id.dateView);
            durationView = rowView.findViewById(R.id.durationView);
            hasUpdateView = rowView.findViewById(R.id.hasUpdateView);
            eventStatusView = rowView.findViewById(R.id.eventStatusView);
        }
    }
}
