/*
 * Represents a child row under PlanCategoryMainRow that shows a category icon, a title and an
 * optional selection check, and passes its MarkerInfo to a Callback when tapped. Equality, as in
 * the parent row, depends only on markerInfo. Selection can change through setSelected and takes
 * effect on the next bind.
 */
package com.mivelin.listrow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.model.MarkerInfo;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class PlanCategorySubRow extends AbstractFlexibleItem<PlanCategorySubRow.ViewHolder> {
    private MarkerInfo markerInfo;
    /**
     * Marks the first child under its header; that row is bound with a negative top margin so it
     * overlaps upward.
     */
    private boolean isLeadingCell;
    private boolean isSelected;
    private Callback callback;

    public interface Callback {
        public void onSubCategoryClick(MarkerInfo markerInfo);
    }

    public PlanCategorySubRow(MarkerInfo markerInfo, boolean isLeadingCell, boolean isSelected, Callback callback) {
        super();

        this.markerInfo = markerInfo;
        this.isLeadingCell = isLeadingCell;
        this.isSelected = isSelected;
        this.callback = callback;
    }

    public MarkerInfo getMarkerInfo() {
        return this.markerInfo;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PlanCategorySubRow) {
            PlanCategorySubRow inItem = (PlanCategorySubRow) o;
            return this.markerInfo.equals(inItem.markerInfo);
        }
        return false;
    }

    @Override
    public PlanCategorySubRow.ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new PlanCategorySubRow.ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, PlanCategorySubRow.ViewHolder holder, int position, List<Object> payloads) {
        // The cast assumes the parent layout supplies MarginLayoutParams. The margin is reset to 0
        // for non-leading rows so a recycled holder does not keep the -13 dp offset, and
        // requestLayout applies the change.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.containerView.getLayoutParams();
        layoutParams.topMargin = this.isLeadingCell ? App.dpToPx(-13) : 0;
        holder.containerView.requestLayout();

        // GONE removes the check's space entirely when the row is not selected.
        holder.selectedImageView.setVisibility(this.isSelected ? View.VISIBLE : View.GONE);

        // The listener is replaced on every bind so a tap reports the marker of the row currently
        // shown.
        holder.containerView.setOnClickListener(view -> {
            this.callback.onSubCategoryClick(this.markerInfo);
        });

        holder.iconImageView.setImageResource(this.markerInfo.catIcon);
        holder.titleTextView.setText(this.markerInfo.typeString);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.list_plan_category_sub;
    }

    /**
     * Uses a plain FlexibleViewHolder because sub rows have no children of their own to expand.
     */
    static class ViewHolder extends FlexibleViewHolder {
        View containerView;
        ImageView iconImageView;
        TextView titleTextView;
        ImageView selectedImageView;

        public ViewHolder(View v, FlexibleAdapter adapter) {
            super(v, adapter);
            this.containerView = v;
            this.iconImageView = v.findViewById(R.id.iconImageView);
            this.titleTextView = v.findViewById(R.id.titleTextView);
            this.selectedImageView = v.findViewById(R.id.selectedImageView);
        }
    }
}
