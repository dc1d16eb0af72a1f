/*
 * Represents a top-level category header in a FlexibleAdapter list that can own PlanCategorySubRow
 * children and expand or collapse them. Expansion has no flag of its own: isExpanded and
 * setExpanded read and write the state enum, so the adapter and this row share one value. On bind,
 * the row chooses between the arrow and the selection check, attaches a click handler, and styles
 * the title for the current state. On a tap it toggles expansion through the holder, restyles, and
 * then reports the marker and resulting state to the Callback.
 */
package com.mivelin.listrow;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.mivelin.R;
import com.mivelin.model.MarkerInfo;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PlanCategoryMainRow
        extends AbstractFlexibleItem<PlanCategoryMainRow.ViewHolder>
        implements IExpandable<PlanCategoryMainRow.ViewHolder, PlanCategorySubRow>, IHeader<PlanCategoryMainRow.ViewHolder> {
    /**
     * Each state carries a lowercase label that getLabel returns.
     */
    public enum State {
        OPENED("opened"), CLOSED("closed");

        public String label;

        State(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
    }

    private MarkerInfo markerInfo;
    private boolean hasSubCategory;
    private boolean isSelected;
    private Callback callback;
    private State state;
    /**
     * Stays null until the first addSubItem call, so getSubItems returns null for a header that
     * has no children.
     */
    private List<PlanCategorySubRow> subItems;

    public interface Callback {
        public void onMainCategoryClick(MarkerInfo markerInfo, State state);
    }

    public PlanCategoryMainRow(MarkerInfo markerInfo, boolean hasSubCategory, boolean isSelected, State state, Callback callback) {
        super();

        setDraggable(false);
        setHidden(false);
        // This writes state = OPENED, but the constructor then overwrites state with its argument.
        // The passed state therefore decides the initial expansion, and a null state makes
        // isExpanded return false.
        setExpanded(true);
        setSelectable(false);

        this.markerInfo = markerInfo;
        this.hasSubCategory = hasSubCategory;
        this.isSelected = isSelected;
        this.state = state;
        this.callback = callback;
    }

    public MarkerInfo getMarkerInfo() {
        return this.markerInfo;
    }

    public boolean isHasSubCategory() { return this.hasSubCategory; }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Equality looks only at markerInfo, so two rows wrapping equal markers match even when their
     * selection or state differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PlanCategoryMainRow) {
            PlanCategoryMainRow inItem = (PlanCategoryMainRow) o;
            return this.markerInfo.equals(inItem.markerInfo);
        }
        return false;
    }

    /**
     * The adapter reads and sets expansion through these two overrides, which map directly onto
     * the State enum.
     */
    @Override
    public boolean isExpanded() {
        return this.state == State.OPENED;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.state = expanded ? State.OPENED : State.CLOSED;
    }

    @Override
    public List<PlanCategorySubRow> getSubItems() {
        return this.subItems;
    }

    public void addSubItem(PlanCategorySubRow subRow) {
        if (subItems == null) {
            subItems = new ArrayList<>();
        }
        subItems.add(subRow);
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new PlanCategoryMainRow.ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        holder.toggleImageView.setVisibility(this.hasSubCategory ? View.VISIBLE : View.GONE);

        // The check mark appears only on a selected row without subcategories. For example,
        // hasSubCategory=false with isSelected=true gives VISIBLE, while any row with
        // subcategories hides it.
        holder.selectedImageView.setVisibility((this.hasSubCategory || !this.isSelected) ? View.GONE : View.VISIBLE);

        // For a row with subcategories, the adapter's expand or collapse updates state through
        // setExpanded before the callback runs, so the callback receives the new state. A row
        // without subcategories passes its state unchanged.
        holder.containerView.setOnClickListener(view -> {
            if (this.hasSubCategory) {
                holder.toggleExpand();
                this.updateLayoutForStatus(holder);
            }
            this.callback.onMainCategoryClick(this.markerInfo, this.state);
        });

        holder.iconImageView.setImageResource(this.markerInfo.catIcon);
        holder.titleTextView.setText(this.markerInfo.typeString);

        // Styling is reapplied on every bind so a recycled holder does not keep the look of a
        // previously opened row.
        this.updateLayoutForStatus(holder);
    }

    /**
     * An opened header gets a bold blue title, an up arrow and an invisible separator that still
     * keeps its space. A closed header gets a regular gray title, a down arrow and a visible
     * separator. Rows without subcategories always get the closed styling and leave the hidden
     * arrow untouched.
     */
    private void updateLayoutForStatus(ViewHolder holder) {
        if (this.hasSubCategory) {
            if (this.state == State.OPENED) {
                TextViewCompat.setTextAppearance(holder.titleTextView, R.style.STYLE_Text_Bold_M);
                holder.titleTextView.setTextColor(ContextCompat.getColor(holder.containerView.getContext(), R.color.COLOR_Blue));
                holder.toggleImageView.setImageResource(R.drawable.ic_arrow_up);
                holder.separator.setVisibility(View.INVISIBLE);
            } else if (this.state == State.CLOSED) {
                TextViewCompat.setTextAppearance(holder.titleTextView, R.style.STYLE_Text_M);
                holder.titleTextView.setTextColor(ContextCompat.getColor(holder.containerView.getContext(), R.color.COLOR_Gray_Dark_Text));
                holder.toggleImageView.setImageResource(R.drawable.ic_arrow_down);
                holder.separator.setVisibility(View.VISIBLE);
            }
        } else {
            TextViewCompat.setTextAppearance(holder.titleTextView, R.style.STYLE_Text_M);
            holder.titleTextView.setTextColor(ContextCompat.getColor(holder.containerView.getContext(), R.color.COLOR_Gray_Dark_Text));
            holder.separator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.list_plan_category_main;
    }

    /**
     * Level 0 places this header at the top of the hierarchy, above its sub rows.
     */
    @Override
    public int getExpansionLevel() {
        return 0;
    }

    static class ViewHolder extends ExpandableViewHolder {
        View containerView;
        ImageView iconImageView;
        TextView titleTextView;
        ImageView toggleImageView;
        ImageView selectedImageView;
        View separator;

        public ViewHolder(View v, FlexibleAdapter adapter) {
            super(v, adapter, true); // true for sticky
            this.containerView = v;
            this.iconImageView = v.findViewById(R.id.iconImageView);
            this.titleTextView = v.findViewById(R.id.titleTextView);
            this.toggleImageView = v.findViewById(R.id.toggleImageView);
            this.selectedImageView = v.findViewById(R.id.selectedImageView);
            this.separator = v.findViewById(R.id.separator);
        }

        /**
         * Exposes the holder's protected toggleExpansion to the enclosing row's click listener.
         */
        public void toggleExpand() {
            this.toggleExpansion();
        }
    }
}
