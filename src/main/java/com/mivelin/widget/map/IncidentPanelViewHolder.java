/*
 * Wires the location search panel, made of a text field, a clear button and an edit-cancel button,
 * to an IncidentPanelCallBack. init must run before showCancel, hideCancel or getQueryText,
 * because it looks up every view those methods use. Typing sets the clear button's visibility and
 * reports each text change. Giving the field focus wipes its text and reports that a search has
 * started.
 */
package com.mivelin.widget.map;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.mivelin.R;

public class IncidentPanelViewHolder {

    public interface IncidentPanelCallBack {
        void onMarkerLocationCancel();

        void onSearchPressed();

        void onSearchTextChanged(String query);
    }

    IncidentPanelCallBack callback;

    View layoutLocationDisplay;
    View btnLocate;
    View btnDone;
    View btnSearch;
    View btnSearchCancel;
    View btnEditLocationCancel;
    TextView textEditLocationMarker;

    boolean isSearch = false;

    public void init(View rootView, IncidentPanelCallBack callback) {
        this.callback = callback;
        initLocationInfo(rootView, callback);
    }


    void initLocationInfo(View rootView, IncidentPanelCallBack callback) {
        layoutLocationDisplay = rootView.findViewById(R.id.layoutLocationDisplay);

        btnEditLocationCancel = rootView.findViewById(R.id.btnEditLocationCancel);
        // Focus leaves the field and moves to the display layout, ending the edit before the owner
        // is told it was cancelled.
        btnEditLocationCancel.setOnClickListener(v -> {
            textEditLocationMarker.clearFocus();
            layoutLocationDisplay.requestFocus();
            callback.onMarkerLocationCancel();
        });


        textEditLocationMarker = (TextView) rootView.findViewById(R.id.textEditLocationMarker);
        // Returning false leaves every editor action to the default handling.
        textEditLocationMarker.setOnEditorActionListener((v, actionId, event) -> false);

        btnSearchCancel = rootView.findViewById(R.id.btnSearchCancel);
        btnSearchCancel.setVisibility(View.GONE);
        btnSearchCancel.setOnClickListener(v -> {
            // Skips setText on a field that is already empty, which would otherwise fire another
            // empty text change.
            if (textEditLocationMarker.getText().toString().length() == 0) return;
            textEditLocationMarker.setText("");
        });

        textEditLocationMarker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for typing and for programmatic setText alike, so clearing the field hides
                // this button and reports an empty query.
                if (s.length() > 0) {
                    btnSearchCancel.setVisibility(View.VISIBLE);
                } else {
                    btnSearchCancel.setVisibility(View.GONE);
                }
                callback.onSearchTextChanged(s.toString());
            }
        });

        textEditLocationMarker.setOnFocusChangeListener((view, b) -> {
            // Clearing the text on focus gain fires afterTextChanged first, so the callback gets
            // onSearchTextChanged with an empty string before onSearchPressed.
            if (b) {
                textEditLocationMarker.setText("");
                callback.onSearchPressed();

            }
        });

        // The cancel button stays hidden until the owner calls showCancel.
        hideCancel();

    }

    public void showCancel() {
        btnEditLocationCancel.setVisibility(View.VISIBLE);
    }

    public void hideCancel() {
        btnEditLocationCancel.setVisibility(View.GONE);
    }


    public String getQueryText() {
        return textEditLocationMarker.getText().toString();
    }
}
