/*
 * Wraps a MaterialDialog with a custom radio-group layout for picking a participant count from
 * five localized labels. create builds the dialog and wires the OK button, and show pre-checks the
 * radio whose label equals curText. Tapping OK reports the checked button to the Callback and
 * closes the dialog.
 */
package com.mivelin.widget;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mivelin.R;
import com.mivelin.app.App;

import java.util.ArrayList;
import java.util.Arrays;

public class ParticipantsDialog {

    private String curText;
    private final ArrayList choices;
    private final MaterialDialog dialog;
    private final RadioGroup radioGroup;
    private final TextView okView;
    private Callback callback;

    private ParticipantsDialog(Context con, String curText) {
        // The labels are in the order the radio buttons appear in the group, because show uses a
        // label's position here as the child index to check.
        this.choices = new ArrayList(Arrays.asList(new String[] { App.appContext.getString(R.string.TXT_TRACK_Alone), App.appContext.getString(R.string.TXT_TRACK_Two_People), App.appContext.getString(R.string.TXT_TRACK_Four_People_Or_Less), App.appContext.getString(R.string.TXT_TRACK_Ten_People_Or_Less), App.appContext.getString(R.string.TXT_TRACK_Twenty_People_Or_Less)}));
        this.curText = curText;
        this.dialog = (new MaterialDialog.Builder(con)).customView(R.layout.dialog_participants, false).build();
        this.okView = (TextView)this.dialog.getCustomView().findViewById(R.id.okView);
        this.radioGroup = (RadioGroup)this.dialog.getCustomView().findViewById(R.id.participantsGroup);
        this.okView.setOnClickListener((view) -> {
            // This is the checked button's view id, not its position, and it is what onConfirmed
            // receives as checkedId.
            int index = ParticipantsDialog.this.radioGroup.getCheckedRadioButtonId();
            RadioButton radioButton = (RadioButton)ParticipantsDialog.this.dialog.getCustomView().findViewById(index);
            // When nothing is checked, the click is ignored and the dialog stays open.
            if (radioButton == null) {
                return;
            }
            // A Callback must already be set through setCallback when OK is tapped.
            ParticipantsDialog.this.callback.onConfirmed(index, radioButton.getText().toString());
            ParticipantsDialog.this.dialog.dismiss();
        });
    }

    public static ParticipantsDialog create(Context con, String curText) {
        return new ParticipantsDialog(con, curText);
    }

    public void show() {
        // curText should equal one of the localized choices exactly. Otherwise indexOf gives -1
        // and the dialog opens with no button checked.
        int index = this.choices.indexOf(this.curText);
        if (index >= 0) {
            ((RadioButton)this.radioGroup.getChildAt(index)).setChecked(true);
        }
        this.dialog.show();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onConfirmed(int checkedId, String text);
    }
}
