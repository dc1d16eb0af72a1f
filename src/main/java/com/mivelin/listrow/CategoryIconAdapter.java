/*
 * Fills a ListView with MarkerInfo entries, each row showing the entry's icon and type text. The
 * category text appears only for the type CL_CONCRETEPATH. Rows are inflated once from list_marker
 * and their child views are cached in a ViewHolder tag, so scrolling reuses them. The adapter
 * keeps the caller's list itself rather than a copy, so changes to that list show on the next
 * refresh.
 */
package com.mivelin.listrow;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.model.MarkerInfo;

import java.util.ArrayList;

public class CategoryIconAdapter extends BaseAdapter {
    static class ViewHolder {
        public ImageView imgMarker;
        public TextView textCat;
        public TextView textTitle;
    }

    // Layout Inflater
    LayoutInflater mInflater;
    // Android Context
    private Context mContext;

    /**
     * Stored by the constructor, but none of the methods here posts to it.
     */
    Handler callback;
    // ListView data
    ArrayList<MarkerInfo> info = new ArrayList<MarkerInfo>();

    public CategoryIconAdapter(Context context, ArrayList<MarkerInfo> vo, Handler callback) {
        this.callback = callback;
        init(context, vo);
    }

    void init(Context context, ArrayList<MarkerInfo> vo) {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        info = vo;

    }

    @Override
    public int getCount() {
        return info.size();
    }

    @Override
    public Object getItem(int position) {
        return info.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so ids do not stay stable when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.list_marker, null);

            viewHolder.textCat = (TextView) view.findViewById(R.id.textCat);
            viewHolder.imgMarker = (ImageView) view
                    .findViewById(R.id.imgMarker);

            viewHolder.textTitle = (TextView) view
                    .findViewById(R.id.textTitle);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        view.setTag(viewHolder);
        final MarkerInfo item = (MarkerInfo) getItem(position);

        viewHolder.textTitle.setText(item.typeString);

        viewHolder.imgMarker.setImageResource(item.catIcon);

        // equalsIgnoreCase is called on typeName, so a null typeName throws NullPointerException
        // here.
        if (item.typeName.equalsIgnoreCase("CL_CONCRETEPATH")) {
            viewHolder.textCat.setVisibility(View.VISIBLE);
            viewHolder.textCat.setText(item.markerCat);
        } else {
            // A recycled row may still show the category text from an earlier CL_CONCRETEPATH
            // entry, so it has to be hidden explicitly.
            viewHolder.textCat.setVisibility(View.GONE);
        }

        return view;
    }
}
