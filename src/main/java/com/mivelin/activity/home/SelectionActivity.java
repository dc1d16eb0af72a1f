/*
 * Lets the user pick one or several labelled options from a SelectParam passed in as JSON under
 * the "target" extra, then returns the updated SelectParam as JSON under the same key. onCreate
 * reads the mode flag and the parameter, builds one InfoSelectionView per option label and marks
 * the ones already chosen. Click listeners then change the shared target object and set the
 * activity result. Single mode finishes on the first tap, while multi mode keeps the screen open
 * and refreshes the result after every toggle.
 */
package com.mivelin.activity.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.SelectParam;
import com.mivelin.widget.labels.InfoSelectionView;

import java.util.ArrayList;

public class SelectionActivity extends MiveLinActivity {

    LinearLayout layout_container;

    ArrayList<InfoSelectionView> infoSelectionViews;
    SelectParam target;

    boolean isMulti = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mode flag is read before the base class sets up the layout.
        isMulti = getIntent().getBooleanExtra("isMulti",false);
        super.onCreate(savedInstanceState, R.layout.activity_base_container);

        layout_container = findViewById(R.id.layout_container);

        String selectString = getIntent().getStringExtra("target");
        target = new Gson().fromJson(selectString, new TypeToken<SelectParam>() {}.getType());

        TopNavManager topNavManager = new TopNavManager(me(), findViewById(R.id.layoutNavTop));
        // A null name gives an empty title rather than passing null to the navigation bar.
        topNavManager.addCenterItem(findViewById(R.id.layoutNavContent), 0, target.name != null ? target.name : "", v -> {

        });
        topNavManager.addLeftItem(findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white,"", view -> SelectionActivity.this.onBackPressed());

        topNavManager.addRightItem(findViewById(R.id.layoutNavContent), 0,"", view -> {

        });

        layout_container.removeAllViews();

        infoSelectionViews = new ArrayList<>();
        if (target.optionLabels != null) {
            for (int i=0;i<target.optionLabels.size();i++) {
                InfoSelectionView view = new InfoSelectionView(layout_container, target.optionLabels.get(i));
                view.setMulti(isMulti);
                // Single mode checks only the one index selectedOption, while multi mode checks
                // membership in selectedOptions; for example, selectedOptions of [0, 2] marks the
                // first and third rows.
                if (!isMulti) {
                    if (i == target.selectedOption) {
                        view.setSelected();
                    }
                }else {
                    if (target.selectedOptions.contains(i)){
                        view.setSelected();
                    }
                }

                // The last row hides its separator line so no divider is drawn below the final
                // option.
                if (i == target.optionLabels.size()-1) {
                    view.showSepLine(false);
                }

                // The loop index is copied into a final local so the click lambda can capture it.
                final int index = i;
                view.getView().setOnClickListener(v -> {
                    if (isMulti){
                        Intent intent = new Intent();
                        if (target.selectedOptions.contains(index)){
                            view.setUnSelected();
                            // Boxing the index makes remove match the value, so on a list it does
                            // not remove by position; removing position 2 instead of value 2 would
                            // drop the wrong entry.
                            target.selectedOptions.remove(Integer.valueOf(index));
                        }else {
                            view.setSelected();
                            target.selectedOptions.add(index);
                        }
                        Bundle bundle = new Bundle();
                        String result = new Gson().toJson(target);
                        bundle.putString("target",result);
                        intent.putExtras(bundle);
                        // The result is replaced on every toggle without finishing, so whatever is
                        // selected when the user leaves is what the caller receives.
                        setResult(Activity.RESULT_OK,intent);
                    }else {
                        Intent intent = new Intent();
                        target.selectedOption = index;

                        Bundle bundle = new Bundle();
                        String result = new Gson().toJson(target);
                        bundle.putString("target",result);
                        intent.putExtras(bundle);
                        setResult(Activity.RESULT_OK,intent);
                        // Single choice closes the screen right after the result is set.
                        finish();
                    }

                });
                infoSelectionViews.add(view);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
