/*
 * Provides a list row for a recent entry that shows its title and an optional icon. A tap sends a
 * "goSearch" action carrying the title to the BaseRecyclerEvent passed at bind time.
 */
package com.mivelin.listrow;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

import javax.annotation.Nullable;

public class RecentRow extends BaseRecyclerRow {
    /**
     * Stays null when the single-argument constructor is used, and bind then hides the image.
     */
    Drawable iconRes;
    String title;

    public RecentRow(String title) {
        super();
        this.title = title;
    }

    public RecentRow(String title, @Nullable Drawable iconRes) {
        super();
        this.title = title;
        this.iconRes = iconRes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_recent, parent, false);
        return new RecentRow.ViewHolder(v);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder holder, int position, BaseRecyclerEvent event) {
        ViewHolder vHolder = (ViewHolder) holder;
        vHolder.iconImageView.setImageDrawable(this.iconRes);
        // GONE rather than INVISIBLE frees the icon's space, so the title moves over when no icon
        // is set.
        vHolder.iconImageView.setVisibility(this.iconRes == null ? View.GONE : View.VISIBLE);
        vHolder.textTitle.setText(this.title);

        // The "action" and "target" bundle keys are what the event handler's onRowBtnClick
        // receives to tell this tap apart.
        vHolder.layoutContent.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("action", "goSearch");
            bundle.putString("target", this.title);
            event.onRowBtnClick(v, this, bundle);
        });
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to the RecentRow instance that
     * created it.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconImageView;
        TextView textTitle;
        View vLine;
        LinearLayout layoutContent;

        public ViewHolder(View v) {
            super(v);
            iconImageView = (ImageView) v.findViewById(R.id.iconImageView);
            textTitle = v.findViewById(R.id.textTitle);
            vLine = v.findViewById(R.id.vLine);
            layoutContent = v.findViewById(R.id.layoutContent);

        }
    }
}
