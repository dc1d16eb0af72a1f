/* Stand-in for nRecyclerView's NRecyclerView (not served by any registry): a RecyclerView that lists the cells added to it. */
package com.jaychang.nrv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * RecyclerView whose rows are {@link RecyclerCell}s, shown in the order they were added. Its
 * adapter (see getAdapter()) is set at construction.
 */
public class NRecyclerView extends RecyclerView {

    private final CellAdapter adapter = new CellAdapter();

    public NRecyclerView(Context context) {
        super(context);
        setAdapter(adapter);
    }

    public NRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    /**
     * Lays the cells out in one vertical column.
     */
    public void useVerticalLinearMode() {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Appends the cell as the last row.
     */
    public void addCell(RecyclerCell cell) {
        adapter.cells.add(cell);
        adapter.notifyItemInserted(adapter.cells.size() - 1);
    }

    /**
     * Removes every row.
     */
    public void clearAllCells() {
        adapter.cells.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Gives each cell class its own view type, and lets the cells make and fill their holders.
     */
    private static class CellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<RecyclerCell> cells = new ArrayList<>();
        private final HashMap<Class<?>, Integer> typeOfClass = new HashMap<>();
        /**
         * For each view type, the cell last asked for its type; it makes that type's holders.
         */
        private final HashMap<Integer, RecyclerCell> makerOfType = new HashMap<>();

        @Override
        public int getItemViewType(int position) {
            RecyclerCell cell = cells.get(position);
            Integer type = typeOfClass.get(cell.getClass());
            if (type == null) {
                type = typeOfClass.size();
                typeOfClass.put(cell.getClass(), type);
            }
            makerOfType.put(type, cell);
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return makerOfType.get(viewType).onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            cells.get(position).onBindViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return cells.size();
        }
    }
}
