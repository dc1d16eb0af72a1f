/*
 * Shows the title and tips of one first-aid topic. newInstance puts the topic into the arguments
 * Bundle; onCreateView reads it back, and its ordinal picks one string from each table. The close
 * tap goes to the host activity.
 */
package com.mivelin.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mivelin.R;
import com.mivelin.model.FirstAidType;

/**
 * Tips for one first-aid topic. The close button asks the host activity, which must implement
 * Callback, to close the dialog.
 */
public class FirstAidTipsDialog extends DialogFragment {

    /**
     * Key shared by newInstance and onCreateView.
     */
    private static final String ARG_TYPE = "ARG_TYPE";

    /**
     * Indexed by FirstAidType ordinal, so both arrays follow the enum's order.
     */
    private static final int[] TITLES = {R.string.TXT_Useful_Info_Heat_Stroke, R.string.TXT_Useful_Info_Sprains,
            R.string.TXT_Useful_Info_Cramps, R.string.TXT_Useful_Info_Blisters, R.string.TXT_Useful_Info_Bee_Stings,
            R.string.TXT_Useful_Info_Snake_Bites};
    /**
     * Must match the length of TITLES; an ordinal past the end of either array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TIPS = {R.string.TXT_FIRST_AID_Heat_Stroke_Tips, R.string.TXT_FIRST_AID_Sprains_Tips,
            R.string.TXT_FIRST_AID_Cramps_Tips, R.string.TXT_FIRST_AID_Blisters_Tips, R.string.TXT_FIRST_AID_Bee_Stings_Tips,
            R.string.TXT_FIRST_AID_Snake_Bites_Tips};

    public static FirstAidTipsDialog newInstance(FirstAidType type) {
        FirstAidTipsDialog dialog = new FirstAidTipsDialog();
        Bundle args = new Bundle();
        // Arguments are kept when the system recreates the fragment, unlike a field.
        args.putSerializable(ARG_TYPE, type);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_first_aid_tips, container, false);
        // Ordinal 2, for example, selects the Cramps title and tips.
        int index = ((FirstAidType) getArguments().getSerializable(ARG_TYPE)).ordinal();
        ((TextView) view.findViewById(R.id.titleTextView)).setText(TITLES[index]);
        ((TextView) view.findViewById(R.id.tipsTextView)).setText(TIPS[index]);
        // The cast runs at tap time, so a host that does not implement Callback throws
        // ClassCastException only on that tap.
        view.findViewById(R.id.closeBtn).setOnClickListener(v -> ((Callback) getActivity()).onCloseButtonClick());
        return view;
    }

    public interface Callback {
        void onCloseButtonClick();
    }
}
