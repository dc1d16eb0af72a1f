/*
 * One user row for an NRecyclerView list: a circle-cropped avatar loaded with Picasso, the name,
 * and an optional selection mark, kick button, host badge, duration and divider, each chosen by a
 * flag on the cell. The flags and listeners are set on the cell before the list binds it.
 * onBindViewHolder then applies them to whichever recycled holder it gets, setting every optional
 * view both ways so no state leaks from a previous row. In multi-selection mode a tap toggles the
 * mark and reports the new state instead of reporting a click.
 */
package com.mivelin.activity.friends;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaychang.nrv.RecyclerCell;
import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.model.User;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import mehdi.sakout.fancybuttons.FancyButton;

public class UserCell extends RecyclerCell {

    private boolean showKick;
    private boolean showMultiSelection;
    private boolean showHost;
    private boolean showDuration;
    private boolean isDividerShow = true;
    /**
     * Selection lives on the cell, not the holder, so a row scrolled away and back is rebound with
     * the same mark.
     */
    private boolean isSelected;

    private User user;
    private OnCellKickListener onCellKickListener;
    private OnCellSelectListener onCellSelectListener;
    private OnCellClickListener onCellClickListener;

    public UserCell(User user) {
        this.user = user;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_user, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder h = (ViewHolder) holder;
        Picasso.with(h.rootView.getContext())
                .load(user.getAvator())
                .transform(new CropCircleTransformation())
                .into(h.avatarView);
        h.nameView.setText(user.getName());

        // Uses the click listener, so one must be set unless multi-selection replaces this handler
        // below.
        h.rootView.setOnClickListener(view -> {
            onCellClickListener.onCellClicked(user);
        });

        if (showMultiSelection) {
            System.out.println("showMultiSelection:" + showMultiSelection);
            h.selectView.setVisibility(View.VISIBLE);
            // Replaces the click handler set above. The new state is the opposite of what the mark
            // currently shows; it is stored in isSelected and passed to the select listener, which
            // must be set.
            h.rootView.setOnClickListener(v -> {
                isSelected = !h.selectView.isSelected();
                h.selectView.setSelected(isSelected);
                onCellSelectListener.onCellSelected(user, isSelected);
            });
            // Restores the stored selection on rebind.
            if (isSelected) {
                h.selectView.setSelected(true);
            } else {
                h.selectView.setSelected(false);
            }
        } else {
            h.selectView.setVisibility(View.GONE);
        }

        if (showKick) {
            h.kickView.setVisibility(View.VISIBLE);
            // Kick mode needs a kick listener set on the cell.
            h.kickView.setOnClickListener(view -> {
                onCellKickListener.onCellKicked(user);
            });
        } else {
            h.kickView.setVisibility(View.GONE);
        }

        if (showHost) {
            h.hostIndicatorView.setVisibility(View.VISIBLE);
        } else {
            h.hostIndicatorView.setVisibility(View.GONE);
        }

        // Duration shows only when the flag is on and the user has a duration; otherwise it is
        // hidden.
        if (showDuration && user.getDuration() != null) {
            h.durationView.setVisibility(View.VISIBLE);
            h.durationView.setText(user.getDuration());
        } else {
            h.durationView.setVisibility(View.GONE);
        }

        if (isDividerShow) {
            h.dividerView.setVisibility(View.VISIBLE);
        } else {
            h.dividerView.setVisibility(View.GONE);
        }
    }

    public void setOnCellKickListener(OnCellKickListener onCellKickListener) {
        this.onCellKickListener = onCellKickListener;
    }

    public void setOnCellSelectListener(OnCellSelectListener onCellSelectListener) {
        this.onCellSelectListener = onCellSelectListener;
    }

    public void setOnCellClickListener(OnCellClickListener onCellClickListener) {
        this.onCellClickListener = onCellClickListener;
    }

    /**
     * Takes effect the next time the cell is bound; the lists call it on their last row.
     */
    public void hideDivider() {
        isDividerShow = false;
    }

    public void setShowDuration(boolean showDuration) {
        this.showDuration = showDuration;
    }

    public void setShowHost(boolean showHost) {
        this.showHost = showHost;
    }

    public void setShowKick(boolean showKick) {
        this.showKick = showKick;
    }

    public void setShowMultiSelection(boolean showMultiSelection) {
        this.showMultiSelection = showMultiSelection;
    }

    /**
     * Holds the views looked up once per inflated cell_user row; durationView is a FancyButton
     * used here only to show text.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView avatarView;
        private TextView nameView;
        private FancyButton durationView;
        private ImageView selectView;
        private ImageView kickView;
        private TextView hostIndicatorView;
        private View dividerView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            avatarView = (ImageView) itemView.findViewById(R.id.avatarView);
            nameView = (TextView) itemView.findViewById(R.id.nameView);
            selectView = (ImageView) itemView.findViewById(R.id.selectView);
            kickView = (ImageView) itemView.findViewById(R.id.kickView);
            hostIndicatorView = (TextView) itemView.findViewById(R.id.hostIndicatorView);
            dividerView = itemView.findViewById(R.id.divider);
            durationView = (FancyButton) itemView.findViewById(R.id.durationView);
        }
    }

    public interface OnCellKickListener {
        void onCellKicked(User user);
    }

    /**
     * Receives the selection state after a tap has toggled it.
     */
    public interface OnCellSelectListener {
        void onCellSelected(User user, boolean isSelected);
    }

    public interface OnCellClickListener {
        void onCellClicked(User user);
    }

}
