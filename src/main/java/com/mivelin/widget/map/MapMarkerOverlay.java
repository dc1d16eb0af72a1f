/*
 * Extends the osmdroid Marker with a type tag, an optional text label, a red indicator dot and a
 * dimmed covered state, and draws itself without calling the base draw. draw sizes the icon with
 * padding around its intrinsic size, places it by the anchor and shifts it vertically according to
 * type and rotation. hitTest applies the same shift, so taps land on the icon as drawn. The class
 * also keeps its own references to the icon and to a CustMarkerInfoWindow, so release can cut the
 * window's links back to the map and the marker.
 */
package com.mivelin.widget.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.mivelin.R;
import com.mivelin.app.App;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class MapMarkerOverlay extends Marker {

    /**
     * Type tags are compared case-insensitively by draw, hitTest and getTypeText. MARKER_VIA icons
     * are drawn and hit-tested with a different vertical offset.
     */
    public static final String MARKER_POI = "MARKER_POI";
    public static final String MARKER_INCIDENT = "MARKER_INCIDENT";
    public static final String MARKER_START = "MARKER_START";
    public static final String MARKER_END = "MARKER_END";
    public static final String MARKER_VIA = "MARKER_VIA";
    public static final String MARKER_MARKER = "MARKER_MARKER";

    boolean hasIndicator;
    Drawable icon;
    Paint textPaint;
    Paint indicatorPaint;
    Paint indicatorBorderPaint;
    public String text;
    public String type;
    boolean isCovered = false;
    boolean isEditing = false;
    CustMarkerInfoWindow infoWindow;

    /**
     * Converts the touch into the icon's own coordinates by subtracting the marker's screen
     * position, so the result can be checked against the bounds draw last set on mIcon.
     */
    @Override
    public boolean hitTest(final MotionEvent event, final MapView mapView) {
        final Projection pj = mapView.getProjection();
        pj.toPixels(this.mPosition, this.mPositionPixels);
        int x = (int) event.getX();
        int y = (int) event.getY();
        Rect frame = pj.getIntrinsicScreenRect();
        int newX = frame.left - this.mPositionPixels.x + x;
        int newY = frame.top - this.mPositionPixels.y + y;
        // Apply the same vertical shift that draw() uses for the icon.
        int halfHeight = mIcon.getBounds().height() / 2;
        float rotation = mFlat ? -mBearing : mapView.getMapOrientation() - mBearing;
        // Example: with an icon 50 px tall and 20 dp equal to 40 px, draw places an unrotated
        // non-via icon at y - 40 + 25, which is 15 px above the point. newY -= 25 - 40 adds the
        // same 15 px back. Rotated non-via markers get no shift, matching draw.
        if (type != null && !type.equalsIgnoreCase(MARKER_VIA)) {
            if (rotation == 0) {
                newY -= halfHeight - App.dpToPx(20);
            }
        } else {
            newY -= halfHeight;
        }

        if (mIcon.getBounds().contains(newX, newY)) {
            return true;
        }
        return false;
    }

    /**
     * Extra pixels added to both intrinsic icon dimensions in draw; PADDING_EDIT applies while
     * setEditingPositing(true) is in force.
     */
    int PADDING = App.dpToPx(10);
    int PADDING_EDIT = App.dpToPx(10);


    /**
     * Called from the constructor. draw uses textPaint only when text is set, and the indicator
     * paints only when hasIndicator is true.
     */
    public void initTextPaint() {
        textPaint = new Paint();
        textPaint.setTextSize(App.dpToPx(10));
        textPaint.setColor(ContextCompat.getColor(App.me, R.color.COLOR_White));
        textPaint.setTextAlign(Paint.Align.CENTER);

        indicatorPaint = new Paint();
        indicatorPaint.setColor(Color.RED);
        indicatorBorderPaint = new Paint();
        indicatorBorderPaint.setStyle(Paint.Style.STROKE);
        indicatorBorderPaint.setStrokeWidth(App.dpToPx(1));
        indicatorBorderPaint.setAntiAlias(true);
        indicatorBorderPaint.setColor(Color.WHITE);

    }

    public void setCovered(boolean covered) {
        isCovered = covered;

    }

    public void setEditingPositing(boolean editing) {
        isEditing = editing;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIndicator(boolean indicator) {
        this.hasIndicator = indicator;
    }

    /**
     * Maps a type tag to a localised label. MARKER_POI, unknown tags and null all give an empty
     * string.
     */
    public String getTypeText() {
        if (type == null) {
            return "";
        }

        if (type.equalsIgnoreCase(MARKER_START)) {
            return App.me.getResources().getString(R.string.TXT_MARKER_Start_Point);
        }
        if (type.equalsIgnoreCase(MARKER_END)) {
            return App.me.getResources().getString(R.string.TXT_MARKER_End_Point);
        }
        if (type.equalsIgnoreCase(MARKER_VIA)) {
            return App.me.getResources().getString(R.string.TXT_MARKER_Via_Point);
        }
        if (type.equalsIgnoreCase(MARKER_MARKER)) {
            return App.me.getResources().getString(R.string.TXT_MARKER_Marker);
        }
        if (type.equalsIgnoreCase(MARKER_INCIDENT)) {
            return App.me.getResources().getString(R.string.TXT_MARKER_Incident_Point);
        }
        return "";
    }


    /**
     * Draws nothing on the shadow pass or when there is no icon. Example: at 2 px per dp, a 40 px
     * icon plus 10 dp of padding becomes 60 by 60 px, and anchor 0.5, 0.5 offsets its bounds to
     * -30, -30, 30, 30 around the point.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {//handle the text display
        if (shadow) {
            return;
        }
        if (mIcon == null) {
            return;
        }
        mapView.getProjection().toPixels(mPosition, mPositionPixels);
        int paddingTmp;
        if (isEditing) {
            paddingTmp = PADDING_EDIT;
        } else {
            paddingTmp = PADDING;
        }
        int iconWidth = mIcon.getIntrinsicWidth() + paddingTmp;
        int iconHeight = mIcon.getIntrinsicHeight() + paddingTmp;

        Rect rect = new Rect(0, 0, iconWidth, iconHeight);
        rect.offset(-(int) (mAnchorU * (float) iconWidth), -(int) (mAnchorV * (float) iconHeight));
        mIcon.setBounds(rect);
        mIcon.setAlpha((int) (255.0f * mAlpha));
        // mutate gives this marker its own drawable state, so tinting or clearing it leaves other
        // markers that share the same resource drawable unchanged.
        if (isCovered) {
            mIcon.mutate().setColorFilter(0x88000000, PorterDuff.Mode.MULTIPLY);//add black tint to the icon
        } else {
            mIcon.mutate().clearColorFilter();
        }
        // Unrotated non-via markers are raised by 20 dp and lowered by half their height. Rotated
        // non-via markers use the three-argument drawAt at the point itself. Via markers and
        // untyped markers are lowered by half their height at any rotation.
        float rotation = mFlat ? -mBearing : mapView.getMapOrientation() - mBearing;
        float displaceHeight = App.dpToPx(20);
        if (type != null && !type.equalsIgnoreCase(MARKER_VIA)) {
            if (rotation == 0) {
                drawAt(canvas, mIcon, mPositionPixels.x, (int) (mPositionPixels.y - displaceHeight + iconHeight / 2), false, rotation);
            } else {
                drawAt(canvas, mPositionPixels.x, mPositionPixels.y, -rotation);
            }
        } else {
            drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y + iconHeight / 2, false, rotation);
        }

        // The label is centred horizontally on the point, 4 dp below it.
        if (text != null) {
            canvas.drawText(text, mPositionPixels.x, mPositionPixels.y + App.dpToPx(4), textPaint);
        }
        // Both circles have a 4 dp radius: the white stroke is drawn first, then the red fill over
        // it. They sit 18 dp in from the icon's right half-width and half the icon height above
        // the point.
        if (hasIndicator) {
            canvas.drawCircle(mPositionPixels.x + iconWidth / 2.0f - App.dpToPx(18), mPositionPixels.y - iconHeight / 2.0f, App.dpToPx(4), indicatorBorderPaint);
            canvas.drawCircle(mPositionPixels.x + iconWidth / 2.0f - App.dpToPx(18), mPositionPixels.y - iconHeight / 2.0f, App.dpToPx(4), indicatorPaint);
        }

    }

    public MapMarkerOverlay(MapView mapView) {
        super(mapView);
        initTextPaint();
    }


    /**
     * Keeps its own copy of the reference, so getIcon returns exactly what was last passed here,
     * including null after release.
     */
    @Override
    public void setIcon(Drawable icon) {
        this.icon = icon;
        super.setIcon(icon);
    }

    @Override
    public Drawable getIcon() {
        return this.icon;
    }

    /**
     * Only a CustMarkerInfoWindow is remembered. Any other window, or null, is still passed to the
     * base class but leaves the earlier remembered window in place.
     */
    @Override
    public void setInfoWindow(MarkerInfoWindow infoWindow) {
        if (infoWindow instanceof CustMarkerInfoWindow) {
            this.infoWindow = (CustMarkerInfoWindow) infoWindow;
        }
        super.setInfoWindow(infoWindow);
    }

    /**
     * Cuts the remembered window's links to the map and the marker, which makes its onClose return
     * early, and drops the icon. With no remembered window, nothing changes.
     */
    public void release() {
        if (infoWindow != null) {
            infoWindow.mapView = null;
            infoWindow.nodeMarker = null;
            setIcon(null);
        }

    }
}
