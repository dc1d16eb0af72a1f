/*
 * Renders the header of an incident update: the reporter's avatar cropped to a circle, a "reported
 * by" line built from a format string resource and the reporter's name, and a status label.
 * bindViewHolderData reads all of these from the IncidentUpdate passed to the constructor. It maps
 * the status string to one of four label, color and icon sets through bindReportStatusInfo, and
 * the holder caches the three views it fills.
 */
package com.mivelin.listrow;

import android.content.Context;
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
import com.mivelin.model.IncidentUpdate;
import com.mivelin.util.NRichText;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class IncidentUpdateStatusAndUpdateByRow extends BaseRecyclerRow {

    /**
     * Set once in the constructor and read on every bind; it must be non-null because binding
     * dereferences it without a check.
     */
    private IncidentUpdate incidentUpdate;

    public IncidentUpdateStatusAndUpdateByRow(IncidentUpdate incidentUpdate) {
        this.incidentUpdate = incidentUpdate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_incident_status_and_updated_by_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(final RecyclerView.ViewHolder holder, int position, final BaseRecyclerEvent event) {
        ViewHolder vh = (ViewHolder) holder;

        Context context = vh.rootView.getContext();

        // Picasso is started from the holder's own context, and the circle transformation gives
        // the avatar its round shape.
        Picasso.with(context)
                .load(incidentUpdate.getAvator())
                .transform(new CropCircleTransformation())
                .into(vh.reportByAvatarView);

        // The resource string is used as a format pattern and the reporter's name fills its
        // placeholder.
        NRichText redText = NRichText.create(context,
                String.format(context.getString(R.string.TXT_INCIDENT_Reported_By), incidentUpdate.name));
        vh.reportByNameView.setText(redText);

        // Matching ignores case, and both "update" and "updated" map to the updated label. status
        // must be non-null. Any other value clears statusView's text and icon, so a recycled
        // holder shows no earlier status.
        if (incidentUpdate.status.equalsIgnoreCase("received")) {
            bindReportStatusInfo(vh.statusView, R.string.TXT_INCIDENT_Reported_Status_New, R.color.COLOR_Blue_Text_Light, R.drawable.as_ic_incident_new);
        } else if (incidentUpdate.status.equalsIgnoreCase("delegated")) {
            bindReportStatusInfo(vh.statusView, R.string.TXT_INCIDENT_Reported_Status_Delegated, R.color.COLOR_Red_Dark, R.drawable.as_ic_incident_delegated);
        } else if (incidentUpdate.status.equalsIgnoreCase("update") || incidentUpdate.status.equalsIgnoreCase("updated")) {
            bindReportStatusInfo(vh.statusView, R.string.TXT_INCIDENT_Reported_Status_Updated, R.color.COLOR_Orange, R.drawable.as_ic_incident_updated);
        } else if (incidentUpdate.status.equalsIgnoreCase("closed")) {
            bindReportStatusInfo(vh.statusView, R.string.TXT_INCIDENT_Reported_Status_Closed, R.color.COLOR_Green_Closed, R.drawable.as_ic_incident_closed);
        } else {
            vh.statusView.setText("");
            vh.statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Sets the label text, resolves the color resource id to a color before applying it, and puts
     * the status icon at the text's left with the other three sides empty.
     */
    private void bindReportStatusInfo(TextView statusView, int stringResId, int color, int drawable) {
        statusView.setText(stringResId);
        statusView.setTextColor(statusView.getContext().getResources().getColor(color));
        statusView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
    }

    /**
     * Static, so it holds no reference to the row that created it.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private TextView statusView;
        private ImageView reportByAvatarView;
        private TextView reportByNameView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            statusView = (TextView) rootView.findViewById(R.id.statusView);
            reportByAvatarView = (ImageView) rootView.findViewById(R.id.reportByAvatarView);
            reportByNameView = (TextView) rootView.findViewById(R.id.reportByNameView);
        }
    }
}
