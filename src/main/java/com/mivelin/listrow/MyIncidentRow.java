/*
 * Renders one of the user's own incident reports as a card with a category icon and title, date,
 * description and status. bindViewHolderData resolves category details through MarkerConstant from
 * the stored IncidentPoint and formats its time. It maps the track status to a label, color and
 * icon, and sends "goIncidentDetail" with the point when the card is tapped. updateData lets the
 * owner swap in a new point before the next bind.
 */
package com.mivelin.listrow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.app.MarkerConstant;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.MarkerInfo;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.util.DateTimeFormatUtils;

public class MyIncidentRow extends BaseRecyclerRow {

    private IncidentPoint incidentPoint;
    private Callback callback;
    /**
     * Overwritten by each onCreateViewHolder call with that parent's context.
     */
    private Context context;

    public MyIncidentRow(IncidentPoint incidentPoint, Callback callback) {
        this.incidentPoint = incidentPoint;
        this.callback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.cell_myincident, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(final RecyclerView.ViewHolder holder, int position, final BaseRecyclerEvent event) {
        ViewHolder vh = (ViewHolder) holder;

        // When no category info is found, title and icon keep whatever the holder last displayed.
        MarkerInfo markerInfo = MarkerConstant.getMarkerInfo(incidentPoint);
        if (markerInfo != null) {
            vh.titleView.setText(markerInfo.typeString);
            vh.imageView.setImageResource(markerInfo.catIcon);
        }
        vh.descriptionView.setText("NA");
        String dateStr = "NA";
        try {
            // The time is divided by 1000 and passed as a decimal string, e.g. 5000 becomes "5".
            // Any exception from the formatter leaves "NA" as the date.
            dateStr = DateTimeFormatUtils.format("" + (incidentPoint.incidentTime / 1000L), "dd/MM/yyyy");
        } catch (Exception e) {
        }
        vh.dateView.setText(dateStr);

        // The raw status string stays shown when none of the four known values match; a match
        // replaces it with a localized label. trackStatus must be non-null for the comparisons.
        vh.statusView.setText(incidentPoint.trackStatus);
        if (incidentPoint.trackStatus.equalsIgnoreCase("received")) {
            bindReportStatusInfo(vh, R.string.TXT_INCIDENT_Reported_Status_New, R.color.COLOR_Blue_Text_Light, R.drawable.as_ic_incident_new);
        } else if (incidentPoint.trackStatus.equalsIgnoreCase("delegated")) {
            bindReportStatusInfo(vh, R.string.TXT_INCIDENT_Reported_Status_Delegated, R.color.COLOR_Red_Dark, R.drawable.as_ic_incident_delegated);
        } else if (incidentPoint.trackStatus.equalsIgnoreCase("update") || incidentPoint.trackStatus.equalsIgnoreCase("updated")) {
            bindReportStatusInfo(vh, R.string.TXT_INCIDENT_Reported_Status_Updated, R.color.COLOR_Orange, R.drawable.as_ic_incident_updated);
        } else if (incidentPoint.trackStatus.equalsIgnoreCase("closed")) {
            bindReportStatusInfo(vh, R.string.TXT_INCIDENT_Reported_Status_Closed, R.color.COLOR_Green_Closed, R.drawable.as_ic_incident_closed);
        }

        // event is used without a null check, so a tap needs a non-null event.
        vh.rootView.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("action", "goIncidentDetail");
            bundle.putSerializable("point", incidentPoint);
            event.onRowBtnClick(view, this, bundle);
        });
    }

    /**
     * Same label, color and left-icon settings as the status row, taking the holder instead of the
     * text view.
     */
    private void bindReportStatusInfo(ViewHolder holder, int stringResId, int color, int drawable) {
        holder.statusView.setText(stringResId);
        holder.statusView.setTextColor(holder.statusView.getContext().getResources().getColor(color));
        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView imageView;
        TextView titleView;
        TextView dateView;
        TextView descriptionView;
        TextView statusView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            imageView = (ImageView) rootView.findViewById(R.id.imageView);
            titleView = (TextView) rootView.findViewById(R.id.titleView);
            dateView = (TextView) rootView.findViewById(R.id.dateView);
            descriptionView = (TextView) rootView.findViewById(R.id.descriptionView);
            statusView = (TextView) rootView.findViewById(R.id.statusView);
        }
    }

    public interface Callback {
        void onEventRowClicked(IncidentPoint o, int position);
    }

    /**
     * Stores the result of ip.clone() rather than ip itself; ip must be non-null, and the change
     * is seen at the next bind.
     */
    public void updateData(IncidentPoint ip) {
        incidentPoint = (IncidentPoint) ip.clone();
    }
}
