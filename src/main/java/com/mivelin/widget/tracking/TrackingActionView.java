package com.mivelin.widget.tracking;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.model.TrackingActivity;

/**
 * Binds the start, edit and share buttons of a recorded activity to a callback. A container that
 * does not hold the buttons yet gets part_tracking_action_view inflated into it first.
 */
public class TrackingActionView {
    public TextView btnStartTrack;
    public TextView btnEditTrack;
    public TextView btnShareTrack;
    TrackingActivity target;

    public TrackingActionView(LinearLayout container, TrackingActivity activity, TrackingActionViewCallback callback) {
        target = activity;
        View view = container.findViewById(R.id.btnStartTrack) != null ? container
                : LayoutInflater.from(container.getContext()).inflate(R.layout.part_tracking_action_view, container, true);
        btnStartTrack = view.findViewById(R.id.btnStartTrack);
        btnEditTrack = view.findViewById(R.id.btnEditTrack);
        btnShareTrack = view.findViewById(R.id.btnShareTrack);

        btnStartTrack.setOnClickListener((v) -> callback.onStartTrack());
        btnEditTrack.setOnClickListener((v) -> callback.onEditTrack());
        btnShareTrack.setOnClickListener((v) -> callback.onShareTrack());

        // Only the owner can edit a record.
        if (activity != null && !activity.isMyActivity()) {
            btnEditTrack.setVisibility(View.GONE);
        }
    }

    public interface TrackingActionViewCallback {
        void onStartTrack();
        void onEditTrack();
        void onShareTrack();
    }
}
