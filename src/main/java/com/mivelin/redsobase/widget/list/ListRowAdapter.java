package com.mivelin.redsobase.widget.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Shows a list of ListRows in a ListView. Rows whose type name is in rowTypes share recycled
 * views; an unlisted name falls back to the first type. The adapter keeps the given list, so
 * changes to it need notifyDataSetChanged.
 */
public class ListRowAdapter extends BaseAdapter {
    private ArrayList<ListRow> rows;
    private ArrayList<String> rowTypes;
    private ListEvent event;
    private boolean isReuse = true;

    /**
     * Also sets the list's item click listener, which reports row taps to event. Positions there
     * count header views; the event gets the row's index in rows.
     */
    public ListRowAdapter(ListView listView, ArrayList<ListRow> rows, ListEvent event, ArrayList<String> rowTypes) {
        this.rows = rows;
        this.event = event;
        this.rowTypes = rowTypes;
        listView.setOnItemClickListener((parent, view, position, id) -> {
            int index = position - listView.getHeaderViewsCount();
            if (index >= 0 && index < rows.size()) {
                event.onListRowClick(view, index, rows.get(index));
            }
        });
    }

    /**
     * With false, every row gets a newly created view instead of a recycled one.
     */
    public void setIsReuse(boolean reuse) {
        this.isReuse = reuse;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, rowTypes.size());
    }

    @Override
    public int getItemViewType(int position) {
        int type = rowTypes.indexOf(rows.get(position).getViewTypeName());
        return type < 0 ? 0 : type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListRow row = rows.get(position);
        View view = (isReuse && convertView != null) ? convertView : row.onCreateView(parent);
        row.bindViewData(view, position, event);
        return view;
    }
}
