/*
 * A recycler cell showing one fixed text string, given to the constructor, in the cell_header
 * layout. onCreateViewHolder inflates the layout and caches its text view in a holder, and
 * onBindViewHolder writes the stored text into it.
 */
package com.mivelin.activity.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaychang.nrv.RecyclerCell;
import com.mivelin.R;

public class HeaderCell extends RecyclerCell {

    private String text;

    private Context context;

    public HeaderCell(String text) {
        this.text = text;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int cellType) {
        // The context is taken from the parent each time a holder is created.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.cell_header, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int cellType) {
        ViewHolder holder = (ViewHolder) vh;
        holder.textView.setText(text);
    }


    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.textView);
        }
    }
}
