/*
 * Shows a list of label/value pairs in a dialog list. Each row comes from the dialog_list_sos
 * layout, with the pair's first element in one text view and its second in the other. ArrayAdapter
 * holds the list and supplies getItem, so getView only has to reuse or inflate a row and fill it.
 */
package com.mivelin.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivelin.R;

import java.util.List;

public class SosAdapter extends ArrayAdapter<Pair> {
    public SosAdapter(Context context, List<Pair> pairs) {
        super(context, R.layout.dialog_list_sos, pairs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A row view handed back by the list is reused, and a new row is inflated only when the
        // list passes none.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.dialog_list_sos, null);
        }

        Pair pair = getItem(position);

        TextView textLabel = (TextView) v.findViewById(R.id.sosLabelView);
        TextView textValue = (TextView) v.findViewById(R.id.sosValueView);

        // Both elements are cast to String, so a pair holding any other type throws
        // ClassCastException here.
        textLabel.setText((String) pair.first);
        textValue.setText((String) pair.second);

        return v;
    }
}
