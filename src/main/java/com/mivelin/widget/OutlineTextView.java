/*
 * Draws the view's text again as outlined lettering: after the normal TextView rendering, onDraw
 * paints the same string with a white stroke paint and then with a black fill paint at one shared
 * position. initTextViewOutline builds both paints with a fixed 12dp size and left alignment,
 * whatever text size or gravity the view itself has.
 */
package com.mivelin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivelin.app.App;

public class OutlineTextView extends TextView {

    private Paint mTextPaintOutline;
    private Paint mTextPaint;

    public OutlineTextView(Context context) {
        this(context, null);
        initTextViewOutline();
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initTextViewOutline();
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTextViewOutline();
    }

    private void initTextViewOutline() {
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(App.dpToPx(12));
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        mTextPaintOutline = new Paint();
        mTextPaintOutline.setAntiAlias(true);
        mTextPaintOutline.setTextSize(App.dpToPx(12));
        mTextPaintOutline.setColor(Color.WHITE);
        mTextPaintOutline.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the glyph edges, so once the fill is drawn over it, about 1dp
        // of white shows outside each letter.
        mTextPaintOutline.setStrokeWidth(App.dpToPx(2));
        mTextPaintOutline.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float widthText = 0;
        // This baseline centres the text vertically: ascent is negative and descent positive, so
        // with height 100px, ascent -11 and descent 3 the result is 50 - (-8 / 2) = 54. The int
        // cast drops any fraction.
        float heightText = (int) ((getHeight() / 2) - ((mTextPaint.descent() + mTextPaint.ascent()) / 2));
        // The outline is drawn first so that the fill drawn next sits on top of it, and the text
        // starts at x 0.
        canvas.drawText(getText().toString(), widthText, heightText, mTextPaintOutline);
        canvas.drawText(getText().toString(), widthText, heightText, mTextPaint);
    }
}
