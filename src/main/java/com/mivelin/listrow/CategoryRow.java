/*
 * Shows route categories as a horizontal strip of 100dp tiles inside one RecyclerView row. On
 * bind, target is cast to a list of RouteTag, the container is cleared, and one CategoryItem is
 * inflated for each tag. The tag whose name equals categoryName is drawn as selected. Tapping an
 * unselected tile sends a getRouteByCategory action, with the tag's key and description, through
 * the BaseRecyclerEvent given at bind time.
 */
package com.mivelin.listrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.RouteTag;
import com.mivelin.util.AppImageLoader;

import java.util.ArrayList;

public class CategoryRow extends BaseRecyclerRow {
    /**
     * Untyped; bind casts it to ArrayList<RouteTag>, so any other object throws ClassCastException
     * there.
     */
    private Object target;
    /**
     * Name of the selected category; null means no tile is selected.
     */
    String categoryName;

    public CategoryRow(Object target, String categoryName) {
        this.target = target;
        this.categoryName = categoryName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_horizontal_scroll, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder holder, int position, BaseRecyclerEvent event) {
        ViewHolder h = (ViewHolder) holder;

        bindCategory(h, (ArrayList<RouteTag>) target, event);

    }


    void bindCategory(ViewHolder viewHolder, ArrayList<RouteTag> tags, BaseRecyclerEvent event) {
        // Clearing first stops tiles piling up when a holder is bound again; every bind inflates a
        // fresh set.
        viewHolder.container.removeAllViews();
        categoryItems = new ArrayList<CategoryItem>();
        for (RouteTag t : tags) {
            CategoryItem item = new CategoryItem(viewHolder.container, t);
            // Uses exact equals on the tag name, so categoryName "Hiking" selects only a tag named
            // exactly "Hiking", and a null categoryName selects none.
            boolean isSelected = categoryName != null && t.categoryName.equals(categoryName);
            item.setCategoryStatus(isSelected, event);
            categoryItems.add(item);
        }
    }

    /**
     * Holds only the tiles from the latest bind; the whole list is replaced each time.
     */
    ArrayList<CategoryItem> categoryItems;

    // One category tile in the horizontal list
    class CategoryItem {
        RouteTag category;
        public ImageView img_icon;
        public TextView txt_label;
        public ImageView img_mask;
        View root_view;

        /**
         * Building a tile inflates part_category, fills its label and image, and appends it to the
         * container, so creating one also adds it to the strip.
         */
        public CategoryItem(LinearLayout container, RouteTag category) {
            this.category = category;
            LayoutInflater mInflater = LayoutInflater.from(container.getContext());
            root_view = mInflater.inflate(R.layout.part_category, null);
            img_icon = (ImageView) root_view.findViewById(R.id.img_icon);
            txt_label = (TextView) root_view.findViewById(R.id.txt_label);

            img_mask = (ImageView) root_view.findViewById(R.id.img_mask);

            txt_label.setText(category.categoryName);

            AppImageLoader.loadImgRoundCorner(category.getImage(), img_icon);

            ViewGroup.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
            // The MATCH_PARENT sizes are replaced by a fixed 100dp square. The margin cast that
            // follows works because LinearLayout.LayoutParams is a MarginLayoutParams, which gives
            // each tile an 8dp gap on its left.
            params.width = App.dpToPx(100);
            params.height = App.dpToPx(100);
            ((ViewGroup.MarginLayoutParams) params).setMargins(App.dpToPx(8), 0, 0, 0);

            container.addView(root_view, params);

        }

        public void setCategoryStatus(boolean isSelected, final BaseRecyclerEvent event) {
            // The mask covers unselected tiles and is hidden on the selected one.
            img_mask.setVisibility(isSelected ? View.INVISIBLE : View.VISIBLE);
            // Only unselected tiles get white text and a click listener; the selected tile is
            // freshly inflated with no listener set here.
            if (!isSelected) {
                txt_label.setTextColor(App.me.getResources().getColor(R.color.COLOR_White));
                root_view.setOnClickListener(v -> {
                    Bundle data = new Bundle();
                    data.putString("action", "getRouteByCategory");
                    // Inside the lambda, this still means the CategoryItem, so the tag sent is the
                    // one for the tile that was tapped.
                    data.putString("tag",this.category.key);
                    data.putString("tagDesc", this.category.tagDesc);
                    event.onRowBtnClick(v, CategoryRow.this, data) ;
                });
            }
        }
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;

        public ViewHolder(View itemView) {
            super(itemView);

            // The list_horizontal_scroll layout must contain a LinearLayout with this id, or the
            // cast fails.
            container = (LinearLayout) itemView.findViewById(R.id.container);
        }
    }

}
