/*
 * A single RecyclerView row that passes any tap on its root view to the Callback given at
 * construction. It inflates view_create_event_row and does not use the BaseRecyclerEvent passed to
 * bind.
 */
package com.mivelin.listrow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class CreateEventRow extends BaseRecyclerRow {
    /**
     * Used on every tap, so a null callback throws NullPointerException when the row is tapped.
     */
    private Callback callback;

   public CreateEventRow(Callback callback){
       this.callback = callback;
   }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_create_event_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder holder, int position, BaseRecyclerEvent event) {
        ViewHolder h = (ViewHolder) holder;

        // Each bind sets a new listener, replacing the earlier one on a recycled holder.
        h.rootView.setOnClickListener(v->{
            callback.onCreateEventBtnClicked();
        });

    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootView;
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            // Casts the whole item view, so the layout's root must be a LinearLayout or building
            // the holder throws ClassCastException.
            rootView = (LinearLayout) itemView;
            textView = (TextView) itemView.findViewById(R.id.textView);
        }
    }

    /**
     * The one hook the row calls; it passes no view or data.
     */
    public interface Callback{
       void onCreateEventBtnClicked();
    }

}
