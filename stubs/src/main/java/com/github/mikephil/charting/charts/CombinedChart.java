/* Stand-in for MPAndroidChart's CombinedChart (not served by any registry; the chart renderer is not rebuilt): keeps its data and settings and draws the line data sets as plain lines. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.utils.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * A chart of several kinds of data, drawn in the set draw order. This stand-in draws the line
 * data: each line data set as a line (filled below when asked) over the width and height of the
 * view, x scaled to the entries' x range and y to the range of the axis it depends on. Without
 * data it shows the no-data text. Descriptions, legends, axes, grids, circles and value labels
 * are kept as settings but not drawn.
 */
public class CombinedChart extends View implements LineDataProvider {

    /** The kinds of data, in the order given to setDrawOrder. */
    public enum DrawOrder {
        LINE
    }

    /** setPaint kind of the paint for the no-data text. */
    private static final int PAINT_INFO = 7;
    /** Alpha of the fill under a line. */
    private static final int FILL_ALPHA = 0x55;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    private volatile CombinedData data;
    private DrawOrder[] drawOrder = DrawOrder.values();
    private String noDataText = "No chart data available.";
    private Paint infoPaint;
    private boolean drawGridBackground = true;
    private boolean drawBarShadow;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridBackgroundPaint = new Paint();

    public CombinedChart(Context context) {
        super(context);
        init();
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setColor(Color.BLACK);
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(Utils.convertDpToPixel(12f));
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(CombinedData data) {
        this.data = data;
    }

    public void setDrawOrder(DrawOrder[] order) {
        this.drawOrder = order;
    }

    /**
     * Shown in the middle of the chart while it has no line to draw.
     */
    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    /**
     * Replaces one of the chart's paints. Only the no-data text's paint (kind 7) is used here.
     */
    public void setPaint(Paint paint, int which) {
        if (which == PAINT_INFO) {
            infoPaint = paint;
        }
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CombinedData data = this.data;
        LineData lineData = data == null ? null : data.getLineData();
        if (lineData == null || !hasEntries(lineData.getDataSets())) {
            if (noDataText != null && !noDataText.isEmpty()) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, infoPaint);
            }
            return;
        }

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (drawGridBackground) {
            canvas.drawRect(left, top, right, bottom, gridBackgroundPaint);
        }
        if (!Arrays.asList(drawOrder).contains(DrawOrder.LINE)) {
            return;
        }

        List<LineDataSet> sets = lineData.getDataSets();
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (LineDataSet set : sets) {
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
            }
        }
        if (xMax == xMin) xMax = xMin + 1f;

        for (LineDataSet set : sets) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty()) continue;
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
            float[] yRange = dataYRange(sets, set.getAxisDependency());
            float yMin = axis.getAxisMinimum(yRange[0]);
            float yMax = axis.getAxisMaximum(yRange[1]);
            if (yMax == yMin) yMax = yMin + 1f;

            Path path = new Path();
            float prevX = 0f;
            float prevY = 0f;
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float px = left + (e.getX() - xMin) / (xMax - xMin) * (right - left);
                float py = bottom - (e.getY() - yMin) / (yMax - yMin) * (bottom - top);
                if (i == 0) {
                    path.moveTo(px, py);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    float midX = (prevX + px) / 2f;
                    path.cubicTo(midX, prevY, midX, py, px, py);
                } else {
                    path.lineTo(px, py);
                }
                prevX = px;
                prevY = py;
            }

            if (set.isDrawFilledEnabled()) {
                float fillY = bottom;
                if (set.getFillFormatter() != null) {
                    float fillValue = set.getFillFormatter().getFillLinePosition(set, this);
                    fillY = bottom - (fillValue - yMin) / (yMax - yMin) * (bottom - top);
                    fillY = Math.max(top, Math.min(bottom, fillY));
                }
                float firstX = left + (entries.get(0).getX() - xMin) / (xMax - xMin) * (right - left);
                Path fill = new Path(path);
                fill.lineTo(prevX, fillY);
                fill.lineTo(firstX, fillY);
                fill.close();
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(FILL_ALPHA);
                canvas.drawPath(fill, fillPaint);
            }

            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
            canvas.drawPath(path, linePaint);
        }
    }

    private static boolean hasEntries(List<LineDataSet> sets) {
        for (LineDataSet set : sets) {
            if (!set.getEntries().isEmpty()) return true;
        }
        return false;
    }

    /**
     * The smallest and largest y of the data sets that depend on the given axis.
     */
    private static float[] dataYRange(List<LineDataSet> sets, YAxis.AxisDependency dependency) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : sets) {
            if (set.getAxisDependency() == dependency && !set.getEntries().isEmpty()) {
                min = Math.min(min, set.getYMin());
                max = Math.max(max, set.getYMax());
            }
        }
        return new float[]{min, max};
    }
}
