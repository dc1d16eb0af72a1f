/*
 * Wraps a SurveyPromptView as a list row. The constructor stores an icon, a title, a button label
 * and a callback, and each bind copies those four values onto the view, so the prompt shows the
 * same content however often its holder is recycled.
 */
package com.mivelin.listrow;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.widget.SurveyPromptView;

public class SurveyPromptRow extends BaseRecyclerRow {

    private Drawable iconRes;
    private CharSequence title, btnTitle;
    private SurveyPromptView.Callback callback;

    public SurveyPromptRow(Drawable iconRes, CharSequence title, CharSequence btnTitle, SurveyPromptView.Callback callback) {
        this.iconRes=iconRes;
        this.title=title;
        this.btnTitle=btnTitle;
        this.callback=callback;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View mainView= LayoutInflater.from(parent.getContext()).inflate(R.layout.list_survey_prompt,parent,false);
        return new ViewHolder(mainView);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder holder, int position, BaseRecyclerEvent event) {

        ViewHolder viewHolder=((ViewHolder)holder);
        viewHolder.surveyPromptView.setIconRes(iconRes);
        viewHolder.surveyPromptView.setTitle(title);
        viewHolder.surveyPromptView.setBtnTitle(btnTitle);
        // User actions on the prompt go to this callback, not to the BaseRecyclerEvent passed to
        // bind.
        viewHolder.surveyPromptView.setCallback(callback);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        SurveyPromptView surveyPromptView;
        public ViewHolder(View itemView) {
            super(itemView);
            // The layout's root must be a SurveyPromptView, otherwise this cast throws
            // ClassCastException when the holder is built.
            surveyPromptView=(SurveyPromptView) itemView;
        }
    }

}
