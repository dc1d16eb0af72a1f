package com.mivelin.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.mivelin.R;
import com.mivelin.app.App;

/**
 * First-use tutorial of the incident map. Its OK button stores the "isTutShown" pref that
 * IncidentFragment reads, so the tutorial stops showing once it has been acknowledged.
 */
public class IncidentTutorialDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_incident_tutorial, container, false);
        view.findViewById(R.id.okView).setOnClickListener(v -> {
            App.me.savePref("isTutShown", "1");
            dismissAllowingStateLoss();
        });
        return view;
    }
}
