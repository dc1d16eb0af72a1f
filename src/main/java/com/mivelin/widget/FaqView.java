package com.mivelin.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.model.Faq;

/**
 * One FAQ entry: the numbered question, then the answer with a link to the web tutorial. A tap on
 * the question shows or hides the answer, which starts hidden.
 */
public class FaqView extends LinearLayout {

    private final TextView questionTextView;
    private final TextView answerTextView;
    private final View answerLayout;
    private final View separator;

    private Callback callback;

    public FaqView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_faq, this);
        questionTextView = findViewById(R.id.questionTextView);
        answerTextView = findViewById(R.id.answerTextView);
        answerLayout = findViewById(R.id.answerLayout);
        separator = findViewById(R.id.separator);

        questionTextView.setOnClickListener(v ->
                answerLayout.setVisibility(answerLayout.getVisibility() == VISIBLE ? GONE : VISIBLE));
        // The callback is read at tap time, so it may be set after the view is built.
        findViewById(R.id.tutorialTextView).setOnClickListener(v -> {
            if (callback != null) callback.onTutorialClick();
        });
    }

    /**
     * The index counts from 0; the question is shown numbered from 1.
     */
    public void setFaq(Faq faq, int index) {
        questionTextView.setText((index + 1) + ". " + faq.question);
        answerTextView.setText(faq.answer);
    }

    public void setShowSeparator(boolean showSeparator) {
        separator.setVisibility(showSeparator ? VISIBLE : GONE);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onTutorialClick();
    }
}
