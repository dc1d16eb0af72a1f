package com.mivelin.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * Styled text built in a chain and passed straight to TextView.setText. A match call selects a
 * part of the text, and the style calls after it apply to that part; before any match they apply
 * to the whole text. A part that the text does not contain is left unstyled.
 */
public class NRichText extends SpannableStringBuilder {
    private final Context context;
    private int start;
    private int end;

    private NRichText(Context context, String text) {
        super(text);
        this.context = context;
        this.end = length();
    }

    public static NRichText create(Context context, String text) {
        return new NRichText(context, text);
    }

    public NRichText matchFirst(String part) {
        return select(part == null ? -1 : toString().indexOf(part), part);
    }

    public NRichText matchLast(String part) {
        return select(part == null ? -1 : toString().lastIndexOf(part), part);
    }

    /**
     * Text size in sp.
     */
    public NRichText size(int sp) {
        return apply(new AbsoluteSizeSpan(sp, true));
    }

    public NRichText textColor(@ColorRes int colorRes) {
        return apply(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)));
    }

    public NRichText bold() {
        return apply(new StyleSpan(Typeface.BOLD));
    }

    /**
     * Taps on the part call listener once activateLink has been called for the TextView. The part
     * keeps its own colour and gets no underline.
     */
    public NRichText clickable(View.OnClickListener listener) {
        return apply(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }
        });
    }

    /**
     * Makes the TextView deliver taps to the clickable parts.
     */
    public NRichText activateLink(TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    private NRichText select(int index, String part) {
        start = index;
        end = index < 0 ? index : index + part.length();
        return this;
    }

    private NRichText apply(Object span) {
        if (start >= 0) {
            setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
