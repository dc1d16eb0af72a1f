/*
 * Shows a prompt dialog with a cover image, title, description and two buttons, and forwards
 * button clicks to a Callback. Each setter stores its value in a field and, if the views already
 * exist, writes it to them at once. onViewCreated writes the stored values after inflation, so
 * setters work whether they are called before or after the dialog is shown. The buttons don't
 * dismiss the dialog; the callback has to.
 */
package com.mivelin.widget;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mivelin.R;

public class SurveyPromptDialog extends DialogFragment {
    private ImageView coverImageView;
    private TextView titleTextView;
    private TextView descTextView;
    private TextView positiveBtnTextView;
    private TextView negativeBtnTextView;

    private Drawable coverImageRes;
    private CharSequence title;
    private CharSequence description;
    private CharSequence positiveBtnTitle;
    private CharSequence negativeBtnTitle;
    private Callback callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window background is made transparent so the dialog window draws no frame of its own
        // around the inflated layout.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_survey_prompt, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coverImageView = view.findViewById(R.id.coverImageView);
        titleTextView = view.findViewById(R.id.titleTextView);
        descTextView = view.findViewById(R.id.descTextView);
        positiveBtnTextView = view.findViewById(R.id.positiveBtnTextView);
        negativeBtnTextView = view.findViewById(R.id.negativeBtnTextView);
        LinearLayout positiveBtn = view.findViewById(R.id.positiveBtn);
        LinearLayout negativeBtn = view.findViewById(R.id.negativeBtn);

        // Only a non-null image replaces the one the layout inflated. Null texts still go to
        // setText and show as empty.
        if (coverImageRes != null) coverImageView.setImageDrawable(coverImageRes);
        titleTextView.setText(title);
        descTextView.setText(description);
        positiveBtnTextView.setText(positiveBtnTitle);
        negativeBtnTextView.setText(negativeBtnTitle);
        // The callback field is read at click time, so setCallback may be called after the dialog
        // is shown. With no callback, a click does nothing.
        positiveBtn.setOnClickListener(v -> {
            if (callback != null) callback.onPositiveButtonClick();
        });
        negativeBtn.setOnClickListener(v -> {
            if (callback != null) callback.onNegativeButtonClick();
        });
    }

    public void setCoverImage(Drawable coverImageRes) {
        this.coverImageRes = coverImageRes;
        // The view is null until onViewCreated runs, so before that the value is only stored and
        // applied later.
        if (coverImageView != null) coverImageView.setImageDrawable(coverImageRes);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleTextView != null) titleTextView.setText(title);
    }

    public void setDescription(CharSequence description) {
        this.description = description;
        if (descTextView != null) descTextView.setText(description);
    }

    public void setPositiveBtnTitle(CharSequence positiveBtnTitle) {
        this.positiveBtnTitle = positiveBtnTitle;
        if (positiveBtnTextView != null) positiveBtnTextView.setText(positiveBtnTitle);
    }

    public void setNegativeBtnTitle(CharSequence negativeBtnTitle) {
        this.negativeBtnTitle = negativeBtnTitle;
        if (negativeBtnTextView != null) negativeBtnTextView.setText(negativeBtnTitle);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onPositiveButtonClick();
        void onNegativeButtonClick();
    }
}
