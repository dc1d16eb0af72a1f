/*
 * Offers a three-way privacy choice in a MaterialDialog radio group and reports both a fixed code
 * and its localized label. The constructor wires the OK button, and show pre-checks the radio at
 * curCode's position in codes. OK maps the checked button back to a position and uses it to pick
 * from codes and choices.
 */
package com.mivelin.widget;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mivelin.R;
import com.mivelin.app.App;

import java.util.ArrayList;
import java.util.Arrays;

public class PrivacyDialog {
    private Callback callback;
    private final String curCode;
    /**
     * codes, choices and the radio children are parallel lists: position 1, for example, is
     * FRIENDS, the friends-only label and the second button.
     */
    private final ArrayList<String> codes = new ArrayList(Arrays.asList(new String[] { "PUBLIC", "FRIENDS", "PRIVATE" }));
    private final ArrayList<String> choices = new ArrayList(Arrays.asList(new String[] { App.appContext.getString(R.string.TXT_SETTING_Public), App.appContext.getString(R.string.TXT_EVENT_Friends_Only), App.appContext.getString(R.string.TXT_SETTING_Private) }));
    private final MaterialDialog dialog;
    private final RadioGroup radioGroup;

    private PrivacyDialog(Context con, String curCode) {
        this.curCode = curCode;
        this.dialog = (new MaterialDialog.Builder(con)).customView(R.layout.dialog_privacy, false).build();
        TextView okView = (TextView)this.dialog.getCustomView().findViewById(R.id.okView);
        this.radioGroup = (RadioGroup)this.dialog.getCustomView().findViewById(R.id.privacyGroup);
        okView.setOnClickListener((view) -> {
            // Converts the checked id to the button view and then to its child position; with
            // nothing checked, no child matches and indexOfChild yields -1.
            int index = radioGroup.getCheckedRadioButtonId();
            View radioButton = radioGroup.findViewById(index);
            index = radioGroup.indexOfChild(radioButton);
            // If nothing is checked, the dialog stays open without calling back.
            if (index < 0) {
                return;
            }
            // callback must be set before OK is tapped.
            callback.onConfirmed(codes.get(index), choices.get(index));
            dialog.dismiss();
        });
    }

    public static PrivacyDialog create(Context con, String curCode) {
        return new PrivacyDialog(con, curCode);
    }

    public void show() {
        // curCode should be PUBLIC, FRIENDS or PRIVATE. Any other value gives -1 and the dialog
        // opens with no button checked.
        int index = this.codes.indexOf(this.curCode);
        if (index >= 0) {
            ((RadioButton)this.radioGroup.getChildAt(index)).setChecked(true);
        }
        this.dialog.show();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onConfirmed(String code, String text);
    }
}
