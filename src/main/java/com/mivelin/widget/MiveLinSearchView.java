/*
 * A search box built from view_search_view: the constructor inflates the layout into this
 * LinearLayout, and onFinishInflate finds the text field and the clear icon and wires them
 * together. Typing toggles the clear icon, and tapping the icon empties the field, which fires the
 * text watcher again and hides the icon. setCallback and getSearchEditTextView let outside code
 * reach the input.
 */
package com.mivelin.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivelin.R;

public class MiveLinSearchView extends LinearLayout {

    private EditText searchEditTextView;
    private Callback callback;

    public MiveLinSearchView(Context context) {
        this(context, null);
    }

    public MiveLinSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiveLinSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing this as the parent attaches the inflated children directly to this view, so the
        // later findViewById calls find them here.
        LayoutInflater.from(context).inflate(R.layout.view_search_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageView cancelView = findViewById(R.id.cancelView);
        searchEditTextView = findViewById(R.id.searchEditTextView);
        searchEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is only shown while there is text to clear
                if (!TextUtils.isEmpty(s)) {
                    cancelView.setVisibility(VISIBLE);
                } else {
                    cancelView.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Setting empty text triggers onTextChanged above, which then hides the clear icon.
        cancelView.setOnClickListener(v -> searchEditTextView.setText(""));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns null until onFinishInflate has run, and that only happens when this view is itself
     * inflated from XML.
     */
    public EditText getSearchEditTextView() {
        return searchEditTextView;
    }

    /**
     * Takes the search text as a String; setCallback keeps one instance and replaces any earlier
     * one.
     */
    public interface Callback {
        void onTextChanged(String text);
    }
}
