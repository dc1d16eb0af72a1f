/*
 * Lets rows of different classes share one RecyclerView by turning each row's view type name into
 * its index in typeList. Holder creation goes to the first row with the requested name. Binding
 * goes to the row at the position, which also gets the shared event listener.
 */
package com.mivelin.listrow.base;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<BaseRecyclerRow> rows;
    private ArrayList<String> typeList;
    public BaseRecyclerEvent event;

    public BaseRecyclerAdapter(ArrayList<BaseRecyclerRow> rows, ArrayList<String> typeList) {
        this.rows = rows;
        this.typeList = typeList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (int i = 0; i < this.rows.size(); i++) {            // viewType 從0開始
            // viewType is a typeList index produced by getItemViewType; with typeList
            // ["TextRow","ImageRow"], type 1 asks the first ImageRow in rows for a holder.
            if (this.typeList.get(viewType).equals(this.rows.get(i).getViewTypeName())) {
               return this.rows.get(i).onCreateViewHolder(parent);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        this.rows.get(position).bindViewHolderData(holder, position, this.event);
    }

    @Override
    public int getItemCount() {
        return this.rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        for (int i = 0; i < this.typeList.size(); i++) {
            if (this.typeList.get(i).equals(this.rows.get(position).getViewTypeName())) {
                return i;
            }
        }
        // A row whose name is not in typeList gets type 0.
        return 0;
    }
}
