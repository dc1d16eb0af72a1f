/*
 * Clips its children to a rounded rectangle whose corners are picked by a bitmask, and strokes a
 * border along that outline. The constructor reads the attributes and fills per-corner radius
 * arrays. onSizeChanged turns those arrays into two paths sized to the view. dispatchDraw clips to
 * one path, draws the children, then strokes the other.
 */
package com.mivelin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mivelin.R;

public class RoundedCornerLayout extends FrameLayout {

    /**
     * Corner bits are ORed into roundMode: 15 is 1|2|4|8, all four corners, and 3 rounds only the
     * top two.
     */
    private static final int ROUND_MODE_TOP_LEFT = 1;
    private static final int ROUND_MODE_TOP_RIGHT = 2;
    private static final int ROUND_MODE_BOTTOM_LEFT = 8;
    private static final int ROUND_MODE_BOTTOM_RIGHT = 4;
    private static final int ROUND_MODE_ALL = 15;

    private float cornerRadius = 0;
    private float strokeWidth = 0;
    private int strokeColor = 0;
    private int roundMode = 15;
    /**
     * Holds an x and a y radius for each corner, in the order Path.addRoundRect expects: top-left,
     * top-right, bottom-right, bottom-left. Zeros give square corners.
     */
    private float[] radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    private float[] strokeRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    private Path path = null;
    private Path strokePath = null;
    private Paint paint = null;

    public RoundedCornerLayout(Context context) {
        this(context, null);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Attributes are read by index: 0 is the radius, 1 the corner mask, 2 the border colour
        // and 3 the border width.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerLayout, defStyleAttr, 0);
        cornerRadius = typedArray.getDimensionPixelSize(0, 0);
        strokeWidth = typedArray.getDimensionPixelSize(3, 0);
        strokeColor = typedArray.getColor(2, 0);
        roundMode = typedArray.getInt(1, ROUND_MODE_ALL);
        typedArray.recycle();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        paint.setDither(true);
        paint.setAntiAlias(true);

        if (containsFlag(roundMode, ROUND_MODE_TOP_LEFT)) {
            radii[0] = cornerRadius;
            radii[1] = cornerRadius;
            // The border path is inset by half the stroke width, so its radius shrinks by the same
            // amount to stay concentric. For example, radius 20 and width 4 give 18.
            strokeRadii[0] = cornerRadius - (strokeWidth / 2);
            strokeRadii[1] = cornerRadius - (strokeWidth / 2);
        }
        if (containsFlag(roundMode, ROUND_MODE_TOP_RIGHT)) {
            radii[2] = cornerRadius;
            radii[3] = cornerRadius;
            strokeRadii[2] = cornerRadius - (strokeWidth / 2);
            strokeRadii[3] = cornerRadius - (strokeWidth / 2);
        }
        if (containsFlag(roundMode, ROUND_MODE_BOTTOM_RIGHT)) {
            radii[4] = cornerRadius;
            radii[5] = cornerRadius;
            strokeRadii[4] = cornerRadius - (strokeWidth / 2);
            strokeRadii[5] = cornerRadius - (strokeWidth / 2);
        }
        if (containsFlag(roundMode, ROUND_MODE_BOTTOM_LEFT)) {
            radii[6] = cornerRadius;
            radii[7] = cornerRadius;
            strokeRadii[6] = cornerRadius - (strokeWidth / 2);
            strokeRadii[7] = cornerRadius - (strokeWidth / 2);
        }
    }

    private boolean containsFlag(int flagSet, int flag) {
        // True when flagSet already holds every bit of flag, since OR then adds nothing: (3 | 2)
        // == 3 is true, while (3 | 4) == 7 is false.
        return (flagSet | flag) == flagSet;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path = new Path();
        path.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CW);
        strokePath = new Path();
        // The half-width inset keeps the whole stroke, which is centred on the path, inside the
        // clip instead of having half of it cut off.
        strokePath.addRoundRect(new RectF(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2), strokeRadii, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clipping first confines every child to the outline, and stroking after
        // super.dispatchDraw puts the border above the children.
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        if (paint != null) {
            canvas.drawPath(strokePath, paint);
        }
    }
}
