/*
 * A compound banner view that inflates its own layout, takes its background, icon, title and
 * button text from attributes or setters, and forwards taps on its button to a Callback. Values
 * live in fields and are copied onto the child views in onFinishInflate. init calls
 * onFinishInflate directly, so views built in code get wired too.
 */
package com.mivelin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;

public class SurveyPromptView extends FrameLayout {
    private LinearLayout bgContainer;
    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView btnTextView;

    private Drawable bgRes;
    private Drawable iconRes;
    private CharSequence title;
    private CharSequence btnTitle;

    private Callback callback;

    public SurveyPromptView(Context context) {
        this(context, null);
    }

    public SurveyPromptView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurveyPromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflating into this makes the layout's views children of this FrameLayout, so
        // findViewById in onFinishInflate finds them.
        LayoutInflater.from(context).inflate(R.layout.view_survey_prompt, this);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SurveyPromptView, defStyleAttr, 0);
        // The background is taken only when its attribute is set; otherwise bgRes stays null and
        // the layout's own background is kept. The icon and texts are assigned even when absent,
        // and then they clear the views.
        if (typedArray.hasValue(0)) bgRes = typedArray.getDrawable(0);
        iconRes = typedArray.getDrawable(2);
        title = typedArray.getString(3);
        btnTitle = typedArray.getString(1);
        typedArray.recycle();
        // When the view is inflated from XML, the framework calls onFinishInflate again after the
        // constructor; that second call looks up the same children and reapplies the same values.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views are looked up only here. Most setters below dereference them without a null
        // check, so they must be called after this has run.
        bgContainer = findViewById(R.id.bgContainer);
        iconImageView = findViewById(R.id.iconImageView);
        titleTextView = findViewById(R.id.titleTextView);
        btnTextView = findViewById(R.id.btnTextView);
        LinearLayout btn = findViewById(R.id.btn);

        if (bgRes != null) bgContainer.setBackground(bgRes);
        iconImageView.setImageDrawable(iconRes);
        titleTextView.setText(title);
        btnTextView.setText(btnTitle);
        btn.setOnClickListener(v -> {
            if (callback != null) callback.onButtonClick();
        });
    }

    @Override
    public void setBackground(Drawable bgRes) {
        // The drawable goes to bgContainer, not to this view's own background. The null check
        // covers calls made before the children are looked up.
        this.bgRes = bgRes;
        if (bgContainer != null) bgContainer.setBackground(bgRes);
    }

    public void setIconRes(Drawable iconRes) {
        this.iconRes = iconRes;
        iconImageView.setImageDrawable(iconRes);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        titleTextView.setText(title);
    }

    public void setBtnTitle(CharSequence btnTitle) {
        this.btnTitle = btnTitle;
        btnTextView.setText(btnTitle);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onButtonClick();
    }
}
