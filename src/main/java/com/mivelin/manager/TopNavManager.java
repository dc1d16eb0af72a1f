package com.mivelin.manager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.app.App;

/**
 * Builds a screen's top bar into its nav layout. The bar holds three slots (left, centre and
 * right) in the RelativeLayout layoutNavContent, each an optional icon followed by an optional
 * text. Adding an item to a slot replaces what the slot held, so an item added after the
 * constructor wins over the one the constructor put there. The search form instead fills the
 * given layout with a search box and a cancel button.
 */
public class TopNavManager {

    /**
     * Taps on the three items built by the title constructors.
     */
    public interface OnTopNavManagerCallBack {
        void onLeftIconClicked();
        void onTitleClicked();
        void onRightIconClicked();
    }

    /**
     * Events of the search form.
     */
    public interface OnSearchManagerCallBack {
        /** Runs after every change of the search box, with its whole text. */
        void afterTextChanged(String newValue);
        /** Runs when the keyboard's search or enter key is pressed. */
        void onSearch();
        void onCancelClicked();
    }

    private static final String SLOT_LEFT = "TopNavManager.left";
    private static final String SLOT_CENTER = "TopNavManager.center";
    private static final String SLOT_RIGHT = "TopNavManager.right";

    Activity activity;
    LinearLayout layoutNavTop;
    EditText searchEditText;

    /**
     * Binds the bar only. Its items come from the add*Item calls that follow.
     */
    public TopNavManager(Activity activity, LinearLayout layoutNavTop) {
        this.activity = activity;
        this.layoutNavTop = layoutNavTop;
    }

    /**
     * Fills layoutNavTop with the search form. The box's EditText has the id edit_search, so the
     * host can look it up, for example to set its hint.
     */
    public TopNavManager(Activity activity, LinearLayout layoutNavTop, final OnSearchManagerCallBack callBack) {
        this(activity, layoutNavTop);
        LayoutInflater.from(activity).inflate(R.layout.part_top_nav_search, layoutNavTop, true);
        searchEditText = (EditText) layoutNavTop.findViewById(R.id.edit_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                callBack.afterTextChanged(s.toString());
            }
        });
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Some keyboards send a plain enter key instead of the search action; the key up that
            // follows a handled key down is consumed without a second search.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (enter && event.getAction() == KeyEvent.ACTION_DOWN)) {
                callBack.onSearch();
                return true;
            }
            return enter;
        });
        layoutNavTop.findViewById(R.id.textSearchCancel).setOnClickListener(v -> callBack.onCancelClicked());
    }

    /**
     * Title in the centre and texts on the sides, put into the bar's layoutNavContent. An empty
     * text leaves its slot blank.
     */
    public TopNavManager(Activity activity, LinearLayout layoutNavTop, String title, String left, String right,
                         OnTopNavManagerCallBack callBack) {
        this(activity, layoutNavTop);
        addTitleItems(title, 0, left, 0, right, callBack);
    }

    /**
     * Title in the centre and icons on the sides; an icon of 0 leaves its slot blank.
     */
    public TopNavManager(Activity activity, LinearLayout layoutNavTop, String title, int leftIcon, int rightIcon,
                         OnTopNavManagerCallBack callBack) {
        this(activity, layoutNavTop);
        addTitleItems(title, leftIcon, "", rightIcon, "", callBack);
    }

    private void addTitleItems(String title, int leftIcon, String left, int rightIcon, String right,
                               final OnTopNavManagerCallBack callBack) {
        RelativeLayout content = (RelativeLayout) layoutNavTop.findViewById(R.id.layoutNavContent);
        addCenterItem(content, 0, title, v -> callBack.onTitleClicked());
        addLeftItem(content, leftIcon, left, v -> callBack.onLeftIconClicked());
        addRightItem(content, rightIcon, right, v -> callBack.onRightIconClicked());
    }

    public void addLeftItem(RelativeLayout container, int iconRes, String text, View.OnClickListener listener) {
        addItem(container, SLOT_LEFT, RelativeLayout.ALIGN_PARENT_LEFT, iconRes, text, listener);
    }

    /**
     * The centre item keeps clear of the side items and cuts a long title with an ellipsis.
     */
    public void addCenterItem(RelativeLayout container, int iconRes, String text, View.OnClickListener listener) {
        addItem(container, SLOT_CENTER, RelativeLayout.CENTER_IN_PARENT, iconRes, text, listener);
    }

    public void addRightItem(RelativeLayout container, int iconRes, String text, View.OnClickListener listener) {
        addItem(container, SLOT_RIGHT, RelativeLayout.ALIGN_PARENT_RIGHT, iconRes, text, listener);
    }

    /**
     * Puts the keyword into the search box. The box's watcher passes it on through
     * afterTextChanged; running the search is left to the caller.
     */
    public void search(String keyword) {
        searchEditText.setText(keyword);
        searchEditText.setSelection(searchEditText.length());
    }

    /**
     * Builds one item: the icon if iconRes is not 0, then the text if it is not empty. A null
     * listener leaves the item not clickable.
     */
    private void addItem(RelativeLayout container, String slot, int rule, int iconRes, String text,
                         View.OnClickListener listener) {
        View old = container.findViewWithTag(slot);
        if (old != null) {
            container.removeView(old);
        }

        boolean isCenter = SLOT_CENTER.equals(slot);
        LinearLayout item = new LinearLayout(activity);
        item.setTag(slot);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(android.view.Gravity.CENTER_VERTICAL);
        item.setPadding(App.dpToPx(12), 0, App.dpToPx(12), 0);

        if (iconRes != 0) {
            ImageView iconView = new ImageView(activity);
            iconView.setImageResource(iconRes);
            item.addView(iconView);
        }
        if (!TextUtils.isEmpty(text)) {
            TextView textView = new TextView(activity);
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(isCenter ? 17 : 15);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            if (isCenter) {
                textView.setTypeface(null, Typeface.BOLD);
            }
            if (iconRes != 0) {
                textView.setPadding(App.dpToPx(4), 0, 0, 0);
            }
            item.addView(textView);
        }
        if (listener != null) {
            item.setOnClickListener(listener);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(rule);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        if (isCenter) {
            params.leftMargin = App.dpToPx(56);
            params.rightMargin = App.dpToPx(56);
        }
        container.addView(item, params);
    }
}
