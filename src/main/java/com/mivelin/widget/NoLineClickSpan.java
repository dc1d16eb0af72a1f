package com.mivelin.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Link span drawn without an underline. Subclasses supply onClick.
 */
public abstract class NoLineClickSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
