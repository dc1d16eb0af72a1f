/*
 * Drives the route planning panel at the top of the map: init binds views from a given layout and
 * forwards button presses and search text edits to a PlanRoutePanelCallBack, and update switches
 * the panel between states named by a string. Two panels share one spot: the info panel with hints
 * and the Done, Cancel, Locate and Search buttons, and the location panel with the search field.
 * Each state sets the hint text and image and the button visibility, and slides the Done button
 * and the two panels by translationY. init must run before any other method, since every view
 * field is null until then.
 */
package com.mivelin.widget.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.manager.TrackingManager;
import com.mivelin.model.server.OpenStreetLocation;

/**
 * 绘制顶部提示信息UI
 */

public class PlanRoutePanelViewHolder {

    // 编辑当前位置
    View layoutLocationDisplay;
    View btnEditLocationCancel;
    View btnSearchCancel;
    TextView textEditLocationMarker;
    View btnDone;
    View btnSearch;
    TextView btnCancel;
    View btnLocate;
    // 默认提示
    View layoutInfoDisplay;
    ImageView imgHelp;
    /**
     * Last requested slide state of the Done button; animateMarkers compares against it so a
     * repeated request starts no new animation. It starts true, matching the button at its resting
     * place.
     */
    boolean isMarkerShow = true;
    /**
     * Same guard for animateLocationPanel. Because it starts true, animateLocationPanel(true)
     * returns at once until a call with false has run.
     */
    boolean isLocationShow = true;
    /**
     * Set true by update for the four search and edit states, and false for every other event,
     * including unknown ones.
     */
    boolean isSearch = false;

    // help
    View layoutHelp;
    // hint
    TextView textHintsTop;
    ImageView imgHintsTop;
    /**
     * Callbacks for the plan route panel actions
     */
    public interface PlanRoutePanelCallBack{
        void onDoneClicked();
        void onCancelClicked();
        void onMarkerLocationSelected();
        void onMarkerLocationCancel();
        void onHelpClicked();
        void onSearchDone(OpenStreetLocation l);
        void onSearchPressed();
        void onSearchTextChanged(String s);
    };

    PlanRoutePanelCallBack callback;

    public PlanRoutePanelViewHolder() {

    }

    /**
     * Wires all views and listeners from the given root; call it once before update, setCurrent or
     * the animate methods, which all read the fields it fills.
     */
    public void init(View view, PlanRoutePanelCallBack callback) {
        this.callback = callback;
        initDisplayInfo(view, callback);
        initLocationInfo(view, callback);
    }

    void initDisplayInfo(View view, PlanRoutePanelCallBack callback) {
        layoutInfoDisplay = view.findViewById(R.id.layoutInfoDisplay);
        layoutHelp = view.findViewById(R.id.layoutHelp);
        textHintsTop = (TextView) view.findViewById(R.id.textHintsTop);
        imgHintsTop = (ImageView) view.findViewById(R.id.imgHintsTop);
        // hide help
        layoutHelp.setOnClickListener(v-> hideHelp());
        // show help
        imgHelp = (ImageView) view.findViewById(R.id.imgHelp);
        imgHelp.setOnClickListener(v->{
            showHelp();
        });
        // Done
        btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(v->{
            callback.onDoneClicked();
        });
        // Cancel
        btnCancel = (TextView) view.findViewById(R.id.cancelBtn);
        btnCancel.setOnClickListener(v->{
            callback.onCancelClicked();
        });
        // Location/Replacement
        btnLocate = view.findViewById(R.id.btnLocate);
        btnLocate.setOnClickListener(v->{
            callback.onMarkerLocationSelected();
        });
        // search view
        btnSearch = view.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(v-> {
            callback.onSearchPressed();
        });
    }
    void initLocationInfo(View view, PlanRoutePanelCallBack callback) {
        layoutLocationDisplay = view.findViewById(R.id.layoutLocationDisplay);
        btnEditLocationCancel = view.findViewById(R.id.btnEditLocationCancel);
        // Cancel on the search panel notifies the callback first, then slides the info panel back
        // over the location panel.
        btnEditLocationCancel.setOnClickListener(v->{
            callback.onMarkerLocationCancel();
            animateLocationPanel(false);
        });
        btnSearchCancel = view.findViewById(R.id.btnSearchCancel);
        // Hidden until the field holds text; afterTextChanged keeps it in step from then on.
        btnSearchCancel.setVisibility(View.GONE);
        // setText("") already runs the watcher, so onSearchTextChanged receives the empty string
        // and the button hides itself.
        btnSearchCancel.setOnClickListener(v-> {
            textEditLocationMarker.setText("");
        });
        textEditLocationMarker = (TextView) view.findViewById(R.id.textEditLocationMarker);
        // Returning false marks each editor action as not handled here, so the default handling
        // still runs.
        textEditLocationMarker.setOnEditorActionListener((v, actionId, event) -> false);
        textEditLocationMarker.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs on every edit, including setText from setCurrent, the cancel button and the
            // focus listener. The callback gets the full text each time, even when empty, while
            // the tracking event is logged only for non-empty text, so typing "abc" logs "a", "ab"
            // and "abc".
            @Override public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    btnSearchCancel.setVisibility(View.VISIBLE);
                }
                else{
                    btnSearchCancel.setVisibility(View.GONE);
                }
                callback.onSearchTextChanged(s.toString());
                if(!TextUtils.isEmpty(s.toString())){
                    TrackingManager.logEvent("Plan", "SearchDestOnPlan", s.toString());
                }
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Gaining focus clears the field, so the callback then receives an empty string and the
        // cancel button hides.
        textEditLocationMarker.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                textEditLocationMarker.setText("");
            }
        });
    }
    /**
     * Slides btnDone 100dp down to hide it, or back to its resting place to show it, over 300 ms.
     * Only translation changes; the button's visibility is set separately by update.
     */
    void animateMarkers(boolean show) {
        if (isMarkerShow == show)
            return;

        isMarkerShow = show;

        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        // Show runs from 100dp below to 0 and hide from 0 to 100dp below, so each is the exact
        // reverse of the other.
        if (show) {
            set.playTogether(
                    ObjectAnimator.ofFloat(btnDone, "translationY", App.dpToPx(100), 0)
            );
            set.setDuration(300);
        } else {

            set.playTogether(
                    ObjectAnimator.ofFloat(btnDone, "translationY",0, App.dpToPx(100))
            );
            set.setDuration(300);
        }
        set.start();
    }
    /*
    * @show true for show location
    * */
    public void animateLocationPanel(boolean show) {
        // Swaps the two panels by sliding: showing moves the info panel from 0 up to -200dp and
        // the location panel from -200dp down to 0, and hiding reverses both. Visibility is not
        // touched here; editLocation and showInfo set it.
        if(isLocationShow == show)
            return;
        isLocationShow = show;
        AnimatorSet set = new AnimatorSet();
        if(show) {
            set.playTogether(
                    ObjectAnimator.ofFloat(layoutInfoDisplay, "translationY", 0, App.dpToPx(-200)),
                    ObjectAnimator.ofFloat(layoutLocationDisplay, "translationY", App.dpToPx(-200), 0)
            );
            set.setDuration(300);
        }
        else{
            // Moves focus toward the help image, away from the search field that is being slid
            // out.
            imgHelp.requestFocus();
            set.playTogether(
                    ObjectAnimator.ofFloat(layoutInfoDisplay, "translationY", App.dpToPx(-200), 0),
                    ObjectAnimator.ofFloat(layoutLocationDisplay, "translationY", 0, App.dpToPx(-200))
            );
            set.setDuration(300);
        }
        set.start();
    }
    public void setCurrent(String text){
        // Fires the text watcher, so the callback receives this text and a non-empty value is
        // logged as a search event, just as if it had been typed.
        textEditLocationMarker.setText(text);
    }
    public void showHelp(){
        layoutHelp.setVisibility(View.VISIBLE);
    }
    public void hideHelp(){
        layoutHelp.setVisibility(View.GONE);
    }
    public void update(String event) {
        // Cleared first so that only the search and edit cases below leave it true.
        isSearch = false;
        // An event matching no case changes nothing beyond isSearch.
        switch (event) {
            case "START":
                // animate the maekrs
                animateMarkers(false);
                break;
            case "LOCATE":
                // animate markers
                animateMarkers(true);
                // inst.
                textHintsTop.setText(App.appContext.getString(R.string.TXT_PLAN_Long_Press_to_Set_Replacement));
                imgHintsTop.setImageResource(R.drawable.as_ic_plan_tutorial_3);
                // marker locate visible
                btnLocate.setVisibility(View.VISIBLE);
                btnDone.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                showInfo();
                break;

            case "NOT_ROUTED":
                // animate the maekrs
                animateMarkers(true);
                // change text
                textHintsTop.setText(App.appContext.getString(R.string.TXT_PLAN_Long_Press_Start_or_End_Point));
                imgHintsTop.setImageResource(R.drawable.as_ic_plan_tutorial_1);
                // marker locate not visible
                btnLocate.setVisibility(View.GONE);
                btnDone.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                showInfo();
                break;

            // Once routed, Done and Cancel appear; ROUTED_CAN_DONE shows the same buttons and
            // differs only in hint text and image.
            case "ROUTED":
                // animate the maekrs
                animateMarkers(true);

                textHintsTop.setText(App.appContext.getString(R.string.TXT_PLAN_Long_Press_POI_or_Via_Point));
                imgHintsTop.setImageResource(R.drawable.as_ic_plan_tutorial_2);

                btnLocate.setVisibility(View.GONE);
                btnDone.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                showInfo();
                break;
            case "ROUTED_CAN_DONE":
                // animate the maekrs
                animateMarkers(true);

                textHintsTop.setText(App.appContext.getString(R.string.TXT_PLAN_Modify_any_Points));
                imgHintsTop.setImageResource(R.drawable.as_ic_plan_tutorial_3);

                btnLocate.setVisibility(View.GONE);
                btnDone.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                showInfo();
                break;
            case "SEARCH":
                // Update location
                isSearch = true;
                // The location panel becomes visible and the info panel gone at once, before the
                // slide animations start.
                editLocation();
                btnEditLocationCancel.setVisibility(View.VISIBLE);
                // If the field did not already have focus, this runs the focus listener and clears
                // any old query; the soft keyboard is then requested for the field.
                textEditLocationMarker.requestFocus();

                InputMethodManager imm = (InputMethodManager)App.me.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textEditLocationMarker, 0);
                // animate menu
                animateMarkers(false);
                animateLocationPanel(true);
                break;
            case "SEARCH_RESULT":
                // Update location
                isSearch = true;
                editLocation();

                // A shown result hides the search cancel button that SEARCH makes visible.
                btnEditLocationCancel.setVisibility(View.GONE);

                animateMarkers(false);
                animateLocationPanel(true);
                break;
            // Both edit modes repeat the SEARCH_RESULT steps but leave btnEditLocationCancel as it
            // was.
            case "MODE_UPDATE_START":
                // Update location
                isSearch = true;
                editLocation();

                animateMarkers(false);
                animateLocationPanel(true);
                break;
            case "MODE_UPDATE_END":
                // Update location
                isSearch = true;
                editLocation();

                animateMarkers(false);
                animateLocationPanel(true);
                break;
        }
    }

    /**
     * Only toggles visibility; update pairs it with animateLocationPanel(true) for the slide.
     */
    public void editLocation() {
        layoutLocationDisplay.setVisibility(View.VISIBLE);
        layoutInfoDisplay.setVisibility(View.GONE);
    }
    /**
     * The reverse of editLocation, with no animation and no change to isLocationShow; only the
     * search panel's cancel button resets that flag, through animateLocationPanel(false).
     */
    public void showInfo(){
        layoutLocationDisplay.setVisibility(View.GONE);
        layoutInfoDisplay.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the search field as typed or as set by setCurrent; it is empty right after the field
     * gains focus.
     */
    public String getQueryText() {
        return textEditLocationMarker.getText().toString();
    }

}
